/*
 * Shadow of the native core's application entry points (mp.ApplicationIntf, static natives of hbmx_android):
 * each getter returns the one instance of that manager in the core stand-in (HbmxCore); greenLightGo lets
 * transfers start. Natives without an implementation here fail loudly.
 */
package co.prisator.standin.core;

import co.prisator.hbmx.mp.AnalyticsIntf;
import co.prisator.hbmx.mp.AppCallbackIntf;
import co.prisator.hbmx.mp.ApplicationIntf;
import co.prisator.hbmx.mp.ConnectionManagerIntf;
import co.prisator.hbmx.mp.DataLayerIntf;
import co.prisator.hbmx.mp.ExperimentIntf;
import co.prisator.hbmx.mp.PushManagerIntf;
import co.prisator.hbmx.mp.RestApiIntf;
import co.prisator.hbmx.mp.TransmissionManagerIntf;
import co.prisator.hbmx.mp.UserManagerIntf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ApplicationIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowApplicationIntf {
    @Implementation
    protected static void configure(AppCallbackIntf appCallback) {
        HbmxCore.get().appCallback = appCallback;
    }

    @Implementation
    protected static ExperimentIntf experimentManager() {
        return HbmxCore.get().experiments;
    }

    @Implementation
    protected static void greenLightGo() {
        HbmxCore core = HbmxCore.get();
        core.greenLight = true;
        core.transmissions.resume();
    }

    @Implementation
    protected static DataLayerIntf getDataLayer() {
        return HbmxCore.get().dataLayer;
    }

    @Implementation
    protected static RestApiIntf getRestApi() {
        return HbmxCore.get().restApi;
    }

    @Implementation
    protected static ConnectionManagerIntf getConnectionManager() {
        return HbmxCore.get().connection;
    }

    @Implementation
    protected static UserManagerIntf getUserManager() {
        return HbmxCore.get().userManager;
    }

    @Implementation
    protected static PushManagerIntf getPushManager() {
        return HbmxCore.get().push;
    }

    @Implementation
    protected static AnalyticsIntf getAnalytics() {
        return HbmxCore.get().analytics;
    }

    @Implementation
    protected static TransmissionManagerIntf getTransmissionManager() {
        return HbmxCore.get().transmissions;
    }
}
