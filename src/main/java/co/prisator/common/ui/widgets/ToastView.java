/*
 * Shows a message in an overlay that fades in over 200 ms and fades itself out after a delay.
 * show() sets the text, starts the fade-in and replaces any pending hide timer with a new one;
 * hide() fades the view out, sets it GONE when the fade ends and cancels the timer. Both assert
 * they run on the main thread, so the timer callback posts hide() through
 * ActivityUtils.runOnUiThread.
 */
package co.prisator.common.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.PlatformTimer;

public class ToastView extends FrameLayout {
    public enum Length {
        SHORT,
        LONG
    }

    /**
     * Inflated from the toast_view layout; the message is written here.
     */
    private TextView _textView;
    /**
     * Pending auto-hide timer, or null when no hide is scheduled.
     */
    private PlatformTimer _timer;

    public ToastView(Context context) {
        super(context);
        init(context);
    }

    public ToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToastView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children are added straight into this FrameLayout
        // and findViewById can reach them.
        inflater.inflate(R.layout.toast_view, this, true);

        _textView = (TextView)findViewById(R.id.toast_text);
    }

    public void show(String message, Length duration) {
        DevUtils.AssertMainThread();

        _textView.setText(message);

        animate()
            .alpha(1.0f)
            .setDuration(200)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Becoming VISIBLE when the fade starts lets a view that hide() left GONE
                    // appear again.
                    setVisibility(View.VISIBLE);
                }
            });

        // Set an ongoing timer to hide this view

        if (_timer != null) {
            // Only the latest show() may hide the view, so a second call restarts the countdown
            // instead of letting the earlier timer cut it short.
            _timer.cancel();
        }

        // LONG waits 2000 ms and SHORT waits 1000 ms after show() before hide() runs.
        int delay = duration == Length.LONG ? 2000 : 1000;

        _timer = new PlatformTimer();
        _timer.schedule(new Runnable() {
            @Override
            public void run() {
                // hide() asserts it is on the main thread, so the call is posted there rather than
                // run from the timer's callback.
                ActivityUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                });
            }
        }, delay);
    }

    public void hide() {
        DevUtils.AssertMainThread();

        // Already hidden: there is nothing to fade out.
        if (getVisibility() == View.GONE) {
            return;
        }

        // This listener replaces the fade-in listener on the same animator, so only the GONE step
        // runs at the end.
        animate()
            .alpha(0.0f)
            .setDuration(200)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setVisibility(View.GONE);
                }
            });

        if (_timer != null) {
            _timer.cancel();
            // Nulling the field tells the next show() that no timer is left to cancel.
            _timer = null;
        }
    }
}
