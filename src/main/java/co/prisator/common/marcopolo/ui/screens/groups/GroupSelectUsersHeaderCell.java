package co.prisator.common.marcopolo.ui.screens.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;

import org.c.c_2;
import org.c.d_2;

/**
 * Section header row for the picker list; the caller sets its text through getTextView.
 */
public class GroupSelectUsersHeaderCell extends FrameLayout {
    private static final c_2 Log = d_2.a(GroupSelectUsersHeaderCell.class);
    private final TextView _textView;

    public GroupSelectUsersHeaderCell(Context context) {
        super(context);
        ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.group_select_users_header_cell, this, true);
        this._textView = (TextView) findViewById(R.id.group_select_users_header_cell_text);
    }

    public TextView getTextView() {
        return this._textView;
    }
}
