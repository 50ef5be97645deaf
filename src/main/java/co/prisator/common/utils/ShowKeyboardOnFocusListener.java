/*
 * Focus listener that, when a view gains focus, sets its window's soft input mode to keep the
 * keyboard visible; losing focus leaves the mode unchanged.
 */
package co.prisator.common.utils;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class ShowKeyboardOnFocusListener implements View.OnFocusChangeListener {

    private final Window _window;

    public ShowKeyboardOnFocusListener(Window window) {
        _window = window;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            _window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }
}
