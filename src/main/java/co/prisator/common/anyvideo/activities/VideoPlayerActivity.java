/*
 * Plays one video chosen by intent extras, from a local file or a fetched URL, and offers reshare,
 * save, delete and problem-report actions. Each onResume shows a progress dialog and starts a new
 * PlayerPreparer on its own thread. onPause releases the player, keeps its position in
 * savedPosition and notifies that runnable's monitor. setUpPlayer picks the source: a forced path,
 * then a cached file when LOCAL is set, and otherwise fetchVideoUrl. Package-visible fields such
 * as path, url and playingLocal are reachable by the helper objects that receive this activity,
 * and they feed playbackInfo and reportProblem.
 */
package co.prisator.common.anyvideo.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.AppResources.IdResources;
import co.prisator.common.anyvideo.AppResources.LayoutResources;
import co.prisator.common.anyvideo.AppResources.MenuResources;
import co.prisator.common.anyvideo.AppResources.ResString;
import co.prisator.common.anyvideo.analytics.AnalyticsSession;
import co.prisator.common.anyvideo.dialogs.AlertDialogHelper;
import co.prisator.common.anyvideo.logging.Logger;
import co.prisator.common.anyvideo.models.Conversation;
import co.prisator.common.anyvideo.models.Video;
import co.prisator.common.anyvideo.views.AVVideoControl;
import co.prisator.common.anyvideo.views.AVVideoView;

import java.io.File;
import java.util.HashMap;

public class VideoPlayerActivity extends AnyVideoActivity {

    String conversationId;
    String videoId;
    String videoKey;
    String path;
    /**
     * When this is non-null, onPause ends the analytics session, and reports and playbackInfo
     * include it.
     */
    String url;
    boolean autoplay;
    /**
     * Comes from the LOCAL extra; setUpPlayer uses the cache only when this is true and the cached
     * file exists.
     */
    private boolean local;
    /**
     * True once setUpPlayer has chosen a file path; fetchVideoUrl sets it back to false.
     */
    boolean playingLocal;
    /**
     * Set true in onDestroy, before the superclass teardown runs.
     */
    boolean destroyed;
    boolean referral;

    // Our MediaPlayer & custom playback-related controls
    AVVideoView videoView;
    AVVideoControl videoControl;

    // In case the activity is hidden and we need to come back in playable state
    int savedPosition = -1;

    private MenuItem reshareMenuItem;

    /**
     * Replaced on every onResume. onPause synchronizes and notifies on it, so onPause depends on
     * onResume having created it.
     */
    Runnable playerRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below. The overlay flag lets the
        // action bar sit over the video surface.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        destroyed = false;

        setContentView(LayoutResources.activity_video_player);

        Intent intent = getIntent();
        conversationId = intent.getStringExtra("CONVERSATION_ID");
        videoId = intent.getStringExtra("VIDEO_ID");
        videoKey = intent.getStringExtra("VIDEO_KEY");
        referral = intent.getBooleanExtra("REFERRAL", false);
        // When the extras are missing, AUTOPLAY defaults to true and REFERRAL and LOCAL default to
        // false.
        autoplay = intent.getBooleanExtra("AUTOPLAY", true);
        local = intent.getBooleanExtra("LOCAL", false);

        playingLocal = false;
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This dialog is handed to the PlayerPreparer, which runs off the UI thread.
        ProgressDialog progressDialog =
                ProgressDialog.show(
                        this,
                        "",
                        getResources().getString(
                                ResString.common_preparing_video_player),
                        true);
        progressDialog.setOwnerActivity(this);
        progressDialog.show();

