/*
 * A blinking recording banner. It is shown by sliding a separately supplied header view down by
 * the banner's height, and hidden by sliding that header back up. configure must supply the header
 * before show or hide, and both methods assert it. show makes the banner visible and starts the
 * text blinking. hide reverses the slide, and only when the slide finishes does it stop the blink
 * and collapse the banner.
 */
package co.prisator.common.marcopolo.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import co.prisator.common.marcopolo.R;
import co.prisator.common.ui.AnimationAdapter;
import co.prisator.common.utils.DevUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingBannerView extends FrameLayout {

    private static final Logger Log = LoggerFactory.getLogger(RecordingBannerView.class);

    View _recordingBannerView;
    View _recordingBannerTextView;

    private View _recordingHeaderView;

    private boolean _hiding;

    public RecordingBannerView(Context context) {
        super(context);
        init(context, null);
    }

    public RecordingBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RecordingBannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.recording_banner_view, this, true);
        _recordingBannerView = v.findViewById(R.id.recording_banner_container);
        _recordingBannerTextView = v.findViewById(R.id.recording_banner_text);
    }

    public void configure(View recordHeaderView) {
        _recordingHeaderView = recordHeaderView;
    }

    public void show() {
        DevUtils.Assert(_recordingHeaderView != null, "Need to configure the recording banner with it's parent header");
        // isShown is also false while any ancestor is hidden, so in that case show runs again and
        // restarts both animations.
        if(_hiding || !_recordingBannerView.isShown()) {
            _hiding = false;
            _recordingBannerView.setVisibility(View.VISIBLE);
            // Measuring with 0 for both specs means unspecified, which gives the banner's natural
            // height even before it has been laid out.
            _recordingBannerView.measure(0, 0);
            int height = _recordingBannerView.getMeasuredHeight();
            // The header starts the banner's height above its place and slides down to zero. For a
            // 60 px banner it moves from -60 to 0 over 400 ms. Fill before and after keep it at
            // those end points outside the run.
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, -height,
                    Animation.ABSOLUTE, 0.0f);
            anim.setFillEnabled(true);
            anim.setFillBefore(true);
            anim.setFillAfter(true);
            anim.setDuration(400);
            _recordingHeaderView.startAnimation(anim);

            // Fades the text fully out and back in, 700 ms in each direction, until hide clears
            // it.
            Animation blink = new AlphaAnimation(1.0f, 0.0f);
            blink.setDuration(700);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            _recordingBannerTextView.startAnimation(blink);
        }
    }

    public void hide() {
        DevUtils.Assert(_recordingHeaderView != null, "Need to configure the recording banner with it's parent header");
        if(_recordingBannerView.isShown()) {
            _recordingBannerView.measure(0, 0);
            int height = _recordingBannerView.getMeasuredHeight();
            TranslateAnimation anim = new TranslateAnimation(
                    Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, -height);
            anim.setFillEnabled(true);
            anim.setFillBefore(true);
            // No fill after: once the banner is GONE the layout closes the gap, so the header must
            // not stay offset.
            anim.setFillAfter(false);
            anim.setDuration(400);
            anim.setAnimationListener(new AnimationAdapter() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    if(!_hiding) {
                        return;
                    }
                    _hiding = false;
                    // Done in the end callback so the banner keeps its space and text until the
                    // header has slid back.
                    _recordingBannerTextView.clearAnimation();
                    _recordingBannerView.setVisibility(View.GONE);
                }
            });
            _hiding = true;
            _recordingHeaderView.startAnimation(anim);
        } else {
            _hiding = false;
            _recordingBannerTextView.clearAnimation();
            _recordingBannerView.setVisibility(View.GONE);
        }
    }
}
