/*
 * Connection events covering sync start, progress, completion and failure, plus upload and
 * download stall and recovery states.
 */
package co.prisator.hbmx.mp;

public enum ConnectionEvent
{
    SYNC_START_ON_APP_OPEN, 
    SYNC_START, 
    SYNC_PROGRESS, 
    SYNC_COMPLETE, 
    SYNC_FAILED, 
    UPLOADS_IN_PROGRESS, 
    UPLOADS_STUCK, 
    UPLOADS_COMPLETE, 
    DOWNLOAD_STUCK, 
    DOWNLOAD_RECOVERED
}
