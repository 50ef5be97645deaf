/*
 * jp.co.cyberagent.android.gpuimage.ac: the app's name for GPUImage's OpenGlUtils:
 * a(bitmap, textureId) = loadTexture, keeping the bitmap (the caller uploads the same bitmap
 * again on later frames).
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

public final class ac {
    private ac() {
    }

    public static int a(Bitmap bitmap, int usedTextureId) {
        return OpenGlUtils.loadTexture(bitmap, usedTextureId, false);
    }
}
