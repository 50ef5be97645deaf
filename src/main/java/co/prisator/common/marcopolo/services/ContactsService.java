/*
 * Imports the device's phone contacts into User records and keeps them in step with the address
 * book. initialize registers an observer on the contacts provider and starts the service once.
 * Each start, and every later change, queues another onHandleIntent run. That run reads every
 * phone-number data row, normalizes the number, builds a PriorityInfo of contact attributes and
 * hands it to User.createOrUpdateByContact. A static latch opened after the first pass lets
 * waitForContacts callers block until users exist, and InviteUtils.updateUnregisteredUsers runs
 * only after that point.
 */
package co.prisator.common.marcopolo.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import co.prisator.common.CommonApplication;
import co.prisator.common.features.FeatureManager;
import co.prisator.common.marcopolo.invites.InviteUtils;
import co.prisator.common.models.User;
import co.prisator.common.utils.PhoneUtils;
import co.prisator.common.utils.Stopwatch;
import co.prisator.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(16)
public class ContactsService extends IntentService {
    private static final Logger Log = LoggerFactory.getLogger(ContactsService.class);
    /**
     * Count of one, shared by every run. The first finished pass opens it for good and later
     * countDown calls have no effect, so waitForContacts blocks only until the first import is
     * done.
     */
    private static final CountDownLatch _contactsLatch = new CountDownLatch(1);

