/*
 * Plays a scripted bot in one local conversation. The constructor builds paired video and
 * thumbnail URLs, then a background task creates or loads the bot user and its conversation, and
 * posts the first clip when the conversation is new. Callers then report what the user does:
 * recordingFinished queues the bot's next reply, while recordingStarted and playFinished fake the
 * bot's presence after fixed delays. The creator task and every reply task hold _lock, so they
 * never run at the same time. The conversation id and the XIDs of the first two bot videos are
 * kept in Preferences.
 */
package co.prisator.common.marcopolo.utils;

import android.content.res.Resources;

import co.prisator.common.CommonApplication;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.logging.Analytics;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.mp.MemberPresence;
import co.prisator.hbmx.mp.PresenceTrackerCallbackIntf;
import co.prisator.hbmx.tasks.Task;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestBotConversation {
    private static final Logger Log = LoggerFactory.getLogger(TestBotConversation.class);
    /**
     * Ordered script of bot clips; indices 0 and 1 play once each, and later replies cycle through
     * the rest.
     */
    private final TestBotVideo[] _videos;
    private Conversation _conversation;
    final Object _lock = new Object();
    /**
     * Assigned only inside the creator task, so it stays null until that task has run; the
     * presence callbacks read its XID.
     */
    User _testBot;
    PresenceTrackerCallbackIntf _presenceDelegate;

    public static class TestBotVideo {
        private final String _thumbUrl;
        private final String _videoUrl;

        public TestBotVideo(String videoUrl, String thumbUrl) {
            _videoUrl = videoUrl;
            _thumbUrl = thumbUrl;
        }

        public String getVideoUrl() {
            return _videoUrl;
        }

        public String getThumbUrl() {
            return _thumbUrl;
        }
    }

    public TestBotConversation(String prefix, String[] resources) {
        TestBotVideo[] videos = new TestBotVideo[resources.length];
        for (int index = 0; index < resources.length; index++) {
            // Each resource name yields a clip and a thumbnail that share the prefix, e.g. prefix
            // "v/" and name "hi" give v/hi.mp4 and v/hi.jpg.
            videos[index] = new TestBotVideo(prefix + resources[index] + ".mp4", prefix + resources[index] + ".jpg");
        }
        _videos = videos;
        // User and conversation setup runs in a task, so the constructor returns with _testBot and
        // _conversation still unset.
        new Task("testbot creator") {
            public Object access() {
                synchronized (TestBotConversation.this._lock) {
                    Resources resources = CommonApplication.getInstance().getResources();
                    TestBotConversation.this._testBot = User.queryOrCreateByPhone("+12065551212").get();
                    TestBotConversation.this._testBot.setFirstName(FeatureManager.mechanics101Onboarding.get().booleanValue() ? resources.getString(R.string.conversation_test_bot_name_new) : resources.getString(R.string.conversation_test_bot_name));
                    // Fixed XID that recordingStarted also passes literally to
                    // onMemberIsWatchingMessageChanged, so the two must stay equal.
                    TestBotConversation.this._testBot.setXID("testbot-user-xid");
                    TestBotConversation.this._testBot.update();
                    TestBotConversation.this.loadConversation();
                }
                return null;
            }
        }.submit();
    }

    public User getTestBotUser() {
        return this._testBot;
    }

    public void setPresenceDelegate(PresenceTrackerCallbackIntf callback) {
        this._presenceDelegate = callback;
    }

    public void recordingStarted(final Message message) {
        MPCommonAnalytics.getInstance().botRecordStart(message);
        if (this._presenceDelegate != null) {
            // Three seconds after recording starts, the bot is reported online and watching the
            // message; nothing is scheduled when no delegate is set.
            ActivityUtils.runOnUiThread(new Runnable() {
                public void run() {
                    ArrayList<MemberPresence> members = new ArrayList<>();
                    members.add(new MemberPresence(TestBotConversation.this._testBot.getXID(), System.currentTimeMillis(), true));
                    TestBotConversation.this._presenceDelegate.onMemberPresenceChanged(members);
                    TestBotConversation.this._presenceDelegate.onMemberIsWatchingMessageChanged("testbot-user-xid", message.getXID());
                }
            }, 3000L);
        }
    }

    public void recordingFinished(final Message message) {
        MPCommonAnalytics.getInstance().botRecordDone(message);
        // The reply is created two seconds later inside a task, because createMessage asserts it
        // is off the main thread, and it holds _lock so it cannot overlap the creator task.
        ActivityUtils.runOnUiThread(new Runnable() {
            public void run() {
                new Task("create testbot message") {
                    public Object access() {
                        synchronized (TestBotConversation.this._lock) {
                            TestBotConversation.this.createMessage();
                        }
                        return null;
                    }
                }.submit();
            }
        }, 2000L);
    }

    public void playFinished(Message message) {
        // The message stops being live at once; eight seconds later the bot is reported offline.
        message.setLive(false);
        message.update();
        if (this._presenceDelegate != null) {
            ActivityUtils.runOnUiThread(new Runnable() {
                public void run() {
                    ArrayList<MemberPresence> members = new ArrayList<>();
                    members.add(new MemberPresence(TestBotConversation.this._testBot.getXID(), System.currentTimeMillis(), false));
                    TestBotConversation.this._presenceDelegate.onMemberPresenceChanged(members);
                }
            }, 8000L);
        }
    }

    final void createMessage() {
        DevUtils.AssertNotMainThread();
        if (this._videos.length != 0) {
            // The number of messages already in the conversation picks the next clip.
            int messageCount = this._conversation.queryMessagesCount(false).get().intValue();
            int videoIdx;
            // After the initial videos, cycle through the replies, skipping the first two
            if (messageCount >= this._videos.length) {
                // Example with 5 videos: counts 0 to 4 use indices 0 to 4, and counts 5, 6, 7 and
                // 8 give 2, 3, 4 and 2. This branch requires at least three videos.
                videoIdx = ((messageCount - 2) % (this._videos.length - 2)) + 2;
            } else {
                videoIdx = messageCount;
            }
            TestBotVideo video = this._videos[videoIdx];
            Video v = Video.createLocalFromUrl(video.getVideoUrl(), video.getThumbUrl()).get();
            Message m = this._conversation.createMessage(this._testBot, v, Message.HiddenState.NOT_HIDDEN).get();
            // Only the very first bot message can start out viewed, and only when the
            // EXISTING_USER preference is set.
            m.setViewed(messageCount == 0 && Preferences.getInstance().getBoolean("EXISTING_USER"));
            // Waits for the save, so the unread count is recomputed with the viewed flag already
            // stored.
            m.update().await();
            this._conversation.updateUnreadMessageCount();
            m.setLive(true);
            m.update();
            TransmissionManager.getInstance().download(m);
            // The first two clips' video XIDs are remembered; the second clip and every cycled
            // clip count as bot replies in analytics.
            if (videoIdx == 0) {
                Preferences.getInstance().setString("TEST_BOT_FIRST_VIDEO_ID", v.getXID());
            } else if (videoIdx == 1) {
                Preferences.getInstance().setString("TEST_BOT_SECOND_VIDEO_ID", v.getXID());
                Analytics.getInstance().botFirstReply();
            } else if (videoIdx > 1) {
                Analytics.getInstance().botNthtReply();
            }
        }
    }

    final void loadConversation() {
        DevUtils.AssertNotMainThread();
        // A missing preference makes -1 the id to look up; a null result means the conversation
        // has to be created.
        this._conversation = Conversation.queryById(Preferences.getInstance().getInteger("TEST_BOT_CONVERSATION_ID", -1)).get();
        if (this._conversation == null) {
            this._conversation = Conversation.createEmpty(null, Conversation.PostedState.DO_NOT_POST, Conversation.DefaultHiddenState.NOT_HIDDEN, Conversation.GroupState.NOT_GROUP, CommonApplication.getInstance().getString(R.string.conversation_test_bot_name)).get();
            Preferences.getInstance().setInteger("TEST_BOT_CONVERSATION_ID", this._conversation.getID());
            Log.info("Created new test bot conversation: " + this._conversation.getID() + " " + this._conversation.getXID());
            // A new conversation has no messages, so this posts clip 0 before the conversation is
            // unhidden and saved.
            createMessage();
            this._conversation.setHidden(false);
            this._conversation.setModifiedAtMs(1L);
            this._conversation.update();
        }
    }
}
