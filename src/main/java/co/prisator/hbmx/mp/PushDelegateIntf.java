/*
 * Receives each handled push's data, type and synced flag, plus a completion signal.
 */
package co.prisator.hbmx.mp;

import java.util.HashMap;

public interface PushDelegateIntf {

    void onProcessingComplete();

    void onPushReceived(HashMap<String, String> data, PushMessageType type, boolean synced);
}
