/*
 * Supplies the lookup and construction steps for finding a Conversation by server id or creating
 * it. The posted and hidden states are applied only when a new Conversation is built.
 */
package co.prisator.common.models;

final class QueryOrCreateConversationByXidTask extends QueryOrCreateTask<Conversation> {

    final String xid;
    final Conversation.PostedState postedState;
    final Conversation.DefaultHiddenState defaultHiddenState;

    QueryOrCreateConversationByXidTask(String xid, Conversation.PostedState postedState, Conversation.DefaultHiddenState defaultHiddenState) {
        this.xid = xid;
        this.postedState = postedState;
        this.defaultHiddenState = defaultHiddenState;
    }

    @Override
    public final Conversation query() {
        return Conversation.queryByXid(this.xid).get();
    }

    @Override
    public final Conversation create() {
        return Conversation.create(new Conversation(this.xid, this.postedState, this.defaultHiddenState)).get();
    }
}
