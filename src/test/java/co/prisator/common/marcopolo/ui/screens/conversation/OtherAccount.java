package co.prisator.common.marcopolo.ui.screens.conversation;

import static org.junit.Assert.assertEquals;

import co.prisator.stubs.StandInRule;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Another account on the server stand-in, driven over its HTTP API as another phone would. */
public final class OtherAccount {
    private final StandInRule _standIn;
    private final String _secret;
    public final String id;

    public OtherAccount(StandInRule standIn, String name) throws Exception {
        _standIn = standIn;
        JSONObject made = new JSONObject(http("POST", "registration/test_user", new JSONObject().put("name", name)));
        _secret = made.getString("secret");
        id = made.getJSONObject("user").getString("user_id");
    }

    public String http(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + _standIn.server.hostAndPort() + "/" + path).openConnection();
        c.setRequestMethod(method);
        if (_secret != null) {
            c.setRequestProperty("Authorization", "Secret " + _secret);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        assertEquals(path, 200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** A one-to-one conversation with the phone; returns its id. */
    public String startConversationWith(String phone) throws Exception {
        JSONObject members = new JSONObject().put("members", new JSONArray().put(new JSONObject().put("phone", phone)));
        return new JSONObject(http("POST", "conversations", members)).getString("conversation_id");
    }

    /** Posts a video message whose video (a finished stand-in message file) is uploaded at once. */
    public void sendVideo(String conversationId, String messageId, String videoId) throws Exception {
        http("PUT", "conversations/" + conversationId + "/messages/" + messageId, new JSONObject().put("video_id", videoId));
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + _standIn.server.hostAndPort() + "/files/videos/" + videoId + ".mp4").openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(messageFile(videoId));
        assertEquals(200, c.getResponseCode());
    }

    /** The conversation as this account sees it on the server. */
    public JSONObject conversation(String conversationId) throws Exception {
        JSONArray all = new JSONObject(http("GET", "conversations/sync", null)).getJSONArray("conversations");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("conversation_id").equals(conversationId)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** The ids of the conversation's messages on the server, in order, with their viewers and video. */
    public JSONArray messages(String conversationId) throws Exception {
        return conversation(conversationId).getJSONObject("messages").getJSONArray("entries");
    }

    /** A finished message file of the core stand-in's format: a header and a 0.1 s end, no samples. */
    public static byte[] messageFile(String videoId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("HBMXMSG1".getBytes("US-ASCII"));
        out.writeByte('H');
        for (int v : new int[] {320, 240, 30, 0, 44100, 1}) {
            out.writeInt(v);
        }
        out.writeByte(0);
        out.writeUTF("NONE");
        out.writeByte('X');
        out.writeUTF(videoId);
        out.writeByte('E');
        out.writeLong(100000);
        out.flush();
        return bytes.toByteArray();
    }
}
