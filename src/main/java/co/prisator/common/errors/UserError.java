/*
 * Checked error type extending Throwable directly and carrying a string class label, which
 * subclasses assign in instance initializers.
 */
package co.prisator.common.errors;

public class UserError extends Throwable {
    protected String _errorClass = "unclassified_error";

    public UserError() {
        super();
    }

    public UserError(String message) {
        super(message);
    }

    public UserError(Throwable throwable) {
        super(throwable);
    }

    public UserError(String message, Throwable throwable) {
        super(message, throwable);
    }

    public String getErrorClass() {
        return _errorClass;
    }
}
