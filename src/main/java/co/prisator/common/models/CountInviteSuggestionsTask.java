/*
 * Counts the users matched by the invite-suggestion filter. It uses the same UserWhere from
 * User.getInviteSuggestionsUserWhere that QueryInviteSuggestionTask takes its first row from, so
 * the two agree on which users are candidates.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

import java.sql.SQLException;
import java.util.List;

/**
 * Counts the same set QueryInviteSuggestionTask picks from. Null means a database error.
 */
final class CountInviteSuggestionsTask extends Task<Long> {
    final long suggestionLimit;
    final long delayFromLastInviteSeconds;
    final List excludeUserIDs;
    CountInviteSuggestionsTask(long suggestionLimit, long delayFromLastInviteSeconds, List excludeUserIDs) {
        super();
        this.suggestionLimit = suggestionLimit;
        this.delayFromLastInviteSeconds = delayFromLastInviteSeconds;
        this.excludeUserIDs = excludeUserIDs;
    }

    @Override
    public final Long access() {
        try {
            // countOf turns this shared builder into a COUNT query. Any change to
            // getInviteSuggestionsUserWhere changes this count and the picked suggestion together.
            User.UserWhere where = User.getInviteSuggestionsUserWhere(suggestionLimit, delayFromLastInviteSeconds, excludeUserIDs);
            return where.builder().countOf();
        } catch (SQLException e) {
            User.Log.error("Failed to count invite suggestions", e);
            // Null is distinct from a zero count and marks only a SQL failure, which is logged
            // first.
            return null;
        }
    }
}
