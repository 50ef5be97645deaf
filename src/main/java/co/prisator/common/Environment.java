/*
 * Holds per-build settings in public fields, which are set after construction, together with
 * values that are derived. The constructor needs a Context and creates a session ID. It also
 * derives the build flavor from the package name, and the isXBuild() checks compare against that
 * flavor. The accessors mostly return fields. A few compute values: the display title, the support
 * address list, and the API host and URL, which switch on _isLocalServer.
 */
package co.prisator.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import co.prisator.common.utils.XIDUtils;
import co.prisator.common.video.VideoQualityProfile;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides access to environment settings that differ between builds.
 */
public class Environment {
    private static final Logger Log = LoggerFactory.getLogger(Environment.class);

    // Build-specific variables

    public String _amplitudeToken;
    public String _logentriesToken;
    public String _logentriesLink;
    public String _appseeToken;
    public String _flurryToken;
    public String _kikCardURL;
    public String _videoDiagnosticApi;
    public String _apptimizeToken;
    public String _installUrl;

    public VideoQualityProfile _videoProfile;
    public Pair<Integer, Integer> _targetPreviewDimensions;

    public String _gcmID;

    public String _supportEmailSubject;
    public String _supportEmailAddress;
    public String _appName;
    public String _buildNumber;
    public String _apiHostName;
    public String _appType;

    public boolean _animatedThumbsEnabled;

    public boolean _smsSupported;

    /**
     * False unless changed by a subclass; when true, getApiHostName() and getApiUrl() return a
     * fixed local host on port 8000 instead of _apiHostName.
     */
    protected boolean _isLocalServer;

    public String _versionsObjectName;

    public boolean isUnitTest = false;

    public String _productionPackage;

    public long _videoCacheLimitBytes;

    private Context _context;
    protected String _sessionID;
    private String _buildFlavor;
    private boolean _isDebuggable;

    public Environment(Context context, boolean isDebuggable) {
        _context = context;
        _isDebuggable = isDebuggable;
        // Each Environment instance gets its own session ID, which is later passed to Hbmx.
        _sessionID = XIDUtils.createXID();

        String packageName = _context.getPackageName();
        // The flavor is the text after the last dot of the package name. A package ending in
        // ".beta" gives "beta", while one ending in ".app" gives "app", which becomes "release". A
        // name with no dot is used whole.
        _buildFlavor = packageName.substring(packageName.lastIndexOf('.') + 1);
        if(!(_buildFlavor.equals("debug") || _buildFlavor.equals("beta") || _buildFlavor.equals("nightly"))) {
            _buildFlavor = "release";
        }
    }

    //
    // Android configuration
    //

    public File getFilesDir() {
        return _context.getFilesDir();
    }

    public String getPlatformType() {
        return "android";
    }

    public String getPlatformVersionString() {
        // The SDK level as text, for example 23 becomes "23".
        return Integer.toString(getPlatformVersion());
    }

    public int getPlatformVersion() {
        return Build.VERSION.SDK_INT;
    }

    public boolean isDebugBuild() {
        return _buildFlavor.equals("debug");
    }

    public boolean isNightlyBuild() {
        return _buildFlavor.equals("nightly");
    }

    public boolean isBetaBuild() {
        return _buildFlavor.equals("beta");
    }

    public boolean isReleaseBuild() {
        return _buildFlavor.equals("release");
    }

    public boolean isDebuggable() {
        return _isDebuggable;
    }

    public String getBuildFlavor() {
        return _buildFlavor;
    }

    public boolean isLocalServer() {
        return _isLocalServer;
    }

    /**
     * Returns null if there is no PackageManager or the package lookup fails.
     */
    public String getVersionName() {
        String versionName = null;
        try {
            PackageManager pm = _context.getPackageManager();
            String packageName = _context.getPackageName();
            PackageInfo info = pm != null ?
                    pm.getPackageInfo(packageName, 0) : null;
            if (info != null) {
                versionName = info.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.warn("Failed to retrieve version name");
        }

        return versionName;
    }

    public String getAppTitle() {
        String title = getAppName();
        // Only debuggable or beta builds get a build number appended. The versionName is used when
        // _buildNumber is null, and "0" is omitted. For name "App", beta, build "412", the title
        // is "App 412".
        if(isDebuggable()
                || isBetaBuild()) {
            String buildNumber = getBuildNumber();
            if(buildNumber == null) {
                buildNumber = getVersionName();
            }
            if (buildNumber != null && !buildNumber.equals("0")) {
                title += " " + buildNumber;
            }
        }
        return title;
    }

    public String getBuildNumber() {
        return _buildNumber;
    }

    public String getAppName() {
        return _appName;
    }

    public String getGcmID() {
        return _gcmID;
    }

    public String getSupportEmailSubject() {
        return _supportEmailSubject;
    }

    public String[] getSupportEmailAddresses() {
        String addresses = _supportEmailAddress;
        // Needs _supportEmailAddress to be set. The split does not trim, so "x, y" yields "x" and
        // " y" with its leading space.
        return addresses.split(",");
    }

    public String getKikCardURL() {
        return _kikCardURL;
    }

    public String getSessionID() {
        return _sessionID;
    }

    public String getDiagLinkForConversation(String conversationID) {
        return _videoDiagnosticApi + "/conversations/" + conversationID;
    }

    public String getAppType() {
        return _appType;
    }

    public String getApiHostName() {
        if (_isLocalServer) {
            // Returned as host:port, with no scheme.
            return "192.168.1.3" + ":8000";
        }
        else {
            return _apiHostName;
        }
    }

    public String getApiUrl() {
        // The local server is reached over plain http, while the configured host uses https; both
        // end in "/api/v4/".
        if (_isLocalServer) {
            return "http://" + "192.168.1.3" + ":8000/api/v4/";
        }
        else {
            return "https://" + _apiHostName + "/api/v4/";
        }
    }

    public String getAmplitudeToken() {
        return _amplitudeToken;
    }

    public String getLogentriesToken() {
        return _logentriesToken;
    }

    public String getAppseeToken() { return _appseeToken; }

    public String getApptimizeToken() { return _apptimizeToken; }

    public String getInstallUrl() {
        return _installUrl;
    }

    public VideoQualityProfile getVideoQualityProfile() {
        return _videoProfile;
    }

    public Pair<Integer, Integer> getTargetPreviewDimensions() { return _targetPreviewDimensions; }

    public String getVersionsObjectName() {
        return _versionsObjectName;
    }

    public String getProductionPackage() {
        return _productionPackage;
    }

    public boolean getAnimatedThumbsEnabled() {
        return _animatedThumbsEnabled;
    }

    public boolean isSmsSupported() {
        return _smsSupported;
    }

}
