/*
 * Android service that exposes a process-wide, sorted set of contact entries and the account email
 * through static getters. On creation it registers a change listener with ContactsObserver and
 * starts a ContactsLoadTask, at most once per service instance. The constructor picks
 * contacts-provider column names for the running SDK level and stores them in static fields.
 * Entries sort with names that start with a letter first, then by name ignoring case, by exact
 * name, by type and by data. getFilteredContacts returns only phone entries, in that order.
 */
package co.prisator.common.anyvideo.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

@SuppressWarnings("UnusedDeclaration")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ContactsService
    extends Service {
    /**
     * The fields are static, so each construction sets them for the whole process; static
     * initializers run first, so these assignments win, and on API 16 or later dataColumn ends as
     * "data4".
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public ContactsService(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            displayNameColumn = "display_name";
            primaryDataColumn = "data1";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // normalized phone number column
            dataColumn = "data4";
        }
    }

    static String dataColumn = "data1";
    static String displayNameColumn = "display_name";
    static String primaryDataColumn = "data1";


    public static enum ContactType {
        Phone,
        Email,
        None;
    }


    /**
     * volatile, so a thread reading it sees the most recently assigned set reference; the set
     * itself is a plain TreeSet.
     */
    static volatile TreeSet<ContactEntry> contacts = null;
    static volatile String accountEmail;
    /**
     * Per-instance guard, so startContactsLoad runs the load task only once for each service
     * object.
     */
    boolean syncStarted = false;

    public static class ContactEntry implements Comparable {
        public final String displayName;
        public final String data;
        public final ContactType type;
        private String cachedDescription = null;

        public ContactEntry(String name, String contact, ContactType _type) {
            this.displayName = name;
            this.data = contact;
            this.type = _type;
        }

        /**
         * Example: "Ann" against "1-800" gives -1, because only "Ann" starts with a letter. "bob"
         * against "Bob" ties when case is ignored, and the exact compare then puts "Bob" first
         * ('B' = 66 < 'b' = 98). Empty names skip the letter check, and a null name throws.
         */
        public int compareWith(ContactEntry another) {
            int comp = 0;
            if (this.displayName.length() > 0 && another.displayName.length() > 0) {
                if (Character.isLetter(this.displayName.charAt(0)) && !Character.isLetter(another.displayName.charAt(0))) {
                    comp = -1;
                }
                else if (Character.isLetter(another.displayName.charAt(0)) && !Character.isLetter(this.displayName.charAt(0))) {
                    comp = 1;
                }
            }

            if (comp == 0) {
                comp = this.displayName.toLowerCase(Locale.getDefault()).compareTo(another.displayName.toLowerCase(Locale.getDefault()));
            }
            if (comp == 0) {
                comp = this.displayName.compareTo(another.displayName);
            }
            if (comp == 0) {
                // Enum order follows declaration, so Phone sorts before Email, and Email before
                // None.
                comp = this.type.compareTo(another.type);
            }
            if (comp == 0) {
                comp = this.data.compareTo(another.data);
            }
            return comp;
        }

        /**
         * Raw Comparable, so an argument that is not a ContactEntry throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return compareWith((ContactEntry) o);
        }


        /**
         * Uses the same three fields as equals, so entries that are equal also hash the same.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
            result = prime * result + ((data == null) ? 0 : data.hashCode());
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }

        /**
         * Names and data match when both are null or both are equal; type is compared by identity.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ContactEntry) {
                ContactEntry castO = (ContactEntry)o;
                return (this.displayName == null || this.displayName.equals(castO.displayName))
                       && (castO.displayName != null || this.displayName == null)
                       && (this.data == null || this.data.equals(castO.data))
                       && (castO.data != null || this.data == null)
                       && this.type == castO.type;
            }else {
                return false;
            }
        }

        @Override
        public String toString() {
            if (cachedDescription == null) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(this.displayName);
                stringBuilder.append(" ");
                stringBuilder.append(this.type.toString());
                stringBuilder.append(" ");
                stringBuilder.append(this.data);
                if (this.type == ContactType.Phone) {
                    stringBuilder.append(" ");
                    String strippedNumber = this.data.replaceAll("[^\\d]", " ").trim();
                    stringBuilder.append(strippedNumber);
                    for (int i = 0; i < strippedNumber.length(); i++) {
                        stringBuilder.append(" ");
                        stringBuilder.append(strippedNumber.substring(i));
                    }
                }
                else {
                    String[] parts = this.data.split("@");
                    for (String part : parts) {
                        stringBuilder.append(" ");
                        stringBuilder.append(part);
                    }
                }
                cachedDescription = stringBuilder.toString();
            }
            return cachedDescription;
        }


    }

    public static TreeSet<ContactEntry> getContacts() {
        return contacts;
    }

    public static String getAccountEmail() {
        return accountEmail;
    }

    /**
     * Keeps only Phone entries. When includeAll is false it also needs a non-null account email
     * and leaves out entries whose data equals it, so a null email gives an empty list.
     */
    public static List<ContactEntry> getFilteredContacts(boolean includeAll) {
        List<ContactEntry> result = new ArrayList<ContactEntry>();
        if (contacts != null) {
            // The loop walks a list copy of the set, in sorted order.
            ArrayList<ContactEntry> contactsTmp = new ArrayList<ContactEntry>(contacts);
            for (ContactEntry contact : contactsTmp) {
                if (contact.type == ContactType.Phone && (includeAll || (getAccountEmail() != null && !ContactsService.accountEmail.equals(contact.data)))) {
                    result.add(contact);
                }
            }
        }
        return result;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }


    @Override
    public void onCreate() {
        // The change listener is registered before the first load starts.
        ContactsObserver.getInstance(this.getApplication(), getApplicationContext()).addListener(new ContactsChangeListener(this));
        startContactsLoad();
    }

    final void startContactsLoad() {
        if (!syncStarted) {
            syncStarted = true;
            new ContactsLoadTask(this).execute();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only by starting it.
        return null;
    }

}
