/*
 * Collects the user's first name, last name and email as the last signup step and submits them to
 * complete registration. onCreate fills the three fields from an asynchronous device-user lookup,
 * falls back to device accounts for the email, and focuses a blank field. The Done handler
 * requires both names to be non-blank and capitalizes them. It asks the user to confirm a
 * non-empty email, then calls finishSignup. finishSignup runs completeRegistration in a Task
 * behind a progress dialog. On success the activity finishes with RESULT_OK; otherwise the
 * response status picks the error title and message to show.
 */
package co.prisator.common.marcopolo.ui.screens.signup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import co.prisator.common.errors.AccountError;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.ShowKeyboardOnFocusListener;
import co.prisator.common.utils.StringUtils;
import co.prisator.common.utils.UserUtils;
import co.prisator.hbmx.mp.CompleteRegistrationResponse;
import co.prisator.hbmx.mp.CompleteRegistrationStatus;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignupUserInfoActivity extends BaseActionBarActivity {

    private static final Logger Log = LoggerFactory.getLogger(SignupUserInfoActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setActionBarVisible(this, false);
        setContentView(R.layout.signup_user_info_activity);

        TextView emailEditText = (TextView)findViewById(R.id.signup_user_info_activity_email_edit_text);
        // Each field gets its own listener instance built from the activity window, so focus moves
        // made later by the lookup callback also pass through these listeners.
        emailEditText.setOnFocusChangeListener(new ShowKeyboardOnFocusListener(getWindow()));
        TextView lastNameEditText = (TextView)findViewById(R.id.signup_user_info_activity_last_name_edit_text);
        lastNameEditText.setOnFocusChangeListener(new ShowKeyboardOnFocusListener(getWindow()));
        TextView firstNameEditText = (TextView)findViewById(R.id.signup_user_info_activity_first_name_edit_text);
        firstNameEditText.setOnFocusChangeListener(new ShowKeyboardOnFocusListener(getWindow()));

        // The lookup result is read as first name in a, last name in b and email in c, and any of
        // the three may be null.
        UserUtils.queryDeviceUser(this).completeOnMain(new TaskResult<org.a.Triple<String, String, String>>() {
            @Override
            public void onResult(org.a.Triple<String, String, String> result) {
                // The callback can arrive after the activity is gone, so it returns before looking
                // up or changing any view.
                if (isActivityDestroyed()) return;

                String firstName = result.first;
                String lastName = result.second;
                String email = result.third;

                // Without a known email, fall back to the last e-mail-shaped account name on the device
                if (email == null) {
                    Account[] accounts = AccountManager.get(SignupUserInfoActivity.this)
                                                       .getAccounts();
                    // The loop never breaks, so with two matching accounts the second one wins;
                    // names that fail the pattern are skipped, and email stays null when none
                    // match.
                    for (Account account : accounts) {
                        if (Patterns.EMAIL_ADDRESS.matcher(account.name)
                                                  .matches()) {
                            email = account.name;
                        }
                    }
                }

                // The fields are looked up again by id inside the callback rather than taken from
                // the locals in onCreate.
                final TextView email_et = (TextView)findViewById(R.id.signup_user_info_activity_email_edit_text);
                final TextView last_name_et = (TextView)findViewById(R.id.signup_user_info_activity_last_name_edit_text);
                final TextView first_name_et = (TextView)findViewById(R.id.signup_user_info_activity_first_name_edit_text);
                // Each missing value overwrites focusField in the order email, last name, first
                // name, so the last blank one checked wins: with email and first name both null,
                // focus goes to first name. When all three are present, nothing is focused
                // explicitly.
                TextView focusField = null;
                if (email != null) {
                    email_et.setText(email);
                } else {
                    focusField = email_et;
                }
                if (lastName != null) {
                    last_name_et.setText(lastName);
                } else {
                    focusField = last_name_et;
                }
                if (firstName != null) {
                    first_name_et.setText(firstName);
                } else {
                    focusField = first_name_et;
                }

                if (focusField != null) {
                    focusField.requestFocus();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // setVisible(false) runs before super.onPause and setVisible(true) after super.onResume,
        // so the window stays hidden for the whole paused span.
        setVisible(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setVisible(true);
    }

    /**
     * Takes the clicked View, which it never reads. The profile-submit analytics event is logged
     * first, even when validation then fails.
     */
    public void handleDoneButtonClicked(View view) {
        MPCommonAnalytics.getInstance().profileSubmit();

        // Values are trimmed here, so the later trim() calls see already-trimmed text; a name made
        // only of spaces becomes empty and fails the check below.
        String firstNameValue = ((TextView)findViewById(R.id.signup_user_info_activity_first_name_edit_text)).getText()
                                                                                                              .toString()
                                                                                                              .trim();
        String lastNameValue = ((TextView)findViewById(R.id.signup_user_info_activity_last_name_edit_text)).getText()
                                                                                                           .toString()
                                                                                                           .trim();
        final String emailValue = ((TextView)findViewById(R.id.signup_user_info_activity_email_edit_text)).getText()
                                                                                                          .toString()
                                                                                                          .trim();

        // Both names must be non-empty, but the email may be empty. When either name is blank, an
        // error alert with no AccountError is shown and nothing is submitted.
        if (!firstNameValue.trim()
                           .isEmpty() && !lastNameValue.trim()
                                                       .isEmpty()) {
            // capitalize only the first letter
            final String firstName = StringUtils.capitalizeFirstLetter(firstNameValue);
            final String lastName = StringUtils.capitalizeFirstLetter(lastNameValue);

            // an empty email is submitted directly; a non-empty one is confirmed first
            if (emailValue.trim()
                          .isEmpty()) {
                finishSignup(firstName, lastName, emailValue);
            } else {
                // The confirmation text is formatted with the entered email. Only the affirmative
                // button has a listener that calls finishSignup; the negative button gets null, so
                // declining submits nothing and the form stays as it was.
                String title = getString(R.string.signup_user_info_confirm_email_msg, emailValue);
                DialogBuilder.showConfirm(title,
                                          getString(R.string.signup_user_info_confirm_email_ok),
                                          getString(R.string.no_all_caps),
                                          new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  finishSignup(firstName, lastName, emailValue);
                                              }
                                          }, null);
            }
        } else {
            DialogBuilder.showErrorAlert(null,
                                         getString(R.string.signup_user_info_invalid_name_error_title),
                                         getString(R.string.signup_user_info_invalid_name_error));
        }
    }

    /**
     * Shows an indeterminate progress dialog owned by this activity, runs completeRegistration
     * inside a Task, and handles the response through completeOnMain. The fourth argument to
     * completeRegistration is always null here, and an empty email string is passed as-is.
     */
    final void finishSignup(final String firstName, final String lastName, final String email) {
        final ProgressDialog dialog = ProgressDialog.show(this, "", getResources().getString(R.string.one_moment), true);
        dialog.setOwnerActivity(SignupUserInfoActivity.this);
        dialog.show();

        new Task<CompleteRegistrationResponse>() {
            @Override
            public CompleteRegistrationResponse access() {
                // The user manager's response carries the status that decides between finishing
                // and showing an error below.
                return MPHbmx.getUserManager().completeRegistration(firstName,
                                                                    lastName,
                                                                    email,
                                                                    null);
            }
        }.submit().completeOnMain(new TaskResult<CompleteRegistrationResponse>() {
            @Override
            public void onResult(CompleteRegistrationResponse result) {
                // A destroyed activity makes the callback return before the progress dialog is
                // dismissed or the status is read.
                if (isActivityDestroyed()) return;

                dialog.dismiss();
                CompleteRegistrationStatus status = result.getStatus();

                // NO_ERROR reports RESULT_OK to whichever screen started this activity for a
                // result, then closes it.
                if (status == CompleteRegistrationStatus.NO_ERROR) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    int titleId;
                    int msgId;
                    // Any status without its own case falls to the general error title and
                    // message.
                    switch (status) {
                        case NETWORK_ERROR:
                            titleId = R.string.signup_no_connection_error_title;
                            msgId = R.string.signup_no_connection_error;
                            break;
                        case USER_NOT_CREATED:
                            titleId = R.string.signup_user_info_user_not_created_error_title;
                            msgId = R.string.signup_user_info_user_not_created_error;
                            break;
                        case INVALID_EMAIL_ADDRESS:
                            titleId = R.string.signup_user_info_invalid_email_error_title;
                            msgId = R.string.signup_user_info_invalid_email_error;
                            break;
                        case PHONE_NUMBER_DOES_NOT_EXIST:
                            titleId = R.string.signup_user_info_phone_does_not_exist_error_title;
                            msgId = R.string.signup_user_info_phone_does_not_exist_error;
                            break;
                        default:
                            titleId = R.string.signup_user_info_general_error_title;
                            msgId = R.string.signup_general_error;
                            break;
                    }

                    String errorTitle = getString(titleId);
                    String errorMessage = getString(msgId);
                    // Every failure here passes an AccountError built from the message, whereas
                    // the verification tasks leave it null for some statuses.
                    AccountError accountError = new AccountError(errorMessage);

                    DialogBuilder.showErrorAlert(accountError, errorTitle, errorMessage);
                }
            }
        });
    }
}
