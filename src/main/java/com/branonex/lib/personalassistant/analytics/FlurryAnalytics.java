/*
 * Gates FlurryAgent event logging behind a static flag that starts off. Every sendEvent returns
 * without logging until enable(true) is called. The overloads send either a bare event name or one
 * holding one or two key-value pairs.
 */
package com.branonex.lib.personalassistant.analytics;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryAnalytics {

    public static String KEY_SOURCE = "Source";
    public static String KEY_TYPE = "Type";
    public static String KEY_VERSION = "Version";

    /**
     * Shared by every caller in the process, and false until enable is called.
     */
    private static boolean enabled = false;

    private FlurryAnalytics() {
    }

    public static void enable(boolean enable) {
        enabled = enable;
    }

    public static void sendEvent(String action) {
        if (!enabled)
            return;
        FlurryAgent.logEvent(action);
    }

    public static void sendEvent(String action, String key, String value) {
        if (!enabled)
            return;

        Map<String, String> params = new HashMap<String, String>();
        params.put(key, value);


        FlurryAgent.logEvent(action, params);
    }

    public static void sendEvent(String action, String key1, String value1, String key2, String value2) {
        if (!enabled)
            return;

        // When key1 equals key2, value2 replaces value1, so only one pair is sent.
        Map<String, String> params = new HashMap<String, String>();
        params.put(key1, value1);
        params.put(key2, value2);


        FlurryAgent.logEvent(action, params);
    }
}
