/*
 * ShortcutBadger's ShortcutBadgeException under the name the code uses (d.a.a.a_2); the real class
 * (me.leolin.shortcutbadger, AAR 1.1.22) is on the class path.
 */
package d.a.a;

import me.leolin.shortcutbadger.ShortcutBadgeException;

public class a_2 extends ShortcutBadgeException {
    public a_2(ShortcutBadgeException cause) {
        super(cause.getMessage(), cause);
    }
}
