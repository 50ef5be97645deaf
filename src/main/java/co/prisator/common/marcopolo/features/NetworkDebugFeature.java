/*
 * Debug feature that opens NetworkDebugActivity from whichever activity is current when the
 * feature is invoked.
 */
package co.prisator.common.marcopolo.features;

import android.app.Activity;
import android.content.Intent;

import co.prisator.common.marcopolo.ui.screens.debug.NetworkDebugActivity;
import co.prisator.common.ui.screens.base.FlowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkDebugFeature implements FlowManager.Feature {

    private static final Logger Log = LoggerFactory.getLogger(NetworkDebugFeature.class);

    @Override
    public String getName() {
        return "Network Debug";
    }

    @Override
    public void invoke(Activity currentActivity) {
        // The passed activity serves as context, so the new screen joins its task and needs no
        // NEW_TASK flag.
        currentActivity.startActivity(new Intent(currentActivity, NetworkDebugActivity.class));
    }
}
