/*
 * Converts YUV 4:2:0 frames in place between the layouts of the camera and the encoders. Each
 * colour format is one of three layouts of the chroma after the width x height luma plane:
 * planar U then V (19, 20), interleaved U/V (21, 39 and the TI and Qualcomm semi-planar formats),
 * or interleaved V/U (22, the camera's NV21, as Hbmx maps it). The luma plane never moves; only the
 * chroma is rewritten.
 */
package co.prisator.common.video.codec;

import android.media.MediaCodecInfo;

public class ImageFormatConverter {
    /**
     * Encoder input formats this converter can produce from camera frames, most preferred first.
     */
    public static int[] SUPPORTED_COLOR_FORMATS = new int[] {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar
    };

    private static final int LAYOUT_PLANAR_UV = 1;
    private static final int LAYOUT_SEMIPLANAR_UV = 2;
    private static final int LAYOUT_SEMIPLANAR_VU = 3;

    private int _sourceLayout;
    private int _destLayout;
    // Chroma of one frame, kept between calls so a frame size is allocated only once
    private byte[] _chroma;

    public void setSourceFormat(int colorFormat) {
        _sourceLayout = layoutOf(colorFormat);
    }

    public void setDestFormat(int colorFormat) {
        _destLayout = layoutOf(colorFormat);
    }

    /**
     * Rewrites the chroma of a width x height frame held in data from the source layout to the
     * destination layout; data must hold at least width * height * 3 / 2 bytes.
     */
    public void convert(byte[] data, int width, int height) {
        if (_sourceLayout == 0 || _destLayout == 0) {
            throw new IllegalStateException("Source and destination formats must be set");
        }
        if (_sourceLayout == _destLayout) {
            return;
        }

        final int lumaSize = width * height;
        final int quarter = lumaSize / 4;
        if (data.length < lumaSize + 2 * quarter) {
            throw new IllegalArgumentException("Frame of " + data.length + " bytes is too small for " + width + "x" + height);
        }

        // The two interleaved layouts differ only in the order of each pair
        if (_sourceLayout != LAYOUT_PLANAR_UV && _destLayout != LAYOUT_PLANAR_UV) {
            for (int i = lumaSize; i < lumaSize + 2 * quarter; i += 2) {
                byte first = data[i];
                data[i] = data[i + 1];
                data[i + 1] = first;
            }
            return;
        }

        if (_chroma == null || _chroma.length != 2 * quarter) {
            _chroma = new byte[2 * quarter];
        }
        System.arraycopy(data, lumaSize, _chroma, 0, 2 * quarter);

        if (_sourceLayout == LAYOUT_PLANAR_UV) {
            // Planes U, V into pairs
            boolean uFirst = _destLayout == LAYOUT_SEMIPLANAR_UV;
            for (int i = 0; i < quarter; i++) {
                byte u = _chroma[i];
                byte v = _chroma[quarter + i];
                data[lumaSize + 2 * i] = uFirst ? u : v;
                data[lumaSize + 2 * i + 1] = uFirst ? v : u;
            }
        } else {
            // Pairs into planes U, V
            boolean uFirst = _sourceLayout == LAYOUT_SEMIPLANAR_UV;
            for (int i = 0; i < quarter; i++) {
                byte first = _chroma[2 * i];
                byte second = _chroma[2 * i + 1];
                data[lumaSize + i] = uFirst ? first : second;
                data[lumaSize + quarter + i] = uFirst ? second : first;
            }
        }
    }

    private static int layoutOf(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                return LAYOUT_PLANAR_UV;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                return LAYOUT_SEMIPLANAR_UV;
            case 22:
                return LAYOUT_SEMIPLANAR_VU;
            default:
                throw new IllegalArgumentException("Unsupported color format " + colorFormat);
        }
    }
}
