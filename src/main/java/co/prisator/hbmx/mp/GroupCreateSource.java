/*
 * The four origins a group creation can be tagged with.
 */
package co.prisator.hbmx.mp;

public enum GroupCreateSource {
    TILE,
    MENU,
    CONVERSATION,
    ADD_FRIENDS;
}
