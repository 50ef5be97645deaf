/*
 * Shows an upgrade prompt built from intent extras each time the activity resumes. Nothing is
 * shown unless UPGRADE_URL is present. A hard-upgrade message wins over a soft one, and its only
 * action opens the URL, sets RESULT_OK and finishes. A soft upgrade lets the user accept in the
 * same way, or choose "not now", which sets RESULT_CANCELED and finishes. Because the work runs in
 * onResume, the dialog is shown again whenever the activity comes back to the foreground before it
 * has finished.
 */
package co.prisator.common.ui.screens.versionCheck;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import co.prisator.common.R;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.ui.widgets.DialogBuilder;

public class VersionCheckActivity extends BaseActionBarActivity {
    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        String softUpgradeMessage = intent.getStringExtra("SOFT_UPGRADE_MESSAGE");
        String hardUpgradeMessage = intent.getStringExtra("HARD_UPGRADE_MESSAGE");
        final String upgradeUrl = intent.getStringExtra("UPGRADE_URL");

        // Without a URL neither dialog appears and the activity stays open.
        if (upgradeUrl != null) {
            // The hard message is checked first, so when both messages are present the soft one is
            // ignored.
            if (hardUpgradeMessage != null) {
                // Hard upgrade
                DialogBuilder.showAlert(null,
                                        getString(R.string.version_check_update_available),
                                        hardUpgradeMessage,
                                        "OK",
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // ACTION_VIEW with the URL lets the system pick an
                                                // app to open it. The result is set before finish so
                                                // the caller receives it.
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
                                                setResult(RESULT_OK);
                                                finish();
                                            }
                                        },
                                        null,
                                        null,
                                        null);
            } else if (softUpgradeMessage != null) {
                // Soft upgrade
                DialogBuilder.showConfirm(softUpgradeMessage,
                                          getString(R.string.ok_all_caps),
                                          getString(R.string.not_now_all_caps),
                                          new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl)));
                                                  setResult(RESULT_OK);
                                                  finish();
                                              }
                                          },
                                          new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                  // Declining still finishes, and it reports
                                                  // RESULT_CANCELED so the caller can continue without
                                                  // upgrading.
                                                  setResult(RESULT_CANCELED);
                                                  finish();
                                              }
                                          });
            }
        }
    }
}
