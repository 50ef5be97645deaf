/*
 * A vertical list with one section per experiment, each row a cohort, from which one override can
 * be chosen. All sections share a single RecyclerAdapterSelectionHandler with multi-select off,
 * which holds the choice for the whole list. The activity calls setAvailableExperiments once its
 * data has loaded, and calls getSelectedExperiment when it saves the choice.
 */
package co.prisator.common.marcopolo.ui.screens.debug;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.prisator.common.marcopolo.R;
import co.prisator.common.ui.recyclerAdapter.ArrayRecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSelectionHandler;
import co.prisator.common.ui.recyclerAdapter.SectionedRecyclerAdapter;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.hbmx.mp.ExperimentOverride;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.lucasr.twowayview.ItemClickSupport;

public class ExperimentConfigActivityView extends RecyclerView {
    private static final org.slf4j.Logger Log = org.slf4j.LoggerFactory.getLogger(FeatureFlagActivityView.class);
    final SectionedRecyclerAdapter _adapter;
    private final ExperimentConfigActivity _activity;
    private final RecyclerAdapterSelectionHandler<ExperimentOverride> _selectionHandler;

    /**
     * No sections are added here; they are created when the data arrives through
     * setAvailableExperiments.
     */
    ExperimentConfigActivityView(final ExperimentConfigActivity activity) {
        super(activity);
        final android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.experiment_config_activity_title);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        ActivityUtils.setBackVisible(activity, true);
        setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        _activity = activity;

        _adapter = new SectionedRecyclerAdapter(_activity);

        ItemClickSupport.addTo(this).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(final RecyclerView parent, final View view, final int position, final long id) {
                _adapter.deliverClickEvent(view, position);
            }
        });

        _selectionHandler = new RecyclerAdapterSelectionHandler<>();
        _selectionHandler.setMultiSelect(false);

        setAdapter(_adapter);
    }

    /**
     * Selects the current override before the sections are built, so onBindView already sees it as
     * selected. Sections follow the HashMap's key iteration order, which is not sorted, and each
     * call adds new sections without removing ones already there.
     */
    void setAvailableExperiments(HashMap<String, ArrayList<ExperimentOverride>> experimentCohorts, ExperimentOverride override) {
        if (override != null) {
            _selectionHandler.selectItem(override);
        }
        for (String experiment : experimentCohorts.keySet()) {
            ExperimentSection experimentSection = new ExperimentSection(_adapter, experiment);

            experimentSection.setSelectionHandler(_selectionHandler);

            experimentSection.setItems(experimentCohorts.get(experiment));

            _adapter.addSection(experimentSection);
        }
    }

    /**
     * Returns one element of the handler's selection set, or null when the set is null or empty.
     */
    ExperimentOverride getSelectedExperiment() {
        Set<ExperimentOverride> selected = _selectionHandler.getSelected();
        ExperimentOverride retVal = null;

        if (selected != null && selected.size() > 0) {
            retVal = selected.iterator().next();
        }

        return retVal;
    }

    /**
     * Section for one experiment, titled with its name and listing its cohorts.
     */
    private class ExperimentSection extends ArrayRecyclerAdapterSection<ExperimentOverride, DebugSelectableOptionCell> {

        ExperimentSection(final SectionedRecyclerAdapter adapter, final String title) {
            super(adapter, new RecyclerAdapterSection.HeaderFactory() {
                @Override
                public View onCreateHeaderView() {
                    return new DebugSectionHeaderView(adapter.getActivity(), title);
                }
            });
        }

        @Override
        public DebugSelectableOptionCell onCreateView() {
            return new DebugSelectableOptionCell(_activity);
        }

        /**
         * Only the selected case is handled: for a selected item the handler is given the view and
         * the row is marked selected, which also checks its checkbox.
         */
        @Override
        public void onBindView(final DebugSelectableOptionCell view, final ExperimentOverride item) {
            view.setOptionName(item.getCohort());

            if (_selectionHandler.isSelected(item)) {
                _selectionHandler.bindSelectedItem(view, item);
                view.setSelected(true);
            }
        }
    }
}
