/*
 * Error labelled account_error, built from a message or a wrapped cause.
 */
package co.prisator.common.errors;

public class AccountError extends UserError {
    {
        _errorClass = "account_error";
    }

    public AccountError(String message) {
        super(message);
    }

    public AccountError(Throwable throwable) {
        super(throwable);
    }
}
