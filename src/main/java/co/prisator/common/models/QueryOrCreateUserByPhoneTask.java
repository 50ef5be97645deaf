/*
 * Supplies a phone-keyed lookup and an insert of a bare User(phone) to QueryOrCreateTask, which
 * returns an existing or newly inserted user for that phone number.
 */
package co.prisator.common.models;

final class QueryOrCreateUserByPhoneTask extends QueryOrCreateTask<User> {
    final String phone;
    QueryOrCreateUserByPhoneTask(String phone) {
        super();
        this.phone = phone;
    }

    @Override
    public User query() {
        return User.queryByPhone(phone).get();
    }

    @Override
    public User create() {
        // The one-argument constructor leaves the device raw ID at -1, so the new user does not
        // count as a contact.
        return User.create(new User(phone)).get();
    }
}
