/*
 * Shadow of the native core's presence tracker factory (mp.PresenceTrackerIntf.create, a static native of
 * hbmx_android): entering a conversation marks this user present there on the service and reports the other
 * members present to the app's callback on the main thread; leaving clears the mark.
 */
package co.prisator.standin.core;

import android.os.Handler;
import android.os.Looper;

import co.prisator.hbmx.mp.MemberPresence;
import co.prisator.hbmx.mp.PresenceTrackerCallbackIntf;
import co.prisator.hbmx.mp.PresenceTrackerIntf;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PresenceTrackerIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowPresenceTrackerIntf {
    @Implementation
    protected static PresenceTrackerIntf create(PresenceTrackerCallbackIntf callbacks) {
        HbmxCore core = HbmxCore.get();
        return new PresenceTrackerIntf() {
            private volatile String _conversation;

            @Override
            public void enterConversation(String conversationID) {
                _conversation = conversationID;
                core.onWorker(() -> {
                    JSONObject answer = core.requestJson("PUT", "conversations/" + conversationID + "/presence", null, true);
                    JSONArray members = answer != null ? answer.optJSONArray("members") : null;
                    ArrayList<MemberPresence> present = new ArrayList<>();
                    String me = core.userManager.getUserID();
                    for (int i = 0; members != null && i < members.length(); i++) {
                        JSONObject m = members.optJSONObject(i);
                        if (!m.optString("user_id").equals(me)) {
                            present.add(new MemberPresence(m.optString("user_id"), m.optLong("last_seen"),
                                    m.optBoolean("active")));
                        }
                    }
                    new Handler(Looper.getMainLooper()).post(() -> callbacks.onMemberPresenceChanged(present));
                });
            }

            @Override
            public void leaveConversation() {
                String conversationID = _conversation;
                _conversation = null;
                if (conversationID != null) {
                    core.onWorker(() -> core.request("DELETE", "conversations/" + conversationID + "/presence",
                            null, null, true));
                }
            }
        };
    }
}
