package co.prisator.common.models;

import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

final class MutedConversationsTask extends Task<List<Conversation>> {
    @Override
    public List<Conversation> access() {
        try {
            final Where w = CommonDaoManager.getInstance().getConversationDao().queryBuilder().where();
            w.and(w.eq("_deleted", false), w.eq("_muted", true));
            return w.query();
        } catch (SQLException e) {
            Conversation.Log.error("Unable to query muted conversations", e);
            return null;
        }
    }
}
