/*
 * Shadow of the native core's camera-frame rotation filter factory (RotationFilterIntf.create, a static native
 * of hbmx_android): un-rotates and mirrors semi-planar YUV 4:2:0 camera frames (NV21) of the settings' size.
 * The camera path asks for a turn of 0 or 180 degrees with an optional mirror; both keep the frame's size,
 * and a frame that needs neither passes through unchanged. Quarter turns would change the size the encoder
 * was set up for, so they are refused.
 */
package co.prisator.standin.media;

import co.prisator.hbmx.FlipType;
import co.prisator.hbmx.Rotation;
import co.prisator.hbmx.RotationFilterIntf;
import co.prisator.hbmx.VideoSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = RotationFilterIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowRotationFilterIntf {
    @Implementation
    protected static RotationFilterIntf create(VideoSettings videoSettings, Rotation rotation, FlipType flip) {
        if (rotation == Rotation.ROTATE90 || rotation == Rotation.ROTATE270) {
            throw new IllegalArgumentException("rotation " + rotation + " changes the frame size");
        }
        final int width = videoSettings.getWidth();
        final int height = videoSettings.getHeight();
        final boolean turn = rotation == Rotation.ROTATE180;
        final boolean mirrorX = turn ^ (flip == FlipType.HORIZONTAL);
        final boolean mirrorY = turn ^ (flip == FlipType.VERTICAL);
        return new RotationFilterIntf() {
            @Override
            public byte[] filter(byte[] yuv) {
                if (!mirrorX && !mirrorY) {
                    return yuv;
                }
                byte[] out = new byte[yuv.length];
                // luma: one byte a pixel; chroma: one V,U pair for each 2x2 block
                mirror(yuv, out, 0, width, height, 1);
                mirror(yuv, out, width * height, width / 2, height / 2, 2);
                return out;
            }

            private void mirror(byte[] in, byte[] out, int offset, int columns, int rows, int unit) {
                for (int y = 0; y < rows; y++) {
                    int sy = mirrorY ? rows - 1 - y : y;
                    for (int x = 0; x < columns; x++) {
                        int sx = mirrorX ? columns - 1 - x : x;
                        int from = offset + (sy * columns + sx) * unit;
                        int to = offset + (y * columns + x) * unit;
                        for (int i = 0; i < unit; i++) {
                            out[to + i] = in[from + i];
                        }
                    }
                }
            }
        };
    }
}
