/*
 * Immutable holder of an HTTP result: status code, headers, body, body size and an error Status.
 */
package co.prisator.hbmx;

import java.util.HashMap;

final public class HttpResponse {
    final int mHttpCode;
    /**
     * The caller's map is stored by reference, so getHeaders exposes that same mutable map.
     */
    final HashMap<String, String> mHeaders;
    final byte[] mBody;
    /**
     * Kept separately from mBody, and nothing here checks that it matches the array length.
     */
    final int mBodySize;
    final Status mError;

    public HttpResponse(int http_code, HashMap<String, String> headers, byte[] body, int body_size, Status error) {
        this.mHttpCode = http_code;
        this.mHeaders = headers;
        this.mBody = body;
        this.mBodySize = body_size;
        this.mError = error;
    }

    public final int getHttpCode() {
        return mHttpCode;
    }

    public final HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    public final byte[] getBody() {
        return mBody;
    }

    public final int getBodySize() {
        return mBodySize;
    }

    public final Status getError() {
        return mError;
    }

    @Override
    public final String toString() {
        // The body prints as an array identity, not its bytes.
        return "HttpResponse{" +
                "mHttpCode=" + mHttpCode +
                ",mHeaders=" + mHeaders +
                ",mBody=" + mBody +
                ",mBodySize=" + mBodySize +
                ",mError=" + mError +
                "}";
    }
}
