/*
 * Shows an inflated image that can pulse by shrinking to nothing and growing back. Visibility
 * changes drive the pulse. The pulse flag is read once from the layout attributes at construction.
 * After that, setVisibility decides whether the image animates, and detaching from the window
 * clears any running animation. The pulse starts only from a setVisibility call with VISIBLE.
 */
package co.prisator.common.marcopolo.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import co.prisator.common.marcopolo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PromptToTouchView extends FrameLayout {

    private static final Logger Log = LoggerFactory.getLogger(PromptToTouchView.class);

    /**
     * Set only from the pulse XML attribute. It stays false when the view is built in code without
     * attributes.
     */
    private boolean _pulse;

    private View _img;

    public PromptToTouchView(Context context) {
        super(context);

        init(context, null);
    }

    public PromptToTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public PromptToTouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.prompt_to_touch_view, this, true);

        _img = findViewById(R.id.prompt_to_touch_view_img);

        if(attrs != null) {
            // The TypedArray must be recycled, which is why recycling sits in the finally block
            // and runs even if reading the boolean throws.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PromptToTouchView, 0, 0);
            try {
                _pulse = a.getBoolean(R.styleable.PromptToTouchView_pulse, false);
            } finally {
                a.recycle();
            }
        }

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any other visibility, or a disabled pulse, clears the animation so a hidden view does
        // not keep animating.
        if (_pulse && visibility == VISIBLE) {
            startPulse();
        } else {
            stopPulse();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPulse();
    }

    private void startPulse() {
        // Clearing first keeps repeated VISIBLE calls from stacking a new animation on top of the
        // old one.
        stopPulse();
        // Scales from full size to zero about the image centre. With REVERSE and 800 ms, each full
        // shrink-and-grow takes 1600 ms.
        ScaleAnimation scale = new ScaleAnimation(1, 0,
                1, 0,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setRepeatMode(Animation.REVERSE);
        scale.setRepeatCount(Animation.INFINITE);
        scale.setDuration(800);
        scale.setInterpolator(new AccelerateDecelerateInterpolator());
        _img.startAnimation(scale);
    }

    private void stopPulse() {
        _img.clearAnimation();
    }

}
