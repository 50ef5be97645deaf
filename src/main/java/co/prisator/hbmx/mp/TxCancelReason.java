/*
 * Reason values passed with TransmissionManagerIntf.cancelOperationsForVideo.
 */
package co.prisator.hbmx.mp;

/**
 * Cancel reason enum.
 */
public enum TxCancelReason {
    NONE,
    RECORD_FAILED,
    USER_DELETE,
    CONVERSATION_LEAVE,
    BACKGROUND,
}
