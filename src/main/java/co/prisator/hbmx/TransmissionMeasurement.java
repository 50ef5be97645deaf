/*
 * Holds one network measurement: a Status for any error, the first and later latencies in
 * milliseconds, and download and upload rates in kilobits per second, all set once in the
 * constructor and read through getters.
 */
package co.prisator.hbmx;

public final class TransmissionMeasurement {
    final Status mError;
    final int mInitialLatencyMs;
    final int mSubsequentLatencyMs;
    final int mDownloadKbps;
    final int mUploadKbps;

    public TransmissionMeasurement(Status mError, int mInitialLatencyMs, int mSubsequentLatencyMs, int mDownloadKbps, int mUploadKbps) {
        this.mError = mError;
        this.mInitialLatencyMs = mInitialLatencyMs;
        this.mSubsequentLatencyMs = mSubsequentLatencyMs;
        this.mDownloadKbps = mDownloadKbps;
        this.mUploadKbps = mUploadKbps;
    }

    public final Status getError() {
        return mError;
    }

    public final int getInitialLatencyMs() {
        return mInitialLatencyMs;
    }

    public final int getSubsequentLatencyMs() {
        return mSubsequentLatencyMs;
    }

    public final int getDownloadKbps() {
        return mDownloadKbps;
    }

    public final int getUploadKbps() {
        return mUploadKbps;
    }

    @Override
    public final String toString() {
        // The nested error is printed through Status.toString, so its code, message, file, line
        // and details appear inline.
        return  "TransmissionMeasurement{" +
                "mError=" + mError + "," +
                "mInitialLatencyMs=" + mInitialLatencyMs + "," +
                "mSubsequentLatencyMs=" + mSubsequentLatencyMs + "," +
                "mDownloadKbps=" + mDownloadKbps + "," +
                "mUploadKbps=" + mUploadKbps +
                "}";
    }
}
