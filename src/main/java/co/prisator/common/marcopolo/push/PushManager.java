/*
 * Routes pushes from both transports into the shared push manager obtained from MPHbmx. The
 * private constructor registers this object as that manager's delegate, so websocket pushes and
 * reconnects arrive through onPushFromWebsocket and onConnectionReestablished. Each push, whether
 * from that callback or from handlePushFromGCM, becomes both a string map and an Intent, is paired
 * with a PushHandler that captures the current app state, and is passed to pushReceived, which
 * later calls the handler. getPushParams separately loads the conversation, sender and message
 * that a push intent refers to.
 */
package co.prisator.common.marcopolo.push;

import android.content.Intent;
import android.os.Bundle;

import co.prisator.common.CommonApplication;
import co.prisator.common.EventBus;
import co.prisator.common.marcopolo.MPCommonApplication;
import co.prisator.common.marcopolo.MPHbmx;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.hbmx.mp.PushManagerDelegateIntf;
import co.prisator.hbmx.mp.PushManagerIntf;
import co.prisator.hbmx.mp.PushReceivedState;
import co.prisator.hbmx.mp.PushTransport;
import co.prisator.hbmx.tasks.Task;
import co.prisator.hbmx.tasks.TaskObservable;

import com.squareup.otto.Subscribe;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushManager implements PushManagerDelegateIntf {
    private static PushManager _instance = null;
    private static final Logger Log = LoggerFactory.getLogger(PushManager.class);

    private PushManager() {
        _hbmxManager = MPHbmx.getPushManager();

        _hbmxManager.setDelegate(this);
    }

    /**
     * Set once in the constructor; every push and the websocket setting go through it.
     */
    PushManagerIntf _hbmxManager;

    /**
     * Each call registers another EventBus listener, so calling it repeatedly makes each login
     * event refresh more than once.
     */
    public void init() {
        refreshWebsocketsEnabled();

        // receive loggedIn(true) events to requery the status on the websocket
        Object listener = new Object() {
            @Subscribe
            public void loggedIn(MPCommonApplication.LoginEvent event) {
                if (event.isLoggedIn()) {
                    refreshWebsocketsEnabled();
                }
            }
        };
        EventBus.getInstance().register(listener);
    }

    public void refreshWebsocketsEnabled() {
        // Passes false on every call, including the refresh after each login.
        _hbmxManager.enablePushFromWebsocket(false);
    }

    @Override
    public void onPushFromWebsocket(final HashMap<String, String> pushNotification) {
        (new Task<Void>() {
            @Override
            public Void access() {

                // construct an intent from the map coming from the push manager
                Intent intent = new Intent();
                // Every map entry becomes a string extra, so PushHandler reads the same keys from
                // the intent.
                for (String key : pushNotification.keySet()) {
                    intent.putExtra(key, pushNotification.get(key));
                }

                CommonApplication instance = CommonApplication.getInstance();
                boolean inForeground = instance.isInForeground();
                boolean isRecording = instance.isRecording();
                boolean isPlaying = instance.isPlaying();

                PushHandler pushHandler = new PushHandler(intent, inForeground, isRecording, isPlaying);
                // Websocket pushes are always reported as FOREGROUND and transmitted, whatever the
                // app's real state; the actual inForeground value still reaches the handler.
                _hbmxManager.pushReceived(pushNotification, PushTransport.WEBSOCKET, PushReceivedState.FOREGROUND, true, pushHandler);
                return null;
            }
        }).submit();
    }

    @Override
    public void onConnectionReestablished() {
        CommonApplication.getInstance().runSyncService();
    }


    /**
     * Returns the task's observable so GCMBroadcastService can await completion before releasing
     * its wakeful intent.
     */
    public TaskObservable<Void> handlePushFromGCM(final Intent intent) {
        return (new Task<Void>() {
            @Override
            public Void access() {

                // construct a string map out of the intent
                Bundle bundle = intent.getExtras();
                HashMap<String, String> pushNotification = new HashMap<>();
                // Bundle values need not be strings, so each one is converted with toString; for
                // example, a long extra 5 becomes "5".
                for (String key : bundle.keySet()) {
                    Object rawValue = bundle.get(key);
                    String value = rawValue != null ? rawValue.toString() : null;
                    if (value != null) {
                        pushNotification.put(key, value);
                    }
                }

                CommonApplication instance = CommonApplication.getInstance();
                boolean inForeground = instance.isInForeground();
                boolean isRecording = instance.isRecording();
                boolean isPlaying = instance.isPlaying();

                PushHandler pushHandler = new PushHandler(intent, inForeground, isRecording, isPlaying);
                // Unlike the websocket path, GCM pushes report BACKGROUND when the app is not in
                // the foreground.
                PushReceivedState pushReceivedState = inForeground ? PushReceivedState.FOREGROUND : PushReceivedState.BACKGROUND;

                _hbmxManager.pushReceived(pushNotification, PushTransport.GCM, pushReceivedState, true, pushHandler);
                return null;
            }
        }).submit();
    }

    /**
     * Lazily creates the single instance; the constructor's delegate registration therefore
     * happens on the first call.
     */
    public static synchronized PushManager getInstance() {
        if (_instance == null) {
            _instance = new PushManager();
        }

        return _instance;
    }


    /**
     * all intent info that might be sent through push messages
     */
    public static class PushParams {
        public Conversation conversation;
        public User sender;
        public Message message;
    }

    /**
     * Utility function to query for push params
     *
     * @param intent         an android intent that contains push parameters
     * @param conversationId the conversation id, may be null
     * @return push parameters as contained in the supplied intent
     */
    public static TaskObservable<PushParams> getPushParams(final Intent intent, final String conversationId) {
        // Each field stays null when its id is absent or the lookup finds nothing.
        return (
                new Task<PushParams>() {
                    @Override
                    public final PushParams access() {
                        PushParams params = new PushParams();

                        if (conversationId != null) {
                            params.conversation = Conversation.queryByXid(conversationId).get();
                        }

                        if (intent.hasExtra("uid")) {
                            params.sender = User.queryByXid(intent.getStringExtra("uid")).get();
                        }

                        if (intent.hasExtra("mid")) {
                            params.message = Message.queryByXid(intent.getStringExtra("mid")).get();
                            // When there is no "uid", or it matches no user, the message's creator
                            // becomes the sender, so a push with only "mid" still yields a sender.
                            if (params.sender == null && params.message != null) {
                                params.sender = params.message.getCreator();
                            }
                        }


                        return params;
                    }
                }).submit();
    }

}
