/*
 * Developer signup menu that offers five options in a single-choice dialog and acts on the text of
 * the chosen entry. Two options register a test user in the background, reapplying any current
 * experiment override and optionally looking up an inviter by phone. Two options hand an intent
 * for a configuration screen to the subclass through onConfigurationScreenSelected, and the last
 * runs the test SMS feature. The subclass learns the outcome of registration through
 * onUserAuthenticated, which is called on the main thread.
 */
package co.prisator.common.marcopolo.ui.screens.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.features.TestClientSmsFeature;
import co.prisator.common.marcopolo.ui.screens.debug.ExperimentConfigActivity;
import co.prisator.common.marcopolo.ui.screens.debug.FeatureFlagActivity;
import co.prisator.common.models.User;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.PhoneUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.mp.CompleteRegistrationStatus;
import co.prisator.hbmx.mp.ExperimentOverride;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SignupDevOverrideTask {
    final FragmentActivity _activity;
    /**
     * The order here is the order shown in the dialog, and the click handler matches these exact
     * strings, so renaming one means changing both places.
     */
    List<String> _optionNames = new ArrayList<>();
    ProgressDialog _progressDialog;
    /**
     * Written by the background task in createTestUser and read afterwards on the main thread. It
     * is never cleared between calls.
     */
    User _inviter;
    static final Logger Log = LoggerFactory.getLogger(SignupDevOverrideTask.class);

    public abstract void onConfigurationScreenSelected(Intent intent);

    public SignupDevOverrideTask(FragmentActivity activity) {
        this._activity = activity;
        this._optionNames.add("New test user");
        this._optionNames.add("Invited user");
        this._optionNames.add("Feature flag configuration");
        this._optionNames.add("Experiment selection");
        this._optionNames.add("Test Client SMS");
    }

    public void selectOverride() {
        this.presentOptionDialog();
    }

    void presentOptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this._activity);
        builder.setTitle("A/B Testing Options");
        ArrayAdapter adapter = new ArrayAdapter(this._activity, android.R.layout.simple_list_item_single_choice, this._optionNames);
        // -1 leaves no item preselected, and which indexes into _optionNames.
        builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Reads the active experiment override so a new test user keeps the same
                // experiment and cohort; both values are null when no override exists.
                ExperimentOverride experimentOverride = MPHbmx.experimentManager().getExperimentOverride();
                final String experiment;
                if(experimentOverride != null) {
                    experiment = experimentOverride.getExperiment();
                } else {
                    experiment = null;
                }

                final String cohort;
                if(experimentOverride != null) {
                    cohort = experimentOverride.getCohort();
                } else {
                    cohort = null;
                }

                Intent intent;
                if(SignupDevOverrideTask.this._optionNames.get(which).equals("Invited user")) {
                    AlertDialog.Builder inviterBuilder = new AlertDialog.Builder(SignupDevOverrideTask.this._activity);
                    inviterBuilder.setTitle("Inviter Phone #");
                    final EditText input = new EditText(SignupDevOverrideTask.this._activity);
                    // Delays the keyboard by 100 ms so it opens after the EditText is inside the
                    // shown dialog.
                    ActivityUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ActivityUtils.showKeyboard(input);
                        }
                    }, 100L);
                    inviterBuilder.setMessage("Enter phone number of inviter");
                    inviterBuilder.setView(input);
                    // Only the OK button leads to user creation; closing the dialog any other way
                    // creates no user.
                    inviterBuilder.setPositiveButton(R.string.ok_all_caps, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface inviterDialog, int inviterWhich) {
                            String inviterPhone = input.getText().toString();
                            SignupDevOverrideTask.this.createTestUser(experiment, cohort, inviterPhone);
                        }
                    });
                    inviterBuilder.show();
                } else if(SignupDevOverrideTask.this._optionNames.get(which).equals("New test user")) {
                    SignupDevOverrideTask.this.createTestUser(experiment, cohort, null);
                } else if(SignupDevOverrideTask.this._optionNames.get(which).equals("Feature flag configuration")) {
                    intent = new Intent(SignupDevOverrideTask.this._activity, FeatureFlagActivity.class);
                    SignupDevOverrideTask.this.onConfigurationScreenSelected(intent);
                } else if(SignupDevOverrideTask.this._optionNames.get(which).equals("Experiment selection")) {
                    intent = new Intent(SignupDevOverrideTask.this._activity, ExperimentConfigActivity.class);
                    SignupDevOverrideTask.this.onConfigurationScreenSelected(intent);
                } else if(SignupDevOverrideTask.this._optionNames.get(which).equals("Test Client SMS")) {
                    TestClientSmsFeature feature = new TestClientSmsFeature();
                    feature.invoke(SignupDevOverrideTask.this._activity);
                } else {
                    // Reached only if an entry is added to _optionNames without a matching branch
                    // here.
                    DevUtils.Assert(false, "Unknown option");
                }

            }
        });
        builder.show();
    }

    public abstract void onUserAuthenticated(boolean authenticated);

    /**
     * Shows a progress dialog, runs the experiment override, inviter lookup and registration as a
     * task, then reports the result on the main thread.
     */
    final void createTestUser(final String experiment, final String cohort, final String inviterPhone) {
        this._progressDialog = new ProgressDialog(this._activity);
        this._progressDialog.setMessage(this._activity.getString(R.string.signup_creating_test_user));
        this._progressDialog.show();
        Task<CompleteRegistrationStatus> task = new Task<CompleteRegistrationStatus>() {
            @Override
            public CompleteRegistrationStatus access() {
                // The override is set only when an experiment was read, and cohort is passed as it
                // is, even when null.
                if(experiment != null) {
                    MPHbmx.experimentManager().setExperimentOverride(new ExperimentOverride(experiment, cohort));
                }

                String normalizedPhone = null;
                if(inviterPhone != null) {
                    // A number that cannot be normalized leaves normalizedPhone null, so
                    // registration goes ahead with no inviter.
                    normalizedPhone = PhoneUtils.getNormalizedNumber(inviterPhone);
                    if(normalizedPhone != null) {
                        // A match here is what later lets the user be marked as invited.
                        SignupDevOverrideTask.this._inviter = User.queryByPhone(normalizedPhone).get();
                    }
                }

                // Registers the test user, passing the normalized inviter phone or null.
                return MPHbmx.getUserManager().registerAsTestUser(normalizedPhone).getStatus();
            }
        };
        task.submit().completeOnMain(new TaskResult<CompleteRegistrationStatus>() {
            @Override
            public void onResult(CompleteRegistrationStatus status) {
                SignupDevOverrideTask.this._progressDialog.dismiss();
                // Any status other than NO_ERROR reports failure through
                // onUserAuthenticated(false).
                if(status != CompleteRegistrationStatus.NO_ERROR) {
                    SignupDevOverrideTask.Log.error("Error creating authenticated user");
                    DialogBuilder.showAlert("Error", "Error creating test user");
                    SignupDevOverrideTask.this.onUserAuthenticated(false);
                } else if(inviterPhone != null && SignupDevOverrideTask.this._inviter == null) {
                    DialogBuilder.showConfirm("Couldn\'t find the inviting user as a device contact.", "Continue with non-invited user", (String)null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SignupDevOverrideTask.this.onUserAuthenticated(true);
                        }
                    });
                } else {
                    // Reached on every successful registration that is not the unmatched-inviter
                    // case, which includes "New test user" with no inviter phone: only a user
                    // whose inviter was found is marked as invited.
                    if(SignupDevOverrideTask.this._inviter != null) {
                        Preferences.getInstance().setBoolean("USER_INVITED", true);
                    }
                    SignupDevOverrideTask.this.onUserAuthenticated(true);
                }

            }
        });
    }
}
