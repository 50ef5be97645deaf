/*
 * Maps package-name substrings to sort priorities for the messenger picker; -1 marks apps to leave
 * out. Every other value is its group's base plus size() at the moment of insertion, so later
 * entries in a group rank lower. For example, "gosms" goes in after the 11 excluded keys and gets
 * 111, and "handcent" gets 112. Lower values sort first.
 */
package co.prisator.common.ui.widgets;

import java.util.HashMap;

final class MessengerAppCategories extends HashMap<String, Integer> {

    MessengerAppCategories() {
        super();
        // excluded apps
        put("bluetooth", -1);
        put("dropbox", -1);
        put("lastpass", -1);
        put("flipboard", -1);
        put("zxing", -1);
        put("superbeam", -1);
        put("wifi", -1);
        put("translate", -1);
        put("paypal", -1);
        put("google.android.keep", -1);
        put("com.google.android.apps.docs", -1); // Google Drive

        // SMS
        put("gosms", size() + 100);
        put("handcent", size() + 100);
        put(".vzmsgs", size() + 100); // verizon messages
        put(".mms", size() + 100);
        put(".sms", size() + 100);

        // messengers
        put("whatsapp", size() + 200);
        put("kik", size() + 200);
        put(".sgiggle.", size() + 200); // Tango
        put(".naver.line.", size() + 200); // Line
        put("viber", size() + 200);
        put("kakao", size() + 200);
        put("facebook.orca", size() + 200); // Facebook Messenger


        // stuff that can Share
        put("avocado", size() + 200);
        put("skype", size() + 200);
        put("talk", size() + 200); // go talk, hangouts
        put("hipchat", size() + 200);

        // Email/Gmail
        put("android.gm", size() + 300);
        put("mail", size() + 300);

        // whatever is left over
        put("facebook.katana", size() + 400); // Facebook
        put("twitter", size() + 400);
        put(".plus", size() + 400); // Google+

        put("friendstream", size() + 400);
        put(".notes", size() + 600);
    }
}
