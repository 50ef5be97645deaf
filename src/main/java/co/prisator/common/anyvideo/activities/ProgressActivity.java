/*
 * Shows upload progress for one video and lets the user cancel it, retry it or hand the finished
 * link back to a messenger. onCreate reads the messenger extras, registers a ProgressStateListener
 * for progress, state and share-text broadcasts, shows a loading spinner and starts a
 * LoadVideoTask. The task and the listener call back into the package-private methods here to fill
 * in the video, conversation, thumbnail, progress views and error dialogs. Three flags coordinate
 * the flow: finished blocks UI work once the activity is destroyed, sending stops a second exit or
 * share, and dialog holds the single error dialog currently shown.
 */
package co.prisator.common.anyvideo.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.AppActions;
import co.prisator.common.anyvideo.AppResources;
import co.prisator.common.anyvideo.AppResources.IdResources;
import co.prisator.common.anyvideo.AppResources.MenuResources;
import co.prisator.common.anyvideo.AppResources.ResString;
import co.prisator.common.anyvideo.Analytics;
import co.prisator.common.anyvideo.log.Logger;
import co.prisator.common.anyvideo.models.Conversation;
import co.prisator.common.anyvideo.models.Video;
import co.prisator.common.anyvideo.ui.AlertDialogHelper;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ProgressActivity extends AnyVideoActivity {

    /**
     * Volatile, so a reference written on another thread is visible to the UI thread without
     * locking; both stay null until loading fills them in, and several methods check for null
     * before use.
     */
    volatile Video video;
    volatile Conversation conversation;

    /**
     * Set only in onDestroy; every guarded method returns early once it is true, so no dialog,
     * view or intent is touched after destruction.
     */
    boolean finished;
    boolean thumbnailLoaded;

    /**
     * Latches true when the activity starts leaving (share, return or cancel) so a second tap
     * cannot launch twice; onResume clears it so a user who comes back can try again.
     */
    private boolean sending;
    /**
     * The one dialog this activity tracks; showErrorDialog opens a new one only while this is
     * null, and dismissDialog resets it.
     */
    Dialog dialog;
    ProgressDialog progressDialog;
    private BroadcastReceiver receiver;
    String messengerPackage;
    private String mixpanelId;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // show the up action
        final android.support.v7.a.a_2 actionBar = a();
        if (actionBar != null)
        {
            actionBar.a(true);
        }
        setContentView(AppResources.LayoutResources.activity_progress);
        messengerPackage = getIntent().getStringExtra("MESSENGER_PACKAGE");
        mixpanelId = getIntent().getStringExtra("MESSENGER_MIXPANEL_ID");


        final AnyVideoApp app = AnyVideoApp.getInstance();

        // True when the presence of a messenger package matches the app's messenger mode. For
        // example, a null package with messenger mode off gives true, while a non-null package
        // with messenger mode off gives false.
        boolean isMessengerSend = (messengerPackage == null && !app.isMessengerMode()) ||
                (messengerPackage != null && app.isMessengerMode());

        receiver = new ProgressStateListener(this, isMessengerSend);
        app.getBroadcaster().register(receiver,
                AppActions.ACTION_PROGRESS_CHANGED,
                AppActions.ACTION_STATE_CHANGED,
                AppActions.ACTION_SHARE_TEXT_CHANGED);

        progressDialog = ProgressDialog.show(ProgressActivity.this, "",
                    getResources().getString(ResString.common_loading), true);
        progressDialog.setOwnerActivity(this);

        // Runs after the receiver is registered, so broadcasts raised while the video loads are
        // not missed.
        new LoadVideoTask(this, app, isMessengerSend).execute();
    }

	@Override
	public void onDestroy() {
        finished = true;
        AnyVideoApp app = AnyVideoApp.getInstance();
        // Unregisters the receiver registered in onCreate; finished is set first so callbacks that
        // are still running see it and do nothing.
        app.getBroadcaster().unregister(receiver);
        super.onDestroy();
	}

    @Override
    protected void onResume() {
        // Re-arms sharing and cancelling after the user returns from the activity that a share or
        // return opened.
        sending = false;
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent actionData) {
        super.onActivityResult(requestCode, resultCode, actionData);
        // Any OK result continues the post, with the signed-in user set as creator; conversation
        // must already be loaded here, because it is dereferenced without a null check.
        if(resultCode == RESULT_OK) {
            AnyVideoApp app = AnyVideoApp.getInstance();
            conversation.setCreator(app.getSession().getUser());
            new PostConversationTask(this, conversation).execute();
            postVideo(true);
        } else {
            cancelPost();
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuResources.progress, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AnyVideoApp app = AnyVideoApp.getInstance();
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
		    cancelPost();
		    return true;
		} else if (itemId == IdResources.activity_progress_report_action) {
			// Builds a plain-text diagnostic with video key and id, conversation id and
			// connectivity, skipping any part that has not loaded yet.
			final StringBuffer msg = new StringBuffer();
			if(null != video) {
				msg.append("video key: ").append(video.getKey()).append("\n");
				msg.append("video id: ").append(video.getID()).append("\n");
			}
			if(null != conversation) {
				msg.append("conversation id: ").append(conversation.getID()).append("\n");
			}
			msg.append("hasConnectivity: ").append(app.hasConnectivity()).append("\n");
			msg.append("\n");

			app.reportProblem(this, "Problem sending video", msg.toString());
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Consumes the back key so it goes through cancelPost's guards instead of closing the
        // activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancelPost();
            return true;
        } else {
		    return super.onKeyDown(keyCode, event);
        }
	}

    @Override
    public void onBackPressed() {
        // back is handled in onKeyDown
    }

	/**
	 * Asks whether to delete the video if it has not been posted yet.
	 */
	public void handleCancelButtonClick(View view) {
        // Does nothing until the conversation has loaded, or once its post has been sent.
        if (null != conversation && !conversation.getPostSent()) {
            confirmDeleteVideo();
        }
	}

    /**
     * Marks the conversation ready for posting and starts sending the video.
     */
    private void postVideo(boolean canShowDialog) {
        AnyVideoApp app = AnyVideoApp.getInstance();
        conversation.setReadyForPost(true);
        // Uploads are unpaused before the send task starts, so the task does not meet a paused
        // queue.
        app.setUploadsPaused(false);
        new SendVideoTask(this, app, conversation, canShowDialog).execute();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    final void shareToMessenger() {
        Logger.debug("ProgressActivity", "Sending to messenger: ", messengerPackage);
        // Shares only once per visit and never after destruction; the guard reads sending, which
        // is set below before the home activity starts.
        if (!sending && !finished) {
            final String shortUrl = conversation.getShortURL();

            // Newer platforms use the content clipboard with a labelled ClipData; older ones fall
            // back to the text-only clipboard with the same short URL.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = ClipData
                        .newPlainText(getString(ResString.app_name), shortUrl);
                clipboard.setPrimaryClip(clip);
            } else {
                final android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                        getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(shortUrl);
            }

            String shortCode = conversation.getShortCode();

            String sendMessage = getString(ResString.activity_progress_share_text, Uri.parse(shortUrl));

            String videoId = video.getID();
            boolean isFromRecorder = video.isFromRecorder();
            boolean isFrontCamera = video.isFrontCamera();

            // Set before the dialog is dismissed and the intent is sent, so a broadcast arriving
            // in between cannot share a second time.
            sending = true;

            dismissDialog();

            Intent intent = new Intent(ProgressActivity.this, AnyVideoApp.getInstance().getHomeActivityClass());
            // CLEAR_TOP with SINGLE_TOP brings an existing home activity forward and drops the
            // activities above it, delivering the extras to it rather than stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("VIDEO_ID", videoId);
            intent.putExtra("SHORT_CODE", shortCode);
            intent.putExtra("SEND_MESSAGE", sendMessage);
            intent.putExtra("MESSENGER_PACKAGE", messengerPackage);
            intent.putExtra("MESSENGER_MIXPANEL_ID", mixpanelId);
            intent.putExtra("FROM_RECORDER", isFromRecorder);
            intent.putExtra("FRONT_CAMERA", isFrontCamera);
            startActivity(intent);
        }
    }

    final void loadThumbnail() {
        if (!finished) {
            // The thumbnail path is the app's private files directory plus the converted name of
            // the video key with ".jpg" added.
            final String fileName = AnyVideoApp.toFileName(video.getKey() + ".jpg");
            final String filePath = getFilesDir() + File.separator + fileName;
            try {
                FileInputStream in = new FileInputStream(filePath);
                Bitmap bitmap = BitmapFactoryInstrumentation.decodeStream(in);
                in.close();
                final ImageView videoImageView = (ImageView)findViewById(IdResources.activity_main_frame_video_preview);
                videoImageView.setImageBitmap(bitmap);
                // We must always make thumbnail a square
                // Height restriction - must be same as width which is dynamic
                final ViewGroup.LayoutParams lp = videoImageView.getLayoutParams();
                // Sets the height equal to the view's current width so the preview is square.
                lp.height = videoImageView.getWidth();
                thumbnailLoaded = true;
            } catch (IOException e1) {
                Logger.error("ProgressActivity", "thumb failed", e1);
            }
        }
    }

    final void showErrorDialog() {
        if (null == dialog && !finished) {
            String result = video.getResult();
            // Client or server errors offer Retry or Cancel; UNRECOVERABLE_ERROR shows a message
            // only; any other result shows nothing and leaves dialog null.
            if (result.equals("CLIENT_ERROR") || result .equals("SERVER_ERROR")) {
                final RetryListener retryListener = new RetryListener(this);
                final CancelListener cancelListener = new CancelListener(this);
                final String message = getString(ResString.activity_progress_no_connection_error);
                final String btn1 = getString(ResString.common_retry);
                final String btn2 = getString(ResString.common_cancel);
                dialog = AlertDialogHelper.showConfirm(this, message, btn1, btn2, retryListener, cancelListener);
            } else {
                if (result.equals("UNRECOVERABLE_ERROR")) {
                    final UnrecoverableErrorListener onClickListener = new UnrecoverableErrorListener(this);
                    Logger.debug("ProgressActivity", "Corrupt: unrecoverable error " + video.getID() + " " + video.getState());
                    dialog = AlertDialogHelper.showMessage(this,
                            getString(ResString.activity_progress_unrecoverable_title),
                            getString(ResString.activity_progress_unrecoverable_message),
                            onClickListener);
                }
            }
        }
    }

    final void updateProgressViews() {
        ((TextView) findViewById(IdResources.activity_progress_progress_text_view)).setText(video.getTaskName());
        ((TextView) findViewById(IdResources.activity_progress_percentage_number_text_view)).setText(Integer.toString(video.getTaskProgress()));
        ((ProgressBar) findViewById(IdResources.activity_progress_bar)).setProgress(video.getTaskProgress());
    }

    final void saveConversation() {
        new SaveConversationTask(this, conversation).execute();
    }

    final void startSignup() {
        // Request code 0 is not checked in onActivityResult, which acts on the result code alone.
        Analytics.track("SIGNUP_START", "Source", "sendto");
        final Intent intent = new Intent(this, SignupActivity.class);
        intent.putExtra("FROM_SENDING", true);
        startActivityForResult(intent, 0);
    }

    final void returnToMessenger() {
        // Same guard and latch as shareToMessenger, but it returns home without any share extras.
        if (!sending && !finished) {
            sending = true;
            dismissDialog();
            final Intent intent = new Intent(ProgressActivity.this, AnyVideoApp.getInstance().getHomeActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    private void dismissDialog() {
        // A dialog that is no longer showing is kept, so showErrorDialog will not replace it.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    final void cancelPost() {
        if (null != conversation && !sending && !finished) {
            // Clears the ready flag first. If the post was never sent, the activity finishes as
            // cancelled. If it was already sent, the flag is restored to what it was: ready true
            // and sent true ends with ready true, while ready false and sent true stays false.
            // CancelPostTask runs in every case that passes the guard.
            final boolean wasReadyForPost = conversation.getReadyForPost();
            conversation.setReadyForPost(false);
            if (!conversation.getPostSent()) {
                sending = true;
                dismissDialog();
                setResult(RESULT_CANCELED);
                finish();
            } else if (wasReadyForPost) {
                conversation.setReadyForPost(true);
            }
            new CancelPostTask(this, conversation).execute();
        }
    }

    private void confirmDeleteVideo() {
        if (null != conversation && !conversation.getPostSent() && !finished)
        {
            final boolean wasReadyForPost = conversation.getReadyForPost();
            // The ready flag stays cleared while the confirm dialog is open; the delete listener
            // receives the earlier value and the conversation.
            conversation.setReadyForPost(false);
            final DeleteVideoListener deleteVideoListener = new DeleteVideoListener(this, wasReadyForPost, conversation);
            final KeepVideoListener keepVideoListener = new KeepVideoListener(this);

            final String message = getString(ResString.dialog_delete_video);
            final String positive = getString(ResString.common_yes_delete);
            final String negative = getString(ResString.common_no);

            AlertDialogHelper.showConfirm(this, message, positive, negative, keepVideoListener, deleteVideoListener);
        }
    }

}
