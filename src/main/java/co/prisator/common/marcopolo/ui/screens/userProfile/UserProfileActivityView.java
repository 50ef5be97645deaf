/*
 * Builds the profile screen's content for UserProfileActivity and reports edits to the name and
 * email fields. The constructor styles and titles the activity's action bar, inflates the layout
 * into this LinearLayout and attaches an EditViewCommitSupport to each editable field. Each helper
 * forwards committed text to a listener that the activity sets through a setter on the main
 * thread. setUser fills the avatar, name, phone and email. Every touch on the screen is shown to
 * both helpers before normal dispatch.
 */
package co.prisator.common.marcopolo.ui.screens.userProfile;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.User;
import co.prisator.common.ui.widgets.imageviews.UserImageView;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.EditViewCommitSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UserProfileActivityView extends LinearLayout {
    private static final Logger Log = LoggerFactory.getLogger(UserProfileActivityView.class);

    private final UserProfileActivity _activity;

    private final UserImageView _userImageVew;
    private final TextView _phoneView;
    private final EditText _nameView;
    private final EditText _emailView;

    private final EditViewCommitSupport _nameCommitSupport;
    private final EditViewCommitSupport _emailCommitSupport;

    /**
     * The commit callbacks read these fields at commit time, so a listener set later still gets
     * the next commit. Both must be set before the user commits either field, because the
     * callbacks call them directly.
     */
    NameCommitListener _nameCommitListener;
    EmailCommitListener _emailCommitListener;

    interface NameCommitListener {
        public void onNameCommit(String name);
    }

    interface EmailCommitListener {
        public void onEmailCommit(String name);
    }

    UserProfileActivityView(final UserProfileActivity activity) {
        super(activity);
        _activity = activity;

        ActionBar bar = activity.getSupportActionBar();
        bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        bar.setTitle(activity.getString(R.string.user_profile_title));
        ActivityUtils.setBackVisible(activity, true);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with attachToRoot true so its children belong to this view, and
        // it must come before the findViewById lookups below, which would otherwise return null.
        layoutInflater.inflate(R.layout.user_profile_activity, this, true);

        _userImageVew = (UserImageView) findViewById(R.id.user_profile_activity_avatar);
        _phoneView = (TextView) findViewById(R.id.user_profile_activity_phone);
        _nameView = (EditText) findViewById(R.id.user_profile_activity_name);
        _emailView = (EditText) findViewById(R.id.user_profile_activity_email);

        // The activity is passed along with the field, and the callback forwards the committed
        // contents to whichever name listener is current.
        _nameCommitSupport = new EditViewCommitSupport(_nameView,
                                                       _activity,
                                                       new EditViewCommitSupport.OnCommitListener() {
                                                           public void onCommit(String contents) {
                                                               _nameCommitListener.onNameCommit(contents);
                                                           }
                                                       }
        );

        _emailCommitSupport = new EditViewCommitSupport(_emailView,
                                                        _activity,
                                                        new EditViewCommitSupport.OnCommitListener() {
                                                            public void onCommit(String contents) {
                                                                _emailCommitListener.onEmailCommit(contents);
                                                            }
                                                        }
        );
    }

    /**
     * Overwrites all four fields from the given user, so user must not be null.
     */
    void setUser(User user) {
        _userImageVew.setUser(user);
        _nameView.setText(user.getFullName());
        _phoneView.setText(user.getFormattedPhone());
        _emailView.setText(user.getEmail());
    }

    UserImageView getUserImageView() {
        return _userImageVew;
    }

    EditText getNameView() {
        return _nameView;
    }

    EditText getEmailView() {
        return _emailView;
    }

    /**
     * The listener is assigned on the main thread, where this view's touch and edit events are
     * handled.
     */
    void setNameCommitListener(final NameCommitListener listener) {
        DevUtils.AssertMainThread();
        _nameCommitListener = listener;
    }

    void setEmailCommitListener(final EmailCommitListener listener) {
        DevUtils.AssertMainThread();
        _emailCommitListener = listener;
    }

    /**
     * Both helpers see every touch, including touches on other children, before normal dispatch.
     * The return value comes from super, so the helpers never consume an event.
     */
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        _nameCommitSupport.handleTouchEvent(ev);
        _emailCommitSupport.handleTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }
}
