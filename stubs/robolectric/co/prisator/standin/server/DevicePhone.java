/*
 * Stand-in for the phone network between the server stand-in and the phone the app runs on: an SMS arrives as
 * the system's incoming-SMS broadcast (android.provider.Telephony.SMS_RECEIVED, one GSM SMS-DELIVER PDU in the
 * "pdus" extra, the body in UCS-2) a moment after the service sent it, as over a real network; a push arrives
 * through the GCM stand-in (com.google.android.gms.gcm.GoogleCloudMessaging) on the main thread, one after another.
 * It also starts the services the app asks for, as the phone's system does (Robolectric only records them):
 * startServices, on the main thread, after a push and whenever its caller (a test's rule, the start) runs the
 * main looper.
 */
package co.prisator.standin.server;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

public final class DevicePhone implements ServerStandIn.Phone {
    /** The number the service's SMS come from. */
    public static final String SMS_SENDER = "+15550100";
    /** How long an SMS takes from the service to the phone. */
    static final long SMS_DELAY_MS = 1000;

    private final Context _context;
    private final Set<Intent> _started = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, ServiceController<? extends Service>> _running = new HashMap<>();
    private int _startId;
    /** The pushes not yet handed to the app, the one being handed first. */
    private final Deque<Map<String, String>> _pushes = new ArrayDeque<>();
    private final ScheduledExecutorService _network = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sms-network");
        t.setDaemon(true);
        return t;
    });

    public DevicePhone(Context context) {
        _context = context.getApplicationContext();
    }

    @Override
    public void sms(String toPhone, String body) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {deliverPdu(SMS_SENDER, body)});
        intent.putExtra("format", "3gpp");
        _network.schedule(() -> _context.sendBroadcast(intent), SMS_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void push(String pushToken, Map<String, String> data) {
        synchronized (_pushes) {
            _pushes.add(data);
            if (_pushes.size() > 1) {
                return;
            }
        }
        new Handler(Looper.getMainLooper()).post(this::deliverNext);
    }

    /**
     * Hands the app the first push waiting, then once its receiver has had it the next: Robolectric gives an
     * ordered broadcast's receiver its result when the broadcast is sent, so a receiver would take a second one
     * sent before it ran the first with the second's result.
     */
    private void deliverNext() {
        Map<String, String> data;
        synchronized (_pushes) {
            data = _pushes.peek();
        }
        GoogleCloudMessaging.deliverPush(_context, data);
        new Handler(Looper.getMainLooper()).post(() -> {
            startServices();
            synchronized (_pushes) {
                _pushes.remove();
                if (_pushes.isEmpty()) {
                    return;
                }
            }
            deliverNext();
        });
    }

    /**
     * Hands each service start the app asked for since the last call to its service: the running instance, or
     * a new one when there is none or it stopped itself. Call on the main thread.
     */
    public void startServices() {
        for (Intent intent : Shadows.shadowOf((Application) _context).getAllStartedServices()) {
            if (intent.getComponent() == null || !_started.add(intent)) {
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = _running.get(name);
            if (service != null && Shadows.shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name, true, _context.getClassLoader())
                            .asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                _running.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++_startId);
        }
    }

    /** A GSM SMS-DELIVER PDU (3GPP TS 23.040) with no SMSC address and a UCS-2 body of at most 70 chars. */
    static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC information
        pdu.write(0x04); // SMS-DELIVER, no more messages to send
        String digits = from.replace("+", "");
        pdu.write(digits.length());
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        writeSemiOctets(pdu, digits);
        pdu.write(0x00); // protocol identifier
        pdu.write(0x08); // UCS-2
        Calendar now = Calendar.getInstance();
        writeSemiOctets(pdu, String.format("%02d%02d%02d%02d%02d%02d00", now.get(Calendar.YEAR) % 100,
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        return pdu.toByteArray();
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        String d = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < d.length(); i += 2) {
            out.write(Character.digit(d.charAt(i + 1), 16) << 4 | Character.digit(d.charAt(i), 16));
        }
    }
}
