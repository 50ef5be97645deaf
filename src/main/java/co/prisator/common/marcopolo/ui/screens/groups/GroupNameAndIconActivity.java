/*
 * Second step of group creation: the user names the group and picks a stock tile from a carousel.
 * Done checks the name and shortens it to the configured maximum. A Task then loads the members
 * from the SELECTED_USER_IDS extra and creates the conversation. It also collects members who are
 * not registered. The main-thread callback sets result 1001 with the conversation ID and those
 * unregistered IDs, then finishes. GroupCreateActivity forwards that result to its own caller.
 */
package co.prisator.common.marcopolo.ui.screens.groups;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.base.BaseNotificationActionBarActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.StockConversationTiles;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.ArrayList;
import java.util.List;

import org.a.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupNameAndIconActivity extends BaseNotificationActionBarActivity {
    private static final Logger Log = LoggerFactory.getLogger(GroupNameAndIconActivity.class);

    private GroupNameAndIconActivityView _view;
    /**
     * Set before the task is submitted, so repeated Done taps while it runs cannot start a second
     * creation. Nothing sets it back to false.
     */
    private boolean _groupCreated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _view = new GroupNameAndIconActivityView(this);
        // Images must be set before selectRandomImage, which uses their count and the first page
        // computed by setImages.
        _view.getCarousel().setImages(StockConversationTiles.getResIds());
        _view.getCarousel().selectRandomImage();

        setContentView(_view);
        _groupCreated = false;
    }

    @Override
    protected void onPause() {
        ActivityUtils.hideKeyboard(_view.getNameEditor());
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // Cleared and re-inflated for the same reason as in GroupCreateActivity: preparation
        // repeats and inflating appends.
        getMenuInflater().inflate(R.menu.group_create_name_and_icon, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.group_create_name_and_icon_menu_done) {
            if (_groupCreated) {
                // Only create the group once
                return true;
            }

            String name = _view.getNameEditor().getText().toString();
            int selectedIndex = _view.getCarousel().getSelected();
            // A blank or whitespace-only name shows an alert. _groupCreated stays false, so the
            // user can fix the name and tap Done again.
            if (name.trim().length() == 0) {
                DialogBuilder.showAlert(
                    getString(R.string.group_name_and_icon_title),
                    getString(R.string.group_name_and_icon_msg));
            } else {
                _groupCreated = true;
                final String trimmedName;
                // trim() is used only for the emptiness check; the saved name keeps its spaces and
                // is only cut to length. Example: a limit of 20 and a 25-character name keep the
                // first 20 characters.
                int maxLength = getResources().getInteger(R.integer.max_conversation_title_length);
                if (name.length() > maxLength) {
                    trimmedName = name.substring(0, maxLength);
                } else {
                    trimmedName = name;
                }
                // The carousel index, already reduced modulo the image count, is used against
                // TILES. The carousel itself was filled from getResIds(), so both must list tiles
                // in the same order.
                final String path = StockConversationTiles.TILES[selectedIndex].path;

                // access() does the whole job as one submitted task; each .get() waits for its
                // query or creation to finish before the next step. completeOnMain delivers the
                // pair to the callback below.
                new Task<Pair<Conversation, ArrayList<Integer>>>() {
                    @Override
                    public Pair<Conversation, ArrayList<Integer>> access() {
                        Intent intent = getIntent();
                        // These IDs come from GroupCreateActivity, which has already removed the
                        // current user.
                        final ArrayList<Integer> selectedUserIDs = intent.getIntegerArrayListExtra("SELECTED_USER_IDS");
                        List<User> selectedUsers = User.queryByIds(selectedUserIDs).get();

                        final Conversation conversation = Conversation.createGroup(selectedUsers, trimmedName, path).get();

                        MPCommonAnalytics.getInstance().groupAdd(selectedUsers);

                        // Unregistered members are gathered so the caller can act on them; only
                        // their IDs go back.
                        ArrayList<Integer> unregisteredUserIDs = new ArrayList<>();
                        for (User user : selectedUsers) {
                            if (!user.isRegistered()) {
                                unregisteredUserIDs.add(user.getID());
                            }
                        }

                        return new Pair<>(conversation, unregisteredUserIDs);
                    }
                }.submit().completeOnMain(new TaskResult<Pair<Conversation, ArrayList<Integer>>>() {
                    @Override
                    public void onResult(Pair<Conversation, ArrayList<Integer>> conversationAndUnregisteredUserIDs) {
                        Conversation conversation = conversationAndUnregisteredUserIDs.first;
                        ArrayList<Integer> unregisteredUserIDs = conversationAndUnregisteredUserIDs.second;
                        // The activity may have been destroyed while the task ran; in that case no
                        // result is set and nothing else happens.
                        if (!isActivityDestroyed()) {
                            if (getCurrentFocus() != null) {
                                ActivityUtils.hideKeyboard(getCurrentFocus());
                            }
                            // The result is set before finish() so the caller receives 1001 rather
                            // than the default cancel.
                            configureActivityResultToShowConversation(conversation.getID(), unregisteredUserIDs);
                            finish();
                        }
                    }
                });
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Reuses the launching intent as result data, so the result also still carries
     * SELECTED_USER_IDS.
     */
    final void configureActivityResultToShowConversation(int conversationId, ArrayList<Integer> unregisteredUserIDs) {
        // Pass the new conversation (and any unregistered members) back to the caller
        Intent intent = getIntent();
        intent.putExtra("RESULT_OK_SHOW_CONVERSATION_ID", conversationId);
        // The extra is left out when every member is registered, so readers must treat a missing
        // key as an empty list.
        if (unregisteredUserIDs != null && unregisteredUserIDs.size() > 0) {
            intent.putExtra("CREATE_GROUP_UNREGISTERED_USER_IDS", unregisteredUserIDs);
        }
        setResult(1001, intent);
    }

}
