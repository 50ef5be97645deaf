/*
 * An EditText for typing a caption that, on every text change, renders itself into its drawing
 * cache and passes that bitmap to a listener. show() starts editing by focusing the view, making
 * it clickable and opening the keyboard. Pressing Back or the keyboard's Done action ends editing
 * by making it non-clickable again. onTouchEvent ignores touches while it is non-clickable, so the
 * clickable flag also records whether editing is active.
 */
package co.prisator.common.ui.screens.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaptionTextView extends EditText {
    private static final Logger Log = LoggerFactory.getLogger(CaptionTextView.class);
    CaptionTextViewListener _listener;

    public CaptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CaptionTextView(Context context) {
        super(context);
        init();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // TextView may set IME_FLAG_NO_ENTER_ACTION for multi-line input; clearing it lets the
        // keyboard show its action key, so onEditorAction below can receive IME_ACTION_DONE.
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While editing is off the touch is not consumed, so it cannot move focus or the cursor
        // back into this view.
        if ( ! isClickable())
            return false;

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme runs before the keyboard handles Back, so Back both closes the keyboard and
        // ends editing here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            clearFocus();
            setClickable(false);
        }

        return super.dispatchKeyEvent(event);
    }

    public void setCaptionTextViewListener(CaptionTextViewListener captionTextViewListener) {
        // Set on the main thread, the same thread that reads the listener in onTextChanged.
        DevUtils.AssertMainThread();
        _listener = captionTextViewListener;
    }

    public void show() {
        requestFocus();
        setClickable(true);
        ActivityUtils.showKeyboard(this);
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                DevUtils.AssertMainThread();

                // With no listener nothing is rendered, and the cursor is left as it is.
                if (_listener != null) {
                    // If we don't set the cursor to not-visible,
                    // the getDrawingCache will capture a caret that may or may not be visible
                    setCursorVisible(false);

                    // The cache is rebuilt while the caret is hidden, so the bitmap holds the
                    // current text alone; the caret is shown again only after the listener has the
                    // bitmap.
                    buildDrawingCache();
                    _listener.onCaptionTextDrawingCacheChanged(getDrawingCache());

                    setCursorVisible(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done ends editing and consumes the action. Unlike Back, it keeps focus. Any
                // other action returns false, so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    setClickable(false);
                    ActivityUtils.hideKeyboard(CaptionTextView.this);
                    return true;
                }
                return false;
            }
        });
    }

    public interface CaptionTextViewListener {
        void onCaptionTextDrawingCacheChanged(Bitmap drawingCache);  // After onTextChanged notification
    }
}
