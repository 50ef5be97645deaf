/*
 * Row view for a contact who is not registered. setUser shows the avatar, name, phone type,
 * formatted phone and a contact-quality score. The added flag switches the action's text and
 * colour and the enabled state of the whole row. A feature flag, read in the constructor and again
 * in setAllEnabled, decides whether the score is visible and whether it can be enabled. Clicks are
 * routed to the action view tagged with this cell, so a shared listener reaches the cell and its
 * user through getUser.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.models.User;
import co.prisator.common.ui.widgets.imageviews.UserImageCellView;
import co.prisator.common.utils.DevUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddContactsUnregisteredUserCell extends FrameLayout {

    private static final Logger Log = LoggerFactory.getLogger(AddContactsUnregisteredUserCell.class);

    private final Context _context;
    private final View _rootView;
    private final UserImageCellView _avatarView;
    private final TextView _nameView;
    private final TextView _typeView;
    private final TextView _phoneView;
    private final TextView _actionView;
    private final TextView _contactScoreView;

    private User _user;

    public AddContactsUnregisteredUserCell(final Context context) {
        super(context);
        _context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.add_contacts_unregistered_user_cell, this, true);

        _rootView = findViewById(R.id.add_contacts_unregistered_user_cell_root);
        _avatarView = (UserImageCellView) findViewById(R.id.add_contacts_unregistered_user_cell_avatar);
        _nameView = (TextView) findViewById(R.id.add_contacts_unregistered_user_cell_name);
        _typeView = (TextView) findViewById(R.id.add_contacts_unregistered_user_cell_type);
        _phoneView = (TextView) findViewById(R.id.add_contacts_unregistered_user_cell_phone);
        _actionView = (TextView) findViewById(R.id.add_contacts_unregistered_user_cell_action);
        _contactScoreView = (TextView) findViewById(R.id.add_contacts_unregistered_user_cell_contact_score);

        // INVISIBLE rather than GONE keeps the score's space in the layout, so the other views
        // stay in place. Visibility is set only here, so a later change to the flag leaves cells
        // already built as they were.
        if (!FeatureManager.showContactScores.get()) {
            _contactScoreView.setVisibility(View.INVISIBLE);
        }
        else {
            _contactScoreView.setVisibility(View.VISIBLE);
        }
    }

    User getUser() {
        DevUtils.AssertMainThread();
        return _user;
    }

    /**
     * Unlike the registered cell, the type and phone lines are never hidden here; user must be
     * non-null because its getters are called directly.
     */
    void setUser(User user, boolean added) {
        DevUtils.AssertMainThread();

        _user = user;

        _avatarView.setUser(user);
        _nameView.setText(user.getFullName());
        // Written on every call, whether or not the score is visible, so the text always matches
        // the current user.
        _contactScoreView.setText(String.valueOf(user.getContactQuality()));

        // When the type is null the text is cleared, so a reused cell shows no earlier value.
        String type = user.getPhoneType();
        if (type != null) {
            _typeView.setText(type.toLowerCase());
        } else {
            _typeView.setText("");
        }
        _phoneView.setText(user.getFormattedPhone());

        if (added) {
            _actionView.setText(R.string.add_contacts_unregistered_button_done);
            _actionView.setTextColor(_context.getResources().getColor(R.color.font_gray));
            setAllEnabled(false);
        } else {
            _actionView.setText(R.string.add_contacts_unregistered_button);
            _actionView.setTextColor(_context.getResources().getColor(R.color.sub_blue_button_text));
            setAllEnabled(true);
        }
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
        _phoneView.setEnabled(enabled);
        _typeView.setEnabled(enabled);
        _actionView.setEnabled(enabled);
        // The score view stays disabled whenever the row is disabled or scores are off; for
        // example, enabled true with the flag off still leaves it disabled.
        if(!enabled || !(FeatureManager.showContactScores.get())) {
            _contactScoreView.setEnabled(false);
        } else {
            _contactScoreView.setEnabled(true);
        }
    }
}
