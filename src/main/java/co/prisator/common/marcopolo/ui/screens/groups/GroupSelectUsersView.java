/*
 * Lets the user pick people for a group by combining a chip search field with the sectioned user
 * list. Each change to the search text calls updateQuery, which asks the QueryDelegate for a new
 * all-users query and shows suggestions only while the text is empty. Selection changes in the
 * list add or remove chips and are passed on to an optional SelectionListener, while deleting a
 * chip deselects that user. On construction it loads the conversations of non-contact users in the
 * background so rows can show a group title. Callers set the delegate, which triggers the first
 * query, and may mark existing members with setConversation and preselect users with
 * setInitialUsers.
 */
package co.prisator.common.marcopolo.ui.screens.groups;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSelectionHandler;
import co.prisator.common.ui.widgets.chips.ChipsTextView;
import co.prisator.common.ui.widgets.chips.UserChipsTextView;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.tasks.TaskResult;

import com.j256.ormlite.stmt.PreparedQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupSelectUsersView extends FrameLayout {
    private static final Logger Log = LoggerFactory.getLogger(GroupSelectUsersView.class);
    final UserChipsTextView _chipsView;
    final GroupSelectUsersListView _usersList;
    /**
     * Null until setQueryDelegate is called. While it is null, updateQuery empties both sections.
     */
    private QueryDelegate _queryDelegate;
    SelectionListener _selectionListener;

    public interface QueryDelegate {
        PreparedQuery<User> getSuggestedUsersQuery();

        PreparedQuery<User> updateAllUsersQuery(String str);
    }

    public interface SelectionListener {
        void onItemSelectionChange(User user, boolean z);
    }

    public GroupSelectUsersView(Context context) {
        this(context, null);
    }

    public GroupSelectUsersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.group_select_users_view, this, true);
        this._chipsView = (UserChipsTextView) findViewById(R.id.group_select_users_chips_text_view);
        this._chipsView.setHint(R.string.group_select_users_search_hint);
        // Deleting a chip removes that user from the list's selection as well, so the chips and
        // the selection stay in step.
        this._chipsView.setItemRemovedListener(new ChipsTextView.ItemRemovedListener<User>() {
            public void itemRemoved(User object) {
                GroupSelectUsersView.this._usersList.getSelectionHandler().deselectItem(object);
            }
        });
        this._chipsView.setSearchTextListener(new ChipsTextView.SearchTextListener<User>() {
            public void searchTextChanged(String text) {
                GroupSelectUsersView.this.updateQuery(text);
            }
        });
        this._usersList = (GroupSelectUsersListView) findViewById(R.id.group_select_users_list_view);
        // The chips mirror the list selection, and the outside listener is told only after the
        // chips are updated.
        this._usersList.getSelectionHandler().setSelectionListener(new RecyclerAdapterSelectionHandler.SelectionListener<User>() {
            public void onItemSelectionChange(User object, boolean selected) {
                DevUtils.AssertMainThread();
                if (selected) {
                    GroupSelectUsersView.this._chipsView.addObject(object);
                } else {
                    GroupSelectUsersView.this._chipsView.removeObject(object);
                }
                if (GroupSelectUsersView.this._selectionListener != null) {
                    GroupSelectUsersView.this._selectionListener.onItemSelectionChange(object, selected);
                }
            }
        });
        // Only changes of scroll state matter here, so onScrolled does nothing.
        this._usersList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Hide the keyboard once the user starts dragging the list
                if (newState == 1) {
                    ActivityUtils.hideKeyboard(GroupSelectUsersView.this._chipsView);
                }
            }
        });
        // The map arrives on the main thread after the rows may already be bound. Signalling a
        // change on the user DAO prompts those rows to be bound again with the conversation data;
        // otherwise they would keep hiding the secondary line.
        User.queryMostRecentlyModifiedGroupsForNonContactUsers().completeOnMain(new TaskResult<Map<User, Conversation>>() {
            public void onResult(Map<User, Conversation> conversationMap) {
                GroupSelectUsersView.this._usersList.setNonContactConversations(conversationMap);
                CommonDaoManager.getInstance().getUserDao().notifyChanges();
            }
        });
    }

    TextView getChipsView() {
        return this._chipsView;
    }

    /**
     * The ids are resolved in the background, and each user found is then selected in the shared
     * handler on the main thread.
     */
    public void setInitialUsers(List<Integer> userIds) {
        User.queryByIds(userIds).completeOnMain(new TaskResult<List<User>>() {
            public void onResult(List<User> userList) {
                for (User user : userList) {
                    GroupSelectUsersView.this._usersList.getSelectionHandler().selectItem(user);
                }
            }
        });
    }

    public Set<User> getSelectedUsers() {
        return this._usersList.getSelected();
    }

    public GroupSelectUsersListView getListView() {
        return this._usersList;
    }

    /**
     * conversation must be non-null. Its current users replace the already-added set, so their
     * rows show the marker and are disabled when bound.
     */
    public void setConversation(Conversation conversation) {
        DevUtils.AssertMainThread();
        this._usersList.setUsersAlreadyAdded(conversation.getUsers());
    }

    /**
     * Setting a delegate immediately runs updateQuery with null, so the list first loads with no
     * search text and the suggested section shown.
     */
    public void setQueryDelegate(QueryDelegate queryDelegate) {
        DevUtils.AssertMainThread();
        this._queryDelegate = queryDelegate;
        updateQuery(null);
    }

    public void setSelectionListener(SelectionListener listener) {
        DevUtils.AssertMainThread();
        this._selectionListener = listener;
    }

    /**
     * The all-users query is always rebuilt from the raw text, including null. For example, null
     * or an empty string also loads the suggested query, while any other text such as "ann" clears
     * the suggested section and leaves only the filtered all-users results.
     */
    final void updateQuery(String queryText) {
        DevUtils.AssertMainThread();
        if (this._queryDelegate != null) {
            this._usersList.setAllUsersQuery(this._queryDelegate.updateAllUsersQuery(queryText));
            if (queryText == null || queryText.isEmpty()) {
                this._usersList.setSuggestedUsersQuery(this._queryDelegate.getSuggestedUsersQuery());
                return;
            } else {
                this._usersList.setSuggestedUsersQuery(null);
                return;
            }
        }
        // Without a delegate, both sections are given null queries.
        this._usersList.setAllUsersQuery(null);
        this._usersList.setSuggestedUsersQuery(null);
    }
}
