/*
 * Places an invite can start from, with NONE listed first.
 */
package co.prisator.hbmx.mp;

public enum InviteSource {
    NONE,
    INVITE_OPT_IN,
    SELECT_FRIENDS,
    ADD_CONTACTS,
    TELL_FRIENDS,
    HOME_SCREEN,
    INVITED_CONVERSATION,
    GROUP_CREATE,
    GROUP_ADD;
}
