/*
 * Per-upload listener passed to uploadVideo, receiving percent progress and a Status.
 */
package co.prisator.hbmx.mp;

import co.prisator.hbmx.Status;

public interface UploadNotifyIntf
{
    void progress(int percentComplete);
    void complete(Status status);
}
