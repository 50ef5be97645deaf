/*
 * Stand-in for Apptimize A/B testing (com.apptimize.Apptimize). The service can't run here: set-up is written
 * to the Android log, and no experiment ever runs, so the listener is never called.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

public class Apptimize {
    private static final String TAG = "Apptimize";

    public static void setup(Context context, String appKey) {
        Log.i(TAG, "setup");
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        Log.i(TAG, "experiment listener set; no experiments run here");
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(String experimentName, String variantName, boolean firstRun);
    }
}
