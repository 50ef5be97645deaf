/*
 * Debug feature that shows an exit alert and, when Exit is tapped, asks the HBMX user manager to
 * log out. The static logout method lets other callers show the same dialog with their own title
 * and message.
 */
package co.prisator.common.marcopolo.features;

import android.app.Activity;
import android.content.DialogInterface;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.common.ui.widgets.DialogBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutFeature implements FlowManager.Feature {

    private static final Logger Log = LoggerFactory.getLogger(LogoutFeature.class);

    @Override
    public String getName() {
        return "Logout";
    }

    @Override
    public void invoke(Activity currentActivity) {
        logout("Logout", "Shutting down app.  You'll be prompted to log in again next time you start.");
    }

    public static final void logout(String title, String message) {
        // The dialog is anchored to the current activity, so one must be in front when this is
        // called.
        DialogBuilder.showAlert(CommonApplication.getInstance().getCurrentActivity(),
                title,
                message,
                "Exit",
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Nothing else happens here; onLogout on MPCommonApplication, which ends
                        // the process, is a callback of the delegate set on the user manager in
                        // MPHbmx.initialize.
                        MPHbmx.getUserManager().logout();
                    }
                },
                null,
                null,
                null);
    }
}
