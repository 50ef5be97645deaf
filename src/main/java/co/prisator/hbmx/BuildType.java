/*
 * Distinguishes development from production builds.
 */
package co.prisator.hbmx;

public enum BuildType {
    DEV,
    PROD;
}
