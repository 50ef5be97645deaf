/*
 * Debug feature that moves the current user's timeline back two days. Each invited user's invite
 * send time and the user manager's signup date are reduced by 86400 * 2 = 172800 seconds. The work
 * runs in a Task off the main thread, and the outcome is shown in an alert on the main thread.
 */
package co.prisator.common.marcopolo.features;

import android.app.Activity;

import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgeUserBy2DaysFeature implements FlowManager.Feature {

    private static final Logger Log = LoggerFactory.getLogger(AgeUserBy2DaysFeature.class);

    @Override
    public String getName() {
        return "Age User By 2 Days";
    }

    @Override
    public void invoke(Activity currentActivity) {
        new Task<Boolean>(){
            @Override
            public Boolean access() {
                for (User u : User.queryInvitedUsers().get()) {
                    // Users with no recorded send time (0 or less) are skipped, so they are not
                    // pushed negative.
                    if (u.getInviteSentAtSec() > 0) {
                        u.setInviteSentAtSec(u.getInviteSentAtSec() - 86400 * 2);
                        u.update();
                    }
                }

                long signupDateSec = User.currentUser().getSignupDateSec();
                // The alert reports only this signup date update; the invite updates above are not
                // checked.
                return MPHbmx.getUserManager().setSignupDate(signupDateSec - 86400 * 2);
            }
        }.submit().completeOnMain(new TaskResult<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                DialogBuilder.showAlert("Age User", success ? "Success" : "Failed");
            }
        });
    }
}
