/*
 * Tests of the profile screen for a user signed up in @Before, who has no e-mail yet. Text is set
 * on the screen's name or e-mail view and committed with the Done editor action. commitName does
 * this for the name. Checks read the user back from User.currentUser, the newest dialog's message
 * and, for the name, a search on the service. The error-kind test reuses anInvalidEmailIsRefused
 * between two camera alerts. It then reads the alert events from the log to see which kind each
 * one reported.
 */
package co.prisator.common.marcopolo.ui.screens.userProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import co.prisator.common.errors.CameraUnavailableError;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.models.User;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.stubs.StandInRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The profile screen saves a changed name through the user manager and the service, and refuses an empty name or an
 * invalid e-mail; each error alert reports its own kind of error.
 */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private UserProfileActivity _activity;

    @Before
    public void signInAndOpenProfile() throws Exception {
        // Registered off the main thread before the screen opens, so the screen has a current user
        // to show.
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann Lee"));
        _activity = Robolectric.buildActivity(UserProfileActivity.class,
                UserProfileActivity.buildStartIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    private void commitName(String name) {
        _activity._view.getNameView().setText(name);
        // The Done action commits the edit, as a keyboard would send it.
        _activity._view.getNameView().onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void aChangedNameIsSaved() throws Exception {
        // The lower-case "bea kim" is split at the space and saved capitalised, as "Bea" and
        // "Kim".
        commitName("bea kim");
        assertTrue(standIn.await(() -> "Bea".equals(User.currentUser().getFirstName())
                && "Kim".equals(User.currentUser().getLastName())));
        // The service has it too, as others who look the number up find it.
        JSONObject query = new JSONObject().put("query", new JSONArray().put(new JSONObject().put("phone", User.currentUser().getPhone())));
        // The search body has the form {"query":[{"phone":...}]}, and the first result must be the
        // renamed user.
        JSONObject found = new JSONObject(standIn.http("POST", "users/search", query.toString(), null)).getJSONArray("results").getJSONObject(0);
        assertEquals("Bea", found.getString("first_name"));
    }

    @Test
    public void anInvalidEmailIsRefused() throws Exception {
        _activity._view.getEmailView().setText("ann.example.com");
        _activity._view.getEmailView().onEditorAction(EditorInfo.IME_ACTION_DONE);
        String refused = _activity.getString(R.string.signup_user_info_invalid_email_error);
        // The alert may show after the action returns, so the test waits for its message. The
        // user's e-mail must stay null.
        assertTrue(standIn.await(() -> refused.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString())));
        assertEquals(null, User.currentUser().getEmail());
    }

    @Test
    public void eachErrorAlertReportsItsOwnKindOfError() throws Exception {
        DialogBuilder.showErrorAlert(new CameraUnavailableError("camera in use"), "Camera", "camera in use");
        anInvalidEmailIsRefused();
        DialogBuilder.showErrorAlert(new CameraUnavailableError("camera in use"), "Camera", "camera in use");
        List<String> kinds = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            if (item.msg.contains("event errorAlert")) {
                // The (?s) flag lets .* cross line breaks, and the whole message is replaced by
                // the token after the last " source=". For example, "event errorAlert
                // source=account_error" gives "account_error".
                kinds.add(item.msg.replaceAll("(?s).* source=(\\S+).*", "$1"));
            }
        }
        // The middle alert reports account_error between two camera alerts, so each alert reports
        // its own kind rather than the previous one.
        assertEquals(Arrays.asList("camera_unavailable", "account_error", "camera_unavailable"), kinds);
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        String before = User.currentUser().getFullName();
        // A name of only spaces must be refused. Both the saved full name and the text in the name
        // view stay as they were.
        commitName("   ");
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(_activity.getString(R.string.signup_user_info_invalid_name_error), message.getText().toString());
        assertEquals(before, User.currentUser().getFullName());
        assertEquals(before, _activity._view.getNameView().getText().toString());
    }
}
