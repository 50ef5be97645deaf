/*
 * jp.co.cyberagent.android.gpuimage.aa: the app's name for GPUImage's GPUImageVignetteFilter:
 * a(PointF) = setVignetteCenter, a(float) = setVignetteStart, b(float) = setVignetteEnd.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;

public class aa extends GPUImageVignetteFilter {
    public void a(PointF center) {
        setVignetteCenter(center);
    }

    public void a(float start) {
        setVignetteStart(start);
    }

    public void b(float end) {
        setVignetteEnd(end);
    }
}
