/*
 * Stand-in for the app's backend service, which can't be had: a small HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver) that keeps accounts, verification codes, conversations, members, messages, videos,
 * icons, mute and block lists in memory and answers the paths that the app's Java code (RestApiCall) and the
 * core stand-in (co.prisator.standin.core) call. Every answer is computed from the requests it has seen.
 *
 * A verification code goes to the phone as an SMS (Phone.sms) and is printed. When a message is posted (put)
 * every other member with a push token gets a push (Phone.push) with the keys i (the push's id), type, cid, cts
 * (the time of the change the push tells of), uid, phone, fname, lname, mid, mts, vid, alert, group, title,
 * muted: NEW_MESSAGE, then MESSAGE_UPLOAD_COMPLETE when a video message's upload completes. The other members
 * also hear of a message deleted (MESSAGE_DELETED), a group's new title or icon (CONVERSATION_CHANGED) and of
 * presence (CONVERSATION_USER_ACTIVE / _INACTIVE, with the mid of a message being watched, to those present);
 * a message's creator hears it was seen (VIDEO_WATCHED); an inviter hears that the person invited signed up
 * (INVITEE_SIGNED_UP) or, a day after the invite as the server's clock moves (advance), has not
 * (SENDER_REPEAT_INVITE). Ids of accounts, conversations and messages are made as the app makes
 * its ids (32 hex digits). Authenticated requests carry "Authorization: Secret <secret>", the secret that verify
 * or test_user handed out. Errors answer {"code": NAME, "message": ...} with a 4xx status.
 * It is also the service's static content host, for requests that come for another host through the phone's HTTP
 * proxy: the Tips conversation's videos and pictures, a placeholder for each.
 */
