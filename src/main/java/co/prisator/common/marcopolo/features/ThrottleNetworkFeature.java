/*
 * Developer menu action that shows a single-choice dialog of every TransmissionSpeed, with the
 * flow's current throttle preselected. Picking an item stores it in the app flow and applies it to
 * the transmission manager.
 */
package co.prisator.common.marcopolo.features;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.hbmx.mp.TransmissionSpeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrottleNetworkFeature implements FlowManager.Feature {
    private static final Logger log = LoggerFactory.getLogger(ThrottleNetworkFeature.class);

    @Override
    public String getName() {
        return "Throttle Network";
    }

    @Override
    public void invoke(Activity currentActivity) {
        // Prompt with throttle choices.
        final TransmissionSpeed selected = CommonApplication.getInstance().getFlow().getNetworkThrottle();
        final AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
        builder.setTitle("Network Throttle");
        final ArrayAdapter<TransmissionSpeed> adapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_list_item_single_choice, TransmissionSpeed.values());
        TransmissionSpeed[] values = TransmissionSpeed.values();
        // Starts at -1 and is incremented before each compare, so a match on the second value
        // gives 1. With no match it ends at the last index, and with no values it stays -1, so
        // nothing is preselected.
        int selectedIndex = -1;
        for (TransmissionSpeed s : values) {
            selectedIndex++;
            if (selected == s) {
                break;
            }
        }
        builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the adapter position, and the adapter was built in the same values()
                // order, so indexing values() gives the tapped speed. The flow and the
                // transmission manager are both updated so they agree.
                TransmissionSpeed selected = TransmissionSpeed.values()[which];
                CommonApplication.getInstance().getFlow().setNetworkThrottle(selected);
                MPHbmx.getTransmissionManager().setTransmissionThrottle(selected);
            }
        });
        builder.show();
    }
}
