/*
 * A list cell view that shows one message of a conversation. The cell keeps its display state in a
 * set of Property fields and binds each of them through a ViewObservable to an action that sets
 * view visibility, text or images. setMessage switches the model: it unbinds the previous message,
 * video and creator bindings and binds new ones that copy model fields into those properties
 * whenever the model reports an update. Playing, paused, thumb-animation and last-viewed state
 * come from the owning StorylineFragment, so every cell follows the fragment's current values.
 * Model access is asserted to happen on the main thread.
 */
package co.prisator.common.marcopolo.ui.screens.conversation;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.prisator.common.Property;
import co.prisator.common.marcopolo.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ui.widgets.SmileyProgressView;
import co.prisator.common.ui.widgets.imageviews.UserImageView;
import co.prisator.common.ui.widgets.imageviews.VideoImageView;
import co.prisator.common.utils.DevUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import rx.functions.Action1;

import org.a.Pair;
import org.a.Tuple5;

/**
 * The cell in the messages list table in the Conversation View
 */
public class MessagesListCell extends FrameLayout {

    private static final org.slf4j.Logger Log = org.slf4j.LoggerFactory.getLogger(MessagesListCell.class);

    /**
     * These formatters are static and shared by every cell, and they are used from the binding
     * actions below; "LLL d" gives a standalone month abbreviation followed by the day number.
     */
    static final SimpleDateFormat FMT_DAY_AND_MONTH = new SimpleDateFormat("LLL d", Locale.getDefault());
    static final SimpleDateFormat FMT_DAY_OF_WEEK = new SimpleDateFormat("EEEE", Locale.getDefault());
    static final SimpleDateFormat FMT_TIME_OF_DAY = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * The current model. It is null until setMessage runs, and setMessage compares it by identity.
     */
    Message _message;
    private final StorylineFragment _fragment;
    final VideoImageView _thumbView;
    final ImageView _pausePlayView;
    final ImageView _unplayedView;
    final View _playingControls;
    final TextView _nameView;
    final TextView _dayView;
    final TextView _timeView;
    final View _errorView;
    final View _interruptedView;
    private final View _progressView;
    final SmileyProgressView _smileyProgressView;
    final UserImageView _lastViewedBadge;
    private final ViewObservable _viewObservable;
    /**
     * Handles returned by bind for the model bindings made in setMessage; they are kept so the
     * next setMessage can unbind them before binding a new model.
     */
    private Object _messageBinding;
    private Object _videoBinding;
    private Object _creatorBinding;

    /**
     * Cell state written by the model and fragment bindings and read by the view bindings in the
     * constructor; each starts at a neutral value such as false, 0 or null.
     */
    final Property<String> _videoXID = new Property<String>(null);
    final Property<Boolean> _playing = new Property<Boolean>(false);
    final Property<Boolean> _viewed = new Property<Boolean>(false);
    final Property<Boolean> _interrupted = new Property<Boolean>(false);
    final Property<Boolean> _error = new Property<Boolean>(false);
    final Property<Boolean> _uploading = new Property<Boolean>(false);
    final Property<Integer> _progress = new Property<Integer>(0);
    final Property<String> _creatorName = new Property<String>(null);
    final Property<Long> _createdAtSeconds = new Property<Long>(0L);
    final Property<Boolean> _live = new Property<Boolean>(false);
    final Property<Boolean> _lastViewed = new Property<Boolean>(false);


