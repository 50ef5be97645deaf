/*
 * Watches incoming SMS broadcasts for message bodies that start with a registered prefix. Each
 * match goes to that prefix's callback, and the matching unread inbox message is marked read.
 * captureSMSWithBody fills a prefix-to-callback map. onReceive decodes the broadcast's PDUs, logs
 * every body, then tests each message against every prefix, so one message can reach several
 * callbacks.
 */
package co.prisator.common.services;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsMessage;

import co.prisator.common.CommonApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMSReceiver extends BroadcastReceiver {
    private static final Logger Log = LoggerFactory.getLogger(SMSReceiver.class);

    /**
     * Holds one callback per prefix: registering a prefix again replaces the earlier callback, and
     * nothing here removes entries.
     */
    private Map<String, Callback> _tracking = new HashMap<>();

    public interface Callback {
        void receivedSMS(SmsMessage sms);
    }

    /**
     * A null callback becomes a no-op, so a match still marks the inbox row read and onReceive
     * never calls through a null.
     */
    public void captureSMSWithBody(String body, Callback callback) {
        if (callback == null) {
            callback = new Callback() {
                @Override
                public void receivedSMS(SmsMessage sms) {
                }
            };
        }
        _tracking.put(body, callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            SmsMessage[] msgs = getMessagesFromIntent(intent);
            // Log them all first
            for (SmsMessage msg : msgs) {
                Log.debug("received SMS: ", msg.getMessageBody());
            }
            for (SmsMessage msg : msgs) {
                String body = msg.getMessageBody();
                Set<Map.Entry<String, Callback>> set = _tracking.entrySet();
                for (Map.Entry<String, Callback> entry : set) {
                    String startWith = entry.getKey();
                    // This is a prefix match, not equality: prefix "ABC" matches the body "ABC123"
                    // but not "xABC".
                    if (body.startsWith(startWith)) {
                        // Mark the matching inbox message as read
                        markMessageRead(CommonApplication.getInstance(),
                                        msg.getOriginatingAddress(), msg.getMessageBody());
                        entry.getValue().receivedSMS(msg);
                    }
                }
            }
        }
    }

    /**
     * Yields one message per PDU, in the order of the extra; each element is cast to a byte array
     * and decoded by SmsMessage.createFromPdu.
     */
    private SmsMessage[] getMessagesFromIntent(Intent intent) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        byte[][] pduObjs = new byte[pdus.length][];

        for (int i = 0; i < pdus.length; i++) {
            pduObjs[i] = (byte[]) pdus[i];
        }
        SmsMessage[] msgs = new SmsMessage[pduObjs.length];
        for (int i = 0; i < pduObjs.length; i++) {
            msgs[i] = SmsMessage.createFromPdu(pduObjs[i]);
        }
        return msgs;
    }

    /**
     * Queries every inbox row and updates the first one that is from the same address, still
     * unread, and has a stored body starting with the received body; the update sets read by the
     * row's _id. Address equality is exact, so the same number written in another format is
     * skipped. Exceptions are logged and swallowed, and the cursor is closed either way.
     */
    private void markMessageRead(Context context, String number, String body) {
        Uri uri = Uri.parse("content://sms/inbox");

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    int read = cursor.getInt(cursor.getColumnIndex("read"));
                    String messageBody = cursor.getString(cursor.getColumnIndex("body"));

                    if (address.equals(number) && read == 0 && messageBody.startsWith(body)) {
                        ContentValues values = new ContentValues();
                        values.put("read", true);
                        String id = cursor.getString(cursor.getColumnIndex("_id"));
                        context.getContentResolver().update(Uri.parse("content://sms/inbox"), values, "_id=" + id, null);
                        // Only the first unread match is marked
                        break;
                    }
                }
            }
            catch (Exception e) {
                Log.error("Error in marking mesage read: ", e);
            }
            finally {
                cursor.close();
            }
        }
    }
}
