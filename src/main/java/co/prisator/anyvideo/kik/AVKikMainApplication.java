/*
 * Sets up the shared AnyVideoApp base for this app. onCreate first runs the base onCreate, then
 * fills the inherited configuration fields from fixed values and this app's string resources, and
 * calls readConfig last so that it runs after every field is assigned. init runs its body only
 * once, and start passes launches straight to AppLauncher.
 */
package co.prisator.anyvideo.kik;

import android.app.Activity;

import co.prisator.anyvideo.kik.activities.AVKikMainActivity;
import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.util.AppLauncher;
import co.prisator.common.anyvideo.util.Logger;

public class AVKikMainApplication extends AnyVideoApp {

	@Override
	public void onCreate() {
		// The base onCreate runs before any field below is assigned, so the base onCreate runs
		// before these values are set.
		super.onCreate();

		// Bootstrap AnyVideoApp with project-specific configuration
		mainActivityClass = AVKikMainActivity.class;
		packageName = "co.prisator.anyvideo.kik";
		versionsTag = "AVK_ANDROID_VERSIONS";
		verboseLogging = false;
		crashReporting = false;

		// Configuration values come from this app's config_* string resources.
		appType = getString(R.string.config_app_type);

		apiUrl = getString(R.string.config_api_url);
		s3BucketName = getString(R.string.config_s3_bucket_name);
		s3Directory = getString(R.string.config_s3_directory);

		mixpanelToken = getString(R.string.config_mixpanel_token);
		newRelicToken = getString(R.string.config_newrelic_token);

		keenProjectId = getString(R.string.config_keen_project_id);
		keenWriteKey = getString(R.string.config_keen_write_key);

		awsKey = getString(R.string.config_aws_key);
		awsSecret = getString(R.string.config_aws_secret);

		parseId = getString(R.string.config_parse_id);
		parseKey = getString(R.string.config_parse_key);

		inviteUrl = getString(R.string.config_invite_url);
		cardApiUrl = getString(R.string.config_card_api_url);
		supportEmailAddress = getString(R.string.config_support_email_address);
		supportEmailSubject = getString(R.string.config_support_email_subject);

		// This call must stay last; moved earlier, it would run before the fields above hold this
		// app's values.
		readConfig();
	}

	@Override
	public synchronized void init() {
		// The method is synchronized and the flag is set before super.init, so concurrent or
		// repeated calls run the base init at most once.
		if (!initialized) {
			initialized = true;

			Logger.log("AVKikMainApplication", "INIT: Beginning init");
			super.init();
		}
	}

	@Override
	public void start(Activity activity, String convId, String sender, String senderId,
			String message, String cardId, boolean cTest, boolean videoOnlyMode) {
		// Every argument is passed on unchanged; this class adds no launch logic of its own.
		AppLauncher.launch(activity, convId, sender, senderId, message, cardId, cTest, videoOnlyMode);
	}

}
