/*
 * Syncs the device's unregistered contacts with the server and sends them SMS invites, either
 * queued in bulk or one at a time through the device's own apps. updateUnregisteredUsers posts the
 * contacts to users/search in chunks and then renumbers suggested contacts; sendInviteAll waits
 * for the first such sync, picks up to a capped number of candidates and passes them to
 * sendClientSmsInvites. That method creates one CLIENT invite per user and then starts the invite
 * service once. Single invites store the conversation on a background task, then open the SMS app
 * or an app picker on the main thread. The lock, in-progress flag and one-shot latch are the only
 * state the methods share.
 */
package co.prisator.common.marcopolo.invites;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import co.prisator.common.CommonApplication;
import co.prisator.common.RestApiCall;
import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.logging.MPAppseeAnalytics;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.marcopolo.services.ContactsService;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Invite;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.models.Video;
import co.prisator.common.ui.widgets.DialogBuilder;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.MessengerInviteUtils;
import co.prisator.common.utils.PhoneUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.utils.Stopwatch;
import co.prisator.common.utils.StringUtils;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteFailureReason;
import co.prisator.hbmx.mp.InviteSource;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;
import co.prisator.hbmx.tasks.TaskResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteUtils {
    /**
     * Assigned in the static block at the end of the class, so it is set before any static method
     * here can run.
     */
    static final Logger Log;

    /**
     * Guards _unregisteredUsersQueryInProgress so that at most one sync runs at a time; a second
     * caller returns at once rather than queueing behind the first.
     */
    private static final Object _unregisteredUsersLock = new Object();
    private static boolean _unregisteredUsersQueryInProgress = false;
    /**
     * One-shot latch with a count of 1. The first sync to finish opens it, and it then stays open,
     * so later countDown calls have no effect and later waits return immediately.
     */
    private static final CountDownLatch _updateUnregisteredUsersLatch = new CountDownLatch(1);

    /**
     * The conversation's own invite text wins. A null conversation, or one with no text, falls
     * back to the default client message built from the attribution flag and the environment's
     * install URL.
     */
    public static String getInviteMessage(final Context context, final Conversation conversation,
                                    final boolean serverAttribution) {
        final String general = conversation != null ? conversation.getInviteMessage() : null;
        return general != null ? general : MessengerInviteUtils.getDefaultClientInviteMessage(context, serverAttribution, CommonApplication.getEnvironment().getInstallUrl());
    }

    /**
     * Returns every outstanding candidate, not only those invited. It first blocks on the sync
     * latch so that candidates already found to be registered are no longer in the list.
     */
    public static TaskObservable<List<User>> sendInviteAll(final InviteSource inviteSource, final String inviteVideoID) {
        return new Task<List<User>>() {
            @Override
            public List<User> access() {
                waitForUpdateUnregisteredUsers();
                // The loop below walks this list in order, so earlier entries are invited first
                // when the cap cuts the batch short.
                final List<User> allOutstandingCandidates = User.runQuery(User.getUnregisteredContactsByQualityPreparedQuery(null)).get();

                Video inviteVideo = null;
                if (inviteVideoID != null) {
                    inviteVideo = Video.queryByXid(inviteVideoID).get();
                    // The upload is awaited so that the video can be attached. If it does not
                    // reach COMPLETE, the invites still go out, only without a video.
                    TransmissionManager.getInstance().uploadVideo(inviteVideo).await();
                    if (inviteVideo.getVideoUploadState() != Video.VideoUploadState.COMPLETE) {
                        Log.warn("Invite video upload failed. Ignoring.");
                        inviteVideo = null;
                    }
                }

                final List<User> inviteBatch = new ArrayList<>();
                // Candidates with negative quality are skipped, and the loop stops once the batch
                // reaches the cap. Example: with a cap of 3 and qualities [5, -1, 2, 4, 1], the
                // batch is the 5, 2 and 4 entries.
                final int inviteCap = MPHbmx.getUserManager().getInviteTopFriendsCap();
                for (final User candidate : allOutstandingCandidates) {
                    if (candidate.getContactQuality() < 0) { continue; }
                    Log.debug("Sending client sms invite to " + candidate.getPhone());
                    inviteBatch.add(candidate);
                    if (inviteBatch.size() >= inviteCap) { break; }
                }

                if (inviteBatch.size() > 0) {
                    // URLs come from the server, and inviteVideo is null whenever no video was
                    // requested or its upload failed.
                    sendClientSmsInvites(inviteBatch, inviteSource, InviteBatch.INVITE_ALL_CLIENT, null, Invite.InviteUrlType.PROVIDED_BY_SERVER, inviteVideo);
                }

                AddressBookLogger.logAddressBook();

                // The analytics receive the full candidate list along with the number actually
                // invited.
                MPCommonAnalytics.getInstance().inviteAll(allOutstandingCandidates, inviteBatch.size(), 0, inviteSource);
                return allOutstandingCandidates;
            }
        }.submit();
    }

    /**
     * When the environment lacks SMS support, a skip event is logged for each user and nothing is
     * created. Otherwise, for each user it finds or creates the conversation, optionally creates a
     * message carrying the video, and stores a CLIENT invite while tracking the quality range. The
     * invite service starts only after the loop.
     */
    public static TaskObservable<Void> sendClientSmsInvites(final List<User> usersToInvite, final InviteSource inviteSource, final InviteBatch inviteBatch, final String inviteTextOverride, final Invite.InviteUrlType inviteUrlType, final Video inviteVideo) {
        return new Task<Void>() {
            @Override
            public Void access() {
                if (!CommonApplication.getEnvironment().isSmsSupported()) {
                    for (final User user : usersToInvite) {
                        MPCommonAnalytics.getInstance().clientInviteSkipped(user.getXID(),
                                inviteSource, inviteBatch, user.getQualityOrdinal());
                    }
                    return null;
                }

                // -1 marks "no value yet". Example: qualities [3, 1, 7] give min 1 and max 7, and
                // an empty list reports -1 for both.
                int maxQuality = -1;
                int minQuality = -1;

                for (final User user : usersToInvite) {
                    final Conversation conversation = Conversation.queryOrCreateByRecipient(user).get();
                    // Each user receives a separate message, all pointing at the same video.
                    final Message message = (inviteVideo != null) ?
                            Message.createMessage(conversation, User.currentUser(), inviteVideo,
                                    Message.HiddenState.NOT_HIDDEN).get() :
                            null;
                    // Awaited so that every invite is stored before the invite service starts
                    // below.
                    Invite.create(conversation, inviteSource, inviteBatch, Invite.InviteType.CLIENT, inviteTextOverride, inviteUrlType, message).await();

                    if (user.getContactQuality() > maxQuality) {
                        maxQuality = user.getContactQuality();
                    }
                    if (minQuality == -1 || user.getContactQuality() < minQuality) {
                        minQuality = user.getContactQuality();
                    }
                }

                // Started once for the whole batch, after every invite has been created.
                CommonApplication.getInstance().runInviteService();

                MPCommonAnalytics.getInstance().batchInviteSend(inviteSource, inviteBatch,
                        usersToInvite.size(), minQuality, maxQuality);

                return null;
            }
        }.submit();
    }

    /**
     * Logs one group-send event per user and then delegates with server-provided URLs and no
     * video. The override text comes before the source here, but after the batch in
     * sendClientSmsInvites.
     */
    public static TaskObservable<Void> sendClientSmsToUnregistered(List<User> usersToInvite,
                                                                   String inviteTextOverride, InviteSource inviteSource,
                                                                   final InviteBatch inviteBatch) {
        // Appsee analytics
        MPAppseeAnalytics.track("GROUP INVITE SEND");
        // One event per invitee, so 3 users produce 3 groupInviteSend events.
        for (int i=0; i<usersToInvite.size(); i++) {
            MPCommonAnalytics.getInstance().groupInviteSend();
        }

        // Launch sendClientSmsInvites
        return sendClientSmsInvites(
                usersToInvite,
                inviteSource,
                inviteBatch,
                inviteTextOverride,
                Invite.InviteUrlType.PROVIDED_BY_SERVER,
                null);
    }

    /**
     * The background part creates the invite conversation and stamps both the conversation and the
     * user with the same time. The result is handled on the main thread because the next step
     * starts UI from activity: the SMS app when the device has telephony, the app picker
     * otherwise.
     */
    public static TaskObservable<Conversation> sendInviteSingle(final Activity activity, final User user, final InviteSource inviteSource, final InviteBatch inviteBatch, final Message inviteMessage, final boolean isReinvite) {
        return new Task<Conversation>() {
            @Override
            public Conversation access() {
                final Conversation conversation = Conversation.createForInvitedUser(user, Invite.InviteType.CLIENT, inviteSource, inviteBatch, inviteMessage).get();
                // One timestamp serves both records. The user's value is whole seconds, so 12345
                // ms becomes 12 s.
                long nowMs = System.currentTimeMillis();
                conversation.setModifiedAtMs(nowMs);
                conversation.update().await();
                user.setInviteSentAtSec(nowMs/1000);
                user.update().await();
                return conversation;
            }
        }.submit().completeOnMain(new TaskResult<Conversation>() {
            @Override
            public void onResult(Conversation result) {
                // Server attribution is used only when no custom invite message was supplied.
                boolean serverAttribution = (inviteMessage == null);
                if (PhoneUtils.supportsTelephony(activity)) {
                    sendViaClientSmsApp(activity, user, result, inviteSource, inviteBatch, serverAttribution);
                } else {
                    sendViaAppPicker(activity, user, result, inviteSource, inviteBatch, serverAttribution, isReinvite);
                }
            }
        });
    }

    /**
     * Has no UI. It stores the invite, starts the invite service, then stamps the times.
     * highPriority can only set the conversation's flag; passing false leaves any existing flag as
     * it is.
     */
    public static TaskObservable<Conversation> sendInviteSingleImmediate(final User user,
                                                                         final InviteSource inviteSource,
                                                                         final InviteBatch inviteBatch,
                                                                         final Message inviteMessage,
                                                                         final boolean highPriority) {
        return new Task<Conversation>() {
            @Override
            public Conversation access() {
                final Conversation conversation = Conversation.queryOrCreateByRecipient(user).get();

                Invite.create(conversation, inviteSource, inviteBatch, Invite.InviteType.CLIENT,
                        null, Invite.InviteUrlType.PROVIDED_BY_SERVER, inviteMessage).await();

                // Runs only after the invite has been awaited, so the service can find it.
                CommonApplication.getInstance().runInviteService();

                if (highPriority) {
                    conversation.setHighPriorityInvite(true);
                }
                long nowMs = System.currentTimeMillis();
                conversation.setModifiedAtMs(nowMs);
                conversation.update().await();
                user.setInviteSentAtSec(nowMs/1000);
                user.update().await();
                return conversation;
            }
        }.submit();
    }


    /**
     * Server-side default text, read from string resources.
     */
    public static String getDefaultServerInviteMessage(final Context context) {
        return context.getString(R.string.invite_default_server_invite_message);
    }

    /**
     * With no XID it only shows the no-connectivity alert and logs no analytics. Otherwise it logs
     * the send and hands the text to the picker, whose callback logs success with the chosen app,
     * or cancellation.
     */
    static void sendViaAppPicker(final Activity activity, final User user, Conversation conversation, final InviteSource inviteSource, final InviteBatch inviteBatch, final boolean serverAttribution, final boolean isReinvite) {
        if (user.getXID() == null) {
            DialogBuilder.showAlert(
                    activity.getString(R.string.invites_no_connectivity_title),
                    activity.getString(R.string.invites_no_connectivity_message)
            );
        } else {
            MPCommonAnalytics.getInstance().clientInviteSend(user.getXID(), inviteSource, inviteBatch, serverAttribution, user.getQualityOrdinal());
            final String inviteMessage = getInviteMessage(activity, conversation, serverAttribution);
            MessengerInviteUtils.sendInviteViaAppPicker(conversation, inviteMessage, activity, isReinvite, new MessengerInviteUtils.AppPickerCallback() {
                @Override
                public void onSuccess(String targetApp, boolean showImages) {
                    MPCommonAnalytics.getInstance().clientInviteSuccess(user.getXID(), inviteSource, inviteBatch, targetApp, user.getQualityOrdinal());
                }

                @Override
                public void onCancel() {
                    MPCommonAnalytics.getInstance().clientInviteFailed(user.getXID(), inviteSource, inviteBatch, InviteFailureReason.APP_PICKER_CANCELED, null, user.getQualityOrdinal());
                }
            });
        }
    }

    /**
     * With no XID it shows the same alert and logs a failure. Otherwise it opens the user's SMS
     * app through a SENDTO intent addressed to the contact's phone, with the invite text
     * prefilled.
     */
    public static void sendViaClientSmsApp(final Activity activity, final User user, final Conversation conversation, final InviteSource inviteSource, final InviteBatch inviteBatch, final boolean serverAttribution) {
        if (user.getXID() == null) {
            DialogBuilder.showAlert(
                    activity.getString(R.string.invites_no_connectivity_title),
                    activity.getString(R.string.invites_no_connectivity_message)
            );
            MPCommonAnalytics.getInstance().clientInviteFailed(user.getXID(), inviteSource, inviteBatch, InviteFailureReason.SMS_CANCELED, "Couldn't post conversation", user.getQualityOrdinal());
        } else {
            MPCommonAnalytics.getInstance().clientInviteSend(user.getXID(), inviteSource, inviteBatch, serverAttribution, user.getQualityOrdinal());
            final String message = getInviteMessage(activity, conversation, serverAttribution);
            final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.setType("vnd.android-dir/mms-sms");
            // The recipient goes in an sms: URI, and the message body travels in the sms_body
            // extra.
            sendIntent.setData(Uri.parse("sms:" + user.getPhone()));
            sendIntent.putExtra("sms_body", message );
            activity.startActivity(sendIntent);
            // Logged as soon as the SMS app is launched; whether the user actually sends the
            // message is not known here.
            MPCommonAnalytics.getInstance().clientInviteSuccess(user.getXID(), inviteSource, inviteBatch, null, user.getQualityOrdinal());
        }
    }

    /**
     * Warns that the listed users are not registered and logs the alert being shown. OK sends SMS
     * invites to all of them with GROUP_ADD as the source, and cancel only logs the cancellation.
     */
    public static Dialog showAddToGroupInviteDialog(final Activity activity,
                                       final Conversation conversation,
                                       final List<User> users) {
        // Appsee analytics
        MPAppseeAnalytics.track("GROUP INVITE ALERT SHOW");
        MPCommonAnalytics.getInstance().groupInviteAlertShow("add-people");

        String names = StringUtils.buildNameList(users, 2);
        // One user gives " isn't", and two or more give " aren't".
        String nameSuffix = users.size() > 1 ? " aren't" : " isn't";
        Dialog dialog = DialogBuilder.showAlert(
                activity,
                activity.getString(R.string.conversation_just_so_you_know),
                activity.getString(R.string.conversation_group_add_unregistered, names + nameSuffix, CommonApplication.getEnvironment().getAppName()),
                activity.getString(R.string.ok_all_caps),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Appsee analytics
                        MPAppseeAnalytics.track("GROUP INVITE ALERT OK");
                        MPCommonAnalytics.getInstance().groupInviteAlertOK();

                        // Run the SMS task
                        final String inviteMessage = activity.getString(R.string.messenger_invite_utils_invite_unregistered_added_to_group_message, conversation.getUsers().size());
                        // This message receives the full conversation user count, whereas the
                        // create-group flow passes the count minus one.
                        InviteUtils.sendClientSmsToUnregistered(
                                users,
                                inviteMessage,
                                InviteSource.GROUP_ADD,
                                InviteBatch.GROUP_CLIENT);
                    }
                },
                null,
                null,
                null,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Appsee analytics
                        MPAppseeAnalytics.track("GROUP INVITE ALERT CANCEL");
                        MPCommonAnalytics.getInstance().groupInviteAlertCancel();
                    }
                });
        // Cancelable, so a back press or an outside tap fires the cancel listener and not the OK
        // path.
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Same flow as the add-to-group dialog, but uses GROUP_CREATE, the group-created wording and a
     * different count in the message.
     */
    public static Dialog showCreateGroupInviteDialog(final Activity activity,
                                        final Conversation conversation,
                                        final List<User> users) {
        // Appsee analytics
        MPAppseeAnalytics.track("GROUP INVITE ALERT SHOW");
        MPCommonAnalytics.getInstance().groupInviteAlertShow("create-group");

        String names = StringUtils.buildNameList(users, 2);
        String nameSuffix = users.size() > 1 ? " aren't" : " isn't";
        Dialog dialog = DialogBuilder.showAlert(
                activity,
                activity.getString(R.string.conversation_just_so_you_know),
                activity.getString(R.string.conversation_group_add_unregistered, names + nameSuffix, CommonApplication.getEnvironment().getAppName()),
                activity.getString(R.string.ok_all_caps),
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Appsee analytics
                        MPAppseeAnalytics.track("GROUP INVITE ALERT OK");
                        MPCommonAnalytics.getInstance().groupInviteAlertOK();

                        // Run the SMS task
                        final String inviteMessage = activity.getString(R.string.messenger_invite_utils_invite_unregistered_group_created_message, conversation.getUsers().size() - 1);
                        // The message count is the conversation's users minus one; for example, 4
                        // users give 3.
                        InviteUtils.sendClientSmsToUnregistered(
                                users,
                                inviteMessage,
                                InviteSource.GROUP_CREATE,
                                InviteBatch.GROUP_CLIENT);
                    }
                },
                null,
                null,
                null,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Appsee analytics
                        MPAppseeAnalytics.track("GROUP INVITE ALERT CANCEL");
                        MPCommonAnalytics.getInstance().groupInviteAlertCancel();
                    }
                });
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Must run off the main thread. It does nothing unless the export-terms preference is true.
     * Once it passes that check, it either returns because a sync is already running, or it runs
     * the sync, marks the search completed on success, and finally clears the flag and opens the
     * latch.
     */
    public static void updateUnregisteredUsers() {
        DevUtils.AssertNotMainThread();
        if (Preferences.getInstance().getBoolean("ACCEPTED_EXPORT_CONTACTS_TERMS")) {
            // Check and set happen under one lock, so two threads cannot both start a sync.
            synchronized (_unregisteredUsersLock) {
                if (_unregisteredUsersQueryInProgress) {
                    return;
                } else {
                    _unregisteredUsersQueryInProgress = true;
                }
            }

            // The network sync runs outside the lock, so concurrent callers are not blocked while
            // it runs.
            try {
                if (syncUnregisteredUsersWithServer()) {
                    Preferences.getInstance().setBoolean("USER_SEARCH_COMPLETED", true);
                } else {
                    Log.debug("syncUnregisteredUsersWithServer failed!");
                }
            } finally {
                synchronized (_unregisteredUsersLock) {
                    _unregisteredUsersQueryInProgress = false;
                }

                // Reached after both a successful and a failed sync, so waiters are released either
                // way.
                _updateUnregisteredUsersLatch.countDown();
            }
        }
    }

    /**
     * Wraps the sync in a Task so that callers on the main thread still satisfy the
     * not-main-thread assertion.
     */
    public static void updateUnregisteredUsersInBackground() {
        new Task<Void>() {
            @Override
            public Void access() {
                updateUnregisteredUsers();
                return null;
            }
        }.submit();
    }

    /**
     * Skips the wait once USER_SEARCH_COMPLETED is set. Otherwise it blocks until the latch opens;
     * if interrupted, it logs and returns without waiting further.
     */
    public static void waitForUpdateUnregisteredUsers() {
        // If the user search has already completed, don't block on it.
        if (Preferences.getInstance().getBoolean("USER_SEARCH_COMPLETED")) {
            Log.debug("User search already completed, aborting wait!");
        } else {
            try {
                _updateUnregisteredUsersLatch.await();
            } catch (final InterruptedException e) {
                Log.trace("_updateUnregisteredUsersLatch.await() interrupted");
            }
        }
    }

    /**
     * Posts the unregistered candidates to users/search in chunks and upserts every returned
     * member that has both phone and is_registered. It then numbers the suggested contacts from 1.
     * A connection error stops it at once; a JSON error is logged and the next chunk still runs.
     */
    private static boolean syncUnregisteredUsersWithServer() {
        boolean updated = false;

        // Wait for contacts to be loaded before updating.
        ContactsService.waitForContacts();

        Stopwatch.start("UPDATE_UNREGISTERED_USERS");
        final List<User> allOutstandingCandidates = User.runQuery(User.getUnregisteredContactsByQualityPreparedQuery(null)).get();
        // Example: 1203 candidates are sent in chunks of 500, 500 and 203, with offset moving 0 →
        // 500 → 1000 → 1203.
        int offset = 0;
        // Query the server in batches of at most 500 contacts
        while (offset < allOutstandingCandidates.size()) {
            final JSONArray queries = new JSONArray();
            int i = 0;
            while (offset < allOutstandingCandidates.size() && i < 500) {
                final User candidate = allOutstandingCandidates.get(offset);
                offset += 1;
                queries.put(candidate.getMemberAsJson(true));
                i += 1;
            }

            final RestApiCall restApiCall = new RestApiCall(RestApiCall.Method.POST, "users/search");
            restApiCall.addBodyParam("query", queries);
            restApiCall.addBodyParam("include_unregistered", true);
            Stopwatch.log("UPDATE_UNREGISTERED_USERS", "query prepared");

            final RestApiCall.Response response = restApiCall.executeSynchronous();
            // Chunks already applied stay stored, but the quality ordinals below are not
            // reassigned on this path.
            if (response.getConnectionErrorCode() != ConnectionErrorCode.SUCCESS) {
                return false;
            }

            Stopwatch.log("UPDATE_UNREGISTERED_USERS", "query complete");
            try {
                final JSONObject responseBody = response.bodyAsJSONObject();
                if (responseBody.has("results")) {
                    final JSONArray results = responseBody.getJSONArray("results");
                    for (int k = 0; k < results.length(); k++) {
                        JSONObject memberJson = results.getJSONObject(k);
                        // Result entries missing either key are skipped.
                        if (memberJson.has("phone") && memberJson.has("is_registered")) {
                            User.queryOrCreateBySyncPayload(memberJson.getString("phone"), memberJson).await();
                        }
                    }
                }
            } catch (JSONException e) {
                Log.warn("Failed to update result members", e);
            }
            Stopwatch.log("UPDATE_UNREGISTERED_USERS", "query parsed");
        }

        Stopwatch.log("UPDATE_UNREGISTERED_USERS", "done updating unregistered contacts");

        // Assign quality ordinals to the suggested contacts in order.
        int quality = 1;
        // Ordinals follow the query's order: the first suggested contact gets 1, the second gets
        // 2, and so on. Each update is awaited.
        final List<User> topUsers = User.runQuery(User.getSuggestedContactsPreparedQuery()).get();
        for (final User topUser : topUsers) {
            topUser.setQualityOrdinal(quality);
            quality++;
            topUser.update().await();
        }

        Stopwatch.log("UPDATE_UNREGISTERED_USERS", "done updating quality ordinals");
        Stopwatch.stop("UPDATE_UNREGISTERED_USERS");
        updated = true;
        return updated;
    }

    static  {
        // Runs once when the class is initialized.
        Log = LoggerFactory.getLogger(InviteUtils.class);
    }
}
