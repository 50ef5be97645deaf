/*
 * Covers two paths for video files left by the older app. The first test registers an account
 * through the rule's HTTP call and logs in through the user manager's registration and autoVerify.
 * After that login, a file with the older naming must have been renamed. The second test drives
 * the signup screen's export link and waits for the dialog that reports how many videos were
 * exported.
 */
package co.prisator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.RegistrationSendType;
import co.prisator.hbmx.mp.UserManagerIntf;
import co.prisator.marcopolo.kik.ui.screens.signup.MPKSignupActivity;
import co.prisator.stubs.StandInRule;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The older app's video files on a phone it was installed on: renamed on the login, exported on request. */
@RunWith(RobolectricTestRunner.class)
public class OldVideoFilesTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void theLoginOfAnExistingAccountRenamesTheOlderAppsFiles() throws Exception {
        // The response's user object supplies the phone to register with and the user ID expected
        // after verification.
        JSONObject account = new JSONObject(standIn.http("POST", "registration/test_user", "{\"name\":\"Ann\"}", null))
                .getJSONObject("user");
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File old = new File(files, "prod-user@sample.example+k1.mp4");
        // One byte is enough to make the file exist.
        Files.write(old.toPath(), new byte[] {1});

        UserManagerIntf users = MPHbmx.getUserManager();
        standIn.background(() -> users.startRegistrationForPhone(account.getString("phone"), "US", RegistrationSendType.SMS));
        assertEquals(account.getString("user_id"), standIn.background(users::autoVerify).getUserRecord().getUserID());

        // The file must now be k1.mp4 and the old name must be gone, so it was moved, not copied.
        assertTrue(new File(files, "k1.mp4").exists());
        assertFalse(old.exists());
    }

    @Test
    public void anExportFromTheSignupScreenWithNoOldVideosLeftReportsNone() throws Exception {
        // A stored user ID makes the export link visible on the signup screen, as the next
        // assertion checks.
        PlatformKeyValueStore.getInstance().setString("AVK_USER_ID", "u-old");
        MPKSignupActivity signup = Robolectric.buildActivity(MPKSignupActivity.class).setup().get();
        View link = signup.findViewById(R.id.signup_activity_export_videos_text_view);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        // button1 is the positive button of the dialog the link opened, and clicking it confirms
        // the export.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        String none = signup.getString(R.string.video_activity_utils_dialog_videos_exported_message, 0);
        // The report appears later, so await polls until the newest dialog shows the count 0.
        // Until then, the dialog or its message view may still be null.
        assertTrue(standIn.await(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView message = shown != null ? (TextView) shown.findViewById(android.R.id.message) : null;
            return message != null && none.equals(message.getText().toString());
        }));
    }
}
