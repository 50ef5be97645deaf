/*
 * Checks ActivityNotification through a minimal subclass whose two animation hooks return false.
 * Each test builds a fresh Banner on a set-up Activity, shows it, and then checks the view's
 * parent and visibility. Before any check that depends on delayed work, such as the hide finishing
 * or the notification showing again after a pause, the main looper is advanced with idleFor.
 */
package co.prisator.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import co.prisator.common.notifications.ActivityNotification;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The top-of-screen notification goes onto the activity's window and comes off it again. */
@RunWith(RobolectricTestRunner.class)
public class ActivityNotificationTest {
    private Banner _banner;
    private int _hiddenCalls;

    /**
     * The smallest concrete notification: a plain TextView with default window layout params, and
     * both animation hooks return false.
     */
    static class Banner extends ActivityNotification {
        Banner(Activity activity) {
            super(activity);
        }

        @Override
        protected View inflateView() {
            return new TextView(_activity);
        }

        @Override
        protected WindowManager.LayoutParams getLayout() {
            return new WindowManager.LayoutParams();
        }

        @Override
        protected boolean animateToVisible(View view) {
            return false;
        }

        @Override
        protected boolean animateToInvisible(View view, Animator.AnimatorListener listener) {
            return false;
        }
    }

    @Before
    public void setUp() {
        // JUnit makes a new test instance for each test, so each test gets its own Banner and a
        // _hiddenCalls that starts at zero.
        _banner = new Banner(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private void idleFor(long ms) {
        // Runs the main-looper tasks that fall due within ms milliseconds of paused Robolectric
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showAddsTheViewAndHideRemovesItOnce() {
        _banner.show();
        assertNotNull(_banner._view.getParent());
        assertEquals(View.VISIBLE, _banner._view.getVisibility());

        ActivityNotification.FinishedCallback counter = new ActivityNotification.FinishedCallback() {
            @Override
            public void call() {
                _hiddenCalls++;
            }
        };
        _banner.hide(counter);
        // Ten milliseconds of looper time lets the hide finish here, so the parent, visibility and
        // callback count are checked only after it.
        idleFor(10);
        assertNull(_banner._view.getParent());
        assertEquals(View.GONE, _banner._view.getVisibility());
        assertEquals(1, _hiddenCalls);

        // Hiding a notification that is not showing does nothing, not even the callback.
        _banner.hide(counter);
        assertEquals(1, _hiddenCalls);
    }

    @Test
    public void showWhileShowingHidesFirstAndShowsAgainAfterAPause() {
        _banner.show();
        // A second show while the banner is showing first hides it, so the view is GONE straight
        // after this call.
        _banner.show();
        assertEquals(View.GONE, _banner._view.getVisibility());

        // After 600 ms of looper time the same view is attached again and visible.
        idleFor(600);
        assertNotNull(_banner._view.getParent());
        assertEquals(View.VISIBLE, _banner._view.getVisibility());
    }
}
