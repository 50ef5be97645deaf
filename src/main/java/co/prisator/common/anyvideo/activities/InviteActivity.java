/*
 * Invite picker that lists contacts with a checkbox each. Every onResume disables the controls,
 * shows a progress dialog and runs LoadContactsTask; ContactAdapter.refresh copies the contacts
 * list into the adapter. getView records each contact the first time its row is drawn in
 * selectionMap, keyed by its data string, checks it by default and raises selectedCount, which the
 * title shows. Proceeding sends the checked keys to InviteAllActivity for a result, and an OK
 * result is passed up while this screen finishes.
 */
package co.prisator.common.anyvideo.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.prisator.common.anyvideo.AppResources;
import co.prisator.common.anyvideo.dialogs.AlertDialogHelper;
import co.prisator.common.anyvideo.services.ContactsService;
import co.prisator.common.anyvideo.util.MenuHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class InviteActivity extends AnyVideoActivity {
	/**
	 * One row per contact entry; refresh is the only path shown that fills it.
	 */
	class ContactAdapter extends ArrayAdapter<ContactsService.ContactEntry> {

		ContactAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Data item for this position
			final ContactsService.ContactEntry contact = getItem(position);

			// Reuse the cell if possible, otherwise create one
			View contactCell = convertView;
			// A recycled row is reused when the list supplies one, so every view in it must be
			// reset below.
			if (contactCell == null) {
				contactCell = View.inflate(InviteActivity.this, AppResources.LayoutResources.adapter_activity_invite, null);
			}

			// Set the name badge
			final TextView nameText = (TextView) contactCell.findViewById(AppResources.IdResources.adapter_activity_invite_name_text_view);
			nameText.setText(contact.displayName != null ? contact.displayName : "");

			// Set the e-mail address or phone number
			final TextView contactText = (TextView) contactCell.findViewById(AppResources.IdResources.adapter_activity_invite_data_text_view);
			contactText.setText(contact.data);

			// Set the checkbox
			final CheckBox checkBox = (CheckBox) contactCell.findViewById(AppResources.IdResources.adapter_activity_invite_check_box);
			// The old listener is removed first. Otherwise restoring the saved state on a recycled
			// row would fire the listener of the contact that row showed before and change that
			// contact's entry.
			checkBox.setOnCheckedChangeListener(null);

			// The key is contact.data, so entries with the same address or number share one state.
			// A contact enters the map only when its row is first drawn. For example, three new
			// rows shown for the first time raise selectedCount from 0 to 3, while rows never
			// scrolled into view are neither in the map nor counted.
			if (selectionMap.containsKey(contact.data)) {
				// We set the current state of the checkbox that was saved previously
				checkBox.setChecked(selectionMap.get(contact.data));

			} else {
				// Default checkbox state is on.
				checkBox.setChecked(true);

				// Tell the selection map about the contact
				selectionMap.put(contact.data, true);

				// Update the counter
				selectedCount++;
				updateTitle();
			}

			// The new listener is attached only after the state is set, so setChecked above
			// triggers no callback.
			checkBox.setOnCheckedChangeListener(new CheckChangeListener(this, contact));

			return contactCell;
		}

		public void refresh() {
			// Change notification is turned off so that clear and each add do not trigger their
			// own update; the single notifyDataSetChanged at the end updates the list once.
			setNotifyOnChange(false);
			clear();
			for (final ContactsService.ContactEntry contact : contacts) {
				add(contact);
			}
			notifyDataSetChanged();
		}
	}

	protected ContactAdapter adapter;
	/**
	 * Maps contact data to its checked state. Its keys are the only source for the select-all
	 * toggle and for the recipient list.
	 */
	Hashtable<String, Boolean> selectionMap;
	/**
	 * Count of true entries in selectionMap, kept up to date by hand rather than recomputed;
	 * updateTitle displays it.
	 */
	int selectedCount;
	protected volatile List<ContactsService.ContactEntry> contacts = new ArrayList<>();
	/**
	 * Set false in onCreate and true in onDestroy.
	 */
	boolean destroyed;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.a(true);
		}

		destroyed = false;
		setContentView(AppResources.LayoutResources.activity_invite);

		adapter = new ContactAdapter(this, AppResources.LayoutResources.adapter_activity_invite);
		ListView contactsList = (ListView) findViewById(AppResources.IdResources.activity_invite_list_view);
		contactsList.setAdapter(adapter);
		contactsList.setOnItemClickListener(new ItemClickListener(this));

		EditText searchTextView = (EditText) findViewById(AppResources.IdResources.activity_invite_search_edit_text);
		searchTextView.addTextChangedListener(new SearchWatcher(this));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Loading here rather than in onCreate means the list reloads every time the screen
		// returns to the foreground, for example when InviteAllActivity finishes without OK.
		loadContacts();
	}

	private void loadContacts() {
		View skipButton = findViewById(AppResources.IdResources.activity_invite_skip_button);
		// The skip button, select button and search field stay disabled while loading; they are
		// handed to the task together with the dialog.
		skipButton.setEnabled(false);

		View selectButton = findViewById(AppResources.IdResources.activity_invite_select_button);
		selectButton.setEnabled(false);

		EditText searchField = (EditText) findViewById(AppResources.IdResources.activity_invite_search_edit_text);
		searchField.setEnabled(false);

		ProgressDialog progressDialog = ProgressDialog.show(this, "", getResources().getString(AppResources.ResString.common_working), true);
		progressDialog.setOwnerActivity(this);
		progressDialog.show();

		final LoadContactsTask task = new LoadContactsTask(this, progressDialog, searchField, skipButton, selectButton);
		task.execute();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;

		super.onDestroy();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result closes this screen and is forwarded to the caller; any other result
		// leaves the picker open.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(AppResources.MenuResources.invite, menu);

		MenuHelper.addActionItem(this, menu, AppResources.DrawableIds.ic_menu_next, AppResources.IdResources.activity_invite_next_action);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean isHandled = true;

		int id = item.getItemId();
		if (id == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (id == AppResources.IdResources.activity_invite_next_action) {
			proceedWithSelection();
		} else {
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	/**
	 * Skipping also reports OK, so the caller cannot tell a skip from a send.
	 */
	public void handleSkipButtonClicked(final View source) {
		setResult(RESULT_OK);
		finish();
	}

	public void handleSelectButtonClicked(final View source) {
		final TextView selectTextView = (TextView) source;
		if (selectTextView != null) {
			CharSequence text = selectTextView.getText();
			if (text != null) {
				// The toggle is decided by comparing the button's current label with the
				// select-all string. With the label "select all", every known key becomes true,
				// the count becomes the map size and the label flips. Rows never drawn are not in
				// the map and are added later as checked.
				if (text.equals(getString(AppResources.ResString.common_select_all))) {
					for (final String key : selectionMap.keySet()) {
						selectionMap.put(key, true);
					}
					selectedCount = selectionMap.size();

					selectTextView.setText(getString(AppResources.ResString.common_deselect_all));
				} else {
					for (final String key : selectionMap.keySet()) {
						selectionMap.put(key, false);
					}
					selectedCount = 0;

					selectTextView.setText(getString(AppResources.ResString.common_select_all));
				}

				// Redraws the visible rows so their checkboxes show the updated map.
				adapter.notifyDataSetChanged();
				updateTitle();
			}
		}
	}

	private void proceedWithSelection() {
		boolean selected = false;

		// Stops at the first checked entry. An empty map, or one with every entry false, leaves
		// selected false and shows the empty-selection dialog.
		for (final String contactData : selectionMap.keySet()) {
			selected = selectionMap.get(contactData);
			if (selected) {
				break;
			}
		}

		if (selected) {
			openInviteAllScreen();
		} else {
			AlertDialogHelper.show(this,
					getString(AppResources.ResString.activity_invite_empty_title),
					getString(AppResources.ResString.activity_invite_empty_text));
		}
	}

	private void openInviteAllScreen() {
		// Collect the e-mail addresses or phone numbers of the selected contacts
		ArrayList<String> selectedContacts = new ArrayList<>();
		for (final String contactData : selectionMap.keySet()) {
			if (selectionMap.get(contactData)) {
				selectedContacts.add(contactData);
			}
		}

		// Open an Intent for the screen and send it the array made from the arraylist
		final Intent intent = new Intent(this, InviteAllActivity.class);
		// NO_HISTORY keeps InviteAllActivity off the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		// The key "RECIPIENTS" must match the one InviteAllActivity reads. The order follows
		// Hashtable iteration, not the order of the list.
		intent.putExtra("RECIPIENTS", (String[]) selectedContacts.toArray(new String[0]));
		startActivityForResult(intent, 0);
	}

	final void updateTitle() {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Formats selectedCount into the title suffix string.
			actionBar.a(getString(AppResources.ResString.activity_invite_title_suffix, selectedCount));
		}
	}
}
