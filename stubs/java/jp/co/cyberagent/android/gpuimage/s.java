/*
 * jp.co.cyberagent.android.gpuimage.s: the app's name for GPUImage's
 * GPUImagePosterizeFilter. Hands on to the real one in
 * jp.co.cyberagent.android.gpuimage.filter (GPUImage 2.1.0).
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;

public class s extends GPUImagePosterizeFilter {
    public s(int colorLevels) {
        super(colorLevels);
    }
}
