/*
 * Error labelled invalid_file, built only from a message.
 */
package co.prisator.common.errors;

public class InvalidFileError extends UserError {
    {
        _errorClass = "invalid_file";
    }

    public InvalidFileError(String message) {
        super(message);
    }
}
