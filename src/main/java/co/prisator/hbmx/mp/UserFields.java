/*
 * One constant per UserAttributes field, in the same order, chosen for UserIntf.commit.
 */
package co.prisator.hbmx.mp;

/**
 * UserFields enum.
 */
public enum UserFields {
    XID,
    REGISTERED,
    PHONE,
    FIRST_NAME,
    LAST_NAME,
    EMAIL,
    IMAGE_XID,
    SIGNUP_DATE,
}
