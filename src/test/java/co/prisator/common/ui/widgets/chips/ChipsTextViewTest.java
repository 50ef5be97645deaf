/*
 * Drives a ChipsTextView of strings through a subclass whose chips are TextViews showing the
 * string. The field is placed on an Activity's window. Typed text, an added chip and a removed
 * chip are then checked against the search listener, the removal listener and getObjects. The main
 * looper is idled after each chip change so that posted work has run.
 */
package co.prisator.common.ui.widgets.chips;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import co.prisator.common.observable.ViewObservable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chips field reports only the text being typed, and each chip the user removes. */
@RunWith(RobolectricTestRunner.class)
public class ChipsTextViewTest {

    /**
     * Each chip view is a TextView whose text is the object; the ViewObservable argument is not
     * used.
     */
    static class NameChips extends ChipsTextView<String, TextView> {
        NameChips(Context context) {
            super(context);
        }

        @Override
        public TextView createView(String object, ViewObservable viewObservable) {
            // getContext() is the Activity passed to the constructor, so chip views share its
            // theme.
            TextView view = new TextView(getContext());
            view.setText(object);
            return view;
        }
    }

    @Test
    public void typedTextIsReportedAndRemovedChipsAreNamed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NameChips chips = new NameChips(activity);
        // The field adds and removes chips in posted work, which runs once it is on a window.
        activity.setContentView(chips);
        final List<String> searched = new ArrayList<>();
        final List<String> removed = new ArrayList<>();
        chips.setSearchTextListener(new ChipsTextView.SearchTextListener<String>() {
            @Override
            public void searchTextChanged(String text) {
                searched.add(text);
            }
        });
        chips.setItemRemovedListener(new ChipsTextView.ItemRemovedListener<String>() {
            @Override
            public void itemRemoved(String object) {
                removed.add(object);
            }
        });

        chips.append("al");
        // Only the most recent report is checked; earlier reports are not asserted.
        assertEquals("al", searched.get(searched.size() - 1));

        chips.addObject("Alice");
        // Without idling, the chip that is added in posted work would not yet be in getObjects.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Alice"), chips.getObjects());

        chips.removeObject("Alice");
        shadowOf(Looper.getMainLooper()).idle();
        // Removal reports the object to the removal listener and leaves no chips.
        assertEquals(List.of("Alice"), removed);
        assertEquals(0, chips.getObjects().size());
    }
}
