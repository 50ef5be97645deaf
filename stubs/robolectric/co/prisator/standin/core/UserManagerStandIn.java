/*
 * Stand-in for the native core's user manager (UserManagerIntf): registration of a phone number with a code
 * sent by SMS, verification, completing a new account with name and e-mail and later changes of them, the stored
 * login (device id, secret, user id kept in the platform key-value store under HBMX_ keys), the current user (the
 * app's own User row, written through UserIntf.commit), push token, invite caps, logout and account deletion,
 * against the service.
 */
package co.prisator.standin.core;

import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.PlatformCallbackIntf;
import co.prisator.hbmx.mp.CompleteRegistrationResponse;
import co.prisator.hbmx.mp.CompleteRegistrationStatus;
import co.prisator.hbmx.mp.ExistingLogin;
import co.prisator.hbmx.mp.InviteBatch;
import co.prisator.hbmx.mp.RegistrationSendType;
import co.prisator.hbmx.mp.StartRegistrationResponse;
import co.prisator.hbmx.mp.StartRegistrationStatus;
import co.prisator.hbmx.mp.UserAttributes;
import co.prisator.hbmx.mp.UserFields;
import co.prisator.hbmx.mp.UserIntf;
import co.prisator.hbmx.mp.UserManagerDelegateIntf;
import co.prisator.hbmx.mp.UserManagerIntf;
import co.prisator.hbmx.mp.UserRecord;
import co.prisator.hbmx.mp.VerifyRegistrationResponse;
import co.prisator.hbmx.mp.VerifyRegistrationStatus;
import co.prisator.hbmx.HttpResponse;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONObject;

public final class UserManagerStandIn extends UserManagerIntf {
    private final HbmxCore _core;
    private volatile UserManagerDelegateIntf _delegate;
    private volatile UserIntf _current;
    /** The number a code was sent to, and the number verified as a new account. */
    private volatile String _pendingPhone;
    private volatile String _verifiedPhone;
    /** Kept only while the platform store isn't there yet. */
    private String _memSecret;

    UserManagerStandIn(HbmxCore core) {
        _core = core;
    }

    void reset() {
        _current = null;
        _pendingPhone = null;
        _verifiedPhone = null;
        _memSecret = null;
    }

    // ---- the stored login

    private PlatformCallbackIntf kv() {
        return _core.platform;
    }

    private String getString(String key) {
        PlatformCallbackIntf p = kv();
        String v = p != null ? p.getKeyValueString(key) : null;
        return v == null || v.isEmpty() ? null : v;
    }

    private void setString(String key, String value) {
        PlatformCallbackIntf p = kv();
        if (p != null) {
            p.setKeyValueString(key, value != null ? value : "");
        }
    }

    private int getInt(String key) {
        PlatformCallbackIntf p = kv();
        return p != null ? p.getKeyValueInteger(key) : 0;
    }

    private boolean getBool(String key) {
        PlatformCallbackIntf p = kv();
        return p != null && p.getKeyValueBoolean(key);
    }

    private void setBool(String key, boolean value) {
        PlatformCallbackIntf p = kv();
        if (p != null) {
            p.setKeyValueBoolean(key, value);
        }
    }

    String secret() {
        String s = getString("SECRET");
        return s != null ? s : _memSecret;
    }

    private void setSecret(String secret) {
        _memSecret = secret;
        setString("SECRET", secret);
    }

    private void clearLogin() {
        for (String key : new String[] {"SECRET", "USER_ID", "PHONE", "INVITER", "PUSH_TOKEN"}) {
            setString(key, null);
        }
        setBool("NEW_USER", false);
        setBool("INVITED", false);
        _memSecret = null;
        _current = null;
        _pendingPhone = null;
        _verifiedPhone = null;
    }

