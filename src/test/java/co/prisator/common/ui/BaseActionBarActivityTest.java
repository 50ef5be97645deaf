/*
 * Starts subclasses of BaseActionBarActivity under Robolectric with StandInRule in place and
 * checks two effects on the app. First, the Hbmx core instance that exists before any screen is
 * still the same object after two screens start. Second, CommonApplication's current activity
 * follows resume and pause.
 */
package co.prisator.common.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import co.prisator.common.CommonApplication;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.hbmx.Hbmx;
import co.prisator.stubs.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Base screens initialise the started app no second time, and each is the current activity while resumed. */
@RunWith(RobolectricTestRunner.class)
public class BaseActionBarActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    /**
     * An empty subclass, so Robolectric has a concrete screen of the base class to build.
     */
    public static class Screen extends BaseActionBarActivity {
    }

    private static ActivityController<Screen> start() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class);
        // The theme is set on the unstarted activity so it is in place before create() runs.
        controller.get().setTheme(co.prisator.anyvideo.kik.R.style.AppTheme);
        // Runs create, start and resume and returns the controller; pausing is left to the caller.
        return controller.create().start().resume();
    }

    @Test
    public void screensKeepTheAppInitialisedOnce() {
        // Each Hbmx.initialize makes a new instance, so a second initialisation would replace it.
        Hbmx core = Hbmx.getInstance();
        assertNotNull(core);
        start();
        // A second screen is started, so any re-initialisation would happen on this start.
        start();
        assertSame(core, Hbmx.getInstance());
    }

    @Test
    public void currentActivityFollowsResumeAndPause() {
        ActivityController<Screen> first = start();
        assertSame(first.get(), CommonApplication.getInstance().getCurrentActivity());

        first.pause();
        // After pause the app has no current activity until another screen resumes.
        assertNull(CommonApplication.getInstance().getCurrentActivity());
        ActivityController<Screen> second = start();
        assertSame(second.get(), CommonApplication.getInstance().getCurrentActivity());
    }
}