    MessagesListCell(final Context context, StorylineFragment fragment) {
        super(context);
        _fragment = fragment;


        // Inflating with attachToRoot true adds the layout's views as children of this
        // FrameLayout, which is what lets the findViewById calls below find them.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.storyline_messages_list_cell, this, true);

        _thumbView = (VideoImageView) findViewById(R.id.storyline_message_cell_thumb);
        _pausePlayView = (ImageView) findViewById(R.id.storyline_message_cell_pause_play);
        _unplayedView = (ImageView) findViewById(R.id.storyline_message_cell_unplayed);
        _playingControls = findViewById(R.id.storyline_message_cell_info_container);
        _nameView = (TextView) findViewById(R.id.storyline_message_cell_name);
        _dayView = (TextView) findViewById(R.id.storyline_message_cell_day);
        _timeView = (TextView) findViewById(R.id.storyline_message_cell_time);
        _errorView = findViewById(R.id.storyline_message_cell_progress_error_view);
        _interruptedView = findViewById(R.id.storyline_message_cell_progress_interrupted);
        _progressView = findViewById(R.id.storyline_message_cell_progress_container);
        _smileyProgressView = (SmileyProgressView) findViewById(R.id.storyline_message_cell_smiley_progress);
        _smileyProgressView.configure(_progressView);
        _lastViewedBadge = (UserImageView) findViewById(R.id.storyline_last_viewed);


        //
        // View observable bindings
        //

        _viewObservable = new ViewObservable(this);

        // Decides which overlay shows, in a fixed priority: playing, then error, then uploading or
        // pending dismiss, then interrupted, then none. For example, with playing and error both
        // true only the playing controls show. Every branch sets all four overlays, so an overlay
        // left over from an earlier state is always hidden again.
        _viewObservable.bind(_playing.combine(
                        _error,
                        _uploading,
                        _smileyProgressView.pendingDismiss,
                        _interrupted),

                new Action1<Tuple5<Boolean, Boolean, Boolean, Boolean, Boolean>>() {
                    public void call(Tuple5<Boolean, Boolean, Boolean, Boolean, Boolean> tuple5) {
                        boolean playing = tuple5.first.booleanValue();
                        boolean error = tuple5.second.booleanValue();
                        boolean uploading = tuple5.third.booleanValue();
                        boolean dismiss = tuple5.fourth.booleanValue();
                        boolean interrupted = tuple5.fifth.booleanValue();

                        if (playing) {
                            _playingControls.setVisibility(View.VISIBLE);
                            _errorView.setVisibility(View.GONE);
                            _interruptedView.setVisibility(View.GONE);
                            _smileyProgressView.hide();
                        } else if (error) {
                            _playingControls.setVisibility(View.GONE);
                            _errorView.setVisibility(View.VISIBLE);
                            _interruptedView.setVisibility(View.GONE);
                            _smileyProgressView.hide();
                        } else if (uploading || dismiss) {
                            _playingControls.setVisibility(View.GONE);
                            _errorView.setVisibility(View.GONE);
                            _interruptedView.setVisibility(View.GONE);
                            _smileyProgressView.show();
                        } else if (interrupted) {
                            _playingControls.setVisibility(View.GONE);
                            _errorView.setVisibility(View.GONE);
                            _interruptedView.setVisibility(View.VISIBLE);
                            _smileyProgressView.hide();
                        } else {
                            _playingControls.setVisibility(View.GONE);
                            _errorView.setVisibility(View.GONE);
                            _interruptedView.setVisibility(View.GONE);
                            _smileyProgressView.hide();
                        }
                    }
                }
        );

        _viewObservable.bind(_progress,

                new Action1<Integer>() {
                    public void call(Integer progress) {
                        _smileyProgressView.setProgress(progress);

                    }
                }
        );

        _viewObservable.bind(_viewed,

                new Action1<Boolean>() {
                    public void call(Boolean viewed) {
                        // The unplayed marker shows only while the message has not been viewed.
                        _unplayedView.setVisibility(viewed ? View.GONE : View.VISIBLE);

                    }
                }
        );

        _viewObservable.bind(_lastViewed,

                new Action1<Boolean>() {
                    public void call(Boolean lastViewed) {
                        // This reads the current _message each time lastViewed changes. For a
                        // group conversation it leaves the badge visibility as it already was.
                        if (_message.getConversation().isGroup()) {
                            // for group conversations, we don't want to show a last viewed badge
                        } else {
                            _lastViewedBadge.setVisibility(lastViewed ? View.VISIBLE : View.GONE);
                        }

                    }
                }
        );


        _viewObservable.bind(_creatorName,

                new Action1<String>() {
                    public void call(String creatorName) {
                        // A null creator name is shown as empty text rather than passed to
                        // setText.
                        _nameView.setText((creatorName == null) ? "" : creatorName);

                    }
                }
        );

        // Chooses the date label. A live message shows only "talking now" in the day view.
        // Otherwise, a message older than one week shows month and day with no time. Within a
        // week, a message whose day of year matches today shows only the time; any other day shows
        // the weekday name and the time. For example, a message sent three days ago at 14:05 shows
        // its weekday and "2:05 PM".
        _viewObservable.bind(_createdAtSeconds.combine(_live),

                new Action1<Pair<Long, Boolean>>() {
                    public void call(Pair<Long, Boolean> pair) {

                        Long createdAtSec = pair.first;
                        boolean live = pair.second.booleanValue();

                        if (live) {
                            _dayView.setVisibility(VISIBLE);
                            _timeView.setVisibility(GONE);
                            _dayView.setText(getContext().getString(R.string.conversation_status_talking_now));

                        } else {
                            // The model stores seconds, so the value is scaled to milliseconds.
                            // The initial value 0 is the epoch and therefore falls into the
                            // older-than-a-week branch.
                            long createdAtMS = createdAtSec * 1000;
                            Date createdAtDate = new Date(createdAtMS);

                            if ((System.currentTimeMillis() - createdAtMS) > DateUtils.WEEK_IN_MILLIS) {
                                _dayView.setVisibility(VISIBLE);
                                _dayView.setText(FMT_DAY_AND_MONTH.format(createdAtDate));
                                _timeView.setVisibility(GONE);
                            } else {
                                Calendar todayCal = Calendar.getInstance();
                                Calendar createdAtCal = new GregorianCalendar();
                                createdAtCal.setTimeInMillis(createdAtMS);
                                // Only DAY_OF_YEAR is compared, not the year. A timestamp in the
                                // future also reaches this branch, because its age is negative and
                                // so not more than a week.
                                if (todayCal.get(Calendar.DAY_OF_YEAR) == createdAtCal.get(Calendar.DAY_OF_YEAR)) {
                                    _dayView.setVisibility(GONE);
                                    _timeView.setVisibility(VISIBLE);
                                    _timeView.setText(FMT_TIME_OF_DAY.format(createdAtDate));
                                } else {
                                    _dayView.setVisibility(VISIBLE);
                                    _dayView.setText(FMT_DAY_OF_WEEK.format(createdAtDate));
                                    _timeView.setVisibility(VISIBLE);
                                    _timeView.setText(FMT_TIME_OF_DAY.format(createdAtDate));
                                }
                            }
                        }
                    }
                }
        );


        _viewObservable.bind(_fragment.playingVideoXID.combine(_videoXID),

                new Action1<Pair<String, String>>() {
                    public void call(Pair<String, String> pair) {
                        String fragmentPlayingVideoXID = pair.first;
                        String videoXID = pair.second;
                        // The cell counts as playing only when both XIDs are non-null and equal.
                        // The result goes into _playing, which drives the overlay binding above.
                        boolean playing = videoXID != null && fragmentPlayingVideoXID != null && fragmentPlayingVideoXID.equals(videoXID);
                        _playing.set(playing);

                    }
                }
        );

        _viewObservable.bind(_fragment.videoPaused,

                new Action1<Boolean>() {
                    public void call(Boolean videoPaused) {
                        Resources resources = getResources();
                        // A paused video shows the play icon and a running one shows the pause
                        // icon.
                        Drawable drawable = videoPaused
                                ? resources.getDrawable(R.drawable.btn_play)
                                : resources.getDrawable(R.drawable.btn_pause);
                        _pausePlayView.setImageDrawable(drawable);
                    }
                }
        );

        _viewObservable.bind(_fragment.thumbAnimationEnabled,

                new Action1<Boolean>() {
                    public void call(Boolean animationEnabled) {
                        _thumbView.setAnimated(animationEnabled);

                    }
                }
        );

        _viewObservable.bind(_fragment.latestWatchedMessageXID,
                new Action1<String>() {
                    @Override
                    public void call(String latestWatchedMessageXID) {
                        // lastViewed is true only when the fragment's latest watched XID equals
                        // this cell's message XID; a null XID clears it.
                        _lastViewed.set(latestWatchedMessageXID != null && latestWatchedMessageXID.equals(_message.getXID()));

                    }
                }
        );

    }


