/*
 * Base Application for the app, reached anywhere through the static getInstance(). onCreate()
 * stores the instance and builds the ANR reporter and version manager. Subclasses must set
 * _environment before initialize(), which runs initializeImpl() once to set up Hbmx, ModelLibrary,
 * StrictMode, stock tiles and codecs. Foreground and background are tracked by a flag.
 * setCurrentActivity() moves it to foreground, and onTrimMemory() moves it to background. Each
 * move runs a handler that informs Analytics and BaseIntf and starts or stops the ANR reporter.
 */
package co.prisator.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import co.prisator.common.logging.Analytics;
import co.prisator.common.models.Conversation;
import co.prisator.common.models.Message;
import co.prisator.common.models.User;
import co.prisator.common.ormlite.CommonDaoManager;
import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.common.utils.DevUtils;
import co.prisator.common.utils.Preferences;
import co.prisator.common.utils.StockConversationTiles;
import co.prisator.common.video.codec.CodecFactory;
import co.prisator.hbmx.BaseIntf;
import co.prisator.hbmx.BuildType;
import co.prisator.hbmx.Hbmx;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommonApplication extends MultiDexApplication {
    private static final Logger Log = LoggerFactory.getLogger(CommonApplication.class);
    /**
     * Null until onCreate() runs; volatile so threads other than the main thread see the
     * assignment.
     */
    protected static volatile CommonApplication _instance;
    public Environment _environment;
    public FlowManager _flowManager;
    private volatile Activity _currentActivity;
    public volatile boolean _initialized = false;
    /**
     * Starts true so that the first activity set after initialize() counts as entering the
     * foreground.
     */
    private volatile boolean _inBackground = true;

    private boolean _appseeStarted = false;

    private VersionManager _versionManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so that later code in this process can call getInstance().
        _instance = this;

        disableHardwareMenuKey();

        // Created here but not started; handleAppEnteredForeground() starts it.
        _anrReporter = new ANRReporter();

        _versionManager = new VersionManager();
    }

    private ANRReporter _anrReporter;

    @Override
    public void onTrimMemory(int level) {
        // Only a foreground-to-background change is handled, so repeated trim callbacks fire the
        // background handler once. A level not in the list, such as TRIM_MEMORY_RUNNING_LOW,
        // leaves the state unchanged.
        if (!_inBackground) {
            if (level == TRIM_MEMORY_BACKGROUND
                    || level == TRIM_MEMORY_UI_HIDDEN
                    || level == TRIM_MEMORY_MODERATE
                    || level == TRIM_MEMORY_COMPLETE) {
                Log.info("onTrimMemory indicating background - level: " + level);
                _inBackground = true;
                handleAppEnteredBackground();
            }
        }
        super.onTrimMemory(level);
    }

    public static Environment getEnvironment() {
        // Reads the field through the singleton, so it needs onCreate() to have run and a subclass
        // to have set _environment.
        return CommonApplication.getInstance()._environment;
    }

    public FlowManager getFlow() {
        return _flowManager;
    }

    public abstract boolean isRecording();

    public abstract boolean isPlaying();

    public Activity getCurrentActivity() {
        return _currentActivity;
    }

    /**
     * Passing null clears the activity but never marks the app as backgrounded; only
     * onTrimMemory() does that.
     */
    public void setCurrentActivity(Activity activity) {
        _currentActivity = activity;
        // Before initialize() the activity is stored but no foreground event fires. _inBackground
        // stays true, so the first call after initialization fires it.
        if (activity != null && _initialized && _inBackground) {
            _inBackground = false;
            handleAppEnteredForeground();
        }
    }
    /**
     * Based on the current activity, not on _inBackground, so the two can disagree, for example
     * after the activity is cleared but before a trim callback arrives.
     */
    public boolean isInForeground() {
        return getCurrentActivity() != null;
    }

    public boolean isInBackground() {
        return _inBackground;
    }

    public Point getDisplaySize() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        final Point point = new Point();
        display.getSize(point);

        return point;
    }

    public Point getDisplaySizeInches() {

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // Float division, truncated by the int cast: 1080 px at 420 dpi gives 2.57, which is
        // reported as 2 inches.
        double x = dm.widthPixels / dm.xdpi;
        double y = dm.heightPixels / dm.ydpi;

        return new Point((int) x, (int) y);
    }

    public boolean isAppseeEnabled() {
        return false;
    }

    /**
     * Meant for the main thread only; the flag is neither volatile nor synchronized.
     */
    public boolean isAppseeStarted() {
        DevUtils.AssertMainThread();
        return _appseeStarted;
    }

    public void setAppseeStarted() {
        DevUtils.AssertMainThread();
        _appseeStarted = true;
    }

    public void logout() {
        Preferences.getInstance().clear();
        CommonDaoManager.getInstance().reset();
    }

    public synchronized void initialize() {
        // The flag is set only after initializeImpl() returns, so if it throws, a later call tries
        // again; synchronized keeps two callers from running it at once.
        if(!_initialized) {
            initializeImpl();
            _initialized = true;
        }
    }

    public void launch(Context context, String assetID, Conversation conversation, Message video, boolean playVideo) {
        context.startActivity(getLaunchIntent(context, assetID, conversation, video, playVideo));
    }

    public abstract Intent getLaunchIntent(Context context, String assetID, Conversation conversation, Message video, boolean playVideo);

    /**
     * This and the following hooks do nothing here; subclasses override the ones they support.
     */
    public void runSyncService() {
    }

    public void runSyncServiceSynchronous() {
    }

    public void runTransferQueuingService() {
    }

    public void runInviteService() {
    }

    public void incrementKeepAliveCount() {
    }

    public void decrementKeepAliveCount() {
    }

    public void updateAggregateNewVideoNotification() {
    }

    protected synchronized void initializeImpl() {
        // The directory sits under the app's files dir; mkdir() returning false for an existing
        // directory is ignored.
        String hbmxDirectory = _environment.getFilesDir() + File.separator + "hbmx";
        new File(hbmxDirectory).mkdir();
        // Debuggable builds are passed as BuildType.DEV and all others as PROD; the environment is
        // fed from _environment plus the device maker and model.
        Hbmx.initialize(this, new co.prisator.hbmx.Environment(
                _environment.isDebuggable() ? BuildType.DEV : BuildType.PROD,
                _environment.getAnimatedThumbsEnabled(),
                false,
                _environment.getApiHostName(),
                _environment.getAppType(),
                _environment.getVersionName(),
                _environment.getBuildNumber(),
                _environment.getPlatformType(),
                _environment.getPlatformVersionString(),
                _environment.getBuildFlavor(),
                Build.MANUFACTURER,
                Build.MODEL,
                hbmxDirectory,
                _environment.getSessionID(),
                false,
                _environment.isLocalServer()
        ));

        Log.trace("INIT: Initting ModelLibrary");
        ModelLibrary.initialize(this, _environment);

        // Only debuggable builds get StrictMode; violations are logged, not fatal.
        if (getEnvironment().isDebuggable()) {
            Log.warn("Enabling StrictMode policies");
            StrictMode.setThreadPolicy(
                    new StrictMode.ThreadPolicy.Builder()
                            .detectCustomSlowCalls()
                            .detectNetwork()
                            .penaltyLog()
                            .build()
            );

            StrictMode.setVmPolicy(
                    new StrictMode.VmPolicy.Builder()
                            .detectAll()
                            .penaltyLog()
                            .build()
            );
        }

        StockConversationTiles.init(this);

        Log.trace("INIT: Caching codecs");
        CodecFactory.cachePlatformCodecs();
    }

    protected abstract void initializeAnalytics();

    /**
     * Requires a non-null user; its name, id, email and phone are attached to Crashlytics reports.
     */
    public void identify(User user) {
        ModelLibrary.getInstance().setupAnalyticsForUser();
        Crashlytics.setUserName(user.getFullName());
        Crashlytics.setUserIdentifier(user.getXID());
        Crashlytics.setUserEmail(user.getEmail());
        Crashlytics.setString("Phone", user.getPhone());
    }

    public void setBadgeCount(int number) {
        try {
            // A launcher that cannot show badges throws, and the exception is swallowed, so the
            // call has no effect there.
            me.leolin.shortcutbadger.ShortcutBadger.applyCountOrThrow(getApplicationContext(), number);
        } catch(me.leolin.shortcutbadger.ShortcutBadgeException ex) {
            //Currently no associated actions
        }
    }

    private void disableHardwareMenuKey() {
        try {
            // Uses reflection to set ViewConfiguration's sHasPermanentMenuKey to false, so the
            // framework treats the device as having no hardware menu key. Any reflection failure
            // is logged and startup continues.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Log.warn("Failed to disable hardware button", e);
        }
    }

    protected void handleAppEnteredForeground() {
        Log.info("handleAppEnteredForeground");

        Analytics.getInstance().appOpen(false);
        BaseIntf.didEnterForeground();
        // The watchdog runs only while the app is in the foreground and is stopped in
        // handleAppEnteredBackground().
        _anrReporter.start();

        // The version check runs only on API 18 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            _versionManager.checkVersion();
        }
    }

    protected void handleAppEnteredBackground() {
        Log.info("handleAppEnteredBackground");

        Analytics analytics = Analytics.getInstance();
        // Skipped when Analytics has no instance yet.
        if (analytics != null) {
            analytics.appClose();
        }

        BaseIntf.didEnterBackground();
        _anrReporter.stop();
    }

    public static CommonApplication getInstance() {
        return _instance;
    }
}
