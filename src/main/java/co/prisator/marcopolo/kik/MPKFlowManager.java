/*
 * Tells the shared navigation code which concrete activities serve as this variant's home and
 * signup screens, and reports record-and-send as supported. Every answer is a fixed value.
 */
package co.prisator.marcopolo.kik;

import android.support.v4.app.FragmentActivity;

import co.prisator.common.ui.screens.base.FlowManager;
import co.prisator.marcopolo.kik.ui.screens.home.MPKHomeActivity;
import co.prisator.marcopolo.kik.ui.screens.signup.MPKSignupActivity;

public class MPKFlowManager extends FlowManager {
    @Override
    public Class<? extends FragmentActivity> getHomeActivity() {
        return MPKHomeActivity.class;
    }

    @Override
    public Class<? extends FragmentActivity> getSignupActivity() {
        return MPKSignupActivity.class;
    }

    @Override
    public boolean isRecordAndSendSupported() {
        return true;
    }
}
