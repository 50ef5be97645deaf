/*
 * Vertex and texture coordinate buffers for drawing a texture over the whole viewport as a
 * triangle strip, in GPUImage's vertex order (bottom left, bottom right, top left, top right).
 * Texture coordinates can be rotated, flipped and cropped; a crop keeps the centre of the texture
 * and cuts the longer side so that what is drawn has the aspect ratio of the target.
 */
package co.prisator.common.video.gl;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.Rotation;

@TargetApi(16)
public class GPUImageUtils {
    private static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    private static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_90 = {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f,
    };

    private static final float[] TEXTURE_ROTATED_180 = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private static final float[] TEXTURE_ROTATED_270 = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    };

    public static FloatBuffer createPositionBuffer() {
        return toBuffer(CUBE);
    }

    public static FloatBuffer createTexCoordBuffer(boolean flipHorizontal, boolean flipVertical) {
        return toBuffer(texCoords(0, flipHorizontal, flipVertical));
    }

    public static FloatBuffer createTexCoordBuffer(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        return toBuffer(texCoords(rotation.asInt(), flipHorizontal, flipVertical));
    }

    /**
     * Rotations other than 90, 180 and 270 degrees leave the coordinates unrotated.
     */
    public static FloatBuffer createTexCoordBuffer(int rotation, boolean flipHorizontal, boolean flipVertical) {
        return toBuffer(texCoords(rotation, flipHorizontal, flipVertical));
    }

    /**
     * For a texture of width x height whose content really has the given aspect ratio (width over
     * height), crops the content to the aspect ratio of width x height, so it is drawn undistorted.
     */
    public static FloatBuffer createTexCoordBuffer(boolean flipHorizontal, boolean flipVertical,
                                                   float aspectRatio, int width, int height) {
        float[] coords = texCoords(0, flipHorizontal, flipVertical);
        crop(coords, aspectRatio, (float) width / height);
        return toBuffer(coords);
    }

    /**
     * Crops a source of sourceWidth x sourceHeight to the aspect ratio of the destination.
     */
    public static FloatBuffer createTexCoordBuffer(boolean flipHorizontal, boolean flipVertical,
                                                   int sourceWidth, int sourceHeight,
                                                   int destWidth, int destHeight) {
        float[] coords = texCoords(0, flipHorizontal, flipVertical);
        crop(coords, (float) sourceWidth / sourceHeight, (float) destWidth / destHeight);
        return toBuffer(coords);
    }

    /**
     * Crops the preview to what the encoder records, and that again to the aspect ratio of the
     * surface it is shown on, so the screen shows only what is recorded.
     */
    public static FloatBuffer createTexCoordBuffer(boolean flipHorizontal, boolean flipVertical,
                                                   int previewWidth, int previewHeight,
                                                   int encoderWidth, int encoderHeight,
                                                   int surfaceWidth, int surfaceHeight) {
        float[] coords = texCoords(0, flipHorizontal, flipVertical);
        crop(coords, (float) previewWidth / previewHeight, (float) encoderWidth / encoderHeight);
        if (surfaceWidth > 0 && surfaceHeight > 0) {
            crop(coords, (float) encoderWidth / encoderHeight, (float) surfaceWidth / surfaceHeight);
        }
        return toBuffer(coords);
    }

    public static void destroyTexture(int textureID) {
        GLES20.glDeleteTextures(1, new int[]{textureID}, 0);
    }

    private static float[] texCoords(int rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] rotated;
        switch (rotation) {
            case 90:
                rotated = TEXTURE_ROTATED_90;
                break;
            case 180:
                rotated = TEXTURE_ROTATED_180;
                break;
            case 270:
                rotated = TEXTURE_ROTATED_270;
                break;
            default:
                rotated = TEXTURE_NO_ROTATION;
                break;
        }

        float[] coords = rotated.clone();
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = 1.0f - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1.0f - coords[i + 1];
            }
        }
        return coords;
    }

    /**
     * Moves the coordinates in from the edges on the axis the source has too much of, keeping the
     * centre: a 9:16 source for a 3:4 destination keeps 0.75 of its height.
     */
    private static void crop(float[] coords, float sourceAspect, float destAspect) {
        float keepX = 1.0f;
        float keepY = 1.0f;
        if (sourceAspect > destAspect) {
            keepX = destAspect / sourceAspect;
        } else if (sourceAspect < destAspect) {
            keepY = sourceAspect / destAspect;
        }

        for (int i = 0; i < coords.length; i += 2) {
            coords[i] = 0.5f + (coords[i] - 0.5f) * keepX;
            coords[i + 1] = 0.5f + (coords[i + 1] - 0.5f) * keepY;
        }
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values);
        ((Buffer) buffer).position(0);
        return buffer;
    }
}
