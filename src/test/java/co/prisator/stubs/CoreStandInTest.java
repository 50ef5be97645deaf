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

import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.models.User;
import co.prisator.hbmx.mp.CompleteRegistrationStatus;
import co.prisator.hbmx.mp.RegistrationSendType;
import co.prisator.hbmx.mp.StartRegistrationResponse;
import co.prisator.hbmx.mp.StartRegistrationStatus;
import co.prisator.hbmx.mp.VerifyRegistrationResponse;
import co.prisator.hbmx.mp.VerifyRegistrationStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreStandInTest {
    static final String PHONE = "+14155550123";

    @Rule
    public StandInRule standIn = new StandInRule();

    /** Registers PHONE through the user manager, reading the code from the SMS the phone receives. */
    private VerifyRegistrationResponse register() throws Exception {
        final String[] code = new String[1];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getSerializableExtra("pdus"))[0]);
                String body = sms.getMessageBody();
                code[0] = body.substring(body.length() - 4);
            }
        }, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        StartRegistrationResponse start = standIn.background(() ->
                MPHbmx.getUserManager().startRegistrationForPhone("(415) 555-0123", "US", RegistrationSendType.SMS));
        assertEquals(StartRegistrationStatus.NO_ERROR, start.getStatus());
        assertTrue(standIn.await(() -> code[0] != null));
        return standIn.background(() -> MPHbmx.getUserManager().verifyCode(code[0], false));
    }

    @Test
    public void registersANewNumberAndCompletesTheAccount() throws Exception {
        VerifyRegistrationResponse verified = register();
        assertEquals(VerifyRegistrationStatus.NO_ERROR, verified.getStatus());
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
        VerifyRegistrationResponse again = register();
        assertEquals(xid, again.getUserRecord().getUserID());
        assertTrue(again.getUserRecord().getIsRegistered());
    }

    @Test
    public void aFeatureFlagOverrideChangesWhatTheAppSees() throws Exception {
        assertFalse(FeatureManager.isFeatureEnabled("userProfile"));
        MPHbmx.experimentManager().setFeatureManualOverride("userProfile", true);
        assertTrue(FeatureManager.isFeatureEnabled("userProfile"));
        assertTrue(FeatureManager.userProfile.get());
    }
}
