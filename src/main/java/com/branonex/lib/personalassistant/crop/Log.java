/*
 * Sends error messages, with an optional throwable, to android.util.Log under one fixed tag.
 */
package com.branonex.lib.personalassistant.crop;

/**
 * Small wrapper for android.util.Log
 */
class Log {

    private static final String TAG = "android-crop";

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }
}
