/*
 * Tests of the home screen against one shared setup. @Before signs a user up and waits for the
 * first sync to finish. Bob then starts a chat and sends a video, and after more than a second
 * Carol starts a chat. Everything is synced and MPKHomeActivity is opened, keeping its grid in
 * _grid. tiles() reads the conversation ids of the grid's cell children in order, and tile() maps
 * an id back to its cell. Each test waits on those helpers, since the grid fills after the screen
 * opens.
 */
package co.prisator.common.marcopolo.ui.screens.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;

import co.prisator.common.hbmx.ConnectionManager;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.conversation.OtherAccount;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.utils.XIDUtils;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.ConnectionStatus;
import co.prisator.marcopolo.kik.ui.screens.home.MPKHomeActivity;
import co.prisator.stubs.StandInRule;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Home: the user's conversations from the database, newest first with unread marks; deleting one from its tile. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    OtherAccount _bob;
    String _bobsChat;
    String _carolsChat;
    ConversationsGridView _grid;

    @Before
    public void bobSendsAVideoThenCarolStartsAChat() throws Exception {
        standIn.background(() -> MPHbmx.getUserManager().registerAsTestUser("Ann Lee"));
        // the sign-up's first sync, which marks seen what it finds, is over before Bob's video
        assertTrue(standIn.await(() -> PlatformKeyValueStore.getInstance().getBoolean("INITIAL_SYNC_COMPLETE")));
        String me = User.currentUser().getPhone();
        _bob = new OtherAccount(standIn, "Bob");
        _bobsChat = _bob.startConversationWith(me);
        _bob.sendVideo(_bobsChat, XIDUtils.createXID(), XIDUtils.createXID());
        // The pause puts Carol's chat more than a second after Bob's video, so the newest-first
        // test sees two clearly distinct times.
        Thread.sleep(1100);
        _carolsChat = new OtherAccount(standIn, "Carol").startConversationWith(me);
        // Both chats are in the local store before the home screen opens.
        standIn.background(() -> Conversation.syncAll());
        MPKHomeActivity home = Robolectric.buildActivity(MPKHomeActivity.class).setup().get();
        _grid = (ConversationsGridView) home.findViewById(R.id.home_fragment_conversations_grid);
    }

    /** The conversation ids of the grid's tiles, in order. */
    List<String> tiles() {
        List<String> xids = new ArrayList<>();
        for (int i = 0; i < _grid.getChildCount(); i++) {
            // Children of any other type are skipped, so the list holds only conversation tiles.
            if (_grid.getChildAt(i) instanceof ConversationsGridCell) {
                xids.add(((ConversationsGridCell) _grid.getChildAt(i)).getConversation().getXID());
            }
        }
        return xids;
    }

    ConversationsGridCell tile(String xid) {
        // The index from tiles() is used as a child index, so it matches only while no other kind
        // of child comes before the cells. An id that is not present gives -1, and getChildAt
        // returns null.
        return (ConversationsGridCell) _grid.getChildAt(tiles().indexOf(xid));
    }

    @Test
    public void listsConversationsNewestFirstWithUnreadMarks() throws Exception {
        assertTrue(standIn.await(() -> tiles().contains(_bobsChat) && tiles().contains(_carolsChat)));
        // Carol's chat, started last, must come before Bob's.
        assertTrue(tiles().indexOf(_carolsChat) < tiles().indexOf(_bobsChat));
        // Bob's chat holds an unseen video, so its unread mark should appear. Carol's chat holds
        // nothing, so its mark stays GONE.
        assertTrue(standIn.await(() -> tile(_bobsChat).findViewById(R.id.home_conversations_grid_cell_unread).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, tile(_carolsChat).findViewById(R.id.home_conversations_grid_cell_unread).getVisibility());
    }

    @Test
    public void aDeletedChatLeavesHomeAndTheServer() throws Exception {
        assertTrue(standIn.await(() -> tiles().contains(_bobsChat)));
        // A long click opens the tile's popup menu. Delete asks for confirmation, and the positive
        // button confirms it.
        tile(_bobsChat).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.home_conversation_menu_delete_chat, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(standIn.await(() -> !tiles().contains(_bobsChat)));
        assertTrue(tiles().contains(_carolsChat));
        // On the server side, the user's xid must leave the members of Bob's conversation.
        assertTrue(standIn.await(() -> !_bob.conversation(_bobsChat).getJSONArray("members").toString()
                .contains(User.currentUserXid())));
    }

    /** Fresco's decoder draws into a bitmap from its pool, which Robolectric's legacy graphics don't do. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTipsTileShowsItsIcon() throws Exception {
        // Looks for the test bot's tile and checks whether its icon URL is in Fresco's bitmap
        // memory cache. It returns false until that tile exists and the icon has loaded.
        assertTrue(standIn.await(() -> {
            for (int i = 0; i < _grid.getChildCount(); i++) {
                if (_grid.getChildAt(i) instanceof ConversationsGridCell
                        && ((ConversationsGridCell) _grid.getChildAt(i)).getConversation().isTestBot()) {
                    Uri icon = Uri.parse(((ConversationsGridCell) _grid.getChildAt(i)).getConversation().getIconURL());
                    return Fresco.getImagePipeline().isInBitmapMemoryCache(icon);
                }
            }
            return false;
        }));
    }

    @Test
    public void theProgressDotsShowWhileTheConnectionIsSlow() throws Exception {
        // The progress view is found from the root view, as it is not inside the grid.
        View dots = _grid.getRootView().findViewById(R.id.home_fragment_progress);
        ConnectionManager.getInstance().connectionStatus.set(ConnectionStatus.SLOW_PROGRESS);
        // standIn.idle() runs the work that reacts to the status change before visibility is
        // checked; it runs again after the second change.
        standIn.idle();
        assertTrue(dots.isShown());
        ConnectionManager.getInstance().connectionStatus.set(ConnectionStatus.CONNECTED);
        standIn.idle();
        assertFalse(dots.isShown());
    }
}
