/*
 * Chains two steps in order: load or create the user by phone, then apply the server sync payload
 * to that user, blocking on each step with get(). Inside UpdateUserWithSyncPayloadTask, the
 * payload type decides whether the final database write is awaited.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

import org.json.JSONObject;

final class QueryOrCreateUserBySyncPayloadTask extends Task<User> {
    final String phone;
    final JSONObject payload;
    final SyncPayloadType syncPayloadType;
    QueryOrCreateUserBySyncPayloadTask(String phone, JSONObject payload, SyncPayloadType syncPayloadType) {
        super();
        this.phone = phone;
        this.payload = payload;
        this.syncPayloadType = syncPayloadType;
    }

    @Override
    public final User access() {
        // A JSONException in the update step is rethrown unchecked by that task, so this chain
        // does not return a partly updated user.
        return User.queryOrCreateByPhone(phone).get().updateWithSyncPayload(payload, syncPayloadType).get();
    }
}
