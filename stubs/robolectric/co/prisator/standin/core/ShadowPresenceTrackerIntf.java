/*
 * Shadow of the native core's presence tracker factory (mp.PresenceTrackerIntf.create, a static native of
 * hbmx_android): entering a conversation marks this user present there on the service and reports the members'
 * presence to the app's callback on the main thread; leaving clears the mark. While the tracker is in the
 * conversation, each presence push the core gets for it (changed) is passed on the same way: the members'
 * presence again, and the message a member is watching.
 */
package co.prisator.standin.core;

import android.os.Handler;
import android.os.Looper;

import co.prisator.hbmx.mp.MemberPresence;
import co.prisator.hbmx.mp.PresenceTrackerCallbackIntf;
import co.prisator.hbmx.mp.PresenceTrackerIntf;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PresenceTrackerIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowPresenceTrackerIntf {
    /** The trackers in a conversation now. */
    private static final Set<Tracker> ENTERED = ConcurrentHashMap.newKeySet();

    @Implementation
    protected static PresenceTrackerIntf create(PresenceTrackerCallbackIntf callbacks) {
        return new Tracker(HbmxCore.get(), callbacks);
    }

    /** A presence push: the member's presence in the conversation changed (watching a message, or null). */
    static void changed(String conversationID, String memberID, String watching) {
        for (Tracker tracker : ENTERED) {
            if (conversationID.equals(tracker._conversation)) {
                tracker.report("GET", conversationID, memberID, watching);
            }
        }
    }

    private static final class Tracker extends PresenceTrackerIntf {
        private final HbmxCore _core;
        private final PresenceTrackerCallbackIntf _callbacks;
        private volatile String _conversation;

        Tracker(HbmxCore core, PresenceTrackerCallbackIntf callbacks) {
            _core = core;
            _callbacks = callbacks;
        }

        @Override
        public void enterConversation(String conversationID) {
            _conversation = conversationID;
            ENTERED.add(this);
            report("PUT", conversationID, null, null);
        }

        @Override
        public void leaveConversation() {
            String conversationID = _conversation;
            _conversation = null;
            ENTERED.remove(this);
            if (conversationID != null) {
                _core.onWorker(() -> _core.request("DELETE", "conversations/" + conversationID + "/presence",
                        null, null, true));
            }
        }

        /** Asks the service who is in the conversation and tells the app, while the tracker is still there. */
        void report(String method, String conversationID, String memberID, String watching) {
            _core.onWorker(() -> {
                JSONObject answer = _core.requestJson(method, "conversations/" + conversationID + "/presence", null, true);
                JSONArray members = answer != null ? answer.optJSONArray("members") : null;
                ArrayList<MemberPresence> present = new ArrayList<>();
                String me = _core.userManager.getUserID();
                for (int i = 0; members != null && i < members.length(); i++) {
                    JSONObject m = members.optJSONObject(i);
                    if (!m.optString("user_id").equals(me)) {
                        present.add(new MemberPresence(m.optString("user_id"), m.optLong("last_seen"),
                                m.optBoolean("active")));
                    }
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (conversationID.equals(_conversation)) {
                        _callbacks.onMemberPresenceChanged(present);
                        if (watching != null) {
                            _callbacks.onMemberIsWatchingMessageChanged(memberID, watching);
                        }
                    }
                });
            });
        }
    }
}
