/*
 * An Animation.AnimationListener whose callbacks do nothing, so a caller overrides only the ones it
 * needs (usually onAnimationEnd).
 */
package co.prisator.common.ui;

import android.view.animation.Animation;

public abstract class AnimationAdapter implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