    public ContactsService() {
        super("ContactsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Timings are logged under the "CONTACTS" key, with start and stop bracketing the whole
        // run.
        Stopwatch.start("CONTACTS");

        CommonApplication.getInstance().initialize();
        Stopwatch.log("CONTACTS", "app initialized");
        createOrUpdateUsers();
        Stopwatch.log("CONTACTS", "done updating contacts");

        // Opened right after users are written and before updateUnregisteredUsers, so waiters are
        // not held up by that later step.
        _contactsLatch.countDown();
        InviteUtils.updateUnregisteredUsers();
        Stopwatch.log("CONTACTS", "User/search complete");
        Stopwatch.stop("CONTACTS");
    }

    /**
     * Reads every data row whose mime type is a phone number, one row per number, so a contact
     * with several numbers is processed once per number. Rows without a display name or a usable
     * number are skipped. An exception while walking the cursor stops the loop and leaves rows
     * already written in place. The outer catch covers failures before the cursor exists.
     */
    private void createOrUpdateUsers() {
        Context context = getApplicationContext();
        // SMS counts for the 200 most frequent contacts, looked up below by normalized number to
        // set sms_count.
        Map<String, Integer> contactsFrequency = PhoneUtils.getMostFrequentSMSContacts(context, 200);

        try {
            Log.trace("querying contacts");

            List<String> projectionList = new ArrayList<String>();
            projectionList.add(ContactsContract.Data._ID);
            projectionList.add(ContactsContract.Data.LOOKUP_KEY);
            projectionList.add(ContactsContract.RawContacts.ACCOUNT_TYPE);
            projectionList.add(ContactsContract.Data.DISPLAY_NAME);
            projectionList.add(ContactsContract.Data.PHOTO_URI);
            projectionList.add(ContactsContract.CommonDataKinds.Phone.NUMBER);
            projectionList.add(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
            projectionList.add(ContactsContract.CommonDataKinds.Phone.TYPE);
            projectionList.add(ContactsContract.Data.CONTACT_CHAT_CAPABILITY);
            projectionList.add(ContactsContract.Data.CONTACT_PRESENCE);
            projectionList.add(ContactsContract.Data.CONTACT_STATUS);
            projectionList.add(ContactsContract.Data.CONTACT_STATUS_TIMESTAMP);
            projectionList.add(ContactsContract.Data.CUSTOM_RINGTONE);
            projectionList.add(ContactsContract.Data.DISPLAY_NAME);
            projectionList.add(ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE);
            projectionList.add(ContactsContract.Data.IN_VISIBLE_GROUP);
            projectionList.add(ContactsContract.Data.LAST_TIME_CONTACTED);
            projectionList.add(ContactsContract.Data.TIMES_CONTACTED);
            projectionList.add(ContactsContract.Data.SEND_TO_VOICEMAIL);
            projectionList.add(ContactsContract.Data.STARRED);
            // Columns are added only on API levels that define them; older levels leave them out
            // of the projection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                projectionList.add(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                projectionList.add(ContactsContract.Data.IN_DEFAULT_DIRECTORY);
                projectionList.add(ContactsContract.Data.PINNED);
            }

            String[] projection = projectionList.toArray(new String[projectionList.size()]);

            ContentResolver cr = context.getContentResolver();

            // Restricts the query to phone rows, since the Data table holds every kind of contact
            // data.
            String where = ContactsContract.CommonDataKinds.Phone.MIMETYPE +
                    " = \"" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "\"";

            Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, null, null);
            Stopwatch.log("CONTACTS", "queried contacts");

            int userCount = 0;
            if (cursor != null) {
                try {
                    Resources res = context.getResources();
                    int idColumn = cursor.getColumnIndex(ContactsContract.Data._ID);
                    int lookupKeyColumn = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
                    int accountTypeColumn = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
                    int nameColumn = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                    int photoColumn = cursor.getColumnIndex(ContactsContract.Data.PHOTO_URI);
                    int phoneColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int phoneNormalizedColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
                    int phoneTypeColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    int chatCapabilityColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_CHAT_CAPABILITY);
                    int presenceColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_PRESENCE);
                    int statusColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_STATUS);
                    int statusTimestampColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_STATUS_TIMESTAMP);
                    int ringtoneColumn = cursor.getColumnIndex(ContactsContract.Data.CUSTOM_RINGTONE);
                    int inVisibleGroupColumn = cursor.getColumnIndex(ContactsContract.Data.IN_VISIBLE_GROUP);
                    int lastTimeContactedColumn = cursor.getColumnIndex(ContactsContract.Data.LAST_TIME_CONTACTED);
                    int timesContactedColumn = cursor.getColumnIndex(ContactsContract.Data.TIMES_CONTACTED);
                    int sendToVoiceMailColumn = cursor.getColumnIndex(ContactsContract.Data.SEND_TO_VOICEMAIL);
                    int starredColumn = cursor.getColumnIndex(ContactsContract.Data.STARRED);
                    // PINNED is requested only on Lollipop and later, so on older levels this
                    // index is -1 and the pinned check below skips it.
                    int pinnedColumn = cursor.getColumnIndex(ContactsContract.Data.PINNED);
                    // Stays -1 before JELLY_BEAN_MR2, the same value getColumnIndex returns for a
                    // column absent from the cursor, and is passed to putDate like any other
                    // index.
                    int modificationDateColumn;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        modificationDateColumn = cursor.getColumnIndex(ContactsContract.Data.CONTACT_LAST_UPDATED_TIMESTAMP);
                    } else {
                        modificationDateColumn = -1;
                    }

                    int inDefaultDirectoryColumn;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        inDefaultDirectoryColumn = cursor.getColumnIndex(ContactsContract.Data.IN_DEFAULT_DIRECTORY);
                    } else {
                        inDefaultDirectoryColumn = -1;
                    }

                    while (cursor.moveToNext()) {
                        User.PriorityInfo priorityInfo = new User.PriorityInfo();
                        String name = cursor.getString(nameColumn);

                        // Rows without a display name are skipped entirely and are not counted.
                        if (name == null) {
                            continue;
                        }
                        // The provider's normalized number is tried first, with the raw number as
                        // the fallback below.
                        String phoneNormalized = PhoneUtils.getNormalizedNumber(cursor.getString(phoneNormalizedColumn));

                        String phone = cursor.getString(phoneColumn);
                        // For example, in a debug build "15551234567" becomes "+15551234567" and
                        // "+15551234567" is kept as is. Any other number falls through to
                        // normalizing the raw number.
                        if (phoneNormalized == null && CommonApplication.getEnvironment().isDebugBuild()) {
                            // Debug builds accept 555 test numbers as they are
                            if (phone.startsWith("1555")) {
                                phoneNormalized = "+" + phone;
                            } else if (phone.startsWith("+1555")) {
                               phoneNormalized = phone;
                            }
                        }

                        if (phoneNormalized == null) {
                            phoneNormalized = PhoneUtils.getNormalizedNumber(phone);
                        }
                        // Rows whose number neither path can normalize are dropped and not
                        // counted.
                        if (phoneNormalized == null) {
                            continue;
                        }

                        int systemId = cursor.getInt(idColumn);
                        String lookupKey = cursor.getString(lookupKeyColumn);
                        String photoUrl = cursor.getString(photoColumn);
                        // Turns the numeric phone type into its localized label, which is stored
                        // both as phone_type and in related_phones.
                        String phoneType = ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, cursor.getInt(phoneTypeColumn), "").toString();
                        // Only the first two entries of splitName are used, as first and last
                        // name.
                        String[] nameTokens = StringUtils.splitName(name);
                        String firstName = nameTokens[0];
                        String lastName = nameTokens[1];

                        priorityInfo.put("first_name", firstName);
                        priorityInfo.put("last_name", lastName);
                        priorityInfo.put("composite_name", name);
                        priorityInfo.put("has_image", photoUrl != null);
                        priorityInfo.putString("account_type", accountTypeColumn, cursor);
                        String accountType = cursor.getString(accountTypeColumn);
                        priorityInfo.put("account_type", accountType);
                        // Account types beginning with com.google are reported as Address Book;
                        // all others are reported as Card.
                        if (accountType != null && accountType.startsWith("com.google")) {
                            priorityInfo.put("source_type", "Address Book");
                        } else {
                            priorityInfo.put("source_type", "Card");
                        }
                        priorityInfo.put("phone", phoneNormalized);
                        priorityInfo.put("phone_type", phoneType);
                        // related_phones holds one entry, the number of this row, since each row
                        // carries a single number.
                        JSONArray relatedPhones = new JSONArray();
                        JSONObject relatedPhone = new JSONObject();
                        relatedPhone.put("number", phoneNormalized);
                        relatedPhone.put("original_label", phoneType);
                        relatedPhones.put(relatedPhone);
                        priorityInfo.put("related_phones", relatedPhones);

                        // sms_count is set only when the number is among the frequent SMS
                        // contacts; otherwise the key is absent rather than zero.
                        if (contactsFrequency.containsKey(phoneNormalized)) {
                            priorityInfo.put("sms_count", contactsFrequency.get(phoneNormalized));
                        }

                        // These copy optional provider columns; modification_date and
                        // in_default_directory receive -1 on API levels that lack them.
                        priorityInfo.putBoolean("has_chat_capability", chatCapabilityColumn, cursor);
                        priorityInfo.putLong("presence", presenceColumn, cursor);
                        priorityInfo.putString("status", statusColumn, cursor);
                        priorityInfo.putDate("status_timestamp", statusTimestampColumn, cursor);
                        priorityInfo.putBoolean("in_visible_group", inVisibleGroupColumn, cursor);
                        priorityInfo.putDate("last_time_contacted", lastTimeContactedColumn, cursor);
                        priorityInfo.putLong("times_contacted", timesContactedColumn, cursor);
                        priorityInfo.putBoolean("send_to_voice_mail", sendToVoiceMailColumn, cursor);
                        priorityInfo.putBoolean("starred", starredColumn, cursor);
                        priorityInfo.putDate("modification_date", modificationDateColumn, cursor);
                        priorityInfo.putBoolean("in_default_directory", inDefaultDirectoryColumn, cursor);

                        // Pinned is stored as a boolean, true for any positive pin position.
                        if (pinnedColumn >= 0) {
                            priorityInfo.put("pinned", cursor.getInt(pinnedColumn) > 0);
                        }
                        // Only whether a custom ringtone is set is kept, not the ringtone itself.
                        if (ringtoneColumn >= 0) {
                            priorityInfo.put("has_ringtone", cursor.getString(ringtoneColumn) != null);
                        }

                        // Behind a feature flag; when it is on, every phone row runs one more
                        // query for the contact's emails, keyed by its lookup key.
                        if (FeatureManager.collectPriorityInfoEmails.get()) {
                            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                            putContactEmails(cr, priorityInfo, contactId);
                        }
                        // Awaited per row, so users are written one at a time in cursor order
                        // before the next row is read.
                        User.createOrUpdateByContact(phoneNormalized, phoneType, systemId, lookupKey, firstName, lastName, photoUrl, priorityInfo).await();
                        userCount += 1;
                    }
                } catch (Exception ex) {
                    // Stops processing the remaining rows; users already written stay, and the
                    // finally block still closes the cursor.
                    Log.warn("Exception while updating contacts", ex);
                } finally {
                    cursor.close();
                }
            }
            // Counts only rows that reached createOrUpdateByContact.
            Stopwatch.log("CONTACTS", "created Users: " + userCount);
        } catch (Exception ex) {
            Log.error("Exception while batch processing contacts", ex);
        }
    }

    /**
     * Registers an observer on the contacts URI and starts a first import at once. Each call adds
     * a new observer, so calling it twice makes every contacts change start the service twice.
     * With descendant notification off, only changes reported on the Contacts URI itself trigger a
     * run.
     */
    public static void initialize(final Context context) {
        Log.trace("Initializing contacts server");
        // No handler is given, so onChange is called on the thread that delivers the change. It
        // only starts the service, which does the work on its own worker thread.
        ContentObserver contentObserver = new ContentObserver(null) {
            @Override
            public final void onChange(boolean selfChange, Uri uri) {
                runContactsService(context);
            }
        };
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contentObserver);
        runContactsService(context);
    }

    /**
     * Blocks the caller until the first import pass has written its users; if no pass is ever
     * started, it blocks indefinitely. An interrupt logs and returns without waiting further.
     */
    public static void waitForContacts() {
        try {
            _contactsLatch.await();
        } catch (InterruptedException ex) {
            Log.trace("_contactsLatch.await() interrupted");
        }
    }

    /**
     * A start while a run is in progress queues the intent, and IntentService handles intents one
     * after another, so runs never overlap.
     */
    static void runContactsService(Context context) {
        Intent intent = new Intent(context, ContactsService.class);
        context.startService(intent);
    }

    /**
     * Looks up all emails of the contact with the given lookup key and stores them as an emails
     * array of address and label pairs. The array is put again after each row, so the key ends up
     * holding every email found; with no rows the key is never set. A row that fails to build its
     * JSON is logged and left out.
     */
    private static void putContactEmails(ContentResolver cr, User.PriorityInfo priorityInfo, String contactId) {
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                "lookup" + " = ?",
                new String[]{contactId}, null);
        JSONArray relatedEmails = new JSONArray();
        if (phones != null) {
            try {
                int addressColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                int typeColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);

                while (phones.moveToNext()) {
                    try {
                        String emailAddress = phones.getString(addressColumn);
                        int type = phones.getInt(typeColumn);
                        // Home, work and mobile types get their own labels; every other type,
                        // custom ones included, is labelled Other.
                        String label = "Other";
                        switch (type) {
                            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                                label = "Home";
                                break;
                            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                                label = "Work";
                                break;
                            case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
                                label = "Mobil";
                                break;
                        }
                        JSONObject relatedEmail = new JSONObject();
                        relatedEmail.put("address", emailAddress);
                        relatedEmail.put("original_label", label);
                        relatedEmails.put(relatedEmail);
                        priorityInfo.put("emails", relatedEmails);
                    } catch (JSONException e) {
                        Log.warn("Failed to create the json for contact email address");
                    }
                }
            } finally {
                phones.close();
            }
        }
    }
}
