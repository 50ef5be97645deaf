/*
 * A list row that shows a feature's name and keeps the feature itself, so a click handler can read
 * it back through getAction and invoke it. The constructor inflates the row's layout into itself
 * and finds the name view, so setAction can be called on any constructed cell.
 */
package co.prisator.common.marcopolo.ui.screens.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.ui.screens.base.FlowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DebugActionCell extends RelativeLayout {
    private static final Logger Log = LoggerFactory.getLogger(DebugDetailCell.class);
    private final Context _context;
    private final TextView _nameView;
    private FlowManager.Feature _action;

    DebugActionCell(final Context context) {
        super(context);

        _context = context;

        final LayoutInflater layoutInflater =
            (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.debug_action_cell, this, true);
        _nameView = (TextView) findViewById(R.id.debug_action_cell_name);

    }

    /**
     * Stores the feature and shows its name; the feature must not be null, since getName is called
     * on it.
     */
    void setAction(FlowManager.Feature action) {
        _action = action;
        _nameView.setText(action.getName());
    }

    FlowManager.Feature getAction() {
        return _action;
    }
}
