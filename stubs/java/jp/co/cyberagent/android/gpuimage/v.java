/*
 * jp.co.cyberagent.android.gpuimage.v: the app's name for GPUImage's
 * GPUImageSaturationFilter. Hands on to the real one in
 * jp.co.cyberagent.android.gpuimage.filter (GPUImage 2.1.0).
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

public class v extends GPUImageSaturationFilter {
    public v(float saturation) {
        super(saturation);
    }
}
