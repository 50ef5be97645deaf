/*
 * Stand-in for the phone's address book (Android's contacts provider, ContactsContract): display name and number
 * rows with what the phone knows of each contact (times contacted, last contacted, starred, pinned), served as the
 * provider's data table. The start fills it from people.csv; tests fill ROWS themselves.
 * Register it with Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY).
 */
package co.prisator.standin.start;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class PhoneContacts extends ContentProvider {
    /**
     * The address book: each row a display name, a phone number and then, where the phone knows them, the times
     * contacted, the days since last contacted, starred and pinned (yes/no).
     */
    public static final List<String[]> ROWS = new ArrayList<>();

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (!uri.equals(ContactsContract.Data.CONTENT_URI)) {
            return new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS});
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < ROWS.size(); i++) {
            String[] contact = ROWS.get(i);
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                String column = projection[c];
                if (column.equals(ContactsContract.Data._ID)) row[c] = i + 1;
                else if (column.equals(ContactsContract.Data.LOOKUP_KEY)) row[c] = "lookup" + (i + 1);
                else if (column.equals(ContactsContract.RawContacts.ACCOUNT_TYPE)) row[c] = contact.length == 3 ? contact[2] : "com.google";
                else if (column.equals(ContactsContract.Data.DISPLAY_NAME)) row[c] = contact[0];
                else if (column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER)) row[c] = contact[1];
                else if (column.equals(ContactsContract.CommonDataKinds.Phone.TYPE)) row[c] = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                else if (contact.length > 5) row[c] = known(column, contact);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object known(String column, String[] contact) {
        switch (column) {
            case ContactsContract.Data.TIMES_CONTACTED: return Integer.parseInt(contact[2]);
            case ContactsContract.Data.LAST_TIME_CONTACTED: return System.currentTimeMillis() - Long.parseLong(contact[3]) * 86400000L;
            case ContactsContract.Data.STARRED: return contact[4].equals("yes") ? 1 : 0;
            case ContactsContract.Data.PINNED: return contact[5].equals("yes") ? 1 : 0;
            default: return null;
        }
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
