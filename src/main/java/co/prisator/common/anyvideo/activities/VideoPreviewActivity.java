/*
 * Previews a conversation's video and lets the user confirm it or discard it. Each onResume shows
 * a progress dialog and runs a new PreviewPreparer on its own thread. onPause releases the player,
 * saves its position and notifies that runnable's monitor. loadPreview binds the view, control and
 * listeners, disables the OK button and starts LoadPreviewTask. Back and Cancel pass the
 * conversation to ClearConversationTask, while OK opens SendActivity or ProgressActivity.
 */
package co.prisator.common.anyvideo.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import co.prisator.common.anyvideo.Analytics;
import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.AppResources.IdResources;
import co.prisator.common.anyvideo.AppResources.LayoutResources;
import co.prisator.common.anyvideo.AppResources.ResString;
import co.prisator.common.anyvideo.FeatureFlags;
import co.prisator.common.anyvideo.models.Conversation;
import co.prisator.common.anyvideo.models.Video;
import co.prisator.common.anyvideo.views.AVVideoControl;
import co.prisator.common.anyvideo.views.AVVideoView;

public class VideoPreviewActivity extends AnyVideoActivity {

    // Time at which loading the preview started
    long startTime;

    // Our MediaPlayer & custom playback-related controls
    AVVideoView videoView;
    AVVideoControl videoControl;

    // In case the activity is hidden and we need to come back in playable state
    int position = -1;

    // Our current state
    volatile Conversation conversation;
    boolean destroyed;
    /**
     * Holds the preparer runnable, not a Thread. onPause locks and notifies it, so onResume must
     * have run first.
     */
    Runnable previewThread;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On API 11 and later, the title is dropped before content is set. Older versions hide the
        // support action bar instead.
        if (Build.VERSION.SDK_INT >= 11) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            ActionBar ab = getSupportActionBar();
            if ((ab != null) && ab.isShowing()) {
                ab.hide();
            }
        }

        destroyed = false;

        setContentView(LayoutResources.activity_video_preview);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ProgressDialog progressDialog =
                ProgressDialog.show(
                        this,
                        "",
                        getResources()
                                .getString(
                                        ResString.common_preparing_video_player),
                        true);
        progressDialog.setOwnerActivity(this);
        progressDialog.show();

        previewThread = new PreviewPreparer(this, progressDialog);
        new Thread(previewThread).start();
    }

    @Override
    protected void onPause() {
        if (videoControl != null) {
            videoControl.stopUpdates();
        }
        if (videoView != null) {
            videoView.setOnPreparedListener(null);
            position = videoView.getCurrentPosition();
            videoView.releasePlayer();
        }

        synchronized (previewThread) {
            previewThread.notify();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The conversation is cleared before the default back handling finishes the activity.
        clearConversation();

        super.onBackPressed();
    }

    public void handleCancelButtonClicked(View v) {
        clearConversation();

        setResult(RESULT_CANCELED);
        finish();
    }

    public void handleOKButtonClicked(View v) {
        // Does nothing until a conversation has been set.
        if (conversation != null) {
            AnyVideoApp app = AnyVideoApp.getInstance();

            videoView.unloadVideo();

            // With a send screen, OK goes to SendActivity. Otherwise the video is marked ready for
            // upload, ReadyForUploadTask is started, preview is flagged inactive, and
            // ProgressActivity opens.
            boolean skipSend = app.usesSendScreen();
            Intent intent;

            if (skipSend) {
                intent = new Intent(this, SendActivity.class);
                intent.putExtra("CONVERSATION_ID", conversation.getID());

            } else {
                intent = new Intent(this, ProgressActivity.class);
                intent.putExtra("CONVERSATION_ID", conversation.getID());

                Video video = conversation.getVideo();
                if (video != null) {
                    video.setReadyForUpload(true);
                    new ReadyForUploadTask(this, video).execute();
                    app.setPreviewActive(false);
                }
            }

            // The preview-done event is tracked at most once, guarded by a stored flag, and only
            // for one app name with tracking enabled.
            if (app.isMixpanelEnabled() && app.getAppName().equals("anyvideo") && !FeatureFlags.getBoolean("MIXPANEL_1_PREVIEW_DONE")) {
                Analytics.track("1_PREVIEW_DONE");
                FeatureFlags.putBoolean("MIXPANEL_1_PREVIEW_DONE", true);
            }

            // This activity is not finished here, so it stays on the back stack.
            startActivity(intent);
        }
    }

    final void loadPreview() {
        ProgressDialog progressDialog = ProgressDialog.show(this, "",
                getResources().getString(ResString.common_loading), true);
        progressDialog.setOwnerActivity(this);

        videoView = (AVVideoView) findViewById(IdResources.activity_video_preview_surface);
        videoControl = (AVVideoControl) findViewById(IdResources.activity_video_preview_control);

        videoControl.setVideoView(videoView);

        videoView.setOnPreparedListener(new PreviewPreparedListener(this, progressDialog));
        videoView.setOnErrorListener(new PreviewErrorListener(this, progressDialog));
        videoView.setOnCompletionListener(new PreviewCompletionListener(this));

        ImageButton okButton = (ImageButton) findViewById(IdResources.activity_video_preview_ok_button);
        if (okButton != null) {
            // OK starts disabled; the button is handed to LoadPreviewTask.
            okButton.setEnabled(false);
        }

        new LoadPreviewTask(this, okButton).execute();

        // startTime is set after the load task has been started.
        startTime = System.currentTimeMillis();
    }

    // utilities
    private void clearConversation() {
        // The field is nulled first so that OK sees no conversation while the task handles the
        // captured one, which may itself be null.
        Conversation c = conversation;
        conversation = null;

        new ClearConversationTask(this, c).execute();
    }
}
