/*
 * One test registers a user and starts the video profile screen with a TITLE extra. It checks that
 * the screen opens in PREVIEW and that the action bar shows the title.
 */
package co.prisator.common.marcopolo.ui.screens.videoProfile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.ui.screens.conversation.PhoneDevice;
import co.prisator.stubs.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Nothing starts the video profile screen; started directly, it opens in preview under the given title. */
@RunWith(RobolectricTestRunner.class)
public class VideoProfileActivityTest {
    public StandInRule standIn = new StandInRule();
    @Rule
    public RuleChain rules = RuleChain.outerRule(new PhoneDevice()).around(standIn);

    @Test
    public void opensInPreviewWithTheGivenTitle() throws Exception {
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann Lee"));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VideoProfileActivity.class).putExtra("TITLE", "Say hi");
        VideoProfileActivity activity = Robolectric.buildActivity(VideoProfileActivity.class, start).setup().get();
        // configuration holds the mode, which a fresh start must leave at PREVIEW.
        assertEquals(VideoProfileActivity.Configuration.PREVIEW, activity.configuration.get());
        assertEquals("Say hi", activity.getSupportActionBar().getTitle().toString());
    }
}
