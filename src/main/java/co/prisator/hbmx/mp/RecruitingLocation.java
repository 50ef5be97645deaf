package co.prisator.hbmx.mp;

/**
 * Four named places where recruiting is recorded or triggered.
 */
public enum RecruitingLocation {

    SIGNUP,
    INDIVIDUAL_INVITE,
    ADD_CONTACTS,
    SECOND_DAY_APP_OPEN
}
