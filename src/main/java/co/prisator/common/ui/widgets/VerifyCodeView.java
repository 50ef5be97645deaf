/*
 * Lets the user enter a four-character code in four separate boxes. The characters live in
 * _editor; each of the four TextViews mirrors one character, and the box at the cursor is drawn
 * highlighted. A '-' marks an empty box: delete turns the character at the cursor into '-' rather
 * than removing it, and typing overwrites the character after the cursor, so the text stays four
 * characters long. After every edit onKeyPress() copies the text into the boxes, and touching a
 * box moves the cursor there. getCode() removes the placeholders before returning the code.
 */
package co.prisator.common.ui.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.R;
import co.prisator.common.utils.ActivityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyCodeView extends LinearLayout {

    private static final Logger Log = LoggerFactory.getLogger(VerifyCodeView.class);

    private final TextView _code1;
    private final TextView _code2;
    private final TextView _code3;
    private final TextView _code4;
    final EditText _editor;

    public VerifyCodeView(Context context){
        this(context, null);
    }

    public VerifyCodeView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public VerifyCodeView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.verify_code_view, this, true);

        _editor = (EditText)view.findViewById(R.id.verify_code_editor);
        _code1 = (TextView)view.findViewById(R.id.verify_code_1);
        _code2 = (TextView)view.findViewById(R.id.verify_code_2);
        _code3 = (TextView)view.findViewById(R.id.verify_code_3);
        _code4 = (TextView)view.findViewById(R.id.verify_code_4);

        // Handle delete ourselves: instead of removing a char, move the cursor left over a '-'
        // placeholder or insert a '-' placeholder at the cursor
        _editor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Both the down and up events of delete are consumed, so the editor's own
                    // delete never removes a character.
                    handled = true;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        Editable editText = _editor.getText();
                        int cursorPos = Selection.getSelectionStart(editText);
                        // Example: "12-4" with the cursor at 2 moves the cursor to 1 and leaves
                        // the text as it is.
                        if (cursorPos > 0 && cursorPos < editText.length() && editText.charAt(cursorPos) == '-') {
                            // The cursor is on a '-' placeholder, so move the cursor one position to the left
                            cursorPos--;
                            Selection.setSelection(editText, cursorPos);
                            updateSelectionUI();
                        } else if (cursorPos >= editText.length()) {
                            // Select the last char if the cursor is at the end of the text
                            Selection.setSelection(editText, Math.max(editText.length() - 1, 0));
                            updateSelectionUI();
                        } else {
                            // Insert a placeholder character at the cursor
                            editText.insert(cursorPos, "-");
                            // The cursor stays on the new placeholder, so that box remains
                            // selected.
                            Selection.setSelection(editText, cursorPos);
                            updateSelectionUI();
                        }
                    }
                }

                return handled;
            }
        });

        // Typed chars overwrite the chars that follow them, and the text is kept at 4 chars.
        _editor.addTextChangedListener(new TextWatcher() {

            // range of chars following an insertion that get overwritten
            private int _start;
            // End of the range that afterTextChanged removes.
            private int _end;
            // True while afterTextChanged edits the text itself, so the nested callbacks skip the
            // formatting.
            private boolean _formatting;


            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // On a pure insertion, remember as many chars after the inserted text
                // as were inserted so they can be removed
                _start = -1;
                // Replacements and deletions have before > 0, leave _start at -1 and remove
                // nothing.
                if (before == 0) {
                    _start = start + count;
                    // Example: typing '7' at position 1 of "1-34" gives start=1 and count=1, so
                    // _start=2 and _end=3, which marks the '-' for removal.
                    _end = Math.min(_start + count, charSequence.length());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Guard against infinite loop if editing in this method
                // triggers afterTextChanged to be called
                if (!_formatting) {
                    if (_start >= 0) { // chars were inserted
                        _formatting = true;
                        // Result of that example: "17-34" becomes "1734", and the cursor lands on
                        // the next box.
                        editable.replace(_start, _end, "");
                        _formatting = false;
                    }

                    // If the text got too long, keep the first three chars and the last one
                    if (editable.length() > 4) {
                        _formatting = true;
                        // Example: typing '5' at the end of "1234" removes nothing above, since
                        // _start=_end=5. Then "12345" loses index 3 and becomes "1235".
                        editable.delete(3, editable.length() - 1);
                        _formatting = false;
                    }
                }

                // Runs on nested calls as well, so the boxes are refreshed after every change,
                // including the formatting edits.
                onKeyPress();
            }
        });

        View.OnTouchListener onTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                handleFieldClicked(view);
                // Each touch event on a box is consumed, including down, move and up, and each one
                // moves the cursor again.
                return true;    // handled
            }
        };
        _code1.setOnTouchListener(onTouch);
        _code2.setOnTouchListener(onTouch);
        _code3.setOnTouchListener(onTouch);
        _code4.setOnTouchListener(onTouch);
    }

    /**
     * Box n shows character n of the editor text; boxes past the end of the text are cleared.
     */
    final void onKeyPress() {
        // build the display text from the editor contents
        String text = _editor.getText().toString();
        if (_editor.length() > 0) {
            _code1.setText("" + text.charAt(0));
        } else {
            _code1.setText("");
        }
        if (text.length() > 1) {
            _code2.setText("" + text.charAt(1));
        } else {
            _code2.setText("");
        }
        if (text.length() > 2) {
            _code3.setText("" + text.charAt(2));
        } else {
            _code3.setText("");
        }
        if (text.length() > 3) {
            _code4.setText("" + text.charAt(3));
        } else {
            _code4.setText("");
        }

        // update the selection UI
        updateSelectionUI();
    }

    /**
     * All four boxes are reset first, so only one box is highlighted at a time. A cursor outside
     * 0..3, such as 4 at the end of the text, highlights no box.
     */
    final void updateSelectionUI() {
        int selectionPos = _editor.getSelectionStart();
        int colorSelected = getResources().getColor(R.color.font_highlight_blue);
        int colorUnselected = getResources().getColor(R.color.font_dark_gray);

        // reset everything
        _code1.setTextColor(colorUnselected);
        _code2.setTextColor(colorUnselected);
        _code3.setTextColor(colorUnselected);
        _code4.setTextColor(colorUnselected);

        // Update the background image
        _code1.setBackgroundResource(R.drawable.textfield_activated_holo_light);
        _code2.setBackgroundResource(R.drawable.textfield_activated_holo_light);
        _code3.setBackgroundResource(R.drawable.textfield_activated_holo_light);
        _code4.setBackgroundResource(R.drawable.textfield_activated_holo_light);

        // update based on selection
        if (selectionPos == 0) {
            _code1.setTextColor(colorSelected);
            _code1.setBackgroundResource(R.drawable.textfield_activated_bold_holo_light);
        } else if (selectionPos == 1) {
            _code2.setTextColor(colorSelected);
            _code2.setBackgroundResource(R.drawable.textfield_activated_bold_holo_light);
        } else if (selectionPos == 2) {
            _code3.setTextColor(colorSelected);
            _code3.setBackgroundResource(R.drawable.textfield_activated_bold_holo_light);
        } else if (selectionPos == 3) {
            _code4.setTextColor(colorSelected);
            _code4.setBackgroundResource(R.drawable.textfield_activated_bold_holo_light);
        }
    }

    public void setCode(String code) throws IllegalArgumentException {
        // Exactly four characters are needed, since each box shows one of them; any other length
        // or null throws.
        if (code == null || code.length() != 4) {
            throw new IllegalArgumentException("Invalid code format");
        }

        _editor.setText(code);
    }

    public String getCode() {
        // Placeholders are removed, so a partly filled code comes back shorter: "1-3-" gives "13".
        return _editor.getText().toString().replace("-", "").trim();
    }

    public void clear() {
        // Four placeholders make every box show '-', then the cursor moves to the first box.
        setCode("----");
        handleFieldClicked(_code1);
    }

    public void showKeyboard() {
        ActivityUtils.showKeyboard(_editor);

        updateSelectionUI();
    }

    public void handleFieldClicked(View view) {
        showKeyboard();

        // set the cursor to the selected field
        int newCursorPos = -1;
        if (view == _code1) {
            newCursorPos = 0;
        } else if (view == _code2) {
            newCursorPos = 1;
        } else if (view == _code3) {
            newCursorPos = 2;
        } else if (view == _code4) {
            newCursorPos = 3;
        }

        Editable text = _editor.getText();
        // An unknown view, or a box past the end of the text, falls back to the last character.
        // Example: with "12", tapping the fourth box selects index 1.
        if ((newCursorPos == -1) || (newCursorPos > (text.length() - 1))) {
            newCursorPos = text.length() - 1;
        }

        // Empty text gives -1 from the clamp above, so the cursor goes to 0.
        Selection.setSelection(text, newCursorPos >= 0 ? newCursorPos : 0);
        _editor.requestFocus();

        updateSelectionUI();
    }

    public void addTextChangedListener(TextWatcher watcher) {
        _editor.addTextChangedListener(watcher);
    }

}
