/*
 * Logs details of every stored User contact and counts the email addresses in the device contacts
 * provider, storing two counts in Preferences. logAddressBook runs all the work as a background
 * Task. It first passes each User record to logContactInfo and then stops the "LOG_ADDRESS_BOOK"
 * stopwatch. After that it calls getAllEmails, which logs a message under the same stopwatch name
 * once its cursor is read.
 */
package co.prisator.common.marcopolo.invites;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;

import co.prisator.common.CommonApplication;
import co.prisator.common.models.User;
import co.prisator.common.utils.Preferences;
import co.prisator.common.utils.Stopwatch;
import co.prisator.hbmx.tasks.Task;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressBookLogger {

    static final Logger Log = LoggerFactory.getLogger(AddressBookLogger.class);

    public static void logAddressBook() {

        new Task<Void>() {
            @Override
            public final Void access() {
                Stopwatch.start("LOG_ADDRESS_BOOK");

                int emailAndPhoneContactsCount = 0;

                final Context context = CommonApplication.getInstance().getApplicationContext();

                // The double cast turns the query's list into a List<User> without any check, so
                // it relies on every element being a User.
                final List<User> contacts = (List<User>) (List) User.queryAll().get();

                for (User contact : contacts) {
                    logContactInfo("contact-info:", contact, context);

                    // This counts User records with a non-null email and a non-null phone, and
                    // the result is stored under "EMAIL_PLUS_PHONE_COUNT".
                    if (contact.getEmail() != null && contact.getPhone() != null) {
                        emailAndPhoneContactsCount++;
                    }
                }
                Stopwatch.stop("LOG_ADDRESS_BOOK");

                // The email total comes from the contacts provider rather than from the User
                // records, so the two stored counts are taken from different sources.
                final Set<String> emails = getAllEmails();
                Log.info("User has " + emails.size() + " email contacts");
                Preferences.getInstance().setInteger("EMAIL_TOTAL_COUNT", emails.size());

                Log.info("User has " + emailAndPhoneContactsCount + " email contacts who also have phone numbers");
                Preferences.getInstance().setInteger("EMAIL_PLUS_PHONE_COUNT", emailAndPhoneContactsCount);

                return null;
            }
        }.submit();
    }

    /**
     * Builds one info line for a contact that includes the ContactQuality checks. The current
     * user's first and last names feed the family-name check and are logged as the sender; both
     * stay null when currentUser returns null. A null contact logs nothing.
     */
    public static void logContactInfo(String logPrefix, User contact, Context context) {
        if (contact == null) {
            return;
        }

        String senderFirstName = null;
        String senderLastName = null;
        if (User.currentUser() != null) {
            senderFirstName = User.currentUser().getFirstName();
            senderLastName = User.currentUser().getLastName();
        }

        Log.info(logPrefix
                + " phone=" + contact.getPhone()
                + " phoneType=" + contact.getPhoneType()
                + " first-name=" + contact.getFirstName()
                + " last-name=" + contact.getLastName()
                + " email=" + contact.getEmail()
                + " priority-info=" + contact.getPriorityInfo()
                + " has-emoticons=" + ContactQuality.hasEmoticons(contact)
                + " has-family-name=" + ContactQuality.hasFamilyName(contact, senderLastName)
                + " has-profile-pic=" + ContactQuality.hasProfilePhoto(contact, context)
                + " sender-first-name=" + senderFirstName
                + " sender-last-name=" + senderLastName
                + " quality=" + contact.getContactQuality());
    }

    /**
     * Reads every email address row from the device contacts provider and returns the distinct
     * non-blank addresses. Duplicates collapse in the set, so two contacts sharing one address
     * count once. Any exception during the query or the read is logged, and whatever was collected
     * so far is returned, which is an empty set if nothing was read.
     */
    static Set<String> getAllEmails() {
        final Set<String> emails = new HashSet<String>();

        try {
            Context appContext = CommonApplication.getInstance().getApplicationContext();
            final ContentResolver cResolver = appContext.getContentResolver();

            Cursor emailCursor = cResolver.query(Email.CONTENT_URI,
                    new String[]{Email.ADDRESS},
                    "(" + Data.MIMETYPE + "=\"" + Email.CONTENT_ITEM_TYPE + "\")", null, null);
            if (emailCursor != null) {
                try {
                    int emailIndex = emailCursor.getColumnIndex(Email.ADDRESS);

                    while (emailCursor.moveToNext()) {
                        String email = emailCursor.getString(emailIndex);
                        // Blank or whitespace-only addresses are skipped, but the address that is
                        // added keeps its original untrimmed form.
                        if (email != null && !email.trim().isEmpty()) {
                            emails.add(email);
                            Log.info("email = " + email);
                        }
                    }

                } catch (Exception ignore) {
                    Log.warn("Exception while counting emails", ignore);
                } finally {
                    Log.trace("closing email cursor");
                    // The finally block closes the cursor even when reading a row throws.
                    emailCursor.close();
                }

                Stopwatch.log("LOG_ADDRESS_BOOK", "counted contact emails");
            } else {
                Log.info("Null cursor returned from email query");
            }
        } catch (Exception ignore) {
            Log.error("Exception while batch processing email", ignore);
        }

        return emails;
    }
}
