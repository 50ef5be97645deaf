/*
 * Declares the HTTP client used for blocking requests, callback-driven requests and file
 * downloads.
 */
package co.prisator.hbmx;

import java.util.HashMap;

public interface HttpSessionIntf {
    HttpResponse executeRequest(
            String method,
            String url,
            HashMap<String, String> headers,
            byte[] body,
            int timeoutMS);

    /**
     * Returns nothing, so results reach the caller only through progress.
     */
    void executeAsyncRequest(
            String method,
            String url,
            HashMap<String, String> headers,
            byte[] body,
            int timeoutMS,
            HttpProgressIntf progress);

    /**
     * Returns an HttpResponse directly while also taking a progress listener.
     */
    HttpResponse downloadFile(
            String url,
            String outputPath,
            int flagsAndSettings,
            HashMap<String, String> headers,
            int timeoutMSPerRequest,
            HttpProgressIntf progress);
}
