/*
 * Text helpers for names and labels: splitting a full name into first and last parts, joining user
 * names into a readable list, making part of a TextView clickable, matching a string against
 * candidate arrays, and building a relative "last seen" label from a timestamp.
 */
package co.prisator.common.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import co.prisator.common.models.User;

import java.util.List;
import java.util.Locale;

public class StringUtils {

    /**
     * The last whitespace-separated word becomes the last name and everything before it the first
     * name, each with its first letter capitalized. For "mary ann smith" the split index is 14 - 5
     * - 1 = 8, giving "Mary ann" and "Smith". A single word gives that word and an empty last
     * name.
     */
    public static String[] splitName(final String name) {
        final String[] nameSplit = name.split("\\s+");

        String firstName;
        String lastName;

        if (nameSplit.length > 1) {
            final int spaceIndex = name.length() - nameSplit[nameSplit.length - 1].length() - 1;
            firstName = capitalizeFirstLetter(name.substring(0, spaceIndex));
            lastName = capitalizeFirstLetter(name.substring(spaceIndex + 1, name.length()));
        } else {
            firstName = capitalizeFirstLetter(name);
            lastName = "";
        }

        return new String[] {firstName, lastName};
    }

    /**
     * Upper-cases only the first character, using the default locale. Null and empty strings are
     * returned unchanged.
     */
    public static String capitalizeFirstLetter(final String original) {
        if (original == null || original.isEmpty())
            return original;
        return original.substring(0, 1).toUpperCase(Locale.getDefault())
                + (original.length() > 1 ? original.substring(1) : "");
    }

    public static String buildNameList(final List<User> nameList) {
        return buildNameList(nameList, -1);
    }

    /**
     * Contacts are shown by short name and other users by full name. With no limit (-1), three
     * users give "A, B and C". With maxDisplay 2 and four users, the loop appends "A, ", then "B",
     * then " and 2 others" and stops. With maxDisplay 2 and exactly two users, the result is "A
     * and B" with nothing added after it.
     */
    public static String buildNameList(final List<User> nameList, final int maxDisplay) {
        final StringBuilder returnString = new StringBuilder();
        for (int i = 0; i < nameList.size(); i++) {
            final User user = nameList.get(i);
            returnString.append((user.isContact() ? user.getShortName() : user.getFullName()));

            if (maxDisplay == -1 || i + 1 < maxDisplay) {
                if (i == nameList.size() - 2) {
                    returnString.append(" and ");
                } else if (i < nameList.size() - 2 && nameList.size() > 1) {
                    returnString.append(", ");
                }
            } else {
                final int others = nameList.size() - maxDisplay;
                if (others > 0) {
                    returnString.append(" and ");
                    returnString.append(others + (others > 1 ? " others" : " other"));
                }
                break;
            }
        }

        return returnString.toString();
    }

    /**
     * Makes part of a TextView clickable.
     */
    public static void clickifyTextView(final TextView textView, final ClickableSpan span, final String linkText) {
        final CharSequence text = textView.getText();
        final String string = text.toString();
        final ClickableSpan clickableSpan = span;

        // Only the first occurrence is linked. If linkText is absent, the view is left unchanged.
        final int start = string.indexOf(linkText);
        final int end = start + linkText.length();

        if (start == -1)
            return;

        // Spannable text takes the span in place. Other text is wrapped in a SpannableString and
        // set back on the view.
        if (text instanceof Spannable) {
            final Spannable spannableText = (Spannable)text;
            spannableText.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            final SpannableString spannableString = SpannableString.valueOf(text);
            spannableString.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        }

        final MovementMethod m = textView.getMovementMethod();
        // Without LinkMovementMethod, the TextView does not pass clicks on to ClickableSpans.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Returns true as soon as one candidate is a substring of target. An empty array gives false.
     */
    public static boolean containsAny(final String target, final String[] candidates) {
        boolean foundOne = false;
        for (final String candidate : candidates) {
            if (target.contains(candidate)) {
                foundOne = true;
                break;
            }
        }
        return foundOne;
    }

    public static boolean equalsAnyIgnoreCase(final String target, final String[] candidates) {
        boolean foundOne = false;
        for (final String candidate : candidates) {
            if (target.equalsIgnoreCase(candidate)) {
                foundOne = true;
                break;
            }
        }
        return foundOne;
    }

    public static String createLastSeenText(final Context context,
                                            final long timestampSeconds,
                                            final int nowStringRes,
                                            final int xSelectStringRes) {
        // Uses seconds since the epoch, matching timestampSeconds. Integer division rounds the gap
        // down to whole minutes, so a gap under a minute, or a future timestamp, gives the "now"
        // string.
        final long now = System.currentTimeMillis() / 1000;
        final long deltaMinutes = (now - timestampSeconds) / 60;

        if (deltaMinutes <= 0) {
            return context.getString(nowStringRes);
        } else if (deltaMinutes < 60) {
            // The unit is chosen by size: 45 minutes gives "45m", 150 gives "2h", and 3000 gives
            // 3000 / 60 / 24 = "2d". Each value is passed as the format argument of
            // xSelectStringRes.
            return context.getString(xSelectStringRes, deltaMinutes + "m");
        } else if (deltaMinutes < 24 * 60) {
            return context.getString(xSelectStringRes, deltaMinutes / 60 + "h");
        } else {
            return context.getString(xSelectStringRes, deltaMinutes / 60 / 24 + "d");
        }
    }
}
