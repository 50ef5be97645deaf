/*
 * Finds or creates the Conversation for a server id, then applies a sync payload to it, and yields
 * the updated conversation. It blocks on each step with get(), so the payload is applied only to a
 * conversation that already exists locally.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

import org.json.JSONObject;

final class QueryOrCreateConversationBySyncPayloadTask extends Task<Conversation> {

    final String xid;
    final Conversation.PostedState postedState;
    final Conversation.DefaultHiddenState defaultHiddenState;
    final JSONObject obj;
    final SyncPayloadType syncPayloadType;

    QueryOrCreateConversationBySyncPayloadTask(
            String xid,
            Conversation.PostedState postedState,
            Conversation.DefaultHiddenState defaultHiddenState,
            JSONObject obj,
            SyncPayloadType syncPayloadType
    ) {
        this.xid = xid;
        this.postedState = postedState;
        this.defaultHiddenState = defaultHiddenState;
        this.obj = obj;
        this.syncPayloadType = syncPayloadType;
    }

    @Override
    public final Conversation access() {
        // The state arguments are used only if the conversation has to be created. An existing
        // conversation keeps its stored values until the payload overwrites them.
        return Conversation.queryOrCreateByXid(xid, postedState, defaultHiddenState)
                .get()
                .updateWithSyncPayload(obj, syncPayloadType)
                .get();
    }
}
