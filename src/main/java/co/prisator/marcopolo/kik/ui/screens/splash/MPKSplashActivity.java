/*
 * Chooses where the splash screen leads, based on the current user. A registered user goes to the
 * flow's home activity with the incoming data string. A user who is not registered but has a
 * stored AVK_USER_ID first sees a migration alert and then goes to signup. Anyone else goes
 * straight to signup, and every signup path passes null data.
 */
package co.prisator.marcopolo.kik.ui.screens.splash;

import android.content.DialogInterface;

import co.prisator.anyvideo.kik.R;
import co.prisator.common.marcopolo.ui.screens.splash.SplashActivity;
import co.prisator.common.models.User;
import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.hbmx.PlatformKeyValueStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPKSplashActivity extends SplashActivity {
    private static final Logger Log = LoggerFactory.getLogger(MPKSplashActivity.class);

    @Override
    protected int getAppIconResource() {
        return R.drawable.ic_appicon196;
    }

    @Override
    protected void startHomeActivity(final String dataString) {
        final PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();
        final FlowManager flow = getFlow();
        final User currentUser = User.currentUser();
        // A null user and an existing but unregistered user both fall through to the checks below.
        if (currentUser != null && currentUser.isRegistered()) {
            finishSplash(flow.getHomeActivity(), dataString);
        } else if (store.getString("AVK_USER_ID") != null) {
            // Do announcement and redirect to signup activity
            DialogBuilder.showErrorAlert(null,
                    getString(R.string.splash_kik_migration_title),
                    getString(R.string.splash_kik_migration_message),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // finishSplash runs only from the dialog's button, so the splash stays
                            // until the alert is answered. The incoming data string is dropped on
                            // this path.
                            finishSplash(flow.getSignupActivity(), null);
                        }
                    });
        } else {
            finishSplash(flow.getSignupActivity(), null);
        }
    }
}
