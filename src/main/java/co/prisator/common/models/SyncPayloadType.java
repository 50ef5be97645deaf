/*
 * Sync payload kinds; VideoType skips awaiting updates for SYNC_ALL kinds.
 */
package co.prisator.common.models;

enum SyncPayloadType {
  REQUEST,
  PUSH,
  SYNC_ALL,
  SYNC_ALL_INITIAL,
}
