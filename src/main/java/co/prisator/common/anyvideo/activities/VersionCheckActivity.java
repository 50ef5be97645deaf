/*
 * Shows an upgrade prompt on every resume when the launching intent carries an upgrade URL. A hard
 * message gets a single-action alert. Otherwise a soft message gets an OK / Not now choice.
 * Activities extending this class get the check through super.onResume().
 */
package co.prisator.common.anyvideo.activities;

import android.content.Intent;

import co.prisator.common.anyvideo.AppResources.ResString;
import co.prisator.common.anyvideo.dialogs.AlertDialogHelper;

public class VersionCheckActivity extends AnyVideoBaseActivity {
    @Override
    protected void onResume() {
        super.onResume();

        // Check if we have messages related to version checks that we need to display
        // and if we do, display them.
        Intent intent = getIntent();
        String softMessage = intent.getStringExtra("SOFT_UPGRADE_MESSAGE");
        String hardMessage = intent.getStringExtra("HARD_UPGRADE_MESSAGE");
        String url = intent.getStringExtra("UPGRADE_URL");
        // Nothing is shown without a URL, even when messages are present. When both messages are
        // set, the hard message takes priority.
        if (url != null) {
            if (hardMessage != null) {
                UpgradeListener upgradeListener = new UpgradeListener(this, url);
                AlertDialogHelper.showAlertWithAction(this, getString(ResString.activity_main_update_available),
                        hardMessage, upgradeListener);
            } else if (softMessage != null) {
                UpgradeOkListener upgradeListener = new UpgradeOkListener(this, url);
                UpgradeNotNowListener noThanksListener = new UpgradeNotNowListener(this);
                // The soft message is the dialog's only text, while the hard case also passes an
                // update-available title.
                AlertDialogHelper.showChoice(this, softMessage, getString(ResString.common_ok),
                        getString(ResString.common_not_now), upgradeListener, noThanksListener);
            }
        }
    }
}
