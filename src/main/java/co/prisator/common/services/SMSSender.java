/*
 * Sends one text SMS and reports its outcome through analytics and an optional callback. Each send
 * builds a unique broadcast action from a fixed prefix plus a random UUID. A one-shot receiver
 * registered on the application context therefore hears only this message's result and unregisters
 * itself on the first report. Two preference overrides can drop the sent report or add a delivery
 * report. Both PendingIntents are handed to SmsManager last, after their receivers are registered.
 */
package co.prisator.common.services;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import co.prisator.common.CommonApplication;
import co.prisator.common.logging.Analytics;
import co.prisator.common.utils.Preferences;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMSSender {

    private static final Logger Log = LoggerFactory.getLogger(SMSSender.class);

    public interface Callback {
        void onDeliverySuccess();
        void onDeliveryCanceled();
        void onSendSuccess();
        /**
         * Receives the SmsManager constant's name, or SMS_MANAGER_CODE_ followed by the raw code
         * for any other result.
         */
        void onSendError(String errorType);
    }

    public static void sendToRecipient(final String phoneNumber, final String payload, final Callback callback) {

        final Context context = CommonApplication.getInstance().getApplicationContext();
        SmsManager smsManager = SmsManager.getDefault();

        Analytics.getInstance().smsSendStart();

        // The random suffix keeps concurrent sends apart. With request code 0 and
        // FLAG_UPDATE_CURRENT, two sends sharing one action would share one PendingIntent. Both
        // receivers would then hear the same broadcast, and each would unregister after that first
        // result.
        String sentSmsIdentifier =  "MESSAGE_POSTED_SMS_SENT" + UUID.randomUUID().toString();
        Intent sentIntent = new Intent(sentSmsIdentifier);
        sentIntent.putExtra("MESSAGE_POSTED_SMS_SEND_PHONE", phoneNumber);
        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, sentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.info("Sending client sms to " + phoneNumber + ": " + payload);

        final BroadcastReceiver sentReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context receiverContext, Intent receivedIntent) {
                // Unregistering first makes this receiver one-shot, so it handles only the first
                // report for this action.
                receiverContext.unregisterReceiver(this);
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Analytics.getInstance().smsSendDone();
                        if (callback != null) {
                            callback.onSendSuccess();
                        }
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Analytics.getInstance().smsSendError("RESULT_ERROR_GENERIC_FAILURE");
                        if (callback != null) {
                            callback.onSendError("RESULT_ERROR_GENERIC_FAILURE");
                        }
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Analytics.getInstance().smsSendError("RESULT_ERROR_RADIO_OFF");
                        if (callback != null) {
                            callback.onSendError("RESULT_ERROR_RADIO_OFF");
                        }
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Analytics.getInstance().smsSendError("RESULT_ERROR_NULL_PDU");
                        if (callback != null) {
                            callback.onSendError("RESULT_ERROR_NULL_PDU");
                        }
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Analytics.getInstance().smsSendError("RESULT_ERROR_NO_SERVICE");
                        if (callback != null) {
                            callback.onSendError("RESULT_ERROR_NO_SERVICE");
                        }
                        break;
                    // Any other code, for example 7, is reported as "SMS_MANAGER_CODE_7".
                    default:
                        Analytics.getInstance().smsSendError("SMS_MANAGER_CODE_" + getResultCode());
                        if (callback != null) {
                            callback.onSendError("SMS_MANAGER_CODE_" + getResultCode());
                        }
                        break;
                }

            }
        };
        context.registerReceiver(sentReceiver, new IntentFilter(sentSmsIdentifier));

        PendingIntent deliveredPI = null;

        // Only an explicit false stored under this key drops the sent report. The receiver above
        // is then unregistered and sendTextMessage gets no sentPI, so nothing here triggers it or its
        // analytics events.
        if (Preferences.getInstance().contains("OVERRIDE_REGISTER_FOR_INVITES_SENT") &&
                !Preferences.getInstance().getBoolean("OVERRIDE_REGISTER_FOR_INVITES_SENT")) {
            context.unregisterReceiver(sentReceiver);
            sentPI = null;
        }

        // Delivery reports are off unless this key is stored as true. Only then is a second
        // one-shot receiver built on its own random action.
        if (Preferences.getInstance().contains("OVERRIDE_REGISTER_FOR_INVITES_DELIVERED") &&
                Preferences.getInstance().getBoolean("OVERRIDE_REGISTER_FOR_INVITES_DELIVERED")) {
            String SMS_DELIVERED = "SMS_DELIVERED" + UUID.randomUUID().toString();
            deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(SMS_DELIVERED), PendingIntent.FLAG_UPDATE_CURRENT);

            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public final void onReceive(Context receiverContext, Intent receivedIntent) {
                    receiverContext.unregisterReceiver(this);
                    // Only RESULT_OK and RESULT_CANCELED are handled; any other delivery code
                    // falls through with no callback.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            if (callback != null) {
                                callback.onDeliverySuccess();
                            }
                            break;
                        case Activity.RESULT_CANCELED:
                            Analytics.getInstance().smsSendError("delivery canceled");
                            if (callback != null) {
                                callback.onDeliveryCanceled();
                            }
                            break;
                    }
                }
            }, new IntentFilter(SMS_DELIVERED));
        }

        // No service-centre address is passed, so the default one is used; a null PendingIntent
        // means that report is not requested.
        smsManager.sendTextMessage(phoneNumber, null, payload, sentPI, deliveredPI);
    }
}
