/*
 * Implemented by the client: four query methods return the next DownloadRequest or UploadRequest
 * for a conversation ID, the on methods report upload and download progress and completion with a
 * Status, and postMessageUpload returns UploadUrls for a request and UploadService. Registered
 * through TransmissionManagerIntf.setCallbacks.
 */
package co.prisator.hbmx.mp;

import co.prisator.hbmx.Status;

/**
 * These are callbacks _from_ platform to client, _not_ APIs from client to platform.
 */
public interface TxManagerCallbackIntf
{
    DownloadRequest getEarliestUnwatchedVideoNeedingDownload(String conversationXid);

    DownloadRequest getEarliestUnwatchedVideoNeedingPrep(String conversationXid);

    DownloadRequest getEarliestUnwatchedVideoIfDownloadNeeded(String conversationXid);

    UploadRequest getMessageToUpload(String conversationXid);

    void onUploadProgress(UploadRequest req, int percentComplete);
    void onUploadComplete(UploadRequest req, Status status);
    void onDownloadStarted(DownloadRequest req);
    void onDownloadDidUpdateRecordDuration(DownloadRequest req, double recordDuration);
    void onDownloadIsUploadComplete(DownloadRequest req);
    void onDownloadComplete(DownloadRequest req, boolean isQueueEmpty, Status status);

    UploadUrls postMessageUpload(UploadRequest req, UploadService pipeline);
}
