/*
 * A ProgressBar whose updateProgress glides from the current value to the new one over 250 ms at
 * constant speed, instead of jumping.
 */
package co.prisator.common.ui.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

public class AnimatedProgressBar extends ProgressBar {

	public AnimatedProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void updateProgress(long progress) {
		// The long is cast to int, so values outside int range wrap around. ObjectAnimator finds
		// setProgress through the "progress" property name.
		ObjectAnimator animation = ObjectAnimator.ofInt(this, "progress", (int) progress);
		animation.setDuration(250);
		animation.setInterpolator(new LinearInterpolator());
		animation.start();
	}
}
