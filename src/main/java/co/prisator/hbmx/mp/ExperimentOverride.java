/*
 * Pairs an experiment name with a cohort. ExperimentIntf lists, sets and returns values of this
 * type.
 */
package co.prisator.hbmx.mp;

public final class ExperimentOverride {
    final String mExperiment;

    final String mCohort;

    public ExperimentOverride(String mExperiment,
                              String mCohort) {
        this.mExperiment = mExperiment;
        this.mCohort = mCohort;
    }

    public final String getExperiment() {
        return mExperiment;
    }

    public final String getCohort() {
        return mCohort;
    }

    @Override
    public final String toString() {
        return "ExperimentOverride{" +
                "mExperiment=" + mExperiment +
                ",mCohort=" + mCohort +
        "}";
    }
}
