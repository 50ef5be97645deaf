/*
 * A header row for a list section; it inflates its own layout and hands out its one text view, so
 * the caller sets the label after creating it.
 */
package co.prisator.common.marcopolo.ui.screens.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupSelectUsersHeaderCell extends FrameLayout {
    private static final Logger Log = LoggerFactory.getLogger(GroupSelectUsersHeaderCell.class);
    private final TextView _textView;

    public GroupSelectUsersHeaderCell(Context context) {
        super(context);
        ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.group_select_users_header_cell, this, true);
        this._textView = (TextView) findViewById(R.id.group_select_users_header_cell_text);
    }

    /**
     * The cell holds no label of its own, and callers write the header text straight into this
     * view.
     */
    public TextView getTextView() {
        return this._textView;
    }
}
