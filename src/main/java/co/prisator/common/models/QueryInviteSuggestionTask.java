/*
 * Picks the single best invite candidate: the highest-quality unregistered contact among the top
 * suggestionLimit. Excluded IDs and anyone invited within the last delayFromLastInviteSeconds are
 * skipped. queryForFirst takes the first row of the quality-descending order, and it returns null
 * both when nothing matches and after a logged SQL failure.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

import java.sql.SQLException;
import java.util.List;

final class QueryInviteSuggestionTask extends Task<User> {
    final long suggestionLimit;
    final long delayFromLastInviteSeconds;
    final List excludeUserIDs;
    QueryInviteSuggestionTask(long suggestionLimit, long delayFromLastInviteSeconds, List excludeUserIDs) {
        super();
        this.suggestionLimit = suggestionLimit;
        this.delayFromLastInviteSeconds = delayFromLastInviteSeconds;
        this.excludeUserIDs = excludeUserIDs;
    }

    @Override
    public final User access() {
        try {
            User.UserWhere where = User.getInviteSuggestionsUserWhere(suggestionLimit, delayFromLastInviteSeconds, excludeUserIDs);
            return where.builder().queryForFirst();
        } catch (SQLException e) {
            User.Log.error("Failed to get invite suggestion", e);
            return null;
        }
    }
}
