/*
 * Header row for the registered-users section: it inflates its layout, fills the text view with a
 * formatted string that has the environment's app name inserted, and exposes the action text view
 * so the owner can attach click handling.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddContactsRegisteredHeaderCell extends FrameLayout {

    private static final Logger Log = LoggerFactory.getLogger(AddContactsRegisteredHeaderCell.class);

    private final TextView _actionView;

    public AddContactsRegisteredHeaderCell(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.add_contacts_registered_header_cell, this, true);

        _actionView = (TextView) findViewById(R.id.add_contacts_registered_header_cell_action);

        TextView text = (TextView) findViewById(R.id.add_contacts_registered_header_cell_text);
        // The app name is read once at construction, so a header keeps the name it was built with.
        CharSequence string = context.getString(
                R.string.add_contacts_registered_header,
                CommonApplication.getEnvironment().getAppName());
        text.setText(string);
    }

    public TextView getActionView() {
        return _actionView;
    }
}
