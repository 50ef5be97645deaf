/*
 * Checks the texture coordinates GPUImageUtils builds for rotation, flips and centre crops,
 * reading each returned FloatBuffer into an array of four x,y pairs. Rotation is given either in
 * degrees or as a Rotation value. The crop overloads take source and target sizes, optionally a
 * surface size, or an aspect ratio with a texture size.
 */
package co.prisator.common.video;

import static org.junit.Assert.assertArrayEquals;

import co.prisator.common.video.gl.GPUImageUtils;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPUImageUtilsTest {
    /**
     * Copies only the remaining floats, so a buffer not at position 0 would give a short array and
     * fail the comparison.
     */
    private static float[] values(FloatBuffer buffer) {
        float[] values = new float[buffer.remaining()];
        buffer.get(values);
        return values;
    }

    @Test
    public void coordinatesFollowRotation() {
        // A tolerance of 0 means every coordinate must match exactly.
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, values(GPUImageUtils.createTexCoordBuffer(0, false, false)), 0f);
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0}, values(GPUImageUtils.createTexCoordBuffer(90, false, false)), 0f);
        // The Rotation value gives the same set as the plain 90 degrees.
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0}, values(GPUImageUtils.createTexCoordBuffer(Rotation.ROTATION_90, false, false)), 0f);
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 1, 0, 1}, values(GPUImageUtils.createTexCoordBuffer(180, false, false)), 0f);
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 0, 1, 1}, values(GPUImageUtils.createTexCoordBuffer(270, false, false)), 0f);
        // Odd angles draw unrotated
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, values(GPUImageUtils.createTexCoordBuffer(45, false, false)), 0f);
        // Rotation.NORMAL matches both 0 and 45 degrees.
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, values(GPUImageUtils.createTexCoordBuffer(Rotation.NORMAL, false, false)), 0f);
    }

    @Test
    public void flipsMirrorTheRotatedCoordinates() {
        // A horizontal flip turns each x into 1 - x of the unrotated set, so 0,1,1,1,0,0,1,0
        // becomes 1,1,0,1,1,0,0,0; the vertical case below does the same to each y.
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0}, values(GPUImageUtils.createTexCoordBuffer(true, false)), 0f);
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, values(GPUImageUtils.createTexCoordBuffer(false, true)), 0f);
        // Flips act on the rotated set: the 90 set (1,1),(1,0),(0,1),(0,0) with x mirrored gives
        // (0,1),(0,0),(1,1),(1,0).
        assertArrayEquals(new float[]{0, 1, 0, 0, 1, 1, 1, 0}, values(GPUImageUtils.createTexCoordBuffer(90, true, false)), 0f);
        // Both flips undo half a turn
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0}, values(GPUImageUtils.createTexCoordBuffer(270, true, true)), 0f);
    }

    /**
     * Worked numbers: 720 wide at 480:640 needs 720 * 640 / 480 = 960 rows of 1280, so (1280 -
     * 960) / 2 / 1280 = 0.125 is cut at each end. The 1:1 surface keeps 720 of those 960 rows, so
     * (1280 - 720) / 2 / 1280 = 0.21875.
     */
    @Test
    public void cropsKeepTheCentreAtTheTargetAspect() {
        // A 720x1280 preview recorded at 480x640 keeps 3/4 of its height
        assertArrayEquals(new float[]{0, 0.125f, 1, 0.125f, 0, 0.875f, 1, 0.875f},
                values(GPUImageUtils.createTexCoordBuffer(false, true, 720, 1280, 480, 640)), 1e-6f);
        // ... and shown on a 1080x1080 surface, 3/4 of that again
        assertArrayEquals(new float[]{0, 0.21875f, 1, 0.21875f, 0, 0.78125f, 1, 0.78125f},
                values(GPUImageUtils.createTexCoordBuffer(false, true, 720, 1280, 480, 640, 1080, 1080)), 1e-6f);
        // Content that is really 4:3 in a 1:1 texture loses a quarter of its width
        assertArrayEquals(new float[]{0.125f, 0, 0.875f, 0, 0.125f, 1, 0.875f, 1},
                values(GPUImageUtils.createTexCoordBuffer(false, true, 4f / 3f, 100, 100)), 1e-6f);
    }
}
