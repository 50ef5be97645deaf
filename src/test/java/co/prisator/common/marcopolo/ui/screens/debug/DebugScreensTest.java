/*
 * Robolectric tests that open each debug screen with Robolectric.buildActivity and check what it
 * shows or changes. find walks the view tree for a TextView with exactly the given text, and row
 * climbs from that TextView to the row the RecyclerView holds, so clicks reach the list item. open
 * builds and sets up a screen, then idles the main looper so posted work has run before anything
 * is looked up. Tests that need a signed-in user register one through standIn.background before
 * opening a screen.
 */
package co.prisator.common.marcopolo.ui.screens.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.prisator.common.CommonApplication;
import co.prisator.common.features.Experiment;
import co.prisator.common.features.FeatureFlag;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.models.User;
import co.prisator.hbmx.mp.TransmissionSpeed;
import co.prisator.standin.core.HbmxCore;
import co.prisator.stubs.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The debug screens, each started directly as the main version offers no route to them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class DebugScreensTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * Depth-first, checking a view before its children, and returns the first match or null. The
     * match is exact and whole, so a TextView showing "Ann Lee" does not match "Ann".
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a plain View ends the loop at once
        // and the cast is never reached.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list row that shows the text. */
    private static View row(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no row shows " + text, view);
        // The text must sit inside a RecyclerView. Otherwise the climb passes the decor view,
        // whose parent is not a View, and the cast fails.
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup() runs create, start and resume. Idling the looper then lets work posted during
        // those steps fill the lists.
        T activity = Robolectric.buildActivity(screen).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void debugScreenListsTheUserAndTheBuild() throws Exception {
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann"));
        User me = User.currentUser();

        View screen = open(DebugActivity.class).getWindow().getDecorView();

        assertNotNull(find(screen, CommonApplication.getEnvironment().getVersionName()));
        assertNotNull(find(screen, me.getXID()));
        assertNotNull(find(screen, me.getPhone()));
        assertNotNull(find(screen, "Ann"));
    }

    @Test
    public void throttlingSetsTheTransmissionThrottle() throws Exception {
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann"));
        DebugActivity debug = open(DebugActivity.class);

        row(debug, "Throttle Network").performClick();
        // The picker is the newest dialog. The test picks its last item and expects it to be the
        // last TransmissionSpeed, e.g. index 3 with four speeds, so the dialog must list the
        // speeds in values() order.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        int last = TransmissionSpeed.values().length - 1;
        org.robolectric.Shadows.shadowOf(dialog).clickOnItem(last);

        TransmissionSpeed chosen = TransmissionSpeed.values()[last];
        // The choice must reach the app's flow, the core's transmissions and the network debug
        // screen, which the last assertion opens fresh.
        assertEquals(chosen, CommonApplication.getInstance().getFlow().getNetworkThrottle());
        assertEquals(chosen, HbmxCore.get().transmissions().throttle());
        assertNotNull(find(open(NetworkDebugActivity.class).getWindow().getDecorView(), chosen.toString()));
    }

    @Test
    public void theCohortChosenOnTheExperimentScreenIsWhatTheAppReads() throws Exception {
        // The experiment is offered before the screen is built. The row for "short" may appear
        // only after setup, so the test waits for it.
        HbmxCore.get().experiments().offer("onboarding", "control", "short");
        ActivityController<ExperimentConfigActivity> screen = Robolectric.buildActivity(ExperimentConfigActivity.class).setup();
        assertTrue(standIn.await(() -> find(screen.get().getWindow().getDecorView(), "short") != null));

        row(screen.get(), "short").performClick();
        // The cohort is read only after the screen pauses, so the choice must be in effect once
        // the screen is paused.
        screen.pause();

        assertEquals("onboarding", Experiment.getActiveExperiment());
        assertEquals("short", Experiment.getActiveCohort());
    }

    @Test
    public void aFlagOverrideIsRefusedInTheReleaseBuild() {
        FeatureFlagActivity screen = open(FeatureFlagActivity.class);
        FeatureFlag flag = FeatureManager.dayZeroHSInvites;
        // The row label is the flag's name followed by its disposition in parentheses. After the
        // click the flag must keep the value recorded here.
        boolean before = flag.get();

        row(screen, flag.getName() + " (" + flag.getDisposition() + ")").performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(before, flag.get());
        assertNotNull(find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "Feature flag overrides need a debuggable build."));
    }
}
