/*
 * Second invite step. It shows a message field prefilled from resources and titles the screen with
 * the number of recipients passed in the "RECIPIENTS" extra. Sending, from the menu or the button,
 * checks for telephony: without it a dialog explains the failure, and with it SendInvitesTask
 * starts, OK is set and the screen finishes at once. When no recipients extra is present,
 * refreshTitle starts LoadRecipientsTask instead of setting the title.
 */
package co.prisator.common.anyvideo.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import co.prisator.common.anyvideo.AppResources;
import co.prisator.common.anyvideo.Analytics;
import co.prisator.common.anyvideo.dialogs.AlertDialogHelper;
import co.prisator.common.anyvideo.util.MenuHelper;

public class InviteAllActivity extends AnyVideoActivity {
	String[] recipients;
	boolean destroyed;

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.a(true);
		}

		destroyed = false;
		setContentView(AppResources.LayoutResources.activity_invite_all);

		// Store the string in the message text field
		String myMessage = getString(AppResources.ResString.activity_invite_all_initial_message);
		final EditText messageEditText = (EditText) findViewById(AppResources.IdResources.activity_invite_all_message_edit_text);
		messageEditText.setText(myMessage);

		// Get the recipients array from the intent
		recipients = getIntent().getStringArrayExtra("RECIPIENTS");

		// Update the title bar
		refreshTitle();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;

		super.onDestroy();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(AppResources.MenuResources.invite_all, menu);

		MenuHelper.addActionItem(this, menu, AppResources.DrawableIds.ic_menu_send, AppResources.IdResources.activity_invite_all_send_action);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = true;

		int id = item.getItemId();
		if (id == android.R.id.home) {
			Analytics.track("INVITE_PROMPT_SELECT");
			Intent intent = new Intent(this, InviteActivity.class);
			// Up starts InviteActivity with REORDER_TO_FRONT, which brings an existing instance in
			// the task forward instead of creating a new one; this screen is not finished.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent, 0);
		} else if (id == AppResources.IdResources.activity_invite_all_send_action) {
			sendInvites();
		} else {
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	public void handleSendButtonClicked(View source) {
		sendInvites();
	}

	private void refreshTitle() {
		final ActionBar actionBar = getSupportActionBar();

		// With no recipients extra, the title is not set here; LoadRecipientsTask is started
		// instead.
		if (recipients == null) {
			// No recipients were passed in, so load them
			new LoadRecipientsTask(this).execute();
		} else if (actionBar != null) {
			actionBar.a(getString(AppResources.ResString.activity_invite_title_suffix, recipients.length));
		}
	}

	private void sendInvites() {
		// While recipients is null, sending does nothing.
		if (recipients != null) {
			PackageManager pm = getPackageManager();
			// On devices without telephony, the send is recorded as INVITE_FAIL and the
			// no-SMS-capability dialog is shown.
			if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				Analytics.track("INVITE_FAIL");
				String title = getString(AppResources.ResString.dialog_no_capability);
				String message = getString(AppResources.ResString.dialog_no_capability_sms);
				AlertDialogHelper.show(this, title, message);

			} else {
				new SendInvitesTask(this).execute();

				// Forward our own successful result up the hierarchy and then clean up
				setResult(RESULT_OK);

				// finish is called right after execute, without waiting for the task to complete,
				// and the OK result tells InviteActivity to close as well.
				finish();
			}
		}
	}
}
