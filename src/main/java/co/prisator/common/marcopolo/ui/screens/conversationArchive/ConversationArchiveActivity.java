/*
 * Shows a conversation's archived messages as a paged grid and plays a tapped message in an
 * embedded player. It switches between the two through the shared configuration property, which
 * the view observes. onCreate builds the view and player, then looks up the conversation, creates
 * the archive under _archiveLock and requests the first page. Later pages are requested when
 * scrolling stops at the bottom, until an empty page arrives. Each page loads off the main thread
 * in a Task and is appended to the grid back on the main thread.
 */
package co.prisator.common.marcopolo.ui.screens.conversationArchive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import co.prisator.common.Property;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Video;
import co.prisator.common.ui.screens.base.BaseActivityLoadIntent;
import co.prisator.common.ui.screens.player.PlayerFragment;
import co.prisator.common.utils.AnalyticsUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.mp.ArchiveMessage;
import co.prisator.hbmx.mp.ConversationArchiveIntf;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import com.amplitude.api.Analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"Convert2Lambda", "FieldCanBeLocal"})
public class ConversationArchiveActivity extends BaseNotificationActionBarActivity implements PlayerFragment.OnPlayerTransitionsListener {
    private final static String ARCHIVE_SHOW_EVENT = "ARCHIVE SHOW";
    private final static String ARCHIVE_PLAY_ERROR_EVENT = "ARCHIVE PLAY ERROR";
    private static final Logger Log = LoggerFactory.getLogger(ConversationArchiveActivity.class);
    // Because onPause resets this to NONE and onResume turns NONE into ARCHIVE, the screen comes
    // back to the grid after any pause, even if the player was showing before.
    public final Property<Configuration> configuration = new Property<Configuration>(Configuration.NONE);
    private final static String CONVERSATION_ID = "CONVERSATION_ID";
    final static String ARCHIVE_PLAY_EVENT = "ARCHIVE PLAY";
    // Guards _archive, which is written in the conversation query callback and read by the
    // background task in loadMoreMessages.
    final Object _archiveLock = new Object();
    ConversationArchiveActivityView _view;
    PlayerFragment _player;
    private int _conversationID;
    ConversationArchiveIntf _archive;
    // Set true when a load returns an empty list, which stops the scroll listener from asking for
    // more pages; nothing resets it.
    boolean _endOfArchiveReached;

    public enum Configuration {
        NONE, ARCHIVE, PLAYER
    }

