/*
 * Stand-in for New Relic's instrumented BitmapFactory (com.newrelic.agent.android.instrumentation): the agent
 * can't run here, so it decodes with BitmapFactory and measures nothing.
 */
package com.newrelic.agent.android.instrumentation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public class BitmapFactoryInstrumentation {
    public static Bitmap decodeStream(InputStream stream) {
        return BitmapFactory.decodeStream(stream);
    }
}
