/*
 * Shows one conversation's messages as a horizontal RecyclerView whose single section is filled
 * from a database prepared query. setConversation gives the section its query and attaches the
 * adapter. Taps and long presses caught by ItemClickSupport go to the adapter, which hands them
 * back to the section's row or header handlers, and these forward them to the ClickListener. The
 * adapter's onChanged reports the new item count to the ChangeListener. Most entry points assert
 * that they run on the main thread.
 */
package co.prisator.common.marcopolo.ui.screens.conversation;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.ui.screens.home.HomeActivity;
import co.prisator.common.marcopolo.ui.screens.home.HomeFragmentView;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.ui.recyclerAdapter.PreparedQueryRecyclerAdapterSection;
import co.prisator.common.ui.recyclerAdapter.SectionedRecyclerAdapter;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.common.utils.DevUtils;

import com.j256.ormlite.dao.Dao;

import org.lucasr.twowayview.ItemClickSupport;

public class MessagesListView extends RecyclerView {
	private final static org.slf4j.Logger Log = org.slf4j.LoggerFactory.getLogger(MessagesListView.class);

	ClickListener _clickListener;
	ChangeListener _changeListener;

	private final LinearLayoutManager _layoutManager;

	final SectionedRecyclerAdapter _adapter;
	private final PreparedQueryRecyclerAdapterSection<Message, MessagesListCell> _messagesSection;

