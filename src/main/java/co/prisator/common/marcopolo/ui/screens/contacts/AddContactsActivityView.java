/*
 * Builds the content view of the add-contacts screen. The constructor first sets up the hosting
 * activity's support action bar: its title, a solid background, and showing the bar and its back
 * control. It then inflates the layout into this frame and looks up the user list and the
 * invite-via row with its five messenger views. The getters only hand out those cached views, so
 * callers attach behaviour to them after construction.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import co.prisator.common.marcopolo.R;
import co.prisator.common.utils.ActivityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private, so only classes in this package can create or hold this view.
 */
class AddContactsActivityView extends FrameLayout {

    private static final Logger Log = LoggerFactory.getLogger(AddContactsActivityView.class);

    private final AddContactsUserListView _usersList;
    private final View _inviteVia;
    private final MessengerView _inviteViaFbm;
    private final MessengerView _inviteViaWhatsApp;
    private final MessengerView _inviteViaGmail;
    private final MessengerView _inviteViaHangouts;
    private final MessengerView _inviteViaKik;

    /**
     * Needs the activity to have a support action bar, because the result of getSupportActionBar
     * is dereferenced without a check.
     */
    AddContactsActivityView(AddContactsActivity activity) {
        super(activity);

        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.add_contacts_title);

        Resources res = getResources();
        actionBar.setBackgroundDrawable(res.getDrawable(R.drawable.bg_action_bar_solid));
        ActivityUtils.setActionBarVisible(activity, true);
        ActivityUtils.setBackVisible(activity, true);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated tree to this frame, so the findViewById calls below
        // search it; any id the layout lacks yields null, which the casts pass through unchanged.
        inflater.inflate(R.layout.add_contacts_activity_view, this, true);

        _usersList = (AddContactsUserListView) findViewById(R.id.add_contacts_activity_users_list);
        _inviteVia = findViewById(R.id.add_contacts_activity_invite_via);
        _inviteViaFbm = (MessengerView) findViewById(R.id.add_contacts_activity_invite_via_fbm);
        _inviteViaWhatsApp = (MessengerView) findViewById(R.id.add_contacts_activity_invite_via_whatsapp);
        _inviteViaGmail = (MessengerView) findViewById(R.id.add_contacts_activity_invite_via_gmail);
        _inviteViaHangouts = (MessengerView) findViewById(R.id.add_contacts_activity_invite_via_hangouts);
        _inviteViaKik = (MessengerView) findViewById(R.id.add_contacts_activity_invite_via_kik);
    }

    AddContactsUserListView getUsersList() {
        return _usersList;
    }

    /**
     * Returns the container of the invite options rather than one messenger view, so the whole row
     * can be shown or hidden at once.
     */
    View getInviteViaContainer() {
        return _inviteVia;
    }

    MessengerView getInviteViaFbm() {
        return _inviteViaFbm;
    }

    MessengerView getInviteViaWhatsApp() {
        return _inviteViaWhatsApp;
    }

    MessengerView getInviteViaGmail() {
        return _inviteViaGmail;
    }

    MessengerView getInviteViaHangouts() {
        return _inviteViaHangouts;
    }

    MessengerView getInviteViaKik() {
        return _inviteViaKik;
    }
}
