/*
 * Formats an hour and minute as "HH:MM", either in 24-hour form or in 12-hour form with AM/PM,
 * following the AppSettings preference when initalize has supplied one. The string and millisecond
 * overloads both lead into the int overload.
 */
package com.branonex.lib.personalassistant.utils;

import android.content.Context;

import com.branonex.lib.personalassistant.settings.AppSettings;

import java.util.Calendar;

public class TimeUtil {

    /**
     * Static and refreshed from the settings on each call; it stays false, giving 12-hour output,
     * if initalize was never called.
     */
    private static boolean is24Formate;
    private static AppSettings mAppSettings;

    public static void initalize(Context context){
        mAppSettings = new AppSettings(context);
    }

    public static String getFormatedTime(String hh, String mm) {

        // Input that cannot be parsed becomes 0; for example, ("x", "5") gives "12:05 AM" in
        // 12-hour mode.
        int hours = 0, minutes = 0;

        try {
            hours = Integer.parseInt(hh);
        } catch (NumberFormatException ignored) {
        }
        try {
            minutes = Integer.parseInt(mm);
        } catch (NumberFormatException ignored) {
        }

        return getFormatedTime(hours, minutes);
    }

    public static String getFormatedTime(int hours, int minutes) {
        String amPm = "AM";

        if (mAppSettings != null){
            is24Formate = mAppSettings.isTime24Format();
        }

        if (!is24Formate) {
            // Hour 0 gives 12 AM, 12 gives 12 PM and 13 gives 1 PM, so 13:45 becomes "01:45 PM";
            // hours 1 to 11 keep AM.
            if (hours == 0) {
                hours = 12;
                amPm = "AM";
            } else if (hours == 12) {
                amPm = "PM";
            } else if (hours > 12) {
                hours -= 12;
                amPm = "PM";
            }

        }
        return formateNumber(hours) + ":" + formateNumber(minutes) + (is24Formate ? "" : " " + amPm);
    }

    private static String formateNumber(int num) {

        // Pads single digits, so 7 becomes "07".
        if (num < 10) {
            return "0" + num;
        } else {
            return "" + num;
        }

    }

    public static String getFormatedTime(long time){

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // time is taken as milliseconds past today's local midnight; for example, 34,200,000 ms
        // gives 09:30.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + time);

        return getFormatedTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

    }
}
