/*
 * Drives sign-up from launch to a registered user through the real screens. @Before registers a
 * receiver for incoming SMS that keeps the code from the first message's body in _smsCode.
 * Robolectric only records the activities a screen starts, so started() waits for the next
 * recorded intent and open() builds the activity it names. Results are handed back by hand with
 * receiveResult. launch, enterPhone and signUp chain these steps, and enterPhone must run before
 * signUp reads _signup and _toVerify. The tests cover routing, the full sign-up, wrong or empty
 * codes, the resend path, an empty name and a test user created without an inviter.
 */
package co.prisator.common.marcopolo.ui.screens.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.contacts.ContactsExportNotificationActivity;
import co.prisator.common.marcopolo.ui.screens.contacts.SuggestedFriendsActivity;
import co.prisator.common.marcopolo.ui.screens.onboardingPlayer.OnboardingPlayerActivity;
import co.prisator.common.models.User;
import co.prisator.common.utils.PhoneUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.marcopolo.kik.ui.screens.home.MPKHomeActivity;
import co.prisator.marcopolo.kik.ui.screens.signup.MPKSignupActivity;
import co.prisator.marcopolo.kik.ui.screens.splash.MPKSplashActivity;
import co.prisator.standin.server.ServerStandIn;
import co.prisator.stubs.StandInRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** From the launch to a signed-up user, through the app's own screens, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignupFlowTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /** The last code the service sent to this phone by SMS, as the user reads it. */
    private volatile String _smsCode;
    /** The sign-up screen and the intent it opened the verify screen with. */
    private MPKSignupActivity _signup;
    private Intent _toVerify;

    @Before
    public void readSms() {
        // Registered again before each test. The code is the text after ServerStandIn.CODE_PREFIX,
        // so the body must start with that prefix, and only the first message part is read.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String body = Telephony.Sms.Intents.getMessagesFromIntent(intent)[0].getMessageBody();
                _smsCode = body.substring(ServerStandIn.CODE_PREFIX.length());
            }
        }, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
    }

    @Test
    public void theSplashRoutesANewUserToSignup() throws Exception {
        assertEquals(MPKSignupActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aPhoneNumberTheSmsCodeANameAndAnEmailSignANewUserUp() throws Exception {
        // The ten digits typed in enterPhone come back as the stored phone with a +1 prefix.
        Activity next = signUp("Ada", "Lovelace", "ada@example.com");

        assertTrue(next instanceof ContactsExportNotificationActivity);
        // The current user is read through standIn.background, off the main thread.
        User me = standIn.background(User::currentUser);
        assertTrue(me.isRegistered());
        assertEquals("+14155550123", me.getPhone());
        assertEquals("Ada Lovelace", me.getFirstName() + " " + me.getLastName());
        assertEquals("ada@example.com", me.getEmail());
    }

    @Test
    public void anExistingUserIsRoutedHomeOnTheNextStart() throws Exception {
        // With an empty e-mail, signUp skips the e-mail confirmation dialog.
        signUp("Ada", "Lovelace", "");

        assertEquals(MPKHomeActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void contactsExportSuggestedFriendsAndTheOnboardingVideoFollowTheSignup() throws Exception {
        // A phone that reads its own line number can send SMS invites; the environment reads this at the start.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("+14155550123");
        CommonApplication.getEnvironment()._smsSupported = PhoneUtils.supportsTelephony(RuntimeEnvironment.getApplication());
        // The flag is set before signUp, so the screens that follow see invites by SMS as
        // supported.
        Activity export = signUp("Ada", "Lovelace", "");
        export.findViewById(R.id.contacts_export_notification_activity_next).performClick();

        SuggestedFriendsActivity friends = open(started(export));
        // No contacts to invite: the invite button offers to skip.
        friends.findViewById(R.id.suggested_friends_invite_friends_button).performClick();
        // button2 is the dialog's negative button, which here skips inviting.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();

        Intent video = started(friends);
        assertEquals("LOGIN", video.getStringExtra("LOCATION_EXTRA"));
        OnboardingPlayerActivity onboarding = open(video);
        onboarding.findViewById(R.id.onboarding_player_activity_pre_playback_skip).performClick();
        assertEquals(MPKHomeActivity.class.getName(), started(onboarding).getComponent().getClassName());
    }

    @Test
    public void aWrongCodeIsRefused() throws Exception {
        SignupVerifyActivity verify = enterPhone("4155550123");
        // The wrong code is the sent code plus one, wrapped at 10000 and padded to four digits.
        // For example, "0412" becomes "0413" and "9999" becomes "0000", so it never equals a
        // four-digit sent code.
        verify._codeView.setCode(String.format("%04d", (Integer.parseInt(_smsCode) + 1) % 10000));
        verify.findViewById(R.id.signup_verify_activity_verify_button).performClick();

        // The test waits until verification has ended and a dialog is showing. The screen must
        // then show the incorrect-code message, start nothing and stay open.
        assertTrue(standIn.await(() -> !verify._verifying && ShadowDialog.getLatestDialog() != null));
        assertEquals(verify.getString(R.string.signup_verify_incorrect_code_error), messageOf(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(verify).getNextStartedActivity());
        assertFalse(verify.isFinishing());
    }

    @Test
    public void theDeleteKeyOnAnEmptiedCodeLeavesTheCodeEmpty() throws Exception {
        SignupVerifyActivity verify = enterPhone("4155550123");
        EditText editor = verify.findViewById(co.prisator.common.R.id.verify_code_editor);
        editor.getText().clear();
        // A delete key on an already empty editor must leave the code as "" and keep the screen
        // open.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));

        assertEquals("", verify._codeView.getCode());
        assertFalse(verify.isFinishing());
    }

    @Test
    public void theCodeOfAResentSmsIsReadFromTheSmsOnThisPhonesOwnNumber() throws Exception {
        // The line number is the same number that is typed next, so pressing resend alone leads to
        // the user info screen without typing the code.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("+14155550123");
        SignupVerifyActivity verify = enterPhone("4155550123");
        verify.findViewById(R.id.signup_verify_activity_resend_button).performClick();

        assertEquals(SignupUserInfoActivity.class.getName(), started(verify).getComponent().getClassName());
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        // Opened directly with only a last name, so the first name is empty.
        SignupUserInfoActivity info = Robolectric.buildActivity(SignupUserInfoActivity.class).setup().get();
        ((TextView) info.findViewById(R.id.signup_user_info_activity_last_name_edit_text)).setText("Lovelace");
        info.findViewById(R.id.signup_user_info_activity_done_button).performClick();

        assertEquals(info.getString(R.string.signup_user_info_invalid_name_error), messageOf(ShadowDialog.getLatestDialog()));
        assertFalse(info.isFinishing());
    }

    @Test
    public void aNewTestUserWithoutAnInviterIsNotMarkedInvited() throws Exception {
        boolean[] authenticated = new boolean[1];
        // Uses the signup screen that launch opens. With all three arguments null, the test waits
        // for onUserAuthenticated(true) and then checks that the invited preference is false.
        new SignupDevOverrideTask(open(launch())) {
            @Override
            public void onConfigurationScreenSelected(Intent intent) {
            }

            @Override
            public void onUserAuthenticated(boolean done) {
                authenticated[0] = done;
            }
        }.createTestUser(null, null, null);

        assertTrue(standIn.await(() -> authenticated[0]));
        assertFalse(Preferences.getInstance().getBoolean("USER_INVITED"));
    }

    // ---- the user's steps

    /** Starts the app from the launcher and returns the screen the splash opens. */
    private Intent launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The splash gets the launcher's MAIN intent, and the method returns the intent the splash
        // starts.
        MPKSplashActivity splash = Robolectric.buildActivity(MPKSplashActivity.class, main).setup().get();
        return started(splash);
    }

    /** Types the number on the sign-up screen, confirms it, and waits for the code's SMS and the verify screen. */
    private SignupVerifyActivity enterPhone(String number) throws Exception {
        MPKSignupActivity signup = open(launch());
        ((TextView) signup.findViewById(R.id.signup_activity_phone_edit_text)).setText(number);
        signup.findViewById(R.id.signup_activity_welcome_go_button).performClick();
        // button1 is the positive button of the number confirmation dialog.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Intent toVerify = started(signup);
        // The SMS arrives asynchronously, so the verify screen opens only once a code is known.
        assertTrue(standIn.await(() -> _smsCode != null));
        _signup = signup;
        _toVerify = toVerify;
        return open(toVerify);
    }

    /** Signs a new number up through the screens and returns the screen the sign-up ends on. */
    private Activity signUp(String first, String last, String email) throws Exception {
        SignupVerifyActivity verify = enterPhone("4155550123");
        // Entering the code from the SMS leads the verify screen to start the user info screen.
        verify._codeView.setCode(_smsCode);
        verify.findViewById(R.id.signup_verify_activity_verify_button).performClick();
        Intent toInfo = started(verify);

        SignupUserInfoActivity info = open(toInfo);
        ((TextView) info.findViewById(R.id.signup_user_info_activity_first_name_edit_text)).setText(first);
        ((TextView) info.findViewById(R.id.signup_user_info_activity_last_name_edit_text)).setText(last);
        ((TextView) info.findViewById(R.id.signup_user_info_activity_email_edit_text)).setText(email);
        info.findViewById(R.id.signup_user_info_activity_done_button).performClick();
        // Only a non-empty e-mail brings up a confirmation dialog, which button1 accepts.
        if (!email.isEmpty()) {
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        }
        assertTrue(standIn.await(info::isFinishing));

        // Results travel back in order. The info screen's result goes to the verify screen, which
        // must then finish. The verify screen's result then goes to the sign-up screen, which
        // starts the screen returned here.
        shadowOf(verify).receiveResult(toInfo, shadowOf(info).getResultCode(), null);
        assertTrue(verify.isFinishing());
        shadowOf(_signup).receiveResult(_toVerify, shadowOf(verify).getResultCode(), null);
        return open(started(_signup));
    }

    // ---- the device

    /** Waits for the screen an activity starts. */
    private Intent started(Activity from) throws Exception {
        // peek leaves the intent in place so await can poll it. get then consumes it, so the next
        // call to started sees the next screen.
        assertTrue(standIn.await(() -> shadowOf(from).peekNextStartedActivity() != null));
        return shadowOf(from).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent) throws Exception {
        // The class comes from the intent's component. T is inferred from the caller's assignment,
        // so a mismatched target type fails with a ClassCastException there.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String messageOf(Dialog dialog) {
        // Reads the text of the dialog's standard message view, as an AlertDialog lays it out.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
