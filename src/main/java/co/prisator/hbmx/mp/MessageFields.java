/*
 * One constant per MessageAttributes field, used in the changedFields set of MessageIntf.commit.
 */
package co.prisator.hbmx.mp;

public enum MessageFields {
    XID,
    CREATED_AT,
    DURATION,
    LAST_PLAY_LOCATION,
    DELETED,
    VIEWED,
    LIVE;
}
