/*
 * Error labelled camera_unavailable, built from either a message or a wrapped cause.
 */
package co.prisator.common.errors;

public class CameraUnavailableError extends UserError {
    {
        _errorClass = "camera_unavailable";
    }

    public CameraUnavailableError(String message) {
        super(message);
    }

    public CameraUnavailableError(Throwable throwable) {
        super(throwable);
    }
}
