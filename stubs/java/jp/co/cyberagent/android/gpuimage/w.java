/*
 * jp.co.cyberagent.android.gpuimage.w: the app's name for GPUImage's GPUImageTwoInputFilter, whose
 * second input texture the app sets directly: field c = that texture's id. The real
 * jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter keeps it private and only loads
 * it from a bitmap, so this binds c as the second input when it is set.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

public class w extends GPUImageTwoInputFilter {
    public int c = OpenGlUtils.NO_TEXTURE;

    public w(String fragmentShader) {
        super(fragmentShader);
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        if (c != OpenGlUtils.NO_TEXTURE) {
            // The real filter binds its second input on texture unit 3.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, c);
        }
    }
}
