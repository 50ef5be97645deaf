package co.prisator.common.marcopolo.ui.screens.userProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.models.User;
import co.prisator.stubs.StandInRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The profile screen saves a changed name through the user manager and refuses an empty one. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    private UserProfileActivity _activity;

    @Before
    public void signInAndOpenProfile() throws Exception {
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann Lee"));
        _activity = Robolectric.buildActivity(UserProfileActivity.class,
                UserProfileActivity.buildStartIntent(RuntimeEnvironment.getApplication())).setup().get();
    }

    private void commitName(String name) {
        _activity._view.getNameView().setText(name);
        _activity._view.getNameView().onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void aChangedNameIsSaved() throws Exception {
        commitName("bea kim");
        assertTrue(standIn.await(() -> "Bea".equals(User.currentUser().getFirstName())
                && "Kim".equals(User.currentUser().getLastName())));
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        String before = User.currentUser().getFullName();
        commitName("   ");
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(_activity.getString(R.string.signup_user_info_invalid_name_error), message.getText().toString());
        assertEquals(before, User.currentUser().getFullName());
        assertEquals(before, _activity._view.getNameView().getText().toString());
    }
}
