/*
 * Enumerates seven named video filters plus an UNKNOWN value.
 */
package co.prisator.hbmx.mp;

public enum VideoFilterType {
    POP_ART,
    AMERICA,
    MOVIE_STAR,
    SKETCH,
    TOON,
    NIGHT_VISION,
    NATURAL,
    UNKNOWN
}
