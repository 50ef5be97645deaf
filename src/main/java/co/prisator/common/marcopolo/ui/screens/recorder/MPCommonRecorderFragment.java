/*
 * Extends the shared recorder screen with voice, caption and doodle effects, a fixed list of video
 * filters, and creation and upload of the message being recorded. start() builds a hidden video
 * message asynchronously, then on the main thread hands its video to the base recorder. The
 * recorder callbacks then upload the message, log analytics, and on error show an alert or a
 * report dialog and usually delete the message. The EffectsView reports the user's choices through
 * the listener methods. The chosen audio effect is kept in _audioEffect and pushed to the recorder
 * whenever the screen is shown or the choice changes, and effects are cleared on hide and after
 * each recording.
 */
package co.prisator.common.marcopolo.ui.screens.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.prisator.common.CommonApplication;
import co.prisator.common.errors.VideoRecordError;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.ui.screens.recorder.RecorderFragment;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.FileUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.video.camera.CameraManager;
import co.prisator.common.video.gl.VideoFilterGraph;
import co.prisator.common.video.gl.filters.AmericaVideoFilterGraph;
import co.prisator.common.video.gl.filters.MovieStarVideoFilterGraph;
import co.prisator.common.video.gl.filters.NaturalVideoFilterGraph;
import co.prisator.common.video.gl.filters.NightVisionVideoFilterGraph;
import co.prisator.common.video.gl.filters.PopArtVideoFilterGraph;
import co.prisator.common.video.gl.filters.SketchVideoFilterGraph;
import co.prisator.common.video.gl.filters.ToonVideoFilterGraph;
import co.prisator.common.video.recorder.RecordingSession;
import co.prisator.hbmx.AudioEffect;
import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.mp.TxCancelReason;
import co.prisator.hbmx.tasks.TaskResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPCommonRecorderFragment extends RecorderFragment implements EffectsView.OnEffectsChangedListener {
    private static final Logger Log;
    /**
     * Kept here so it can be applied to a recorder that does not exist yet, because
     * updateAudioEffect does nothing while _recorder is null.
     */
    private AudioEffect _audioEffect;
    private EffectsView _effectsView;
    /**
     * Set by start() from the conversation; when true, onRecorderStarted skips the upload and
     * onRecorderStopped skips the voice-effect analytics.
     */
    private boolean _testBot;

    public MPCommonRecorderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the filter saved under CURRENT_FILTER, defaulting to index 0, which is the pop
        // art graph because it comes first in createFilterGraphs.
        this.setFilterGraphIndex(Preferences.getInstance().getInteger("CURRENT_FILTER", 0));
        // Runs once per creation, so the low-space prompt can appear before any recording starts.
        this.checkAvailableFreeSpace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The layout from getRootViewId must contain this view; if it were missing, the next line
        // would throw a NullPointerException.
        this._effectsView = (EffectsView)view.findViewById(R.id.mp_common_recorder_fragment_effects);
        this._effectsView.setListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the listener before the view is torn down, so later effect changes no longer
        // reach this fragment.
        this._effectsView.setListener(null);
        super.onDestroyView();
    }

    @Override
    protected int getRootViewId() {
        return R.layout.mp_common_recorder_fragment;
    }

    @Override
    public void onShown() {
        // Read again each time the screen is shown, because the saved filter may have changed
        // while it was hidden; it is set before super.onShown() runs.
        this.setFilterGraphIndex(Preferences.getInstance().getInteger("CURRENT_FILTER", 0));
        super.onShown();
        // Re-applies the stored effect after the base class has finished showing the screen.
        this.updateAudioEffect();
    }

    private void updateAudioEffect() {
        DevUtils.AssertMainThread();
        // With no recorder yet, the effect is only held in _audioEffect and is applied on the next
        // onShown or effect change.
        if(this._recorder != null) {
            this._recorder.setAudioEffect(this._audioEffect);
        }

    }

    public AudioEffect getAudioEffect() {
        return this._audioEffect;
    }

    @Override
    public void onHidden() {
        // Clears captions, doodles and effect choices before the base class hides the screen, so
        // the next showing starts plain.
        this.resetEffects();
        super.onHidden();
    }

    public boolean isTestBot() {
        return this._testBot;
    }

    public void start(Conversation conversation, final long maxDurationMs) {
        boolean testBot;
        // A null conversation counts as not being a test bot.
        if(conversation != null && conversation.isTestBot()) {
            testBot = true;
        } else {
            testBot = false;
        }

        this._testBot = testBot;
        // The message is created asynchronously, and recording starts only when the result arrives
        // on the main thread.
        Message.createVideoMessage(conversation, User.currentUser(), Message.HiddenState.HIDDEN).completeOnMain(new TaskResult<Message>() {
            @Override
            public void onResult(Message message) {
                // If the fragment has been detached in the meantime, the new message is dropped
                // and recording never starts.
                if(MPCommonRecorderFragment.this.getActivity() != null) {
                    MPCommonRecorderFragment.this._message = message;
                    Video video = MPCommonRecorderFragment.this._message.getVideo();
                    // Saves which camera is open at this moment on the video before recording
                    // begins.
                    video.setFrontCamera(CameraManager.getInstance().isFrontCameraOpen());
                    video.update();
                    MPCommonRecorderFragment.super.start(MPCommonRecorderFragment.this._message.getVideo(), maxDurationMs);
                    MPCommonAnalytics.getInstance().messageSend(MPCommonRecorderFragment.this._message, false);
                }

            }
        });
    }

    @Override
    protected VideoFilterGraph[] createFilterGraphs(Context context) {
        // The order here gives the saved CURRENT_FILTER index its meaning, running from 0 for pop
        // art to 6 for natural. Each graph gets a localized name and an English name.
        return new VideoFilterGraph[]{new PopArtVideoFilterGraph(context.getString(R.string.camera_preview_filter_pop_art), context.getString(R.string.camera_preview_filter_pop_art_en)), new AmericaVideoFilterGraph(context.getString(R.string.camera_preview_filter_america), context.getString(R.string.camera_preview_filter_america_en)), new MovieStarVideoFilterGraph(context.getString(R.string.camera_preview_filter_movie_star), context.getString(R.string.camera_preview_filter_movie_star_en)), new SketchVideoFilterGraph(context.getString(R.string.camera_preview_filter_sketch), context.getString(R.string.camera_preview_filter_sketch_en)), new ToonVideoFilterGraph(context.getString(R.string.camera_preview_filter_toon), context.getString(R.string.camera_preview_filter_toon_en)), new NightVisionVideoFilterGraph(context.getString(R.string.camera_preview_filter_night_vision), context.getString(R.string.camera_preview_filter_night_vision_en)), new NaturalVideoFilterGraph(context.getString(R.string.camera_preview_filter_natural), context.getString(R.string.camera_preview_filter_natural_en))};
    }

    @Override
    public void onRecorderStarted() {
        super.onRecorderStarted();
        DevUtils.AssertMainThread();
        // The upload begins as soon as recording starts, so sending can overlap recording;
        // test-bot messages are never uploaded from here.
        if(!this._testBot) {
            TransmissionManager.getInstance().uploadMessage(this._message);
        }

    }

    @Override
    public void onRecorderStopped(RecordingSession.RecordingDetails details) {
        super.onRecorderStopped(details);
        DevUtils.AssertMainThread();
        // Any final effect other than NONE counts as a voice-effect video for analytics.
        if(details.lastAudioEffect != AudioEffect.NONE && !this._testBot) {
            MPCommonAnalytics.getInstance().firstVoiceFxVideo();
        }

        // Effects are reset after every recording, so the next one starts without captions,
        // doodles or effects carried over.
        this.resetEffects();
    }

    @Override
    public void onRecorderError(final VideoRecordError error) {
        super.onRecorderError(error);
        DevUtils.AssertMainThread();
        String cause = findExceptionCause(error);
        MPCommonAnalytics.getInstance().messageRecordError(this._message, cause);
        String xid;
        if(this._video != null) {
            xid = this._video.getXID();
        } else {
            xid = null;
        }

        // xid is null when no video was set, so the log line then begins with "null".
        Log.error(xid + " failed to record - error during recording", error);
        MPCommonAnalytics.getInstance().recordError(this._message, cause);
        // A null status, or any code other than the two handled below, falls through to the
        // generic report dialog.
        Status status = error.getStatus();
        ErrorCode code;
        if(status != null) {
            code = status.getCode();
            if(code == ErrorCode.FILE_TOO_SMALL) {
                DialogBuilder.showAlert(this.getString(R.string.recorder_notification_too_short_title_error), this.getString(R.string.recorder_file_too_small_error));
            } else if(code == ErrorCode.INSUFFICIENT_FREE_SPACE) {
                DialogBuilder.showAlert(this.getString(R.string.recorder_notfication_space_error_title), this.getString(R.string.recorder_space_error));
            } else {
                this.handleRecordError(this._video, error, this.getString(R.string.recorder_notification_record_error));
            }
        } else {
            this.handleRecordError(this._video, error, this.getString(R.string.recorder_notification_record_error));
        }

        // Keep the message when recording stopped only for lack of free space
        if(status == null || status.getCode() != ErrorCode.INSUFFICIENT_FREE_SPACE) {
            // Every other failure, including a null status, deletes the message and passes
            // RECORD_FAILED as the cancel reason.
            this._message.delete(true, TxCancelReason.RECORD_FAILED);
        }

    }

    @Override
    public void onCaptionsEnabled(boolean enabled) {
        // Turning captions off clears the caption text view rather than only hiding it.
        if(enabled) {
            this.showCaptionTextView();
        } else {
            this.clearCaptionTextView();
        }

    }

    @Override
    public void onDoodlesEnable(boolean enabled) {
        this.setDoodleEnabled(enabled);
    }

    @Override
    public void onVoiceFilterChanged(AudioEffect effect) {
        this._audioEffect = effect;
        this.updateAudioEffect();
    }

    // Warns the user when less than 20 MB of storage is left
    private void checkAvailableFreeSpace() {
        DevUtils.AssertMainThread();
        // Skipped when the fragment is detached or the host activity is destroyed. The cast
        // requires the host to be a BaseActionBarActivity and throws ClassCastException otherwise.
        if(this.getActivity() != null && !((BaseActionBarActivity)this.getActivity()).isActivityDestroyed()) {
            double freeSpaceMB = FileUtils.getFreeSpaceMB(CommonApplication.getInstance().getFilesDir());
            // With 12.5 MB free, the warning shows and 12.5 is formatted into its message; with
            // exactly 20.0 MB free, nothing is shown.
            if(freeSpaceMB < 20.0D) {
                // The click listener reports a failed recording to the transition listener,
                // passing whatever _video holds at that moment, and does nothing if no listener is
                // set.
                DialogBuilder.showConfirm(this.getString(R.string.recorder_space_warning, Double.valueOf(freeSpaceMB)), this.getString(R.string.recorder_space_warning_continue), this.getString(R.string.cancel_all_caps), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(MPCommonRecorderFragment.this._listener != null) {
                            MPCommonRecorderFragment.this._listener.onRecordingFailed(MPCommonRecorderFragment.this._video);
                        }

                    }
                });
            }
        }

    }

    private void handleRecordError(Video video, Throwable error, String reason) {
        DevUtils.AssertMainThread();
        CameraManager cameraManager = CameraManager.getInstance();
        StringBuffer buffer = new StringBuffer();
        buffer.append("reason: " + reason + "\n");
        if(video != null) {
            buffer.append("filePath: " + video.getLocalPath() + "\n");
        }

        buffer.append("backCamera: " + cameraManager.isBackCameraOpen() + "\n").append("\n");
        String xid;
        if(video != null) {
            xid = video.getXID();
        } else {
            xid = null;
        }

        // Wraps the cause in a new VideoRecordError whose message is the xid plus the reason, for
        // example "null - " followed by the reason when there is no video, and shows it in a
        // report-error dialog.
        DialogBuilder.showReportErrorAlert(new VideoRecordError(xid + " - " + reason, error), this.getString(R.string.recorder_notification_title_error), reason, null, null, null);
    }

    private void resetEffects() {
        // Called on hide and after each recording stop. It resets the effect choices, removes the
        // caption text and turns doodles off.
        this._effectsView.reset();
        this.clearCaptionTextView();
        this.setDoodleEnabled(false);
    }

    static {
        Log = LoggerFactory.getLogger(MPCommonRecorderFragment.class);
    }
}
