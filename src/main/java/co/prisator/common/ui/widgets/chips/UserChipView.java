/*
 * Chip for a User: a circular UserImageView in the image container shows the user's picture, and
 * setUser writes a display name as the text.
 */
package co.prisator.common.ui.widgets.chips;

import android.content.Context;

import co.prisator.common.models.User;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ui.widgets.imageviews.UserImageView;
import co.prisator.common.utils.PhoneUtils;

public class UserChipView extends ChipView {

    final UserImageView _imageView;

    public UserChipView(final Context context, final ViewObservable viewObservable) {
        super(context);

        _imageView = new UserImageView(getContext());
        _imageView.setRoundAsCircle(true);
        setImageView(_imageView);
        _imageView.setViewObservable(viewObservable);
    }

    public void setUser(final User user) {
        _imageView.setUser(user);

        if(user != null) {
            String name = user.getFullName();

            // Fallback order is full name, then formatted phone, then raw phone; a name of only
            // spaces counts as blank, so "  " leads to the phone number.
            if(name == null || name.trim().length() == 0) {
                // Try to format the phone number that we have.
                name = PhoneUtils.getFormattedNumber(user.getPhone());
                if(name == null) {
                    // Just use the original string.
                    name = user.getPhone();
                }
            }

            getTextView().setText(name);
        }

        // With a null user the text keeps its previous value.
        setImageVisible(user != null);
    }
}
