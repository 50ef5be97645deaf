/*
 * Checks a verification code with the user manager and reports the outcome, with a progress dialog
 * shown while the call runs. doInBackground calls verifyCode with the code and the autoverify
 * flag. It records the status and, when a user record comes back, whether the user is registered.
 * onPostExecute shows a success toast or an error alert carrying the autoverify flag and a stored
 * EVER_RECEIVED_VERIFY_CODE flag as extra details. It then always clears that stored flag.
 */
package co.prisator.common.marcopolo.ui.screens.signup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import co.prisator.common.errors.AccountError;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.UserRecord;
import co.prisator.hbmx.mp.VerifyRegistrationResponse;
import co.prisator.hbmx.mp.VerifyRegistrationStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;

public class SignupVerifyAsyncTask extends AsyncTask<Void, Void, Void> {

    private static final Logger Log = LoggerFactory.getLogger(SignupVerifyAsyncTask.class);

    protected final String _phone;
    protected final String _countryCode;
    protected VerifyRegistrationStatus _status;
    /**
     * Stays false when the response has no user record, so false means either not registered or no
     * record returned.
     */
    protected boolean _registered;
    final boolean _autoverify;
    private final FragmentActivity _activity;
    private final String _codeToVerify;
    private ProgressDialog _progressDialog;

    /**
     * The argument order is code, country code, phone, unlike SignupVerificationSendTask, which
     * takes the phone before the country code.
     */
    public SignupVerifyAsyncTask(FragmentActivity activity, String code, String countryCode, String phone, final boolean autoverify) {
        _activity = activity;
        _codeToVerify = code;
        _autoverify = autoverify;
        _phone = phone;
        _countryCode = countryCode;
    }

    @Override
    protected void onPreExecute() {
        String msg = _activity.getResources().getString(R.string.signup_verify_verifying);

        _progressDialog = ProgressDialog.show(_activity, "", msg, true);
        _progressDialog.setOwnerActivity(_activity);
        _progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The same _autoverify value is later reported in the error details.
        VerifyRegistrationResponse response = MPHbmx.getUserManager().verifyCode(_codeToVerify, _autoverify);
        _status = response.getStatus();

        UserRecord userRecord = response.getUserRecord();

        if (userRecord != null) {
            _registered = userRecord.getIsRegistered();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        _progressDialog.dismiss();

        final PlatformKeyValueStore store = PlatformKeyValueStore.getInstance();
        // Read before branching so the error details show the value as it was before this task
        // resets it at the end.
        final boolean everReceivedCode = store.getBoolean("EVER_RECEIVED_VERIFY_CODE");

        if (_status == VerifyRegistrationStatus.NO_ERROR) {
            String msg = _activity.getString(R.string.signup_verify_successful_msg);

            Toast.makeText(_activity, msg, Toast.LENGTH_LONG).show();
        } else {
            int title_id;
            int msg_id;
            boolean isAccountError = false;

            // Mismatch, expiry and retry limit are shown without an AccountError. Not-found,
            // network and any other status get one, and statuses without their own case reuse the
            // incorrect-code strings.
            switch (_status) {
                case CODE_NOT_FOUND:
                    title_id = R.string.signup_verify_code_not_found_error_title;
                    msg_id = R.string.signup_verify_code_not_found_error;
                    isAccountError = true;
                    break;
                case CODE_MISMATCH:
                    title_id = R.string.signup_verify_incorrect_code_error_title;
                    msg_id = R.string.signup_verify_incorrect_code_error;
                    break;
                case CODE_EXPIRED:
                    title_id = R.string.signup_verify_code_expired_error_title;
                    msg_id = R.string.signup_verify_code_expired_error;
                    break;
                case CODE_RETRY_LIMIT:
                    title_id = R.string.signup_verify_too_many_retries_error_title;
                    msg_id = R.string.signup_verify_too_many_retries_error;
                    break;
                case NETWORK_ERROR:
                    title_id = R.string.signup_no_connection_error_title;
                    msg_id = R.string.signup_no_connection_error;
                    isAccountError = true;
                    break;
                default:
                    title_id = R.string.signup_verify_incorrect_code_error_title;
                    msg_id = R.string.signup_verify_incorrect_code_error;
                    isAccountError = true;
            }

            String errorTitle = _activity.getString(title_id);
            String errorMessage = _activity.getString(msg_id);
            AccountError accountError = null;
            if (isAccountError) {
                accountError = new AccountError(errorMessage);
            }


            // The anonymous HashMap subclass fills itself in its initializer with two entries
            // whose values are "true" or "false", one for each flag.
            DialogBuilder.showErrorAlert(accountError, errorTitle, errorMessage, null, null, new HashMap<String, String>(){{
                put("Autoverify", Boolean.toString(_autoverify));
                put("Received Code", Boolean.toString(everReceivedCode));
            }});

        }

        // Cleared after every verification, success or failure, so the next attempt reads false
        // unless the flag is set again in between.
        store.setBoolean("EVER_RECEIVED_VERIFY_CODE", false);
    }
}
