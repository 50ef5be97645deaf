/*
 * Main screen for the Kik build. It inflates its own menu, hands three menu items to the inherited
 * fields, and handles two items that open other apps. When the target app cannot be started, it
 * opens a store page for it instead.
 */
package co.prisator.anyvideo.kik.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import co.prisator.anyvideo.kik.R;
import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.Analytics;
import co.prisator.common.anyvideo.activities.AnyVideoMainActivity;

public class AVKikMainActivity extends AnyVideoMainActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// These inherited fields are assigned before the base onCreateOptionsMenu runs, so they
		// are already set when that call happens.
		signupItem = menu.findItem(R.id.activity_main_signup_action);
		deleteUserItem = menu.findItem(R.id.activity_main_delete_logged_in_user_action);
		videoQualityItem = menu.findItem(R.id.activity_main_set_video_quality);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean startActivityOK = true;
		if (id == R.id.activity_main_chat_action) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("card://chatcard.co")));
			}
			catch (ActivityNotFoundException e) {
				AnyVideoApp.getInstance().openStore(this, "kik.android");
			}
		}
		else if (id == R.id.activity_main_ec_action) {
			// getLaunchIntentForPackage returns null when the package is not installed, so the
			// null branch records APP_INSTALL_OPEN and sends the user to the store.
			Intent intent = getPackageManager().getLaunchIntentForPackage("co.prisator.evercam");
			if (intent != null) {
				startActivity(intent);
			} else{
				Analytics.track("APP_INSTALL_OPEN");
				AnyVideoApp.getInstance().openStore(this, "co.prisator.evercam");
			}
		}
		else {
			// Only unhandled items reach the base class. The chat and ec items always return true,
			// even when they fell back to the store.
			startActivityOK = super.onOptionsItemSelected(item);
		}

		return startActivityOK;
	}

	@Override
	protected String getActivityTitle() {
		return getString(R.string.app_name);
	}

}