    /**
     * Return the model.
     */
    Message getMessage() {
        // The model is read and written only from the main thread, the same thread the bindings
        // update views on.
        DevUtils.AssertMainThread();

        return _message;
    }

    /**
     * Set the model.
     */
    void setMessage(final Message message) {
        DevUtils.AssertMainThread();

        // When the same instance is set again, the existing bindings are kept and no work is done.
        if (_message == message) {
            return;
        }

        // Hides the progress view before the switch so that upload progress from the previous
        // message does not stay visible on a reused cell.
        _smileyProgressView.hide();
        _message = message;

        // The old model bindings are removed first, so updates from the previous message, video or
        // creator can no longer write into this cell's properties.
        _viewObservable.unbind(_messageBinding);
        _viewObservable.unbind(_videoBinding);
        _viewObservable.unbind(_creatorBinding);

        //
        // Message
        //


        _messageBinding = _viewObservable.bind(message.getUpdateObservable(),

                new Action1<Void>() {
                    // On each update of the message, copies its viewed, interrupted, creation time
                    // and live fields into the cell properties.
                    public void call(Void found) {
                        _viewed.set(message.isViewed());
                        _interrupted.set(message.isInterrupted());
                        _createdAtSeconds.set(message.getCreatedAtSec());
                        _live.set(message.isLive());

                    }
                }
        );


        //
        // Video
        //


        final Video video = message.getVideo();
        _videoBinding = _viewObservable.bind(video.getUpdateObservable(),

                new Action1<Void>() {
                    // On each update of the video, copies its XID, upload progress and upload
                    // state into the cell properties; only the UNRECOVERABLE upload state counts
                    // as an error.
                    public void call(Void found) {
                        _videoXID.set(video.getXID());
                        _error.set(video.getVideoUploadState() == Video.VideoUploadState.UNRECOVERABLE);
                        _uploading.set(video.isUploadInProgress());
                        _progress.set(video.getUploadProgress());

                    }
                }
        );

        _thumbView.setVideo(video);


        //
        // User
        //


        User creator = message.getCreator();
        // Without a creator the name is set to empty and no creator binding is made.
        if (creator != null) {
            final User finalCreator = creator;
            _creatorBinding = _viewObservable.bind(creator.getUpdateObservable(),

                    new Action1<Void>() {
                        public void call(Void addedUser) {
                            _creatorName.set(finalCreator.getShortName());

                        }
                    }
            );
        } else {
            _creatorName.set("");
        }

        Conversation conversation = _message.getConversation();
        // Group and test-bot conversations get no badge user. For a one-to-one conversation the
        // badge shows the first user in the conversation's user list, so that list must not be
        // empty.
        if (conversation.isGroup() || conversation.isTestBot()) {
            // for group and test bot conversations, we don't want to show a last viewed badge
        } else {
            User user = conversation.getUsers().get(0);
            _lastViewedBadge.setUser(user);
        }

        // The fragment binding reacts only when the fragment's value changes, not when the message
        // changes, so the last-viewed flag is set here from the fragment's current value for the
        // new message.
        String xid = _fragment.latestWatchedMessageXID.get();
        _lastViewed.set(xid != null && xid.equals(message.getXID()));

    }
}
