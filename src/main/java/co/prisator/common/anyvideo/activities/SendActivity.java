/*
 * Lets the user pick recipients for a conversation's video, either contacts chosen from a
 * searchable list or one of several messenger apps, and then starts the upload and opens
 * ProgressActivity. onCreate reads the conversation id, wires the list, search box and messengers
 * panel to helper listener classes, and starts loading; onResume fetches contacts or rebuilds the
 * adapter from lists already held. Each selection change goes through selectContact, which updates
 * the selected set, the messengers panel, the title and the send menu item. Sending by contact
 * runs validateAndSend, then checkFileSizeThenSend, then sendDirect; sending by messenger runs
 * sendViaMessenger, then launchMessenger, with a size warning dialog between the steps when the
 * video is large.
 */
package co.prisator.common.anyvideo.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.prisator.common.anyvideo.Analytics;
import co.prisator.common.anyvideo.AnyVideoApp;
import co.prisator.common.anyvideo.R;
import co.prisator.common.anyvideo.dialog.AlertDialogHelper;
import co.prisator.common.anyvideo.util.Logger;
import co.prisator.common.anyvideo.util.MenuHelper;
import co.prisator.common.anyvideo.util.NameParser;
import co.prisator.common.anyvideo.util.PhoneNumberNormalizer;
import co.prisator.common.anyvideo.models.Conversation;
import co.prisator.common.anyvideo.models.CurrentUser;
import co.prisator.common.anyvideo.models.RecentContact;
import co.prisator.common.anyvideo.models.Recipient;
import co.prisator.common.anyvideo.models.Video;
import co.prisator.common.anyvideo.services.ContactsService.ContactEntry;
import co.prisator.common.anyvideo.services.ContactsService.ContactType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SendActivity extends AnyVideoActivity {
	protected ContactAdapter contactAdapter;
	/**
	 * Both lists are volatile, so a reassignment of either list is seen by other threads; reload
	 * reads them to rebuild the adapter.
	 */
	protected volatile List<ContactEntry> contacts = new ArrayList<ContactEntry>();
	protected volatile List<ContactEntry> recents = new ArrayList<ContactEntry>();
	/**
	 * A HashSet, so selecting the same entry twice keeps one copy under ContactEntry's equality,
	 * and the size drives the title and the send button state.
	 */
	protected HashSet<ContactEntry> selectedContacts = new HashSet<ContactEntry>();
	volatile String conversationId;
	private MenuItem sendMenuItem;
	/**
	 * Set when the panel collapses and reused when it expands, so the expand animation starts from
	 * the same offset the collapse ended at.
	 */
	private float slideDistance;
	/**
	 * Starts true because the panel is shown open at first; setMessengersVisible compares against
	 * it so repeated calls with the same value do nothing.
	 */
	private boolean messengersExpanded = true;

	/**
	 * Display names are read from app string resources when the enum class first loads, so
	 * AnyVideoApp.getInstance() must already return the app by then. The package name and the
	 * analytics id are passed to ProgressActivity as extras.
	 */
	public enum Messenger {
		WhatsApp(AnyVideoApp.getInstance().getString(R.string.messenger_whatsapp), "com.whatsapp", "WhatsApp"),
		Kik(AnyVideoApp.getInstance().getString(R.string.messenger_kik), "kik.android", "Kik"),
		FacebookMsgr(AnyVideoApp.getInstance().getString(R.string.messenger_facebook), "com.facebook.orca", "Facebook Messenger"),
		Skype(AnyVideoApp.getInstance().getString(R.string.messenger_skype), "com.skype.raider", "Skype"),
		Twitter(AnyVideoApp.getInstance().getString(R.string.messenger_twitter), "com.twitter.android", "Twitter"),
		Line(AnyVideoApp.getInstance().getString(R.string.messenger_line), "jp.naver.line.android", "LINE"),
		Hangouts(AnyVideoApp.getInstance().getString(R.string.messenger_hangouts), "com.google.android.talk", "Hangouts"),
		Viber(AnyVideoApp.getInstance().getString(R.string.messenger_viber), "com.viber.voip", "Viber"),
		KakaoTalk(AnyVideoApp.getInstance().getString(R.string.messenger_kakao_talk), "com.kakao.talk", "Kakao Talk");

		private final String displayName;
		private final String packageName;
		private final String mixpanelId;

		private Messenger(String displayName, String packageName, String mixpanelId) {
			this.displayName = displayName;
			this.packageName = packageName;
			this.mixpanelId = mixpanelId;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getMixpanelId() {
			return mixpanelId;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.a(getString(R.string.activity_send_count_zero));
			actionBar.a(true);
		}
		setContentView(R.layout.activity_send);

		conversationId = getIntent().getStringExtra("CONVERSATION_ID");

		new InitialLoadTask(this).execute();

		contactAdapter = new ContactAdapter(this, R.layout.adapter_activity_send);
		ListView contactListView = (ListView)findViewById(R.id.activity_send_contact_list_view);
		contactListView.setAdapter(contactAdapter);
		contactListView.setOnItemClickListener(new ContactClickListener(this));
		contactListView.setVisibility(View.GONE);

		EditText searchEditText = (EditText)findViewById(R.id.activity_send_search_edit_text);
		searchEditText.addTextChangedListener(new SearchTextWatcher(this));
		contactAdapter.registerDataSetObserver(new ContactListObserver(this));

		findViewById(R.id.activity_send_messengers_header).setOnClickListener(new MessengersHeaderClickListener(this));

		final View rootView = findViewById(R.id.activity_send_root);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new RootLayoutListener(this, rootView));
	}

	/**
	 * The dialog is handed to LoadContactsTask so the task gets a reference to it for later use.
	 */
	private void showLoadingAndFetchContacts() {
		ProgressDialog progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.common_working), true);
		progressDialog.setOwnerActivity(this);
		progressDialog.show();

		new LoadContactsTask(this, progressDialog).execute();
	}

	/**
	 * Picks one of three strings by selection size: 0 gives the zero label, 1 the singular label,
	 * and 3 gives the plural label formatted with 3.
	 */
	private void updateTitle() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			String label;
			if (selectedContacts.isEmpty()) {
				label = getString(R.string.activity_send_count_zero);
			} else if (selectedContacts.size() == 1) {
				label = getString(R.string.activity_send_count_one);
			} else {
				label = getString(R.string.activity_send_count_many, selectedContacts.size());
			}
			actionBar.a(label);
		}
	}

	/**
	 * An empty selection disables the item and dims its icon to alpha 90 of 255; any selection
	 * enables it at full opacity. Before the menu exists the item is null and nothing happens.
	 */
	private void updateSendMenuItem() {
		if (sendMenuItem != null) {
			if (selectedContacts.size() > 0) {
				sendMenuItem.setEnabled(true);
				sendMenuItem.getIcon().setAlpha(255);
			} else {
				sendMenuItem.setEnabled(false);
				sendMenuItem.getIcon().setAlpha(90);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cached here so later selection changes can enable or disable the item without rebuilding
		// the menu.
		this.sendMenuItem = menu.findItem(R.id.activity_send_action);
		updateSendMenuItem();
		return super.onPrepareOptionsMenu(menu);
	}

	@TargetApi(11)
	private void updateSearchState() {
		// On API 11 and up this asks for the menu to be prepared again, which calls
		// onPrepareOptionsMenu and refreshes the send item.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
		EditText searchEditText = (EditText)findViewById(R.id.activity_send_search_edit_text);
		// The messengers panel collapses as soon as any contact is selected or any search text is
		// typed, and opens again only when both are empty.
		if (selectedContacts.size() > 0 || searchEditText.getText().length() > 0) {
			setMessengersVisible(false);
		} else {
			setMessengersVisible(true);
		}
	}

	final void toggleMessengers() {
		setMessengersVisible(!messengersExpanded);
	}

	private void setMessengersVisible(boolean visible) {
		final View messengersLayout = findViewById(R.id.activity_send_messengers);

		// The expanded flag changes even when the layout is not visible; in that case no animation
		// runs and only the state is recorded.
		if (visible) {
			if (!messengersExpanded) {
				messengersExpanded = true;
				if (messengersLayout.getVisibility() == View.VISIBLE) {
					findViewById(R.id.activity_send_messengers_scroller).setVisibility(View.VISIBLE);
					// Absolute Y offset goes from slideDistance back to 0, reversing the collapse,
					// and the scroller is made visible first so its content shows during the
					// slide.
					TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0, 0, slideDistance, 0, 0);
					anim.setDuration(300);
					anim.setAnimationListener(new ExpandAnimationListener(this));
					messengersLayout.startAnimation(anim);
				}
			}
		} else {
			if (messengersExpanded) {
				messengersExpanded = false;
				if (messengersLayout.getVisibility() == View.VISIBLE) {
					View messengersHeader = findViewById(R.id.activity_send_messengers_header);
					// Slide down so that only the header stays visible
					slideDistance = (float)messengersLayout.getHeight() - messengersHeader.getHeight();
					TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, slideDistance);
					anim.setDuration(300);
					anim.setAnimationListener(new CollapseAnimationListener(this));
					messengersLayout.startAnimation(anim);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An empty contacts list means nothing has loaded yet, so a full fetch with a progress
		// dialog runs; if contacts exist but the adapter is empty, only the rows are rebuilt.
		if (contacts.isEmpty()) {
			showLoadingAndFetchContacts();
		} else if (contactAdapter.isEmpty()) {
			contactAdapter.reload();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send, menu);
		MenuHelper.setMenuIcon(this, menu, R.drawable.ic_menu_send, R.id.activity_send_action);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Result code 0 is RESULT_CANCELED, telling the caller that nothing was sent.
			setResult(0);
			finish();
		} else if (itemId == R.id.activity_send_action) {
			validateAndSend();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void handleMessengerButtonWhatsApp(View v) {
		sendViaMessenger(Messenger.WhatsApp);
	}
	public void handleMessengerButtonKik(View v) {
		sendViaMessenger(Messenger.Kik);
	}
	public void handleMessengerButtonFacebook(View v) {
		sendViaMessenger(Messenger.FacebookMsgr);
	}
	public void handleMessengerButtonSkype(View v) {
		sendViaMessenger(Messenger.Skype);
	}
	public void handleMessengerButtonTwitter(View v) {
		sendViaMessenger(Messenger.Twitter);
	}
	public void handleMessengerButtonLine(View v) {
		sendViaMessenger(Messenger.Line);
	}
	public void handleMessengerButtonHangout(View v) {
		sendViaMessenger(Messenger.Hangouts);
	}
	public void handleMessengerButtonViber(View v) {
		sendViaMessenger(Messenger.Viber);
	}
	public void handleMessengerButtonKakaoTalk(View v) {
		sendViaMessenger(Messenger.KakaoTalk);
	}

	/**
	 * The size check runs only when uploads are limited and the flavor is "anyvideo". Above
	 * 10,000,000 bytes a confirm dialog is shown and the launch is left to its listener, which
	 * holds the chosen messenger; otherwise the messenger launches at once. Example: 25,400,000
	 * bytes shows "25MB", because integer division drops the remainder.
	 */
	public void sendViaMessenger(final Messenger messenger) {
		boolean sizeWarning = false;

		if (!AnyVideoApp.getInstance().isUnlimitedUpload() && AnyVideoApp.getInstance().getAppFlavor().equals("anyvideo")) {
			Video video = Conversation.get(conversationId).getVideo();
			String localPath = video != null ? video.getLocalPath() : null;
			if (localPath != null) {
				File file = new File(localPath);
				long length = file.length();
				if (length > 10 * 1000 * 1000) { // 10MB
					sizeWarning = true;

					String sizeString = length / 1000 / 1000 + "MB";
					String message = getString(R.string.activity_send_warning_file_size, sizeString);

					MessengerSizeWarningListener listener = new MessengerSizeWarningListener(this, messenger);
					AlertDialogHelper.showConfirmDialog(this,
							getString(R.string.activity_send_failed_validation_title),
							message,
							getString(R.string.common_ok),
							getString(R.string.common_cancel),
							listener,
							null, null,
							true);
				}
			}
		}

		if (!sizeWarning) {
			launchMessenger(messenger);
		}
	}

	/**
	 * The video is marked ready and uploaded before ProgressActivity opens, and the pending video
	 * flag is cleared only when a video exists.
	 */
	private void launchMessenger(final Messenger messenger) {
		String androidPackageName = messenger.getPackageName();
		Analytics.trackEventWithProperty("MSGR_SELECT", "App", messenger.getMixpanelId());

		Conversation conversation = Conversation.get(conversationId);
		// Recipients are cleared before the messenger hand-off; no recipients are added on this
		// path.
		Recipient.clearRecipients(conversation);

		Video video = conversation.getVideo();
		if (video != null) {
			video.setReadyForUpload(true);
			new MessengerUploadTask(this, video).execute();
			AnyVideoApp.getInstance().setHasPendingVideo(false);
		}

		Intent progressIntent = new Intent(this, ProgressActivity.class);
		progressIntent.putExtra("CONVERSATION_ID", getIntent().getStringExtra("CONVERSATION_ID"));
		progressIntent.putExtra("MESSENGER_PACKAGE", androidPackageName);
		progressIntent.putExtra("MESSENGER_MIXPANEL_ID", messenger.getMixpanelId());
		progressIntent.putExtra("MESSENGER_NAME", messenger.getDisplayName());
		startActivity(progressIntent);
	}

	/**
	 * Sorts the selection into valid and invalid entries: emails are checked with the platform
	 * email pattern, every other type with the phone number check. With no invalid entries the
	 * flow goes straight to the size check; an empty selection also takes that path, though the
	 * send item is disabled then.
	 */
	private void validateAndSend() {
		List<ContactEntry> invalidEntries = new ArrayList<ContactEntry>();
		boolean anyValid = false;
		for (ContactEntry entry : selectedContacts) {
			if (entry.type == ContactType.Email) {
				Logger.debug("SendActivity", "direct send to email: ", entry.displayName, ", ", entry.data);
				if (Patterns.EMAIL_ADDRESS.matcher(entry.data).matches()) {
					anyValid = true;
				} else {
					Logger.warn("SendActivity", "Email ", entry.data, " failed verification");
					invalidEntries.add(entry);
				}
			} else {
				if (PhoneNumberNormalizer.isValidNumber(entry.data)) {
					anyValid = true;
				} else {
					Logger.warn("SendActivity", "Phone number ", entry.data, " failed verification");
					invalidEntries.add(entry);
				}
			}
		}
		if (!invalidEntries.isEmpty()) {
			SendAnywayListener ignoreErrorsListener = new SendAnywayListener(this);

			String message = getString(R.string.activity_send_failed_validation_msg);
			// Show up to two items.
			for (int iInvalid = 0; iInvalid < invalidEntries.size() && iInvalid < 2; iInvalid++) {
				ContactEntry entry = invalidEntries.get(iInvalid);
				message += "\n  " + entry.displayName + ": " + entry.data;
			}
			if (invalidEntries.size() > 2) {
				message += "\n  " + getString(R.string.activity_send_failed_validation_collapsed_msg, invalidEntries.size() - 2);
			}
			// With at least one valid entry the user may choose to send anyway through
			// SendAnywayListener; with none, only a message dialog is shown, so nothing can be
			// sent.
			if (anyValid) {
				message += "\n" + getString(R.string.activity_send_failed_validation_send_anyway_msg);
				AlertDialogHelper.showConfirmDialog(this,
						getString(R.string.activity_send_failed_validation_title),
						message,
						getString(R.string.activity_send_failed_validation_send_anyway_button),
						getString(R.string.common_cancel),
						ignoreErrorsListener,
						null, null,
						true);
			} else {
				AlertDialogHelper.showMessageDialog(this, getString(R.string.activity_send_failed_validation_title), message);
			}
		} else {
			checkFileSizeThenSend();
		}
	}

	/**
	 * Uses the same flavor and 10,000,000 byte rule as sendViaMessenger, but shows a one-button
	 * message dialog whose DirectSizeWarningListener takes over; sendDirect runs here only when no
	 * warning was shown.
	 */
	final void checkFileSizeThenSend() {
		boolean sizeWarning = false;

		if (!AnyVideoApp.getInstance().isUnlimitedUpload() && AnyVideoApp.getInstance().getAppFlavor().equals("anyvideo")) {
			Video video = Conversation.get(conversationId).getVideo();
			String localPath = video != null ? video.getLocalPath() : null;
			if (localPath != null) {
				File file = new File(localPath);
				long length = file.length();
				if (length > 10 * 1000 * 1000) { // 10MB
					sizeWarning = true;

					String sizeString = length / 1000 / 1000 + "MB";
					String message = getString(R.string.activity_send_warning_file_size, sizeString);
					AlertDialogHelper.showMessageDialogWithListener(
							this,
							null, message, new DirectSizeWarningListener(this));
				}
			}
		}

		if (!sizeWarning) {
			sendDirect();
		}
	}

	/**
	 * Turns each selected entry into a Recipient and a RecentContact. Emails that fail the pattern
	 * are skipped, while phone numbers are added even when invalid and are normalized only when
	 * valid. Registered users continue in RegisteredSendTask; others upload directly and open
	 * ProgressActivity.
	 */
	public void sendDirect() {
		Conversation conversation = Conversation.get(conversationId);
		Recipient.clearRecipients(conversation);

		for (ContactEntry entry : selectedContacts) {
			// The display name is split into two parts, which become the two name arguments of
			// Recipient.create.
			String nameParts[] = NameParser.splitName(entry.displayName);
			if (entry.type == ContactType.Email) {
				Logger.debug("SendActivity", "direct send to email: ", entry.displayName, ", ", entry.data);
				if (Patterns.EMAIL_ADDRESS.matcher(entry.data).matches()) {
					Recipient.create(conversation, nameParts[0], nameParts[1], null, entry.data);
					RecentContact.create(entry.displayName, null, entry.data);
				} else {
					Logger.warn("SendActivity", "Email ", entry.data, " failed verification");
				}
			} else {
				try {
					String number = entry.data;
					Logger.debug("SendActivity", "direct send to phone: ", entry.displayName, ", ", number);
					// Normalize the number only when it verifies
					try {
						boolean goodNumber = PhoneNumberNormalizer.isValidNumber(number);
						if (goodNumber) {
							number = PhoneNumberNormalizer.normalize(number);
						}
					} catch (Throwable e) {
						Logger.debug("SendActivity", "Phone number ", number, " failed verification due to a library error.", e);
					}
					Recipient.create(conversation, nameParts[0], nameParts[1], number, null);
					RecentContact.create(entry.displayName, number, null);
				} catch (VerifyError e) {
					Logger.warn("SendActivity", "Phone number ", entry.data, " failed verification");
				}
			}
		}

		Analytics.trackEvent("DIRECT_START");
		if (conversation.getVideo() != null) {
			conversation.getVideo().setIsDirectSend(true);
		}

		AnyVideoApp app = AnyVideoApp.getInstance();
		CurrentUser currentUser = app.getCurrentUser();
		if (currentUser.getRegistered()) {
			new RegisteredSendTask(this, currentUser, conversation, app).execute();
		} else {
			Video video = conversation.getVideo();
			if (video != null) {
				video.setReadyForUpload(true);
				new DirectUploadTask(this, video).execute();
				app.setHasPendingVideo(false);
			}

			Intent progressIntent = new Intent(this, ProgressActivity.class);
			progressIntent.putExtra("CONVERSATION_ID", getIntent().getStringExtra("CONVERSATION_ID"));
			startActivity(progressIntent);
		}
	}

	/**
	 * Every selection change, from a row click or a checkbox, comes through here so the selected
	 * set, the messengers panel, the title and the send item stay in step.
	 */
	void selectContact(ContactEntry contactEntry, boolean select) {
		if (select) {
			selectedContacts.add(contactEntry);
		} else {
			selectedContacts.remove(contactEntry);
		}
		updateSearchState();
		updateTitle();
		updateSendMenuItem();
	}

	// Section header row in the contact list
	private static final class HeaderEntry extends ContactEntry {
		public HeaderEntry(String name) {
			super(name, "----", ContactType.None);
		}
	}

	class ContactAdapter extends ArrayAdapter<ContactEntry> {
		ContactAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		/**
		 * Type 0 is a section header and type 1 a contact row; getViewTypeCount must return 2 to
		 * match, so the list only reuses a recycled view of the same layout.
		 */
		@Override
		public int getItemViewType(int position) {
			ContactEntry contactEntry = getItem(position);
			return (contactEntry instanceof HeaderEntry) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ContactEntry contactEntry = getItem(position);

			if (getItemViewType(position) == 0) {
				if (convertView == null) {
					convertView = View.inflate(SendActivity.this, R.layout.adapter_activity_send_header, null);
				}
				TextView titleView = (TextView)convertView.findViewById(R.id.adapter_activity_send_contacts_header);
				titleView.setText(contactEntry.displayName != null ? contactEntry.displayName : "");
			} else {
				if (convertView == null) {
					convertView = View.inflate(SendActivity.this, R.layout.adapter_activity_send, null);
				}
				TextView nameTextView = (TextView)convertView.findViewById(R.id.adapter_activity_send_name_text_view);
				nameTextView.setText(contactEntry.displayName != null ? contactEntry.displayName : "");

				TextView dataTextView = (TextView)convertView.findViewById(R.id.adapter_activity_send_data_text_view);
				TextView typeTextView = (TextView)convertView.findViewById(R.id.adapter_activity_send_type_text_view);
				if (contactEntry.type == ContactType.Phone) {
					dataTextView.setText(contactEntry.data);
					typeTextView.setText("Phone");
				} else if (contactEntry.type == ContactType.Email) {
					dataTextView.setText(contactEntry.data);
					typeTextView.setText("Email");
				}

				CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.adapter_activity_send_check_box);
				// The old listener is removed before setChecked, because a recycled row still
				// carries the listener of its previous contact and would otherwise fire for the
				// wrong entry.
				checkBox.setOnCheckedChangeListener(null);
				checkBox.setChecked(selectedContacts.contains(contactEntry));
				checkBox.setOnCheckedChangeListener(new ContactCheckedListener(this, contactEntry));
			}
			return convertView;
		}

		/**
		 * Notifications are switched off during the rebuild so the adds trigger no refresh, then
		 * one notifyDataSetChanged updates the list. The Recents header appears only when there
		 * are recents, the Contacts header always, and contacts already listed as recents are left
		 * out so no one shows twice.
		 */
		public void reload() {
			setNotifyOnChange(false);
			clear();
			if (recents.size() > 0) {
				add(new HeaderEntry("Recents"));
				for (ContactEntry contactEntry : recents) {
					add(contactEntry);
				}
			}
			add(new HeaderEntry("Contacts"));
			for (ContactEntry contactEntry : contacts) {
				if (!recents.contains(contactEntry)) {
					add(contactEntry);
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Email wins when both values are set; when both are null the method returns null, so callers
	 * must handle a missing entry.
	 */
	public static ContactEntry contactFromRecent(RecentContact recent) {
		ContactEntry contactEntry = null;

		String email = recent.getEmail();
		String phone = recent.getPhone();
		if (email != null) {
			contactEntry = new ContactEntry(recent.getDisplayName(), email, ContactType.Email);
		} else if (phone != null) {
			contactEntry = new ContactEntry(recent.getDisplayName(), phone, ContactType.Phone);
		}
		return contactEntry;
	}
}
