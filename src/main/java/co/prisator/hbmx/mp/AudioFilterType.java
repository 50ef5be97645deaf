/*
 * Audio filter values as reported by recordDone, with UNKNOWN kept distinct from NONE.
 */
package co.prisator.hbmx.mp;

public enum AudioFilterType
{
    NONE, 
    ROBOT, 
    HELIUM, 
    MACHO, 
    UNKNOWN
}
