/*
 * Error labelled video_play, always built with both a message and a cause.
 */
package co.prisator.common.errors;

public class VideoPlayError extends UserError {
    {
        _errorClass = "video_play";
    }

    public VideoPlayError(String message, Throwable throwable) {
        super(message, throwable);
    }
}
