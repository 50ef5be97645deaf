/*
 * A row view that inflates its layout into itself and shows a debug label and its value in two
 * text views, filled from a DebugActivity.DebugDetail by setDebugDetail.
 */
package co.prisator.common.marcopolo.ui.screens.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DebugDetailCell extends RelativeLayout {
    private static final Logger Log = LoggerFactory.getLogger(DebugDetailCell.class);
    private final TextView _nameView;
    private final TextView _valueView;

    DebugDetailCell(final Context context) {
        super(context);

        final LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.debug_detail_cell, this, true);
        _nameView = (TextView) findViewById(R.id.debug_detail_cell_name);
        _valueView = (TextView) findViewById(R.id.debug_detail_cell_value);

    }

    /**
     * The detail must not be null; its name and value are shown as given.
     */
    void setDebugDetail(DebugActivity.DebugDetail debugDetail) {
        _nameView.setText(debugDetail.name);
        _valueView.setText(debugDetail.value);
    }
}
