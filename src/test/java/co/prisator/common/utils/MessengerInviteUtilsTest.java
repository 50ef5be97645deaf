/*
 * Runs two end-to-end flows through StandInRule, which makes HTTP calls, runs work through
 * background and waits on conditions with await. In the first, a registered user opens the home
 * screen, a hand-made WhatsApp share target is registered with the package manager, and picking it
 * in the tell-friends dialog must start that app with non-empty send text. In the second, another
 * user creates a share link over HTTP. Opening that link on the phone must resolve to the splash
 * screen, and the current user must then appear in the other user's conversation sync.
 */
package co.prisator.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;

import co.prisator.common.R;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.models.User;
import co.prisator.marcopolo.kik.ui.screens.home.MPKHomeActivity;
import co.prisator.marcopolo.kik.ui.screens.splash.MPKSplashActivity;
import co.prisator.stubs.StandInRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tell friends, from the home menu: the picked messenger is opened with the share link's message from the server; a
 * share link opened on a phone is redeemed.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerInviteUtilsTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void theShareLinkGoesToThePickedMessenger() throws Exception {
        // The current user is registered before the home screen is built.
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann"));
        MPKHomeActivity home = Robolectric.buildActivity(MPKHomeActivity.class).setup().get();
        // A hand-built resolve entry for a text/plain ACTION_SEND handler, registered below so the
        // picker can offer it.
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        whatsApp.activityInfo.name = "com.whatsapp.ContactPicker";
        whatsApp.activityInfo.applicationInfo = new ApplicationInfo();
        whatsApp.activityInfo.applicationInfo.packageName = "com.whatsapp";
        whatsApp.nonLocalizedLabel = "WhatsApp";
        // The entry is tied to a text/plain ACTION_SEND intent, and its package is what the later
        // poll looks for.
        Shadows.shadowOf(home.getPackageManager())
               .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsApp);

        // Opens the dialog from the overflow menu item; the list is then found in the latest
        // dialog.
        Shadows.shadowOf(home).clickMenuItem(co.prisator.common.marcopolo.R.id.home_overflow_menu_tell_friends);
        ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.messenger_app_picker_list);
        // Clicking row 0 with a null view picks the first listed app.
        apps.performItemClick(null, 0, 0);

        Intent[] opened = new Intent[1];
        // Started activities are polled until one aimed at the WhatsApp package appears, and other
        // started intents are skipped. opened is a one-slot array so the lambda can store its
        // find.
        assertTrue(standIn.await(() -> {
            Intent next = Shadows.shadowOf(home).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals("com.whatsapp")) {
                opened[0] = next;
            }
            return opened[0] != null;
        }));
        assertEquals(Intent.ACTION_SEND, opened[0].getAction());
        // The shared text must not be empty; its wording is not checked.
        assertFalse(opened[0].getStringExtra(Intent.EXTRA_TEXT).isEmpty());
    }

    @Test
    public void aShareLinkOpenedOnThePhoneIsRedeemed() throws Exception {
        // Bob is registered directly over HTTP, and his secret authorises his share-link request
        // and the later sync.
        JSONObject bob = new JSONObject(standIn.http("POST", "registration/test_user", "{\"name\":\"Bob\"}", null));
        String secret = bob.getString("secret");
        String link = new JSONObject(standIn.http("POST", "share_links", "{}", secret)).getString("link");
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann"));

        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The link must resolve to MPKSplashActivity as a browsable VIEW intent, so the manifest's
        // link filter is checked as well as the screen.
        ResolveInfo app = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0);
        assertEquals(MPKSplashActivity.class.getName(), app.activityInfo.name);
        // The splash screen is launched with the link intent as its starting intent.
        Robolectric.buildActivity(MPKSplashActivity.class, open).setup();
        // Ann joins the conversation the link was made for.
        assertTrue(standIn.await(() -> standIn.http("GET", "conversations/sync", null, secret).contains(User.currentUserXid())));
    }
}
