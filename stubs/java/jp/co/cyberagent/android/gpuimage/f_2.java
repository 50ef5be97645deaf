/*
 * jp.co.cyberagent.android.gpuimage.f_2: the app's name for GPUImage's
 * GPUImageDirectionalSobelEdgeDetectionFilter. Hands on to the real one in
 * jp.co.cyberagent.android.gpuimage.filter (GPUImage 2.1.0).
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageDirectionalSobelEdgeDetectionFilter;

public class f_2 extends GPUImageDirectionalSobelEdgeDetectionFilter {
}
