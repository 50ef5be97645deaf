/*
 * Sends synthetic MotionEvents to a plain View that has a ViewGestureDetector attached, and
 * records each listener callback as a word in _gestures. Each test sets _downTime to start a
 * gesture, and touch then dispatches events timed relative to it. The long-press test advances the
 * main looper so delayed press detection can run. The swipe test checks that only moves covering
 * enough distance count.
 */
package co.prisator.common.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Taps, long presses and swipes on a view reach the listener as one gesture each. */
@RunWith(RobolectricTestRunner.class)
public class ViewGestureDetectorTest {
    private final List<String> _gestures = new ArrayList<>();
    private View _view;
    private long _downTime;

    @Before
    public void setUp() {
        _view = new View(RuntimeEnvironment.getApplication());
        // Only the view is kept; touches dispatched to it reach this listener through the detector
        // built here.
        new ViewGestureDetector(_view, new ViewGestureDetector.GestureListener() {
            @Override public void onRightSwipe() { _gestures.add("right"); }
            @Override public void onLeftSwipe() { _gestures.add("left"); }
            @Override public void onDoubleTap() { _gestures.add("double"); }
            @Override public boolean onSingleTapUp() { _gestures.add("tap"); return true; }
            @Override public void onPinchIn() { _gestures.add("pinchIn"); }
            @Override public void onPinchOut() { _gestures.add("pinchOut"); }
            @Override public void onLongPress() { _gestures.add("long"); }
        });
    }

    private void touch(int action, long offsetMs, float x) {
        // Event time is _downTime plus offsetMs, y stays at 100, and the final 0 is the meta
        // state, so only x and timing vary between events.
        MotionEvent event = MotionEvent.obtain(_downTime, _downTime + offsetMs, action, x, 100, 0);
        _view.dispatchTouchEvent(event);
        // The event is recycled after dispatch because obtain hands out pooled instances.
        event.recycle();
    }

    @Test
    public void quickDownUpIsATap() {
        _downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 0, 100);
        // Up 50 ms after down, with no movement, gives exactly one tap.
        touch(MotionEvent.ACTION_UP, 50, 100);
        assertEquals(List.of("tap"), _gestures);
    }

    @Test
    public void heldDownIsALongPressAndNoTap() {
        _downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 0, 100);
        // Two seconds of looper time lets the pending long press fire while the finger is down,
        // and the later up then adds no tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(MotionEvent.ACTION_UP, 2000, 100);
        assertEquals(List.of("long"), _gestures);
    }

    @Test
    public void fastHorizontalMovesAreSwipesOnlyPastTheDistance() {
        _downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 0, 100);
        // In the first gesture x rises from 100 to 500 within 30 ms, a 400-pixel move to the
        // right.
        touch(MotionEvent.ACTION_MOVE, 10, 250);
        touch(MotionEvent.ACTION_MOVE, 20, 400);
        touch(MotionEvent.ACTION_UP, 30, 500);

        // The later gestures get down times one and two seconds ahead, keeping the three gestures
        // apart in time.
        _downTime = SystemClock.uptimeMillis() + 1000;
        // The second gesture mirrors the first, from 500 down to 100, for a left swipe.
        touch(MotionEvent.ACTION_DOWN, 0, 500);
        touch(MotionEvent.ACTION_MOVE, 10, 350);
        touch(MotionEvent.ACTION_MOVE, 20, 200);
        touch(MotionEvent.ACTION_UP, 30, 100);

        // 150 pixels is a fling but not a swipe.
        _downTime = SystemClock.uptimeMillis() + 2000;
        touch(MotionEvent.ACTION_DOWN, 0, 100);
        touch(MotionEvent.ACTION_MOVE, 10, 175);
        touch(MotionEvent.ACTION_UP, 20, 250);

        // Only the first two gestures are reported; the 150-pixel move gives neither a swipe nor a
        // tap.
        assertEquals(List.of("right", "left"), _gestures);
    }
}
