/*
 * Turns the app's push broadcasts into Android status bar notifications. onReceive drops intents
 * whose APP_FLAVOR extra is missing or differs from the build flavor, and those that
 * TopActivityNotification shows as an in-app banner. It then resolves the push parameters
 * asynchronously and branches on the action. New-video pushes rebuild one aggregate notification
 * from the unviewed-message query; other actions get a notification of their own, keyed by message
 * XID. The aggregate path shares three fixed ids: AGGREGATE_NOTIFICATION_ID for the summary,
 * NEW_NOTIFICATION_SINGLE_ID for a per-video notification, and CANCEL_NOTIFICATION_ALARM_ID for a
 * broadcast alarm sent to CancelNotificationReceiver 20 seconds later.
 */
package co.prisator.common.marcopolo.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import co.prisator.common.CommonApplication;
import co.prisator.common.hbmx.TransmissionManager;
import co.prisator.common.logging.Analytics;
import co.prisator.common.marcopolo.MPCommonApplication;
import co.prisator.common.marcopolo.R;
import co.prisator.common.marcopolo.push.PushManager;
import co.prisator.common.marcopolo.services.CancelNotificationReceiver;
import co.prisator.common.marcopolo.ui.screens.home.HomeActivity;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.utils.ActivityUtils;
import co.prisator.hbmx.mp.ReceiveScenario;
import co.prisator.hbmx.tasks.TaskResult;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusBarNotification extends BroadcastReceiver {
    static final Logger Log = LoggerFactory.getLogger(StatusBarNotification.class);
    /**
     * Computed once when the class loads, so these ids stay the same for the life of the process.
     * Later rebuilds therefore replace the same notifications and PendingIntents instead of adding
     * new ones.
     */
    public static final int NEW_NOTIFICATION_SINGLE_ID = ActivityUtils.generateViewId() + 9234;
    private static final int AGGREGATE_NOTIFICATION_ID = ActivityUtils.generateViewId() + 7234;
    private static final int CANCEL_NOTIFICATION_ALARM_ID = ActivityUtils.generateViewId();

    /**
     * Uses the XID hash, the same id getNotificationId gives a message, to remove that message's
     * notification. It then refreshes the aggregate with a null alert, so the summary and badge
     * count are rebuilt silently: no ticker, no sound and no extra single-video notification.
     */
    public static void cancel(Message message) {
        Context appContext = CommonApplication.getInstance().getApplicationContext();
        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(message.getXID().hashCode());
        updateAggregateNewVideoNotification(appContext, null);
    }

    /**
     * Removes every notification this app has posted, the aggregate included. It leaves the badge
     * count as it was.
     */
    public static void cancelAll() {
        Context appContext = CommonApplication.getInstance().getApplicationContext();
        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        String intentFlavor = intent.getStringExtra("APP_FLAVOR");
        // A missing flavor extra is treated like a foreign one and ignored, so only broadcasts
        // tagged for this build flavor are handled.
        if (null == intentFlavor || !intentFlavor.equals(CommonApplication.getEnvironment().getBuildFlavor())) {
            return;
        }

        // A broadcast can start the process with no activity having run, so application state is
        // set up before anything reads it.
        CommonApplication.getInstance().initialize();

        final String action = intent.getAction();

        Log.trace("Received: " + action);

        // Foreground, non-recording broadcasts of the three banner actions are shown by
        // TopActivityNotification's receiver. Posting them here as well would show the same push
        // twice.
        if (TopActivityNotification.isInAppNotification(intent)) {
            return;
        }

        try {

            PushManager.getPushParams(intent, intent.getStringExtra("cid"))
                       .completeOnMain(new TaskResult<PushManager.PushParams>() {
                           @Override
                           public void onResult(PushManager.PushParams p) {
                               Log.trace("creating intent for: " + action);
                               // For a new video the message is marked as notified, then the whole
                               // aggregate is rebuilt. Passing the alert text lets that rebuild
                               // add ticker, sound and the single-video notification.
                               if (action.equals(".NEW_VIDEO")) {
                                   TransmissionManager.getInstance().userNotified(p.message, ReceiveScenario.NOTIFICATION);
                                   Log.debug("Called userNotified (NOTIFICATION) for message: " + p.message.getXID());
                                   String alertMessage = intent.getStringExtra("alert");
                                   updateAggregateNewVideoNotification(context, alertMessage);
                               }
                               else { // For the "normal" notifications that go away as soon as you see
                                   // Lets not fire a notification if we're looking at that conversation
                                   if (action.equals(".VIDEO_WATCHED")) {
                                       // A watched-video notice is dropped when HomeActivity is in
                                       // front and already showing that conversation. Any other
                                       // current activity, or a null conversation, lets it
                                       // through.
                                       MPCommonApplication mpService = (MPCommonApplication) MPCommonApplication.getInstance();
                                       Activity currentActivity = mpService.getCurrentActivity();
                                       if (currentActivity instanceof HomeActivity) {
                                           HomeActivity homeActivity = (HomeActivity) currentActivity;
                                           if ((p.conversation != null) && homeActivity.isViewingConversation(p.conversation)) {
                                               return;
                                           }
                                       }
                                   }
                                   // This branch never carries .NEW_VIDEO, so the guards in
                                   // getNotificationId and buildNotification that throw for that
                                   // action do not fire here.
                                   int notificationId = getNotificationId(action, p);
                                   Notification notification = buildNotification(intent, context, action, p, notificationId);
                                   // buildNotification returns null when the alert extra is
                                   // missing or blank; then nothing is posted and no analytics
                                   // event is sent.
                                   if (notification != null) {
                                       fireNotification(context, notificationId, notification);
                                       if (action.equals(".REPEAT_INVITE")) {
                                           Analytics.getInstance().repeatInvitePush();
                                       }
                                   }
                               }
                           }
                       });
        }
        catch (Throwable t) {
            Log.error("Failed to handle status bar notification gracefully.  Swallowing the exception: " + t.getMessage(),
                      t);
        }
    }

    /**
     * If posting throws SecurityException, the defaults are reset to sound and lights only,
     * dropping vibration, which needs the VIBRATE permission, and the post is retried once. A
     * second failure is not caught here and reaches the caller.
     */
    public static void fireNotification(Context context, final int notificationId, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            notificationManager.notify(notificationId, notification);
        }
        catch (SecurityException ex) {
            Log.error("failed to send due to security", ex);
            notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
            notificationManager.notify(notificationId, notification);
        }
    }

    private static void addNotificationSound(NotificationCompat.Builder builder, Context context, final String action) {
        Uri soundUri = null;
        // The starting defaults are vibration plus lights. When no branch below sets a sound URI,
        // setSound(null) leaves the notification silent, because DEFAULT_SOUND is never in these
        // defaults.
        int defaultVibrate = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;

        // While recording or for a watched video, only use the lights
        CommonApplication appInstance = CommonApplication.getInstance();
        // Recording takes priority over the action: even a new video gets only lights while the
        // app is recording.
        if ((appInstance.isRecording()) || (action.equals(".VIDEO_WATCHED"))) {
            defaultVibrate = Notification.DEFAULT_LIGHTS;
        }
        else if (action.equals(".NEW_VIDEO")) {
            // Only new videos get the bundled raw sound, addressed through an android.resource URI
            // built from the package name and the resource id.
            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.happy_5);
        }

        builder.setDefaults(defaultVibrate).setSound(soundUri);
    }

    /**
     * Gives notifications built outside the aggregate their id. A message's XID hash maps repeat
     * pushes for that message onto one notification, which cancel(Message) can later remove.
     */
    static int getNotificationId(final String action, PushManager.PushParams p) {
        int notificationId;
        if (action.equals(".NEW_VIDEO")) {
            throw new InvalidParameterException("Calling build notification when you should be updating the " +
                                                "aggregate notification");
        }
        if (p.message != null) {
            notificationId = p.message.getXID().hashCode();
        }
        else {
            // Without a message each notification gets a random id, so these stack up side by side
            // and cannot be removed through cancel(Message).
            notificationId = new Random().nextInt() + 8234;
        }
        return notificationId;
    }

    public static void updateAggregateNewVideoNotification(final Context context, final String alert) {
        // The query result arrives on the main thread. The notification is rebuilt from it and the
        // badge is set to its size, which can be zero.
        Message.queryUnviewedMessagesForNotifications().completeOnMain(new TaskResult<List<Message>>() {
            @Override
            public void onResult(List<Message> messages) {
                updateNotificationForUnreadMessages(messages, context, alert);
                CommonApplication.getInstance().setBadgeCount(messages.size());
            }
        });
    }

    /**
     * Chooses one of three shapes by list size and alert. Zero messages cancels the aggregate.
     * Exactly one message with an alert posts a plain notification that shows the alert. Anything
     * else builds a summary. For example, one message refreshed through cancel (alert null) still
     * takes the summary branch and shows the singular text. Any throwable is logged and swallowed,
     * so a failed rebuild leaves the previous notification in place.
     */
    static void updateNotificationForUnreadMessages(List<Message> unreadMessages, Context context, String alert) {
        try {
            if (unreadMessages.size() == 0) {
                // nothing unread any more, so remove the aggregate notification
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(AGGREGATE_NOTIFICATION_ID);
            }
            else if (unreadMessages.size() == 1 && (alert != null)) {
                Message messageToDisplay = unreadMessages.get(0);
                if (messageToDisplay != null) {
                    Notification oneMessageNotification =
                            buildSingleNewVideoNotification(context,
                                                            alert,
                                                            ".NEW_VIDEO",
                                                            AGGREGATE_NOTIFICATION_ID,
                                                            messageToDisplay);
                    // The single-message notification is posted under the aggregate id, so a later
                    // rebuild or cancel replaces it like any summary.
                    fireNotification(context, AGGREGATE_NOTIFICATION_ID, oneMessageNotification);
                }
            }
            else { // more than 1 video in our status bar.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

                // The last element of the list is the message this branch names in the title and
                // opens on tap. The short-lived single-video notification below shows it too.
                Message firstUnreadMessage = unreadMessages.get(unreadMessages.size() - 1);
                User sender = firstUnreadMessage.getCreator();
                Conversation conversation = firstUnreadMessage.getConversation();
                // A missing conversation is only logged; getSenderName and getTriggerIntent both
                // accept null, and the tap then opens the home screen.
                if (conversation == null) {
                    Log.info("No conversation found for the first unread message.  Details...");
                    Log.info("messageID=" + firstUnreadMessage.getXID());
                    Log.info("alert=" + alert);
                    Log.info("unreadMessages size=" + unreadMessages.size());
                    Log.info("sender=" + sender.getXID());
                    Log.info("conversationID=" + firstUnreadMessage.getConversationID());
                }
                String title;
                // Text messages name the sender by short name; videos pass true to getSenderName,
                // which picks the full name.
                if (firstUnreadMessage.getText() != null) {
                    title = context.getString(R.string.notification_new_message_title, getSenderName(conversation, sender, false));
                }
                else {
                    title = context.getString(R.string.notification_new_video_title, getSenderName(conversation, sender, true));
                }

                // Counts rely on User equality, so one sender appears once only if its User
                // objects compare equal.
                Map<User, Integer> groupedUsers = getGroupedUsers(unreadMessages);

                String content;

                if (groupedUsers.size() == 1) { // All of the messages are from the same sender
                    // With one sender the single count equals the list size. For example, three
                    // messages from one person give videoCount 3 and the plural text with 3.
                    int videoCount = groupedUsers.values().toArray(new Integer[]{})[0];
                    if (videoCount == 1) { // Singular
                        content = context.getString(R.string.notification_new_video_msg, CommonApplication.getEnvironment()
                                                                                                          .getAppTitle());
                    }
                    else { // we expect 2 or more.
                        content = context.getString(R.string.notification_new_videos_msg,
                                                    videoCount,
                                                    CommonApplication.getEnvironment().getAppTitle());
                    }
                }
                else { // more than 1 sender
                    // With several senders the app title replaces the sender-based title, and the
                    // text carries totals. For example, five messages from two people are
                    // formatted with 5 and 2.
                    title = CommonApplication.getEnvironment().getAppTitle();

                    content = context.getString(R.string.notification_new_videos_multiple_senders,
                                                unreadMessages.size(),
                                                groupedUsers.size());

                    // Make the multiple-senders notification expandable, one line per sender.
                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    inboxStyle.setBigContentTitle(CommonApplication.getEnvironment().getAppTitle());
                    // One inbox line per sender, in HashMap iteration order, so the line order is
                    // not fixed between rebuilds.
                    for (Map.Entry<User, Integer> entry : groupedUsers.entrySet()) {
                        if (entry.getValue() > 1) {
                            String unreadString =
                                    context.getString(R.string.notification_new_videos_expanded_row,
                                                      entry.getValue(),
                                                      entry.getKey().getShortName());
                            inboxStyle.addLine(unreadString);
                        }
                        else { // only 1 unread message from the sender
                            String unreadString = context.getString(R.string.notification_new_video_expanded_row,
                                                                    entry.getKey().getShortName());
                            inboxStyle.addLine(unreadString);
                        }
                    }
                    notificationBuilder.setStyle(inboxStyle);
                }

                // These are lines that we'll see in every case.  The body, and the header.
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(content);

                // Sound, vibration, icon and click behaviour.
                boolean playSound = shouldProduceNotificationSound(unreadMessages);
                // Sound is skipped when the message before the last arrived within the last 5
                // seconds, so a burst of videos plays at most one sound.
                configureAggregateNotification(context, alert, ".NEW_VIDEO", notificationBuilder, playSound);

                // Show the unread count.
                notificationBuilder.setNumber(unreadMessages.size());

                // A tap with several senders opens the home screen; with one sender it opens that
                // message's conversation.
                Intent triggerIntent =
                        getTriggerIntent(context, ".NEW_VIDEO", firstUnreadMessage, conversation, groupedUsers.size() > 1);
                // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps
                // in the new extras on every rebuild.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(context,
                                                  AGGREGATE_NOTIFICATION_ID,
                                                  triggerIntent,
                                                  PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(pendingIntent);


                // finally, fire off the aggregate notification

                Notification aggregateNotification = notificationBuilder.build();
                fireNotification(context, AGGREGATE_NOTIFICATION_ID, aggregateNotification);

                // With several senders, also fire a short-lived notification for the newest video
                if (groupedUsers.size() > 1 && (alert != null)) {
                    Notification singleSenderNotification = buildSingleNewVideoNotification(context,
                                                                                            alert,
                                                                                            ".NEW_VIDEO",
                                                                                            NEW_NOTIFICATION_SINGLE_ID,
                                                                                            firstUnreadMessage);
                    fireNotification(context, NEW_NOTIFICATION_SINGLE_ID, singleSenderNotification);

                    // then set up a cancel notification alarm for the single-sender video. after the single sender
                    // notification is fired, we want to get rid of it very shortly.
                    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(context, CancelNotificationReceiver.class);
                    // FLAG_CANCEL_CURRENT with a fixed request code replaces any pending alarm
                    // intent. After a burst of pushes only the latest 20-second timer is left.
                    PendingIntent alarmIntent =
                            PendingIntent.getBroadcast(context, CANCEL_NOTIFICATION_ALARM_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    // Cancel it after 20 seconds.
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                                 SystemClock.elapsedRealtime() + 20 * 1000,
                                 alarmIntent);
                }
            }
        }
        catch (Throwable t) {
            Log.error("Failed to update aggregate status bar notification gracefully.  Swallowing the exception: " + t
                    .getMessage(), t);
        }
    }

    /**
     * Shows the raw alert under the app title and always asks for sound. The PendingIntent's
     * request code is the notification id passed in, so the aggregate and single-video
     * notifications keep separate tap intents.
     */
    private static Notification buildSingleNewVideoNotification(Context context,
                                                                String alert,
                                                                String action,
                                                                int notificationId,
                                                                Message messageToDisplay) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Conversation conversation = messageToDisplay.getConversation();
        String title = CommonApplication.getEnvironment().getAppTitle();
        String content = alert;
        builder.setContentTitle(title).setContentText(content);
        configureAggregateNotification(context, alert, action, builder, true);

        Intent triggerIntent = getTriggerIntent(context, action, messageToDisplay, conversation, false);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notificationId, triggerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    /**
     * The test bot's fixed name wins over the sender. Otherwise a null sender gives an empty
     * string, and the flag chooses the full name over the short one.
     */
    private static String getSenderName(Conversation conversation, User sender, boolean upperCase) {
        String senderName;
        if (conversation != null && conversation.isTestBot()) {
            senderName = CommonApplication.getInstance().getResources().getString(R.string.conversation_test_bot_name);
        }
        else {
            if (sender == null) {
                senderName = "";
            }
            else if (upperCase) {
                senderName = sender.getFullName();
            }
            else {
                senderName = sender.getShortName();
            }
        }
        return senderName;
    }

    /**
     * Applied to both aggregate and single notifications. Ticker, timestamp and sound are added
     * only when an alert is present, so alert-less refreshes update the notification without
     * announcing it again.
     */
    private static void configureAggregateNotification(Context context,
                                                       String alert,
                                                       String action,
                                                       NotificationCompat.Builder builder,
                                                       boolean playSound) {
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setSmallIcon(R.drawable.ic_notification)
               .setColor(context.getResources().getColor(R.color.bg_blue))
               .setAutoCancel(true);
        if (alert != null) {
            builder.setTicker(alert);
            builder.setWhen(System.currentTimeMillis());
            if (playSound) {
                addNotificationSound(builder, context, action);
            }
        }
    }

    private static Intent getTriggerIntent(Context context,
                                           String action,
                                           Message messageToDisplay,
                                           Conversation conversation,
                                           boolean groupedConversations) {
        Intent triggerIntent;
        // Falls back to the home activity when the tap covers several conversations or none is
        // known. Otherwise the app's launch intent opens the conversation in wake mode.
        if (groupedConversations || conversation == null) {
            triggerIntent = new Intent(context, CommonApplication.getInstance().getFlow().getHomeActivity());
        }
        else {
            boolean wakeMode = true;
            triggerIntent = CommonApplication.getInstance().getLaunchIntent(context, action, conversation, messageToDisplay, wakeMode);
        }
        return triggerIntent;
    }

    /**
     * Counts unread messages per creator. For example, creators A, B, A give {A=2, B=1}. A null
     * creator is counted under a null key, which HashMap allows.
     */
    private static Map<User, Integer> getGroupedUsers(List<Message> unreadMessages) {
        Map<User, Integer> groupedUsers = new HashMap<User, Integer>();
        for (Message message : unreadMessages) {
            User sender = message.getCreator();
            int count = 0;
            if (groupedUsers.containsKey(sender)) {
                count = groupedUsers.get(sender);
            }
            count += 1;
            groupedUsers.put(sender, count);
        }
        return groupedUsers;
    }

    /**
     * With under two messages sound always plays. Otherwise it looks at the second-to-last
     * message's age in whole seconds. For example, now 1000 and created at 997 gives 3, which is
     * not over 5, so no sound; exactly 5 is silent too.
     */
    private static boolean shouldProduceNotificationSound(List<Message> unreadMessages) {
        boolean playSound = true;
        if (unreadMessages.size() < 2) {
            playSound = true;
        }
        else {
            // Avoid a second sound when the previous unread message was created within the last 5 seconds.
            Message oldest = unreadMessages.get(unreadMessages.size() - 2);
            long currentTimeSec = System.currentTimeMillis() / 1000;
            long oldestTimeFromCreation = currentTimeSec - oldest.getCreatedAtSec();
            playSound = oldestTimeFromCreation > 5;
        }
        return playSound;
    }

    /**
     * Returns null when the alert extra is missing or only whitespace. The caller treats that as a
     * request to post nothing.
     */
    static Notification buildNotification(Intent intent,
                                          Context context,
                                          final String action,
                                          PushManager.PushParams p,
                                          int notificationId) {
        Notification notification;
        if (action.equals(".NEW_VIDEO")) {
            throw new InvalidParameterException("Calling build notification when you should be updating the " +
                                                "aggregate notification");
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        String alertMessage = intent.getStringExtra("alert");


        if (alertMessage != null && !alertMessage.trim().isEmpty()) {
            builder.setSmallIcon(R.drawable.ic_notification)
                   .setColor(context.getResources().getColor(R.color.bg_blue))
                   .setAutoCancel(true)
                   .setContentTitle(CommonApplication.getEnvironment().getAppTitle())
                   .setContentText(alertMessage)
                   .setTicker(alertMessage);


            Conversation conversation = p.conversation;

            Intent triggerIntent = getTriggerIntent(context, action, p.message, conversation, false);
            // All push extras are copied onto the tap intent, so the opened screen receives values
            // such as cid and alert.
            triggerIntent.putExtras(intent.getExtras());
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, notificationId, triggerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            builder.setWhen(System.currentTimeMillis());

            notification = builder.build();
        }
        else {
            notification = null;
        }
        return notification;
    }
}
