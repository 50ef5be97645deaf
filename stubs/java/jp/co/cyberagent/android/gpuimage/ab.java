/*
 * jp.co.cyberagent.android.gpuimage.ab: the app's name for GPUImage's
 * GPUImageWeakPixelInclusionFilter. Hands on to the real one in
 * jp.co.cyberagent.android.gpuimage.filter (GPUImage 2.1.0).
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageWeakPixelInclusionFilter;

public class ab extends GPUImageWeakPixelInclusionFilter {
}
