/*
 * Shadow of the native core's conversation archive factory (mp.ConversationArchiveIntf.createForConversation, a
 * static native of hbmx_android): pages of a conversation's older video messages from the service, newest
 * first; an empty page means the start of the conversation was reached.
 */
package co.prisator.standin.core;

import co.prisator.hbmx.mp.ArchiveMessage;
import co.prisator.hbmx.mp.ConversationArchiveIntf;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ConversationArchiveIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowConversationArchiveIntf {
    @Implementation
    protected static ConversationArchiveIntf createForConversation(String conversationXid) {
        HbmxCore core = HbmxCore.get();
        return new ConversationArchiveIntf() {
            /** Index of the oldest message already read; -1 before the first page. */
            private int _next = -1;

            @Override
            public synchronized ArrayList<ArchiveMessage> loadMoreMessages() {
                ArrayList<ArchiveMessage> page = new ArrayList<>();
                if (_next == 0) {
                    return page;
                }
                JSONObject answer = core.offMain(() -> core.requestJson("GET", "conversations/" + conversationXid
                        + "/archive" + (_next > 0 ? "?before=" + _next : ""), null, true));
                if (answer == null) {
                    return null;
                }
                _next = answer.optInt("next");
                JSONArray messages = answer.optJSONArray("messages");
                for (int i = 0; messages != null && i < messages.length(); i++) {
                    JSONObject m = messages.optJSONObject(i);
                    String videoId = m.optJSONObject("video").optString("video_id");
                    page.add(new ArchiveMessage(m.optString("message_id"), videoId,
                            UserManagerStandIn.record(m.optJSONObject("creator")), m.optLong("created_at"),
                            core.restApi.videoUrlForVideoID(videoId), core.restApi.thumbUrlForVideoID(videoId),
                            m.optBoolean("deleted")));
                }
                return page;
            }
        };
    }
}
