/*
 * A freehand drawing surface that strokes white lines into one accumulated Path while it is
 * enabled. Each touch-down starts a new stroke, and moves extend it. Every change redraws the view
 * and, if a listener is set, passes it a fresh drawing-cache bitmap. The view starts disabled, and
 * disabling it erases everything drawn, so strokes exist only while it is enabled.
 */
package co.prisator.common.ui.screens.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import co.prisator.common.utils.DevUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DoodleView extends View {
    private static final Logger Log = LoggerFactory.getLogger(DoodleView.class);
    private DoodleViewListener _listener;
    private boolean _enabled;
    private Paint _paint;
    private Path _path;
    private float _lastX;
    private float _lastY;

    public DoodleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoodleView(Context context) {
        super(context);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        if (!_enabled) {
            // While disabled, touches are not consumed and reach the views underneath.
            handled = false;
        } else {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(x, y);
                    break;
                default:
                    break;
            }
            // Returning true for ACTION_DOWN is what keeps the later MOVE events coming. UP and
            // other actions are also consumed, but they do not change the path.
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(_path, _paint);
    }

    public void setDoodleViewListener(DoodleViewListener listener) {
        DevUtils.AssertMainThread();
        _listener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling erases the path and tells the listener through an empty cache; enabling leaves
        // the path as it is.
        if (enabled == false) {
            _path.reset();
            pathChanged();
        }
        // super.setEnabled is not called, so this flag alone decides whether touches draw, and
        // isEnabled reports only this flag.
        _enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return _enabled;
    }

    private void init() {
        _path = new Path();
        _paint = new Paint();
        _paint.setColor(Color.WHITE);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setStrokeCap(Paint.Cap.ROUND);
        _paint.setStrokeWidth(10);
        _enabled = false;
    }

    private void touchStart(float x, float y) {
        // moveTo starts a new subpath in the same Path, so earlier strokes stay visible.
        _path.moveTo(x, y);
        // Draw a very short path to prevent the dot from disappearing
        _path.lineTo(x + .1F, y + .1F);
        pathChanged();
        _lastX = x;
        _lastY = y;
    }

    private void touchMove(float x, float y) {
        float dX = Math.abs(x - _lastX);
        float dY = Math.abs(y - _lastY);
        // A point is added only after moving at least 10 px on one axis from the last recorded
        // point. For example, from (100,100) a move to (105,108) is ignored, but (105,111) is
        // added because dY is 11. The reference point changes only when a point is added, so slow
        // drags still build up.
        if (dX >= 10 || dY >= 10) {
            _path.lineTo(x, y);
            pathChanged();
            _lastX = x;
            _lastY = y;
        }
    }

    private void pathChanged() {
        DevUtils.AssertMainThread();

        invalidate();
        if (_listener != null) {
            // buildDrawingCache draws with the updated path right away, so the bitmap matches the
            // change without waiting for the invalidate pass.
            buildDrawingCache();
            _listener.onDoodleDrawingCacheChanged(getDrawingCache());
        }
    }

    public interface DoodleViewListener {
        void onDoodleDrawingCacheChanged(Bitmap drawingCache);  // After invalidate notification
    }
}
