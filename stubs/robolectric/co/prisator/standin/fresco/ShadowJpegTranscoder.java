/*
 * Shadow of Fresco's JpegTranscoder (com.facebook.imagepipeline.nativecode): its native library (imagepipeline)
 * can't be loaded here, so loading it does nothing, and a JPEG is scaled by numerator/8 and turned by the angle
 * with Android's own BitmapFactory, Matrix and Bitmap.compress.
 */
package co.prisator.standin.fresco;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.facebook.imagepipeline.nativecode.JpegTranscoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = JpegTranscoder.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowJpegTranscoder {
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeTranscodeJpeg(InputStream in, OutputStream out, int rotationAngle, int scaleNumerator, int quality)
            throws IOException {
        Bitmap jpeg = BitmapFactory.decodeStream(in);
        if (jpeg == null) {
            throw new IOException("not a JPEG");
        }
        Matrix transform = new Matrix();
        transform.postScale(scaleNumerator / 8f, scaleNumerator / 8f);
        transform.postRotate(rotationAngle);
        Bitmap.createBitmap(jpeg, 0, 0, jpeg.getWidth(), jpeg.getHeight(), transform, true)
                .compress(Bitmap.CompressFormat.JPEG, quality, out);
    }
}
