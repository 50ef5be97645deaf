/*
 * User version of the chips field: each added User becomes a UserChipView given the field's shared
 * ViewObservable and then filled by setUser.
 */
package co.prisator.common.ui.widgets.chips;

import android.content.Context;
import android.util.AttributeSet;

import co.prisator.common.models.User;
import co.prisator.common.observable.ViewObservable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserChipsTextView extends ChipsTextView<User, UserChipView> {

    private static final Logger Log = LoggerFactory.getLogger(UserChipsTextView.class);

    public UserChipsTextView(final Context context) {
        this(context, null);
    }

    public UserChipsTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public UserChipView createView(final User user, final ViewObservable viewObservable) {
        final UserChipView chipView = new UserChipView(getContext(), viewObservable);
        // Runs after construction, so the user is bound on the shared observable.
        chipView.setUser(user);
        return chipView;
    }
}
