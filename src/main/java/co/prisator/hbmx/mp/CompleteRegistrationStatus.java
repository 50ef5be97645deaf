/*
 * Outcomes of completing registration: NO_ERROR for success, plus five named failure causes.
 */
package co.prisator.hbmx.mp;

public enum CompleteRegistrationStatus
{
    NO_ERROR, 
    NETWORK_ERROR, 
    UNKNOWN_ERROR, 
    INVALID_EMAIL_ADDRESS, 
    USER_NOT_CREATED, 
    PHONE_NUMBER_DOES_NOT_EXIST
}
