/*
 * Camera side used for a recording, FRONT or REAR, passed to recordDone.
 */
package co.prisator.hbmx.mp;

public enum CameraType
{
    FRONT, 
    REAR
}
