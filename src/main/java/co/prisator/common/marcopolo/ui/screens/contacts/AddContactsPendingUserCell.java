/*
 * Row view for a pending user. The constructor inflates the cell layout and caches its children.
 * setUser then fills them from a User: the avatar, the full name, and a relative "since" text
 * built from the invite-sent time. The click listener is routed to the action view, which is
 * tagged with this cell, so a shared listener can get back to the cell and its user through
 * getUser.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.User;
import co.prisator.common.ui.widgets.imageviews.UserImageCellView;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddContactsPendingUserCell extends FrameLayout {

    private static final Logger Log = LoggerFactory.getLogger(AddContactsPendingUserCell.class);

    /**
     * Kept so setUser can resolve string resources when it formats the since text.
     */
    private final Context _context;
    private final View _rootView;
    private final UserImageCellView _avatarView;
    private final TextView _nameView;
    private final TextView _sinceView;
    private final TextView _actionView;

    /**
     * Last user passed to setUser; it stays null until then, so getUser on a cell that was never
     * filled returns null.
     */
    private User _user;

    public AddContactsPendingUserCell(final Context context) {
        super(context);
        _context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.add_contacts_pending_user_cell, this, true);

        _rootView = findViewById(R.id.add_contacts_pending_user_cell_root);
        _avatarView = (UserImageCellView) findViewById(R.id.add_contacts_pending_user_cell_avatar);
        _nameView = (TextView) findViewById(R.id.add_contacts_pending_user_cell_name);
        _sinceView = (TextView) findViewById(R.id.add_contacts_pending_user_cell_since);
        _actionView = (TextView) findViewById(R.id.add_contacts_pending_user_cell_action);
    }

    User getUser() {
        DevUtils.AssertMainThread();
        return _user;
    }

    /**
     * Rewrites every displayed field, so a recycled cell shows nothing of its previous user; user
     * must be non-null because its getters are called directly.
     */
    void setUser(User user) {
        DevUtils.AssertMainThread();

        _user = user;

        _avatarView.setUser(user);
        _nameView.setText(user.getFullName());
        // Passes the invite time in seconds and the two pending-specific string resources to the
        // shared last-seen formatter, so this cell reuses its relative-time wording.
        String since = StringUtils.createLastSeenText(
                _context,
                user.getInviteSentAtSec(),
                R.string.add_contacts_pending_since_now,
                R.string.add_contacts_pending_since_ago);
        _sinceView.setText(since);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The listener goes on the action view, which is tagged with this cell
        _actionView.setTag(this);
        _actionView.setOnClickListener(l);
    }

    private void setAllEnabled(boolean enabled) {
        setEnabled(enabled);
        _rootView.setEnabled(enabled);
        _avatarView.setEnabled(enabled);
        _nameView.setEnabled(enabled);
        _sinceView.setEnabled(enabled);
        _actionView.setEnabled(enabled);
    }
}
