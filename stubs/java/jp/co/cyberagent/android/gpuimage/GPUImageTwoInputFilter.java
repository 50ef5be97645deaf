/*
 * GPUImage's GPUImageTwoInputFilter as the app uses it (its name and field in GPUImage's older
 * releases), whose second input texture the app sets directly: filterSourceTexture2 = that
 * texture's id. The real jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter keeps it
 * private and only loads it from a bitmap, so this binds filterSourceTexture2 as the second input
 * when it is set.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

public class GPUImageTwoInputFilter extends jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter {
    public int filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;

    public GPUImageTwoInputFilter(String fragmentShader) {
        super(fragmentShader);
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        if (filterSourceTexture2 != OpenGlUtils.NO_TEXTURE) {
            // The real filter binds its second input on texture unit 3.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
        }
    }
}
