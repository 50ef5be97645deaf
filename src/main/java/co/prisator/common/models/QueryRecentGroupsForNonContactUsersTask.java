/*
 * Maps each registered user who is not a device contact to the most recently modified live group
 * conversation that user belongs to. It runs the registered-contacts query, skips device contacts,
 * and waits on one group lookup per remaining user. Users with no such group are left out of the
 * map.
 */
package co.prisator.common.models;

import co.prisator.hbmx.tasks.Task;

import com.j256.ormlite.stmt.PreparedQuery;

import java.util.HashMap;
import java.util.Map;

final class QueryRecentGroupsForNonContactUsersTask extends Task<Map<User, Conversation>> {
    QueryRecentGroupsForNonContactUsersTask() {
        super();
    }

    @Override
    public final Map<User, Conversation> access() {
        Map<User, Conversation> usersWithOneOnOneConversations = new HashMap<>();
        PreparedQuery<User> query = User.getRegisteredContactsPreparedQuery(null);
        // Both the outer query and each inner lookup are awaited with get(), so they run one after
        // another and the cost grows with the number of non-contact users.
        for (User u : User.runQuery(query).get()) {
            if (!u.isContact()) {
                Conversation oneOnOne = u.queryMostRecentlyModifiedGroup().get();
                if (oneOnOne != null) {
                    // The map is a HashMap keyed by User, whose equals and hashCode use only the
                    // database ID.
                    usersWithOneOnOneConversations.put(u, oneOnOne);
                }
            }
        }
        return usersWithOneOnOneConversations;
    }
}
