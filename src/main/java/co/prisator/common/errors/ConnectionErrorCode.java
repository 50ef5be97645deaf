/*
 * Outcome categories of a network request; the version check treats anything but SUCCESS as a
 * failure.
 */
package co.prisator.common.errors;

public enum ConnectionErrorCode {
    SUCCESS,
    CLIENT_ERROR, // Usually a programming error (request was malformed)
    SERVER_ERROR, // Usually a temporary problem with the server
    UNRECOVERABLE_ERROR,
    CONNECTIVITY_ERROR // Might be fixed by the user, e.g. by connecting to wifi
}
