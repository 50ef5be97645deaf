/*
 * Header row for the unregistered-contacts section: it inflates its layout and only exposes two
 * text views, a show-message view and an action view, leaving all text and click handling to the
 * owner.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddContactsUnregisteredHeaderCell extends FrameLayout {

    private static final Logger Log = LoggerFactory.getLogger(AddContactsUnregisteredHeaderCell.class);

    private final TextView _showMessageView;
    private final TextView _actionView;

    public AddContactsUnregisteredHeaderCell(final Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.add_contacts_unregistered_header_cell, this, true);

        // Both lookups rely on the layout defining these ids; a missing id makes the matching
        // getter return null.
        _showMessageView = (TextView) findViewById(R.id.add_contacts_unregistered_header_show_message);
        _actionView = (TextView) findViewById(R.id.add_contacts_unregistered_header_action);
    }

    public TextView getShowMessageView() {
        return _showMessageView;
    }

    public TextView getActionView() {
        return _actionView;
    }
}
