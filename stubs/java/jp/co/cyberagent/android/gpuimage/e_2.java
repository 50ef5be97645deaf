/*
 * jp.co.cyberagent.android.gpuimage.e_2: the app's name for GPUImage's
 * GPUImageColorInvertFilter. Hands on to the real one in
 * jp.co.cyberagent.android.gpuimage.filter (GPUImage 2.1.0).
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;

public class e_2 extends GPUImageColorInvertFilter {
}
