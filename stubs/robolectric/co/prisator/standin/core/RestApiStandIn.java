/*
 * Stand-in for the native core's REST API (RestApiIntf): carries the app's requests to the service through the
 * app's HTTP session (see HbmxCore.request), with the device's secret on authenticated ones; muted and blocked
 * lists, seen marks, emotes, share links, trace logs; and the service's URLs of icons, thumbnails and videos.
 */
package co.prisator.standin.core;

import co.prisator.hbmx.ErrorCode;
import co.prisator.hbmx.HttpResponse;
import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.mp.BlockedUsersResponse;
import co.prisator.hbmx.mp.GenericApiResponse;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.mp.MutedConversationsResponse;
import co.prisator.hbmx.mp.RestApiCallbackIntf;
import co.prisator.hbmx.mp.RestApiIntf;
import co.prisator.hbmx.mp.ShareLinkResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class RestApiStandIn extends RestApiIntf {
    static final int RETRIES = 3;

    private final HbmxCore _core;
    private volatile RestApiCallbackIntf _callbacks;

    RestApiStandIn(HbmxCore core) {
        _core = core;
    }

    /** RestApiCall passes (method, path with query, headers, body, authenticated). */
    @Override
    public GenericApiResponse execGenericRequest(String method, String path, HashMap<String, String> headers,
                                                 byte[] body, boolean authenticated) {
        HttpResponse r = _core.request(method, path, headers, body, authenticated);
        byte[] bytes = r.getBody() != null ? r.getBody() : new byte[0];
        if (r.getError() != null) {
            return new GenericApiResponse(r.getError().getCode(), 0, null, null, bytes);
        }
        if (r.getHttpCode() >= 400) {
            JSONObject error = HbmxCore.parse(bytes);
            ErrorCode code = r.getHttpCode() >= 500 ? ErrorCode.UNKNOWN_ERROR : ErrorCode.INVALID_REQUEST;
            return new GenericApiResponse(code, r.getHttpCode(), error.optString("code", null),
                    error.optString("message", null), bytes);
        }
        return new GenericApiResponse(ErrorCode.NO_ERROR, r.getHttpCode(), null, null, bytes);
    }

    /** Sent from the core's worker; tried again while the network fails or the service answers 5xx. */
    @Override
    public void execRetryableRequest(String method, String path, HashMap<String, String> headers, byte[] body,
                                     boolean authenticated) {
        _core.onWorker(() -> {
            for (int attempt = 1; attempt <= RETRIES; attempt++) {
                HttpResponse r = _core.request(method, path, headers, body, authenticated);
                if (r.getError() == null && r.getHttpCode() < 500) {
                    return;
                }
                _core.log(LogLevel.WARN, "RestApi.cpp", method + " " + path + " failed, attempt " + attempt);
            }
        });
    }

    private ArrayList<String> list(JSONObject answer, String key) {
        ArrayList<String> out = new ArrayList<>();
        JSONArray array = answer != null ? answer.optJSONArray(key) : null;
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.optString(i));
        }
        return out;
    }

    @Override
    public MutedConversationsResponse getMutedConversations() {
        HttpResponse r = _core.request("GET", "me/muted", null, null, true);
        return new MutedConversationsResponse(HbmxCore.statusOf(r),
                list(HbmxCore.succeeded(r) ? HbmxCore.parse(r.getBody()) : null, "muted"));
    }

    @Override
    public BlockedUsersResponse getBlockedUsers() {
        HttpResponse r = _core.request("GET", "me/blocked", null, null, true);
        return new BlockedUsersResponse(HbmxCore.statusOf(r),
                list(HbmxCore.succeeded(r) ? HbmxCore.parse(r.getBody()) : null, "blocked"));
    }

    private Status change(String method, String path) {
        return HbmxCore.statusOf(_core.request(method, path, null, null, true));
    }

    @Override
    public Status addBlockedUser(String contactId) {
        return change("PUT", "me/blocked/" + contactId);
    }

    @Override
    public Status removeBlockedUser(String contactId) {
        return change("DELETE", "me/blocked/" + contactId);
    }

    @Override
    public Status addMutedConversation(String conversationId) {
        return change("PUT", "me/muted/" + conversationId);
    }

    @Override
    public Status removeMutedConversation(String conversationId) {
        return change("DELETE", "me/muted/" + conversationId);
    }

    /** The app passes (message id, conversation id). */
    @Override
    public void markMessageAsSeen(String messageId, String conversationId) {
        _core.onWorker(() -> _core.request("POST", "conversations/" + conversationId + "/messages/" + messageId
                + "/seen", null, null, true));
    }

    /** The app passes (message id, conversation id, emote, position in seconds). */
    @Override
    public void sendEmote(String messageId, String conversationId, String eventType, double eventTimestamp) {
        byte[] body = HbmxCore.obj("event", eventType, "at", eventTimestamp).toString().getBytes();
        _core.onWorker(() -> _core.request("POST", "conversations/" + conversationId + "/messages/" + messageId
                + "/emotes", null, body, true));
    }

    @Override
    public ShareLinkResponse createShareLink(InviteSource inviteSource, String conversationID) {
        JSONObject answer = _core.requestJson("POST", "share_links",
                HbmxCore.obj("conversation_id", conversationID, "source", inviteSource.name()), true);
        if (answer == null) {
            return new ShareLinkResponse(HbmxCore.status(ErrorCode.NETWORK_ERROR, "share link not created"),
                    null, null, null);
        }
        return new ShareLinkResponse(null, answer.optString("share_id"), answer.optString("link"),
                answer.optString("message"));
    }

    @Override
    public void redeemShareLink(String shareId) {
        _core.onWorker(() -> _core.request("POST", "share_links/" + shareId + "/redeem", null, null, true));
    }

    @Override
    public String browserFingerprintURL() {
        // The service takes no browser fingerprint; the sign-up page loads an empty page.
        return "about:blank";
    }

    @Override
    public ArrayList<String> getSmsTestNumbers(String emulatorPortPrefix, String defaultNumber, boolean includeTollFree,
                                               boolean includeOphoneNumbers, int limit, String filterNumber) {
        // The service keeps no pool of SMS test numbers; only the default one is offered.
        ArrayList<String> numbers = new ArrayList<>();
        if (defaultNumber != null && !defaultNumber.equals(filterNumber) && limit > 0) {
            numbers.add(defaultNumber);
        }
        return numbers;
    }

    @Override
    public void greenLightGo() {
        _core.greenLight = true;
    }

    @Override
    public GenericApiResponse sendTraceLogs(String contentType, byte[] logMessage, long timeoutSeconds) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", contentType);
        return execGenericRequest("POST", "trace_logs", headers, logMessage, true);
    }

    @Override
    public void setCallbacks(RestApiCallbackIntf callbacks) {
        _callbacks = callbacks;
    }

    @Override
    public String iconUrlForImageID(String imageID) {
        return imageID == null ? null : _core.url("files/icons/" + imageID + ".jpg");
    }

    @Override
    public String thumbUrlForVideoID(String videoID) {
        return videoID == null ? null : _core.url("files/thumbs/" + videoID + ".jpg");
    }

    @Override
    public String videoUrlForVideoID(String videoID) {
        return videoID == null ? null : _core.url("files/videos/" + videoID + ".mp4");
    }
}
