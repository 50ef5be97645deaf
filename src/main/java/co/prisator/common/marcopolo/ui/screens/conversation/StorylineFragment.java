/*
 * Shows one conversation's messages in a list, turns taps into start or pause requests for the
 * host listener, and offers a long-press menu of actions for each message. Scrolling is driven by
 * two flags: _autoscrollEnabled, which dragging turns off and tapping, reaching the end or a new
 * conversation turn back on, and _scrollToEnd, a deferred jump to the last item that runs on the
 * next list change. setConversation resets these flags and points a loader at the viewed-messages
 * query, which feeds latestWatchedMessageXID. Using a video as the conversation icon runs in a
 * background Task that may first download the video, then extracts a GIF and saves it on the
 * conversation.
 */
package co.prisator.common.marcopolo.ui.screens.conversation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import co.prisator.common.CommonApplication;
import co.prisator.common.Property;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.ui.screens.conversationArchive.ConversationArchiveActivity;
import co.prisator.common.marcopolo.ui.screens.forwardMessage.ForwardMessageActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.ormlite.PreparedQueryLoader;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.common.ui.screens.base.BaseFragmentWithListener;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.EmailUtils;
import co.prisator.common.utils.ImageUtils;
import co.prisator.common.utils.VideoActivityUtils;
import co.prisator.common.utils.XIDUtils;
import co.prisator.hbmx.CropType;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorylineFragment extends BaseFragmentWithListener<StorylineFragment.OnStorylineInteractionListener> {
    static final Logger Log = LoggerFactory.getLogger(StorylineFragment.class);
    /**
     * XID of the video now playing; a tap compares it with the tapped message to choose between
     * pause and start, and setConversation clears it.
     */
    final Property<String> playingVideoXID = new Property<String>(null);
    /**
     * XID of the last row returned by the viewed-messages loader, or null after the loader is
     * reset.
     */
    final Property<String> latestWatchedMessageXID = new Property<String>(null);
    /**
     * Read together with playingVideoXID, so a tap on the playing video pauses it only while it is
     * not already paused.
     */
    final Property<Boolean> videoPaused = new Property<Boolean>(false);
    final Property<Boolean> thumbAnimationEnabled = new Property<Boolean>(true);
    /**
     * StorylineFragmentView observes this to show its empty-state text; it is only updated while
     * the fragment is visible.
     */
    final Property<Boolean> conversationEmpty = new Property<Boolean>(false);
    Conversation _conversation;
    /**
     * Pending request to jump to the last item on the next list change, set by setConversation and
     * by scrollToMessage when the message is not yet in the list.
     */
    boolean _scrollToEnd;
    /**
     * While false, scrollToMessage does nothing, so a user who dragged up is not pulled away from
     * what they are reading.
     */
    boolean _autoscrollEnabled;
    /**
     * Last item count reported by the list, cached even while the fragment is hidden or paused.
     */
    int _itemCount;
    private StorylineFragmentView _view;
    private PreparedQueryLoader<Message> _latestWatchedLoader;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the host activity is already destroyed, no view is built and the fields set below
        // stay unset; the cast requires the host to be a BaseActionBarActivity.
        if (((BaseActionBarActivity) getActivity()).isActivityDestroyed()) {
            return null;
        }

        _view = new StorylineFragmentView(getActivity(), this);
        final MessagesListView messagesList = _view.getMessagesList();
        messagesList.setStorylineFragment(this);
        messagesList.setChangeListener(new MessagesListView.ChangeListener() {
            @Override
            public void onChanged(int _itemCount) {
                DevUtils.AssertMainThread();
                // The count is cached even while hidden, but the empty flag and pending scroll
                // below wait for a change that arrives while the fragment is visible.
                StorylineFragment.this._itemCount = _itemCount;
                if (!StorylineFragment.this.isHiddenOrPaused()) {
                    StorylineFragment.this.conversationEmpty.set(_itemCount == 0);
                    if (StorylineFragment.this._scrollToEnd) {
                        // The flag is cleared before scrolling, so the jump happens once; for
                        // example, with 12 items it scrolls to position 11 without animation.
                        StorylineFragment.this._scrollToEnd = false;
                        messagesList.scrollToPosition(_itemCount - 1, false);
                    }
                }
            }
        });

        messagesList.setClickListener(new MessagesListView.ClickListener() {

            @Override
            public void onMessageClicked(View view, Message message) {
                if (_listener != null) {
                    String playingXID = playingVideoXID.get();
                    // Pause only when the tapped message's video is the one playing and it is not
                    // paused; for a different message, nothing playing, or a paused video, the
                    // listener is asked to start playback of the tapped message.
                    boolean pause = playingXID != null && playingXID.equals(message.getVideoXID()) && !videoPaused.get();
                    if (pause) {
                        _listener.onStorylinePausePlayback();
                    } else {
                        _listener.onStorylineStartPlayback(message);

                        // Enable autoscroll on tap video
                        _autoscrollEnabled = true;
                    }
                }
            }

            @Override
            public void onMessageLongClicked(View view, final Message message) {
                Video video = message.getVideo();
                // The menu is offered only for messages that carry a video.
                if (message != null && video != null) {
                    // In debuggable builds the video XID is also copied to the clipboard.
                    if (CommonApplication.getEnvironment().isDebuggable()) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("VideoID", video.getXID());
                        clipboard.setPrimaryClip(clip);
                    }

                    final List<CharSequence> list = new ArrayList<>();
                    final String retryOption = getString(R.string.storyline_option_retry_upload);
                    final String forwardOption = getString(R.string.storyline_option_forward);
                    final String saveOption = getString(R.string.storyline_option_save_video);
                    final String useAsIconOption = getString(R.string.storyline_option_use_as_icon);
                    final String supportEmailOption = getString(R.string.storyline_report_problem_title);
                    final String deleteOption = getString(R.string.storyline_option_delete_message);
                    // The options are added in a fixed order, which is the menu order: retry only
                    // for an unrecoverable upload, forward and save only for the sender,
                    // use-as-icon unless this is a test bot, report always, and delete only for
                    // the sender; for example, someone else's uploaded video in a normal chat
                    // shows just use-as-icon and report.
                    boolean ownedMsg;
                    if (message.getVideo().getVideoUploadState() == Video.VideoUploadState.UNRECOVERABLE) {
                        list.add(retryOption);
                    }
                    User user = User.currentUser();
                    // The message counts as owned only if a user is signed in and their ID matches
                    // the message's creator ID.
                    ownedMsg =  (user != null && message.getCreatorID() == user.getID());
                    if (ownedMsg) {
                        list.add(forwardOption);
                        list.add(saveOption);
                    }
                    if (!_conversation.isTestBot()) {
                        list.add(useAsIconOption);
                    }
                    list.add(supportEmailOption);
                    if (ownedMsg) {
                        list.add(deleteOption);
                    }
                    final CharSequence[] options = list.toArray(new CharSequence[list.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(StorylineFragment.this.getActivity());
                    builder.setTitle("Video");
                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes the same list the options array was copied from, and
                            // the chosen label is matched by text against each option string in
                            // turn.
                            final CharSequence item = list.get(which);
                            if (item.equals(retryOption)) {
                                message.retryVideoUpload();
                            } else if (item.equals(forwardOption)) {
                                Intent forwardIntent = ForwardMessageActivity.buildStartIntent(getActivity(), message, _conversation);
                                startActivityForResult(forwardIntent, 6);
                            } else if (item.equals(saveOption)) {
                                VideoActivityUtils.saveVideo((BaseActionBarActivity) getActivity(), message.getVideo());
                            } else if (item.equals(useAsIconOption)) {
                                useVideoAsConversationIcon(message);
                            } else if (item.equals(supportEmailOption)) {
                                final String subject = StorylineFragment.this.getString(R.string.email_utils_video_support_email_subject);
                                EmailUtils.sendSupportEmail(StorylineFragment.this.getActivity(), subject, _conversation, message);
                            } else if (item.equals(deleteOption)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(StorylineFragment.this.getActivity());
                                builder.setTitle(getString(R.string.storyline_delete_message_alert_title))
                                        .setMessage(getString(R.string.storyline_delete_message_alert_msg))
                                        .setPositiveButton(getString(R.string.delete_all_caps), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                deleteMessage(message);
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.cancel_all_caps), null);
                                builder.create().show();
                            }
                        }
                    });
                    builder.show();
                }
            }

            @Override
            public void onSeeMoreClicked() {
                Intent conversationArchiveIntent = ConversationArchiveActivity.buildStartIntent(getActivity(), _conversation);
                startActivityForResult(conversationArchiveIntent, 5);
            }

        });

        // Autoscroll management logic: Disable autoscroll when user initiates a scroll up via Drag. Enable autoscroll
        // when user reaches the last cell.
        messagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only these two states change the flag: reaching idle at the end of the list
                // turns it on, and starting a drag turns it off.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && messagesList.isScrolledToEnd()) {
                    _autoscrollEnabled = true;
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING && _autoscrollEnabled) {
                    _autoscrollEnabled = false;
                }
            }
        });

        final Dao<Message, String> messageDao = CommonDaoManager.getInstance().getMessageDao();
        _latestWatchedLoader = new PreparedQueryLoader<Message>(getActivity(), messageDao) {
            @Override
            public void onLoadFinished(Cursor data, PreparedQuery<Message> query) {
                // Only the last row of the viewed-messages cursor is mapped; an empty cursor, or a
                // mapping error, which is only logged, leaves the previous XID in place.
                if (data.moveToLast()) {
                    Message message;
                    try {
                        // The row is mapped through the DAO's object cache, so the prepared query
                        // turns the cursor row into a Message.
                        message = query.mapRow(new AndroidDatabaseResults(data, messageDao.getObjectCache(), true));
                        latestWatchedMessageXID.set(message.getXID());
                    } catch (SQLException e) {
                        Log.error("Failed to update storyline cell with last message viewed", e);
                    }
                }
            }

            @Override
            public void onLoaderReset() {
                latestWatchedMessageXID.set(null);
            }
        };
        // setConversation skips view work while _view is null, so this call applies a conversation
        // assigned before the view existed to the list and the loader.
        setConversation(_conversation);

        return _view;
    }

    /**
     * Reads through _view, so this needs onCreateView to have built the view first.
     */
    public Message getLatestMessage() {
        ActivityUtils.isMainThread();
        return _view.getMessagesList().getLatestMessage();
    }

    public int getItemCount() {
        DevUtils.AssertMainThread();
        return _itemCount;
    }

    /**
     * A new conversation opens at the end, with autoscroll on and no video marked as playing.
     */
    public void setConversation(Conversation conversation) {
        DevUtils.AssertMainThread();

        _conversation = conversation;
        _scrollToEnd = true;
        _autoscrollEnabled = true;
        playingVideoXID.set(null);
        if (_view != null) {
            _view.getMessagesList().setConversation(conversation);

            // Null, group and test-bot conversations get a null query instead of the
            // viewed-messages query.
            if (conversation == null || conversation.isGroup()  || conversation.isTestBot()) {
                _latestWatchedLoader.setQuery(null);
            } else {
                _latestWatchedLoader.setQuery(conversation.getMessagesViewedPreparedQuery());
            }
        }
    }

    /**
     * Needs the view to exist, because it reads _view without a null check.
     */
    void scrollToMessage(Message message) {
        ActivityUtils.isMainThread();

        if (!_autoscrollEnabled) {
            return;
        }

        final MessagesListView messagesList = _view.getMessagesList();
        final int index = messagesList.getIndexOfMessage(message);
        // A negative index means the message is not in the list yet, so the jump is deferred
        // through _scrollToEnd and runs on the next list change.
        if (index >= 0) {
            messagesList.scrollToPosition(index, true);
        } else {
            _scrollToEnd = true;
        }
    }

    /**
     * The progress dialog is shown on the calling thread before the Task is submitted, and
     * encodeGif later dismisses it on the UI thread. encodeGif asserts it is off the main thread,
     * so the Task body is expected to run in the background.
     */
    final void useVideoAsConversationIcon(final Message message) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.one_moment));
        dialog.show();
        new Task<Void>() {
            @Override
            public Void access() {
                final Video video = message.getVideo();
                final Video.VideoDownloadState downloadState = video.getVideoDownloadState();
                // If the video is not fully downloaded, a download is started and this thread
                // blocks until it completes, then encoding goes ahead.
                if (downloadState != Video.VideoDownloadState.COMPLETE) {
                    ActivityUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.setMessage("Downloading video");
                        }
                    });
                    TransmissionManager.getInstance().download(message);
                    video.waitForVideoDownloadComplete();
                }
                encodeGif(message, dialog);

                return null;
            }
        }.submit();
    }

    final void encodeGif(final Message message, final ProgressDialog dialog) {
        DevUtils.AssertNotMainThread();

        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.setMessage(getString(R.string.storyline_creating_chat_tile));
            }
        });
        // The source video is read from the app files directory under the video key with an .mp4
        // extension, and the icon is written under a newly created XID.
        final String videoPath = CommonApplication.getEnvironment().getFilesDir() + File.separator + message.getVideo().getKey() + ".mp4";
        File videoFile = new File(videoPath);
        final Conversation conversation = message.getConversation();
        final String iconXID = XIDUtils.createXID();
        File destinationFile = new File(Conversation.getIconPath(iconXID));
        try {
            ImageUtils.extractGif(videoFile, destinationFile, 125, CropType.ORIGINAL, 5000, 2);
            // The conversation is changed only if extraction produced a file; either way the
            // dialog is dismissed below without an error message.
            if (destinationFile.exists()) {
                ActivityUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setMessage(getString(R.string.storyline_saving_chat_tile));
                    }
                });
                // The icon fields are set before update() so the saved record includes them, and
                // the transfer queuing service is started on the main thread only after the save
                // completes.
                conversation.setIconID(iconXID);
                conversation.setLocalIconReady(true);
                conversation.resetIconUpload();
                conversation.update().completeOnMain(new TaskResult<Conversation>() {
                    @Override
                    public void onResult(Conversation result) {
                        CommonApplication.getInstance().runTransferQueuingService();
                    }
                });
            }
            ActivityUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        } catch (Throwable t) {
            Log.error(message.getXID() + " failed to encode GIF", t);
            ActivityUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.setMessage(getString(R.string.storyline_chat_tile_failed));
                }
            });
            ActivityUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 1000);
        }
    }

    final void deleteMessage(final Message message) {
        // Analytics records the deletion only for real conversations, not for test bots or when no
        // conversation is set.
        if (_conversation != null && !_conversation.isTestBot()) {
            MPCommonAnalytics.getInstance().messageDelete(message);
        }
        message.delete(true);
        // The toast is posted to the UI thread with a 500 ms delay.
        ActivityUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(R.string.storyline_delete_message_toast, Toast.LENGTH_SHORT);
            }
        }, 500);
    }

    /**
     * Implemented by the host; the fragment calls it only when _listener is not null.
     */
    public interface OnStorylineInteractionListener {
        void onStorylineStartPlayback(Message message);
        void onStorylinePausePlayback();
    }
}
