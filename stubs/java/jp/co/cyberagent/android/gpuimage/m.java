/*
 * jp.co.cyberagent.android.gpuimage.m: the app's name for GPUImage's
 * GPUImageGrayscaleFilter. Hands on to the real one in
 * jp.co.cyberagent.android.gpuimage.filter (GPUImage 2.1.0).
 */
package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;

public class m extends GPUImageGrayscaleFilter {
}
