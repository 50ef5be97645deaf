/*
 * Intent that marks the target activity as launched from a BaseActionBarActivity, which the target
 * reads to decide whether pausing or finishing counts as leaving the known activities.
 */
package co.prisator.common.ui.screens.base;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

/**
 * Wrapper for intents for use with classes extending {@link co.prisator.common.ui.screens.base.BaseActionBarActivity}
 */
public class BaseActivityLoadIntent extends Intent {
    /**
     * Reuses Intent's creator, so a parcelled copy comes back as a plain Intent.
     */
    public static final Parcelable.Creator<Intent> CREATOR = Intent.CREATOR;

    public BaseActivityLoadIntent(Context packageContext, Class<? extends co.prisator.common.ui.screens.base.BaseActionBarActivity> cls) {
        super(packageContext, cls);
        if (packageContext instanceof BaseActionBarActivity) {
            putExtra("LOADED_FROM_BASE_ACTIVITY", true);
        }
    }
}