package co.prisator.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import co.prisator.standin.media.MessageFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStandIn {
    /** Where the server's SMS and pushes go: the phone the app runs on. */
    public interface Phone {
        void sms(String toPhone, String body);

        void push(String pushToken, Map<String, String> data);
    }

    public static final String CODE_PREFIX = "MarcoPolo code: ";
    static final int MAX_CODES_PER_PHONE = 5;
    static final int MAX_CODE_TRIES = 3;
    static final int SYNC_PAGE = 20;
    static final int ARCHIVE_PAGE = 20;
    /** How many of a conversation's latest video messages its storyline keeps; older ones are in its archive. */
    static final int STORYLINE = 10;
    static final Pattern E164 = Pattern.compile("\\+[1-9][0-9]{6,14}");
    /** How long (seconds) an invite waits to be accepted before its inviter is reminded of it: a day. */
    static final long REPEAT_INVITE_AFTER = 24 * 60 * 60;

    static final class Account {
        String id, phone, first, last, email, iconId, pushToken, inviter;
        boolean registered;
        long signupAt;
        final Set<String> muted = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        /** Who invited this person while not on the service, one invite an inviter. */
        final List<Invite> invites = new ArrayList<>();
    }

    static final class Invite {
        String inviter, cid;
        long at;
        boolean reminded;
    }

    static final class Pending {
        String code;
        int sent, tries;
    }

    static final class Msg {
        String id, creator, text, videoId, event, by;
        long createdAt;
        boolean deleted, posted, silent;
        final Set<String> viewers = new LinkedHashSet<>();
    }

    static final class Conv {
        String id, title, iconId;
        boolean group;
        long createdAt, modifiedAt, seq;
        final List<String> members = new ArrayList<>();
        final LinkedHashMap<String, Msg> messages = new LinkedHashMap<>();
        /** When each member who has been in the conversation was last there; those there now. */
        final Map<String, Long> present = new HashMap<>();
        final Set<String> active = new LinkedHashSet<>();
    }

    static final class Video {
        String id, owner, uploadService;
        byte[] mp4, thumb;
        boolean complete;
    }

    private final HttpServer _http;
    private final Phone _phone;
    private final SecureRandom _random = new SecureRandom();
    private final Map<String, Account> _accounts = new LinkedHashMap<>();
    private final Map<String, String> _idByPhone = new HashMap<>();
    private final Map<String, String> _idBySecret = new HashMap<>();
    private final Map<String, Pending> _pending = new HashMap<>();
    private final Map<String, Conv> _convs = new LinkedHashMap<>();
    private final Map<String, Video> _videos = new HashMap<>();
    private final Map<String, byte[]> _icons = new HashMap<>();
    private final Map<String, String> _shareLinks = new HashMap<>();
    private final List<byte[]> _traceLogs = new ArrayList<>();
    private final Map<String, JSONObject> _meta = new HashMap<>();
    private long _seq;
    /** How far the server's clock is ahead of this machine's (advance). */
    private long _aheadMs;
    /** The placeholder each tip of the static content host gets, made on the first request. */
    private byte[] _tipVideo, _tipThumb;
    private final Object _late = new Object();
    private long _lateMs;

    private ServerStandIn(HttpServer http, Phone phone) {
        _http = http;
        _phone = phone;
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port). */
    public static ServerStandIn start(int port, Phone phone) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ServerStandIn server = new ServerStandIn(http, phone);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "server-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return server;
    }

    public void stop() {
        _http.stop(0);
    }

    /**
     * Publishes an object under meta/NAME, as the service's operators do (the app versions still supported and
     * current, with the upgrade messages, under the app's versions object name).
     */
    public synchronized void publishMeta(String name, JSONObject value) {
        _meta.put(name, value);
    }

    /** The server's clock, in seconds. */
    long now() {
        return (System.currentTimeMillis() + _aheadMs) / 1000;
    }

    /** The server's clock moves on (with the phone's): the reminders that fall due go out. */
    public synchronized void advance(long ms) {
        _aheadMs += ms;
        for (Account a : _accounts.values()) {
            for (Invite i : a.invites) {
                Account inviter = _accounts.get(i.inviter);
                if (!a.registered && !i.reminded && i.at + REPEAT_INVITE_AFTER <= now() && inviter.pushToken != null) {
                    i.reminded = true;
                    Map<String, String> data = pushData("SENDER_REPEAT_INVITE", _convs.get(i.cid), null, a,
                            i.at + REPEAT_INVITE_AFTER);
                    // Not on the service: without a phone number the app only looks the person up.
                    data.keySet().removeAll(List.of("phone", "fname", "lname"));
                    data.put("alert", name(a) + " has not joined MarcoPolo yet. Invite again?");
                    _phone.push(inviter.pushToken, data);
                }
            }
        }
    }

    /** host:port, the form of the app's config_api_host setting. */
    public String hostAndPort() {
        return "127.0.0.1:" + _http.getAddress().getPort();
    }

    // ---- HTTP plumbing

    static final class Fail extends Exception {
        final int status;
        final String code;

        Fail(int status, String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        static Reply json(Object json) {
            return new Reply(200, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        late();
        Reply reply;
        try {
            String raw = ex.getRequestURI().getRawPath();
            String[] parts = raw.replaceFirst("^/+", "").split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = URLDecoder.decode(parts[i], "UTF-8");
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = ex.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
            byte[] body = readAll(ex.getRequestBody());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // A request for another host came through the phone's HTTP proxy: the service's static content.
            String host = ex.getRequestURI().getHost();
            synchronized (this) {
                reply = host == null || host.equals(_http.getAddress().getHostString())
                        ? route(ex.getRequestMethod(), parts, query, body, auth) : staticContent(ex.getRequestMethod(), parts);
            }
        } catch (Fail f) {
            reply = new Reply(f.status, error(f.code), "application/json");
        } catch (JSONException e) {
            reply = new Reply(400, error("INVALID_REQUEST"), "application/json");
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, error("SERVER_ERROR"), "application/json");
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    /**
     * A slow network: each request is taken that many milliseconds late; 0 ends it, and the requests waiting
     * are taken at once.
     */
    public void answerLate(long ms) {
        synchronized (_late) {
            _lateMs = ms;
            _late.notifyAll();
        }
    }

    private void late() {
        synchronized (_late) {
            long end = System.currentTimeMillis() + _lateMs;
            for (long left = _lateMs; _lateMs > 0 && left > 0; left = end - System.currentTimeMillis()) {
                try {
                    _late.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static byte[] error(String code) {
        try {
            return new JSONObject().put("code", code).put("message", code.toLowerCase().replace('_', ' '))
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static JSONObject json(byte[] body) throws JSONException {
        return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private Account caller(String auth) throws Fail {
        String id = auth != null && auth.startsWith("Secret ") ? _idBySecret.get(auth.substring(7).trim()) : null;
        if (id == null) {
            throw new Fail(401, "NOT_AUTHENTICATED");
        }
        return _accounts.get(id);
    }

    private Reply route(String method, String[] p, Map<String, String> q, byte[] body, String auth)
            throws Fail, JSONException {
        String r = method + " " + p[0] + (p.length > 1 ? "/" + (p.length > 2 ? "*/" + p[2] : p[1]) : "");
        switch (p[0]) {
            case "registration":
                return registration(method, p, body, auth);
            case "me":
                return me(method, p, body, caller(auth));
            case "users":
                if (r.equals("POST users/search")) {
                    return search(json(body));
                }
                break;
            case "meta":
                // What the service's operators published under that name (publishMeta), or nothing.
                if (method.equals("GET") && p.length == 2) {
                    JSONObject published = _meta.get(p[1]);
                    return Reply.json(published != null ? new JSONArray().put(published) : new JSONArray());
                }
                break;
            case "trace_logs":
                if (method.equals("POST")) {
                    caller(auth);
                    _traceLogs.add(body);
                    return Reply.json(new JSONObject().put("received", _traceLogs.size()));
                }
                break;
            case "conversations":
                return conversations(method, p, q, body, caller(auth));
            case "videos":
                if (p.length == 2) {
                    return video(method, p[1], json(body), caller(auth));
                }
                break;
            case "files":
                return files(method, p, body);
            case "share_links":
                return shareLinks(method, p, json(body), caller(auth));
            default:
                break;
        }
        throw new Fail(404, "NOT_FOUND");
    }

    // ---- accounts and registration

    private Account accountForPhone(String phone) {
        String id = _idByPhone.get(phone);
        if (id != null) {
            return _accounts.get(id);
        }
        Account a = new Account();
        a.id = xid();
        a.phone = phone;
        _accounts.put(a.id, a);
        _idByPhone.put(phone, a.id);
        return a;
    }

    /** A new id in the form the app's ids take (XIDUtils): a UUID as 32 lowercase hex digits. */
    static String xid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String newSecret(Account a) {
        String secret = UUID.randomUUID().toString();
        _idBySecret.put(secret, a.id);
        return secret;
    }

    static JSONObject userJson(Account a) throws JSONException {
        JSONObject u = new JSONObject().put("user_id", a.id).put("phone", a.phone).put("is_registered", a.registered);
        if (a.first != null) u.put("first_name", a.first);
        if (a.last != null) u.put("last_name", a.last);
        if (a.iconId != null) u.put("icon_id", a.iconId);
        return u;
    }

    /** The full record of one's own account (email, sign-up time, invite caps). */
    private JSONObject recordJson(Account a) throws JSONException {
        JSONObject u = userJson(a).put("signup_at", a.signupAt).put("invited", a.inviter != null)
                .put("invite_top_friends_cap", 10).put("invite_suggested_friends_cap", 10)
                .put("invite_home_invites_cap", 3).put("client_invite_hard_cap", 50)
                .put("server_invite_enabled", false);
        if (a.email != null) u.put("email", a.email);
        if (a.inviter != null) u.put("inviter", a.inviter);
        return u;
    }

    private Reply registration(String method, String[] p, byte[] body, String auth) throws Fail, JSONException {
        if (!method.equals("POST") || p.length != 2) {
            throw new Fail(404, "NOT_FOUND");
        }
        JSONObject in = json(body);
        switch (p[1]) {
            case "start": {
                String phone = in.optString("phone");
                if (!E164.matcher(phone).matches()) {
                    throw new Fail(400, "INVALID_PHONE_NUMBER");
                }
                Pending pending = _pending.get(phone);
                if (pending == null) {
                    pending = new Pending();
                    _pending.put(phone, pending);
                }
                if (pending.sent >= MAX_CODES_PER_PHONE) {
                    throw new Fail(429, "CODE_GENERATION_LIMIT_EXCEEDED");
                }
                pending.sent++;
                pending.tries = 0;
                pending.code = String.format("%04d", _random.nextInt(10000));
                System.out.println("[server] verification code for " + phone + ": " + pending.code);
                _phone.sms(phone, CODE_PREFIX + pending.code);
                return Reply.json(new JSONObject().put("code_prefix", CODE_PREFIX));
            }
            case "verify": {
                String phone = in.optString("phone");
                Pending pending = _pending.get(phone);
                if (pending == null || pending.code == null) {
                    throw new Fail(404, "CODE_NOT_FOUND");
                }
                String code = in.optString("code").trim();
                // Test numbers (+1555...) may be verified without their code, as the dev sign-up does.
                if (in.optBoolean("auto") && phone.startsWith("+1555")) {
                    code = pending.code;
                }
                if (!code.matches("[0-9]{4}")) {
                    throw new Fail(400, "CODE_INPUT_INVALID");
                }
                if (!code.equals(pending.code)) {
                    if (++pending.tries >= MAX_CODE_TRIES) {
                        pending.code = null;
                        throw new Fail(403, "CODE_RETRY_LIMIT");
                    }
                    throw new Fail(400, "CODE_MISMATCH");
                }
                _pending.remove(phone);
                Account a = accountForPhone(phone);
                return Reply.json(new JSONObject().put("secret", newSecret(a)).put("user", recordJson(a)));
            }
            case "complete": {
                Account a = caller(auth);
                String email = validEmail(in.optString("email", ""));
                String first = in.optString("first_name", "").trim();
                if (first.isEmpty()) {
                    throw new Fail(400, "USER_NOT_CREATED");
                }
                a.first = first;
                a.last = in.optString("last_name", "").trim();
                a.email = email;
                if (!a.registered) {
                    a.registered = true;
                    a.signupAt = now();
                    signedUp(a);
                }
                return Reply.json(new JSONObject().put("user", recordJson(a)));
            }
            case "test_user": {
                String phone;
                do {
                    phone = String.format("+1555%07d", _random.nextInt(10000000));
                } while (_idByPhone.containsKey(phone));
                Account a = accountForPhone(phone);
                a.first = in.optString("name", "Test");
                a.last = "User";
                a.registered = true;
                a.signupAt = now();
                return Reply.json(new JSONObject().put("secret", newSecret(a)).put("user", recordJson(a)));
            }
            default:
                throw new Fail(404, "NOT_FOUND");
        }
    }

    /** Those who invited the person hear that they signed up; their conversations show them registered. */
    private void signedUp(Account a) {
        for (Invite i : a.invites) {
            Conv c = _convs.get(i.cid);
            touch(c);
            Account inviter = _accounts.get(i.inviter);
            if (inviter.pushToken != null) {
                Map<String, String> data = pushData("INVITEE_SIGNED_UP", c, null, a, now());
                data.put("alert", (a.first + " " + a.last).trim() + " joined MarcoPolo");
                _phone.push(inviter.pushToken, data);
            }
        }
    }

    /** An e-mail address as the account keeps it: none for an empty one; refused when it isn't one. */
    private static String validEmail(String email) throws Fail {
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+")) {
            throw new Fail(400, "INVALID_EMAIL_ADDRESS");
        }
        return email.isEmpty() ? null : email;
    }

    private Reply me(String method, String[] p, byte[] body, Account a) throws Fail, JSONException {
        String what = p.length > 1 ? p[1] : "";
        String r = method + " " + what;
        if (r.equals("GET ")) {
            return Reply.json(new JSONObject().put("user", recordJson(a)));
        }
        if (r.equals("PUT ")) {
            // A change of one's name or e-mail, refused as at registration.
            JSONObject in = json(body);
            String email = in.has("email") ? validEmail(in.getString("email").trim()) : a.email;
            if (in.has("first_name")) {
                if (in.getString("first_name").trim().isEmpty()) {
                    throw new Fail(400, "INVALID_NAME");
                }
                a.first = in.getString("first_name").trim();
                a.last = in.optString("last_name", "").trim();
            }
            a.email = email;
            return Reply.json(new JSONObject().put("user", recordJson(a)));
        }
        if (r.equals("DELETE ")) {
            // The account goes back to a bare phone number, as for anyone never registered.
            a.registered = false;
            a.first = a.last = a.email = a.iconId = a.pushToken = null;
            _idBySecret.values().removeIf(id -> id.equals(a.id));
            return Reply.json(new JSONObject());
        }
        if (r.equals("POST logout")) {
            _idBySecret.values().removeIf(id -> id.equals(a.id));
            a.pushToken = null;
            return Reply.json(new JSONObject());
        }
        if (r.equals("PUT push") && p.length == 3 && p[2].equals("token")) {
            a.pushToken = json(body).getString("push_token");
            return Reply.json(new JSONObject());
        }
        if (r.equals("PUT icon")) {
            a.iconId = json(body).getString("icon_id");
            return Reply.json(userJson(a));
        }
        if (what.equals("muted") || what.equals("blocked")) {
            Set<String> set = what.equals("muted") ? a.muted : a.blocked;
            if (method.equals("GET") && p.length == 2) {
                return Reply.json(new JSONObject().put(what, new JSONArray(set)));
            }
            if (p.length == 3 && (method.equals("PUT") || method.equals("DELETE"))) {
                if (method.equals("PUT")) set.add(p[2]); else set.remove(p[2]);
                if (what.equals("muted") && _convs.containsKey(p[2])) {
                    touch(_convs.get(p[2]));
                }
                return Reply.json(new JSONObject().put(what, new JSONArray(set)));
            }
        }
        throw new Fail(404, "NOT_FOUND");
    }

    private Reply search(JSONObject in) throws JSONException {
        JSONArray results = new JSONArray();
        JSONArray query = in.optJSONArray("query");
        boolean unregistered = in.optBoolean("include_unregistered", false);
        for (int i = 0; query != null && i < query.length(); i++) {
            String id = _idByPhone.get(query.getJSONObject(i).optString("phone"));
            Account a = id != null ? _accounts.get(id) : null;
            int quality = contactQuality(query.getJSONObject(i).optJSONObject("priority_info"));
            if (a != null && (a.registered || unregistered)) {
                results.put(userJson(a).put("contact_quality", quality));
            } else if (a == null && unregistered) {
                results.put(new JSONObject().put("phone", query.getJSONObject(i).optString("phone"))
                        .put("is_registered", false).put("contact_quality", quality));
            }
        }
        return Reply.json(new JSONObject().put("results", results));
    }

    /**
     * How close the asking phone's owner is to a contact, from what the phone knows of it (its priority_info):
     * how often and how lately they were in touch, their SMS, and the marks the owner gave the contact (starred,
     * pinned, a photo). 0 when the phone knows nothing of it.
     */
    static int contactQuality(JSONObject info) {
        if (info == null) {
            return 0;
        }
        int quality = Math.min(info.optInt("times_contacted"), 50) + Math.min(info.optInt("sms_count"), 50);
        String last = info.optString("last_time_contacted", "");
        if (last.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            long days = ChronoUnit.DAYS.between(LocalDate.parse(last), LocalDate.now());
            quality += days <= 7 ? 20 : days <= 30 ? 10 : days <= 365 ? 3 : 0;
        }
        quality += (info.optBoolean("starred") ? 25 : 0) + (info.optBoolean("pinned") ? 15 : 0)
                + (info.optBoolean("has_image") ? 5 : 0);
        return quality;
    }

    // ---- conversations and messages

    private void touch(Conv c) {
        c.seq = ++_seq;
        c.modifiedAt = now();
    }

    private Conv member(String cid, Account a) throws Fail {
        Conv c = _convs.get(cid);
        if (c == null) {
            throw new Fail(404, "CONVERSATION_NOT_FOUND");
        }
        if (!c.members.contains(a.id)) {
            throw new Fail(403, "NOT_A_MEMBER");
        }
        return c;
    }

    private void addEvent(Conv c, String event, String who, String by) {
        Msg m = new Msg();
        m.id = xid();
        m.creator = who;
        m.by = by;
        m.event = event;
        m.posted = true;
        m.createdAt = now();
        c.messages.put(m.id, m);
    }

    private JSONObject messageJson(Msg m) throws JSONException {
        if (m.deleted) {
            return new JSONObject().put("message_id", m.id).put("deleted", true);
        }
        JSONObject o = new JSONObject().put("message_id", m.id).put("created_at", m.createdAt)
                .put("creator", userJson(_accounts.get(m.creator)));
        if (m.event != null) o.put("event", m.event);
        if (m.by != null) o.put("by", userJson(_accounts.get(m.by)));
        if (m.text != null) o.put("text", m.text);
        if (m.videoId != null) o.put("video", new JSONObject().put("video_id", m.videoId));
        JSONObject viewers = new JSONObject();
        for (String v : m.viewers) {
            viewers.put(v, true);
        }
        return o.put("viewers", viewers);
    }

    /**
     * The time at or before which a conversation's messages are only in its archive: the creation time of the
     * newest video message before the storyline's last STORYLINE ones; 0 while it has no more than those.
     */
    private static long archiveMark(Conv c) {
        List<Long> times = new ArrayList<>();
        for (Msg m : c.messages.values()) {
            if (m.videoId != null && m.posted && !m.deleted) {
                times.add(m.createdAt);
            }
        }
        return times.size() > STORYLINE ? times.get(times.size() - STORYLINE - 1) : 0;
    }

    private JSONObject convJson(Conv c, Account a) throws JSONException {
        long mark = archiveMark(c);
        JSONObject o = new JSONObject().put("conversation_id", c.id).put("group", c.group)
                .put("created_at", c.createdAt).put("modified_at", c.modifiedAt).put("updated_at", c.modifiedAt)
                .put("muted", a.muted.contains(c.id)).put("archive_mark", mark);
        if (c.title != null) o.put("title", c.title);
        if (c.iconId != null) o.put("icon_id", c.iconId);
        JSONArray members = new JSONArray();
        for (String id : c.members) {
            members.put(userJson(_accounts.get(id)));
        }
        JSONArray entries = new JSONArray();
        for (Msg m : c.messages.values()) {
            // A video message shows once its video is up; its creator sees it at once. Those up to the archive
            // mark are only in the archive.
            if ((m.posted || m.creator.equals(a.id)) && m.createdAt > mark) {
                entries.put(messageJson(m));
            }
        }
        return o.put("members", members).put("messages", new JSONObject().put("entries", entries));
    }

    private Reply conversations(String method, String[] p, Map<String, String> q, byte[] body, Account a)
            throws Fail, JSONException {
        if (p.length == 2 && p[1].equals("sync") && method.equals("GET")) {
            long since = q.containsKey("t") ? Long.parseLong(q.get("t")) : 0;
            List<Conv> changed = new ArrayList<>();
            for (Conv c : _convs.values()) {
                if (c.seq > since && c.members.contains(a.id)) {
                    changed.add(c);
                }
            }
            changed.sort((x, y) -> Long.compare(x.seq, y.seq));
            boolean more = changed.size() > SYNC_PAGE;
            List<Conv> page = more ? changed.subList(0, SYNC_PAGE) : changed;
            JSONArray out = new JSONArray();
            for (Conv c : page) {
                out.put(convJson(c, a));
            }
            long token = page.isEmpty() ? Math.max(since, _seq) : (more ? page.get(page.size() - 1).seq : _seq);
            return Reply.json(new JSONObject().put("conversations", out).put("sync", Long.toString(token))
                    .put("continue", more));
        }
        if (p.length <= 2 && method.equals("POST")) {
            return postConversation(p.length == 2 ? p[1] : null, json(body), a);
        }
        if (p.length < 2) {
            throw new Fail(404, "NOT_FOUND");
        }
        Conv c = member(p[1], a);
        if (p.length == 2 && method.equals("DELETE") || p.length == 3 && p[2].equals("me") && method.equals("DELETE")) {
            c.members.remove(a.id);
            addEvent(c, "USER_LEAVE", a.id, null);
            touch(c);
            return Reply.json(new JSONObject());
        }
        if (p.length == 4 && p[2].equals("members") && method.equals("DELETE")) {
            if (c.members.remove(p[3])) {
                addEvent(c, "USER_LEAVE", p[3], a.id);
                touch(c);
            }
            return Reply.json(new JSONObject());
        }
        if (p.length == 3 && p[2].equals("presence")) {
            // PUT: the caller is there (watching the message "watching" names); DELETE: has left.
            if (!method.equals("GET")) {
                c.present.put(a.id, now());
                if (method.equals("PUT")) c.active.add(a.id); else c.active.remove(a.id);
                Map<String, String> data = pushData(method.equals("PUT") ? "CONVERSATION_USER_ACTIVE"
                        : "CONVERSATION_USER_INACTIVE", c, null, a, now());
                data.remove("alert");
                if (json(body).has("watching")) data.put("mid", json(body).getString("watching"));
                pushTo(c.active, c, a.id, data);
            }
            JSONArray members = new JSONArray();
            for (Map.Entry<String, Long> e : c.present.entrySet()) {
                members.put(new JSONObject().put("user_id", e.getKey()).put("last_seen", e.getValue())
                        .put("active", c.active.contains(e.getKey())));
            }
            return Reply.json(new JSONObject().put("members", members));
        }
        if (p.length == 3 && p[2].equals("archive") && method.equals("GET")) {
            long mark = archiveMark(c);
            List<Msg> all = new ArrayList<>();
            for (Msg m : c.messages.values()) {
                if (m.createdAt <= mark) all.add(m);
            }
            int end = q.containsKey("before") ? Integer.parseInt(q.get("before")) : all.size();
            int start = Math.max(0, end - ARCHIVE_PAGE);
            JSONArray out = new JSONArray();
            for (int i = end - 1; i >= start; i--) {
                Msg m = all.get(i);
                if (m.videoId != null && m.posted) {
                    out.put(messageJson(m).put("deleted", m.deleted));
                }
            }
            return Reply.json(new JSONObject().put("messages", out).put("next", start));
        }
        if (p.length >= 4 && p[2].equals("messages")) {
            return message(method, c, p, json(body), a);
        }
        throw new Fail(404, "NOT_FOUND");
    }

    private Reply postConversation(String cid, JSONObject in, Account a) throws Fail, JSONException {
        Conv c;
        if (cid == null || !_convs.containsKey(cid)) {
            c = new Conv();
            c.id = cid != null ? cid : xid();
            c.createdAt = now();
            c.members.add(a.id);
            _convs.put(c.id, c);
        } else {
            c = member(cid, a);
        }
        boolean existing = c.seq != 0;
        boolean changed = existing && (in.has("title") && !in.getString("title").equals(c.title)
                || in.has("icon_id") && !in.getString("icon_id").equals(c.iconId));
        JSONArray members = in.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            String phone = m.optString("phone");
            if (!E164.matcher(phone).matches()) {
                continue;
            }
            Account member = accountForPhone(phone);
            if (!member.registered) {
                if (m.has("first_name")) member.first = m.getString("first_name");
                if (m.has("last_name")) member.last = m.getString("last_name");
                if (member.inviter == null) member.inviter = a.id;
                if (member.invites.stream().noneMatch(invite -> invite.inviter.equals(a.id))) {
                    Invite invite = new Invite();
                    invite.inviter = a.id;
                    invite.cid = c.id;
                    invite.at = now();
                    member.invites.add(invite);
                }
            }
            if (!c.members.contains(member.id)) {
                c.members.add(member.id);
                if (existing) {
                    addEvent(c, "USER_JOIN", member.id, a.id);
                }
            }
        }
        if (in.has("group")) c.group = in.getBoolean("group");
        if (in.has("title")) c.title = in.getString("title");
        if (in.has("icon_id")) c.iconId = in.getString("icon_id");
        if (in.has("muted")) {
            if (in.getBoolean("muted")) a.muted.add(c.id); else a.muted.remove(c.id);
        }
        touch(c);
        if (changed) {
            Map<String, String> data = pushData("CONVERSATION_CHANGED", c, null, a, now());
            data.put("alert", name(a) + (in.has("title") ? " named the group " + c.title : " changed the group's picture"));
            pushTo(c.members, c, a.id, data);
        }
        return Reply.json(convJson(c, a));
    }

    private Reply message(String method, Conv c, String[] p, JSONObject in, Account a) throws Fail, JSONException {
        String mid = p[3];
        Msg m = c.messages.get(mid);
        if (p.length == 4 && method.equals("PUT")) {
            if (m == null) {
                m = new Msg();
                m.id = mid;
                m.creator = a.id;
                m.createdAt = now();
                c.messages.put(mid, m);
            } else if (!m.creator.equals(a.id)) {
                throw new Fail(403, "NOT_THE_CREATOR");
            }
            if (in.has("text")) m.text = in.getString("text");
            JSONObject out = new JSONObject().put("message_id", mid);
            if (in.has("video_id")) {
                Video v = videoFor(in.getString("video_id"), a, in.optString("upload_service", "azure"));
                m.videoId = v.id;
                putUploadUrls(out, v);
            }
            touch(c);
            if (!m.posted) {
                posted(c, m, in.optBoolean("silent", false));
            }
            return Reply.json(out);
        }
        if (m == null) {
            throw new Fail(404, "MESSAGE_NOT_FOUND");
        }
        if (p.length == 4 && method.equals("DELETE")) {
            if (!m.creator.equals(a.id)) {
                throw new Fail(403, "NOT_THE_CREATOR");
            }
            m.deleted = true;
            touch(c);
            pushToMembers(c, m, "MESSAGE_DELETED", a.id);
            return Reply.json(new JSONObject());
        }
        if (p.length == 5 && p[4].equals("seen") && method.equals("POST")) {
            if (m.viewers.add(a.id)) {
                touch(c);
                Account creator = _accounts.get(m.creator);
                if (!creator.id.equals(a.id) && creator.pushToken != null) {
                    Map<String, String> data = pushData("VIDEO_WATCHED", c, m, a, now());
                    _phone.push(creator.pushToken, data);
                }
            }
            return Reply.json(new JSONObject());
        }
        if (p.length == 5 && p[4].equals("emotes") && method.equals("POST")) {
            Map<String, String> data = pushData("EMOTICON_ADDED", c, m, a, now());
            data.put("emote", in.optString("event"));
            for (String id : c.members) {
                Account to = _accounts.get(id);
                if (!id.equals(a.id) && to.pushToken != null) {
                    _phone.push(to.pushToken, data);
                }
            }
            return Reply.json(new JSONObject());
        }
        throw new Fail(404, "NOT_FOUND");
    }

    private void posted(Conv c, Msg m, boolean silent) {
        m.posted = true;
        m.silent = silent;
        touch(c);
        if (!silent) {
            pushToMembers(c, m, "NEW_MESSAGE", m.creator);
        }
    }

    /** The name a push's alert gives the person. */
    private static String name(Account a) {
        return a.first != null ? a.first : a.phone;
    }

    /** A push of the change at time cts (seconds) by from in c, to the message m (or none). */
    private Map<String, String> pushData(String type, Conv c, Msg m, Account from, long cts) {
        Map<String, String> data = new HashMap<>();
        data.put("i", xid());
        data.put("type", type);
        data.put("cid", c.id);
        data.put("cts", Long.toString(cts));
        data.put("group", Boolean.toString(c.group));
        if (c.title != null) data.put("title", c.title);
        if (c.iconId != null) data.put("icon_id", c.iconId);
        data.put("uid", from.id);
        data.put("phone", from.phone);
        data.put("fname", from.first != null ? from.first : "");
        data.put("lname", from.last != null ? from.last : "");
        if (m != null) {
            data.put("mid", m.id);
            data.put("mts", Long.toString(m.createdAt));
            // A deleted message's push names no video, which the app would import first.
            if (m.videoId != null && !m.deleted) data.put("vid", m.videoId);
        }
        data.put("alert", name(from) + (type.equals("NEW_MESSAGE") ? " sent you a video"
                : type.equals("VIDEO_WATCHED") ? " watched your video" : ""));
        return data;
    }

    /** A push of a message's news (a new message's at its time) to the conversation's other members. */
    private void pushToMembers(Conv c, Msg m, String type, String fromId) {
        Map<String, String> data = pushData(type, c, m, _accounts.get(fromId),
                type.equals("NEW_MESSAGE") ? m.createdAt : now());
        if (type.equals("MESSAGE_UPLOAD_COMPLETE")) {
            // The new message was announced when it was posted.
            data.remove("alert");
        }
        pushTo(c.members, c, fromId, data);
    }

    /** The push to each of those (but fromId) with a push token who has not blocked fromId. */
    private void pushTo(Iterable<String> ids, Conv c, String fromId, Map<String, String> data) {
        for (String id : ids) {
            Account to = _accounts.get(id);
            if (id.equals(fromId) || to.pushToken == null || to.blocked.contains(fromId)) {
                continue;
            }
            Map<String, String> push = new HashMap<>(data);
            push.put("i", xid());
            push.put("muted", Boolean.toString(to.muted.contains(c.id)));
            _phone.push(to.pushToken, push);
        }
    }

    // ---- videos, files and share links

    private Video videoFor(String vid, Account a, String service) throws Fail {
        Video v = _videos.get(vid);
        if (v == null) {
            v = new Video();
            v.id = vid;
            v.owner = a.id;
            _videos.put(vid, v);
        } else if (!v.owner.equals(a.id)) {
            throw new Fail(403, "NOT_THE_OWNER");
        }
        v.uploadService = service;
        return v;
    }

    private void putUploadUrls(JSONObject out, Video v) throws JSONException {
        String base = "http://" + hostAndPort() + "/files/";
        out.put("video_id", v.id).put("thumbnail_upload_url", base + "thumbs/" + v.id + ".jpg");
        JSONObject mp4 = new JSONObject().put("video_upload_url", base + "videos/" + v.id + ".mp4");
        if (v.complete) mp4.put("upload_complete", true);
        out.put("video_types", new JSONObject().put("mp4", mp4));
    }

    private Reply video(String method, String vid, JSONObject in, Account a) throws Fail, JSONException {
        if (method.equals("POST")) {
            Video v = videoFor(vid, a, in.optString("upload_service", "azure"));
            JSONObject out = new JSONObject();
            putUploadUrls(out, v);
            return Reply.json(out);
        }
        Video v = _videos.get(vid);
        if (v == null) {
            throw new Fail(404, "VIDEO_NOT_FOUND");
        }
        if (method.equals("PUT")) {
            JSONObject mp4 = in.getJSONObject("video_types").optJSONObject("mp4");
            if (mp4 != null && mp4.optBoolean("upload_complete") && v.mp4 == null) {
                throw new Fail(409, "UPLOAD_INCOMPLETE");
            }
            JSONObject out = new JSONObject();
            putUploadUrls(out, v);
            return Reply.json(out);
        }
        throw new Fail(404, "NOT_FOUND");
    }

    private Reply files(String method, String[] p, byte[] body) throws Fail {
        if (p.length != 3) {
            throw new Fail(404, "NOT_FOUND");
        }
        String id = p[2].replaceFirst("\\.[a-z0-9]+$", "");
        if (p[1].equals("icons")) {
            if (method.equals("POST") || method.equals("PUT")) {
                _icons.put(id, body);
                return new Reply(200, new byte[0], "application/octet-stream");
            }
            byte[] icon = _icons.get(id);
            if (icon == null) throw new Fail(404, "NOT_FOUND");
            return new Reply(200, icon, "image/jpeg");
        }
        Video v = _videos.get(id);
        if (v == null || !(p[1].equals("videos") || p[1].equals("thumbs"))) {
            throw new Fail(404, "NOT_FOUND");
        }
        boolean thumb = p[1].equals("thumbs");
        if (method.equals("PUT") || method.equals("POST")) {
            if (thumb) {
                v.thumb = body;
            } else {
                v.mp4 = body;
                if (!v.complete) {
                    v.complete = true;
                    videoComplete(v);
                }
            }
            return new Reply(200, new byte[0], "application/octet-stream");
        }
        byte[] data = thumb ? v.thumb : (v.complete ? v.mp4 : null);
        if (data == null) {
            throw new Fail(404, "CONTENT_UNAVAILABLE");
        }
        return new Reply(200, data, thumb ? "image/jpeg" : "video/mp4");
    }

    // ---- the service's static content host, which the phone reaches through its HTTP proxy

    /**
     * A tip of the app's Tips conversation (images/tips/FOLDER/NAME.mp4 or .jpg): for each name a placeholder,
     * ten seconds of video recorded by the media stand-ins, or its picture.
     */
    private Reply staticContent(String method, String[] p) throws Fail {
        if (!method.equals("GET") || p.length != 4 || !p[0].equals("images") || !p[1].equals("tips")
                || !p[3].matches("[^.]+\\.(mp4|jpg)")) {
            throw new Fail(404, "NOT_FOUND");
        }
        if (_tipVideo == null) {
            try {
                File file = File.createTempFile("tip", ".mp4");
                _tipThumb = MessageFile.record(file, xid());
                _tipVideo = Files.readAllBytes(file.toPath());
                file.delete();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return p[3].endsWith(".mp4") ? new Reply(200, _tipVideo, "video/mp4") : new Reply(200, _tipThumb, "image/jpeg");
    }

    private void videoComplete(Video v) {
        for (Conv c : _convs.values()) {
            for (Msg m : c.messages.values()) {
                if (v.id.equals(m.videoId) && m.posted && !m.silent && !m.deleted) {
                    pushToMembers(c, m, "MESSAGE_UPLOAD_COMPLETE", m.creator);
                }
            }
        }
    }

    private Reply shareLinks(String method, String[] p, JSONObject in, Account a) throws Fail, JSONException {
        if (p.length == 1 && method.equals("POST")) {
            String cid = in.optString("conversation_id");
            Conv c;
            if (_convs.containsKey(cid)) {
                c = member(cid, a);
            } else {
                // The app also names the channel the link is shared over here: a link to talk with its creator,
                // a new conversation that whoever redeems it joins.
                c = new Conv();
                c.id = xid();
                c.createdAt = now();
                c.members.add(a.id);
                _convs.put(c.id, c);
            }
            String id = "s" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            _shareLinks.put(id, c.id);
            // A link of the app's own link filter, whose share_id the app redeems when it opens it.
            String link = "http://" + hostAndPort() + "/share?share_id=" + id;
            String name = a.first != null ? a.first : a.phone;
            return Reply.json(new JSONObject().put("share_id", id).put("link", link)
                    .put("message", name + " wants to talk with you on MarcoPolo: " + link));
        }
        if (p.length == 3 && p[2].equals("redeem") && method.equals("POST")) {
            String cid = _shareLinks.get(p[1]);
            if (cid == null) {
                throw new Fail(404, "SHARE_LINK_NOT_FOUND");
            }
            Conv c = _convs.get(cid);
            if (!c.members.contains(a.id)) {
                c.members.add(a.id);
                addEvent(c, "USER_JOIN", a.id, null);
                touch(c);
            }
            return Reply.json(new JSONObject().put("conversation_id", cid));
        }
        throw new Fail(404, "NOT_FOUND");
    }
}
