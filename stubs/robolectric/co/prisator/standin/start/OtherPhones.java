/*
 * Stand-in for the other people around the start's phone, read from people.csv beside this class: each is in
 * the phone's address book (PhoneContacts); those on the service sign up on the server stand-in from their own
 * phones, over its HTTP API (each reads the code of its own SMS), and those who have sent this phone's number a
 * video message record it (the media stand-ins' encoder and MP4 writer) and send it as a phone does: the
 * conversation, the message, the video upload (and again while the app runs: the start's send command). While
 * the app runs they also open, watch in and leave their conversation with this phone, delete a message they
 * sent, rename a group, and (those not on the service) sign up, each as the start's commands say. Also
 * the phone network between the server and the phones: an SMS to this phone's number reaches the phone
 * (DevicePhone), one to another number reaches that person's phone. For the start's old-app option, the older
 * app on this phone signs its number up too (OldInstall).
 */
package co.prisator.standin.start;

import co.prisator.standin.media.MessageFile;
import co.prisator.standin.server.DevicePhone;
import co.prisator.standin.server.ServerStandIn;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class OtherPhones implements ServerStandIn.Phone {
    /** One line of people.csv. */
    static final class Person {
        String name, phone, secret, id;
        boolean onService, sentMessage;
        /** The address book's row: name, phone, then what it knows of the person (people.csv's last columns). */
        String[] contact;
    }

    private final DevicePhone _device;
    private final String _ownNumber;
    private final List<Person> _people = new ArrayList<>();
    /** The last SMS each other phone got. */
    private final Map<String, String> _inbox = new HashMap<>();
    private String _host;
    /** True while the older app on this phone signs its number up: its code goes to the inbox, as to another phone. */
    private volatile boolean _olderApp;

    OtherPhones(DevicePhone device, String ownNumber, File peopleFile) throws IOException {
        _device = device;
        _ownNumber = ownNumber;
        for (String line : Files.readAllLines(peopleFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            Person p = new Person();
            p.name = f[0].trim();
            p.phone = f[1].trim();
            p.onService = f[2].trim().equals("yes");
            p.sentMessage = f[3].trim().equals("yes");
            p.contact = new String[f.length - 2];
            p.contact[0] = p.name;
            p.contact[1] = p.phone;
            for (int i = 4; i < f.length; i++) {
                p.contact[i - 2] = f[i].trim();
            }
            _people.add(p);
        }
    }

    @Override
    public void sms(String toPhone, String body) {
        if (!_olderApp && toPhone.replaceAll("[^0-9]", "").equals(_ownNumber.replaceAll("[^0-9]", ""))) {
            _device.sms(toPhone, body);
        } else {
            synchronized (_inbox) {
                _inbox.put(toPhone, body);
            }
        }
    }

    @Override
    public void push(String pushToken, Map<String, String> data) {
        // Only this phone registers for pushes.
        _device.push(pushToken, data);
    }

    /** Puts everyone in the phone's address book. */
    void fillAddressBook() {
        for (Person p : _people) {
            PhoneContacts.ROWS.add(p.contact);
        }
    }

    /** Signs up those on the service, then sends the messages they have sent this phone. */
    void seed(ServerStandIn server, File scratch) throws Exception {
        _host = server.hostAndPort();
        for (Person p : _people) {
            if (p.onService) {
                signUp(p);
            }
        }
        for (Person p : _people) {
            if (p.onService && p.sentMessage) {
                sendVideo(p, newConversation(p), scratch);
            }
        }
    }

    /** Signs the person up from their phone, which reads the code of its SMS. */
    private void signUp(Person p) throws Exception {
        http("POST", "registration/start", new JSONObject().put("phone", p.phone), null);
        String sms;
        synchronized (_inbox) {
            sms = _inbox.get(p.phone);
        }
        String code = sms.substring(sms.length() - 4);
        JSONObject verified = new JSONObject(http("POST", "registration/verify",
                new JSONObject().put("phone", p.phone).put("code", code), null));
        p.secret = verified.getString("secret");
        String[] names = p.name.split(" ", 2);
        http("POST", "registration/complete", new JSONObject().put("first_name", names[0])
                .put("last_name", names.length > 1 ? names[1] : ""), p.secret);
        p.id = verified.getJSONObject("user").getString("user_id");
        p.onService = true;
    }

    /**
     * This phone's own number as the older app signed it up, before this app was installed (the older app read
     * its own code): the person's user id and secret on the service.
     */
    Person signUpOwnNumber(ServerStandIn server, String name) throws Exception {
        _host = server.hostAndPort();
        Person me = new Person();
        me.name = name;
        me.phone = _ownNumber;
        _olderApp = true;
        try {
            signUp(me);
        } finally {
            _olderApp = false;
        }
        return me;
    }

    /** The person of people.csv by name or first name, on the service or not. */
    private Person person(String name, boolean onService) {
        for (Person p : _people) {
            if (p.onService == onService && (p.name.equalsIgnoreCase(name) || p.name.split(" ")[0].equalsIgnoreCase(name))) {
                return p;
            }
        }
        throw new IllegalArgumentException("no one " + (onService ? "on" : "off") + " the service is called " + name);
    }

    /**
     * The person's group with that title, or with no title their conversation with this phone, as their phone
     * syncs it; null when they have no such conversation with this phone.
     */
    private JSONObject conversation(Person from, String title) throws Exception {
        JSONArray convs = new JSONObject(http("GET", "conversations/sync", null, from.secret)).getJSONArray("conversations");
        for (int i = 0; i < convs.length(); i++) {
            JSONObject c = convs.getJSONObject(i);
            JSONArray members = c.getJSONArray("members");
            boolean withMe = members.length() == 2 && (members.getJSONObject(0).getString("phone").equals(_ownNumber)
                    || members.getJSONObject(1).getString("phone").equals(_ownNumber));
            if (title == null ? !c.getBoolean("group") && withMe : c.getBoolean("group") && title.equals(c.optString("title"))) {
                return c;
            }
        }
        if (title != null) {
            throw new IllegalArgumentException(from.name + " is in no group called " + title);
        }
        return null;
    }

    /** The person's conversation with this phone, which they must have. */
    private JSONObject conversationWithMe(Person from) throws Exception {
        JSONObject c = conversation(from, null);
        if (c == null) {
            throw new IllegalArgumentException(from.name + " has no conversation with this phone");
        }
        return c;
    }

    /**
     * The person (by name or first name) sends a video message, while the app runs, to the group of theirs with
     * that title, or with no title to their conversation with this phone (a new one when they have none).
     */
    void send(String name, String title, File scratch) throws Exception {
        Person from = person(name, true);
        JSONObject c = conversation(from, title);
        sendVideo(from, c != null ? c.getString("conversation_id") : newConversation(from), scratch);
    }

    /**
     * The person opens their conversation with this phone ("open"), watches there the newest video message this
     * phone's owner sent ("watch": present and watching it, then marks it seen), or leaves it ("close").
     */
    void presence(String action, String name) throws Exception {
        Person p = person(name, true);
        JSONObject c = conversationWithMe(p);
        String path = "conversations/" + c.getString("conversation_id");
        if (action.equals("watch")) {
            String mid = newest(c, _ownNumber);
            http("PUT", path + "/presence", new JSONObject().put("watching", mid), p.secret);
            http("POST", path + "/messages/" + mid + "/seen", null, p.secret);
        } else {
            http(action.equals("open") ? "PUT" : "DELETE", path + "/presence", null, p.secret);
        }
    }

    /** The person deletes the newest video message they sent to their conversation with this phone. */
    void unsend(String name) throws Exception {
        Person p = person(name, true);
        JSONObject c = conversationWithMe(p);
        http("DELETE", "conversations/" + c.getString("conversation_id") + "/messages/" + newest(c, p.phone), null, p.secret);
    }

    /** A member of the group with that title gives it a new one. */
    void rename(String name, String title, String newTitle) throws Exception {
        Person p = person(name, true);
        http("POST", "conversations/" + conversation(p, title).getString("conversation_id"),
                new JSONObject().put("title", newTitle), p.secret);
    }

    /** A person not on the service signs up (as one invited by SMS does). */
    void join(String name) throws Exception {
        signUp(person(name, false));
    }

    /** The id of the newest video message from that phone in the conversation (as synced). */
    private static String newest(JSONObject c, String creatorPhone) throws Exception {
        JSONArray entries = c.getJSONObject("messages").getJSONArray("entries");
        String mid = null;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject m = entries.getJSONObject(i);
            if (m.has("video") && m.getJSONObject("creator").getString("phone").equals(creatorPhone)) {
                mid = m.getString("message_id");
            }
        }
        if (mid == null) {
            throw new IllegalArgumentException("no video message from " + creatorPhone + " there");
        }
        return mid;
    }

    private String newConversation(Person from) throws Exception {
        JSONObject members = new JSONObject().put("members", new JSONArray().put(new JSONObject().put("phone", _ownNumber)));
        return new JSONObject(http("POST", "conversations", members, from.secret)).getString("conversation_id");
    }

    private void sendVideo(Person from, String cid, File scratch) throws Exception {
        String mid = xid();
        String vid = xid();
        JSONObject urls = new JSONObject(http("PUT", "conversations/" + cid + "/messages/" + mid,
                new JSONObject().put("video_id", vid), from.secret));
        File file = new File(scratch, vid + ".mp4");
        byte[] thumb = MessageFile.record(file, vid);
        put(urls.getString("thumbnail_upload_url"), thumb);
        put(urls.getJSONObject("video_types").getJSONObject("mp4").getString("video_upload_url"),
                Files.readAllBytes(file.toPath()));
        file.delete();
    }

    private static String xid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String http(String method, String path, JSONObject body, String secret) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + _host + "/" + path).openConnection();
        c.setRequestMethod(method);
        if (secret != null) {
            c.setRequestProperty("Authorization", "Secret " + secret);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
            throw new IOException(method + " " + path + ": " + c.getResponseCode());
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void put(String url, byte[] data) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        c.getOutputStream().write(data);
        if (c.getResponseCode() != 200) {
            throw new IOException("PUT " + url + ": " + c.getResponseCode());
        }
    }
}
