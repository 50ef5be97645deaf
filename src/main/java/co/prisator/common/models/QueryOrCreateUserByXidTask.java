/*
 * Looks a user up by server ID, or inserts a new user with no phone and that server ID, through
 * the QueryOrCreateTask query/create pair.
 */
package co.prisator.common.models;

final class QueryOrCreateUserByXidTask extends QueryOrCreateTask<User> {
    final String xid;
    QueryOrCreateUserByXidTask(String xid) {
        super();
        this.xid = xid;
    }

    @Override
    public User query() {
        return User.queryByXid(xid).get();
    }

    @Override
    public User create() {
        // The phone stays null until a sync payload or commit sets it, so phone-based lookups
        // cannot find this user yet.
        User user = new User(null);
        user.setXID(xid);
        return User.create(user).get();
    }
}
