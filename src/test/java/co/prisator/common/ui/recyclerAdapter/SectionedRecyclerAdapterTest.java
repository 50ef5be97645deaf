/*
 * Tests SectionedRecyclerAdapter, which joins sections into one flat list of positions. It uses a
 * Section of strings whose header is optional and which records each view it receives a click for.
 * Positions are checked through getItemCount, getItemViewType, getSectionOffset and getItemId.
 * Clicks go through deliverClickEvent, which must skip header slots and disabled views.
 * RecyclerAdapterSelectionHandler is driven both through clicks and directly.
 */
package co.prisator.common.ui.recyclerAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sections joined into one list: offsets, view types, hidden headers, clicks and selection. */
@RunWith(RobolectricTestRunner.class)
public class SectionedRecyclerAdapterTest {
    private FragmentActivity _activity;
    private SectionedRecyclerAdapter _adapter;

    /**
     * Test section: it has a header only when asked for one, binds each item to a bare View, and
     * adds each clicked row view to clicked, in order.
     */
    static class Section extends ArrayRecyclerAdapterSection<String, View> {
        final List<View> clicked = new ArrayList<>();

        Section(SectionedRecyclerAdapter adapter, boolean header, String... items) {
            // When header is false the factory is null, and the section then adds rows only, as
            // section b shows below.
            super(adapter, header ? new HeaderFactory() {
                @Override
                public View onCreateHeaderView() {
                    return new View(adapter.getActivity());
                }
            } : null);
            // Items are set in the constructor, before the test adds the section to the adapter.
            setItems(Arrays.asList(items));
        }

        @Override
        public void onBindView(View view, String item) {
        }

        @Override
        public View onCreateView() {
            // A static nested class cannot reach the test's _adapter, so this is the section
            // base's own field.
            return new View(_adapter.getActivity());
        }

        @Override
        public void onRowClicked(View view) {
            clicked.add(view);
        }
    }

    @Before
    public void setUp() {
        _activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Each test gets a fresh adapter on a set-up FragmentActivity.
        _adapter = new SectionedRecyclerAdapter(_activity);
    }

    @Test
    public void positionsMapToSectionsHeadersAndRows() {
        Section a = new Section(_adapter, true, "a1", "a2");
        Section b = new Section(_adapter, false, "b1");
        Section empty = new Section(_adapter, true);
        Section d = new Section(_adapter, true, "d1");
        for (Section s : Arrays.asList(a, b, empty, d)) {
            _adapter.addSection(s);
        }

        // a: header + 2 rows, b: 1 row, empty: nothing (its header hides), d: header + 1 row.
        assertEquals(6, _adapter.getItemCount());
        int[] types = new int[6];
        for (int i = 0; i < 6; i++) {
            types[i] = _adapter.getItemViewType(i);
        }
        // Each section owns two type codes, 2i for its header and 2i+1 for its rows. So a gives 0
        // and 1, b gives 3 for its row, the empty section would use 4 and 5, and d gives 6 and 7.
        assertEquals(Arrays.toString(new int[] {0, 1, 1, 3, 6, 7}), Arrays.toString(types));
        // The empty section still has an offset: it takes no positions, so it starts at 4, the
        // same place as d.
        assertEquals(4, _adapter.getSectionOffset(empty));
        assertEquals(4, d.getSectionOffset());
        // Position 2 is a's second row, and its id is the hashCode of that item's string.
        assertEquals("a2".hashCode(), _adapter.getItemId(2));

        // Once its header shows, the empty section puts type 4 at position 4 and pushes d's
        // header, still type 6, to position 5.
        empty.setShowHeaderIfEmpty(true);
        assertEquals(7, _adapter.getItemCount());
        assertEquals(4, _adapter.getItemViewType(4));
        assertEquals(6, _adapter.getItemViewType(5));

        // Hiding a removes its header and two rows, so 7 - 3 = 4 positions remain, and b's row
        // (type 3) moves to position 0.
        a.setSectionVisible(false);
        assertEquals(4, _adapter.getItemCount());
        assertEquals(3, _adapter.getItemViewType(0));
    }

    @Test
    public void clicksReachTheRowWithoutTheHeaderSlot() {
        Section a = new Section(_adapter, true, "a1", "a2");
        _adapter.addSection(a);
        View row = new View(_activity);

        // Position 0 is a's header, so this click reaches no row.
        _adapter.deliverClickEvent(row, 0);
        assertTrue(a.clicked.isEmpty());
        // Position 2 is a's second row, so the click reaches the section with the row view.
        _adapter.deliverClickEvent(row, 2);
        assertEquals(Collections.singletonList(row), a.clicked);

        // A disabled view gets no click, so the count stays at one.
        row.setEnabled(false);
        _adapter.deliverClickEvent(row, 2);
        assertEquals(1, a.clicked.size());
    }

    @Test
    public void clickingSelectableRowsTogglesSelection() {
        Section a = new Section(_adapter, true, "a1", "a2");
        _adapter.addSection(a);
        RecyclerAdapterSelectionHandler<String> handler = new RecyclerAdapterSelectionHandler<>();
        final List<String> changes = new ArrayList<>();
        handler.setSelectionListener(new RecyclerAdapterSelectionHandler.SelectionListener<String>() {
            @Override
            public void onItemSelectionChange(String item, boolean selected) {
                changes.add(item + "=" + selected);
            }
        });
        // With a handler attached, clicks on a's rows toggle selection.
        a.setSelectionHandler(handler);
        View row = new View(_activity);

        // Each click flips both the view's selected flag and the handler's record, and the
        // listener hears both changes in order.
        _adapter.deliverClickEvent(row, 2);
        assertTrue(row.isSelected());
        assertTrue(handler.isSelected("a2"));
        _adapter.deliverClickEvent(row, 2);
        assertFalse(row.isSelected());
        assertTrue(handler.getSelected().isEmpty());
        assertEquals(Arrays.asList("a2=true", "a2=false"), changes);
    }

    @Test
    public void singleSelectDropsTheOtherItemAndUnmarksItsView() {
        RecyclerAdapterSelectionHandler<String> handler = new RecyclerAdapterSelectionHandler<>();
        // With multi-select off, selecting a new item drops the one selected before.
        handler.setMultiSelect(false);
        View first = new View(_activity);
        first.setSelected(true);

        handler.selectItem("x");
        // Binding ties view first to item x, which is how selecting y later can unmark that view.
        handler.bindSelectedItem(first, "x");
        // Binding an unselected item records nothing.
        handler.bindSelectedItem(new View(_activity), "z");
        // Selecting y replaces x and clears first's selected flag; the view given to z was never
        // recorded.
        handler.selectItem("y");

        assertEquals(Collections.singleton("y"), handler.getSelected());
        assertFalse(first.isSelected());
    }
}
