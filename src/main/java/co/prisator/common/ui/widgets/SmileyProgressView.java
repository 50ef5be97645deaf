/*
 * A round progress view that shows and hides a container view (often itself). show makes the
 * container visible after the start delay, so short waits show nothing; if no progress has come
 * within the indeterminate start delay, the ring spins instead of filling. setProgress fills the
 * ring in percent. When it reaches 100 with the smile enabled, the ring turns into a smiling face
 * for SMILE_DURATION_MS and then the view dismisses itself; pendingDismiss is true for that time,
 * so a caller can keep it on screen although the work it tracked is over. After such a dismissal
 * show does nothing until hide resets the view. hide cancels everything at once and hides the
 * container.
 */
package co.prisator.common.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import co.prisator.common.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmileyProgressView extends View {
    private static final Logger Log = LoggerFactory.getLogger(SmileyProgressView.class);

    private static final int DEFAULT_START_DELAY_MS = 500;
    private static final int DEFAULT_INDETERMINATE_START_DELAY_MS = 1000;
    private static final long SMILE_DURATION_MS = 1000;
    private static final long SPIN_PERIOD_MS = 1000;

    /**
     * True from the moment the ring completes until the smile has been shown and the view has
     * dismissed itself.
     */
    public final Property<Boolean> pendingDismiss = new Property<Boolean>(false);

    private View _container = this;
    private boolean _smileEnabled = true;
    private int _startDelay = DEFAULT_START_DELAY_MS;
    private int _indeterminateStartDelay = DEFAULT_INDETERMINATE_START_DELAY_MS;

    private boolean _showing;
    private boolean _indeterminate;
    private boolean _smiling;
    private boolean _completed;
    private int _progress;
    private long _indeterminateStartTime;

    private final Paint _trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _oval = new RectF();

    private final Runnable _showContainer = new Runnable() {
        @Override
        public void run() {
            _container.setVisibility(VISIBLE);
        }
    };

    private final Runnable _startIndeterminate = new Runnable() {
        @Override
        public void run() {
            // Only a view that has seen no progress since show spins.
            if (_showing && _progress == 0) {
                _indeterminate = true;
                _indeterminateStartTime = SystemClock.uptimeMillis();
                invalidate();
            }
        }
    };

    private final Runnable _dismiss = new Runnable() {
        @Override
        public void run() {
            _smiling = false;
            _completed = true;
            _showing = false;
            _container.setVisibility(GONE);
            // Set last, so a caller reacting to it finds the view already dismissed.
            pendingDismiss.set(false);
        }
    };

    public SmileyProgressView(Context context) {
        super(context);
        init();
    }

    public SmileyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        _trackPaint.setStyle(Paint.Style.STROKE);
        _trackPaint.setColor(Color.WHITE);
        _trackPaint.setAlpha(64);
        _progressPaint.setStyle(Paint.Style.STROKE);
        _progressPaint.setStrokeCap(Paint.Cap.ROUND);
        _progressPaint.setColor(Color.WHITE);
        _facePaint.setStyle(Paint.Style.FILL);
        _facePaint.setColor(Color.WHITE);
    }

    /**
     * @param container the view that show and hide make visible and gone
     */
    public void configure(View container) {
        _container = container;
    }

    public void setSmileEnabled(boolean smileEnabled) {
        _smileEnabled = smileEnabled;
    }

    public void setStartDelay(int startDelayMs) {
        _startDelay = startDelayMs;
    }

    public void setIndeterminateStartDelay(int indeterminateStartDelayMs) {
        _indeterminateStartDelay = indeterminateStartDelayMs;
    }

    public void show() {
        if (_showing || _completed) {
            return;
        }
        _showing = true;

        if (_startDelay <= 0) {
            _showContainer.run();
        } else {
            postDelayed(_showContainer, _startDelay);
        }
        postDelayed(_startIndeterminate, _indeterminateStartDelay);
        invalidate();
    }

    public void hide() {
        removeCallbacks(_showContainer);
        removeCallbacks(_startIndeterminate);
        removeCallbacks(_dismiss);

        _showing = false;
        _indeterminate = false;
        _smiling = false;
        _completed = false;
        _progress = 0;
        _container.setVisibility(GONE);
        pendingDismiss.set(false);
    }

    /**
     * @param progress percent done; values outside 0..100 are clamped
     */
    public void setProgress(int progress) {
        int clamped = Math.max(0, Math.min(100, progress));
        _progress = clamped;
        if (clamped > 0) {
            _indeterminate = false;
        }

        if (clamped == 100 && _showing && _smileEnabled && !_smiling) {
            Log.debug("Progress complete, smiling");
            _smiling = true;
            pendingDismiss.set(true);
            // The smile is on screen even when the start delay has not passed yet.
            removeCallbacks(_showContainer);
            _showContainer.run();
            postDelayed(_dismiss, SMILE_DURATION_MS);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float stroke = size / 10f;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        _oval.set(left + stroke / 2f, top + stroke / 2f, left + size - stroke / 2f, top + size - stroke / 2f);
        _trackPaint.setStrokeWidth(stroke);
        _progressPaint.setStrokeWidth(stroke);

        canvas.drawOval(_oval, _trackPaint);

        if (_smiling) {
            canvas.drawOval(_oval, _progressPaint);
            float eyeRadius = size / 14f;
            canvas.drawCircle(left + size * 0.36f, top + size * 0.38f, eyeRadius, _facePaint);
            canvas.drawCircle(left + size * 0.64f, top + size * 0.38f, eyeRadius, _facePaint);
            RectF mouth = new RectF(left + size * 0.3f, top + size * 0.3f, left + size * 0.7f, top + size * 0.7f);
            canvas.drawArc(mouth, 20, 140, false, _progressPaint);
        } else if (_indeterminate) {
            long elapsed = SystemClock.uptimeMillis() - _indeterminateStartTime;
            float angle = 360f * (elapsed % SPIN_PERIOD_MS) / SPIN_PERIOD_MS;
            canvas.drawArc(_oval, angle - 90f, 90f, false, _progressPaint);
            postInvalidateOnAnimation();
        } else if (_progress > 0) {
            canvas.drawArc(_oval, -90f, 360f * _progress / 100f, false, _progressPaint);
        }
    }
}
