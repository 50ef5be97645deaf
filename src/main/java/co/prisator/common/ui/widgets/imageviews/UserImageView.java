/*
 * User avatar: setUser binds the user's update observable, and each update sets the user's icon
 * URL as the high-res entry with no low-res entry, plus a generated avatar as the placeholder.
 */
package co.prisator.common.ui.widgets.imageviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import co.prisator.common.models.User;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.UserUtils;

import rx.functions.Action1;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserImageView extends BaseImageView {

    private static final Logger Log = LoggerFactory.getLogger(UserImageView.class);

    private Object _userBinding;

    public UserImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public UserImageView(final Context context) {
        this(context, null);
    }

    public void setUser(final User user) {
        DevUtils.AssertMainThread();

        // The previous user's binding is dropped first; a null user only does that, leaving the
        // last image and placeholder in place.
        _viewObservable.unbind(_userBinding);

        if (user != null) {
            _userBinding = _viewObservable.bind(user.getUpdateObservable(), new Action1<Void>() {
                @Override
                public void call(final Void aVoid) {
                    DevUtils.AssertMainThread();

                    _iconUrls.set(new Pair<String, String>(null, user.getIconURL()));
                    final Bitmap userAvatar = UserUtils.getUserAvatar(_context, user, isCircular());
                    // isCircular is read on every update, so the avatar matches the rounding set
                    // at that time.
                    _iconPlaceholder.set(userAvatar);
                }
            });
        }
    }
}
