/*
 * Image helpers built on the hbmx VideoConverterIntf and Android Bitmap. They convert a video to
 * an animated GIF, take a JPEG thumbnail from a GIF, turn an ARGB byte buffer into a Bitmap and
 * write a Bitmap as JPEG. A non-null Status from a converter call is treated as failure.
 * extractGif reports failure as InvalidFileError, while the other helpers log and return.
 */
package co.prisator.common.utils;

import android.graphics.Bitmap;

import co.prisator.common.errors.InvalidFileError;
import co.prisator.hbmx.CropType;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.VideoConverterIntf;
import co.prisator.hbmx.VideoSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUtils {
    private static final Logger Log = LoggerFactory.getLogger(ImageUtils.class);

    public static void extractGif(File video, File outgif,
                                  int offsetMS, CropType crop,
                                  int maxGifFrames, int maxGifFrameInterval) throws InvalidFileError {
        // Offset, crop, frame count and frame interval limits are passed to the converter
        // unchanged.
        final VideoConverterIntf converter = VideoConverterIntf.create(video.getAbsolutePath(), outgif.getAbsolutePath());
        final Status status = converter.convertToAnimatedGif(offsetMS, crop, maxGifFrames, maxGifFrameInterval);
        // The Status message becomes the InvalidFileError message.
        if (status != null) {
            throw new InvalidFileError(status.getMessage());
        }
    }

    public static void extractJpegFromGif(final File gif, final File thumb) {
        final VideoConverterIntf converter = VideoConverterIntf.create(
            gif.getAbsolutePath(),
            thumb.getAbsolutePath()
        );
        // The IllegalStateException thrown for a failing Status is caught by the Throwable handler
        // below. Converter failures and thrown errors therefore both end in one log entry, and the
        // method returns normally.
        try {
            final Status result = converter.extractThumbFromAnimatedGif();
            if (result != null) {
                throw new IllegalStateException(result.getMessage());
            }
        } catch (Throwable e) {
            Log.error("failed to extract JPEG from animated GIF", e);
        }
    }

    public static Bitmap createBitmapFromARGB(byte[] pixels, VideoSettings videoSettings) {
        // Reorders each 4-byte pixel in place from A,R,G,B to the R,G,B,A byte order that
        // copyPixelsFromBuffer reads for ARGB_8888, so the caller's array is changed: bytes FF 10
        // 20 30 become 10 20 30 FF. pixels.length must be a multiple of 4 and hold at least
        // width×height×4 bytes.
        for (int idx = 0; idx < pixels.length; idx += 4) {
            final byte alpha = pixels[idx + 0];
            final byte red = pixels[idx + 1];
            final byte green = pixels[idx + 2];
            final byte blue = pixels[idx + 3];
            pixels[idx + 0] = red;
            pixels[idx + 1] = green;
            pixels[idx + 2] = blue;
            pixels[idx + 3] = alpha;
        }
        final Bitmap bufferev = Bitmap.createBitmap(
            videoSettings.getWidth(),
            videoSettings.getHeight(),
            Bitmap.Config.ARGB_8888
        );
        bufferev.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        return bufferev;
    }

    public static void saveBitmapAsJPEG(final Bitmap bitmap,
                                        final String outputPath,
                                        final int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outputPath);
            // quality is the JPEG quality passed straight to Bitmap.compress, which takes 0 to
            // 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
        } catch (IOException e) {
            Log.error("Error saving thumb", e);
        } finally {
            // out is null when the FileOutputStream constructor failed; otherwise it is closed
            // even if compress or flush threw.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.error("Error closing thumb after saving", e);
            }
        }
    }
}
