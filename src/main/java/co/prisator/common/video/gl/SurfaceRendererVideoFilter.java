/*
 * Draws the camera's external (OES) texture as an ordinary texture: the first pass of the preview
 * graph. Texture coordinates are transformed by the SurfaceTexture's matrix of the latest frame,
 * which carries the camera's crop and orientation.
 */
package co.prisator.common.video.gl;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

@TargetApi(16)
public class SurfaceRendererVideoFilter extends GPUImageFilter {
    /**
     * The vertex shader multiplies each texture coordinate by textureTransform before passing it
     * on, so the full-frame coordinates from GPUImageUtils are mapped into the region and
     * orientation of the camera frame.
     */
    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform mat4 textureTransform;\n" +
            "varying vec2 textureCoordinate;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (textureTransform * inputTextureCoordinate).xy;\n" +
            "}";

    /**
     * The extension line must come before any other statement, and samplerExternalOES needs that
     * extension; a sampler2D cannot sample an external texture.
     */
    private static final String FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    private final SurfaceTexture _surfaceTexture;
    /**
     * Filled again on every draw, so no matrix array is allocated per frame.
     */
    private final float[] _textureTransform = new float[16];
    private int _textureTransformLocation;

    public SurfaceRendererVideoFilter(SurfaceTexture surfaceTexture) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        _surfaceTexture = surfaceTexture;
    }

    @Override
    public void onInit() {
        super.onInit();
        // Looked up only after super.onInit has linked the program; the name has to match the
        // uniform in VERTEX_SHADER.
        _textureTransformLocation = GLES20.glGetUniformLocation(getProgram(), "textureTransform");
    }

    /**
     * Same steps as the GPUImage filter's draw, but with the texture bound as an external texture
     * and the SurfaceTexture's matrix set.
     */
    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(getProgram());
        // Queued tasks run after glUseProgram, so any uniforms they set land in this program; an
        // uninitialized filter then returns without drawing.
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }

        ((Buffer) cubeBuffer).position(0);
        // Two floats per vertex, matching the x,y pairs of the four-vertex buffers drawn below as
        // a triangle strip.
        GLES20.glVertexAttribPointer(getAttribPosition(), 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(getAttribPosition());
        ((Buffer) textureBuffer).position(0);
        GLES20.glVertexAttribPointer(getAttribTextureCoordinate(), 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(getAttribTextureCoordinate());

        // SurfaceTexture returns the matrix of the image latched by its latest updateTexImage,
        // which this method does not call.
        _surfaceTexture.getTransformMatrix(_textureTransform);
        GLES20.glUniformMatrix4fv(_textureTransformLocation, 1, false, _textureTransform, 0);

        // With -1, nothing is bound, and the draw samples whatever unit 0 already holds.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glUniform1i(getUniformTexture(), 0);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Attributes and the external binding are reset so the next filter in the graph does not
        // inherit them.
        GLES20.glDisableVertexAttribArray(getAttribPosition());
        GLES20.glDisableVertexAttribArray(getAttribTextureCoordinate());
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }
}
