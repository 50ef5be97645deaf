/*
 * Debug feature that asks for confirmation, then clears the home screen configuration and deletes
 * the current user through the HBMX user manager on a background task. Nothing is shown when the
 * deletion finishes.
 */
package co.prisator.common.marcopolo.features;

import android.app.Activity;
import android.content.DialogInterface;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.ui.screens.home.HomeActivity;
import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.tasks.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteUserFeature implements FlowManager.Feature {
    static final Logger Log = LoggerFactory.getLogger(DeleteUserFeature.class);

    @Override
    public String getName() {
        return "Delete User";
    }

    @Override
    public void invoke(Activity currentActivity) {
        DialogBuilder.showConfirm("O rly? Delete user?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset the home screen configuration before deleting the user
                        Activity ca = CommonApplication.getInstance().getCurrentActivity();

                        // The configuration is reset only when the home screen is in front; any
                        // other activity is left as it is.
                        if (ca instanceof HomeActivity) {
                            ((HomeActivity)ca).configuration.set(HomeActivity.Configuration.NONE);
                        }

                        // The Task has no result handler, so a failed deletion is not shown to the
                        // user.
                        new Task<Void>() {
                            @Override
                            public Void access() {
                                PlatformKeyValueStore prefs = PlatformKeyValueStore.getInstance();
                                Log.warn("Deleting phone #", prefs.getString("PHONE_NUMBER"));
                                MPHbmx.getUserManager().deleteUser();
                                return null;
                            }
                        }.submit();
                    }
                });
    }
}
