/*
 * Notified of a reestablished connection and of each push arriving over a websocket.
 */
package co.prisator.hbmx.mp;

import java.util.HashMap;

public interface PushManagerDelegateIntf {

    void onConnectionReestablished();

    void onPushFromWebsocket(HashMap<String, String> data);
}