    /** Writes the account into the app's User row, keeps it as the current user and stores the login. */
    private UserRecord login(JSONObject user, boolean newUser) {
        UserRecord record = record(user);
        UserIntf row = _core.offMain(() -> {
            UserIntf u = _core.users.queryOrCreateByPhone(record.getPhone());
            u.commit(new UserAttributes(record.getUserID(), record.getIsRegistered(), record.getPhone(),
                    record.getFirstName(), record.getLastName(), record.getEmail(), record.getIconID(),
                    record.getSignupAt()), new HashSet<>(EnumSet.allOf(UserFields.class)));
            return u;
        });
        setString("USER_ID", record.getUserID());
        setString("PHONE", record.getPhone());
        setString("INVITER", record.getInviter());
        setBool("INVITED", record.getInvited());
        setBool("NEW_USER", newUser);
        PlatformCallbackIntf p = kv();
        if (p != null) {
            p.setKeyValueInteger("CAP_TOP_FRIENDS", record.getInviteTopFriendsCap());
            p.setKeyValueInteger("CAP_SUGGESTED_FRIENDS", record.getInviteSuggestedFriendsCap());
            p.setKeyValueInteger("CAP_HOME_INVITES", record.getInviteHomeInvitesCap());
            p.setKeyValueInteger("CAP_CLIENT_HARD", record.getClientInviteHardCap());
        }
        _current = row;
        _core.log(LogLevel.INFO, "UserManager.cpp", "logged in as " + record.getUserID() + (newUser ? " (new)" : ""));
        return record;
    }

    static UserRecord record(JSONObject u) {
        return new UserRecord(u.optString("user_id"), u.optString("first_name", null), u.optString("last_name", null),
                u.optBoolean("is_registered"), u.optString("phone"), u.optString("email", null), null,
                u.optString("icon_id", null), u.optBoolean("invited"), u.optString("inviter", null), InviteBatch.NONE,
                u.optLong("signup_at"), u.optInt("invite_top_friends_cap"), u.optInt("invite_suggested_friends_cap"),
                u.optInt("invite_home_invites_cap"), u.optInt("client_invite_hard_cap"),
                u.optBoolean("server_invite_enabled"));
    }

    private void loginComplete(boolean fromVerifyCode) {
        UserManagerDelegateIntf d = _delegate;
        if (d != null) {
            d.onLoginComplete(fromVerifyCode);
        }
    }

    // ---- UserManagerIntf

    @Override
    public void setDelegate(UserManagerDelegateIntf delegate) {
        _delegate = delegate;
    }

    @Override
    public String configureWithExistingLogin(ExistingLogin input) {
        String deviceId = getString("DEVICE_ID");
        if (deviceId == null) {
            deviceId = input != null && input.getDeviceID() != null ? input.getDeviceID() : UUID.randomUUID().toString();
            setString("DEVICE_ID", deviceId);
        }
        if (secret() == null && input != null && input.getSecret() != null && input.getUserID() != null) {
            setSecret(input.getSecret());
            setString("USER_ID", input.getUserID());
            setBool("NEW_USER", input.getLoggedInAsNewUser());
            if (input.getUser() != null) {
                setString("PHONE", input.getUser().getPhone());
                setBool("INVITED", input.getUser().getInvited());
            }
        }
        String userId = getString("USER_ID");
        String phone = getString("PHONE");
        if (secret() != null && userId != null) {
            _current = _core.offMain(() -> {
                UserIntf u = _core.users.queryByXid(userId);
                return u == null && phone != null ? _core.users.queryByPhone(phone) : u;
            });
        }
        return deviceId;
    }

    @Override
    public UserIntf getCurrentUser() {
        return _current;
    }

    @Override
    public boolean isRegistered() {
        UserIntf u = _current;
        return u != null && u.getAttributes().getRegistered();
    }

    @Override
    public boolean isInvited() {
        return getBool("INVITED");
    }

    @Override
    public String getUserID() {
        return _current != null ? getString("USER_ID") : null;
    }

    @Override
    public String getDeviceID() {
        return getString("DEVICE_ID");
    }

    @Override
    public String getInviterID() {
        return getString("INVITER");
    }

    @Override
    public InviteBatch getInviteBatch() {
        return InviteBatch.NONE;
    }

    @Override
    public int getInviteTopFriendsCap() {
        return getInt("CAP_TOP_FRIENDS");
    }

    @Override
    public int getInviteSuggestedFriendsCap() {
        return getInt("CAP_SUGGESTED_FRIENDS");
    }

    @Override
    public int getInviteHomeInvitesCap() {
        return getInt("CAP_HOME_INVITES");
    }

    @Override
    public int getClientInviteHardCap() {
        return getInt("CAP_CLIENT_HARD");
    }

    @Override
    public boolean getServerInviteEnabled() {
        return false;
    }

    @Override
    public boolean didLoginAsNewUser() {
        return getBool("NEW_USER");
    }

