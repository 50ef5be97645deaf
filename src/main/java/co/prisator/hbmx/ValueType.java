/*
 * Lists the kinds of value: none, boolean, integer or string.
 */
package co.prisator.hbmx;

public enum ValueType {
    NONE,
    BOOLEAN,
    INTEGER,
    STRING;
}
