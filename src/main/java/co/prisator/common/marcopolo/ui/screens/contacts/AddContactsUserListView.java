/*
 * Shows the users of the add-contacts screen as a vertical list split into four sections, which
 * are pending, registered, suggested and unregistered users. Each section pulls its rows from a
 * prepared query over the User DAO, and the caller supplies those queries through the
 * package-level setters. While a row binds, its section reads the shared conversation map and sets
 * to decorate the cell. Row and header clicks go to a single ClickListener. The view must be
 * inflated inside an AddContactsActivity, and the setters themselves never request a rebind.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.Context;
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
import co.prisator.common.ui.recyclerAdapter.SectionedRecyclerAdapter;
import co.prisator.common.utils.DevUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AddContactsUserListView extends RecyclerView {
    private static final org.slf4j.Logger Log = org.slf4j.LoggerFactory.getLogger(AddContactsUserListView.class);
    /**
     * Each section is final and is assigned once in the constructor. In edit mode all four are
     * null.
     */
    private final PreparedQueryRecyclerAdapterSection<User, AddContactsPendingUserCell> _pendingSection;
    private final PreparedQueryRecyclerAdapterSection<User, AddContactsRegisteredUserCell> _registeredSection;
    private final PreparedQueryRecyclerAdapterSection<User, AddContactsUnregisteredUserCell> _suggestedSection;
    private final PreparedQueryRecyclerAdapterSection<User, AddContactsUnregisteredUserCell> _unregisteredSection;
    /**
     * Read only when registered rows bind. A user with no entry passes null as the conversation to
     * the cell.
     */
    final HashMap<User, Conversation> _nonContactConversations = new HashMap<>();
    /**
     * Read only when registered rows bind, through a contains lookup on User equality.
     */
    final HashSet<User> _usersIn1On1Conversation = new HashSet<>();
    /**
     * The suggested and unregistered sections both read this set to flag each row.
     */
    final HashSet<User> _usersWithHighPriorityConversation = new HashSet<>();
    /**
     * Every click handler below checks this for null, so clicks that happen before
     * setClickListener are dropped.
     */
    ClickListener _clickListener;

    public AddContactsUserListView(Context context) {
        this(context, null);
    }

    public AddContactsUserListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // A layout-editor preview has no activity or database, so the final fields are set to null
        // and no adapter is attached.
        if (isInEditMode()) {
            this._pendingSection = null;
            this._registeredSection = null;
            this._suggestedSection = null;
            this._unregisteredSection = null;
            return;
        }
        // The host context must be an AddContactsActivity, or this cast throws ClassCastException.
        // Every cell and header is built with this activity.
        final AddContactsActivity activity = (AddContactsActivity) getContext();
        // Here 1 is LinearLayoutManager.VERTICAL, and false means the items are not drawn in
        // reverse order.
        setLayoutManager(new LinearLayoutManager(activity, 1, false));
        SectionedRecyclerAdapter sectionedRecyclerAdapter = new SectionedRecyclerAdapter(activity);
        Dao<User, Integer> userDao = CommonDaoManager.getInstance().getUserDao();
        // The pending section takes a fixed header layout resource. The registered and
        // unregistered sections instead take a header factory, because their headers carry action
        // buttons.
        this._pendingSection = new PreparedQueryRecyclerAdapterSection<User, AddContactsPendingUserCell>(sectionedRecyclerAdapter, R.layout.add_contacts_pending_header_cell, userDao) {
            // One listener is shared by every pending cell. It finds the user by casting the
            // clicked view's tag to the cell, so each cell's tag must hold the cell itself.
            private OnClickListener _onPendingCellClick = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AddContactsUserListView.this._clickListener != null) {
                        AddContactsUserListView.this._clickListener.onPendingUserClicked(((AddContactsPendingUserCell) view.getTag()).getUser());
                    }
                }
            };

            @Override
            public AddContactsPendingUserCell onCreateView() {
                return new AddContactsPendingUserCell(activity);
            }

            @Override
            public void onBindView(AddContactsPendingUserCell addContactsPendingUserCell, User user) {
                // Binding changes views, so the main thread is asserted before any cell is
                // touched.
                DevUtils.AssertMainThread();
                addContactsPendingUserCell.setUser(user);
                addContactsPendingUserCell.setOnClickListener(this._onPendingCellClick);
                // View.setOnClickListener marks the view clickable, so this call must come after
                // it to clear that flag again. Swapping the two lines would leave the cell
                // clickable.
                addContactsPendingUserCell.setClickable(false);
            }
        };
        // Builds the registered section's header and wires only its action view, which is the
        // add-all control.
        RecyclerAdapterSection.HeaderFactory registeredHeaderFactory = new RecyclerAdapterSection.HeaderFactory() {
            private OnClickListener _onRegisteredHeaderAddAllClick = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AddContactsUserListView.this._clickListener != null) {
                        AddContactsUserListView.this._clickListener.onRegisteredUserHeaderAddAllClicked();
                    }
                }
            };

            @Override
            public View onCreateHeaderView() {
                AddContactsRegisteredHeaderCell addContactsRegisteredHeaderCell = new AddContactsRegisteredHeaderCell(activity);
                // Only the action view gets a listener, so a tap elsewhere on the header does
                // nothing.
                addContactsRegisteredHeaderCell.getActionView().setOnClickListener(this._onRegisteredHeaderAddAllClick);
                return addContactsRegisteredHeaderCell;
            }
        };
        this._registeredSection = new PreparedQueryRecyclerAdapterSection<User, AddContactsRegisteredUserCell>(sectionedRecyclerAdapter, registeredHeaderFactory, userDao) {
            private OnClickListener _onRegisteredCellClick = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AddContactsUserListView.this._clickListener != null) {
                        AddContactsUserListView.this._clickListener.onRegisteredUserClicked(((AddContactsRegisteredUserCell) view.getTag()).getUser());
                    }
                }
            };

            @Override
            public AddContactsRegisteredUserCell onCreateView() {
                return new AddContactsRegisteredUserCell(activity);
            }

            @Override
            public void onBindView(AddContactsRegisteredUserCell addContactsRegisteredUserCell, User user) {
                DevUtils.AssertMainThread();
                // Passes the user's non-contact conversation, or null if there is none, together
                // with whether the user is in a one-on-one conversation. Both come from
                // collections set earlier by the caller.
                addContactsRegisteredUserCell.setUser(user, AddContactsUserListView.this._nonContactConversations.get(user), AddContactsUserListView.this._usersIn1On1Conversation.contains(user));
                addContactsRegisteredUserCell.setOnClickListener(this._onRegisteredCellClick);
                addContactsRegisteredUserCell.setClickable(false);
            }
        };
        // Suggested rows use the same cell class as unregistered rows. They differ only in their
        // header and in the callback their clicks fire.
        this._suggestedSection = new PreparedQueryRecyclerAdapterSection<User, AddContactsUnregisteredUserCell>(sectionedRecyclerAdapter, R.layout.add_contacts_suggested_header_cell, userDao) {
            private OnClickListener _onSuggestedCellClick = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AddContactsUserListView.this._clickListener != null) {
                        AddContactsUserListView.this._clickListener.onSuggestedUnregisteredUserClicked(((AddContactsUnregisteredUserCell) view.getTag()).getUser());
                    }
                }
            };

            @Override
            public AddContactsUnregisteredUserCell onCreateView() {
                return new AddContactsUnregisteredUserCell(activity);
            }

            @Override
            public void onBindView(AddContactsUnregisteredUserCell addContactsUnregisteredUserCell, User user) {
                // The flag comes from the shared high-priority set. A user missing from the set
                // binds with false.
                addContactsUnregisteredUserCell.setUser(user, AddContactsUserListView.this._usersWithHighPriorityConversation.contains(user));
                addContactsUnregisteredUserCell.setOnClickListener(this._onSuggestedCellClick);
                addContactsUnregisteredUserCell.setClickable(false);
            }
        };
        // The unregistered header carries two controls, invite-all and show-message, and each one
        // is wired to its own callback.
        RecyclerAdapterSection.HeaderFactory unregisteredHeaderFactory = new RecyclerAdapterSection.HeaderFactory() {
            private OnClickListener _onUnregisteredHeaderInviteAllClick = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AddContactsUserListView.this._clickListener != null) {
                        AddContactsUserListView.this._clickListener.onUnregisteredUserHeaderInviteAllClicked();
                    }
                }
            };
            private OnClickListener _onUnregisteredHeaderShowMessageClick = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AddContactsUserListView.this._clickListener != null) {
                        AddContactsUserListView.this._clickListener.onUnregisteredUserHeaderShowMessageClicked();
                    }
                }
            };

            @Override
            public View onCreateHeaderView() {
                AddContactsUnregisteredHeaderCell addContactsUnregisteredHeaderCell = new AddContactsUnregisteredHeaderCell(activity);
                addContactsUnregisteredHeaderCell.getActionView().setOnClickListener(this._onUnregisteredHeaderInviteAllClick);
                addContactsUnregisteredHeaderCell.getShowMessageView().setOnClickListener(this._onUnregisteredHeaderShowMessageClick);
                return addContactsUnregisteredHeaderCell;
            }
        };
        this._unregisteredSection = new PreparedQueryRecyclerAdapterSection<User, AddContactsUnregisteredUserCell>(sectionedRecyclerAdapter, unregisteredHeaderFactory, userDao) {
            private OnClickListener _onUnregisteredCellClick = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AddContactsUserListView.this._clickListener != null) {
                        AddContactsUserListView.this._clickListener.onUnregisteredUserClicked(((AddContactsUnregisteredUserCell) view.getTag()).getUser());
                    }
                }
            };

            @Override
            public AddContactsUnregisteredUserCell onCreateView() {
                return new AddContactsUnregisteredUserCell(activity);
            }

            @Override
            public void onBindView(AddContactsUnregisteredUserCell addContactsUnregisteredUserCell, User user) {
                addContactsUnregisteredUserCell.setUser(user, AddContactsUserListView.this._usersWithHighPriorityConversation.contains(user));
                addContactsUnregisteredUserCell.setOnClickListener(this._onUnregisteredCellClick);
                addContactsUnregisteredUserCell.setClickable(false);
            }
        };
        // Sections are added in the order they are displayed, top to bottom: pending, registered,
        // suggested, then unregistered.
        sectionedRecyclerAdapter.addSection(this._pendingSection);
        sectionedRecyclerAdapter.addSection(this._registeredSection);
        sectionedRecyclerAdapter.addSection(this._suggestedSection);
        sectionedRecyclerAdapter.addSection(this._unregisteredSection);
        setAdapter(sectionedRecyclerAdapter);
    }

    /**
     * Replaces the query that fills the pending rows. The query must produce User rows from the
     * same DAO the section was built with.
     */
    void setPendingQuery(PreparedQuery<User> preparedQuery) {
        this._pendingSection.setQuery(preparedQuery);
    }

    void setRegisteredQuery(PreparedQuery<User> preparedQuery) {
        this._registeredSection.setQuery(preparedQuery);
    }

    void setSuggestedQuery(PreparedQuery<User> preparedQuery) {
        this._suggestedSection.setQuery(preparedQuery);
    }

    void setUnregisteredQuery(PreparedQuery<User> preparedQuery) {
        this._unregisteredSection.setQuery(preparedQuery);
    }

    /**
     * Hides or shows the whole suggested section, unlike showHeaders, which toggles only the
     * headers. The other three sections are unaffected.
     */
    void setSuggestionsVisible(boolean z) {
        DevUtils.AssertMainThread();
        this._suggestedSection.setSectionVisible(z);
    }

    /**
     * Applies one visibility to all four headers at once. Row visibility stays as it is.
     */
    void showHeaders(boolean z) {
        this._pendingSection.setHeaderVisible(z);
        this._registeredSection.setHeaderVisible(z);
        this._suggestedSection.setHeaderVisible(z);
        this._unregisteredSection.setHeaderVisible(z);
    }

    /**
     * Clears and refills the same map instance that the anonymous sections read. The caller's map
     * is copied, so changes it makes later do not leak in, and passing null makes putAll throw
     * NullPointerException.
     */
    void setNonContactConversations(Map<User, Conversation> map) {
        DevUtils.AssertMainThread();
        this._nonContactConversations.clear();
        this._nonContactConversations.putAll(map);
    }

    /**
     * The set is cleared and refilled in place, so duplicates in the list collapse into one entry.
     * Rows bound before this call keep their old state until they bind again.
     */
    void setUsersIn1On1Conversations(List<User> list) {
        DevUtils.AssertMainThread();
        this._usersIn1On1Conversation.clear();
        this._usersIn1On1Conversation.addAll(list);
    }

    /**
     * Membership decides the flag for both suggested and unregistered rows. An empty list clears
     * it for every user.
     */
    void setUsersWithHighPriorityConversations(List<User> list) {
        DevUtils.AssertMainThread();
        this._usersWithHighPriorityConversation.clear();
        this._usersWithHighPriorityConversation.addAll(list);
    }

    /**
     * Passing null turns off every click callback, because each handler checks for null before
     * calling.
     */
    void setClickListener(ClickListener clickListener) {
        DevUtils.AssertMainThread();
        this._clickListener = clickListener;
    }

    /**
     * The row callbacks receive the user read from the clicked cell, while the header callbacks
     * take no argument. All of them fire from view click handlers on the main thread.
     */
    interface ClickListener {
        void onPendingUserClicked(User user);

        void onRegisteredUserClicked(User user);

        void onRegisteredUserHeaderAddAllClicked();

        void onSuggestedUnregisteredUserClicked(User user);

        void onUnregisteredUserClicked(User user);

        void onUnregisteredUserHeaderInviteAllClicked();

        void onUnregisteredUserHeaderShowMessageClicked();
    }
}
