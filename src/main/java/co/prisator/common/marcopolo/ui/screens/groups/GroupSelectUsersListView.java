/*
 * Lists users in a vertical RecyclerView with two query-backed sections, suggested above all
 * users, and both report to one shared selection handler. Each section creates
 * GroupSelectUsersCell rows and binds them by looking up the user in two shared collections: the
 * non-contact conversation map and the already-added set. The owning view fills these collections
 * and supplies each section's query through the package-private setters. Clicks reach the sections
 * by way of ItemClickSupport, which hands the view and position to the adapter. In layout-editor
 * mode none of this is built.
 */
package co.prisator.common.marcopolo.ui.screens.groups;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.ui.recyclerAdapter.PreparedQueryRecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSelectionHandler;
import co.prisator.common.ui.recyclerAdapter.SectionedRecyclerAdapter;
import co.prisator.common.utils.DevUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lucasr.twowayview.ItemClickSupport;

public class GroupSelectUsersListView extends RecyclerView {
    private static final Logger Log = LoggerFactory.getLogger(GroupSelectUsersListView.class);
    private final PreparedQueryRecyclerAdapterSection<User, GroupSelectUsersCell> _allUsersSection;
    final SectionedRecyclerAdapter _adapter;
    /**
     * Keyed by User, so lookups rely on User's equals and hashCode. A missing key yields null,
     * which makes a non-contact row hide its secondary line.
     */
    final HashMap<User, Conversation> _nonContactConversations = new HashMap();
    private final RecyclerAdapterSelectionHandler<User> _selectionHandler;
    private final PreparedQueryRecyclerAdapterSection<User, GroupSelectUsersCell> _suggestedSection;
    /**
     * Users in this set are bound as already added, which disables their rows.
     */
    final HashSet<User> _usersAlreadyAdded = new HashSet();

    public GroupSelectUsersListView(Context context) {
        this(context, null);
    }

    public GroupSelectUsersListView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor, the final fields are left null and the method returns. The methods
        // below dereference them, so they must not be called in that mode.
        if (isInEditMode()) {
            this._adapter = null;
            this._selectionHandler = null;
            this._allUsersSection = null;
            this._suggestedSection = null;
            return;
        }
        // The context must be a FragmentActivity, or this cast throws ClassCastException.
        final FragmentActivity activity = (FragmentActivity) getContext();
        // Orientation 1 is vertical, and false means items are not laid out in reverse.
        setLayoutManager(new LinearLayoutManager(context, 1, false));
        this._adapter = new SectionedRecyclerAdapter(activity);
        this._selectionHandler = new RecyclerAdapterSelectionHandler<>();
        Dao<User, Integer> userDao = CommonDaoManager.getInstance().getUserDao();
        // The anonymous subclass supplies the row factory and binder. The header factory builds a
        // header cell with the suggested-friends label.
        this._suggestedSection = new PreparedQueryRecyclerAdapterSection<User, GroupSelectUsersCell>(this._adapter, new RecyclerAdapterSection.HeaderFactory() {
            public View onCreateHeaderView() {
                GroupSelectUsersHeaderCell cell = new GroupSelectUsersHeaderCell(activity);
                cell.getTextView().setText(context.getString(R.string.group_select_users_suggested_friends_header));
                return cell;
            }
        }, userDao) {
            public GroupSelectUsersCell onCreateView() {
                return new GroupSelectUsersCell(context);
            }

            public void onBindView(GroupSelectUsersCell cell, User user) {
                DevUtils.AssertMainThread();
                // Both shared collections are read at bind time, so updates to them appear only
                // when a row is bound again.
                cell.setUser(user, GroupSelectUsersListView.this._nonContactConversations.get(user), GroupSelectUsersListView.this._usersAlreadyAdded.contains(user));
            }
        };
        // Both sections use this one handler, which is why getSelected covers selections from
        // either section.
        this._suggestedSection.setSelectionHandler(this._selectionHandler);
        // Built the same way as the suggested section and bound the same way, but with the
        // all-friends header label.
        this._allUsersSection = new PreparedQueryRecyclerAdapterSection<User, GroupSelectUsersCell>(this._adapter, new RecyclerAdapterSection.HeaderFactory() {
            public View onCreateHeaderView() {
                GroupSelectUsersHeaderCell cell = new GroupSelectUsersHeaderCell(activity);
                cell.getTextView().setText(context.getString(R.string.group_select_users_all_friends_header));
                return cell;
            }
        }, userDao) {
            public GroupSelectUsersCell onCreateView() {
                return new GroupSelectUsersCell(context);
            }

            public void onBindView(GroupSelectUsersCell cell, User user) {
                DevUtils.AssertMainThread();
                cell.setUser(user, GroupSelectUsersListView.this._nonContactConversations.get(user), GroupSelectUsersListView.this._usersAlreadyAdded.contains(user));
            }
        };
        this._allUsersSection.setSelectionHandler(this._selectionHandler);
        // RecyclerView has no item click callback of its own, so ItemClickSupport detects taps and
        // passes each one to the adapter by its overall position.
        ItemClickSupport.addTo(this).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                GroupSelectUsersListView.this._adapter.deliverClickEvent(view, position);
            }
        });
        // Sections are added in display order: suggested first, then all users.
        this._adapter.addSection(this._suggestedSection);
        this._adapter.addSection(this._allUsersSection);
        setAdapter(this._adapter);
    }

    /**
     * Applies the same visibility to both section headers at once.
     */
    public void setHeadersVisible(boolean visible) {
        this._allUsersSection.setHeaderVisible(visible);
        this._suggestedSection.setHeaderVisible(visible);
    }

    RecyclerAdapterSelectionHandler<User> getSelectionHandler() {
        return this._selectionHandler;
    }

    Set<User> getSelected() {
        return this._selectionHandler.getSelected();
    }

    /**
     * The owning view passes null here while search text is present.
     */
    void setSuggestedUsersQuery(PreparedQuery<User> query) {
        this._suggestedSection.setQuery(query);
    }

    void setAllUsersQuery(PreparedQuery<User> query) {
        this._allUsersSection.setQuery(query);
    }

    /**
     * Replaces the previous contents wholesale. The entries are copied into this view's own map,
     * so later changes to the caller's map do not reach the list.
     */
    void setNonContactConversations(Map<User, Conversation> conversationMap) {
        DevUtils.AssertMainThread();
        this._nonContactConversations.clear();
        this._nonContactConversations.putAll(conversationMap);
    }

    /**
     * Replaces the previous set, and a user listed twice is stored once.
     */
    void setUsersAlreadyAdded(List<User> users) {
        DevUtils.AssertMainThread();
        this._usersAlreadyAdded.clear();
        this._usersAlreadyAdded.addAll(users);
    }
}
