/*
 * Shows a video's thumbnail through Fresco, loading the animated thumbnail as the main image with
 * the static one as a small low-res placeholder. setVideo subscribes to the video's update
 * observable and, on each update, writes the current pair of URLs into _thumbUrls. init binds a
 * handler to that property which builds a new controller from the pair, or clears it when both
 * URLs are null. If the animated load fails while the same video is still shown, the pair is
 * rewritten with only the static URL, so the view falls back to a still image. setAnimated starts
 * or stops the current animatable, and its flag is also checked when an image finishes loading.
 */
package co.prisator.common.ui.widgets.imageviews;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import co.prisator.common.Property;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.models.Video;
import co.prisator.common.observable.ViewObservable;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import rx.functions.Action1;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoImageView extends SimpleDraweeView {
	static final Logger Log = LoggerFactory
			.getLogger(VideoImageView.class);

	/**
	 * Pair of (static thumbnail URL, animated thumbnail URL); both null means show nothing.
	 */
	final Property<Pair<String, String>> _thumbUrls = new Property(
			new Pair(null, null));
	/**
	 * Handle for the current video's update subscription, unbound before another video is bound.
	 */
	private Object _videoBinding;
	Video _video;
	boolean _animated;
	private ViewObservable _viewObservable;

	public VideoImageView(Context context) {
		super(context);
		init();
	}

	public VideoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	void init() {
		// In the layout editor nothing is bound and _viewObservable stays null, so setVideo must
		// not be called there.
		if (isInEditMode()) {
			return;
		}
		_viewObservable = new ViewObservable(this);
		_viewObservable.bind(_thumbUrls, new Action1<Pair<String, String>>() {

			@Override
			public void call(Pair<String, String> urlPair) {
				String thumbUrl = urlPair.first;
				String animatedThumbUrl = urlPair.second;

				if (thumbUrl == null && animatedThumbUrl == null) {
					setController(null);
				} else {

					// Captures the video this request was built for, so onFailure can tell whether
					// the view has since been given another video.
					final Video video = _video;
					BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
						@Override
						public void onFinalImageSet(String id,
								ImageInfo imageInfo, Animatable animatable) {
							// Starts only while the view is flagged animated; an image that
							// arrives otherwise stays still until setAnimated(true).
							if (animatable != null && _animated) {
								animatable.start();
							}
						}

						@Override
						public void onFailure(String id, Throwable throwable) {
							Log.trace("animated gif failed! " + id + " "
									+ throwable.getMessage() + " " + throwable);
							// A late failure for an older video is ignored so it cannot overwrite
							// the newer video's URLs. The retry pair has a null animated URL, so
							// it builds a static-only request and cannot fail back into this path
							// for the animated image again.
							if (video == _video) {
								_thumbUrls
										.set(new Pair<String, String>(
												thumbUrl, null));
							}
						}
					};

					// Passing the current controller lets the builder reuse it instead of
					// allocating a new one.
					PipelineDraweeControllerBuilder ctrlBuilder = Fresco
							.newDraweeControllerBuilder().setOldController(
									getController());

					ctrlBuilder = ctrlBuilder.setControllerListener(listener);

					if (thumbUrl != null) {
						// The static thumbnail is decoded at about 90x90 and shown as a
						// placeholder while the main request loads.
						ImageRequest request = ImageRequestBuilder
								.newBuilderWithSource(Uri.parse(thumbUrl))
								.setResizeOptions(new ResizeOptions(90, 90))
								.build();
						ctrlBuilder = ctrlBuilder.setLowResImageRequest(request);
					}

					// When thumbnail animation is disabled by the feature flag, only the static
					// image is shown.
					if (animatedThumbUrl != null
							&& !FeatureManager.thumbAnimationDisable
									.get()) {
						ImageDecodeOptions decodeOptions = ImageDecodeOptions
								.newBuilder()
								.setDecodePreviewFrame(true)
								.build();
						ImageRequest request = ImageRequestBuilder
								.newBuilderWithSource(
										Uri.parse(animatedThumbUrl))
								.setImageDecodeOptions(decodeOptions).build();
						ctrlBuilder = ctrlBuilder.setImageRequest(request);
					}
					// With no main request (no animated URL, or animation disabled by the flag),
					// the static request is promoted to the main slot. For example, ("a.jpg",
					// null) ends with a.jpg as the main request, still resized to 90x90, and no
					// low-res request.
					if (ctrlBuilder.getImageRequest() == null) {
						ctrlBuilder = ctrlBuilder.setImageRequest(
								ctrlBuilder.getLowResImageRequest())
								.setLowResImageRequest(null);
					}
					DraweeController ctrl = ctrlBuilder.build();
					setController(ctrl);
					// Starts an animatable the new controller already has; one that only arrives
					// when loading finishes is started by onFinalImageSet instead.
					if (_animated && ctrl.getAnimatable() != null) {
						ctrl.getAnimatable().start();
					}
				}
			}
		});
	}

	/**
	 * Stores the video before binding so the failure check compares against it. Unbinding first
	 * means only one video's updates reach _thumbUrls at a time. A null video throws at
	 * getUpdateObservable.
	 */
	public void setVideo(Video video) {
		this._video = video;
		_viewObservable.unbind(_videoBinding);
		_videoBinding = _viewObservable.bind(video.getUpdateObservable(),
				new Action1<Void>() {

					@Override
					public void call(Void aVoid) {
						_thumbUrls.set(new Pair<String, String>(video
								.getThumbURL(), video.getAnimatedThumbURL()));
					}
				});
	}

	/**
	 * The stored flag also governs images that finish loading later; here only the animatable of
	 * the current controller, if any, is started or stopped.
	 */
	public void setAnimated(boolean animated) {
		_animated = animated;
		if (getController() != null) {
			Animatable animatable = getController().getAnimatable();
			if (animatable != null) {
				if (animated) {
					animatable.start();
				} else {
					animatable.stop();
				}
			}
		}
	}
}
