/*
 * Second signup step: the user enters the four-digit code sent by SignupActivity, or the code is
 * read from the incoming SMS. SignupActivity starts this screen for a result with the extras
 * PHONE, COUNTRY_CODE, AUTO_VERIFY and VERIFICATION_PREFIX. When AUTO_VERIFY is set (the number is
 * this device's own line), an SMSReceiver is registered while the screen is in front and an SMS
 * starting with the prefix fills in the code and submits it. The code is checked by
 * SignupVerifyAsyncTask, which shows the toast or the error alert. An existing user ends this
 * screen with RESULT_OK; a new user goes on to SignupUserInfoActivity, whose result is passed back.
 * Resend asks for a new code through SignupVerificationSendTask.
 */
package co.prisator.common.marcopolo.ui.screens.signup;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.services.SMSReceiver;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.ui.widgets.VerifyCodeView;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.PhoneUtils;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.RegistrationSendType;
import co.prisator.hbmx.mp.StartRegistrationStatus;
import co.prisator.hbmx.mp.VerifyRegistrationStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignupVerifyActivity extends BaseActionBarActivity {

    private static final Logger Log = LoggerFactory.getLogger(SignupVerifyActivity.class);

    /**
     * Request code for SignupUserInfoActivity, the same one SignupActivity uses for that screen.
     */
    private static final int REQUEST_USER_INFO = 2;

    VerifyCodeView _codeView;
    private View _verifyButton;
    private TextView _autoVerifyText;
    private SMSReceiver _smsReceiver;
    /**
     * Starts as the prefix SignupActivity got with the first code; a resend replaces it with the
     * prefix of the new code.
     */
    String _verificationPrefix;
    /**
     * Set while a verification runs, so a tap and an SMS arriving together verify only once.
     */
    boolean _verifying;
    /**
     * Set between onResume and onPause, so the SMS receiver is only registered while in front.
     */
    private boolean _resumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setActionBarVisible(this, false);
        setContentView(R.layout.signup_verify_activity);

        _verificationPrefix = getIntent().getStringExtra("VERIFICATION_PREFIX");

        String phone = getIntent().getStringExtra("PHONE");
        String formattedPhone = phone != null ? PhoneUtils.getFormattedNumber(phone) : null;
        if (formattedPhone == null) {
            formattedPhone = phone;
        }
        TextView messageView = (TextView) findViewById(R.id.signup_verify_activity_msg);
        messageView.setText(getString(R.string.signup_verify_code_sent_msg, formattedPhone));

        _autoVerifyText = (TextView) findViewById(R.id.signup_verify_activity_auto_verify_text);
        _autoVerifyText.setVisibility(canAutoVerify() ? View.VISIBLE : View.GONE);

        _codeView = (VerifyCodeView) findViewById(R.id.signup_verify_activity_code);
        _verifyButton = findViewById(R.id.signup_verify_activity_verify_button);
        _verifyButton.setEnabled(false);
        // The button is usable only once all four boxes hold a digit.
        _codeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                _verifyButton.setEnabled(_codeView.getCode().length() == 4);
            }
        });
        _codeView.clear();

        _verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleVerifyButtonClicked(view);
            }
        });
        findViewById(R.id.signup_verify_activity_resend_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleResendClicked(view);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        _resumed = true;
        registerSmsReceiver();
    }

    @Override
    protected void onPause() {
        _resumed = false;
        unregisterSmsReceiver();
        ActivityUtils.hideKeyboard(_codeView);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SignupUserInfoActivity's result is this screen's result, so SignupActivity routes on
        // from it.
        if (requestCode == REQUEST_USER_INFO) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * The SMS is read only when SignupActivity found the number to be this device's line and a
     * prefix came with the code.
     */
    final boolean canAutoVerify() {
        return getIntent().getBooleanExtra("AUTO_VERIFY", false) && _verificationPrefix != null && !_verificationPrefix.isEmpty();
    }

    private void registerSmsReceiver() {
        if (_smsReceiver != null || !canAutoVerify()) {
            return;
        }
        _smsReceiver = new SMSReceiver();
        _smsReceiver.captureSMSWithBody(_verificationPrefix, new SMSReceiver.Callback() {
            @Override
            public void receivedSMS(SmsMessage sms) {
                handleVerificationSms(sms.getMessageBody());
            }
        });
        registerReceiver(_smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    private void unregisterSmsReceiver() {
        if (_smsReceiver != null) {
            unregisterReceiver(_smsReceiver);
            _smsReceiver = null;
        }
    }

    /**
     * The code is the digits after the prefix; a body that does not give four digits is ignored
     * and the user types the code instead.
     */
    final void handleVerificationSms(String body) {
        String code = body.substring(_verificationPrefix.length()).replaceAll("[^0-9]", "");
        Log.debug("verification SMS received");
        if (code.length() != 4) {
            return;
        }
        PlatformKeyValueStore.getInstance().setBoolean("EVER_RECEIVED_VERIFY_CODE", true);
        _codeView.setCode(code);
        submitCode(code);
    }

    public void handleVerifyButtonClicked(View view) {
        submitCode(_codeView.getCode());
    }

    /**
     * A code that is not four digits is refused here with the wrong-code alert, without asking the
     * server.
     */
    final void submitCode(String code) {
        if (_verifying) {
            return;
        }
        if (!code.matches("[0-9]{4}")) {
            DialogBuilder.showErrorAlert(null,
                                         getString(R.string.signup_verify_incorrect_code_error_title),
                                         getString(R.string.signup_verify_incorrect_code_error));
            return;
        }
        ActivityUtils.hideKeyboard(_codeView);
        _verifying = true;
        final String phone = getIntent().getStringExtra("PHONE");
        final String countryCode = getIntent().getStringExtra("COUNTRY_CODE");
        new SignupVerifyAsyncTask(this, code, countryCode, phone, getIntent().getBooleanExtra("AUTO_VERIFY", false)) {
            @Override
            protected void onPostExecute(Void param) {
                // The task can end after the screen is gone; nothing is shown or started then.
                if (isActivityDestroyed()) {
                    return;
                }
                super.onPostExecute(param);
                _verifying = false;
                if (_status == VerifyRegistrationStatus.NO_ERROR) {
                    if (_registered) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        launchUserInfoActivity(_phone, _countryCode);
                    }
                } else {
                    _codeView.clear();
                }
            }
        }.execute();
    }

    final void launchUserInfoActivity(String phone, String countryCode) {
        Intent intent = new Intent(this, SignupUserInfoActivity.class);
        intent.putExtra("PHONE", phone);
        intent.putExtra("COUNTRY_CODE", countryCode);
        startActivityForResult(intent, REQUEST_USER_INFO);
    }

    /**
     * Asks for a new code for the same number. The new code's prefix replaces the old one, and the
     * SMS receiver is registered again with it.
     */
    public void handleResendClicked(View view) {
        final String phone = getIntent().getStringExtra("PHONE");
        final String countryCode = getIntent().getStringExtra("COUNTRY_CODE");
        new SignupVerificationSendTask(this, phone, countryCode, RegistrationSendType.SMS) {
            @Override
            protected void onPostExecute(Void result) {
                if (isActivityDestroyed()) {
                    return;
                }
                super.onPostExecute(result);
                if (_status == StartRegistrationStatus.NO_ERROR) {
                    unregisterSmsReceiver();
                    SignupVerifyActivity.this._verificationPrefix = _verificationPrefix;
                    _codeView.clear();
                    if (_resumed) {
                        registerSmsReceiver();
                    }
                }
            }
        }.execute();
    }
}
