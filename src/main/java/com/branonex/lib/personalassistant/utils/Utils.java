/*
 * Static helpers for platform version checks, device classification and dp-to-pixel conversion.
 */
package com.branonex.lib.personalassistant.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.branonex.lib.personalassistant.R;

public class Utils {

    /**
     * Cached after the first lookup, so later calls ignore their context.
     */
    private static DeviceType deviceType;

    public static boolean isKitKatOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    public static boolean isMarshmallowOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    public static boolean isLollipopOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static DeviceType getDeviceType(Context context) {

        if (deviceType == null) {
            // The device_type string resource must hold "Phone", "Phablet" or "Tablet", or
            // DeviceType throws.
            String type = context.getResources().getString(R.string.device_type);
            deviceType = DeviceType.getDeviceType(type);
        }

        return deviceType;
    }

    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by the display density; for example, 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }
}
