/*
 * The constructor sets Done as the editor's IME action and tints its background while it has
 * focus. Touches outside the editor are detected only if the host forwards its touch events to
 * handleTouchEvent. Both the Done key and an outside touch end in handleEditorViewLossOfFocus,
 * which asserts it runs on the main thread.
 */
package co.prisator.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import co.prisator.common.R;

/**
 * This class is in charge of coordinating touches, focus and the keyboard
 * for an editable text field.
 * <p>
 * Editing ends when the user presses Done or touches outside the editable
 * text area. The keyboard is then hidden and onCommit() is called with the
 * current text.
 */
public class EditViewCommitSupport {

    public static interface OnCommitListener {
        public void onCommit(String newText);
    }

    EditText _editor;
    Activity _activity;
    private OnCommitListener _listener;

    public EditViewCommitSupport(EditText editor, Activity current, OnCommitListener listener) {
        _editor = editor;
        _activity = current;
        _listener = listener;

        // Makes the keyboard offer a Done key, which the action listener treats as a commit.
        _editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        _editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    handleEditorViewLossOfFocus();
                }
                // True for every action, so the editor consumes all IME actions, not only Done.
                return true;
            }
        });

        _editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // mutate() keeps the tint from spreading to other views that share the same
                    // background drawable.
                    _editor.getBackground().mutate().setColorFilter(_activity.getResources().getColor(R.color.bg_blue), PorterDuff.Mode.SRC_ATOP);
                } else {
                    _editor.getBackground().mutate().setColorFilter(null);
                }
            }
        });
    }

    /**
     * Only ACTION_DOWN counts, and only while this editor holds focus. The raw touch point is
     * tested against the editor's global visible rectangle, and a touch inside keeps editing
     * going.
     */
    public void handleTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = _activity.getCurrentFocus();
            if (v != null && v.equals(_editor)) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    handleEditorViewLossOfFocus();
                }
            }
        }
    }

    /**
     * Clears focus and hides the keyboard before calling the listener with the current text. Each
     * call commits, even if the text has not changed, and the listener may be null.
     */
    final void handleEditorViewLossOfFocus() {
        DevUtils.AssertMainThread();
        _editor.clearFocus();
        InputMethodManager imm = (InputMethodManager) _activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_editor.getWindowToken(), 0);
        if (_listener != null) {
            _listener.onCommit(_editor.getText().toString());
        }
    }
}
