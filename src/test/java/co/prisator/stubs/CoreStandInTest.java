/*
 * Runs whole app flows against the server that StandInRule starts for each test: signing up a
 * number with the code from an SMS, logging in again, receiving and storing another account's
 * message, uploading a recorded video, downloading one, and overriding a feature flag. App calls
 * that block go through standIn.background, waits for app state go through standIn.await, and a
 * second account acts through standIn.http with its secret. Most tests first register and complete
 * PHONE's account through the helpers below.
 */
package co.prisator.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;

import co.prisator.common.RestApiCall;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.utils.XIDUtils;
import co.prisator.hbmx.mp.CompleteRegistrationStatus;
import co.prisator.hbmx.mp.RegistrationSendType;
import co.prisator.hbmx.mp.StartRegistrationResponse;
import co.prisator.hbmx.mp.StartRegistrationStatus;
import co.prisator.hbmx.mp.VerifyRegistrationResponse;
import co.prisator.hbmx.mp.VerifyRegistrationStatus;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreStandInTest {
    /**
     * The stored form of the number entered as "(415) 555-0123" with country US; the first test
     * expects the user's phone to equal it.
     */
    static final String PHONE = "+14155550123";

    /**
     * A new rule instance per test, so each test gets its own server and freshly initialized app.
     */
    @Rule
    public StandInRule standIn = new StandInRule();

    /** Registers PHONE through the user manager, reading the code from the SMS the phone receives. */
    private VerifyRegistrationResponse register() throws Exception {
        // A one-element array, so the anonymous receiver can hand the code back.
        final String[] code = new String[1];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes the first PDU of the SMS_RECEIVED broadcast; the code is the last 4
                // characters of the message body.
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getSerializableExtra("pdus"))[0]);
                String body = sms.getMessageBody();
                code[0] = body.substring(body.length() - 4);
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        StartRegistrationResponse start = standIn.background(() ->
                MPHbmx.getUserManager().startRegistrationForPhone("(415) 555-0123", "US", RegistrationSendType.SMS));
        assertEquals(StartRegistrationStatus.NO_ERROR, start.getStatus());
        // The SMS arrives only as the app is idled, so await polls until the receiver has set the
        // code.
        assertTrue(standIn.await(() -> code[0] != null));
        return standIn.background(() -> MPHbmx.getUserManager().verifyCode(code[0], false));
    }

    /**
     * Creates a second account on the server and returns its secret, which standIn.http sends as
     * the Authorization header.
     */
    private String otherAccount() throws Exception {
        return new JSONObject(standIn.http("POST", "registration/test_user", "{\"name\":\"Bob\"}", null)).getString("secret");
    }


    @Test
    public void registersANewNumberAndCompletesTheAccount() throws Exception {
        VerifyRegistrationResponse verified = register();
        assertEquals(VerifyRegistrationStatus.NO_ERROR, verified.getStatus());
        // A number that is new to the server gets no user record back; completeRegistration then
        // creates the account.
        assertNull(verified.getUserRecord());
        assertEquals(CompleteRegistrationStatus.NO_ERROR, standIn.background(() ->
                MPHbmx.getUserManager().completeRegistration("Ann", "Lee", "ann@mail.example", null)).getStatus());
        User me = User.currentUser();
        assertEquals(PHONE, me.getPhone());
        assertTrue(me.isRegistered());
        assertNotNull(me.getXID());
    }

    @Test
    public void logsInAgainWithAnExistingNumber() throws Exception {
        register();
        standIn.background(() -> MPHbmx.getUserManager().completeRegistration("Ann", "Lee", "", null));
        String xid = User.currentUserXid();
        // The same number again now returns the existing user record with the same ID and its
        // registered flag set.
        VerifyRegistrationResponse again = register();
        assertEquals(xid, again.getUserRecord().getUserID());
        assertTrue(again.getUserRecord().getIsRegistered());
    }

    @Test
    public void aMessageFromAnotherAccountArrivesByPushAndIsStored() throws Exception {
        register();
        standIn.background(() -> MPHbmx.getUserManager().completeRegistration("Ann", "Lee", "", null));
        standIn.background(() -> {
            // Gives the server a push token for this phone before the other account posts
            // anything.
            RestApiCall token = new RestApiCall(RestApiCall.Method.PUT, "me/push/token");
            token.addBodyParam("push_token", "this-phone");
            return token.executeSynchronous();
        });
        String bob = otherAccount();
        // The other account opens a conversation with PHONE as a member; its id comes back in the
        // reply.
        String cid = new JSONObject(standIn.http("POST", "conversations", "{\"members\":[{\"phone\":\"" + PHONE + "\"}]}", bob))
                .getString("conversation_id");
        // The message and video ids are created on this side and used in the request paths.
        String mid = XIDUtils.createXID();
        String vid = XIDUtils.createXID();
        standIn.http("PUT", "conversations/" + cid + "/messages/" + mid, "{\"video_id\":\"" + vid + "\"}", bob);
        standIn.http("PUT", "files/videos/" + vid + ".mp4", "video-bytes", null);
        Intent[] shown = new Intent[1];
        // The app announces a new video with this action, carrying the message id as "mid".
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown[0] = intent;
            }
        }, new IntentFilter(".NEW_VIDEO"));
        assertTrue(standIn.await(() -> shown[0] != null));
        assertEquals(mid, shown[0].getStringExtra("mid"));
        // The pushed message is stored locally under the conversation that the other account
        // created.
        assertEquals(cid, standIn.background(() -> Message.queryByXid(mid).get().getConversation().getXID()));
    }

    @Test
    public void aRecordedVideoIsUploadedAndItsMessagePosted() throws Exception {
        register();
        standIn.background(() -> MPHbmx.getUserManager().completeRegistration("Ann", "Lee", "", null));
        String bob = otherAccount();
        // Reads the other account's own phone number so that this user can open a conversation
        // with it.
        String bobPhone = new JSONObject(standIn.http("GET", "me", null, bob)).getJSONObject("user").getString("phone");
        Message message = standIn.background(() -> {
            Conversation conv = Conversation.queryOrCreateByRecipient(User.queryOrCreateByPhone(bobPhone).get()).get();
            Message m = Message.createVideoMessage(conv, User.currentUser(), Message.HiddenState.NOT_HIDDEN).get();
            // Writes 8 bytes to the video's local file; the same count is read back from the
            // server at the end.
            try (FileOutputStream out = new FileOutputStream(m.getVideo().getLocalPath())) {
                out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
            }
            TransmissionManager.getInstance().uploadMessage(m);
            return m;
        });
        // The upload runs in the background, so the test idles until the video's state is
        // COMPLETE.
        assertTrue(standIn.await(() -> Video.queryByXid(message.getVideoXID()).get().getVideoUploadState()
                == Video.VideoUploadState.COMPLETE));
        // Once uploaded, the message itself has been posted, which isPut reports.
        assertTrue(standIn.background(() -> Message.queryByXid(message.getXID()).get().isPut()));
        assertEquals(8, standIn.http("GET", "files/videos/" + message.getVideoXID() + ".mp4", null, null).length());
    }

    @Test
    public void aMessageVideoIsDownloaded() throws Exception {
        register();
        standIn.background(() -> MPHbmx.getUserManager().completeRegistration("Ann", "Lee", "", null));
        String bob = otherAccount();
        String cid = new JSONObject(standIn.http("POST", "conversations", "{\"members\":[{\"phone\":\"" + PHONE + "\"}]}", bob))
                .getString("conversation_id");
        String mid = XIDUtils.createXID();
        String vid = XIDUtils.createXID();
        standIn.http("PUT", "conversations/" + cid + "/messages/" + mid, "{\"video_id\":\"" + vid + "\"}", bob);
        standIn.http("PUT", "files/videos/" + vid + ".mp4", "video-bytes", null);
        // This test registers no push token, so a sync brings the other account's message into the
        // local database.
        standIn.background(() -> Conversation.syncAll());
        Message m = standIn.background(() -> Message.queryByXid(mid).get());
        standIn.background(() -> {
            TransmissionManager.getInstance().download(m);
            return null;
        });
        assertTrue(standIn.await(() -> Video.queryByXid(vid).get().getVideoDownloadState()
                == Video.VideoDownloadState.COMPLETE));
        // 11 is the length of "video-bytes", the body uploaded for the video.
        assertEquals(11, new File(standIn.background(() -> Video.queryByXid(vid).get().getLocalPath())).length());
    }

    @Test
    public void aFeatureFlagOverrideChangesWhatTheAppSees() throws Exception {
        // The flag is off at first; the manual override turns it on for both the lookup by name
        // and the userProfile field.
        assertFalse(FeatureManager.isFeatureEnabled("userProfile"));
        MPHbmx.experimentManager().setFeatureManualOverride("userProfile", true);
        assertTrue(FeatureManager.isFeatureEnabled("userProfile"));
        assertTrue(FeatureManager.userProfile.get());
    }
}
