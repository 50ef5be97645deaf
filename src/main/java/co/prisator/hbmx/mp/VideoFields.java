/*
 * Names the attributes a commit may write, with XID the only one.
 */
package co.prisator.hbmx.mp;

public enum VideoFields {
    XID
}
