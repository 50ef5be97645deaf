/*
 * Stand-in for New Relic's instrumented JSONObject (com.newrelic.agent.android.instrumentation): the agent
 * can't run here, so it parses with org.json.JSONObject and measures nothing.
 */
package com.newrelic.agent.android.instrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectInstrumentation {
    public static JSONObject init(String json) throws JSONException {
        return new JSONObject(json);
    }
}
