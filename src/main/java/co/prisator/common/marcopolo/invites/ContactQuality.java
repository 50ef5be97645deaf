/*
 * Heuristic checks on a User contact that feed the contact details logged elsewhere. They test
 * whether a name contains an emoticon, whether the contact looks like family, and whether a
 * profile photo can actually be read. Missing names or a missing photo URI make a check return
 * false.
 */
package co.prisator.common.marcopolo.invites;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import co.prisator.common.models.User;
import co.prisator.common.utils.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactQuality {

    private static final Logger Log = LoggerFactory.getLogger(ContactQuality.class);

    /**
     * Used by hasFamilyName against the first name only; the last name is compared with the
     * sender's last name instead.
     */
    private static final String[] FAMILY_NAMES = {
            "Mom", "Dad", "Mother", "Father", "Mommy", "Daddy", "Pa", "Momma", "Mama",
            "Wife", "Wifey", "Hubby", "Husband",
            "Nana", "Papaw", "Mamaw", "Papa",
            "Mum", "Da", "Parent", "Parents",
            "Brother", "Sister", "Bro", "Sis", "Sissy",
            "Daughter",
            "Nene",
            "Aunt", "Auntie", "Uncle", "Tia", "Tio", "Aunty",
            "Cousin", "Cuzzin", "Cuz",
            "Niece", "Nephew", "Grandmother", "Grandfather", "Grandma", "Grandpa", "Grandaddy", "Nanny", "Grandparents",
    };

    /**
     * Checked against both the first and the last name in hasEmoticons, and a hit in either one
     * returns true.
     */
    private static final String[] EMOTICONS = {
            ":-)", ":)", ":D", ":o)", ":]", ":3", ":c)", ":>", "=]", "8)", "=)", ":}", ":^)", ":-D", "=-D", "=D",  ";)", ";-)",
            "(-:", "(:", "(o:", "[:", "<:", "[=", "{:", "(^:", "@>-->--", "<3"};

    private static final String[] INVITE_EMAIL_PATTERN_WHITELIST = {
            "@gmail.", "@hotmail.", "@yahoo.", "@ymail.", "@live.", "@msn.", "@outlook.",
            "@aol.", "@aim.", "@mail.", "@me.",
            "@facebook.",
            "@att.", "@comcast.", "@rocketmail.",
            "@appmaker.example"
    };

    public static boolean hasEmoticons(User contact) {
        String firstName = contact.getFirstName();
        if (firstName != null && StringUtils.containsAny(firstName, EMOTICONS) ) {
            return true;
        }
        String lastName = contact.getLastName();
        if (lastName != null && StringUtils.containsAny(lastName, EMOTICONS) ) {
            return true;
        }
        return false;
    }

    /**
     * A contact counts as family when the first name matches an entry of FAMILY_NAMES, or when the
     * last name equals the sender's last name ignoring case. For example, contact "Ann Lee" with
     * sender last name "lee" gives true. A null senderLastName disables the second test.
     */
    public static boolean hasFamilyName(User contact, String senderLastName) {
        String firstName = contact.getFirstName();
        if (firstName != null && StringUtils.equalsAnyIgnoreCase(firstName, FAMILY_NAMES)) {
            return true;
        }

        String lastName = contact.getLastName();
        if ((lastName != null) && (senderLastName != null) && (lastName.equalsIgnoreCase(senderLastName))) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the photo URI resolves to a row whose first column holds a non-null
     * blob. A null URI, a null cursor, an empty cursor or any Throwable from the query gives
     * false, and once the cursor is open it is closed on every path.
     */
    public static boolean hasProfilePhoto(User contact, Context context) {
        String photoURI = contact.getPhotoURI();
        if (photoURI == null) {
            return false;
        }

        try {
            // Check that the raw image data behind the photo URI is not empty.
            Cursor cursor = context.getContentResolver().query(Uri.parse(photoURI), null, null, null, null);
            if (cursor == null) {
                return false;
            }

            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        return true;
                    }
                }
            }
            finally {
                cursor.close();
            }
        }
        catch (Throwable t) {
            Log.warn("Failed to query user photo", t);
        }

        return false;
    }
}
