/*
 * Shows a vertical list with three sections that share one SectionedRecyclerAdapter: a header
 * holding a message with a clickable phrase, the suggested users kept in an in-memory array, and
 * all contacts loaded from a database query. Both user sections use the same selection handler, so
 * a user's checked state is the same in each section. Any selection change redraws the whole
 * adapter. A row tap is passed to the adapter with its position, and each user section's
 * onRowClicked reports the cell's user and current selection to the ClickListener. The host
 * context must be a SuggestedFriendsActivity. Callers supply the contacts query and the suggested
 * users after construction.
 */
package co.prisator.common.marcopolo.ui.screens.contacts;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import co.prisator.common.marcopolo.R;
import co.prisator.common.models.User;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.ui.recyclerAdapter.ArrayRecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.PreparedQueryRecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSelectionHandler;
import co.prisator.common.ui.recyclerAdapter.SectionedRecyclerAdapter;
import co.prisator.common.ui.recyclerAdapter.ViewCell;
import co.prisator.common.ui.recyclerAdapter.ViewRecyclerAdapterSection;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.StringUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;

import org.lucasr.twowayview.ItemClickSupport;

import java.util.Set;

public class SuggestedFriendsListView extends RecyclerView {
    private static final org.slf4j.Logger Log = org.slf4j.LoggerFactory.getLogger(SuggestedFriendsListView.class);
    private final ArrayRecyclerAdapterSection<User, SuggestedFriendsUserCell> _suggestedSection;
    private final PreparedQueryRecyclerAdapterSection<User, SuggestedFriendsUserCell> _allContactsSection;
    final RecyclerAdapterSelectionHandler<User> _selectionHandler;
    final SectionedRecyclerAdapter _adapter;
    ClickListener _clickListener;
    private final ViewRecyclerAdapterSection _previewSection;

    public SuggestedFriendsListView(Context context) {
        this(context, null);
    }

    public SuggestedFriendsListView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // In the layout editor's preview, every final field is set to null and no adapter is
        // built. This lets the preview skip the activity cast and the database access below. Each
        // final field still has to be assigned before the early return.
        if (isInEditMode()) {
            _adapter = null;
            _previewSection = null;
            _suggestedSection = null;
            _allContactsSection = null;
            _selectionHandler = null;
            return;
        }

        // This cast throws ClassCastException if the view is inflated with any other context.
        final SuggestedFriendsActivity activity = (SuggestedFriendsActivity)getContext();

        setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));

        _adapter = new SectionedRecyclerAdapter(activity);

        _selectionHandler = new RecyclerAdapterSelectionHandler<>();

        // This section only shows a header. The header is a cell whose message is built by putting
        // the clickable phrase into a format string.
        _previewSection = new ViewRecyclerAdapterSection(_adapter,
                new RecyclerAdapterSection.HeaderFactory() {
                    @Override
                    public View onCreateHeaderView() {
                        View headerView = new ViewCell(activity, R.layout.suggested_friends_user_list_preview_cell);
                        TextView messageView = (TextView)headerView.findViewById(R.id.suggested_friends_user_list_preview_cell_message);
                        String clickableText = activity.getString(R.string.suggested_friends_next_message_clickable);
                        messageView.setText(activity.getString(R.string.suggested_friends_next_message, clickableText));
                        // The same clickable string is passed here so that this phrase in the
                        // message carries the span.
                        StringUtils.clickifyTextView(messageView, new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                DevUtils.AssertMainThread();
                                // Until setClickListener is called, taps on the phrase are
                                // ignored.
                                if (_clickListener != null) {
                                    _clickListener.onPreviewButtonClicked();
                                }
                            }
                        }, clickableText);
                        return headerView;
                    }
                });

        Dao<User, Integer> userDao = CommonDaoManager.getInstance().getUserDao();

        _suggestedSection = new ArrayRecyclerAdapterSection<User, SuggestedFriendsUserCell>(_adapter,
                R.layout.suggested_friends_user_list_suggested_header_cell) {
            @Override
            public SuggestedFriendsUserCell onCreateView() {
                return new SuggestedFriendsUserCell(activity);
            }

            @Override
            public void onBindView(SuggestedFriendsUserCell view, User item) {
                DevUtils.AssertMainThread();
                view.setUser(item);
                // Selection is set again on every bind because cells are recycled and may last
                // have shown another user.
                view.setSelected(_selectionHandler.isSelected(item));
            }

            @Override
            public void onRowClicked(SuggestedFriendsUserCell view) {
                DevUtils.AssertMainThread();
                if (_clickListener != null) {
                    // The reported state is the selection at the time of the tap. The listener
                    // decides what to toggle.
                    _clickListener.onUserClicked(view.getUser(), _selectionHandler.isSelected(view.getUser()));
                }
            }
        };
        // This handler is shared with the all-contacts section below, so selecting a user in one
        // section marks the same user in the other.
        _suggestedSection.setSelectionHandler(_selectionHandler);

        _allContactsSection = new PreparedQueryRecyclerAdapterSection<User, SuggestedFriendsUserCell>(_adapter,
                R.layout.suggested_friends_user_list_all_header_cell, userDao) {
            @Override
            public SuggestedFriendsUserCell onCreateView() {
                return new SuggestedFriendsUserCell(activity);
            }

            @Override
            public void onBindView(SuggestedFriendsUserCell view, User item) {
                view.setUser(item);
                view.setSelected(_selectionHandler.isSelected(item));
            }

            @Override
            public void onRowClicked(SuggestedFriendsUserCell view) {
                DevUtils.AssertMainThread();
                if (_clickListener != null) {
                    _clickListener.onUserClicked(view.getUser(), _selectionHandler.isSelected(view.getUser()));
                }
            }
        };
        _allContactsSection.setSelectionHandler(_selectionHandler);

        _selectionHandler.setSelectionListener(new RecyclerAdapterSelectionHandler.SelectionListener<User>() {
            @Override
            public void onItemSelectionChange(User item, boolean isSelected) {
                // redraw entire adapter
                _adapter.notifyChanged();
            }
        });

        ItemClickSupport.addTo(this).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, View view, int position, long id) {
                // The adapter uses the flat list position to find which section and row was
                // tapped.
                _adapter.deliverClickEvent(view, position);
            }
        });

        // The order of these calls sets the display order: preview, then suggested, then all
        // contacts.
        _adapter.addSection(_previewSection);
        _adapter.addSection(_suggestedSection);
        _adapter.addSection(_allContactsSection);

        setAdapter(_adapter);
    }

    void setAllContactsQuery(PreparedQuery<User> query) {
        _allContactsSection.setQuery(query);
    }

    void setClickListener(ClickListener clickListener) {
        DevUtils.AssertMainThread();
        _clickListener = clickListener;
    }

    /**
     * Hides or shows the headers of all three sections together.
     */
    void setHeadersVisible(boolean visible) {
        _previewSection.setHeaderVisible(visible);
        _suggestedSection.setHeaderVisible(visible);
        _allContactsSection.setHeaderVisible(visible);
    }

    void setSuggestedVisible(boolean visible) {
        _suggestedSection.setSectionVisible(visible);
    }

    /**
     * A suggested user is added to the list already selected.
     */
    void addSuggestedUser(User user) {
        _suggestedSection.addItem(user);
        _selectionHandler.selectItem(user);
    }

    /**
     * Holds the users selected in either section. Each user counts once because the handler is
     * shared.
     */
    Set<User> getSelected() {
        return _selectionHandler.getSelected();
    }

    /**
     * Implemented by the owner of this view. It is called on the main thread when a user row or
     * the preview phrase is tapped.
     */
    interface ClickListener {
        void onUserClicked(User user, boolean isSelected);
        void onPreviewButtonClicked();
    }
}
