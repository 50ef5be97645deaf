/*
 * Checks the running build against server-published version lists and opens an upgrade screen when
 * needed. checkVersion must start on the main thread. For the app type "mpk" it first shows a
 * confirm dialog that can open another package's store listing. It then always submits a Task that
 * fetches the versions object without authentication and compares the environment's version name
 * against its supportedVersions and currentVersions arrays. When a prompt is due, it starts
 * VersionCheckActivity from the current activity with the upgrade URL and one message, and
 * _softVersionChecked, kept on this instance, limits the soft prompt to once.
 */
package co.prisator.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.common.ui.screens.versionCheck.VersionCheckActivity;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.tasks.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionManager {

    static final Logger Log = LoggerFactory.getLogger(VersionManager.class);
    /**
     * Set true after the first parsed, non-empty version response, whether or not a prompt was
     * shown; later checks then skip the soft prompt but can still raise the hard one.
     */
    boolean _softVersionChecked;

    public void checkVersion() {
        // see if we are running MPK, and if so, prompt users to switch to the MP app
        DevUtils.AssertMainThread();

        // No return follows the dialog, so the version check below runs in this app type too.
        if (CommonApplication.getEnvironment().getAppType().equals("mpk")) {
            Log.info("Showing dialog for MPK redirect to MP");
            final Resources resources = CommonApplication.getInstance().getResources();
            DialogBuilder.showConfirm(resources.getString(R.string.switch_to_mp_title),
                    resources.getString(R.string.switch_to_mp_message),
                    resources.getString(R.string.switch_to_mp_ok),
                    resources.getString(R.string.switch_to_mp_not_now),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                                final int which) {
                            // The activity is looked up at click time, so the store page opens
                            // over whichever activity is in front then; with none, the click only
                            // logs.
                            Activity activity = CommonApplication.getInstance().getCurrentActivity();
                            if (activity != null) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=co.prisator.marcopolo")));
                            } else {
                                Log.warn("Failed to get current activity");
                            }
                        }
                    }, null, null, true);
        }

        Log.info("check version - soft checked " + _softVersionChecked);
        new Task<Void>() {
            @Override
            public Void access() {
                boolean soft = false;
                boolean hard = false;

                // The path is the environment's versions object name under meta/, and the call
                // runs synchronously inside the task.
                final String getVersionUrl = "meta/" + CommonApplication.getEnvironment().getVersionsObjectName();
                RestApiCall call = new RestApiCall(
                    RestApiCall.Method.GET, getVersionUrl,
                    RestApiCall.AuthMode.NOT_AUTHENTICATED
                );
                final RestApiCall.Response response = call.executeSynchronous();

                // A connection failure ends the check with no prompt and leaves
                // _softVersionChecked unchanged, so a later call can still show the soft prompt.
                if (response.getConnectionErrorCode() != ConnectionErrorCode.SUCCESS) {
                    Log.warn("Failed to get version data: error - " + response.getApiErrorCode());
                    return null;
                }

                try {
                    final JSONArray dataArray = response.bodyAsJSONArray();
                    // Only the first element is read, and an empty array ends the check silently;
                    // a missing key makes getString or getJSONArray throw JSONException, which
                    // skips any prompt.
                    if(dataArray.length() > 0) {
                        final JSONObject data = dataArray.getJSONObject(0);
                        final String softUpgradeMessage = data.getString("softMessage");
                        final String hardUpgradeMessage = data.getString("hardMessage");
                        String upgradeUrl;

                        // Without upgradeURL, the store listing of the environment's production
                        // package is used.
                        if(data.has("upgradeURL")) {
                            upgradeUrl = data.getString("upgradeURL");
                        }
                        else {
                            upgradeUrl = "market://details?id=" + CommonApplication.getEnvironment().getProductionPackage();
                        }

                        final String myVersion = CommonApplication.getEnvironment().getVersionName();
                        final JSONArray supportedVersions = data.getJSONArray("supportedVersions");
                        boolean supportedFound = false;
                        // Entries are compared with equals against the version string, so a
                        // non-string entry such as a JSON number never matches.
                        for(int i=0; i<supportedVersions.length(); i++) {
                            if(supportedVersions.get(i).equals(myVersion)) {
                                supportedFound = true;
                                break;
                            }
                        }

                        final JSONArray currentVersions = data.getJSONArray("currentVersions");
                        boolean currentFound = false;
                        for(int i=0; i<currentVersions.length(); i++) {
                            if(currentVersions.get(i).equals(myVersion)) {
                                currentFound = true;
                                break;
                            }
                        }

                        // Hard wins over soft, and a null or unsupported version always prompts.
                        // Example: version "2.1" with supported ["2.0","2.1"] and current ["2.2"]
                        // is supported but not current, so the first check sets soft and later
                        // checks on this instance set neither.
                        if(myVersion == null || !supportedFound) {
                            hard = true;
                        }
                        else {
                            soft = !currentFound && !_softVersionChecked;
                        }

                        _softVersionChecked = true;

                        if(soft || hard) {
                            Intent versionCheckIntent = new Intent(CommonApplication.getInstance(), VersionCheckActivity.class);
                            versionCheckIntent.putExtra("UPGRADE_URL", upgradeUrl);

                            // Only one message extra is attached, the soft one for a soft prompt
                            // and the hard one otherwise.
                            if(soft) {
                                versionCheckIntent.putExtra("SOFT_UPGRADE_MESSAGE", softUpgradeMessage);
                            }
                            else {
                                versionCheckIntent.putExtra("HARD_UPGRADE_MESSAGE", hardUpgradeMessage);
                            }

                            // With no current activity the prompt is dropped, yet
                            // _softVersionChecked is already true, so the soft prompt is not
                            // retried.
                            Activity activity = CommonApplication.getInstance().getCurrentActivity();
                            if (activity != null) {
                                activity.startActivity(versionCheckIntent);
                            } else {
                                Log.warn("Failed to get current activity");
                            }
                        }

                    }
                } catch (JSONException e) {
                    // All JSON reads happen before _softVersionChecked is set, so after a parse
                    // failure the next call repeats the soft check.
                    Log.warn("Failed to get version data, failed parse of json", e);
                }

                return null;
            }
        }.submit();
    }
}
