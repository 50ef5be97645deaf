/*
 * Row view for a registered user, filled by setUser from a User, an optional Conversation and an
 * added flag. A second line shows the phone type and formatted phone for a phonebook contact. If
 * the user is not a contact but a conversation is given, it shows a "from" label and the
 * conversation's title instead, and it is hidden when neither applies. Clicks are routed to the
 * action view tagged with this cell, so a shared listener reaches the cell and its user through
 * getUser.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.ui.widgets.imageviews.UserImageCellView;
import co.prisator.common.utils.DevUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddContactsRegisteredUserCell extends FrameLayout {

    private static final Logger Log = LoggerFactory.getLogger(AddContactsRegisteredUserCell.class);

    private final Context _context;
    private final View _rootView;
    private final UserImageCellView _avatarView;
    private final TextView _nameView;
    private final TextView _typeView;
    private final TextView _phoneView;
    private final TextView _actionView;

    private User _user;

    /**
     * Cached once and changed in place by setUser to move the phone text; the cast assumes the
     * phone view's parent is a RelativeLayout.
     */
    private final RelativeLayout.LayoutParams _phoneLayoutParams;

    public AddContactsRegisteredUserCell(Context context) {
        super(context);
        _context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.add_contacts_registered_user_cell, this, true);

        _rootView = findViewById(R.id.add_contacts_registered_user_cell_root);
        _avatarView = (UserImageCellView) findViewById(R.id.add_contacts_registered_user_cell_avatar);
        _nameView = (TextView) findViewById(R.id.add_contacts_registered_user_cell_name);
        _typeView = (TextView) findViewById(R.id.add_contacts_registered_user_cell_type);
        _phoneView = (TextView) findViewById(R.id.add_contacts_registered_user_cell_phone);
        _actionView = (TextView) findViewById(R.id.add_contacts_registered_user_cell_action);
        _phoneLayoutParams = (RelativeLayout.LayoutParams) _phoneView.getLayoutParams();
    }

    User getUser() {
        DevUtils.AssertMainThread();
        return _user;
    }

    /**
     * The visibility of the type and phone views and the action's text, colour and enabled state
     * are set on every path, so a reused cell carries nothing over; conversation is read only when
     * the user is not a contact.
     */
    void setUser(User user, Conversation conversation, boolean added) {
        DevUtils.AssertMainThread();

        _user = user;

        _avatarView.setUser(user);
        _nameView.setText(user.getFullName());

        boolean hasPhonebookEntry = user.isContact();

        // A contact who also has a conversation takes the contact branch, because isContact is
        // tested first.
        if (hasPhonebookEntry || conversation != null) {
            if (hasPhonebookEntry) {
                String type = user.getPhoneType();
                if (type != null) {
                    // A null type clears the text, so a recycled cell does not keep the
                    // previous user's type.
                    _typeView.setText(type.toLowerCase());
                } else {
                    _typeView.setText("");
                }
                // The margin is in pixels: 16 in the contact case and 8 in the conversation case;
                // both branches set it, so a reused cell never keeps the other value.
                _phoneLayoutParams.leftMargin = 16;
                _phoneView.setText(user.getFormattedPhone());
            } else {
                _typeView.setText(_context.getString(R.string.from_lower_case));
                _phoneLayoutParams.leftMargin = 8;
                _phoneView.setText(conversation.buildFullTitle(_context, false));
            }

            _typeView.setVisibility(View.VISIBLE);
            _phoneView.setVisibility(View.VISIBLE);
        } else {
            _typeView.setVisibility(View.GONE);
            _phoneView.setVisibility(View.GONE);
        }

        // Disabling also covers the action view, so its click listener stops receiving taps once
        // the user is marked added.
        if (added) {
            _actionView.setText(R.string.added);
            _actionView.setTextColor(_context.getResources().getColor(R.color.font_gray));
            setAllEnabled(false);
        } else {
            _actionView.setText(R.string.add_contacts_registered_button);
            _actionView.setTextColor(_context.getResources().getColor(R.color.sub_green_button_text));
            setAllEnabled(true);
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // The listener goes on the action view, which is tagged with this cell
        _actionView.setTag(this);
        _actionView.setOnClickListener(l);
    }

    /**
     * Each cached child is set one by one, because setEnabled on a parent view does not cascade to
     * its children.
     */
    private void setAllEnabled(boolean enabled) {
        setEnabled(enabled);
        _rootView.setEnabled(enabled);
        _avatarView.setEnabled(enabled);
        _nameView.setEnabled(enabled);
        _phoneView.setEnabled(enabled);
        _typeView.setEnabled(enabled);
        _actionView.setEnabled(enabled);
    }
}
