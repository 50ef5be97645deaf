/*
 * Lets the user pick an experiment cohort override from those the experiment manager offers.
 * onCreate shows an empty view, then on a Task loads the available overrides, groups them by
 * experiment name and finds the one matching the currently configured override. The result reaches
 * the view through completeOnMain. Whatever is selected when the screen pauses is saved back as
 * the override, so leaving the screen applies the choice.
 */
package co.prisator.common.marcopolo.ui.screens.debug;

import android.os.Bundle;
import android.view.MenuItem;

import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.hbmx.mp.ExperimentOverride;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.ArrayList;
import java.util.HashMap;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExperimentConfigActivity extends BaseActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(DebugActivity.class);

    ExperimentConfigActivityView _view;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _view = new ExperimentConfigActivityView(this);

        setContentView(_view);

        // The Pair carries the grouped overrides first and the matching current selection,
        // possibly null, second.
        new Task<Pair<HashMap<String, ArrayList<ExperimentOverride>>, ExperimentOverride>>() {
            @Override
            public Pair<HashMap<String, ArrayList<ExperimentOverride>>, ExperimentOverride> access() {
                ArrayList<ExperimentOverride> availableOverrides = MPHbmx.experimentManager().getAvailableExperimentOverrides();

                HashMap<String, ArrayList<ExperimentOverride>> experimentCohorts = new HashMap<>();
                ExperimentOverride selected = null;

                ExperimentOverride configuredOverride = MPHbmx.experimentManager().getExperimentOverride();

                // Group the overrides by experiment and pick the first one matching the configured override
                for (ExperimentOverride override : availableOverrides) {
                    // Creates the list the first time an experiment name is seen; e.g. overrides
                    // (A,x), (B,y), (A,z) give A to [x, z] and B to [y], keeping input order
                    // within each list.
                    if (experimentCohorts.get(override.getExperiment()) == null) {
                        experimentCohorts.put(override.getExperiment(), new ArrayList<ExperimentOverride>());
                    }
                    experimentCohorts.get(override.getExperiment()).add(override);

                    // Only the first match counts, and nothing is selected when no override is
                    // configured.
                    if (selected == null && configuredOverride != null) {
                        if (override.getExperiment().equals(configuredOverride.getExperiment()) &&
                            override.getCohort().equals(configuredOverride.getCohort())) {
                            selected = override;
                        }
                    }
                }

                return new Pair<>(experimentCohorts, selected);
            }
        }.submit().completeOnMain(new TaskResult<Pair<HashMap<String, ArrayList<ExperimentOverride>>, ExperimentOverride>>() {
            @Override
            public void onResult(final Pair<HashMap<String, ArrayList<ExperimentOverride>>, ExperimentOverride> availableOverrides) {
                HashMap<String, ArrayList<ExperimentOverride>> experimentCohorts = availableOverrides.first;
                ExperimentOverride overrideToUse = availableOverrides.second;

                _view.setAvailableExperiments(experimentCohorts, overrideToUse);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ExperimentOverride selected = _view.getSelectedExperiment();

        // Runs on every pause, not only when leaving; with nothing selected the stored override is
        // left as it was.
        if (selected != null) {
            MPHbmx.experimentManager().setExperimentOverride(selected);
        }
    }
}
