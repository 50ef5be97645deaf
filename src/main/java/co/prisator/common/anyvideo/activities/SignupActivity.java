/*
 * Collects a country and phone number for signup. The country spinner is backed by CountryAdapter,
 * which reads name-code lines from a raw resource when it is constructed. onCreate preselects a
 * country and prefills the phone field. handleNextButtonClicked validates the number and either
 * calls startSignup directly or first asks for confirmation through ConfirmNumberCallback.
 * startSignup runs RequestSignupTask with a progress dialog, and any result returned to
 * onActivityResult becomes this activity's own result and closes it.
 */
package co.prisator.common.anyvideo.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.prisator.common.anyvideo.R;
import co.prisator.common.anyvideo.services.ContactsService;
import co.prisator.common.anyvideo.ui.AlertDialogHelper;
import co.prisator.common.anyvideo.util.FocusSoftInputListener;
import co.prisator.common.anyvideo.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class SignupActivity extends AnyVideoBaseActivity
{
	private class CountryEntry
	{
		private String name;
		private String code;

		public CountryEntry(String name, String code)
		{
			this.name = name;
			this.code = code;
		}

		public String getName()
		{
			return name;
		}

		public String getCode()
		{
			return code;
		}
	}

	/**
	 * Entries are loaded synchronously in the constructor, so the list is already filled when
	 * onCreate attaches the adapter to the spinner.
	 */
	private class CountryAdapter extends ArrayAdapter<CountryEntry>
	{

		public CountryAdapter(Context context)
		{
			super(context, android.R.layout.simple_spinner_item);

			try
			{
				InputStream inputStream = context.getResources().openRawResource(R.raw.country_list);
				InputStreamReader inputReader = new InputStreamReader(inputStream);
				BufferedReader reader = new BufferedReader(inputReader);

				// Each line holds a country name followed by its code after the last space
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Each line must contain a space, because lastIndexOf returns -1 otherwise,
					// substring(0, -1) throws, and only IOException is caught here. Splitting at
					// the last space keeps multi-word names whole: "New Zealand NZ" gives name
					// "New Zealand" and code "NZ".
					int lastSpace = line.lastIndexOf(' ');
					String name = line.substring(0, lastSpace);
					String code = line.substring(lastSpace + 1);
					add(new CountryEntry(name, code));
				}

				reader.close();
				inputReader.close();
				inputStream.close();
			}
			catch (IOException e)
			{
				// Entries added before the failure stay in the adapter, so the list can be partial
				// or empty.
				Logger.log("SignupActivity", "Failed to load countries file", e);
			}
		}

		/**
		 * Matching is exact and case-sensitive. When no code matches, including for a null
		 * argument, the result is position 0, so the first country is selected.
		 */
		public int findPosition(String countryCode)
		{
			final int count = getCount();
			for (int i = 0; i < count; i++)
			{
				CountryEntry entry = getItem(i);
				if (entry.getCode().equals(countryCode))
				{
					return i;
				}
			}

			return 0;
		}

		/**
		 * The closed spinner shows only the code, while getDropDownView shows the full name in the
		 * open list. Both reuse the TextView built by the simple spinner layouts.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view = (TextView)super.getView(position, convertView, parent);

			view.setText(getItem(position).getCode());

			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			TextView view = (TextView)super.getDropDownView(position, convertView, parent);

			view.setText(getItem(position).getName());

			return view;
		}
	}

	boolean destroyed;

	private CountryAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		
		setContentView(R.layout.activity_signup);
		
		destroyed = false;
		
		Spinner countryCodeSpinner = (Spinner)findViewById(R.id.activity_signup_country_spinner);
		EditText phoneEditText = (EditText)findViewById(R.id.activity_signup_phone_edit_text);
		
		String phone = getIntent().getStringExtra("PHONE");
		String countryCode = getIntent().getStringExtra("COUNTRY_CODE");

		boolean fromSending = getIntent().getBooleanExtra("FROM_SENDING", false);
		boolean fromMenu = getIntent().getBooleanExtra("REGISTERING_FROM_MENU", false);
		// FROM_SENDING takes priority. If neither flag is set, the main-menu text is shown. If
		// only REGISTERING_FROM_MENU is set, the layout's own text stays.
		if (fromSending) 
		{
			TextView textView = (TextView)findViewById(R.id.activity_signup_text_view);
			textView.setText(getString(R.string.activity_signup_text_view_from_sending));
		}
		else if (!fromMenu)
		{
			TextView textView = (TextView)findViewById(R.id.activity_signup_text_view);
			textView.setText(getString(R.string.activity_signup_text_view_from_main_menu));
		}

		adapter = new CountryAdapter(this);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countryCodeSpinner.setAdapter(adapter);
	    
		// Without a COUNTRY_CODE extra, the device locale's region code (for example "FR") is
		// matched against the adapter codes, and findPosition falls back to the first entry.
		if (countryCode == null)
		{
			countryCode = Locale.getDefault().getCountry();
		}
		countryCodeSpinner.setSelection(adapter.findPosition(countryCode));
				
		// The PHONE extra wins. Otherwise the field gets the value from
		// ContactsService.getAccountEmail() when it is non-null, which is the same value
		// handleNextButtonClicked later compares the input against.
		if (phone != null)
		{
			phoneEditText.setText(phone);
		}
		else 
		{
			String accountEmail = ContactsService.getAccountEmail();
			if (accountEmail != null && phoneEditText != null)
			{
				phoneEditText.setText(accountEmail);
			}
		}
		phoneEditText.setOnFocusChangeListener(new FocusSoftInputListener(getWindow()));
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
		
		// Explicitly request focus for the phone number field.
		findViewById(R.id.activity_signup_phone_edit_text).requestFocus();
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		
		super.onDestroy();
	}
	
	/**
	 * Ignores requestCode and data: whatever a child activity returns becomes this activity's
	 * result, and the activity then finishes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode);
		finish();
	}
	
	public void handleNextButtonClicked(View button)
	{
		Spinner countryCodeSpinner = (Spinner)findViewById(R.id.activity_signup_country_spinner);
		// If the adapter is empty, the selected position is invalid and getItem throws, so this
		// depends on the country list having loaded.
		String countryCode = adapter.getItem(countryCodeSpinner.getSelectedItemPosition()).getCode(); 
		TextView phoneTextView = (TextView)findViewById(R.id.activity_signup_phone_edit_text);
		String phone = phoneTextView.getText().toString().trim();
		
		Logger.log("SignupActivity", "SIGNUP ", phone, " ", countryCode);

		// isGlobalPhoneNumber checks only the form of the string, such as digits with an optional
		// leading plus, not whether the number exists. A number equal to the ContactsService value
		// skips confirmation. Any other valid number goes to a dialog whose ConfirmNumberCallback
		// carries the phone and country code.
		if (PhoneNumberUtils.isGlobalPhoneNumber(phone))
		{
			String accountEmail = ContactsService.getAccountEmail();
			if (accountEmail != null && accountEmail.equals(phone))
			{
				startSignup(phone, countryCode);
			}
			else
			{
				AlertDialogHelper.show(this,
								getString(R.string.activity_signup_client_check_phone_msg, phone),
								getString(R.string.activity_signup_client_check_phone_yes),
								getString(R.string.common_no), new ConfirmNumberCallback(this,
										phone, countryCode));
			}
		}
		else
		{
			AlertDialogHelper.show(this, getString(R.string.activity_signup_client_invalid_phone_number_error_title),
					getString(R.string.activity_signup_client_invalid_phone_number_error));
		}
	}

	final void startSignup(String phone, String countryCode)
	{
		// ProgressDialog.show already displays the indeterminate dialog. It is handed to
		// RequestSignupTask, and this method never dismisses it.
		ProgressDialog dialog = ProgressDialog.show(this, "",
				getResources()
				.getString(R.string.common_working), true);
		dialog.setOwnerActivity(this);
		dialog.show();
		new RequestSignupTask(this, phone, countryCode, 1, dialog, phone, countryCode)
				.execute();
	}
}
