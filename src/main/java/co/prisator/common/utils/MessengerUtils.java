/*
 * Launches other apps through intents: the Play Store page for a package, Kik with a card link
 * carrying the API host and a video's XID, and the media scanner for a new file. If Kik cannot be
 * launched, its Play Store page is opened instead. Logging goes through MessengerAppPicker's
 * logger.
 */
package co.prisator.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.prisator.common.CommonApplication;
import co.prisator.common.ModelLibrary;
import co.prisator.common.models.Video;
import co.prisator.common.ui.widgets.MessengerAppPicker;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class MessengerUtils {

    public static void openPlayStore(Context context, String id) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MessengerAppPicker.Log.warn("Unable to launch play store", e);
        }
    }

    public static boolean sendVideoToKik(Context context, Video video) {
        ModelLibrary.getInstance();
        // Stays empty if the API URL cannot be parsed, and the card is still sent with that empty
        // host.
        String hostname = "";
        try {
            hostname = new URL(CommonApplication.getEnvironment().getApiUrl()).getHost();
        } catch (MalformedURLException e) {
            MessengerAppPicker.Log.warn("Error parsing API URL");
        }
        // With host h and XID x this gives {hostname:'h',video_id:'x'}, which is URI-encoded and
        // appended after '#' as the card URL's fragment.
        String cardContent = "{hostname:'" + hostname + "',video_id:'" + video.getXID() + "'}";

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(CommonApplication.getEnvironment().getKikCardURL() + "#" + Uri.encode(cardContent));
            intent.setData(uri);
            context.startActivity(intent);
            MessengerAppPicker.Log.debug("Sent video: " + video.getXID() + " to Kik with hostname: " + hostname);
        } catch (ActivityNotFoundException e) {
            MessengerAppPicker.Log.warn("Failed to start messenger", e);
            openPlayStore(context, "kik.android");
            // false means no activity could handle the card link; the Kik Play Store page was
            // opened instead.
            return false;
        }
        return true;
    }

    public static void updateMediaLibrary(Context context, File file) {
        // Asks the media scanner to index the file so that gallery and music apps can list it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }
}
