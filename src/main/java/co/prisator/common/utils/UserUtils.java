/*
 * Produces avatar bitmaps for users and conversations and reads the device owner's name and email.
 * An avatar is the user's device contact photo when one loads; otherwise it is one of twelve
 * bundled drawables chosen by user id, with square and round variants each cached per slot.
 * Contact photos go through an LRU cache sized from the screen, plus a skip set of contacts
 * without a usable photo, both guarded by the cache's lock. queryDeviceUser runs its profile query
 * in a background Task.
 */
package co.prisator.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.util.Patterns;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.User;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;

import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserUtils {
    private static final Logger Log = LoggerFactory.getLogger(UserUtils.class);

    /**
     * Set by the static initializer, which runs on first use of the class and needs the
     * application instance to exist. A display of 2 x 4 inches gives (2 + 1) * (4 + 2) = 18.
     */
    public static final int MAX_PHOTOS_ON_SCREEN;

    static {
        Point p = CommonApplication.getInstance().getDisplaySizeInches();

        int widthCount = p.x + 1;
        int heightCount = p.y + 2;

        MAX_PHOTOS_ON_SCREEN = widthCount * heightCount;

        Log.debug("Setting image caches to " + MAX_PHOTOS_ON_SCREEN);
    }

    private final static int[] DEFAULT_AVATARS = {
            R.drawable.avatar_1,
            R.drawable.avatar_2,
            R.drawable.avatar_3,
            R.drawable.avatar_4,
            R.drawable.avatar_5,
            R.drawable.avatar_6,
            R.drawable.avatar_7,
            R.drawable.avatar_8,
            R.drawable.avatar_9,
            R.drawable.avatar_10,
            R.drawable.avatar_11,
            R.drawable.avatar_12
    };

    private final static int[] DEFAULT_ROUND_AVATARS = {
            R.drawable.avatar_round_1,
            R.drawable.avatar_round_2,
            R.drawable.avatar_round_3,
            R.drawable.avatar_round_4,
            R.drawable.avatar_round_5,
            R.drawable.avatar_round_6,
            R.drawable.avatar_round_7,
            R.drawable.avatar_round_8,
            R.drawable.avatar_round_9,
            R.drawable.avatar_round_10,
            R.drawable.avatar_round_11,
            R.drawable.avatar_round_12
    };

    /**
     * round selects the round drawables and their cache. In both cases a contact photo takes
     * precedence.
     */
    public static Bitmap getUserAvatar(final Context context, final User user, final boolean round) {
        if (round) {
            return getUserAvatar(context, user, DEFAULT_ROUND_AVATARS, ROUND_AVATAR_CACHE);
        } else {
            return getUserAvatar(context, user, DEFAULT_AVATARS, AVATAR_CACHE);
        }
    }

    public static Bitmap getUserAvatarForConversation(final Context context, final Conversation conversation, final boolean round) {
        final List<User> users = conversation.getUsers();
        // An empty conversation shows the current user's avatar.
        final User useForThumb = users.isEmpty() ? User.currentUser() : users.get(0);

        return getUserAvatar(context, useForThumb, round);
    }

    public static TaskObservable<org.a.Triple<String, String, String>> queryDeviceUser(final Context context) {
        return new Task<org.a.Triple<String, String, String>>() {
            @Override
            public org.a.Triple<String, String, String> access() {
                final ContentResolver cr = context.getContentResolver();
                org.a.Triple<String, String, String> userNames = new org.a.Triple<String, String, String>(null, null, null);
                final String[] PROJECTION = new String[] {
                    "data1",
                    "display_name"
                };

                // Reads the data rows of the device owner's profile. Sorting by is_primary
                // ascending puts primary rows last, and later rows overwrite earlier ones, so a
                // primary entry wins when it passes the checks.
                final Cursor cursor = cr.query(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"),
                        PROJECTION, null, null, "is_primary ASC");
                if (cursor != null) {
                    try {
                        // On an empty cursor, isAfterLast is already true, so the loop is skipped
                        // and all three fields stay null.
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            final String email = cursor.getString(cursor.getColumnIndex("data1"));
                            final String name = cursor.getString(cursor.getColumnIndex("display_name"));
                            // The third slot holds the email, and only strings matching the email
                            // pattern replace it.
                            if (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                                userNames = new org.a.Triple<String, String, String>(userNames.first, userNames.second, email);
                            }

                            // Names that start with a non-letter, contain "@" or equal "My Info"
                            // are ignored. Accepted names are split into the first slot (first
                            // name) and the second slot (last name).
                            if (name != null && name.length() > 0 && !name.contains("@") && !name.equals("My Info") && Character.isLetter(name.charAt(0))) {
                                final String nameParts[] = StringUtils.splitName(name);
                                userNames = new org.a.Triple<String, String, String>(nameParts[0], userNames.second, userNames.third);
                                userNames = new org.a.Triple<String, String, String>(userNames.first, nameParts[1], userNames.third);
                            }

                            cursor.moveToNext();
                        }
                    } finally {
                        cursor.close();
                    }
                }

                return userNames;
            }
        }.submit();
    }

    /**
     * These caches take their lengths from the avatar arrays, which are declared and initialized
     * above them.
     */
    private static final Bitmap[] AVATAR_CACHE = new Bitmap[DEFAULT_AVATARS.length];
    private static final Bitmap[] ROUND_AVATAR_CACHE = new Bitmap[DEFAULT_ROUND_AVATARS.length];
    /**
     * Tries the contact photo first. A null result, caused by no contact id, no photo, an
     * undersized photo or a failure, falls back to the default avatar.
     */
    private static Bitmap getUserAvatar(final Context context, final User user, final int[] resIds, final Bitmap[] cache) {
        final Bitmap contactBitmap = user.getDeviceContactID() != null ? getContactBitmap(context, user.getDeviceContactID()) : null;
        return contactBitmap != null ? contactBitmap : getDefaultAvatarBitmap(context, user.getID(), resIds, cache);
    }

    private static Bitmap getDefaultAvatarBitmap(final Context context, final int id, final int[] resIds, final Bitmap[] cache) {
        // The id picks a slot by remainder: id 27 gives 27 % 12 = 3, the fourth drawable. Every
        // user with the same remainder shares that bitmap.
        final int imageId = id % resIds.length;
        // Locking the cache array means decoding and storing happen once per slot, even with
        // concurrent callers.
        synchronized (cache) {
            if (cache[imageId] == null) {
                final Drawable thumb = context.getResources().getDrawable(resIds[imageId]);
                cache[imageId] = drawableToBitmap(thumb);
            }

            return cache[imageId];
        }
    }

    public static Bitmap drawableToBitmap(final Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is. Other drawables are drawn onto a new
        // ARGB_8888 bitmap at their intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** Contact images. */
    private static final int CONTACT_BITMAP_CACHE_SIZE = MAX_PHOTOS_ON_SCREEN * 2;
    /**
     * This LruCache counts entries, so it holds up to twice MAX_PHOTOS_ON_SCREEN photos, for
     * example 36 when that value is 18. Entries are only ever added to the skip set, so a contact
     * without a usable photo is not queried again while the process lives.
     */
    private static final LruCache<String, Bitmap> _contactBitmapCache = new LruCache<String, Bitmap>(CONTACT_BITMAP_CACHE_SIZE);
    private static final HashSet<String> _contactBitmapSkipSet = new HashSet<String>();
    private static Bitmap getContactBitmap(final Context context, final String contactId) {
        synchronized (_contactBitmapCache) {
            Bitmap result = _contactBitmapCache.get(contactId);
            if (result == null) {
                // The skip set is only checked on a cache miss; a cache hit returns without
                // consulting it.
                if (_contactBitmapSkipSet.contains(contactId)) {
                    return null;
                }
                try {
                    final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contactId);
                    final ContentResolver contentResolver = context.getContentResolver();
                    if (contentResolver == null) {
                        _contactBitmapSkipSet.add(contactId);
                        return null;
                    }
                    InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri);
                    if (input != null) {
                        try {
                            result = BitmapFactory.decodeStream(input);
                        } finally {
                            input.close();
                        }
                        if (result != null && result.getHeight() >= 16 && result.getWidth() >= 16) { // Smaller thumbnails are skipped
                            _contactBitmapCache.put(contactId, result);
                            return result;
                        }
                    }
                    // Reached when there is no photo stream, or the decoded image is null or under
                    // 16 pixels on a side. The contact is then marked to skip.
                    _contactBitmapSkipSet.add(contactId);
                    return null;
                } catch (Throwable e) {
                    // An exception does not add the contact to the skip set, so the next call
                    // tries again. The method then returns whatever result holds.
                    Log.error("Failed to get thumbnail for contact", e);
                }
            }
            return result;
        }
    }
}
