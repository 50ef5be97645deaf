/*
 * ShortcutBadger (me.leolin.shortcutbadger.ShortcutBadger, AAR 1.1.22) under the name the code uses:
 * a(Context, int) = applyCountOrThrow, whose failure is thrown as a_2.
 */
package d.a.a;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

public class b_2 {
    public static void a(Context context, int badgeCount) throws a_2 {
        try {
            ShortcutBadger.applyCountOrThrow(context, badgeCount);
        } catch (ShortcutBadgeException e) {
            throw new a_2(e);
        }
    }
}
