/*
 * Stand-in for the native core's experiment manager (ExperimentIntf): the feature flags the app registers, manual
 * overrides of them (kept in the platform key-value store, so they last across starts), and the experiment
 * override (experiment and cohort) that decides the active experiment. A change of assignment goes to the app's
 * delegate. This core runs no experiments of its own: without an override none is active. The experiments and
 * cohorts the service would offer for an override are the ones offered to it (offer).
 */
package co.prisator.standin.core;

import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.PlatformCallbackIntf;
import co.prisator.hbmx.Status;
import co.prisator.hbmx.mp.ExperimentDelegateIntf;
import co.prisator.hbmx.mp.ExperimentIntf;
import co.prisator.hbmx.mp.ExperimentOverride;
import co.prisator.hbmx.mp.FeatureDisposition;
import co.prisator.hbmx.mp.RecruitingLocation;

import java.util.ArrayList;
import java.util.HashMap;

public final class ExperimentStandIn extends ExperimentIntf {
    private final HbmxCore _core;
    private final HashMap<String, FeatureDisposition> _flags = new HashMap<>();
    private final ArrayList<ExperimentOverride> _offered = new ArrayList<>();
    private volatile ExperimentDelegateIntf _delegate;

    ExperimentStandIn(HbmxCore core) {
        _core = core;
    }

    synchronized void reset() {
        _flags.clear();
        _offered.clear();
    }

    /** Offers an experiment's cohorts for an override, as the service's experiment configuration does. */
    public synchronized void offer(String experiment, String... cohorts) {
        for (String cohort : cohorts) {
            _offered.add(new ExperimentOverride(experiment, cohort));
        }
    }

    private PlatformCallbackIntf kv() {
        return _core.platform;
    }

    /** Overrides are stored as "name=1,other=0". */
    private synchronized HashMap<String, Boolean> overrides() {
        HashMap<String, Boolean> out = new HashMap<>();
        String stored = kv() != null ? kv().getKeyValueString("FEATURE_OVERRIDES") : null;
        if (stored != null && !stored.isEmpty()) {
            for (String entry : stored.split(",")) {
                int eq = entry.indexOf('=');
                out.put(entry.substring(0, eq), entry.substring(eq + 1).equals("1"));
            }
        }
        return out;
    }

    private synchronized void storeOverrides(HashMap<String, Boolean> overrides) {
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, Boolean> e : overrides.entrySet()) {
            sb.append(sb.length() > 0 ? "," : "").append(e.getKey()).append('=').append(e.getValue() ? "1" : "0");
        }
        if (kv() != null) {
            kv().setKeyValueString("FEATURE_OVERRIDES", sb.toString());
        }
    }

    @Override
    public void setDelegate(ExperimentDelegateIntf delegate) {
        _delegate = delegate;
    }

    @Override
    public String getStringOverride(String key, String defaultValue) {
        String v = kv() != null ? kv().getKeyValueString("OVERRIDE_" + key) : null;
        return v == null || v.isEmpty() ? defaultValue : v;
    }

    @Override
    public int getIntegerOverride(String key, int defaultValue) {
        String v = getStringOverride(key, null);
        return v != null && v.matches("-?[0-9]+") ? Integer.parseInt(v) : defaultValue;
    }

    @Override
    public boolean getBooleanOverride(String key, boolean defaultValue) {
        String v = getStringOverride(key, null);
        return v != null ? Boolean.parseBoolean(v) : defaultValue;
    }

    @Override
    public Status join(RecruitingLocation location) {
        _core.log(LogLevel.DBG, "Experiment.cpp", "join at " + location + ": " + getActiveExperiment());
        return null;
    }

    @Override
    public synchronized void addFeatureFlags(HashMap<String, FeatureDisposition> flags) {
        _flags.putAll(flags);
    }

    @Override
    public synchronized HashMap<String, FeatureDisposition> getFeatureFlags() {
        return new HashMap<>(_flags);
    }

    @Override
    public synchronized boolean isFeatureEnabled(String flag) {
        Boolean manual = overrides().get(flag);
        if (manual != null) {
            return manual;
        }
        return _flags.get(flag) == FeatureDisposition.READY_FOR_PRODUCTION;
    }

    @Override
    public String getActiveExperiment() {
        ExperimentOverride o = getExperimentOverride();
        return o != null ? o.getExperiment() : null;
    }

    @Override
    public String getActiveCohort() {
        ExperimentOverride o = getExperimentOverride();
        return o != null ? o.getCohort() : null;
    }

    @Override
    public synchronized ArrayList<ExperimentOverride> getAvailableExperimentOverrides() {
        ArrayList<ExperimentOverride> out = new ArrayList<>(_offered);
        ExperimentOverride o = getExperimentOverride();
        if (o != null && !offered(o)) {
            out.add(o);
        }
        return out;
    }

    private boolean offered(ExperimentOverride o) {
        for (ExperimentOverride offered : _offered) {
            if (offered.getExperiment().equals(o.getExperiment()) && offered.getCohort().equals(o.getCohort())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setExperimentOverride(ExperimentOverride override) {
        if (kv() != null) {
            kv().setKeyValueString("EXPERIMENT_OVERRIDE",
                    override == null ? "" : override.getExperiment() + "/" + override.getCohort());
        }
        assignmentChanged();
    }

    @Override
    public ExperimentOverride getExperimentOverride() {
        String v = kv() != null ? kv().getKeyValueString("EXPERIMENT_OVERRIDE") : null;
        if (v == null || v.isEmpty()) {
            return null;
        }
        int slash = v.indexOf('/');
        return new ExperimentOverride(v.substring(0, slash), v.substring(slash + 1));
    }

    @Override
    public void setFeatureManualOverride(String key, boolean enabled) {
        HashMap<String, Boolean> overrides = overrides();
        overrides.put(key, enabled);
        storeOverrides(overrides);
        assignmentChanged();
    }

    @Override
    public void resetFeatureManualOverrides() {
        storeOverrides(new HashMap<>());
        assignmentChanged();
    }

    private void assignmentChanged() {
        ExperimentDelegateIntf d = _delegate;
        if (d != null) {
            d.onAssignmentChange();
        }
    }
}
