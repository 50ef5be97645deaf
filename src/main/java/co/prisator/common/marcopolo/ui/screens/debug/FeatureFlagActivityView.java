/*
 * Builds the feature-flag list screen. The constructor sets up the action bar and a vertical list,
 * then creates a sectioned adapter holding one FeatureFlagSection. Taps reported by
 * ItemClickSupport go into that adapter, which passes them to the section's onRowClicked. The
 * section uses the flag stored in the row's tag to call back into
 * FeatureFlagActivity.toggleFeatureFlag. The activity fills the section once through
 * setFeatureFlags and calls refresh after each toggle, so the rows show each flag's current value.
 */
package co.prisator.common.marcopolo.ui.screens.debug;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.prisator.common.features.FeatureFlag;
import co.prisator.common.marcopolo.R;
import co.prisator.common.ui.recyclerAdapter.ArrayRecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.SectionedRecyclerAdapter;
import co.prisator.common.utils.ActivityUtils;

import java.util.List;

import org.lucasr.twowayview.ItemClickSupport;

/**
 * One section of feature flags, each row checked while its flag is on.
 */
public class FeatureFlagActivityView extends RecyclerView {
    private static final org.slf4j.Logger Log = org.slf4j.LoggerFactory.getLogger(FeatureFlagActivityView.class);
    final SectionedRecyclerAdapter _adapter;
    private final FeatureFlagActivity _activity;
    private final FeatureFlagSection _section;

    FeatureFlagActivityView(final FeatureFlagActivity activity) {
        super(activity);
        // The action bar is used here without a null check, so the activity must already have its
        // support action bar when this view is built.
        final android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.feature_flag_activity_title);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        ActivityUtils.setBackVisible(activity, true);
        setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        _activity = activity;

        _adapter = new SectionedRecyclerAdapter(_activity);
        _section = new FeatureFlagSection(_adapter, "Feature Flags");
        _adapter.addSection(_section);

        // Only the tapped view and its adapter position are passed on; the sectioned adapter
        // decides which section and row receive the click.
        ItemClickSupport.addTo(this).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(final RecyclerView parent, final View view, final int position, final long id) {
                _adapter.deliverClickEvent(view, position);
            }
        });

        setAdapter(_adapter);
    }

    /**
     * Replaces the section's rows; FeatureFlagActivity passes its own ArrayList copy of
     * FeatureManager's flags.
     */
    void setFeatureFlags(List<FeatureFlag> flags) {
        _section.setItems(flags);
    }

    /**
     * Rebinds every row, so each checkbox shows its flag's value as it is now.
     */
    void refresh() {
        _adapter.notifyChanged();
    }

    /**
     * An inner class, so that onCreateView and onRowClicked can reach the enclosing view's
     * _activity.
     */
    private class FeatureFlagSection extends ArrayRecyclerAdapterSection<FeatureFlag, DebugSelectableOptionCell> {

        FeatureFlagSection(final SectionedRecyclerAdapter adapter, final String title) {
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
         * The row keeps its flag as its tag, so a tap finds the flag the row shows.
         */
        @Override
        public void onBindView(final DebugSelectableOptionCell view, final FeatureFlag item) {
            view.setTag(item);
            // The label is the flag's name followed by its disposition in parentheses.
            view.setOptionName(item.getName() + " (" + item.getDisposition() + ")");
            view.setSelected(item.get());
        }

        @Override
        public void onRowClicked(final DebugSelectableOptionCell view) {
            // The tag set in onBindView is the only link from a row back to its flag, so the cast
            // depends on the row having been bound.
            _activity.toggleFeatureFlag((FeatureFlag) view.getTag());
        }
    }
}
