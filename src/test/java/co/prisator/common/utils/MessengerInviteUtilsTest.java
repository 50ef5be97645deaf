package co.prisator.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import co.prisator.common.R;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.marcopolo.kik.ui.screens.home.MPKHomeActivity;
import co.prisator.stubs.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Tell friends, from the home menu: the picked messenger is opened with the share link's message from the server. */
@RunWith(RobolectricTestRunner.class)
public class MessengerInviteUtilsTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void theShareLinkGoesToThePickedMessenger() throws Exception {
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann"));
        MPKHomeActivity home = Robolectric.buildActivity(MPKHomeActivity.class).setup().get();
        ResolveInfo whatsApp = new ResolveInfo();
        whatsApp.activityInfo = new ActivityInfo();
        whatsApp.activityInfo.packageName = "com.whatsapp";
        whatsApp.activityInfo.name = "com.whatsapp.ContactPicker";
        whatsApp.activityInfo.applicationInfo = new ApplicationInfo();
        whatsApp.activityInfo.applicationInfo.packageName = "com.whatsapp";
        whatsApp.nonLocalizedLabel = "WhatsApp";
        Shadows.shadowOf(home.getPackageManager())
               .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), whatsApp);

        Shadows.shadowOf(home).clickMenuItem(co.prisator.common.marcopolo.R.id.home_overflow_menu_tell_friends);
        ListView apps = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.messenger_app_picker_list);
        apps.performItemClick(null, 0, 0);

        Intent[] opened = new Intent[1];
        assertTrue(standIn.await(() -> {
            Intent next = Shadows.shadowOf(home).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals("com.whatsapp")) {
                opened[0] = next;
            }
            return opened[0] != null;
        }));
        assertEquals(Intent.ACTION_SEND, opened[0].getAction());
        assertFalse(opened[0].getStringExtra(Intent.EXTRA_TEXT).isEmpty());
    }
}