        playerRunnable = new PlayerPreparer(this, progressDialog);
        new Thread(playerRunnable).start();
    }

    @Override
    protected void onPause() {
        if (videoControl != null) {
            videoControl.stopUpdates();
        }
        // The prepared listener is cleared and the position is read before the player is released.
        // setUpPlayer seeks back to savedPosition only when it plays a local file.
        if (videoView != null) {
            videoView.setOnPreparedListener(null);
            savedPosition = videoView.getCurrentPosition();
            videoView.releasePlayer();
        }

        if (url != null) {
            AnalyticsSession.getInstance().endSession();
        }

        // notify requires holding the runnable's monitor, hence the synchronized block; it wakes
        // any thread waiting on that monitor.
        synchronized (playerRunnable) {
            playerRunnable.notify();
        }

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuResources.video_player, menu);

        reshareMenuItem = menu.findItem(IdResources.activity_video_player_reshare_action);
        if (reshareMenuItem != null) {
            // The reshare item stays visible only when the app name equals one specific value.
            if (!AnyVideoApp.getInstance().getAppName().equals("anyvideo-kik")) {
                reshareMenuItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // we're using up button
        if (itemId == android.R.id.home) {
            // The up button acts as a cancel: RESULT_CANCELED goes back to the caller.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;

        } else if (itemId == IdResources.activity_video_player_reshare_action) {
            // Records whether the messenger screen was opened. If it was not, an alert says
            // reshare is unavailable.
            boolean reshareShown = false;

            Conversation conversation = Conversation.get(conversationId);
            Video video = Video.get(videoId);

            // If either record is missing, no alert is shown and the item still counts as handled.
            if ((conversation != null) && (video != null)) {
                String shortCode = conversation.getShortCode();
                String shortURL = conversation.getShortURL();

                if (shortCode != null && shortURL != null) {
                    AnyVideoApp app = AnyVideoApp.getInstance();
                    // The messenger activity is opened directly only by apps that do not use the
                    // send screen.
                    if (!app.usesSendScreen()) {
                        Intent intent = new Intent(this, app.getMessengerActivityClass());
                        // CLEAR_TOP together with SINGLE_TOP reuses an existing messenger activity
                        // in the task and drops the activities above it, instead of stacking a new
                        // instance.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("VIDEO_ID", videoId);
                        intent.putExtra("SHORT_CODE", shortCode);
                        // The share text is formatted with the conversation's short URL parsed as
                        // a Uri.
                        intent.putExtra("SEND_MESSAGE", getString(ResString.activity_progress_share_text, Uri.parse(shortURL)));
                        // Both messenger extras are set explicitly to null.
                        intent.putExtra("MESSENGER_PACKAGE", (String) null);
                        intent.putExtra("MESSENGER_MIXPANEL_ID", (String) null);
                        intent.putExtra("FROM_RECORDER", video.isFromRecorder());
                        intent.putExtra("FRONT_CAMERA", video.isFrontCamera());
                        startActivity(intent);

                        reshareShown = true;
                    }
                }

                if (!reshareShown) {
                    AlertDialogHelper.showAlert(this,
                            getString(ResString.activity_video_notification_no_reshare_title),
                            getString(ResString.activity_video_notification_no_reshare_msg));
                }
            }

            return true;

        } else if (itemId == IdResources.activity_video_player_save_action) {
            saveVideo();
            return true;

        } else if (itemId == IdResources.activity_video_player_delete_action) {
            DeleteConfirmListener listener = new DeleteConfirmListener(this);
            AlertDialogHelper.showConfirm(this, getString(ResString.dialog_delete_video),
                    getString(ResString.common_yes_delete), getString(ResString.common_no), listener);
            return true;

        } else if (itemId == IdResources.activity_video_player_report_action) {
            // Codes 0 and 0 mean no player error codes are known, so reportProblem leaves out the
            // what and extra lines.
            reportProblem(0, 0, "Problem playing video");

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every value is stored as a string. A null path or url becomes a null value, which HashMap
     * accepts. PLAYBACK_KEY is filled from videoId. PLAYBACK_SIZE is added only when there is a
     * path; File.length gives 0 if the file is absent.
     */
    final HashMap<String, String> playbackInfo() {
        HashMap<String, String> playbackInfo = new HashMap<String, String>();
        playbackInfo.put("PLAYBACK_LOCAL_FILE", Boolean.toString(local));
        playbackInfo.put("PLAYBACK_PLAYING_LOCAL", Boolean.toString(playingLocal));
        playbackInfo.put("PLAYBACK_KEY", videoId);
        playbackInfo.put("PLAYBACK_PATH", path);
        playbackInfo.put("PLAYBACK_URL", url);
        playbackInfo.put("PARAM_PLAYBACK_FAILED_HAS_CONNECTIVITY", Boolean.toString(AnyVideoApp.getInstance().hasConnectivity()));
        if (path != null) {
            playbackInfo.put("PLAYBACK_SIZE", Long.toString(new File(path).length()));
        }
        return playbackInfo;
    }

    /**
     * Touches views and dialogs, so it has to run on the UI thread. It shows a cancellable loading
     * dialog, then binds the control and the listeners, and only then sets a source. This order
     * lets the prepared and error callbacks receive loadingDialog.
     */
    final void setUpPlayer() {
        final String title;
        {
            Resources res = getResources();
            title = res.getString(ResString.common_loading);
        }

        final ProgressDialog loadingDialog = new ProgressDialog(this);

        loadingDialog.setOwnerActivity(this);
        loadingDialog.setMessage(title);
        loadingDialog.setIndeterminate(true);
        // The Back key cancels through PlayerCancelListener, but a touch outside the dialog does
        // not.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new PlayerCancelListener(this));
        loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(ResString.common_cancel),
                new PlayerCancelButtonListener(this));
        loadingDialog.show();

        videoView = (AVVideoView) findViewById(IdResources.activity_video_player_surface);
        videoControl = (AVVideoControl) findViewById(IdResources.activity_video_player_control);

        videoControl.setVideoView(videoView);

        videoView.setOnPreparedListener(new PlayerPreparedListener(this, loadingDialog));
        videoView.setOnErrorListener(new PlayerErrorListener(this, loadingDialog));
        videoView.setOnCompletionListener(new PlayerCompletionListener(this));

        Intent intent = getIntent();
        File cacheFile = null;
        // Without a videoKey there is no cache file, so LOCAL alone cannot select local playback.
        // For example, key abc resolves to getCacheFileName("abc.mp4") inside getFilesDir().
        if (videoKey != null) {
            cacheFile = new File(this.getFilesDir(), AnyVideoApp
                    .getCacheFileName(videoKey + ".mp4"));
        }
        String forcedLocalPath = intent.getStringExtra("FORCED_LOCAL_PATH");
        // The forced path wins even when LOCAL is false or no cache file exists.
        if (forcedLocalPath != null) {
            path = forcedLocalPath;
            playingLocal = true;
            Logger.debug("VideoPlayerActivity", "Playing local forced path: ", path + " " + savedPosition);
            videoView.setVideoPath(path);
            // Seeks only for positive positions, so the initial -1 and a saved 0 both start from
            // the beginning.
            if (savedPosition > 0) {
                videoView.seekTo(savedPosition);
            }
        } else if (local && cacheFile != null && cacheFile.exists()) {
            path = cacheFile.getAbsolutePath();
            playingLocal = true;
            Logger.debug("VideoPlayerActivity", "Playing local: ", path + " " + savedPosition);
            videoView.setVideoPath(path);
            if (savedPosition > 0) {
                videoView.seekTo(savedPosition);
            }
        } else {
            // In the remote case, savedPosition is not applied in this method.
            fetchVideoUrl();
        }
    }

    /**
     * Marks playback as remote before starting the asynchronous URL fetch; the task receives this
     * activity.
     */
    final void fetchVideoUrl() {
        playingLocal = false;

        new VideoUrlFetchTask(this).execute();
    }

    /**
     * The report choice carries the player's what and extra codes into ReportProblemListener; the
     * cancel choice goes to PlayErrorCancelListener.
     */
    private void showPlayError(int what, int extra) {
        ReportProblemListener reportListener = new ReportProblemListener(this, what, extra);
        PlayErrorCancelListener cancelListener = new PlayErrorCancelListener(this);
        AlertDialogHelper.showChoice(this,
                getString(ResString.activity_video_notification_play_error),
                getString(ResString.common_report_a_problem_all_caps),
                getString(ResString.common_cancel),
                reportListener,
                cancelListener);
    }

    /**
     * Builds newline-separated key/value diagnostics and sends them together with extraInfo
     * through the app. Optional lines appear only when their value is known. The size line reports
     * 0 when the path does not exist.
     */
    private void reportProblem(final int what, final int extra, final String extraInfo) {
        StringBuffer diagnostics = new StringBuffer();

        diagnostics.append("video key: " + videoKey + "\n");
        diagnostics.append("video id: " + videoId + "\n");
        if (conversationId != null) {
            diagnostics.append("conversation id: " + conversationId + "\n");

            // The short code is added only when the conversation record and its code both exist.
            Conversation conversation = Conversation.get(conversationId);
            if (conversation != null) {
                String shortCode = conversation.getShortCode();
                if (shortCode != null) {
                    diagnostics.append("short code: " + shortCode + "\n");
                }
            }
        }
        if (url != null) {
            diagnostics.append("url: " + url + "\n");
        }
        if (path != null) {
            diagnostics.append("path: " + path + "\n");
            diagnostics.append("size: " + new File(path).length() + "\n");
        }

        AnyVideoApp app = AnyVideoApp.getInstance();
        diagnostics.append("localFile: " + local + "\n");
        diagnostics.append("playingLocal: " + playingLocal + "\n");
        diagnostics.append("hasConnectivity: " + app.hasConnectivity() + "\n");

        // What and extra are recorded when either is nonzero; both zero means no codes are
        // known.
        if (what != 0 || extra != 0) {
            diagnostics.append("what: " + what + "\n");
            diagnostics.append("extra: " + extra + "\n");
        }
        diagnostics.append("\n");

        // The outer-class reference passes this activity as the context for the report.
        app.sendProblemReport(VideoPlayerActivity.this,
                extraInfo, diagnostics.toString());
    }

    // utilities
    private void saveVideo() {
        // Checks run in order: a known video, then mounted external storage, then a local-ready
        // video whose cached file exists. Each failure shows its own alert and returns before any
        // progress dialog appears.
        Video video = Video.get(videoId);
        if (video == null || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            AlertDialogHelper.showAlert(VideoPlayerActivity.this,
                    getString(ResString.activity_video_notification_play_error),
                    getString(ResString.activity_video_notification_external_storage_error));
            return;
        }

        // Uses the same cache name that setUpPlayer builds from videoKey.
        String fileName = AnyVideoApp.getCacheFileName(videoKey + ".mp4");
        File cacheFile = new File(this.getFilesDir(), fileName);
        if (!video.isLocalReady() || !cacheFile.exists()) {
            AlertDialogHelper.showAlert(VideoPlayerActivity.this,
                    getString(ResString.activity_video_notification_save_error_not_downloaded_title),
                    getString(ResString.activity_video_notification_save_error_not_downloaded));
            return;
        }

        // The four-argument show makes a non-cancelable spinner; SaveVideoTask gets it along with
        // the file name.
        ProgressDialog progressDialog = ProgressDialog.show(VideoPlayerActivity.this, "", getString(ResString.common_saving), true);
        progressDialog.setOwnerActivity(this);
        new SaveVideoTask(this, fileName, progressDialog).execute();
    }

    /**
     * Shows a non-cancelable deleting spinner and passes it to DeleteVideoTask along with this
     * activity.
     */
    final void deleteVideo() {
        ProgressDialog progressDialog =
                ProgressDialog.show(
                        this, "", this.getString(ResString.common_deleting), true);

        progressDialog.setOwnerActivity(this);

        new DeleteVideoTask(this, progressDialog).execute();
    }
}
