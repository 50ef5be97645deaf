/*
 * One test shows that a home grid with no conversations holds a single item. It builds the grid in
 * a bare FragmentActivity with a listener that counts only create-group clicks. It then lays the
 * grid out and clicks the first child.
 */
package co.prisator.common.marcopolo.ui.screens.home;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import co.prisator.common.models.Conversation;
import co.prisator.stubs.StandInRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** With no conversations the home grid holds only the create-group tile, and tapping it asks for a group. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsGridViewTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void theCreateGroupTileAsksForANewGroup() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConversationsGridView grid = new ConversationsGridView(activity, null);
        // A one-element array, because the anonymous listener can capture only effectively final
        // locals; the array's contents can still change.
        final int[] createGroupClicks = new int[1];
        grid.setClickListener(new ConversationsGridView.ClickListener() {
            public void onConversationClicked(View anchor, Conversation conversation) {
            }

            public void onConversationLongClicked(View anchor, Conversation conversation) {
            }

            public void onCreateGroupClicked() {
                createGroupClicks[0]++;
            }
        });
        activity.setContentView(grid);
        // Idling lets layout run, so child 0 exists before it is clicked.
        ShadowLooper.idleMainLooper();

        // No user is registered here, so the only item is the create-group tile.
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.getChildAt(0).performClick();
        assertEquals(1, createGroupClicks[0]);
    }
}
