/*
 * Immutable bundle of build, device, app and session details that Hbmx hands to both
 * PlatformImpl.initialize and BaseIntf.configure at startup. Every field is final and set once in
 * the constructor. The getters return the stored values unchanged, so a new Environment is needed
 * to change any setting.
 */
package co.prisator.hbmx;

final public class Environment {
    /**
     * Enum value; may be null, since the constructor does not check it.
     */
    final BuildType mBuildType;
    final boolean mEnableAnimatedThumbs;
    final boolean mEnableHardwareDecoding;
    /**
     * Stored as given; no format or null check happens here.
     */
    final String mApiHostName;
    final String mAppType;
    final String mAppVersion;
    final String mAppBuild;
    final String mPlatformType;
    final String mPlatformVersion;
    final String mFlavor;
    final String mManufacturer;
    final String mModel;
    /**
     * Path string kept verbatim; nothing in this class checks that it exists.
     */
    final String mDataDirectory;
    /**
     * Appears in full in toString output.
     */
    final String mSessionID;
    /**
     * Plain flag; this class attaches no behaviour to it.
     */
    final boolean mUnitTesting;
    final boolean mLocalServer;

    /**
     * Takes sixteen positional values with no validation. Two booleans come first, then twelve
     * Strings, then two more booleans. Swapping two arguments of the same type therefore compiles
     * without error and silently stores the wrong setting; passing api_host_name and app_type in
     * reverse, for instance, gives no warning.
     */
    public Environment(BuildType build_type, boolean enable_animated_thumbs, boolean enable_hardware_decoding, String api_host_name, String app_type, String app_version, String app_build, String platform_type, String platform_version, String flavor, String manufacturer, String model, String data_directory, String sessionID, boolean unit_testing, boolean local_server) {
        // Each assignment copies the reference or value straight from the matching parameter, so a
        // null argument stays null.
        this.mBuildType = build_type;
        this.mEnableAnimatedThumbs = enable_animated_thumbs;
        this.mEnableHardwareDecoding = enable_hardware_decoding;
        this.mApiHostName = api_host_name;
        this.mAppType = app_type;
        this.mAppVersion = app_version;
        this.mAppBuild = app_build;
        this.mPlatformType = platform_type;
        this.mPlatformVersion = platform_version;
        this.mFlavor = flavor;
        this.mManufacturer = manufacturer;
        this.mModel = model;
        this.mDataDirectory = data_directory;
        this.mSessionID = sessionID;
        this.mUnitTesting = unit_testing;
        this.mLocalServer = local_server;
    }

    public final BuildType getBuildType() {
        return mBuildType;
    }

    public final boolean getEnableAnimatedThumbs() {
        return mEnableAnimatedThumbs;
    }

    public final boolean getEnableHardwareDecoding() {
        return mEnableHardwareDecoding;
    }

    public final String getApiHostName() {
        return mApiHostName;
    }

    public final String getAppType() {
        return mAppType;
    }

    public final String getAppVersion() {
        return mAppVersion;
    }

    public final String getAppBuild() {
        return mAppBuild;
    }

    public final String getPlatformType() {
        return mPlatformType;
    }

    public final String getPlatformVersion() {
        return mPlatformVersion;
    }

    public final String getFlavor() {
        return mFlavor;
    }

    public final String getManufacturer() {
        return mManufacturer;
    }

    public final String getModel() {
        return mModel;
    }

    public final String getDataDirectory() {
        return mDataDirectory;
    }

    public final String getSessionID() {
        return mSessionID;
    }

    public final boolean getUnitTesting() {
        return mUnitTesting;
    }

    public final boolean getLocalServer() {
        return mLocalServer;
    }

    /**
     * Concatenates every field in declaration order. Null strings print as "null", and the data
     * directory and session ID show up in full wherever this object is logged.
     */
    @Override
    public final String toString() {
        return "Environment{" +
                "mBuildType=" + mBuildType +
                ",mEnableAnimatedThumbs=" + mEnableAnimatedThumbs +
                ",mEnableHardwareDecoding=" + mEnableHardwareDecoding +
                ",mApiHostName=" + mApiHostName +
                ",mAppType=" + mAppType +
                ",mAppVersion=" + mAppVersion +
                ",mAppBuild=" + mAppBuild +
                ",mPlatformType=" + mPlatformType +
                ",mPlatformVersion=" + mPlatformVersion +
                ",mFlavor=" + mFlavor +
                ",mManufacturer=" + mManufacturer +
                ",mModel=" + mModel +
                ",mDataDirectory=" + mDataDirectory +
                ",mSessionID=" + mSessionID +
                ",mUnitTesting=" + mUnitTesting +
                ",mLocalServer=" + mLocalServer +
                "}";
    }
}
