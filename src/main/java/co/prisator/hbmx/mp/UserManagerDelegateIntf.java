/*
 * Listener handed to UserManagerIntf.setDelegate; onLoginComplete receives an isConfigured flag.
 */
package co.prisator.hbmx.mp;

public interface UserManagerDelegateIntf
{
    void onLoginComplete(boolean isConfigured);
    void onLogout();
}