    @Override
    public void setLocale(String language, String region) {
        setString("LOCALE", language + "_" + region);
    }

    @Override
    public void setPushToken(String token) {
        setString("PUSH_TOKEN", token);
    }

    static String e164(String phone, String region) {
        if (phone == null) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String r = region;
        if (r != null && r.matches("\\+?[0-9]+")) {
            r = util.getRegionCodeForCountryCode(Integer.parseInt(r.replace("+", "")));
        }
        try {
            Phonenumber.PhoneNumber number = util.parse(phone, r != null ? r.toUpperCase() : "ZZ");
            return util.isPossibleNumber(number) ? util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164) : null;
        } catch (NumberParseException e) {
            return null;
        }
    }

    @Override
    public StartRegistrationResponse startRegistrationForPhone(String phone, String phoneRegionCode,
                                                               RegistrationSendType smsOrVoice) {
        String e164 = e164(phone, phoneRegionCode);
        if (e164 == null) {
            return new StartRegistrationResponse(null, StartRegistrationStatus.INVALID_PHONE_NUMBER);
        }
        HttpResponse r = _core.request("POST", "registration/start", null, bytes(HbmxCore.obj("phone", e164,
                "device_id", getDeviceID(), "send_type", smsOrVoice.name())), false);
        if (!HbmxCore.succeeded(r)) {
            return new StartRegistrationResponse(null, errorStatus(r, StartRegistrationStatus.class,
                    StartRegistrationStatus.NETWORK_ERROR, StartRegistrationStatus.UNKNOWN_ERROR));
        }
        _pendingPhone = e164;
        return new StartRegistrationResponse(HbmxCore.parse(r.getBody()).optString("code_prefix", null),
                StartRegistrationStatus.NO_ERROR);
    }

    private static byte[] bytes(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static <E extends Enum<E>> E errorStatus(HttpResponse r, Class<E> type, E network, E unknown) {
        if (r.getError() != null) {
            return network;
        }
        String code = HbmxCore.apiError(r);
        for (E e : type.getEnumConstants()) {
            if (e.name().equals(code)) {
                return e;
            }
        }
        return unknown;
    }

    private VerifyRegistrationResponse verify(JSONObject request) {
        String phone = _pendingPhone;
        if (phone == null) {
            return new VerifyRegistrationResponse(VerifyRegistrationStatus.CODE_NOT_FOUND, null);
        }
        HttpResponse r = _core.request("POST", "registration/verify", null, bytes(request), false);
        if (!HbmxCore.succeeded(r)) {
            return new VerifyRegistrationResponse(errorStatus(r, VerifyRegistrationStatus.class,
                    VerifyRegistrationStatus.NETWORK_ERROR, VerifyRegistrationStatus.UNKNOWN_ERROR), null);
        }
        JSONObject answer = HbmxCore.parse(r.getBody());
        _pendingPhone = null;
        setSecret(answer.optString("secret"));
        JSONObject user = answer.optJSONObject("user");
        if (user != null && user.optBoolean("is_registered")) {
            UserRecord record = login(user, false);
            loginComplete(true);
            return new VerifyRegistrationResponse(VerifyRegistrationStatus.NO_ERROR, record);
        }
        // A number with no account yet: the account is completed with a name next.
        _verifiedPhone = phone;
        return new VerifyRegistrationResponse(VerifyRegistrationStatus.NO_ERROR, null);
    }

    @Override
    public VerifyRegistrationResponse verifyCode(String code, boolean sendPromo) {
        return verify(HbmxCore.obj("phone", String.valueOf(_pendingPhone), "code", code == null ? "" : code,
                "device_id", getDeviceID(), "send_promo", sendPromo));
    }

    @Override
    public VerifyRegistrationResponse autoVerify() {
        // The service verifies a number without a code only where it allows that (its test numbers).
        return verify(HbmxCore.obj("phone", String.valueOf(_pendingPhone), "auto", true, "device_id", getDeviceID()));
    }

    @Override
    public VerifyRegistrationResponse authDigitsWithServiceProvider(String oauthHeader, String xAuthHeader) {
        _core.log(LogLevel.WARN, "UserManager.cpp", "no Digits provider on this service");
        return new VerifyRegistrationResponse(VerifyRegistrationStatus.UNKNOWN_ERROR, null);
    }

    @Override
    public CompleteRegistrationResponse completeRegistration(String userName, String familyName, String eMail,
                                                             String avatarPath) {
        if (_verifiedPhone == null || secret() == null) {
            return new CompleteRegistrationResponse(CompleteRegistrationStatus.USER_NOT_CREATED, null);
        }
        HttpResponse r = _core.request("POST", "registration/complete", null, bytes(HbmxCore.obj(
                "first_name", userName == null ? "" : userName, "last_name", familyName == null ? "" : familyName,
                "email", eMail == null ? "" : eMail)), true);
        if (!HbmxCore.succeeded(r)) {
            return new CompleteRegistrationResponse(errorStatus(r, CompleteRegistrationStatus.class,
                    CompleteRegistrationStatus.NETWORK_ERROR, CompleteRegistrationStatus.UNKNOWN_ERROR), null);
        }
        _verifiedPhone = null;
        UserRecord record = login(HbmxCore.parse(r.getBody()).optJSONObject("user"), true);
        loginComplete(false);
        return new CompleteRegistrationResponse(CompleteRegistrationStatus.NO_ERROR, record);
    }

    private boolean commitCurrent(UserFields field, UserAttributes attributes) {
        UserIntf u = _current;
        if (u == null) {
            return false;
        }
        _core.offMain(() -> {
            u.commit(attributes, new HashSet<>(EnumSet.of(field)));
            return null;
        });
        return true;
    }

    private UserAttributes with(String first, String last, String email, long signup) {
        UserAttributes a = _current.getAttributes();
        return new UserAttributes(a.getXid(), a.getRegistered(), a.getPhone(), first != null ? first : a.getFirstName(),
                last != null ? last : a.getLastName(), email != null ? email : a.getEmail(), a.getImageXid(),
                signup >= 0 ? signup : a.getSignupDate());
    }

    /** Sends a change of one's own account to the service; false when it refuses it or can't be reached. */
    private boolean changeAccount(JSONObject change) {
        return _current != null && HbmxCore.succeeded(_core.request("PUT", "me", null, bytes(change), true));
    }

    @Override
    public boolean setName(String userName, String familyName) {
        return changeAccount(HbmxCore.obj("first_name", userName == null ? "" : userName,
                "last_name", familyName == null ? "" : familyName))
                && commitCurrent(UserFields.FIRST_NAME, with(userName, null, null, -1))
                && commitCurrent(UserFields.LAST_NAME, with(null, familyName, null, -1));
    }

    @Override
    public boolean setEmail(String eMail) {
        return changeAccount(HbmxCore.obj("email", eMail == null ? "" : eMail))
                && commitCurrent(UserFields.EMAIL, with(null, null, eMail, -1));
    }

    @Override
    public boolean setSignupDate(long MXTime) {
        return _current != null && commitCurrent(UserFields.SIGNUP_DATE, with(null, null, null, MXTime));
    }

    @Override
    public CompleteRegistrationResponse registerAsTestUser(String deviceName) {
        HttpResponse r = _core.request("POST", "registration/test_user", null,
                bytes(HbmxCore.obj("name", deviceName == null ? "Test" : deviceName)), false);
        if (!HbmxCore.succeeded(r)) {
            return new CompleteRegistrationResponse(errorStatus(r, CompleteRegistrationStatus.class,
                    CompleteRegistrationStatus.NETWORK_ERROR, CompleteRegistrationStatus.UNKNOWN_ERROR), null);
        }
        JSONObject answer = HbmxCore.parse(r.getBody());
        setSecret(answer.optString("secret"));
        UserRecord record = login(answer.optJSONObject("user"), true);
        loginComplete(false);
        return new CompleteRegistrationResponse(CompleteRegistrationStatus.NO_ERROR, record);
    }

    private void loggedOut() {
        clearLogin();
        UserManagerDelegateIntf d = _delegate;
        if (d != null) {
            d.onLogout();
        }
    }

    @Override
    public boolean deleteUser() {
        if (secret() == null) {
            return false;
        }
        HttpResponse r = _core.request("DELETE", "me", null, null, true);
        if (!HbmxCore.succeeded(r)) {
            return false;
        }
        loggedOut();
        return true;
    }

    @Override
    public void logout() {
        if (secret() != null) {
            _core.request("POST", "me/logout", null, null, true);
        }
        loggedOut();
    }
}
