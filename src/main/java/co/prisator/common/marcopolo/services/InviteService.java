/*
 * Sends all queued client invites in one pass. Each Invite is posted to the server for its
 * conversation; on success it is deleted and its SMS is sent from the device, with progress
 * broadcast after each success. Invites that fail with a client error are dropped. Any other
 * failure leaves the invite stored, so a later run can send it again, and suppresses the
 * completion broadcast. A fixed pause follows every invite to space the SMS out.
 */
package co.prisator.common.marcopolo.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import co.prisator.common.CommonApplication;
import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.common.features.Experiment;
import co.prisator.common.marcopolo.invites.InviteUtils;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Invite;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.services.SMSSender;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.InviteFailureReason;
import co.prisator.hbmx.mp.InviteSource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteService extends IntentService  {
    private static final Logger Log = LoggerFactory.getLogger(InviteService.class);

    public InviteService() {
        super("InviteService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        CommonApplication.getInstance().initialize();

        // Loaded once up front, so the loop works only on this list.
        List<Invite> invitesToSend = Invite.queryAll().get();

        // Default pause of 2 s. For example, 40 invites on API level 16 switch to 60 s each, about
        // 40 minutes for the batch.
        int defaultDelay = 2000;
        if (Build.VERSION.SDK_INT <= 16 && invitesToSend.size() > 30)
        {
            //send sms slowly on android 4.1 and prior
            defaultDelay = 60000;
        }
        PlatformKeyValueStore prefs = Preferences.getInstance();
        // A stored OVERRIDE_INVITE_DELAY_MS replaces the default, and the experiment may then
        // replace either value.
        int delayBetweenSMS = prefs.getInteger("OVERRIDE_INVITE_DELAY_MS", defaultDelay);
        delayBetweenSMS = Experiment.getClientSmsDelayOverride(delayBetweenSMS); //experiment override
        boolean errorOccurred = false;
        int i = 0;
        for (Invite invite : invitesToSend) {
            Conversation conversation = invite.getConversation();
            InviteSource source = invite.getSource();
            InviteBatch batch = invite.getBatch();
            String inviteTextOverride = invite.getInviteTextOverride();
            Message message = invite.getMessage();
            // The SMS goes to the first user of the conversation.
            User recipient = conversation.getUsers().get(0);
            ConnectionErrorCode result = conversation.post(Invite.InviteType.CLIENT, invite.getSource(), invite.getBatch(), message);
            if (result == ConnectionErrorCode.SUCCESS) {
                // Deleted before the SMS is sent, so an SMS failure does not bring the invite back
                // for another try.
                invite.delete().await();
                sendSMS(conversation, recipient, source, batch, inviteTextOverride, invite.inviteUrlType(), message);
                // i counts successes only, so progress can end below the total when invites fail.
                i++;
                Intent inviteProgressIntent = new Intent("INVITES_SENT_PROGRESS_ACTION");
                inviteProgressIntent.putExtra("NUM_SENT_DATA", i);
                inviteProgressIntent.putExtra("NUM_TOTAL_DATA", invitesToSend.size());
                LocalBroadcastManager.getInstance(this).sendBroadcast(inviteProgressIntent);
            } else if (result == ConnectionErrorCode.CLIENT_ERROR) {
                invite.delete().await();
                // The phone is logged only for a single-user conversation with a non-null user;
                // otherwise the placeholder is kept.
                String phone = "<unknown>";

                List<User> recipients = conversation.getUsers();
                if (recipients.size() == 1 && recipients.get(0) != null) {
                    User _recipient = recipients.get(0);
                    phone = _recipient.getPhone();
                }
                Log.warn("Client invite error, dropping invite to " + phone);
            } else {
                // The invite is not deleted, so it stays stored for a later run.
                errorOccurred = true;
            }

            // Runs after every invite whatever the outcome, including the last one.
            try {
                // delay between posting
                Thread.sleep(delayBetweenSMS);
            } catch (InterruptedException e) {
                Log.warn("interrupted during sleep", e);
            }
        }
        // Completion is broadcast only when something was queued and no invite hit a non-client
        // error; client errors do not prevent it.
        if (invitesToSend.size() > 0 && !errorOccurred) {
            final Intent inviteProgressIntent = new Intent("INVITES_SENT_COMPLETE_ACTION");
            LocalBroadcastManager.getInstance(this).sendBroadcast(inviteProgressIntent);
        }
    }

    /**
     * Records the send in analytics, builds the text and sends the SMS to the user's phone. A user
     * without an XID gets nothing, not even the analytics event. The callback reports failure or
     * cancellation with its reason and reports success on send; delivery success records nothing
     * further.
     */
    private void sendSMS(Conversation conversation, final User user, final InviteSource source, final InviteBatch batch, String overrideMessage, Invite.InviteUrlType inviteUrlType, Message message) {
        if (user.getXID() == null) {
            Log.warn("Skipping invite for user with phone {} in conversation {} since user.xid was null", user.getPhone(), conversation == null ? "" : conversation.getXID());
        } else {
            MPCommonAnalytics.getInstance().clientInviteSend(user.getXID(), source, batch, message != null, user.getQualityOrdinal());

            String inviteText;
            if (overrideMessage != null) {
                // With INCLUDED_IN_OVERRIDE the override already carries its link and is sent
                // unchanged; any other URL type appends a space and a URL.
                if (inviteUrlType == Invite.InviteUrlType.INCLUDED_IN_OVERRIDE) {
                    inviteText = overrideMessage;
                } else {
                    // use the conversation's invite url, falling back to the environment's install url
                    String inviteUrl = conversation.getInviteUrl();
                    if (inviteUrl == null) {
                        inviteUrl = CommonApplication.getEnvironment().getInstallUrl();
                    }
                    inviteText = overrideMessage + " " + inviteUrl;
                }
            } else {
                // Without an override, the standard invite text is built, told whether a message
                // is attached.
                inviteText = InviteUtils.getInviteMessage(this, conversation, message != null);
            }

            SMSSender.sendToRecipient(user.getPhone(), inviteText, new SMSSender.Callback() {
                @Override
                public void onSendError(String s) {
                    MPCommonAnalytics.getInstance().clientInviteFailed(user.getXID(), source, batch, InviteFailureReason.SMS_FAILED, s, user.getQualityOrdinal());
                }

                @Override
                public void onSendSuccess() {
                    MPCommonAnalytics.getInstance().clientInviteSuccess(user.getXID(), source, batch, null, user.getQualityOrdinal());
                }

                @Override
                public void onDeliverySuccess() {
                }

                @Override
                public void onDeliveryCanceled() {
                    MPCommonAnalytics.getInstance().clientInviteFailed(user.getXID(), source, batch, InviteFailureReason.SMS_CANCELED, "Canceled", user.getQualityOrdinal());
                }
            });
        }
    }

    /**
     * Starts one run. A start while a run is going queues another run after it, which picks up
     * whatever invites are still stored.
     */
    public static void run(Context context) {
        Intent intent = new Intent(context, InviteService.class);
        context.startService(intent);
    }
}
