/*
 * Error labelled video_record that can also carry an hbmx Status; the Status constructor takes
 * that status's message as its own.
 */
package co.prisator.common.errors;

import co.prisator.hbmx.Status;

public class VideoRecordError extends UserError {
    private final Status _status;

    {
        _errorClass = "video_record";
    }

    public VideoRecordError(Throwable throwable) {
        super(throwable);
        _status = null;
    }

    public VideoRecordError(String message, Throwable throwable) {
        super(message, throwable);
        _status = null;
    }

    public VideoRecordError(Status hbmxStatus) {
        super(hbmxStatus.getMessage());
        _status = hbmxStatus;
    }

    /**
     * Null unless the error was built from a Status.
     */
    public Status getStatus() {
        return _status;
    }
}
