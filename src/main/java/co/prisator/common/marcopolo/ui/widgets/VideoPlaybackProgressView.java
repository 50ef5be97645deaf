/*
 * A playback progress line whose width, as a fraction of the display width, shows how far a video
 * has played. Its height animates in at the start of playback and out at the end. Callers either
 * set a fixed progress or ask the line to run linearly to the end at a given speed, and
 * matchToProgress adjusts that speed so the line catches up with reported playback.
 * _progressOverride holds the fixed value while the line is still. It is -1 while an animator owns
 * the width, and the width is then read back from the bar.
 */
package co.prisator.common.marcopolo.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.R;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.VideoPlayerProgressIntf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoPlaybackProgressView extends RelativeLayout implements VideoPlayerProgressIntf {

    private static final Logger Log = LoggerFactory.getLogger(VideoPlaybackProgressView.class);

    View _progressBar;
    private View _liveIndicator;

    private ValueAnimator _progressAnimator;
    private ValueAnimator _thicknessAnimator;
    private float _progressOverride;
    /**
     * True after moveWithSpeed and until freeze. matchToProgress restarts the run only while this
     * is true.
     */
    private boolean _moving;
    private int _displayWidth;

    public VideoPlaybackProgressView(Context context) {
        super(context);
        init(context);
    }

    public VideoPlaybackProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoPlaybackProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.video_playback_progress_view, this, true);

        if(!isInEditMode()) {
            _progressBar = v.findViewById(R.id.video_playback_progress_bar);
            _liveIndicator = v.findViewById(R.id.video_playback_progress_live_indicator);
            _displayWidth = CommonApplication.getInstance().getDisplaySize().x;
            setProgress(0);
        }
    }

    @Override
    public void moveWithSpeed(final double speed) {
        DevUtils.AssertMainThread();
        _moving = true;
        // Speed is a fraction of the line per second: from 0.25 at speed 0.05, the remaining 0.75
        // takes 15 s. Nothing animates when the line is already at the end, since a zero duration
        // is not allowed.
        float remainingProgress = 1f - getVisibleProgress();
        if(remainingProgress != 0) {
            double time = remainingProgress / (float)speed;
            animateLineToProgress(1, (float)time);
        }
    }

    @Override
    public void setProgress(final double progress) {
        DevUtils.AssertMainThread();
        // Out-of-range values are logged and dropped, leaving the line and any running animation
        // untouched.
        if(progress < 0 || progress > 1) {
            Log.info("Illogical progress bar value: " + progress);
            return;
        }

        if(_progressAnimator != null) {
            _progressAnimator.cancel();
            _progressAnimator = null;
        }
        setLineProgress((float)progress);
        // Storing the value marks the line as still, so later reads use it rather than the
        // measured width.
        _progressOverride = (float)progress;
    }

    @Override
    public void startPlayback() {
        DevUtils.AssertMainThread();
        // The thickness grows from the current height over 0.5 s while the width resets to 0.
        animateLineThickness(getResources().getDimensionPixelSize(R.dimen.video_playback_progress_height), 0.5f);
        setProgress(0.0);
    }

    @Override
    public void pause() {
        DevUtils.AssertMainThread();
        freeze();
    }

    @Override
    public void endPlayback() {
        DevUtils.AssertMainThread();
        hide();
    }

    @Override
    public void matchToProgress(final double progress, final double speed) {
        DevUtils.AssertMainThread();
        float progressDelta = Math.abs((float)progress - getVisibleProgress());

        // jump straight to the target when too far off
        if(progressDelta > 0.1f) {
            setProgress(progress);
        }
        // After a jump, curProgress equals progress and the correction below is zero.
        float curProgress = getVisibleProgress();
        float nextProgress = (float)progress;
        float adjustedSpeed = (float)speed;
        // divide by zero check - no need to animate to progress of one
        if(nextProgress < 1f) {
            float remainingProgress = 1f - nextProgress;
            // Adds the speed needed to close the gap by the time playback ends. At 0.4 with target
            // 0.5 and speed 0.1, this gives 0.1 + 0.1 / 0.5 × 0.1 = 0.12. The remaining 0.6 then
            // takes 5 s, the same time the video needs to go from 0.5 to 1.
            adjustedSpeed += (float)((nextProgress - curProgress) / remainingProgress * speed);
        }
        if(_moving) {
            moveWithSpeed(adjustedSpeed);
        }
    }

    public void hide() {
        DevUtils.AssertMainThread();
        freeze();
        animateLineThickness(0, 0.2f);
    }

    public void animateToLive(boolean isLive) {
        DevUtils.AssertMainThread();
        _liveIndicator.setAlpha(isLive ? 1 : 0);
    }

    private void freeze() {
        // Pins the current width as a fixed value, which also cancels the progress animator, and
        // stops matchToProgress from restarting the run.
        setProgress(getVisibleProgress());
        _moving = false;
    }

    private void animateLineToProgress(float progress, float time) {
        if(_progressAnimator != null) {
            _progressAnimator.cancel();
        }
        DevUtils.Assert(time != 0, "Should not animate to progress with 0 duration. Use setProgress instead");
        _progressAnimator = new ValueAnimator();
        _progressAnimator.setFloatValues(getVisibleProgress(), progress);
        // -1 hands the visible value over to the measured bar width until the next setProgress.
        _progressOverride = -1;
        _progressAnimator.setDuration(toMs(time));
        _progressAnimator.setInterpolator(new LinearInterpolator());
        _progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setLineProgress(value);
            }
        });
        _progressAnimator.start();
    }

    private void animateLineThickness(float size, float time) {
        if(_thicknessAnimator != null) {
            _thicknessAnimator.cancel();
        }
        _thicknessAnimator = new ValueAnimator();
        // Starts from the bar's current laid-out height, so a call made during an earlier
        // thickness run continues from where that run was.
        _thicknessAnimator.setIntValues(_progressBar.getHeight(), (int)size);
        _thicknessAnimator.setDuration(toMs(time));
        _thicknessAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                LayoutParams params = (LayoutParams) _progressBar.getLayoutParams();
                params.height = (Integer) animation.getAnimatedValue();
                _progressBar.setLayoutParams(params);
            }
        });
        _thicknessAnimator.start();
    }

    private float getVisibleProgress() {
        float visibleProgress;
        if(_progressOverride >= 0) {
            visibleProgress = _progressOverride;
        } else {
            int fullLineWidth = CommonApplication.getInstance().getDisplaySize().x;
            visibleProgress = _progressBar.getWidth() / (float)fullLineWidth;
        }
        return visibleProgress;
    }

    final void setLineProgress(float progress) {
        LayoutParams params = (LayoutParams)_progressBar.getLayoutParams();
        // For example, a 1080 px display and progress 0.5 give a 540 px bar. The width is
        // truncated to whole pixels.
        params.width = (int)(_displayWidth * progress);
        _progressBar.setLayoutParams(params);
     }

    private int toMs(float time) {
        return (int)(1000 * time);
    }

}
