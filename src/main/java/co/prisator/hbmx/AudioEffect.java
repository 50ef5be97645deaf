/*
 * Lists the voice effects that an audio filter can be configured with.
 */
package co.prisator.hbmx;

public enum AudioEffect {
    NONE,
    ROBOT,
    HELIUM,
    MACHO,
    ECHO,
    GOD,
    CHORUS,
    CYBORG,
    GADGET,
    EXCITED,
    KAPUT,
    WACKO,
    GIRL,
    CHIPMUNK,
    VOICE_DETECT;
}
