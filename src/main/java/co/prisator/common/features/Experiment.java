/*
 * Bridges the A/B experiment manager to the feature flags. The static getters pass through the
 * active experiment, the active cohort and an integer override. initialize registers a single
 * instance as the manager's delegate, so that each assignment change refreshes every registered
 * flag's stored value.
 */
package co.prisator.common.features;

import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.ExperimentDelegateIntf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Experiment implements ExperimentDelegateIntf {

    private static Logger Log = LoggerFactory.getLogger(Experiment.class);

    // A/B Test active experiment and cohort
    public static String getActiveExperiment() {
        return ApplicationIntf.experimentManager().getActiveExperiment();
    }

    public static String getActiveCohort() {
        return ApplicationIntf.experimentManager().getActiveCohort();
    }

    private static Experiment _instance;
    public static synchronized void initialize() {
        _instance = new Experiment();
        ApplicationIntf.experimentManager().setDelegate(_instance);
    }

    public static int getClientSmsDelayOverride(int defaultDelaySeconds) {
        return ApplicationIntf.experimentManager().getIntegerOverride("sms_client_delay_seconds", defaultDelaySeconds);
    }

    //
    // ExperimentDelegateIntf
    //

    @Override
    public void onAssignmentChange() {
        // Re-reads every flag so its stored value tracks the new assignment.
        FeatureManager.refreshAllFeatureValues();
    }
}
