/*
 * One grid cell that shows the thumbnail of an archive message. setArchiveMessage stores the
 * message and pushes its thumbnail URL into a property. The property's binding then swaps the
 * image controller, so the image changes only through that binding. The cell's accessors are meant
 * for the main thread.
 */
package co.prisator.common.marcopolo.ui.screens.conversationArchive;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import co.prisator.common.Property;
import co.prisator.common.marcopolo.R;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.mp.ArchiveMessage;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import rx.functions.Action1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversationArchiveGridCell extends FrameLayout {
    private static final Logger Log = LoggerFactory.getLogger(ConversationArchiveGridCell.class);

    /**
     * Null means no image, and the binding then clears the controller.
     */
    private final Property<String> _thumbUrl = new Property<String>(null);
    final SimpleDraweeView _thumbView;
    private final ViewObservable _viewObservable;
    private ArchiveMessage _archiveMessage;

    public ConversationArchiveGridCell(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.conversation_archive_grid_cell, this, true);

        _thumbView = (SimpleDraweeView) findViewById(R.id.conversation_archive_grid_cell_thumb);

        _viewObservable = new co.prisator.common.observable.ViewObservable(this);

        // For a non-null URL, the binding builds an image request that is decoded resized to 90
        // by 90 pixels and installs it as the view's controller.
        _viewObservable.bind(_thumbUrl, new Action1<String>() {
            @Override
            public void call(final String thumbUrl) {
                if (thumbUrl == null) {
                    _thumbView.setController(null);
                } else {
                    int targetWidth = 90;
                    int targetHeight = 90;

                    ResizeOptions resizeOptions = new ResizeOptions(targetWidth, targetHeight);
                    ImageRequest lowResImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumbUrl))
                            .setResizeOptions(resizeOptions)
                            .build();

                    // Passing the current controller lets Fresco reuse it when a recycled cell
                    // gets a new URL.
                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                            .setOldController(_thumbView.getController())
                            .setImageRequest(lowResImageRequest);

                    _thumbView.setController(builder.build());
                }
            }
        });
    }

    ArchiveMessage getArchiveMessage() {
        DevUtils.AssertMainThread();
        return _archiveMessage;
    }

    @SuppressWarnings("StringEquality")
    void setArchiveMessage(ArchiveMessage archiveMessage) {
        DevUtils.AssertMainThread();
        // Compared by reference, so rebinding the same message object does nothing.
        if (archiveMessage != _archiveMessage) {
            _archiveMessage = archiveMessage;
            // The message must be non-null here, since its thumbnail URL is read directly.
            _thumbUrl.set(_archiveMessage.getThumbUrl());
        }
    }
}
