/*
 * Lists a conversation's members in a vertical RecyclerView backed by a SectionedRecyclerAdapter
 * with a single ArrayRecyclerAdapterSection. The section's header is a cell for the current user,
 * and each row is a cell bound to one user from the conversation. Item clicks are handed to the
 * adapter via deliverClickEvent, and the section's onRowClicked passes the row's user to the
 * ClickListener, if one is set. setConversation rebinds to the conversation's update stream and
 * replaces the item list on each update.
 */
package co.prisator.common.marcopolo.ui.screens.groupInfo;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.common.observable.ViewObservable;
import co.prisator.common.ui.recyclerAdapter.ArrayRecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.RecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.SectionedRecyclerAdapter;
import co.prisator.common.utils.DevUtils;

import rx.functions.Action1;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupInfoMemberListView extends RecyclerView
{
    private static final Logger Log = LoggerFactory.getLogger(GroupInfoMemberListView.class);

    /**
     * The adapter's only section. It is null only in edit mode.
     */
    final ArrayRecyclerAdapterSection<User, GroupInfoMemberListCell> _membersSection;

    ClickListener _clickListener;

    private final ViewObservable _viewObservable;
    private Object _conversationBinding;

    public GroupInfoMemberListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // In the layout editor the constructor returns before the activity cast and adapter setup,
        // leaving both final fields null.
        if (isInEditMode())
        {
            this._membersSection = null;
            this._viewObservable = null;

            return;
        }

        // The hosting context must be a GroupInfoActivity, or this cast throws.
        final GroupInfoActivity activity = (GroupInfoActivity)getContext();
        // Orientation 1 is vertical, and false means items are not laid out in reverse.
        setLayoutManager(new LinearLayoutManager(activity, 1, false));
        setNestedScrollingEnabled(false);

        this._viewObservable = new ViewObservable(this);

        final SectionedRecyclerAdapter adapter = new SectionedRecyclerAdapter(activity);
        // The header cell is built from User.currentUser(), not from the conversation's user list.
        this._membersSection = new ArrayRecyclerAdapterSection<User, GroupInfoMemberListCell>(adapter, new RecyclerAdapterSection.HeaderFactory() {
            public View onCreateHeaderView()
            {
                GroupInfoMemberListCell view = new GroupInfoMemberListCell(activity);
                view.setUser(User.currentUser());

                return view;
            }
        })
        {
            public GroupInfoMemberListCell onCreateView()
            {
                GroupInfoMemberListCell view = new GroupInfoMemberListCell(activity);

                // Resolves a theme attribute, following references, and uses the resulting
                // resource id as each row's background. The header cell does not get this
                // background.
                TypedValue outValue = new TypedValue();
                GroupInfoMemberListView.this.getContext().getTheme().resolveAttribute(16843534, outValue, true);
                view.setBackgroundResource(outValue.resourceId);

                return view;
            }

            public void onBindView(GroupInfoMemberListCell view, User user)
            {
                view.setUser(user);
            }

            // Clicks are dropped while no listener is set. The user reported is whichever user the
            // clicked cell was last bound to.
            public void onRowClicked(GroupInfoMemberListCell view)
            {
                DevUtils.AssertMainThread();
                if (GroupInfoMemberListView.this._clickListener != null)
                    GroupInfoMemberListView.this._clickListener.onUserClicked(view.getUser());
            }
        };
        // This keeps the current-user header visible before the conversation supplies users, or
        // when it has none.
        this._membersSection.setShowHeaderIfEmpty(true);

        // Each item click is passed on with its adapter position so the sectioned adapter can
        // dispatch it.
        org.lucasr.twowayview.ItemClickSupport.addTo(this).setOnItemClickListener(new org.lucasr.twowayview.ItemClickSupport.OnItemClickListener()
        {
            public void onItemClick(RecyclerView parent, View view, int position, long id)
            {
               adapter.deliverClickEvent(view, position);
            }
        });
        adapter.addSection(this._membersSection);

        setAdapter(adapter);
    }

    /**
     * Constructor for creating the view in code; it passes null attributes to the main
     * constructor.
     */
    public GroupInfoMemberListView(Context context)
    {
        this(context, null);
    }

    void setConversation(final Conversation conversation)
    {
        DevUtils.AssertMainThread();

        // Dropping the old binding first keeps a previously set conversation from replacing this
        // list's items.
        this._viewObservable.unbind(this._conversationBinding);
        this._conversationBinding = this._viewObservable.bind(conversation.getUpdateObservable(), new Action1<Void>()
        {
            public void call(Void value)
            {
                // Each update replaces the whole item list with the conversation's current users.
                _membersSection.setItems(conversation.getUsers());
            }
        });
    }

    void setClickListener(ClickListener listener)
    {
        DevUtils.AssertMainThread();

        this._clickListener = listener;
    }

    /**
     * Implemented by the screen to react when a member row is tapped.
     */
    static interface ClickListener
    {
        public abstract void onUserClicked(User paramUser);
    }
}
