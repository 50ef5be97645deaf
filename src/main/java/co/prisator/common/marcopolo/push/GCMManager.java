/*
 * Registers the device for Google Cloud Messaging and hands the resulting token to the backend and
 * to the shared user manager. init(Context, String) records the sender id, subscribes once to
 * connectivity changes, and calls init(), which runs again on every connectivity broadcast. init()
 * starts at most one registration at a time, guarded by the two volatile flags: a Play Services
 * check on the UI thread when an activity is showing, then initializeGCM on a new thread. Only a
 * full success sets _gcmInitialized, so any failure leaves the next connectivity change to retry.
 */
package co.prisator.common.marcopolo.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.Toast;

import co.prisator.common.CommonApplication;
import co.prisator.common.RestApiCall;
import co.prisator.common.errors.ConnectionErrorCode;
import co.prisator.common.hbmx.ConnectionManager;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.utils.DevUtils;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.hbmx.tasks.Task;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMManager {
    private static GCMManager _instance = null;

    Context _context;
    String _gcmID;
    static final Logger Log = LoggerFactory.getLogger(GCMManager.class);
    /**
     * Set only after the token is saved on the server and locally; nothing shown here resets it,
     * so once true init() never registers again in this process.
     */
    volatile boolean _gcmInitialized = false;
    /**
     * True from the moment init() schedules registration until the registration task's finally
     * block; it is cleared on the worker thread and read under the lock, so it is volatile.
     */
    volatile boolean _gcmInitializing = false;
    /**
     * Ensures repeated init(Context, String) calls register only one connectivity receiver; a
     * later call still replaces the context and sender id used by the next registration.
     */
    private boolean _receiverInitialized = false;

    public synchronized void init(Context context, String senderID) {
        _context = context;
        _gcmID = senderID;

        Log.trace("Initting GCM manager, id=" + _gcmID);

        // see if we need to register for connectivity changes
        if (!_receiverInitialized) {
            // register to listen for connectivity changes
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Each connectivity broadcast re-enters init(), which checks the flags and
            // connectivity itself, so broadcasts during or after a successful registration do
            // nothing.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    init();
                }
            };
            _context.registerReceiver(receiver, filter);
            _receiverInitialized = true;
        }

        // now actually do our init
        init();
    }

    /**
     * The synchronized check-and-set of _gcmInitializing stops two callers from both starting
     * registration. The work runs asynchronously, so the lock is released long before it finishes.
     * Without a connection it returns without setting any flag and waits for the next connectivity
     * broadcast.
     */
    final synchronized void init() {
        if (!_gcmInitializing && !_gcmInitialized && ConnectionManager.hasInternetConnection()) {
            _gcmInitializing = true;

            Log.trace("Initializing GCM with id=", _gcmID);

            final Activity currentActivity = CommonApplication.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                // checkPlayServicesAndInitializeGCM asserts the main thread and may show a dialog
                // bound to the activity, so it is posted to the UI thread; with no current
                // activity the check is skipped.
                currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkPlayServicesAndInitializeGCM();
                    }
                });
            } else {
                initializeGCM();
            }
        }
    }

    final void checkPlayServicesAndInitializeGCM() {
        DevUtils.AssertMainThread();

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
        if (resultCode != ConnectionResult.SUCCESS) {
            // User-recoverable results get the Play Services error dialog and all others get a
            // toast; in both cases execution continues into initializeGCM.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                Toast.makeText(_context,
                        "This device is does not support google push notifications.",
                        Toast.LENGTH_LONG).show();
            }
        }

        Log.debug("Google play version = " + GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE);

        initializeGCM();
    }

    /**
     * Runs registration on a new thread. The finally block clears _gcmInitializing on every exit,
     * including the early returns, so a later init() can start again.
     */
    private void initializeGCM() {
        (new Task<Void>("Initialize GCM") {
            @Override
            public Void access() {
                PlatformKeyValueStore keyValueStore = PlatformKeyValueStore.getInstance();
                String oldGCMToken = keyValueStore.getString("GCM_TOKEN");

                if (oldGCMToken == null) {
                    Log.info("No GCM token found - starting registration");
                }

                try {
                    // do the actual registration
                    String token = null;

                    // The delay doubles after each failed attempt: 100, 200, 400 ms and so on up
                    // to 102400 ms. After that sleep the next value, 204800, exceeds 120000, so
                    // the task gives up after eleven failures and about 205 seconds of waiting.
                    int retryTimeMs = 100;
                    while (token == null) {
                        Log.trace("Requesting GCM Token");
                        try {
                            token = GoogleCloudMessaging.getInstance(_context.getApplicationContext()).register(_gcmID);
                        } catch (IOException e) {
                            Log.trace("Failed to register with GCM.  Trying again in " + retryTimeMs);
                            try {
                                Thread.sleep(retryTimeMs);

                                // exponential backoff, giving up once the delay passes 2 minutes
                                retryTimeMs <<= 1;
                                if (retryTimeMs > (120 * 1000)) {
                                    Log.info("Timed out trying to register with GCM.  Trying again the next time we gain connectivity.");
                                    return null;
                                }
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                            }
                        } // retry
                    }

                    Log.trace("GCM token received");

                    // register the token with our backend
                    RestApiCall request = new RestApiCall(RestApiCall.Method.PUT, "me/push/token");
                    request.addBodyParam("push_token", token);
                    RestApiCall.Response response = request.executeSynchronous();

                    ConnectionErrorCode errorCode = response.getConnectionErrorCode();
                    // Any non-success returns without touching GCM_TOKEN or _gcmInitialized, so
                    // the next connectivity change repeats the whole registration, including the
                    // token request.
                    if (errorCode != ConnectionErrorCode.SUCCESS) {
                        // a zero status just means we don't have connectivity right now
                        if (response.getHttpStatus() != 0) {
                            String msg = "Failed to save GCM id to server: httpStats=" + response.getHttpStatus() + " connectionErrorCode=" + errorCode.name();
                            // The Throwable exists only so the error log carries a stack trace.
                            Log.error(msg, new Throwable(msg));
                        }
                        return null;
                    }

                    // note when the token changed
                    if (oldGCMToken == null || !oldGCMToken.equals(token)) {
                        // The comparison with the stored token affects only logging; the new token
                        // is saved and passed on either way.
                        Log.info("Device registered new GCM token");
                    }

                    // once we save it to the server, store it in the key-value store
                    keyValueStore.setString("GCM_TOKEN", token);

                    // push the token to Marco Polo
                    MPHbmx.getUserManager().setPushToken(token);

                    Log.debug("Device registered for GCM");
                    _gcmInitialized = true;
                } finally {
                    _gcmInitializing = false;
                }

                return null;
            }
        }).submitOnNewThread();
    }

    /**
     * Uses request code 0, and does nothing when no activity is current, because the dialog needs
     * one.
     */
    private void showErrorDialog(int code) {
        Activity currentActivity = CommonApplication.getInstance().getCurrentActivity();
        if (currentActivity != null) {
            GooglePlayServicesUtil.getErrorDialog(code, currentActivity, 0).show();
        }
    }

    /**
     * Lazily creates the process-wide instance; it is synchronized so that concurrent first calls
     * get the same object.
     */
    public static synchronized GCMManager getInstance() {
        if (_instance == null) {
            _instance = new GCMManager();
        }
        return _instance;
    }
}
