/*
 * Shadow of the native core's video utilities (VideoUtilsIntf, static natives of hbmx_android): rotations to and
 * from degrees.
 */
package co.prisator.standin.core;

import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.VideoUtilsIntf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = VideoUtilsIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowVideoUtilsIntf {
    @Implementation
    protected static int convertToRotationDegrees(Rotation rotation) {
        switch (rotation) {
            case ROTATE90:
                return 90;
            case ROTATE180:
                return 180;
            case ROTATE270:
                return 270;
            default:
                return 0;
        }
    }

    @Implementation
    protected static Rotation convertDegreesToRotation(int rotationDegrees) {
        switch (((rotationDegrees % 360) + 360) % 360) {
            case 90:
                return Rotation.ROTATE90;
            case 180:
                return Rotation.ROTATE180;
            case 270:
                return Rotation.ROTATE270;
            default:
                return Rotation.ROTATE0;
        }
    }
}
