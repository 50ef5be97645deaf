/*
 * An external (OES) texture with a SurfaceTexture on it, for the camera to render its preview
 * into. Made and released on the GL thread, with the context current; it owns the SurfaceTexture.
 */
package co.prisator.common.video.gl;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

@TargetApi(16)
public class RenderTexture {
    private final int _textureID;
    private final SurfaceTexture _surfaceTexture;

    public RenderTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        _textureID = textures[0];

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _textureID);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        _surfaceTexture = new SurfaceTexture(_textureID);
    }

    public SurfaceTexture getSurfaceTexture() {
        return _surfaceTexture;
    }

    public int getTextureID() {
        return _textureID;
    }

    public void release() {
        _surfaceTexture.release();
        GPUImageUtils.destroyTexture(_textureID);
    }
}
