/*
 * Holds a conversation's xid and its group and testbot flags, set once in the constructor and read
 * through getters. ConversationIntf.getAttributes returns this type, and commit takes it back
 * together with the set of ConversationFields that changed.
 */
package co.prisator.hbmx.mp;

public final class ConversationAttributes {
    final String mXid;

    final boolean mGroup;

    final boolean mTestbot;

    public ConversationAttributes(String mXid,
                                  boolean mGroup,
                                  boolean mTestbot) {
        this.mXid = mXid;
        this.mGroup = mGroup;
        this.mTestbot = mTestbot;
    }

    public final String getXid() {
        return mXid;
    }

    public final boolean getGroup() {
        return mGroup;
    }

    public final boolean getTestbot() {
        return mTestbot;
    }

    @Override
    public final String toString() {
        return "ConversationAttributes{" +
                "mXid=" + mXid +
                ",mGroup=" + mGroup +
                ",mTestbot=" + mTestbot +
        "}";
    }
}
