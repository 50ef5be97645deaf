package co.prisator.common.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import co.prisator.common.CommonApplication;
import co.prisator.common.R;
import co.prisator.common.models.Conversation;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.ui.widgets.MessengerAppPicker;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.mp.ShareLinkResponse;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends invite text through other apps: the messenger app picker (apps that take a text
 * ACTION_SEND, in MessengerAppCategories order) for an invite to a person or for the app's share
 * link, and ready-made ACTION_SEND intents aimed at single messengers.
 */
public class MessengerInviteUtils {
    private static final Logger Log = LoggerFactory.getLogger(MessengerInviteUtils.class);

    static final String FACEBOOK_MESSENGER_PACKAGE = "com.facebook.orca";
    static final String WHATSAPP_PACKAGE = "com.whatsapp";
    static final String GMAIL_PACKAGE = "com.google.android.gm";
    static final String HANGOUTS_PACKAGE = "com.google.android.talk";
    static final String KIK_PACKAGE = "kik.android";

    /**
     * Told how the picker ended: onSuccess with the chosen app's package once the app was opened
     * with the text, onCancel when no app was chosen or nothing could be sent.
     */
    public interface AppPickerCallback {
        void onSuccess(String targetApp, boolean withImages);

        void onCancel();
    }

    /**
     * With server attribution the server knows who invited whom, so the text says a video waits;
     * without it the text is a plain invitation. Both end with the install URL.
     */
    public static String getDefaultClientInviteMessage(Context context, boolean serverAttribution, String installUrl) {
        String appName = CommonApplication.getEnvironment().getAppName();
        int messageId = serverAttribution
                ? R.string.messenger_invite_utils_default_invite_message_attributed
                : R.string.messenger_invite_utils_default_invite_message;
        return context.getString(messageId, appName, installUrl);
    }

    /**
     * Shows the picker for an invite to the conversation's person (or people), then opens the
     * chosen app with the message.
     */
    public static void sendInviteViaAppPicker(Conversation conversation, final String message, final Activity activity, boolean isReinvite, final AppPickerCallback callback) {
        MessengerAppPicker picker = new MessengerAppPicker(activity, MessageType.TEXT, new MessengerAppPicker.MessengerPickerCallback() {
            @Override
            public void messengerPicked(ResolveInfo resolveInfo) {
                sendTextToApp(activity, resolveInfo, message, callback);
            }

            @Override
            public void pickerCanceled() {
                callback.onCancel();
            }
        });
        String name = conversation != null ? conversation.buildFullTitle(activity, false) : null;
        if (name == null) {
            picker.setPrompt(activity.getString(R.string.messenger_invite_utils_invite_prompt_general));
        } else {
            picker.setPrompt(activity.getString(isReinvite
                                                        ? R.string.messenger_invite_utils_reinvite_prompt
                                                        : R.string.messenger_invite_utils_invite_prompt, name));
        }
        picker.show();
    }

    /**
     * Shows the picker; once an app is chosen, asks the server for a share link for that channel
     * (the app's name in lower case, as the add-friends messengers do) and opens the app with the
     * link's message. A failed request shows the share error and counts as a cancel.
     */
    public static void sendShareLinkViaAppPicker(final Activity activity, final InviteSource source, final AppPickerCallback callback) {
        MessengerAppPicker picker = new MessengerAppPicker(activity, MessageType.TEXT, new MessengerAppPicker.MessengerPickerCallback() {
            @Override
            public void messengerPicked(final ResolveInfo resolveInfo) {
                final String channel = resolveInfo.loadLabel(activity.getPackageManager()).toString().toLowerCase(Locale.ENGLISH);
                final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.one_moment), true);
                new Task<ShareLinkResponse>("create share link") {
                    @Override
                    public ShareLinkResponse access() {
                        return ApplicationIntf.getRestApi().createShareLink(source, channel);
                    }
                }.submit().completeOnMain(new TaskResult<ShareLinkResponse>() {
                    @Override
                    public void onResult(ShareLinkResponse response) {
                        progress.dismiss();
                        if (activity.isFinishing()) {
                            callback.onCancel();
                            return;
                        }
                        // Only a null status is a success, as in MessengerView.
                        if (response == null || response.getStatus() != null) {
                            DialogBuilder.showAlert(activity.getString(R.string.add_contacts_invite_share_error_title),
                                                    activity.getString(R.string.add_contacts_invite_share_error_msg));
                            callback.onCancel();
                        } else {
                            ApplicationIntf.getAnalytics().clientPhonelessSend(response.getShareID(), source, channel);
                            sendTextToApp(activity, resolveInfo, response.getMessage(), callback);
                        }
                    }
                });
            }

            @Override
            public void pickerCanceled() {
                callback.onCancel();
            }
        });
        picker.setPrompt(activity.getString(R.string.messenger_invite_utils_share_prompt));
        picker.show();
    }

    /**
     * Opens the picked activity with the text. Only text is sent, so withImages is false.
     */
    static void sendTextToApp(Activity activity, ResolveInfo resolveInfo, String text, AppPickerCallback callback) {
        Intent intent = buildTextIntent(text);
        intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        activity.startActivity(intent);
        callback.onSuccess(resolveInfo.activityInfo.packageName, false);
    }

    public static Intent getFbmInviteIntent(String message) {
        return buildTextIntent(message).setPackage(FACEBOOK_MESSENGER_PACKAGE);
    }

    public static Intent getWhatsAppInviteIntent(String message) {
        return buildTextIntent(message).setPackage(WHATSAPP_PACKAGE);
    }

    public static Intent getGmailInviteIntent(String message) {
        return buildTextIntent(message).setPackage(GMAIL_PACKAGE);
    }

    public static Intent getHangoutsInviteIntent(String message) {
        return buildTextIntent(message).setPackage(HANGOUTS_PACKAGE);
    }

    public static Intent getKikInviteIntent(String message) {
        return buildTextIntent(message).setPackage(KIK_PACKAGE);
    }

    /**
     * The first activity that handles the intent, or null when no installed app does.
     */
    public static ResolveInfo getMessengerAppInfo(Context context, Intent intent) {
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, 0);
        return (matches == null || matches.isEmpty()) ? null : matches.get(0);
    }

    private static Intent buildTextIntent(String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(MessageType.TEXT._mimeType);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }
}
