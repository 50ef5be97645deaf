/*
 * Confirms a phone number with a four-digit code, read either from an incoming SMS or typed by
 * hand. onResume registers an SmsReceiver only when canAutoVerify holds, and both onPause and
 * showManualEntry unregister it. Both entry routes end in submitCode, which checks the format and
 * runs VerifyCodeTask against auth/verify-phone-code. On success, an already-registered user is
 * logged in and the activity finishes with RESULT_OK. A new user is sent to
 * SignupUserInfoActivity, whose result onActivityResult forwards to this activity's caller.
 */
package co.prisator.common.anyvideo.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import co.prisator.common.anyvideo.Analytics;
import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.R;
import co.prisator.common.anyvideo.api.ApiRequest;
import co.prisator.common.anyvideo.models.CurrentUser;
import co.prisator.common.anyvideo.services.ContactsService;
import co.prisator.common.anyvideo.services.SmsReceiver;
import co.prisator.common.anyvideo.tasks.BackgroundTask;
import co.prisator.common.anyvideo.ui.AlertDialogHelper;
import co.prisator.common.anyvideo.util.FocusSoftInputListener;
import co.prisator.common.anyvideo.util.Logger;
import co.prisator.common.anyvideo.util.PhoneNumberNormalizer;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupVerifyActivity extends AnyVideoBaseActivity
{
	protected boolean destroyed;
	/**
	 * Non-null exactly while the receiver is registered: it is set just before registerReceiver
	 * and cleared by unregisterSmsReceiver, so a second unregister call does nothing.
	 */
	SmsReceiver smsReceiver;
	/**
	 * Starts at 1 and is incremented before each resend, so the first resend passes 2 to
	 * ResendCodeTask.
	 */
	private int resendCount = 1;

	class SmsCodeListener implements SmsReceiver.SmsReceiverListener
	{

		@Override
		public void onSmsReceived(SmsMessage message)
		{
			// The verification code is the last four characters of the message
			String body = message.getMessageBody();
			// A body shorter than four characters makes substring throw. A body ending in "code
			// 4821" yields "4821", and endings that are not digits are rejected by submitCode.
			String code = body.substring(body.length() - 4);
			Logger.logDebug(SignupVerifyActivity.class.getSimpleName(), "verification code: ", code);
			submitCode(code);
		}
		
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		
		setContentView(R.layout.activity_signup_verify);

		destroyed = false;
	}
	
	@Override
	protected void onPause()
	{
		setVisible(false);
		unregisterSmsReceiver(); 
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		getManualCodeField().setOnFocusChangeListener(new FocusSoftInputListener(getWindow()));
		if (canAutoVerify())
		{
			// onPause always clears the field, so each resume builds and registers a fresh
			// receiver. The null check only stops a second registration while one is active.
			if (smsReceiver == null)
			{
				String verificationPrefix = this.getIntent().getStringExtra("VERIFICATION_PREFIX");
				smsReceiver = new SmsReceiver();
				SmsCodeListener listener = new SmsCodeListener();
				smsReceiver.start(verificationPrefix, listener);
				// Listens for the broadcast Android sends for each incoming SMS. The
				// VERIFICATION_PREFIX value is passed to the receiver together with the listener.
				IntentFilter receiverFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
				registerReceiver(smsReceiver, receiverFilter);
			}
		}
		else
		{
			showManualEntry();
		}
		
		setVisible(true);
	}
	
	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}
	
	/**
	 * Ignores requestCode: whatever SignupUserInfoActivity returns becomes this activity's result,
	 * and the activity finishes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode);
		finish();
	}
	
	private void unregisterSmsReceiver()
	{
		if (smsReceiver != null)
		{
			unregisterReceiver(smsReceiver);
			smsReceiver = null;
		}
	}
	
	private boolean canAutoVerify()
	{
		// If there's no telephony feature then we definitely can't
		// automatically verify.
		PackageManager packageMgr = getPackageManager();
		boolean hasPhone = packageMgr.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		if (!hasPhone)
		{
			return false;
		}
		
		// If they didn't register with the phone number corresponding
		// to the device's phone number, then we can't automatically
		// verify.
		String phone = this.getIntent().getStringExtra("PHONE");
		String countryCode = this.getIntent().getStringExtra("COUNTRY_CODE");
		String accountEmail = ContactsService.getAccountEmail();
		if (accountEmail == null || phone == null || countryCode == null)
		{
			return false;
		}

		// Both values are normalized with the same country code before comparing, so two formats
		// of one number can match. Any Throwable from normalizing returns false, which leads
		// onResume to show manual entry.
		try
		{
			phone = PhoneNumberNormalizer.normalize(phone, countryCode);
			accountEmail = PhoneNumberNormalizer.normalize(accountEmail, countryCode);
		}
		catch (Throwable e)
		{
			return false;
		}
		
		return phone.equals(accountEmail);
	}

	final EditText getManualCodeField()
	{
		return (EditText)findViewById(R.id.activity_signup_verify_manual_entry_code);
	}
	
	public void handleResendClicked(View button)
	{
		// Switching to manual entry first unregisters the receiver, so the resent SMS is not
		// picked up automatically and the code is typed by hand.
		showManualEntry();
		resendCode();
	}
	
	protected void showManualEntry()
	{
		unregisterSmsReceiver();
		// INVISIBLE rather than GONE keeps the space of the auto-entry controls in the layout.
		findViewById(R.id.activity_signup_verify_auto_entry_controls).setVisibility(View.INVISIBLE);
		findViewById(R.id.activity_signup_verify_manual_entry_controls).setVisibility(View.VISIBLE);
	}
	
	public void handleVerifyButtonClicked(View button)
	{
		EditText editText = getManualCodeField();
		String code = editText.getText().toString();

		submitCode(code);
	}
	
	protected void submitCode(String code)
	{
		
		String phone = getIntent().getStringExtra("PHONE");
		String countryCode = getIntent().getStringExtra("COUNTRY_CODE");
		
		// The flag starts true only for exactly four characters, and the loop clears it on any
		// non-digit, so "123" and "12a4" both fail. The code is not trimmed, so "1234 " also
		// fails.
		boolean allDigits = code.length() == 4;
		for (int i = 0; i < code.length(); i++)
		{
			if (!Character.isDigit(code.charAt(i)))
			{
				allDigits = false;
			}
		}
		
		if (!allDigits)
		{
			AlertDialogHelper.show(this, "Invalid Code", "Please enter a valid code");
			return;
		}

		// PHONE and COUNTRY_CODE are read from the intent on each call, so every submission sends
		// the values the activity was launched with.
		new VerifyCodeTask(code, countryCode, phone).execute();
	}

	protected void resendCode()
	{
		String phone = getIntent().getStringExtra("PHONE");
		String countryCode = getIntent().getStringExtra("COUNTRY_CODE");
		// The dialog is handed to ResendCodeTask, and this method never dismisses it.
		ProgressDialog dialog = ProgressDialog.show(this, "",
				getResources()
				.getString(R.string.common_working), true);
		dialog.setOwnerActivity(this);
		dialog.show();
		resendCount++;
		new ResendCodeTask(this, phone, countryCode, resendCount, dialog).execute();
	}
	
	private class VerifyCodeTask extends BackgroundTask
	{
		private final String verificationCode;
		private final String countryCode;
		private final String phone;
		private ProgressDialog progressDialog;
		
		/**
		 * Written in doInBackground and read in onPostExecute. resultCode stays 0 when send()
		 * returns null, which is reported as no connection. registered stays false unless the
		 * server reports is_registered.
		 */
		private volatile String errorCode = null;
		private volatile int resultCode = 0;
		private volatile boolean registered = false;
		
		public VerifyCodeTask(String verificationCode, String countryCode, String phone)
		{
			this.verificationCode = verificationCode;
			this.countryCode = countryCode;
			this.phone = phone;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			String message = getResources().getString(R.string.common_working);
			progressDialog = ProgressDialog.show(SignupVerifyActivity.this, "", message, true);
			progressDialog.setOwnerActivity(SignupVerifyActivity.this);
			progressDialog.show();
		}
		
		@Override
		protected void doInBackground()
		{
			AnyVideoApp app = AnyVideoApp.getInstance();
			String url = app.getBaseUrl() + "auth/verify-phone-code";
			ApiRequest request = new ApiRequest(url, 1);
			request.addParam("verification_code", (Object) verificationCode);
			request.addParam("country_code", (Object) countryCode);
			request.addParam("phone", (Object) phone);
			
			Analytics.track("VAL_CODE_SUBMIT", "Context", "signup");
			Bundle result = request.send();
			if (result != null)
			{
				try
				{
					// RESULT is parsed before CODE is read, so an unparsable body throws before
					// resultCode is set.
					JSONObject resultString = JSONObjectInstrumentation.init(result.getString("RESULT"));
					resultCode = result.getInt("CODE");
					if (resultCode == 200)
					{
						// The existing account's shared secret is kept when the current user is
						// replaced.
						String sharedSecret = app.getAccount().getSharedSecret();
						
						boolean isRegistered = resultString.getBoolean("is_registered");
						if (isRegistered)
						{
							// For a known user, the local user is replaced with the server's
							// user_id, marked created, registered, welcomed and launched, and
							// saved before the app is set as logged in.
							CurrentUser user = CurrentUser.replace(resultString.getString("user_id"), sharedSecret);
							
							user.setPhoneNumber(phone);
							user.setCountryCode(countryCode);
							user.setCreated(true);
							user.setRegistered(true);
							user.setWelcomed(true);
							user.setLaunched(true);

							user.save();
							
							app.setLoggedIn(true);
							
							registered = true;
							
							Analytics.track("LOGIN_DONE");
						}						
					}
					else if (resultString.has("error"))
					{
						errorCode = resultString.getJSONObject("error").getString("code");
					}
				}
				catch (JSONException e)
				{
					Logger.logDebug(SignupVerifyActivity.class.getSimpleName(), "Failed to parse result", e);
					throw new RuntimeException(e);
				}
			}
		}
		
		@Override
		protected void onPostExecute()
		{
			super.onPostExecute();

			// After destruction, the method returns before dismissing the dialog or touching any
			// view.
			if (destroyed) {
				return;
			}
			
			progressDialog.dismiss();
			
			// Checks run in order: 200 first, then 0 for no response, then the known server error
			// codes, with the general error for anything else.
			if (resultCode == 200)
			{
				String toastMsg = getString(R.string.activity_signup_verify_successful_msg);
				Toast.makeText(SignupVerifyActivity.this, toastMsg, Toast.LENGTH_SHORT).show();

				// A registered user is finished here with RESULT_OK. A new user goes on to
				// SignupUserInfoActivity, and that activity's result comes back through
				// onActivityResult.
				if (registered)
				{
					Analytics.track("VAL_CODE_PASS", "Context", "login");
					Analytics.track("SIGNUP_DONE", "NewAccount", "no");
					SignupVerifyActivity.this.setResult(RESULT_OK);
					SignupVerifyActivity.this.finish();
				}
				else
				{
					Analytics.track("VAL_CODE_PASS", "Context", "signup");
					Intent intent = new Intent(SignupVerifyActivity.this, SignupUserInfoActivity.class);
					intent.putExtra("PHONE", phone);
					intent.putExtra("COUNTRY_CODE", countryCode);
					intent.putExtra("REGISTERING_FROM_MENU", getIntent().getBooleanExtra("REGISTERING_FROM_MENU", false));
					SignupVerifyActivity.this.startActivityForResult(intent, 0);
				}
			}
			else if (resultCode == 0)
			{
				String title = getString(R.string.activity_signup_no_connection_error_title);
				String msg = getString(R.string.activity_signup_no_connection_error);
				AlertDialogHelper.show(SignupVerifyActivity.this, title, msg);
			}
			else if (errorCode != null)
			{
				if (errorCode.equals("VERIFY_CODE_DOES_NOT_MATCH"))
				{
					String title = getString(R.string.activity_signup_incorrect_code_error_title);
					String msg = getString(R.string.activity_signup_incorrect_code_error);
					AlertDialogHelper.show(SignupVerifyActivity.this, title, msg);
				}
				else if(errorCode.equals("VERIFY_CODE_RETRY_LIMIT"))
				{
					String title = getString(R.string.activity_signup_too_many_retries_error_title);
					String msg = getString(R.string.activity_signup_too_many_retries_error);
					AlertDialogHelper.show(SignupVerifyActivity.this, title, msg);
				}
				else if (errorCode.equals("VERIFY_CODE_EXPIRED"))
				{
					String title = getString(R.string.activity_signup_info_code_expired_error_title);
					String msg = getString(R.string.activity_signup_info_code_expired_error);
					AlertDialogHelper.show(SignupVerifyActivity.this, title, msg);
				}
				else
				{
					String title = getString(R.string.activity_signup_general_error_title);
					String msg = getString(R.string.activity_signup_general_error);
					AlertDialogHelper.show(SignupVerifyActivity.this, title, msg);
				}
			}
			else
			{
				String title = getString(R.string.activity_signup_general_error_title);
				String msg = getString(R.string.activity_signup_general_error);
				AlertDialogHelper.show(SignupVerifyActivity.this, title, msg);
			}
		}
	}
}
