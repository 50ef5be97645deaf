/*
 * Holds the outcome of one API call: an ErrorCode status, the HTTP status code, the API's own
 * error code and message strings, and the raw body bytes. All of them are fixed in the constructor
 * and returned by getters.
 */
package co.prisator.hbmx.mp;

import co.prisator.hbmx.ErrorCode;

public final class GenericApiResponse {
    final ErrorCode mStatus;

    final int mHttpStatus;

    final String mApiErrorCode;

    final String mApiErrorMessage;

    /**
     * The array is stored and returned as the same reference. A caller that writes into the array
     * from getBody changes the bytes this object holds.
     */
    final byte[] mBody;

    public GenericApiResponse(ErrorCode mStatus,
                              int mHttpStatus,
                              String mApiErrorCode,
                              String mApiErrorMessage,
                              byte[] mBody) {
        this.mStatus = mStatus;
        this.mHttpStatus = mHttpStatus;
        this.mApiErrorCode = mApiErrorCode;
        this.mApiErrorMessage = mApiErrorMessage;
        this.mBody = mBody;
    }

    public final ErrorCode getStatus() {
        return mStatus;
    }

    public final int getHttpStatus() {
        return mHttpStatus;
    }

    public final String getApiErrorCode() {
        return mApiErrorCode;
    }

    public final String getApiErrorMessage() {
        return mApiErrorMessage;
    }

    public final byte[] getBody() {
        return mBody;
    }

    @Override
    public final String toString() {
        return "GenericApiResponse{" +
                "mStatus=" + mStatus +
                ",mHttpStatus=" + mHttpStatus +
                ",mApiErrorCode=" + mApiErrorCode +
                ",mApiErrorMessage=" + mApiErrorMessage +
                ",mBody=" + mBody +
        "}";
    }
}
