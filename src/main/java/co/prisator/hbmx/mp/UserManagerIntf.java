/*
 * Declares the user-manager API: delegate registration, current-user and invite queries, locale
 * and push-token settings, phone registration and verification, profile setters, deletion, logout
 * and configuration from an existing login. The private CppProxy implements every method. Each
 * proxy method asserts the object is not destroyed, then passes its stored native handle and its
 * arguments unchanged to a private native method named with a native_ prefix, returning that
 * result as is. The Java proxy holds only the handle and the destroyed flag, so every query
 * crosses into native code and nothing is cached. destroy, or finalize when the collector reclaims
 * the proxy, releases the native object once, and no other method may be called after that.
 */
package co.prisator.hbmx.mp;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UserManagerIntf.
 */
public abstract class UserManagerIntf {
    /**
     * The proxy keeps no Java field for the delegate; it passes the object straight to
     * native_setDelegate.
     */
    public abstract void setDelegate(UserManagerDelegateIntf delegate);

    /**
     * The returned UserIntf is fetched anew on each call; its commit writes only the UserFields
     * listed in the set passed with it.
     */
    public abstract UserIntf getCurrentUser();

    public abstract boolean isRegistered();

    public abstract boolean isInvited();

    public abstract String getUserID();

    public abstract String getDeviceID();

    public abstract String getInviterID();

    public abstract InviteBatch getInviteBatch();

    /**
     * Each of the four invite caps is read by its own native call, so reading all of them takes
     * four calls, and the values are not taken as one snapshot.
     */
    public abstract int getInviteTopFriendsCap();

    public abstract int getInviteSuggestedFriendsCap();

    public abstract int getInviteHomeInvitesCap();

    public abstract int getClientInviteHardCap();

    public abstract boolean getServerInviteEnabled();

    public abstract boolean didLoginAsNewUser();

    /**
     * Language and region go over as two separate strings, with no joining or checking in Java.
     */
    public abstract void setLocale(String language, String region);

    public abstract void setPushToken(String token);

    /**
     * Phone and phoneRegionCode are passed separately, exactly as given, and smsOrVoice is a
     * RegistrationSendType value.
     */
    public abstract StartRegistrationResponse startRegistrationForPhone(String phone, String phoneRegionCode, RegistrationSendType smsOrVoice);

    /**
     * verifyCode, authDigitsWithServiceProvider and autoVerify all return
     * VerifyRegistrationResponse, so one handler can cover the three paths.
     */
    public abstract VerifyRegistrationResponse verifyCode(String code, boolean sendPromo);

    /**
     * Both header strings are forwarded untouched; Java builds and checks neither.
     */
    public abstract VerifyRegistrationResponse authDigitsWithServiceProvider(String oauthHeader, String xAuthHeader);

    /**
     * Shares its CompleteRegistrationResponse result type with registerAsTestUser.
     */
    public abstract CompleteRegistrationResponse completeRegistration(String userName, String familyName, String eMail, String avatarPath);

    /**
     * The boolean comes straight from the native call; no field changes on the Java side either
     * way.
     */
    public abstract boolean setName(String userName, String familyName);

    public abstract boolean setEmail(String eMail);

    public abstract VerifyRegistrationResponse autoVerify();

    public abstract CompleteRegistrationResponse registerAsTestUser(String deviceName);

    public abstract boolean deleteUser();

    public abstract void logout();

    /**
     * The long MXTime goes through unchanged and has the same type as UserAttributes.mSignupDate.
     */
    public abstract boolean setSignupDate(long MXTime);

    /**
     * Returns the String produced on the native side for the given ExistingLogin, with no check in
     * Java.
     */
    public abstract String configureWithExistingLogin(ExistingLogin input);

    /**
     * Wraps a handle to a native user manager; no code in this class calls the private
     * constructor.
     */
    private static final class CppProxy extends UserManagerIntf {
        /**
         * Opaque native handle, fixed for the proxy's life and passed as the first argument of
         * every native call.
         */
        private final long nativeRef;
        /**
         * Starts false and is set true only by destroy; every forwarding method checks it before
         * using nativeRef.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle is refused at once, so a constructed proxy never holds zero.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy() {
            // getAndSet returns the old value, so only the first of several destroy calls,
            // including one from finalize, reaches nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }

        /**
         * Releases the native object when the collector reclaims the proxy; after an explicit
         * destroy this does nothing more.
         */
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        public void setDelegate(UserManagerDelegateIntf delegate) {
            // Checked only when assertions are enabled; with them off, the call goes ahead with
            // nativeRef even after destroy. The same guard opens every method below.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setDelegate(this.nativeRef, delegate);
        }

        private native void native_setDelegate(long _nativeRef, UserManagerDelegateIntf delegate);

        public String configureWithExistingLogin(ExistingLogin input) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_configureWithExistingLogin(this.nativeRef, input);
        }

        private native String native_configureWithExistingLogin(long _nativeRef, ExistingLogin input);

