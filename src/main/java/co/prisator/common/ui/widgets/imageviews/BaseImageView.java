/*
 * Base for Fresco drawee views whose image follows two properties: a placeholder bitmap and a pair
 * of URLs, low-res first and high-res second. Subclasses set those properties, and the handlers
 * bound in init turn each new value into a placeholder drawable or a new Fresco controller. The
 * bindings live on a ViewObservable; a view starts with its own and may be given a shared one, on
 * which init binds the handlers again. Load failures reach onLoadFailure through a Task so
 * subclasses can set a fallback pair.
 */
package co.prisator.common.ui.widgets.imageviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;

import co.prisator.common.Property;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.tasks.Task;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import rx.functions.Action1;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("UnusedParameters")
public abstract class BaseImageView extends SimpleDraweeView {

    static final Logger Log = LoggerFactory.getLogger(BaseImageView.class);

    protected final Context _context;

    /**
     * Starts as null; the handler ignores null, so setting null keeps the current placeholder.
     */
    protected final Property<Bitmap> _iconPlaceholder = new Property<>(null);
    /**
     * Starts as (null, null), which the handler treats as no image and clears the controller.
     */
    protected final Property<Pair<String, String>> _iconUrls = new Property<>(new Pair<String, String>(null, null));
    protected ViewObservable _viewObservable;
    /**
     * Read only when a URL pair is handled, so changing it does not rebuild the current
     * controller.
     */
    protected boolean _animationEnabled;

    public BaseImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        _viewObservable = new ViewObservable(this);
        _animationEnabled = true;
        init();
    }

    public BaseImageView(final Context context) {
        this(context, null);
    }

    public void setViewObservable(final ViewObservable viewObservable) {
        DevUtils.AssertMainThread();

        if (_viewObservable != null) {
            // Handlers bound on the old observable, subclass ones included, are dropped; init then
            // binds only the two base handlers on the new one, so subclass bindings must be made
            // after this call.
            _viewObservable.unbindAll();
        }

        _viewObservable = viewObservable;
        init();
    }

    public ViewObservable getViewObservable() {
        return _viewObservable;
    }

    private void init() {
        // Layout previews in the editor skip the bindings.
        if (isInEditMode()) {
            return;
        }

        _viewObservable.bind(_iconPlaceholder, new Action1<Bitmap>() {
            @Override
            public void call(final Bitmap bitmap) {

                if (bitmap != null) {
                    getHierarchy().setPlaceholderImage(new BitmapDrawable(_context.getResources(), bitmap), ScalingUtils.ScaleType.CENTER_CROP);
                }

            }
        });

        _viewObservable.bind(_iconUrls, new Action1<Pair<String, String>>() {
            @Override
            public void call(final Pair<String, String> iconUrls) {
                final String lowResUrl = iconUrls.first;
                final String highResUrl = iconUrls.second;

                if (lowResUrl == null && highResUrl == null) {
                    // With neither URL the controller is removed and no request is made.
                    setController(null);
                } else {
                    final BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFinalImageSet(final String id, final ImageInfo imageInfo, final Animatable animatable) {
                        }

                        @Override
                        public void onFailure(final String id, final Throwable throwable) {
                            Log.trace("animated gif failed! " + id + " " + throwable.getMessage() + " " + throwable);

                            throwable.printStackTrace();

                            // onLoadFailure runs through a Task rather than inside this Fresco
                            // callback; highResUrl is the pair's second value even when only the
                            // low-res URL was requested.
                            new Task<Void>() {
                                @Override
                                public Void access() {
                                    onLoadFailure(highResUrl);
                                    return null;
                                }
                            }.submit();
                        }
                    };

                    PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                            .setOldController(getController())
                            .setControllerListener(controllerListener);

                    // Example: the pair (p, h) with animation on requests p as low-res and h as
                    // the animated main image; with animation off, h is dropped and p becomes the
                    // main request; (null, h) with animation off loads h as a still image.
                    if (lowResUrl != null) {
                        builder = builder.setLowResImageRequest(ImageRequest.fromUri(lowResUrl));
                    }

                    // While animation is off or disabled by feature flag, the high-res URL is not
                    // animated: the low-res image, or the high-res one when there is none, is
                    // loaded as the still image.
                    if (highResUrl != null && _animationEnabled && !FeatureManager.thumbAnimationDisable.get()) {
                        final ImageDecodeOptions imageDecodeOptions = ImageDecodeOptions.newBuilder()
                                .setDecodePreviewFrame(true)
                                .build();

                        // Set high res animated
                        builder = builder.setImageRequest(ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(highResUrl))
                                .setImageDecodeOptions(imageDecodeOptions)
                                .build())
                                .setAutoPlayAnimations(true);
                    } else {
                        // Fresco loads nothing from a low-res request without a main request.
                        builder = builder.setImageRequest(ImageRequest.fromUri(lowResUrl != null ? lowResUrl : highResUrl))
                                .setLowResImageRequest(null);
                    }

                    final AbstractDraweeController controller = builder.build();
                    setController(controller);
                }
            }
        });
    }

    public void setAnimationEnabled(final boolean enabled) {
        DevUtils.AssertMainThread();
        _animationEnabled = enabled;
    }

    /**
     * Empty by default; subclasses override it to set a fallback URL pair.
     */
    protected void onLoadFailure(final String highResUrl) {
    }

    public void setRoundAsCircle(final boolean roundAsCircle) {
        if (roundAsCircle) {
            getHierarchy().setRoundingParams(RoundingParams.asCircle());
        } else {
            getHierarchy().setRoundingParams(null);
        }
    }

    /**
     * True only when the hierarchy rounds as a circle; subclasses read it when drawing avatar
     * placeholders, so setRoundAsCircle should come before the model is set.
     */
    protected boolean isCircular() {
        final RoundingParams roundingParams = getHierarchy().getRoundingParams();

        if (roundingParams != null) {
            return roundingParams.getRoundAsCircle();
        }

        return false;
    }

}
