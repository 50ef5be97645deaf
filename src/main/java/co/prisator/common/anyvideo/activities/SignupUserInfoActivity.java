/*
 * Collects first name, last name and an optional email after phone verification, then submits
 * them. onCreate attaches soft-input focus listeners to the three fields and starts
 * LoadAccountInfoTask. Done requires both names and confirms a non-empty email through
 * ConfirmEmailCallback. startRegistration then shows a progress dialog and runs SubmitUserInfoTask
 * with it. The FROM_SENDING extra changes both the header text and what Cancel does.
 */
package co.prisator.common.anyvideo.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import co.prisator.common.anyvideo.R;
import co.prisator.common.anyvideo.ui.AlertDialogHelper;
import co.prisator.common.anyvideo.util.FocusSoftInputListener;

public class SignupUserInfoActivity extends AnyVideoBaseActivity
{
	boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		
		setContentView(R.layout.activity_signup_user_info);

		boolean fromSending = getIntent().getBooleanExtra("FROM_SENDING", false);
		// SignupVerifyActivity starts this screen without FROM_SENDING, so on that path the header
		// message is always replaced.
		if (!fromSending)
		{
			TextView textView = (TextView)findViewById(R.id.activity_signup_user_info_message);
			textView.setText(getString(R.string.activity_signup_user_info_message));
		}
		
		((TextView)findViewById(R.id.activity_signup_user_info_email_edit_text)).setOnFocusChangeListener(new FocusSoftInputListener(getWindow()));
		((TextView)findViewById(R.id.activity_signup_user_info_last_name_edit_text)).setOnFocusChangeListener(new FocusSoftInputListener(getWindow()));
		((TextView)findViewById(R.id.activity_signup_user_info_first_name_edit_text)).setOnFocusChangeListener(new FocusSoftInputListener(getWindow()));		
		
		destroyed = false;
		
		new LoadAccountInfoTask(this).execute();
	}

	@Override
	protected void onPause()
	{
		setVisible(false);
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		setVisible(true);
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		
		super.onDestroy();
	}
	
	public void handleCancelButtonClicked(View button)
	{
		boolean fromSending = getIntent().getBooleanExtra("FROM_SENDING", false);
		// In a sending flow, Cancel asks first through CancelSignupCallback. Otherwise it returns
		// RESULT_CANCELED, which SignupVerifyActivity.onActivityResult passes on to its own caller
		// before it finishes.
		if (fromSending)
		{
			CancelSignupCallback cb = new CancelSignupCallback(this);
			String cancelMsgString = getString(R.string.activity_signup_info_cancel_msg);

			AlertDialogHelper.show(this, cancelMsgString,
					getString(R.string.common_ok),
					getString(R.string.activity_signup_info_cancel_button),
					null,
					cb);
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public void handleDoneButtonClicked(View button)
	{
		String firstName = ((TextView)findViewById(R.id.activity_signup_user_info_first_name_edit_text)).getText().toString().trim();
		String lastName = ((TextView)findViewById(R.id.activity_signup_user_info_last_name_edit_text)).getText().toString().trim();
		String email = ((TextView)findViewById(R.id.activity_signup_user_info_email_edit_text)).getText().toString().trim();
		// PHONE and COUNTRY_CODE come from the launching intent. They are null when absent and are
		// passed on unchecked.
		String phone = this.getIntent().getStringExtra("PHONE");
		String countryCode = this.getIntent().getStringExtra("COUNTRY_CODE");
				
		// The fields were trimmed when read, so a field holding only spaces counts as empty and
		// blocks submission with an error dialog.
		if (firstName.trim().isEmpty() || lastName.trim().isEmpty())
		{
			AlertDialogHelper.show(this, getString(R.string.activity_signup_info_invalid_name_error_title),
					getString(R.string.activity_signup_info_invalid_name_error));
			return;
		}

		// Email is optional. An empty one goes straight to registration, while a non-empty one is
		// shown back in a confirmation dialog whose callback holds every field.
		if (email.trim().isEmpty())
		{
			startRegistration(firstName, lastName, email, phone, countryCode);
		}
		else
		{
			ConfirmEmailCallback cb = new ConfirmEmailCallback(this, firstName, lastName, email, phone, countryCode);
			AlertDialogHelper.show(this,
							getString(R.string.activity_signup_info_confirm_email_msg, email),
							getString(R.string.activity_signup_info_confirm_email_ok),
							getString(R.string.common_no),
							cb,
							null);
		}
	}

	final void startRegistration(String firstName, String lastName, String email, String phone, String countryCode)
	{
		// The dialog is handed to SubmitUserInfoTask, and this method never dismisses it.
		ProgressDialog dialog = ProgressDialog.show(this, "",
				getResources()
				.getString(R.string.common_working), true);
		dialog.setOwnerActivity(this);
		dialog.show();
		new SubmitUserInfoTask(this, firstName, lastName, email, phone, countryCode, dialog)
				.execute();
	}
}
