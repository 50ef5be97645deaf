/*
 * Upload stage carried in UploadRequest.mStatus and returned by getStatus.
 */
package co.prisator.hbmx.mp;

public enum UploadStatus
{
    NOT_STARTED,
    RESUME,
    VIDEO_COMPLETE
}