    // Carries only the conversation ID, as an int extra, and onCreate reads it back.
    public static Intent buildStartIntent(Activity startingActivity, Conversation conversation) {
        Intent intent = new BaseActivityLoadIntent(startingActivity, ConversationArchiveActivity.class);
        intent.putExtra(CONVERSATION_ID, conversation.getID());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to -1 when the extra is absent, and that value still goes to queryById below.
        _conversationID = intent.getIntExtra(CONVERSATION_ID, -1);

        // The player must exist before the view, because the view's constructor adds and shows it
        // as a fragment.
        _player = new PlayerFragment();
        _view = new ConversationArchiveActivityView(this, _player);

        final ConversationArchiveGridView archiveGridView = _view.getArchiveGridView();
        archiveGridView.setClickListener(new ConversationArchiveGridView.ClickListener() {
            @Override
            public void onArchiveMessageClicked(View view, ArchiveMessage archiveMessage) {
                DevUtils.AssertMainThread();
                Analytics.getInstance().track(ARCHIVE_PLAY_EVENT, null);
                _player.play(archiveMessage);
                // Setting PLAYER makes the bound view hide the grid and the action bar and show
                // the player header.
                configuration.set(Configuration.PLAYER);
            }
        });
        archiveGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Loads only once scrolling has settled, the last item is fully visible, and the
                // previous page was not empty.
                if ((newState == RecyclerView.SCROLL_STATE_IDLE) && archiveGridView.isScrolledToBottom() && !_endOfArchiveReached) {
                    loadMoreMessages();
                }
            }
        });

        _view.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        setContentView(_view);

        // The archive is created only after this query returns, so any load that runs before then
        // yields null.
        Conversation.queryById(_conversationID).completeOnMain(new TaskResult<Conversation>() {
            @Override
            public void onResult(final Conversation conversation) {
                // The task started by loadMoreMessages takes the same lock, so its load waits
                // until _archive has been assigned here.
                synchronized (_archiveLock) {
                    _archive = ConversationArchiveIntf.createForConversation(conversation.getXID());
                    loadMoreMessages();
                }
                _view.setActionBarTitle(conversation.buildFullTitle(ConversationArchiveActivity.this, false));
            }
        });

        Analytics.getInstance().track(ARCHIVE_SHOW_EVENT, null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only NONE is replaced, so a state set before resuming is kept.
        if (configuration.get() == Configuration.NONE) {
            configuration.set(Configuration.ARCHIVE);
        }
    }

    @Override
    protected void onPause() {
        // NONE changes no visibility in the view; it marks the screen as not shown so that
        // onResume can restore ARCHIVE.
        configuration.set(Configuration.NONE);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first so that repeated prepare calls don't stack duplicate done items.
        menu.clear();
        getMenuInflater().inflate(R.menu.done, menu);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        // The home arrow and the done item both act like back; every other item goes to the
        // superclass.
        if (itemId != android.R.id.home && itemId != R.id.done_menu_done) {
            result = super.onOptionsItemSelected(item);
        } else {
            onBackPressed();
            result = true;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // From the player, back stops playback and returns to the grid without leaving. From
        // ARCHIVE or NONE it sets the result and finishes.
        if (configuration.get() == Configuration.PLAYER) {
            _player.stop();
            configuration.set(Configuration.ARCHIVE);
        } else {
            configureActivityResultToShowConversation();
            super.onBackPressed();
        }
    }

    @Override
    public void onPlaybackStarted(Video video) {
    }

    @Override
    public void onPlaybackBuffered(Video video) {
    }

    @Override
    public void onPlaybackStopped(Video video) {
    }

    // Only failures are reported, since the start, buffer and stop callbacks are empty. The error
    // message and code are sent as JSON with the error event.
    @Override
    public void onPlaybackFailed(Video video, Status status) {
        Map<String, String> eventProperty = new HashMap<String, String>();
        eventProperty.put("ErrorDescription", status.getMessage());
        eventProperty.put("ErrorCode", status.getCode().toString());
        Analytics.getInstance().track(ARCHIVE_PLAY_ERROR_EVENT, AnalyticsUtils.mapToJson(eventProperty));
    }

    // Must run on the main thread. It shows progress, runs the archive's loadMoreMessages in a
    // background Task under the lock, then appends the result on the main thread.
    final void loadMoreMessages() {
        DevUtils.AssertMainThread();

        showProgress(R.string.one_moment);
        new Task<List<ArchiveMessage>>() {
            @Override
            public List<ArchiveMessage> access() {
                synchronized (_archiveLock) {
                    List<ArchiveMessage> messages;
                    if (_archive == null) {
                        messages = null;
                    } else {
                        messages = _archive.loadMoreMessages();
                    }
                    return messages;
                }
            }
        }.submit().completeOnMain(new TaskResult<List<ArchiveMessage>>() {
            @Override
            public void onResult(List<ArchiveMessage> archiveMessages) {
                // After the activity is destroyed the result is dropped, and the progress is not
                // hidden either.
                if (!isActivityDestroyed()) {
                    // No messages come back while the archive is not yet created
                    if (archiveMessages != null) {
                        ConversationArchiveGridView gridView = _view.getArchiveGridView();
                        gridView.addMessages(archiveMessages);
                        // An empty page marks the end. For example, pages of 20, 20 and then 0
                        // items leave the flag true after the third load.
                        _endOfArchiveReached = archiveMessages.isEmpty();
                    }
                    // Runs for a null result too, so a load made before the archive existed still
                    // clears its progress.
                    hideProgress();
                }
            }
        });
    }

    // Result code 1001 asks the caller to show this conversation
    private void configureActivityResultToShowConversation() {
        // Reuses the launching intent as the result data, adding the conversation ID under a fixed
        // key.
        getIntent().putExtra("RESULT_OK_SHOW_CONVERSATION_ID", _conversationID);
        setResult(1001, getIntent());
    }
}
