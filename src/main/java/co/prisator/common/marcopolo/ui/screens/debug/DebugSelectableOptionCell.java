/*
 * A row with an option name and a checkbox, used for the experiment cohort list, where the row's
 * selected state drives the checkbox.
 */
package co.prisator.common.marcopolo.ui.screens.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DebugSelectableOptionCell extends RelativeLayout {
    private static final Logger Log = LoggerFactory.getLogger(DebugDetailCell.class);
    private final TextView _nameView;
    private final CheckBox _checkbox;

    DebugSelectableOptionCell(final Context context) {
        super(context);

        final LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.debug_feature_flag_cell, this, true);
        _nameView = (TextView) findViewById(R.id.debug_feature_flag_cell_name);
        _checkbox = (CheckBox) findViewById(R.id.debug_feature_flag_cell_checkbox);

    }

    void setOptionName(String name) {
        _nameView.setText(name);
    }

    /**
     * Keeps the checkbox in step with the row: selecting the row both selects and checks the box,
     * and clearing it unchecks it, so callers only set the row's selection.
     */
    @Override
    public void setSelected(final boolean selected) {
        super.setSelected(selected);
        _checkbox.setSelected(selected);
        _checkbox.setChecked(selected);
    }
}
