/*
 * Combines RecyclerAdapterSection objects into one RecyclerView adapter with stable ids.
 * notifyChanged walks the sections in order, records each section's first global position in
 * _sectionOffsets and sums their counts into _count, then refreshes the view. Each global position
 * maps to a view type encoding its section index and whether it is that section's header, and the
 * adapter hands a section-relative position to the section for ids, view creation, binding and
 * clicks. Offsets and count are only as current as the last notifyChanged.
 */
package co.prisator.common.ui.recyclerAdapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import co.prisator.common.utils.DevUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionedRecyclerAdapter extends RecyclerAdapter<View> 
{
    private static final Logger Log = LoggerFactory.getLogger(SectionedRecyclerAdapter.class);

    private final ArrayList<RecyclerAdapterSection> _sections;
    /**
     * Global position of each section's first slot, header included.
     */
    private final HashMap<RecyclerAdapterSection, Integer> _sectionOffsets;

    /**
     * Cached total, kept in step with the offsets by notifyChanged.
     */
    private int _count;

    public SectionedRecyclerAdapter(FragmentActivity activity) {
        super(activity);
        _sections = new ArrayList<RecyclerAdapterSection>();
        _sectionOffsets = new HashMap<RecyclerAdapterSection, Integer>();
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        DevUtils.AssertMainThread();
        return _count;
    }

    @Override
    public long getItemId(int position) {
        DevUtils.AssertMainThread();
        int viewType = getItemViewType(position);
        RecyclerAdapterSection section = viewTypeToSection(viewType);
        // The view type picks the section and its offset makes the position local before the
        // section supplies the id.
        position = relativizePosition(section, position);
        return section.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        DevUtils.AssertMainThread();
        int viewType = 0;
        
        int size = _sections.size();
        if (!_sections.isEmpty()) {
            int i = 0;
            // Starts in section 0; each later section whose offset is at or below position becomes
            // current, with the position made relative to it, stopping at the first offset above
            // position. Example: offsets {0, 4} and position 5 end with i = 1, j = 1, giving view
            // type 3, a row of section 1; position 4 gives j = 0 and type 2 when that header is
            // shown.
            int j = position;
            for (; i < size - 1; i++) {
                RecyclerAdapterSection recyclerAdapterSection = _sections.get(i + 1);
                int intValue = _sectionOffsets.get(recyclerAdapterSection);
                if (position >= intValue) {
                    j = position - intValue;
                }
                else {
                    break;
                }
            }

            viewType = sectionIndexToViewType(i, j);
        }
        return viewType;
    }

    public int getSectionOffset(RecyclerAdapterSection section) {
        DevUtils.AssertMainThread();
        return _sectionOffsets.get(section);
    }

    @Override
    public RecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        DevUtils.AssertMainThread();
        RecyclerAdapterSection section = viewTypeToSection(viewType);
        // Even view types create header holders, odd ones row holders.
        return section.createViewHolder(isViewTypeHeader(viewType));
    }

    @Override
    public void onBindViewHolder(RecyclerAdapter.ViewHolder holder, int position) {
        DevUtils.AssertMainThread();
        int viewType = holder.getItemViewType();
        RecyclerAdapterSection section = viewTypeToSection(viewType);
        section.bindViewHolder(holder, relativizePosition(section, position), isViewTypeHeader(viewType));
    }

    public void deliverClickEvent(View view, int position) {
        DevUtils.AssertMainThread();
        // Clicks on disabled views or without an adapter position are dropped.
        if (view.isEnabled() && position != -1) {
            int viewType = getItemViewType(position);

            RecyclerAdapterSection section = viewTypeToSection(viewType);
            section.deliverClickEvent(view, relativizePosition(section, position));
        }
    }

    public void deliverLongClickEvent(View view, int position) {
        DevUtils.AssertMainThread();
        if (view.isEnabled() && position != -1) {
            int viewType = getItemViewType(position);

            RecyclerAdapterSection section = viewTypeToSection(viewType);
            section.deliverLongClickEvent(view, relativizePosition(section, position));
        }
    }

    public void addSection(RecyclerAdapterSection section) {
        DevUtils.AssertMainThread();
        // Offsets exist only after notifyChanged, so the new section needs it before any position
        // lookup.
        _sections.add(section);
        
        notifyChanged();
    }

    @Override
    public void notifyChanged() {
        DevUtils.AssertMainThread();
        _count = 0;
        // Order matters: each offset is the sum of the counts of all earlier sections. Example:
        // counts 4, 3 and 0 give offsets 0, 4, 7 and a total of 7.
        for (RecyclerAdapterSection section : _sections) {
            _sectionOffsets.put(section, _count);
            _count += section.getItemCount();
        }
        super.notifyChanged();
    }

    @Override
    void notifyInvalidated() {
        DevUtils.AssertMainThread();
        _count = 0;
        // Only the total is cleared; offsets keep their last values until the next notifyChanged.
        super.notifyInvalidated();
    }

    private boolean isViewTypeHeader(int viewType) {
        DevUtils.AssertMainThread();
        // View type 2i is section i's header and 2i + 1 its rows.
        return viewType % 2 == 0;
    }

    private RecyclerAdapterSection viewTypeToSection(int viewType) {
        DevUtils.AssertMainThread();
        return _sections.get(viewType / 2);
    }

    private int sectionIndexToViewType(int sectionIndex, int position) {
        DevUtils.AssertMainThread();
        return (_sections.get(sectionIndex).isHeaderVisible() && position == 0) ? (sectionIndex * 2) : (sectionIndex * 2 + 1);
    }

    private int relativizePosition(RecyclerAdapterSection section, int position) {
        DevUtils.AssertMainThread();
        return position - _sectionOffsets.get(section);
    }
}
