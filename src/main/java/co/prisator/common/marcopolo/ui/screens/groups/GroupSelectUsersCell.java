/*
 * Shows one user as a list row with an avatar, a name, a secondary line and an "added" marker, and
 * disables the row when the user is already in the group. setUser picks the secondary line from
 * three cases: phone type and number for contacts, a "from" label and group title for non-contacts
 * with a known conversation, or nothing. It then sets the marker and the enabled state of every
 * child view together. Both public methods assert they run on the main thread.
 */
package co.prisator.common.marcopolo.ui.screens.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.ui.widgets.imageviews.UserImageCellView;
import co.prisator.common.utils.DevUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupSelectUsersCell extends RelativeLayout {
    private static final Logger Log = LoggerFactory.getLogger(GroupSelectUsersCell.class);
    private final UserImageCellView _avatarView;
    private final TextView _addedView;
    private final Context _context;
    private final TextView _nameView;
    private final TextView _phoneView;
    /**
     * Cached reference to the phone view's own layout params. setUser changes its leftMargin in
     * place, so the gap before the phone text depends on which branch ran last.
     */
    private final LayoutParams _phoneLayoutParams;
    private final View _rootView;
    private final TextView _typeView;
    private User _user;

    public GroupSelectUsersCell(Context context) {
        super(context);
        this._context = context;
        ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.group_select_users_cell, this, true);
        this._rootView = findViewById(R.id.group_select_users_cell_root);
        this._avatarView = (UserImageCellView) findViewById(R.id.group_select_users_cell_avatar);
        this._nameView = (TextView) findViewById(R.id.group_select_users_cell_name);
        this._typeView = (TextView) findViewById(R.id.group_select_users_cell_type);
        this._phoneView = (TextView) findViewById(R.id.group_select_users_cell_phone);
        this._addedView = (TextView) findViewById(R.id.group_select_users_cell_added);
        this._phoneLayoutParams = (LayoutParams) this._phoneView.getLayoutParams();
    }

    public User getUser() {
        DevUtils.AssertMainThread();
        return this._user;
    }

    /**
     * user must be non-null because it is dereferenced straight away, while conversation may be
     * null. Every view is reset on each call, so a recycled cell keeps nothing from the user it
     * showed before.
     */
    public void setUser(User user, Conversation conversation, boolean alreadyInGroup) {
        String type;
        DevUtils.AssertMainThread();
        this._user = user;
        this._avatarView.setUser(user);
        this._nameView.setText(user.getFullName());
        boolean isContact = user.isContact();
        // Contacts take precedence even when a conversation is passed. For example, a contact plus
        // a conversation shows the phone, a non-contact plus a conversation shows the group title,
        // and a non-contact with null shows neither.
        if (isContact || conversation != null) {
            if (isContact) {
                type = user.getPhoneType();
                // A missing phone type clears the label rather than leaving text from a previously
                // bound user.
                if (type != null) {
                    this._typeView.setText(type.toLowerCase());
                } else {
                    this._typeView.setText("");
                }
                // leftMargin is in pixels. This branch uses 16 and the non-contact branch uses 8,
                // set on every call so a reused cell never keeps the other branch's spacing.
                this._phoneLayoutParams.leftMargin = 16;
                this._phoneView.setText(user.getFormattedPhone());
            } else {
                // Non-contacts show the group they were seen in instead of a phone number
                this._typeView.setText(this._context.getString(R.string.from_lower_case));
                this._phoneLayoutParams.leftMargin = 8;
                this._phoneView.setText(conversation.buildFullTitle(this._context, false));
            }
            this._typeView.setVisibility(0);
            this._phoneView.setVisibility(0);
        } else {
            // GONE collapses both views, so the name row takes no space for a secondary line that
            // has nothing to show.
            this._typeView.setVisibility(8);
            this._phoneView.setVisibility(8);
        }
        // Users already in the group show the marker and become disabled, and the early return
        // skips the enabling path below.
        if (alreadyInGroup) {
            this._addedView.setVisibility(0);
            setAllEnabled(false);
            return;
        }
        // INVISIBLE rather than GONE keeps the marker's space reserved, so rows are laid out the
        // same whether or not the user was already added.
        this._addedView.setVisibility(4);
        setAllEnabled(true);
    }

    /**
     * Sets the same flag on the cell, its root and each child view, so every part of the row
     * reports one enabled state.
     */
    private void setAllEnabled(boolean enabled) {
        setEnabled(enabled);
        this._rootView.setEnabled(enabled);
        this._avatarView.setEnabled(enabled);
        this._nameView.setEnabled(enabled);
        this._phoneView.setEnabled(enabled);
        this._typeView.setEnabled(enabled);
        this._addedView.setEnabled(enabled);
    }
}
