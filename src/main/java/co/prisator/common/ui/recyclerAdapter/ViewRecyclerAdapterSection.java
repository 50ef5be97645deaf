/*
 * Section of View items for a SectionedRecyclerAdapter, built with a HeaderFactory.
 */
package co.prisator.common.ui.recyclerAdapter;

import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Render Views with coalesced adapter.
 */
public class ViewRecyclerAdapterSection extends RecyclerAdapterSection<View> {
    private static final Logger Log = LoggerFactory.getLogger(ViewRecyclerAdapterSection.class);

    public ViewRecyclerAdapterSection(SectionedRecyclerAdapter adapter, HeaderFactory headerFactory) {
        super(adapter, headerFactory);
    }

    @Override
    public long getStableItemId(int positionInSection) {
        // Position is ignored, so every item in the section reports the same id, taken from the
        // header factory's hashCode.
        return this._headerFactory.hashCode();
    }
}
