/*
 * Saves two user preferences, a color theme id and a 24-hour time flag, in a shared-preferences
 * file named after the app's package. Each getter reads its value back with a fixed default.
 */
package com.branonex.lib.personalassistant.settings;

import android.content.Context;

import com.branonex.lib.personalassistant.utils.SharedPreferenceManager;

public class AppSettings {

    private final String COLOR_THEME = "color_theme";
    private final String TIME_FORMAT_24 = "time_format_24";
    private String sharedPrefFileName;
    private SharedPreferenceManager mSharedPrefManager;

    public AppSettings(Context context) {
        // For a package a.b the file is a.b.APP_SETTINGS_PREF.
        sharedPrefFileName = context.getPackageName() + ".APP_SETTINGS_PREF";
        mSharedPrefManager = new SharedPreferenceManager(context, sharedPrefFileName);
    }

    /**
     * Any int is stored as given and nothing checks it against the ColorSettings THEME_ constants.
     */
    public void setAppTheme(int theme) {
        mSharedPrefManager.putInt(COLOR_THEME, theme);
    }

    public int getAppTheme() {
        // With nothing saved, the theme is pink. When nothing is saved, the time format below is
        // 12-hour.
        return mSharedPrefManager.getInt(COLOR_THEME, ColorSettings.THEME_PINK);
    }

    public boolean isTime24Format() {
        return mSharedPrefManager.getBoolean(TIME_FORMAT_24, false);
    }

    public void setTime24Format(boolean time24) {
        mSharedPrefManager.putBoolean(TIME_FORMAT_24, time24);
    }

}
