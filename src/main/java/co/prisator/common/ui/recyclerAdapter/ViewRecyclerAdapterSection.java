package co.prisator.common.ui.recyclerAdapter;

import android.view.View;

import org.c.c_2;
import org.c.d_2;

/**
 * Render Views with coalesced adapter.
 */
public class ViewRecyclerAdapterSection extends RecyclerAdapterSection<View> {
    private static final c_2 Log = d_2.a(ViewRecyclerAdapterSection.class);

    public ViewRecyclerAdapterSection(SectionedRecyclerAdapter adapter, HeaderFactory headerFactory) {
        super(adapter, headerFactory);
    }

    /**
     * Every position in the section returns the same id, the header factory's hash, so items in
     * one section are not told apart by id.
     */
    @Override
    public long getStableItemId(int positionInSection) {
        return this._headerFactory.hashCode();
    }
}
