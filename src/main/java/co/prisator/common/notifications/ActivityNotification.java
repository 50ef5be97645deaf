/*
 * Shows a subclass-built view as an overlay window on top of an activity and takes it off again,
 * with subclass hooks for building, laying out and animating it. The constructor builds the view
 * once. show adds it to the activity's WindowManager through showImpl. hide lets the subclass
 * animate it out, then hideImpl removes it and fires an optional FinishedCallback. The same _view
 * is reused for every show and hide, and a non-null getParent() is the only record that it is on
 * screen.
 */
package co.prisator.common.notifications;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.utils.ActivityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ActivityNotification {
    private static final Logger Log = LoggerFactory.getLogger(ActivityNotification.class);

    public final Activity _activity;
    public View _view;
    /**
     * Screen density taken from the display metrics in the constructor, for subclasses to scale
     * sizes by; it is set before inflateView runs.
     */
    protected final float _logicalDensity;

    public ActivityNotification(final Activity activity) {
        this._activity = activity;

        WindowManager wm = (WindowManager) _activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        _logicalDensity = metrics.density;
        // inflateView runs from this superclass constructor, so a subclass's own field
        // initializers and constructor body have not run yet; only _activity and _logicalDensity
        // are ready at that point.
        _view = inflateView();
    }

    /**
     * @return The view to be added onto the current Window
     */
    protected abstract View inflateView();

    /**
     * @return The layout parameters for the current Window
     */
    protected abstract LayoutParams getLayout();

    /**
     * Animates the view in after it has been added to the Window.
     */
    protected abstract boolean animateToVisible(final View view);

    /**
     * Animates the view out before it is removed from the Window.
     *
     * @return True if the listener will be told when the animation is over, false if the view
     * should be removed right away
     */
    protected abstract boolean animateToInvisible(final View view, final AnimatorListener listener);

    public void show() {
        Log.trace("Starting to show notification");
        // An attached view means the notification is already on screen, and adding it a second
        // time would fail. So it is hidden first, and showImpl runs from the hide callback through
        // ActivityUtils.runOnUiThread with a 500L delay argument.
        if (_view.getParent() != null) {
            Log.trace("Notification already showing...hiding first");
            this.hide(new FinishedCallback() {
                @Override
                public void call() {
                    // Show again after a short delay once hidden
                    ActivityUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showImpl();
                        }
                    }, 500L);
                }
            });
        } else {
            showImpl();
        }
    }

    final void showImpl() {
        Log.trace("Actually showing notification");
        final LayoutParams lp = this.getLayout();
        // format, type and flags are assigned, not combined, so anything a subclass put in these
        // fields in getLayout is overwritten. FLAG_NOT_FOCUSABLE leaves key focus with the
        // activity, and FLAG_KEEP_SCREEN_ON holds the screen on while the view is shown.
        lp.format = PixelFormat.TRANSLUCENT;
        lp.type = LayoutParams.TYPE_APPLICATION;
        lp.flags = LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_NOT_FOCUSABLE;

        final WindowManager windowManager = (WindowManager) _activity.getSystemService(Context.WINDOW_SERVICE);

        boolean shouldAddToWindow = true;

        // Don't show the notification over a destroyed activity
        if (_activity instanceof BaseActionBarActivity) {
            // Activities that are not a BaseActionBarActivity are never checked and always get the
            // view added.
            shouldAddToWindow = !((BaseActionBarActivity) _activity).isActivityDestroyed();
        }

        // If addView throws, the failure is only logged: the view stays detached, is not made
        // visible and animateToVisible is skipped, so the next show starts from scratch.
        if (_view.getParent() == null && shouldAddToWindow) {
            try {
                windowManager.addView(_view, lp);
                _view.setVisibility(View.VISIBLE);
                // The boolean returned by animateToVisible is ignored here.
                this.animateToVisible(_view);
            } catch (Throwable t) {
                Log.warn("Failed to add notificaiton to current view.  It's likely a notificaiton came during user navigation");
            }
        }
    }

    public void hide(final FinishedCallback callback) {
        Log.trace("Starting animation to hide notification");
        boolean shouldRunHide = false;

        // When the view is not attached, nothing is animated or removed and callback is never
        // called.
        if (_view != null && _view.getParent() != null) {
            // Both the end and the cancel of the animation lead to hideImpl. A false return means
            // no listener call will come, so removal runs right away below.
            if (!this.animateToInvisible(_view, new AnimatorListener() {
                @Override
                public void onAnimationStart(final Animator animation) {
                    //ignored
                }

                @Override
                public void onAnimationRepeat(final Animator animation) {
                    //ignored
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    ActivityNotification.this.hideImpl(callback);
                }

                @Override
                public void onAnimationCancel(final Animator animation) {
                    ActivityNotification.this.hideImpl(callback);
                }
            })) {
                shouldRunHide = true;
            }
        }

        if (shouldRunHide) {
            this.hideImpl(callback);
        }
    }

    final void hideImpl(final FinishedCallback callback) {
        Log.trace("Actually hiding notification");
        // The view is set GONE before it is removed. removeView runs only while the view is still
        // attached, so a repeated hideImpl skips it but still invokes the callback.
        _view.setVisibility(View.GONE);
        if (_view.getParent() != null) {
            final WindowManager windowManager = (WindowManager) _activity.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(_view);
        }

        if (callback != null) {
            callback.call();
        }
    }

    /**
     * Completion hook passed to hide, invoked after the view has been taken off the window.
     */
    public interface FinishedCallback {
        void call();
    }

}
