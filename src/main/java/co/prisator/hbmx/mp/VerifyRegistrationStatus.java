/*
 * Outcomes a registration-code check reports: NO_ERROR plus seven failure kinds.
 */
package co.prisator.hbmx.mp;

public enum VerifyRegistrationStatus {
    NO_ERROR,
    NETWORK_ERROR,
    UNKNOWN_ERROR,
    CODE_INPUT_INVALID,
    CODE_MISMATCH,
    CODE_RETRY_LIMIT,
    CODE_EXPIRED,
    CODE_NOT_FOUND
}
