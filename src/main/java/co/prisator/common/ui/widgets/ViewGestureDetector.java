/*
 * Turns raw touches on one view into calls on a GestureListener. The constructor replaces the
 * view's touch listener. Each event goes first to a ScaleGestureDetector, whose scale steps become
 * pinch-in or pinch-out, and then to this GestureDetector, which reports swipes, taps and long
 * presses. The _zooming flag is shared by the scale callback and the touch listener: it is cleared
 * before each event, and if the scale step sets it the event is not passed on as a tap or swipe.
 */
package co.prisator.common.ui.widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import co.prisator.common.CommonApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewGestureDetector extends GestureDetector {
    private static final Logger Log = LoggerFactory.getLogger(ViewGestureDetector.class);

    public interface GestureListener {
        void onRightSwipe();
        void onLeftSwipe();
        void onDoubleTap();
        boolean onSingleTapUp();
        void onPinchIn();
        void onPinchOut();
        void onLongPress();
    }

    /**
     * Set by onScale during the current event only; the touch listener clears it before each
     * event.
     */
    boolean _zooming = false;

    public ViewGestureDetector(View view, final GestureListener listener) {
        super(new GestureDetector.SimpleOnGestureListener() {
                  // Kept as a fallback for onFling when the detector hands it a null first event.
                  MotionEvent _lastDownEvent;

                  @Override
                  public boolean onDown(MotionEvent motionEvent) {
                      _lastDownEvent = motionEvent;
                      // Returning true reports the down as handled, so the touch listener returns
                      // true and the view keeps getting the rest of the gesture.
                      return true;
                  }

                  @Override
                  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                      if (e1 == null) {
                          e1 = _lastDownEvent;
                      }

                      boolean handled = false;

                      if (e1 != null && e2 != null) {
                          // Only horizontal travel over 200 raw pixels counts. Example: a down at
                          // x=100 and an up at x=350 is 250 pixels left to right, so onRightSwipe
                          // fires.
                          if (Math.abs(e1.getRawX()-e2.getRawX()) > 200) {
                              if (e1.getRawX() < e2.getRawX()) {
                                  listener.onRightSwipe();
                              } else {
                                  listener.onLeftSwipe();
                              }
                          }

                          // The fling is reported as handled whenever both events exist, even if
                          // it was too short to count as a swipe.
                          handled = true;
                      }

                      return handled;
                  }

                  @Override
                  public boolean onDoubleTap(MotionEvent e) {
                      listener.onDoubleTap();
                      return true;
                  }

                  @Override
                  public boolean onSingleTapUp(MotionEvent e) {
                      return listener.onSingleTapUp();
                  }

                  @Override
                  public void onLongPress(MotionEvent e) {
                      listener.onLongPress();
                  }
              });

        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(
                CommonApplication.getInstance().getApplicationContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        boolean handled = false;

                        // A scale factor of exactly 1.0 calls neither listener method and leaves
                        // _zooming false.
                        if (detector.getScaleFactor() > 1.0) {
                            _zooming = true;
                            handled = true;
                            listener.onPinchOut();
                        } else if (detector.getScaleFactor() < 1.0) {
                            _zooming = true;
                            handled = true;
                            listener.onPinchIn();
                        }

                        return handled;
                    }
                }
        );

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // reset zooming state
                _zooming = false;

                // The scale detector sees every event first, so it can follow a pinch from its
                // start.
                boolean handled = scaleDetector.onTouchEvent(motionEvent);

                // don't pass the event to the gesture detector while zooming
                if (!_zooming) {
                    // This is the enclosing GestureDetector's onTouchEvent, which drives the
                    // fling, tap and long-press callbacks above.
                    handled |= onTouchEvent(motionEvent);
                }

                return handled;
            }
        });
    }
}
