package co.prisator.hbmx.mp;

/**
 * Outcomes of starting registration: NO_ERROR or one of five failure kinds.
 */
public enum StartRegistrationStatus {

    NO_ERROR,
    NETWORK_ERROR,
    UNKNOWN_ERROR,
    INVALID_PHONE_NUMBER,
    PHONE_NUMBER_DOES_NOT_EXIST,
    CODE_GENERATION_LIMIT_EXCEEDED
}
