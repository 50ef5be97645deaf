/*
 * Converts a 4x2 frame between three YUV byte orders with ImageFormatConverter and compares each
 * result with fixed arrays. convert sets source and destination format codes, then converts a copy
 * in place, so the shared constants stay unchanged. An unsupported destination code must be
 * refused with IllegalArgumentException when it is set.
 */
package co.prisator.common.video;

import static org.junit.Assert.assertArrayEquals;

import co.prisator.common.video.codec.ImageFormatConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A 4x2 frame: 8 luma bytes, then two chroma samples each of U (u1, u2) and V (v1, v2).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFormatConverterTest {
    /**
     * All three arrays share the luma bytes and differ only in chroma order: interleaved V then U,
     * the U plane then the V plane, or interleaved U then V.
     */
    private static final byte[] NV21 = {1, 2, 3, 4, 5, 6, 7, 8, 'v', 'u', 'V', 'U'};
    private static final byte[] I420 = {1, 2, 3, 4, 5, 6, 7, 8, 'u', 'U', 'v', 'V'};
    private static final byte[] NV12 = {1, 2, 3, 4, 5, 6, 7, 8, 'u', 'v', 'U', 'V'};

    private static byte[] convert(byte[] frame, int from, int to) {
        ImageFormatConverter converter = new ImageFormatConverter();
        converter.setSourceFormat(from);
        converter.setDestFormat(to);
        // Converting a clone leaves the static arrays intact, because convert writes into the
        // array it is given.
        byte[] data = frame.clone();
        // Width 4 and height 2 give 8 luma bytes plus 4 chroma bytes, 12 in all, the length of
        // each array.
        converter.convert(data, 4, 2);
        return data;
    }

    @Test
    public void cameraFramesBecomeEncoderLayoutsInPlace() {
        assertArrayEquals(I420, convert(NV21, 22, 19));
        assertArrayEquals(NV12, convert(NV21, 22, 21));
        // Two different destination codes both yield the interleaved U-then-V order.
        assertArrayEquals(NV12, convert(NV21, 22, 2130706688));
        // When source and destination are the same, the bytes come back unchanged.
        assertArrayEquals(NV21, convert(NV21, 22, 22));
    }

    @Test
    public void decodedPlanarFramesBecomeCameraLayout() {
        assertArrayEquals(NV21, convert(I420, 19, 22));
        assertArrayEquals(NV12, convert(I420, 19, 21));
        assertArrayEquals(I420, convert(NV12, 21, 19));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownColorFormatIsRefused() {
        // The refusal comes from setDestFormat itself, before any conversion.
        new ImageFormatConverter().setDestFormat(2135033992);
    }
}
