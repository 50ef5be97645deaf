/*
 * A three-dot loading indicator in which each dot shrinks and regrows forever. The second and
 * third dots start 200 and 400 ms after the first, so the motion travels along the row. show
 * starts the three animators once and makes the view visible, and hide makes it gone and cancels
 * them. A flag keeps repeated show or hide calls from restarting or re-cancelling the animators.
 */
package co.prisator.common.marcopolo.ui.widgets;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import co.prisator.common.marcopolo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreeDotProgressView extends LinearLayout {

    private static final Logger Log = LoggerFactory.getLogger(ThreeDotProgressView.class);

    private ObjectAnimator[] _imageAnimators;

    /**
     * True from the show that started the animators until the next hide.
     */
    private boolean _animationStarted;

    public ThreeDotProgressView(Context context) {
        super(context);
        init(context);
    }

    public ThreeDotProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ThreeDotProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.three_dot_progress_view, this, true);

        // Three entries, matching the three dot ids the layout must provide.
        _imageAnimators = new ObjectAnimator[3];

        View img1 = v.findViewById(R.id.view_three_dot_image1);
        _imageAnimators[0] = createScaleAnimator(img1, 0);

        View img2 = v.findViewById(R.id.view_three_dot_image2);
        _imageAnimators[1] = createScaleAnimator(img2, 200);

        View img3 = v.findViewById(R.id.view_three_dot_image3);
        _imageAnimators[2] = createScaleAnimator(img3, 400);

    }

    public void show() {
        if (!_animationStarted) {
            for (ObjectAnimator oa : _imageAnimators) {
                oa.start();
            }
            _animationStarted = true;
        }
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
        if (_animationStarted) {
            for (ObjectAnimator oa : _imageAnimators) {
                // Cancel stops each dot at its current scale. The next show restarts from full
                // size, because the start value is fixed at 1.
                oa.cancel();
            }
            _animationStarted = false;
        }
    }

    private ObjectAnimator createScaleAnimator(View target, long startDelay) {
        ObjectAnimator a = ObjectAnimator.ofPropertyValuesHolder(
                target,
                PropertyValuesHolder.ofFloat("scaleX", 1f, .1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, .1f));

        // REVERSE with a 600 ms duration makes one shrink-and-grow take 1200 ms. The start delay
        // applies only before the first run, so the stagger persists as a phase offset.
        a.setRepeatMode(ValueAnimator.REVERSE);
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setDuration(600);
        a.setStartDelay(startDelay);
        return a;
    }
}
