/*
 * A search field that takes the place of an activity's action bar title. show puts an edit field
 * and a close button into the action bar as its custom view, focuses the field and opens the
 * keyboard; the close button clears the text and puts the title back. text follows every edit, so
 * a screen binds its queries to it. Showing and hiding both invalidate the options menu, because
 * screens offer their search item only while the field is hidden.
 */
package co.prisator.common.ui.widgets;

import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.Property;
import co.prisator.common.R;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.utils.ActivityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionBarSearchView {
    private static final Logger Log = LoggerFactory.getLogger(ActionBarSearchView.class);

    /**
     * The current search text; empty while the field is hidden.
     */
    public final Property<String> text = new Property<String>("");

    private final BaseActionBarActivity _activity;
    private final LinearLayout _layout;
    private final EditText _editText;
    private boolean _showing;

    public ActionBarSearchView(BaseActionBarActivity activity) {
        _activity = activity;

        _layout = new LinearLayout(activity);
        _layout.setOrientation(LinearLayout.HORIZONTAL);
        _layout.setGravity(Gravity.CENTER_VERTICAL);

        _editText = new EditText(activity);
        _editText.setSingleLine(true);
        _editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        _editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        _editText.setHint(android.R.string.search_go);
        _editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                text.set(s.toString());
            }
        });
        // The search key only closes the keyboard: the results already follow the text.
        _editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ActivityUtils.hideKeyboard(_editText);
                    return true;
                }
                return false;
            }
        });
        _layout.addView(_editText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackgroundColor(0);
        close.setContentDescription(activity.getString(R.string.action_bar_search_close));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        _layout.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public boolean isShowing() {
        return _showing;
    }

    public boolean hasText() {
        String s = text.get();
        return s != null && !s.isEmpty();
    }

    public void show() {
        ActionBar actionBar = _activity.getSupportActionBar();
        if (_showing || actionBar == null) {
            return;
        }
        Log.debug("Showing search");
        _showing = true;
        actionBar.setCustomView(_layout, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        _activity.invalidateOptionsMenu();
        ActivityUtils.showKeyboard(_editText);
    }

    void hide() {
        if (!_showing) {
            return;
        }
        Log.debug("Hiding search");
        ActivityUtils.hideKeyboard(_editText);
        _showing = false;
        // Clearing the field empties text through the watcher, so the screens go back to their
        // unfiltered lists.
        _editText.setText("");
        ActionBar actionBar = _activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setCustomView(null);
        }
        _activity.invalidateOptionsMenu();
    }
}
