/*
 * Stand-in for the native core's push manager (PushManagerIntf): classifies a push by its "type" key (the
 * server stand-in's pushes carry it) and hands it to the app's handler on the calling thread. Presence pushes
 * the core keeps: they go to the presence trackers (ShadowPresenceTrackerIntf), not to the app's handler.
 */
package co.prisator.standin.core;

import co.prisator.hbmx.mp.PushDelegateIntf;
import co.prisator.hbmx.mp.PushManagerDelegateIntf;
import co.prisator.hbmx.mp.PushManagerIntf;
import co.prisator.hbmx.mp.PushMessageType;
import co.prisator.hbmx.mp.PushReceivedState;
import co.prisator.hbmx.mp.PushTransport;

import java.util.HashMap;

final class PushManagerStandIn extends PushManagerIntf {
    private volatile PushManagerDelegateIntf _delegate;
    private volatile boolean _websocket;

    @Override
    public void enablePushFromWebsocket(boolean enable) {
        _websocket = enable;
    }

    @Override
    public void pushReceived(HashMap<String, String> data, PushTransport transport, PushReceivedState state,
                             boolean isDeletion, PushDelegateIntf delegate) {
        PushMessageType type = pushType(data);
        if (type == PushMessageType.CONVERSATION_USER_ACTIVE || type == PushMessageType.CONVERSATION_USER_INACTIVE) {
            ShadowPresenceTrackerIntf.changed(data.get("cid"), data.get("uid"), data.get("mid"));
        } else {
            delegate.onPushReceived(data, type, isDeletion);
        }
        delegate.onProcessingComplete();
    }

    @Override
    public PushMessageType pushType(HashMap<String, String> data) {
        String type = data != null ? data.get("type") : null;
        if (type != null) {
            for (PushMessageType t : PushMessageType.values()) {
                if (t.name().equalsIgnoreCase(type)) {
                    return t;
                }
            }
        }
        return PushMessageType.UNKNOWN;
    }

    @Override
    public void setDelegate(PushManagerDelegateIntf delegate) {
        _delegate = delegate;
    }
}
