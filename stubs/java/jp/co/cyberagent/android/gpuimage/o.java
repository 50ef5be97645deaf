/*
 * jp.co.cyberagent.android.gpuimage.o: the app's name for GPUImage's GPUImageLookupFilter:
 * a(Bitmap) = setBitmap, the lookup table.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageLookupFilter;

public class o extends GPUImageLookupFilter {
    public void a(Bitmap lookupTable) {
        setBitmap(lookupTable);
    }
}