        public UserIntf getCurrentUser() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Each call returns whatever object native_getCurrentUser produces, since the proxy
            // keeps no copy between calls.
            return native_getCurrentUser(this.nativeRef);
        }

        private native UserIntf native_getCurrentUser(long _nativeRef);

        public boolean isRegistered() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isRegistered(this.nativeRef);
        }

        private native boolean native_isRegistered(long _nativeRef);

        public boolean isInvited() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isInvited(this.nativeRef);
        }

        private native boolean native_isInvited(long _nativeRef);

        public String getUserID() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getUserID(this.nativeRef);
        }

        private native String native_getUserID(long _nativeRef);

        public String getDeviceID() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getDeviceID(this.nativeRef);
        }

        private native String native_getDeviceID(long _nativeRef);

        public String getInviterID() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getInviterID(this.nativeRef);
        }

        private native String native_getInviterID(long _nativeRef);

        public InviteBatch getInviteBatch() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getInviteBatch(this.nativeRef);
        }

        private native InviteBatch native_getInviteBatch(long _nativeRef);

        public int getInviteTopFriendsCap() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getInviteTopFriendsCap(this.nativeRef);
        }

        private native int native_getInviteTopFriendsCap(long _nativeRef);

        public int getInviteSuggestedFriendsCap() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getInviteSuggestedFriendsCap(this.nativeRef);
        }

        private native int native_getInviteSuggestedFriendsCap(long _nativeRef);

        public int getInviteHomeInvitesCap() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getInviteHomeInvitesCap(this.nativeRef);
        }

        private native int native_getInviteHomeInvitesCap(long _nativeRef);

        public int getClientInviteHardCap() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getClientInviteHardCap(this.nativeRef);
        }

        private native int native_getClientInviteHardCap(long _nativeRef);

        public boolean getServerInviteEnabled() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getServerInviteEnabled(this.nativeRef);
        }

        private native boolean native_getServerInviteEnabled(long _nativeRef);

        public boolean didLoginAsNewUser() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_didLoginAsNewUser(this.nativeRef);
        }

        private native boolean native_didLoginAsNewUser(long _nativeRef);

        public void setLocale(String language, String region) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setLocale(this.nativeRef, language, region);
        }

        private native void native_setLocale(long _nativeRef, String language, String region);

        public void setPushToken(String token) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setPushToken(this.nativeRef, token);
        }

        private native void native_setPushToken(long _nativeRef, String token);

        public StartRegistrationResponse startRegistrationForPhone(String phone, String phoneRegionCode, RegistrationSendType smsOrVoice) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_startRegistrationForPhone(this.nativeRef, phone, phoneRegionCode, smsOrVoice);
        }

        private native StartRegistrationResponse native_startRegistrationForPhone(long _nativeRef, String phone, String phoneRegionCode, RegistrationSendType smsOrVoice);

        public VerifyRegistrationResponse verifyCode(String code, boolean sendPromo) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_verifyCode(this.nativeRef, code, sendPromo);
        }

        private native VerifyRegistrationResponse native_verifyCode(long _nativeRef, String code, boolean sendPromo);

        public VerifyRegistrationResponse authDigitsWithServiceProvider(String oauthHeader, String xAuthHeader) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_authDigitsWithServiceProvider(this.nativeRef, oauthHeader, xAuthHeader);
        }

        private native VerifyRegistrationResponse native_authDigitsWithServiceProvider(long _nativeRef, String oauthHeader, String xAuthHeader);

        public CompleteRegistrationResponse completeRegistration(String userName, String familyName, String eMail, String avatarPath) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_completeRegistration(this.nativeRef, userName, familyName, eMail, avatarPath);
        }

        private native CompleteRegistrationResponse native_completeRegistration(long _nativeRef, String userName, String familyName, String eMail, String avatarPath);

        public boolean setName(String userName, String familyName) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setName(this.nativeRef, userName, familyName);
        }

        private native boolean native_setName(long _nativeRef, String userName, String familyName);

        public boolean setEmail(String eMail) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setEmail(this.nativeRef, eMail);
        }

        private native boolean native_setEmail(long _nativeRef, String eMail);

        public VerifyRegistrationResponse autoVerify() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_autoVerify(this.nativeRef);
        }

        private native VerifyRegistrationResponse native_autoVerify(long _nativeRef);

        public CompleteRegistrationResponse registerAsTestUser(String deviceName) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_registerAsTestUser(this.nativeRef, deviceName);
        }

        private native CompleteRegistrationResponse native_registerAsTestUser(long _nativeRef, String deviceName);

        public boolean deleteUser() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns the native boolean directly; the proxy itself stays usable afterwards,
            // because only destroy sets the destroyed flag.
            return native_deleteUser(this.nativeRef);
        }

        private native boolean native_deleteUser(long _nativeRef);

        public void logout() {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // logout returns nothing, unlike deleteUser, and it leaves the destroyed flag and
            // nativeRef untouched.
            native_logout(this.nativeRef);
        }

        private native void native_logout(long _nativeRef);

        public boolean setSignupDate(long MXTime) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_setSignupDate(this.nativeRef, MXTime);
        }

        private native boolean native_setSignupDate(long _nativeRef, long MXTime);

        /**
         * Called only from destroy, and at most once for each proxy because of the getAndSet
         * guard.
         */
        private native void nativeDestroy(long nativeRef);
    }
}
