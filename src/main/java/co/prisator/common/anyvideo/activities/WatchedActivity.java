/*
 * Shows a popup from push data: the intent's JSON extra supplies a conversation id ("cid") and a
 * message ("alert"), and the message is displayed. The activity closes at once with
 * RESULT_CANCELED unless that conversation's video is ready locally. The play button opens
 * VideoPlayerActivity without autoplay, and whatever result comes back closes this popup with
 * RESULT_OK.
 */
package co.prisator.common.anyvideo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import co.prisator.common.anyvideo.Analytics;
import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.R;
import co.prisator.common.anyvideo.logging.Logger;
import co.prisator.common.anyvideo.models.Conversation;
import co.prisator.common.anyvideo.models.Video;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchedActivity extends AnyVideoBaseActivity {

    private String conversationId;

    // /////////////////////////////////////////////////////////////////////////
    // Overridden methods
    // /////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not touch modal: touches outside this window's bounds go to the windows behind it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        setContentView(R.layout.activity_watched);

        String msg = null;
        Bundle extras = getIntent().getExtras();
        String data = extras.getString("com.parse.Data");
        try {
            JSONObject jsonData = new JSONObject(data);

            // If parsing fails before "cid" is read, conversationId stays null and the message
            // text is not set.
            conversationId = jsonData.getString("cid");
            msg = jsonData.getString("alert");
            TextView view = (TextView) findViewById(R.id.activity_watched_msg);
            view.setText(msg);
        }
        catch (JSONException e) {
            Logger.info("WatchedActivity", "Failed to pull message from the intent", e);
        }

        AnyVideoApp app = AnyVideoApp.getInstance();
        // Marks the app for refresh even when the popup closes right away.
        app.setNeedsRefresh(true);

        if (isVideoReady() == false) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private boolean isVideoReady() {
        // Returns true only when the conversation exists, has a video, and that video reports
        // itself locally ready.
        Conversation conversation = Conversation.get(conversationId);

        if (conversation != null) {
            Video video = conversation.getVideo();

            if (video != null) {
                return video.isLocalReady();
            }
        }

        return false;
    }

    @Override
    protected void onPause() {
        // Hidden while paused and shown again on resume.
        setVisible(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setVisible(true);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Click handlers
    // /////////////////////////////////////////////////////////////////////////
    public void handleCancelButtonClicked(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void handlePlayButtonClicked(View view) {

        Conversation conversation = Conversation.get(conversationId);
        if (conversation != null) {
            Video video = conversation.getVideo();
            if (video != null) {
                boolean referral = false;

                // A video with no local path counts as a referral; the "Direct" property is "no"
                // for single conversations and "yes" otherwise.
                if (video.getLocalPath() == null) {
                    referral = true;

                    boolean singleConversation = conversation.getSingleConversationFlag();
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Direct", singleConversation ? "no" : "yes");
                    Analytics.track("REFERRED_OPEN", video.getID(), params);
                }

                Intent i = new Intent(this, VideoPlayerActivity.class);
                i.putExtra("CONVERSATION_ID", conversationId);
                i.putExtra("VIDEO_ID", video.getID());
                i.putExtra("VIDEO_KEY", video.getKey());
                i.putExtra("LOCAL", video.isLocalReady());
                i.putExtra("REFERRAL", referral);

                // Don't allow auto play
                i.putExtra("AUTOPLAY", false);
                // Request code 0; onActivityResult ignores the code and the result, so any return
                // from the player closes this popup with RESULT_OK.
                startActivityForResult(i, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(RESULT_OK);
        finish();
    }
}
