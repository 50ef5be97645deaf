/*
 * Abstract token field on TokenCompleteTextView where each chosen object of type T is shown as a
 * chip built by the subclass in createView, which receives the one ViewObservable this field owns
 * and all its chips share. The constructor turns off the built-in drop-down and filtering, so the
 * typed search text reaches the caller through SearchTextListener on each change instead of being
 * matched here. Clicking a chip deletes it and each removal is reported to ItemRemovedListener;
 * when a token is added, the text typed to find it is removed.
 */
package co.prisator.common.ui.widgets.chips;

import android.content.Context;
import android.os.Parcelable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import co.prisator.common.observable.ViewObservable;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;

import com.tokenautocomplete.TokenCompleteTextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChipsTextView<T,ViewType extends View> extends TokenCompleteTextView<T> {

    private static final Logger Log = LoggerFactory.getLogger(ChipsTextView.class);

    // ==============================================
    // Public Classes
    // ==============================================

    public interface SearchTextListener<T> {
        void searchTextChanged(final String text);
    }

    public interface ItemRemovedListener<T> {
        void itemRemoved(final T object);
    }

    // ==============================================
    // Members
    // ==============================================

    private final ViewObservable _viewObservable = new ViewObservable(this);
    private SearchTextListener<T> _searchTextListener;
    ItemRemovedListener<T> _itemRemovedListener;

    // ==============================================
    // Constructors
    // ==============================================

    public ChipsTextView(final Context context) {
        this(context, null);
    }

    public ChipsTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // A zero drop-down height, together with enoughToFilter returning false, keeps the
        // built-in suggestion list from showing, so typed text only goes out through the
        // SearchTextListener.
        setDropDownHeight(0);
        setThreshold(1);
        allowCollapse(false);
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Delete style removes a token when it is clicked, which fires onTokenRemoved below.
        setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);

        setTokenListener(new TokenCompleteTextView.TokenListener() {
            @Override
            public void onTokenAdded(final Object token) {
                // Quickie hack
                // When the token is added, clear the entered text after token is committed
                final String searchText = currentCompletionText();
                final Editable editable = getText();
                // Example: with completion text "bo" typed after a chip, lastIndexOf finds that
                // "bo" and it is deleted. Empty text is skipped because lastIndexOf("") returns
                // the text length, which would pass the -1 check.
                int start = editable.toString().lastIndexOf(searchText);

                if(start != -1 && !searchText.isEmpty()) {
                    editable.delete(start, start + searchText.length());
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onTokenRemoved(final Object token) {
                DevUtils.AssertMainThread();

                if (_itemRemovedListener != null) {
                    // Unchecked cast: tokens in this field are the T objects it was given.
                    _itemRemovedListener.itemRemoved((T) token);
                }
            }
        });

        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View focusedView, final boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus) {
                    ActivityUtils.showKeyboard(focusedView);
                    imm.showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    ActivityUtils.hideKeyboard(focusedView);
                }
            }
        });
    }

    // ==============================================
    // Public Abstract Methods
    // ==============================================

    public abstract ViewType createView(final T object, final ViewObservable viewObservable);

    // ==============================================
    // TokenCompleteTextView Methods
    // ==============================================

    @Override
    protected View getViewForObject(final T object) {
        // Every chip gets the same _viewObservable, so the bindings of all chip image views live
        // on this one observable.
        return createView(object, _viewObservable);
    }

    @Override
    protected T defaultObject(final String completionText) {
        // Returning null means typed text that is not a chosen object never becomes a token.
        return null;
    }

    @Override
    public boolean enoughToFilter() {
        return false;
    }

    @Override
    public void onTextChanged(final CharSequence text, final int start, final int before, final int count) {
        super.onTextChanged(text, start, before, count);

        DevUtils.AssertMainThread();

        // Runs after the superclass on every change, including deletions and the removal done in
        // onTokenAdded.
        if(_searchTextListener != null) {
            _searchTextListener.searchTextChanged(currentCompletionText());
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        getObjects().clear();
        return super.onSaveInstanceState();
    }

    // ==============================================
    // Public Methods
    // ==============================================

    public void setSearchTextListener(final SearchTextListener<T> searchTextListener) {
        DevUtils.AssertMainThread();

        _searchTextListener = searchTextListener;
    }

    public void setItemRemovedListener(final ItemRemovedListener<T> itemRemovedListener) {
        DevUtils.AssertMainThread();

        _itemRemovedListener = itemRemovedListener;
    }
}
