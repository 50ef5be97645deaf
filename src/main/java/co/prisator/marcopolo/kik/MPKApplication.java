/*
 * Configures this application variant. Before handing over to the common startup, onCreate
 * installs two objects: an environment whose tokens, endpoints, cache limit and preview size come
 * mostly from string resources, and a flow manager that names the home and signup screens.
 * Analytics is set up with an Amplitude tracker plus the common analytics handler. isAppseeEnabled
 * turns that feature on only for non-release builds where the stored USER_INVITED flag is set and
 * the default language is English.
 */
package co.prisator.marcopolo.kik;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import co.prisator.anyvideo.kik.R;
import co.prisator.common.Environment;
import co.prisator.common.logging.AmplitudeTracker;
import co.prisator.common.logging.Analytics;
import co.prisator.common.marcopolo.MPCommonApplication;
import co.prisator.common.marcopolo.logging.MPCommonAnalytics;
import co.prisator.common.utils.PhoneUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.hbmx.PlatformKeyValueStore;
import co.prisator.common.video.VideoQualityProfile;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPKApplication extends MPCommonApplication {
    private static final Logger Log = LoggerFactory.getLogger(MPKApplication.class);

    @Override
    public void onCreate() {
        // Both fields are assigned before super.onCreate, so any inherited startup code that reads
        // them already sees this variant's objects.
        _environment = new MPKEnvironment(this);
        _flowManager = new MPKFlowManager();

        super.onCreate();
    }

    @Override
    protected void initializeAnalytics() {
        Analytics.initialize(
            new AmplitudeTracker(getApplicationContext()),
            new MPCommonAnalytics());
    }

    @Override
    public boolean isAppseeEnabled() {
        Environment environment = getEnvironment();
        PlatformKeyValueStore prefs = Preferences.getInstance();
        // All three conditions must hold. Only the language part of the locale is compared, so a
        // default of en_GB passes just like en_US.
        return !environment.isReleaseBuild()
            && prefs.getBoolean("USER_INVITED")
            && Locale.getDefault().getLanguage().equals("en");
    }

    private class MPKEnvironment extends Environment {
        public MPKEnvironment(Context context) {
            // The constructor argument is fixed at false. The fields below are filled from string
            // resources, except for the literal values and the computed ones.
            super(context, false);

            _buildNumber = "4096";
            _amplitudeToken = MPKApplication.this.getString(R.string.config_amplitude_token);
            _logentriesToken = MPKApplication.this.getString(R.string.config_logentries_token);
            _flurryToken = null;
            _appseeToken = MPKApplication.this.getString(R.string.config_appsee_token);
            _apptimizeToken = MPKApplication.this.getString(R.string.config_apptimize_token);

            _installUrl = MPKApplication.this.getString(R.string.config_install_url);
            _supportEmailAddress = MPKApplication.this.getString(R.string.config_support_email_address);
            // Nightly and debug builds replace the configured support address with a fixed test
            // address.
            if (isNightlyBuild() || isDebugBuild()) {
                _supportEmailAddress = "test-support@mail.example";
            }
            _supportEmailSubject = MPKApplication.this.getString(R.string.config_support_email_subject);
            _videoDiagnosticApi = MPKApplication.this.getString(R.string.config_diagnostic_api);
            _logentriesLink = MPKApplication.this.getString(R.string.config_logentries_link);
            _gcmID = MPKApplication.this.getString(R.string.gcm_id);
            _appType = MPKApplication.this.getString(R.string.config_app_type);

            _appName = MPKApplication.this.getString(R.string.app_name);
            _apiHostName = MPKApplication.this.getString(R.string.config_api_host);

            _kikCardURL = MPKApplication.this.getString(R.string.config_kik_card_url);

            // The resource must hold a plain decimal long. A malformed value makes parseLong throw
            // NumberFormatException inside this constructor, and that exception escapes onCreate.
            _videoCacheLimitBytes = Long.parseLong(MPKApplication.this.getString(R.string.config_video_cache_limit_bytes));
            _videoProfile = VideoQualityProfile.CURRENT_MP;

            // Devices on API 18 (JELLY_BEAN_MR2) or later target 1280x720 previews. Older devices
            // fall back to 640x480.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                _targetPreviewDimensions = new Pair<Integer, Integer>(1280, 720);
            } else {
                _targetPreviewDimensions = new Pair<Integer, Integer>(640, 480);
            }

            _productionPackage = "co.prisator.anyvideo.kik";
            _versionsObjectName = "MPK_ANDROID_VERSIONS";
            _animatedThumbsEnabled = true;

            // SMS support is decided per device, from whether it supports telephony.
            _smsSupported = PhoneUtils.supportsTelephony(context);
        }
    }
}
