/*
 * Stand-in for the other people around the start's phone, read from people.csv beside this class: each is in
 * the phone's address book (PhoneContacts); those on the service sign up on the server stand-in from their own
 * phones, over its HTTP API (each reads the code of its own SMS), and those who have sent this phone's number a
 * video message record it (the media stand-ins' encoder and MP4 writer) and send it as a phone does: the
 * conversation, the message, the video upload (and again while the app runs: the start's send command). Also
 * the phone network between the server and the phones: an SMS to this phone's number reaches the phone
 * (DevicePhone), one to another number reaches that person's phone.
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
        String name, phone, secret;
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
        if (toPhone.replaceAll("[^0-9]", "").equals(_ownNumber.replaceAll("[^0-9]", ""))) {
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
            if (!p.onService) {
                continue;
            }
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
        }
        for (Person p : _people) {
            if (p.onService && p.sentMessage) {
                sendVideo(p, newConversation(p), scratch);
            }
        }
    }

    /**
     * The person (by name or first name) sends a video message, while the app runs, to the group of theirs with
     * that title, or with no title to their conversation with this phone (a new one when they have none).
     */
    void send(String name, String title, File scratch) throws Exception {
        Person from = null;
        for (Person p : _people) {
            if (p.onService && (p.name.equalsIgnoreCase(name) || p.name.split(" ")[0].equalsIgnoreCase(name))) {
                from = p;
            }
        }
        if (from == null) {
            throw new IllegalArgumentException("no one on the service is called " + name);
        }
        JSONArray convs = new JSONObject(http("GET", "conversations/sync", null, from.secret)).getJSONArray("conversations");
        String cid = null;
        for (int i = 0; i < convs.length() && cid == null; i++) {
            JSONObject c = convs.getJSONObject(i);
            JSONArray members = c.getJSONArray("members");
            boolean withMe = members.length() == 2 && (members.getJSONObject(0).getString("phone").equals(_ownNumber)
                    || members.getJSONObject(1).getString("phone").equals(_ownNumber));
            if (title == null ? !c.getBoolean("group") && withMe : c.getBoolean("group") && title.equals(c.optString("title"))) {
                cid = c.getString("conversation_id");
            }
        }
        if (cid == null && title != null) {
            throw new IllegalArgumentException(from.name + " is in no group called " + title);
        }
        sendVideo(from, cid != null ? cid : newConversation(from), scratch);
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
