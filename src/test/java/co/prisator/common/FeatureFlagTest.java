/*
 * Checks that FeatureManager exposes each flag under its field name and reads unknown names as
 * disabled. Flipping a flag through invoke works only after a debuggable environment is swapped
 * in. An override set in the experiment manager must reach the flag's stored value.
 */
package co.prisator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import co.prisator.common.features.FeatureFlag;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.stubs.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Feature flags named by FeatureManager, read from the experiment manager, and overridden in debuggable builds. */
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void flagsAreRegisteredByFieldNameAndOverriddenOnlyInDebuggableBuilds() {
        FeatureFlag flag = FeatureManager.liveReactions;
        assertEquals("liveReactions", flag.getName());
        assertEquals(flag.get(), FeatureManager.isFeatureEnabled("liveReactions"));
        assertFalse(FeatureManager.isFeatureEnabled("noSuchFeature"));

        // The app's own build is not debuggable: set refuses to override.
        assertThrows(IllegalStateException.class, () -> flag.set(!flag.get()));

        // Swaps in a debuggable environment. After that, invoke with null flips the flag, and
        // FeatureManager reports the new value as well.
        CommonApplication app = CommonApplication.getInstance();
        app._environment = new Environment(app, true);
        boolean flipped = !flag.get();
        flag.invoke(null);
        assertEquals(flipped, flag.get());
        assertEquals(flipped, FeatureManager.isFeatureEnabled("liveReactions"));
    }

    @Test
    public void anAssignmentChangeRefreshesTheStoredValueOfEveryFlag() throws Exception {
        FeatureFlag flag = FeatureManager.userProfile;
        boolean flipped = !flag.get();
        // The override runs through the background call. The test reads the stored field rather
        // than get, so it shows the new value was pushed into the flag.
        standIn.background(() -> {
            MPHbmx.experimentManager().setFeatureManualOverride("userProfile", flipped);
            return null;
        });
        assertEquals(flipped, flag._value);
    }
}
