/*
 * Sets up the Fresco image pipeline and turns a conversation's icon into a small JPEG preview
 * file. createIconPreviewImage fetches and decodes the icon asynchronously and hands the decoded
 * bitmap to writePreview. For an animated icon, the bitmap is its preview frame. writePreview
 * scales the bitmap down, writes the file, then flags the conversation and saves it. initialize
 * has to run first, because the fetch goes through Fresco.getImagePipeline().
 */
package co.prisator.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import co.prisator.common.models.Conversation;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.image.CloseableAnimatedImage;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fresco image pipeline set-up, and the low-resolution previews of conversation icons that image
 * views show while the full icon loads.
 */
public class FrescoUtils {

    private static final Logger Log = LoggerFactory.getLogger(FrescoUtils.class);

    /** Longest side of an icon preview, in pixels. */
    static final int ICON_PREVIEW_SIZE = 64;

    public static void initialize(Context context) {
        Fresco.initialize(context);
    }

    /**
     * Fetches the conversation's icon (the local file when it is ready, else the server copy),
     * writes a small JPEG of it (the first frame of an animated icon) to the icon preview path,
     * then marks the preview ready and saves the conversation. A failed fetch is only logged.
     */
    public static void createIconPreviewImage(Context context, final Conversation conversation) {
        final String iconURL = conversation.getIconURL();
        if (iconURL == null) {
            return;
        }
        final String previewPath = conversation.getIconPreviewPath();
        // Asking for the preview frame makes an animated icon carry a first-frame bitmap, which
        // the animated branch below reads.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconURL))
                .setImageDecodeOptions(ImageDecodeOptions.newBuilder().setDecodePreviewFrame(true).build())
                .build();
        // The caller context is passed as null. The subscriber is run through
        // CallerThreadExecutor, so its callbacks run directly on whichever thread delivers the
        // result.
        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(request, null);
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // Intermediate results are skipped, so only the final decoded image is written.
                if (!dataSource.isFinished()) {
                    return;
                }
                CloseableReference<CloseableImage> imageRef = dataSource.getResult();
                if (imageRef == null) {
                    return;
                }
                // The finally closes the reference even if writePreview throws. Without it, the
                // decoded bitmap would stay held.
                try {
                    CloseableImage image = imageRef.get();
                    if (image instanceof CloseableStaticBitmap) {
                        writePreview(((CloseableStaticBitmap) image).getUnderlyingBitmap(), previewPath, conversation);
                    } else if (image instanceof CloseableAnimatedImage) {
                        // The preview frame is a separate reference, so it is closed on its own,
                        // apart from imageRef.
                        CloseableReference<Bitmap> frame = ((CloseableAnimatedImage) image).getImageResult().getPreviewBitmap();
                        if (frame != null) {
                            try {
                                writePreview(frame.get(), previewPath, conversation);
                            } finally {
                                CloseableReference.closeSafely(frame);
                            }
                        }
                    }
                } finally {
                    CloseableReference.closeSafely(imageRef);
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                Log.warn("Failed to fetch icon for preview: " + iconURL, dataSource.getFailureCause());
            }
        }, CallerThreadExecutor.getInstance());
    }

    static void writePreview(Bitmap icon, String previewPath, Conversation conversation) {
        // The scale fits the longest side to 64 px but never enlarges. A 256x128 icon gives scale
        // 0.25 and a 64x32 preview. A 40x30 icon keeps scale 1 and its own size.
        float scale = Math.min(1f, (float) ICON_PREVIEW_SIZE / Math.max(icon.getWidth(), icon.getHeight()));
        // Math.max(1, ...) stops a very thin image from rounding to zero. For 1000x2, the scale is
        // 0.064, the height becomes 0.128, rounds to 0, and is raised to 1.
        Bitmap preview = Bitmap.createScaledBitmap(icon,
                Math.max(1, Math.round(icon.getWidth() * scale)),
                Math.max(1, Math.round(icon.getHeight() * scale)),
                true);
        try (FileOutputStream out = new FileOutputStream(previewPath)) {
            preview.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.error("Failed to write icon preview " + previewPath, e);
            // Returning here on a failed write means the conversation is marked ready only after
            // the file was written without an IOException.
            return;
        }
        conversation.setLocalIconPreviewReady(true);
        conversation.update();
    }
}
