/*
 * Small dialog opened from a push notification. It takes the conversation id from the "cid" field
 * of the JSON in the com.parse.Data extra and marks the app as playing from push. Play looks up
 * the conversation and its video and opens VideoPlayerActivity for a result. Any result from the
 * player closes this dialog with OK.
 */
package co.prisator.common.anyvideo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.AppResources;
import co.prisator.common.anyvideo.Analytics;
import co.prisator.common.anyvideo.util.Logger;
import co.prisator.common.anyvideo.models.Conversation;
import co.prisator.common.anyvideo.models.Video;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;

import org.json.JSONException;

/**
 * Dialog shown for a push notification, letting the user play the conversation's video or cancel.
 */
public class PlayFromPushActivity extends AnyVideoBaseActivity {

	/**
	 * Set in onCreate from the payload; the lookup in handlePlayButtonClicked depends on it.
	 */
	private String conversationId;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FLAG_NOT_TOUCH_MODAL lets touches outside this window pass to the windows behind it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		setContentView(AppResources.LayoutResources.activity_play_from_push);
		AnyVideoApp.getInstance().setPlayingFromPush(true);

		TextView downloadingTextView = (TextView) findViewById(AppResources.IdResources.activity_play_from_push_downloading);
		String textToSet = getString(AppResources.ResString.activity_play_from_push_downloading_finished_msg);
		downloadingTextView.setText(textToSet);

		String pushData = getIntent().getExtras().getString("com.parse.Data");
		try {
			// The payload string is parsed into a JSON object. getString throws JSONException when
			// "cid" is absent, and the catch below then cancels and finishes.
			conversationId = JSONObjectInstrumentation.init(pushData).getString("cid");
		}
		catch (JSONException e) {
			Logger.log("PlayFromPushActivity", "Failed to get conversation id from push notification", e);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onPause() {
		// The window is hidden while paused and shown again in onResume.
		setVisible(false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		setVisible(true);
	}

	public void handleCancelButtonClicked(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void handlePlayButtonClicked(View view) {
		final Conversation conversation = Conversation.get(conversationId);
		// If the conversation or its video is not found, the button does nothing.
		if (conversation != null) {
			final Video video = conversation.getVideo();
			if (video != null) {
				boolean isReferral = false;
				// A video with no local path is treated as a referral. Direct is "no" for a single
				// conversation and "yes" otherwise; for example, a group conversation records
				// REFERRED_OPEN with Direct=yes.
				if (video.getLocalPath() == null) {
					isReferral = true;

					String direct = (conversation.getSingleConversationFlag()) ? "no" : "yes";
					HashMap<String, String> analyticsParameters = new HashMap<>();
					analyticsParameters.put("Direct", direct);
					Analytics.track("REFERRED_OPEN", video.getID(), analyticsParameters);
				}

				Intent intent = new Intent(this, VideoPlayerActivity.class);
				intent.putExtra("CONVERSATION_ID", conversationId);
				intent.putExtra("VIDEO_ID", video.getID());
				intent.putExtra("VIDEO_KEY", video.getKey());
				// LOCAL carries whether the video is ready locally, and REFERRAL carries the flag
				// computed above.
				intent.putExtra("LOCAL", video.isLocalReady());
				intent.putExtra("REFERRAL", isReferral);
				startActivityForResult(intent, 0);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result, including a cancel from the player, closes this dialog with OK.
		setResult(RESULT_OK);
		finish();
	}
}
