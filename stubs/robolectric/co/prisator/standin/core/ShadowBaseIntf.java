/*
 * Shadow of the native core's base entry points (BaseIntf, static natives of hbmx_android): configure hands the
 * environment and the app's log and platform callbacks to the core stand-in; the foreground resumes the transfers
 * the app paused (TransmissionManagerIntf.pauseForBackground), while in the background they go on until the app
 * pauses them; the other calls are logged. Natives without an implementation here fail loudly.
 */
package co.prisator.standin.core;

import co.prisator.hbmx.BaseCallbackIntf;
import co.prisator.hbmx.BaseIntf;
import co.prisator.hbmx.Environment;
import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.PlatformCallbackIntf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = BaseIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowBaseIntf {
    @Implementation
    protected static void configure(Environment environment, BaseCallbackIntf baseCallbackIntf,
                                    PlatformCallbackIntf platformCallbackIntf) {
        HbmxCore core = HbmxCore.get();
        core.environment = environment;
        core.base = baseCallbackIntf;
        core.platform = platformCallbackIntf;
        core.log(LogLevel.INFO, "Base.cpp", "configured for " + core.apiHost());
    }

    @Implementation
    protected static void willTerminate() {
        HbmxCore.get().log(LogLevel.INFO, "Base.cpp", "terminating");
    }

    @Implementation
    protected static void didEnterBackground() {
        HbmxCore.get().log(LogLevel.INFO, "Base.cpp", "entered the background");
    }

    @Implementation
    protected static void didEnterForeground() {
        HbmxCore.get().transmissions.resume();
    }

    @Implementation
    protected static void didHang() {
        HbmxCore.get().log(LogLevel.WARN, "Base.cpp", "app hang reported");
    }

    @Implementation
    protected static void didCrashDuringPreviousSession() {
        HbmxCore.get().log(LogLevel.WARN, "Base.cpp", "crash during previous session reported");
    }

    @Implementation
    protected static BaseCallbackIntf baseInterface() {
        return HbmxCore.get().base;
    }
}
