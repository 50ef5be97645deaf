/*
 * Callback that receives a single Status when a download completes.
 */
package co.prisator.hbmx.mp;

import co.prisator.hbmx.Status;

public interface DownloadNotifyIntf {
    void complete(Status status);
}
