/*
 * A vertical RecyclerView that shows the debug screen as three titled sections in a fixed order:
 * Info, User Details, Actions. The constructor sets up the owning activity's action bar, creates
 * one SectionedRecyclerAdapter, registers the sections on it and routes each row click to the
 * adapter, which hands it on with the clicked view. The activity then fills the sections through
 * the three setters. Of the two section types, only the Actions section defines click handling,
 * which invokes the clicked row's feature.
 */
package co.prisator.common.marcopolo.ui.screens.debug;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import co.prisator.common.marcopolo.R;
import co.prisator.common.ui.recyclerAdapter.ArrayRecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.SectionedRecyclerAdapter;
import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.common.utils.ActivityUtils;

import java.util.List;

import org.lucasr.twowayview.ItemClickSupport;

public class DebugActivityView extends RecyclerView {

    private static final org.slf4j.Logger Log =
            org.slf4j.LoggerFactory.getLogger(DebugActivityView.class);
    final SectionedRecyclerAdapter _adapter;
    private final DebugActivity _activity;
    private final ActionSection _actionsSection;
    private final DebugDetailSection _userDetailsSection;
    private final DebugDetailSection _infoSection;

    /**
     * Needs the activity to have a support action bar, since the result of getSupportActionBar is
     * used without a null check.
     */
    DebugActivityView(final DebugActivity activity) {
        super(activity);
        final android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.debug_activity_title);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_action_bar_solid));
        ActivityUtils.setBackVisible(activity, true);
        setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));


        _activity = activity;

        _adapter = new SectionedRecyclerAdapter(_activity);

        _infoSection = new DebugDetailSection(_adapter, "Info");
        _userDetailsSection = new DebugDetailSection(_adapter, "User Details");
        _actionsSection = new ActionSection(_adapter, "Actions");

        // The sections are added in this order, which is the Info, User Details, Actions order
        // shown on screen.
        _adapter.addSection(_infoSection);
        _adapter.addSection(_userDetailsSection);
        _adapter.addSection(_actionsSection);

        // Clicks are forwarded as a view plus adapter position; the adapter resolves which section
        // and row that position falls in.
        ItemClickSupport.addTo(this).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(final RecyclerView parent, final View view, final int position, final long id) {
                _adapter.deliverClickEvent(view, position);
            }
        });


        setAdapter(_adapter);
    }

    void setInfoFields(List<DebugActivity.DebugDetail> details) {
        _infoSection.setItems(details);
    }

    void setUserDetails(List<DebugActivity.DebugDetail> details) {
        _userDetailsSection.setItems(details);
    }

    void setActions(List<FlowManager.Feature> actions) {
        _actionsSection.setItems(actions);
    }

    /**
     * Section whose rows are DebugActionCells, each holding one feature, under a
     * DebugSectionHeaderView built with the given title.
     */
    private class ActionSection extends ArrayRecyclerAdapterSection<FlowManager.Feature, DebugActionCell> {

        ActionSection(final SectionedRecyclerAdapter adapter, final String title) {
            // The header is built by the factory on request, from the adapter's activity and the
            // captured title.
            super(adapter, new RecyclerAdapterSection.HeaderFactory() {
                @Override
                public View onCreateHeaderView() {
                    return new DebugSectionHeaderView(adapter.getActivity(), title);
                }
            });
        }

        @Override
        public DebugActionCell onCreateView() {
            return new DebugActionCell(_activity);
        }

        @Override
        public void onBindView(final DebugActionCell view, final FlowManager.Feature item) {
            view.setAction(item);
        }

        /**
         * Reads the feature stored on the clicked cell during binding, rather than looking it up
         * by position, and runs it with the activity.
         */
        @Override
        public void onRowClicked(final DebugActionCell view) {
            FlowManager.Feature action = view.getAction();

            action.invoke(_activity);
        }
    }

    /**
     * Shows label and value rows; unlike ActionSection it defines no click handling of its own.
     */
    private class DebugDetailSection extends ArrayRecyclerAdapterSection<DebugActivity.DebugDetail, DebugDetailCell> {

        DebugDetailSection(final SectionedRecyclerAdapter adapter, final String title) {
            super(adapter, new RecyclerAdapterSection.HeaderFactory() {
                @Override
                public View onCreateHeaderView() {
                    return new DebugSectionHeaderView(adapter.getActivity(), title);
                }
            });
        }

        @Override
        public DebugDetailCell onCreateView() {
            return new DebugDetailCell(_activity);
        }

        @Override
        public void onBindView(final DebugDetailCell view, final DebugActivity.DebugDetail item) {
            view.setDebugDetail(item);
        }
    }
}
