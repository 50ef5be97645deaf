/*
 * Constants for the changedFields set that ConversationIntf.commit receives.
 */
package co.prisator.hbmx.mp;

public enum ConversationFields {
    XID,
    MEMBERS,
    GROUP,
    TESTBOT;
}