	public MessagesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor no layout manager, adapter or section is built, so only the bare
		// view is drawn.
		if (isInEditMode()) {
			_adapter = null;
			_messagesSection = null;
			_layoutManager = null;
		} else {

			// Horizontal and not reversed, so adapter position 0 is at the left and the last typed
			// item is at the right.
			_layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
			setLayoutManager(_layoutManager);


			// The hosting context must be a HomeActivity, or this cast throws ClassCastException.
			final HomeActivity context1 = (HomeActivity) getContext();
			_adapter = new SectionedRecyclerAdapter(context1) {
				@Override
				public void onChanged() {
					DevUtils.AssertMainThread();
					if (_changeListener != null) {
						_changeListener.onChanged(_adapter.getItemCount());
					}
				}
			};

			final Dao<Message, String> messageDao = CommonDaoManager.getInstance().getMessageDao();
			_messagesSection = new PreparedQueryRecyclerAdapterSection<Message, MessagesListCell>(_adapter, R.layout.storyline_messages_list_see_more_cell, messageDao) {


				@Override
				public MessagesListCell onCreateView() {
					// The fragment is read when each cell is created, so cells built before
					// setStorylineFragment is called get whatever value the field held then.
					return new MessagesListCell(context1, _storylineFragment);
				}

				@Override
				public void onBindView(MessagesListCell view, Message item) {
					view.setMessage(item);
				}

				@Override
				public void onHeaderClicked(View view) {
					DevUtils.AssertMainThread();
					if (_clickListener != null) {
						_clickListener.onSeeMoreClicked();
					}
				}

				@Override
				public void onRowClicked(MessagesListCell view) {
					DevUtils.AssertMainThread();
					if (_clickListener != null) {
						_clickListener.onMessageClicked(view, view.getMessage());
					}
				}

				@Override
				public void onRowLongClicked(MessagesListCell view) {
					DevUtils.AssertMainThread();
					if (_clickListener != null) {
						_clickListener.onMessageLongClicked(view, view.getMessage());
					}
				}
			};
			// The header stays hidden until setConversation decides from the conversation's
			// archive mark.
			_messagesSection.setHeaderVisible(false);


			ItemClickSupport recyclerViewHelper = ItemClickSupport.addTo(this);
			recyclerViewHelper.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
				@Override
				public void onItemClick(final RecyclerView parent, final View view, final int position, final long id) {
					_adapter.deliverClickEvent(view, position);
				}
			});
			recyclerViewHelper.setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(final RecyclerView parent, final View view, final int position, final long id) {
					_adapter.deliverLongClickEvent(view, position);
					return true;		//yes we consumed this event.
				}
			});


			// The section is added only after the adapter and both click handlers are in place.
			_adapter.addSection(_messagesSection);
		}
	}

	public MessagesListView(Context context) {
		this(context, null);
	}

	// Messages rows are notified of the current storylineFragment so they can interact with it.
	StorylineFragment _storylineFragment;

	public void setStorylineFragment(StorylineFragment storylineFragment) {
		_storylineFragment = storylineFragment;
	}

	public Message getLatestMessage() {
		DevUtils.AssertMainThread();
		Message r = null;
		// An empty section gives null; with 5 items, for example, the item at index 4 is returned.
		if (_messagesSection.getTypedItemCount() == 0) {
			r = null;
		} else {
			r = _messagesSection.getTypedItem(_messagesSection.getTypedItemCount() - 1);
		}
		return r;
	}

	/**
	 * Matches on XID and returns an adapter position, not a section index: with a section offset
	 * of 1 and a match at i = 3, it returns 4. The early -1 relies on items being in ascending
	 * createdAtSec order.
	 */
	public int getIndexOfMessage(Message message) {
		DevUtils.AssertMainThread();

		/*
		 * walk backwards down the message list until we find the message we seek
		 * Abort if we see another message that is older than the one we seek
		 */
		for(int i = (_messagesSection.getTypedItemCount() - 1); i >= 0; i--) {
			Message iter = _messagesSection.getTypedItem(i);
			if (iter.getXID().equals(message.getXID())) {
				return _messagesSection.getSectionOffset() + i;
			} else if (iter.getCreatedAtSec() < message.getCreatedAtSec()) {
				return -1;
			}
		}

		return -1;
	}

	/**
	 * With an empty adapter both sides are -1, because findLastCompletelyVisibleItemPosition
	 * returns NO_POSITION, so this is true.
	 */
	public boolean isScrolledToEnd() {
		return _layoutManager.findLastCompletelyVisibleItemPosition() == (_adapter.getItemCount() - 1);
	}

	void setConversation(Conversation conversation) {
		DevUtils.AssertMainThread();
		if (conversation != null) {
			// The header is shown only when the conversation has a nonzero archive mark.
			_messagesSection.setHeaderVisible(conversation.getArchiveMarkSec() != 0L, false);
			_messagesSection.setQuery(conversation.getMessagesPreparedQuery());
			// The adapter is attached after the query is set. In the else branch it is detached
			// before the query is cleared.
			setAdapter(_adapter);
		} else {
			setAdapter(null);
			_messagesSection.setHeaderVisible(false);
			_messagesSection.setQuery(null);
		}
	}

	void setChangeListener(ChangeListener changeListener) {
		DevUtils.AssertMainThread();
		this._changeListener = changeListener;
	}

	void setClickListener(ClickListener clickListener) {
		DevUtils.AssertMainThread();
		this._clickListener = clickListener;
	}

	/**
	 * Scrolls only when index lies outside the completely visible range. For example, with items 2
	 * to 5 fully visible, index 4 does nothing and index 7 scrolls. A NullPointerException is
	 * logged, not thrown.
	 */
	void scrollToPosition(int index, boolean smooth) {
		ActivityUtils.isMainThread();

		try {
			LinearLayoutManager linearLayoutManager = (LinearLayoutManager) getLayoutManager();
			// Only scroll if the item is outside the completely visible range.
			if (index < linearLayoutManager.findFirstCompletelyVisibleItemPosition()
					|| index > linearLayoutManager.findLastCompletelyVisibleItemPosition()) {
				if (smooth) {
					smoothScrollToPosition(index);
				} else {
					// This calls RecyclerView's one-argument scrollToPosition, not this
					// two-argument method, so it does not recurse.
					scrollToPosition(index);
				}
			}
		} catch (NullPointerException e) {
			Log.warn("scrollToPosition failed", e);
		}
	}

	/**
	 * Receives the adapter's total item count after each change.
	 */
	interface ChangeListener {
		void onChanged(int count);
	}

	/**
	 * Message callbacks carry the tapped cell and its bound Message. onSeeMoreClicked fires on a
	 * header tap.
	 */
	interface ClickListener {
		void onMessageClicked(View view, Message message);
		void onMessageLongClicked(View view, Message message);
		void onSeeMoreClicked();
	}
}
