/*
 * Invite failure reasons: NONE plus three causes tied to SMS or the app picker.
 */
package co.prisator.hbmx.mp;

public enum InviteFailureReason {
    NONE,
    SMS_FAILED,
    SMS_CANCELED,
    APP_PICKER_CANCELED;
}
