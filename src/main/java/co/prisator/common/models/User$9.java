package co.prisator.common.models;

/**
 * The created row has no phone, so it is not a contact.
 */
final class User$9 extends QueryOrCreateTask<User> {
    final String xid;
    User$9(String xid) {
        super();
        this.xid = xid;
    }

    @Override
    public User query() {
        return (User) User.queryByXid(xid).get();
    }

    @Override
    public User create() {
        User user = new User(null);
        user.setXID(xid);
        return (User) User.create(user).get();
    }
}
