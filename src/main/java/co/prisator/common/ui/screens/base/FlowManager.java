/*
 * Abstract per-app flow settings: which activities serve as home and signup, whether
 * record-and-send is supported, the recorder type and a network throttle. Subclasses supply the
 * abstract answers, and the throttle can be changed at runtime through its setter.
 */
package co.prisator.common.ui.screens.base;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import co.prisator.hbmx.mp.TransmissionSpeed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FlowManager {

    private static final Logger Log = LoggerFactory.getLogger(FlowManager.class);
    /**
     * Starts as DEFAULT and has no setter here.
     */
    private RecorderType _recorderType;
    private TransmissionSpeed _networkThrottle;

    public FlowManager() {
        _recorderType = RecorderType.DEFAULT;
        _networkThrottle = TransmissionSpeed.FULLSPEED;
    }

    /**
     * Named action run against an activity.
     */
    public interface Feature {
        void invoke(Activity activity);
        String getName();
    }

    public enum RecorderType {
        SURFACE,
        CALLBACK,
        DEFAULT,
    }

    public RecorderType recorderType() {
        return _recorderType;
    }

    public abstract boolean isRecordAndSendSupported();

    public TransmissionSpeed getNetworkThrottle() {
        return _networkThrottle;
    }

    public void setNetworkThrottle(TransmissionSpeed throttle) {
        _networkThrottle = throttle;
    }

    public abstract Class<? extends FragmentActivity> getHomeActivity();

    public abstract Class<? extends FragmentActivity> getSignupActivity();
}
