/*
 * Looks up users by phone or xid, and one phone lookup can also create a user.
 */
package co.prisator.hbmx.mp;

public interface UserTableIntf {
    UserIntf queryOrCreateByPhone(String phone);

    UserIntf queryByPhone(String phone);

    UserIntf queryByXid(String xid);
}
