/*
 * Asks the user manager to start phone registration and send a verification code, with a progress
 * dialog shown around the call and an error alert for any failure status. AsyncTask runs
 * onPreExecute on the UI thread to show the dialog and doInBackground on a worker thread to call
 * startRegistrationForPhone. onPostExecute then runs back on the UI thread to dismiss the dialog
 * and report errors. The class is abstract, and its protected fields, including _status and
 * _verificationPrefix, are left for subclasses to read after the call returns.
 */
package co.prisator.common.marcopolo.ui.screens.signup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import co.prisator.common.errors.AccountError;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.hbmx.mp.RegistrationSendType;
import co.prisator.hbmx.mp.StartRegistrationResponse;
import co.prisator.hbmx.mp.StartRegistrationStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SignupVerificationSendTask extends AsyncTask<Void, Void, Void> {

    private static final Logger Log = LoggerFactory.getLogger(SignupVerificationSendTask.class);

    protected final String _phone;
    protected final String _countryCode;
    private final FragmentActivity _activity;
    /**
     * Passed unchanged to startRegistrationForPhone together with the phone and country code.
     */
    protected final RegistrationSendType _type;
    private ProgressDialog _progressDialog;
    /**
     * _status and _verificationPrefix are written on the worker thread in doInBackground and read
     * in onPostExecute, after AsyncTask has returned control to the UI thread.
     */
    protected StartRegistrationStatus _status;
    protected String _verificationPrefix;

    public SignupVerificationSendTask(FragmentActivity activity, String phone, String countryCode, RegistrationSendType type) {
        _activity = activity;
        _phone = phone;
        _countryCode = countryCode;
        _type = type;
    }

    @Override
    protected void onPreExecute() {
        String msg = _activity.getResources().getString(R.string.one_moment);
        _progressDialog = ProgressDialog.show(_activity, "", msg, true);
        // The dialog field is assigned only here and must be set before onPostExecute dismisses
        // it.
        _progressDialog.setOwnerActivity(_activity);
        _progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        StartRegistrationResponse response;
        response = MPHbmx.getUserManager().startRegistrationForPhone(_phone, _countryCode, _type);
        _status = response.getStatus();
        _verificationPrefix = response.getCodePrefix();
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        // The dialog is dismissed on every outcome, and NO_ERROR shows nothing further in this
        // method.
        _progressDialog.dismiss();
        if (_status != StartRegistrationStatus.NO_ERROR) {
            int title_id;
            int msg_id;
            // Only an invalid phone number and an exceeded code limit keep this false, so their
            // alert gets a null AccountError. Does-not-exist, network and any other status pass
            // one built from the message.
            boolean isAccountError = false;
            switch (_status) {
                case INVALID_PHONE_NUMBER:
                    title_id = R.string.signup_invalid_phone_number_error_title;
                    msg_id = R.string.signup_invalid_phone_number_error;
                    break;
                case CODE_GENERATION_LIMIT_EXCEEDED:
                    title_id = R.string.signup_too_many_codes_error_title;
                    msg_id = R.string.signup_too_many_codes_error;
                    break;
                case PHONE_NUMBER_DOES_NOT_EXIST:
                    title_id = R.string.signup_phone_does_not_exist_error_title;
                    msg_id = R.string.signup_phone_does_not_exist_error;
                    isAccountError = true;
                    break;
                case NETWORK_ERROR:
                    title_id = R.string.signup_no_connection_error_title;
                    msg_id = R.string.signup_no_connection_error;
                    isAccountError = true;
                    break;
                default:
                    title_id = R.string.signup_general_error_title;
                    msg_id = R.string.signup_general_error;
                    isAccountError = true;
            }

            String errorTitle = _activity.getString(title_id);
            String errorMessage = _activity.getString(msg_id);
            AccountError accountError = null;
            if (isAccountError) {
                accountError = new AccountError(errorMessage);
            }
            DialogBuilder.showErrorAlert(accountError, errorTitle, errorMessage);
        }
    }
}
