/*
 * Builds and caches the set of colors the app draws with, choosing it from the integer theme
 * number that AppSettings reports. A caller first hands a Context to init and then gets the single
 * shared instance from getInstance. getColorSettings builds the colors on first use, and
 * refreshSettings rebuilds them after the theme number changes. setUpColorSettings maps the number
 * to one of sixteen builders; thirteen of them start from the shared light base and overwrite a
 * few colors through a per-theme fill method. The nested Themes enum lists the same sixteen ids
 * with a display title and a primary color id, and can look a theme up by id.
 */
package com.branonex.lib.personalassistant.settings;

import android.content.Context;
import android.content.res.Resources;

import com.branonex.lib.personalassistant.R;

public class ThemeManager
{
    /**
     * Cached result; null until the first build. Every rebuild assigns a brand new object, so a
     * reference handed out earlier keeps its old colors.
     */
    private ColorSettings mColorSettings;
    /**
     * Supplies the theme number. Created once in the constructor from whatever context init had
     * stored at that moment.
     */
    private AppSettings mAppSettings;

    /**
     * Static so init can store it before any instance exists. Every builder and fill method reads
     * Resources through this field. A later init call therefore changes where colors are looked
     * up, while the instance and its AppSettings stay as first built.
     */
    private static Context mContext;
    /**
     * The one shared instance. Only getInstance assigns it, and init never clears or replaces it.
     */
    private static ThemeManager mThemeManager;

    /**
     * Private, so instances come only from getInstance. The assignment stores the same context
     * that getInstance just read from the static field.
     */
    private ThemeManager(Context context)
    {
        ThemeManager.mContext = context;
        mAppSettings = new AppSettings(context);
    }

    /**
     * Must run before the first getInstance call. It only records the context and does not create
     * or rebuild the instance.
     */
    public static void init(Context context)
    {
        ThemeManager.mContext = context;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ThemeManager getInstance()
    {
        if (mThemeManager == null)
        {
            // Checked only while no instance exists; once the instance is built, a missing context
            // no longer matters here.
            if (mContext == null)
            {
                throw new IllegalStateException("Call init() first");
            }

            mThemeManager = new ThemeManager(mContext);
        }

        return mThemeManager;
    }

    /**
     * Re-reads the theme number and builds fresh colors unconditionally. Without this call,
     * getColorSettings keeps returning the cached object after the stored theme changes.
     */
    public void refreshSettings()
    {
        setUpColorSettings(mAppSettings.getAppTheme());
    }

    /**
     * Builds lazily on the first call. Later calls return the cached object without asking
     * AppSettings again until refreshSettings runs.
     */
    public ColorSettings getColorSettings()
    {
        // Skipped once any build has happened, including one done by refreshSettings.
        if (mColorSettings == null)
        {
            setUpColorSettings(mAppSettings.getAppTheme());
        }

        return mColorSettings;
    }

    /**
     * The case numbers match the ids in Themes. For example, 5 selects the indigo builder and 16
     * the deep orange one.
     */
    private void setUpColorSettings(int theme)
    {
        switch (theme)
        {
            case 1:
                mColorSettings = getThemeRed();
                break;

            case 2:
                mColorSettings = getThemePink();
                break;

            case 3:
                mColorSettings = getThemePurple();
                break;

            case 4:
                mColorSettings = getThemeDeepPurple();
                break;

            case 5:
                mColorSettings = getThemeIndigo();
                break;

            case 6:
                mColorSettings = getThemeBlue();
                break;

            case 7:
                mColorSettings = getThemeLightBlue();
                break;

            case 8:
                mColorSettings = getThemeCyan();
                break;

            case 9:
                mColorSettings = getThemeTeal();
                break;

            case 10:
                mColorSettings = getThemeGreen();
                break;

            case 11:
                mColorSettings = getThemeLightGreen();
                break;

            case 12:
                mColorSettings = getThemeLime();
                break;

            case 13:
                mColorSettings = getThemeYellow();
                break;

            case 14:
                mColorSettings = getThemeAmber();
                break;

            case 15:
                mColorSettings = getThemeOrange();
                break;

            case 16:
                mColorSettings = getThemeDeepOrange();
                break;

            // Any number outside 1 to 16, such as 0 or 17, gets the red colors, the same as 1, so
            // no exception is raised here.
            default:
                mColorSettings = getThemeRed();
                break;
        }
    }

    /**
     * fillRed sets only the primary and tertiary background colors, so red keeps the holo blue Fab
     * colors from the light base.
     */
    private ColorSettings getThemeRed()
    {
        ColorSettings colorSettings = getLightTheme();
        fillRed(colorSettings);
        return colorSettings;
    }

    /**
     * Sets every color itself instead of starting from getLightTheme. The values equal the light
     * base except the pink primary dark, primary and tertiary background colors.
     */
    private ColorSettings getThemePink()
    {
        Resources resources = mContext.getResources();

        ColorSettings colorSettings = new ColorSettings();

        colorSettings.setAppBgColor(resources.getColor(R.color.gray));

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_pink_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_pink_primary));
        colorSettings.setPrimaryFgColor(resources.getColor(R.color.white));

        colorSettings.setSecondaryBgColor(resources.getColor(R.color.white));
        colorSettings.setSecondaryFgColor(resources.getColor(R.color.black));
        colorSettings.setSecondaryFgSecColor(resources.getColor(R.color.secondary_black));
        colorSettings.setSecondaryFgDisabledColor(resources.getColor(R.color.disabled_black));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_pink_tertiary_bg));
        colorSettings.setTertiaryFgColor(resources.getColor(R.color.black));
        colorSettings.setTertiaryFgSecColor(resources.getColor(R.color.secondary_black));

        // Same holo blue Fab pair as the light base, unlike the purple builders below, which use
        // the pink pair.
        colorSettings.setFabBgColor(resources.getColor(android.R.color.holo_blue_dark));
        colorSettings.setFabBgPressedColor(resources.getColor(android.R.color.holo_blue_light));
        colorSettings.setFabFgColor(resources.getColor(android.R.color.white));

        return colorSettings;
    }

    /**
     * Also built in full without the base. It differs from the pink builder only in its purple
     * primary and tertiary colors and in its Fab colors.
     */
    private ColorSettings getThemePurple()
    {
        Resources resources = mContext.getResources();

        ColorSettings colorSettings = new ColorSettings();

        colorSettings.setAppBgColor(resources.getColor(R.color.gray));

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_purple_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_purple_primary));
        colorSettings.setPrimaryFgColor(resources.getColor(R.color.white));

        colorSettings.setSecondaryBgColor(resources.getColor(R.color.white));
        colorSettings.setSecondaryFgColor(resources.getColor(R.color.black));
        colorSettings.setSecondaryFgSecColor(resources.getColor(R.color.secondary_black));
        colorSettings.setSecondaryFgDisabledColor(resources.getColor(R.color.disabled_black));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_purple_tertiary_bg));
        colorSettings.setTertiaryFgColor(resources.getColor(R.color.black));
        colorSettings.setTertiaryFgSecColor(resources.getColor(R.color.secondary_black));

        // Pink Fab pair, the same one the indigo through light green fill methods apply.
        colorSettings.setFabBgColor(resources.getColor(R.color.fab_pink_dark));
        colorSettings.setFabBgPressedColor(resources.getColor(R.color.fab_pink_light));
        colorSettings.setFabFgColor(resources.getColor(android.R.color.white));

        return colorSettings;
    }

    /**
     * Same layout as the purple builder, with the deep purple primary and tertiary colors and the
     * pink Fab pair.
     */
    private ColorSettings getThemeDeepPurple()
    {
        Resources resources = mContext.getResources();

        ColorSettings colorSettings = new ColorSettings();

        colorSettings.setAppBgColor(resources.getColor(R.color.gray));

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_deep_purple_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_deep_purple_primary));
        colorSettings.setPrimaryFgColor(resources.getColor(R.color.white));

        colorSettings.setSecondaryBgColor(resources.getColor(R.color.white));
        colorSettings.setSecondaryFgColor(resources.getColor(R.color.black));
        colorSettings.setSecondaryFgSecColor(resources.getColor(R.color.secondary_black));
        colorSettings.setSecondaryFgDisabledColor(resources.getColor(R.color.disabled_black));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_deep_purple_tertiary_bg));
        colorSettings.setTertiaryFgColor(resources.getColor(R.color.black));
        colorSettings.setTertiaryFgSecColor(resources.getColor(R.color.secondary_black));

        colorSettings.setFabBgColor(resources.getColor(R.color.fab_pink_dark));
        colorSettings.setFabBgPressedColor(resources.getColor(R.color.fab_pink_light));
        colorSettings.setFabFgColor(resources.getColor(android.R.color.white));

        return colorSettings;
    }

    /**
     * The fill must run on the object getLightTheme returns and after it, because fillIndigo
     * overwrites the base's holo blue Fab colors with the pink pair.
     */
    private ColorSettings getThemeIndigo()
    {
        ColorSettings colorSettings = getLightTheme();
        fillIndigo(colorSettings);
        return colorSettings;
    }

    private ColorSettings getThemeBlue()
    {
        ColorSettings colorSettings = getLightTheme();
        fillBlue(colorSettings);
        return colorSettings;
    }

    private ColorSettings getThemeLightBlue()
    {
        ColorSettings colorSettings = getLightTheme();
        fillLightBlue(colorSettings);
        return colorSettings;
    }

    private ColorSettings getThemeCyan()
    {
        ColorSettings colorSettings = getLightTheme();
        fillCyan(colorSettings);
        return colorSettings;
    }

    private ColorSettings getThemeTeal()
    {
        ColorSettings colorSettings = getLightTheme();
        fillTeal(colorSettings);
        return colorSettings;
    }

    private ColorSettings getThemeGreen()
    {
        ColorSettings colorSettings = getLightTheme();
        fillGreen(colorSettings);
        return colorSettings;
    }

    private ColorSettings getThemeLightGreen()
    {
        ColorSettings colorSettings = getLightTheme();
        fillLightGreen(colorSettings);
        return colorSettings;
    }

    private ColorSettings getThemeLime()
    {
        ColorSettings colorSettings = getLightTheme();
        fillLime(colorSettings);
        return colorSettings;
    }

    private ColorSettings getThemeYellow()
    {
        ColorSettings colorSettings = getLightTheme();
        fillYellow(colorSettings);
        return colorSettings;
    }

    private ColorSettings getThemeAmber()
    {
        ColorSettings colorSettings = getLightTheme();
        fillAmber(colorSettings);
        return colorSettings;
    }

    private ColorSettings getThemeOrange()
    {
        ColorSettings colorSettings = getLightTheme();
        fillOrange(colorSettings);
        return colorSettings;
    }

    private ColorSettings getThemeDeepOrange()
    {
        ColorSettings colorSettings = getLightTheme();
        fillDeepOrange(colorSettings);
        return colorSettings;
    }

    /**
     * Sets only the three colors the light base leaves unset and leaves the Fab colors untouched.
     * fillLime, fillYellow, fillAmber, fillOrange and fillDeepOrange follow the same pattern.
     */
    private void fillRed(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_red_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_red_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_red_tertiary_bg));
    }

    /**
     * Besides the three colors the base leaves unset, this also replaces the Fab colors. fillBlue,
     * fillLightBlue, fillCyan, fillTeal and fillGreen do the same, and so does fillLightGreen.
     * This gives these six themes pink Fab colors, while red and lime through deep orange keep
     * holo blue.
     */
    private void fillIndigo(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_indigo_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_indigo_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_indigo_tertiary_bg));

        // These three lines overwrite values getLightTheme already set, which is why the fill has
        // to come after the base.
        colorSettings.setFabBgColor(resources.getColor(R.color.fab_pink_dark));
        colorSettings.setFabBgPressedColor(resources.getColor(R.color.fab_pink_light));
        colorSettings.setFabFgColor(resources.getColor(android.R.color.white));
    }

    private void fillBlue(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_blue_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_blue_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_blue_tertiary_bg));

        colorSettings.setFabBgColor(resources.getColor(R.color.fab_pink_dark));
        colorSettings.setFabBgPressedColor(resources.getColor(R.color.fab_pink_light));
        colorSettings.setFabFgColor(resources.getColor(android.R.color.white));
    }

    private void fillLightBlue(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_light_blue_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_light_blue_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_light_blue_tertiary_bg));

        colorSettings.setFabBgColor(resources.getColor(R.color.fab_pink_dark));
        colorSettings.setFabBgPressedColor(resources.getColor(R.color.fab_pink_light));
        colorSettings.setFabFgColor(resources.getColor(android.R.color.white));
    }

    private void fillCyan(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_cyan_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_cyan_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_cyan_tertiary_bg));

        colorSettings.setFabBgColor(resources.getColor(R.color.fab_pink_dark));
        colorSettings.setFabBgPressedColor(resources.getColor(R.color.fab_pink_light));
        colorSettings.setFabFgColor(resources.getColor(android.R.color.white));
    }

    private void fillTeal(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_teal_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_teal_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_teal_tertiary_bg));

        colorSettings.setFabBgColor(resources.getColor(R.color.fab_pink_dark));
        colorSettings.setFabBgPressedColor(resources.getColor(R.color.fab_pink_light));
        colorSettings.setFabFgColor(resources.getColor(android.R.color.white));
    }

    private void fillGreen(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_green_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_green_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_green_tertiary_bg));

        colorSettings.setFabBgColor(resources.getColor(R.color.fab_pink_dark));
        colorSettings.setFabBgPressedColor(resources.getColor(R.color.fab_pink_light));
        colorSettings.setFabFgColor(resources.getColor(android.R.color.white));
    }

    private void fillLightGreen(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_light_green_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_light_green_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_light_green_tertiary_bg));

        colorSettings.setFabBgColor(resources.getColor(R.color.fab_pink_dark));
        colorSettings.setFabBgPressedColor(resources.getColor(R.color.fab_pink_light));
        colorSettings.setFabFgColor(resources.getColor(android.R.color.white));
    }

    private void fillLime(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_lime_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_lime_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_lime_tertiary_bg));
    }

    private void fillYellow(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_yellow_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_yellow_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_yellow_tertiary_bg));
    }

    private void fillAmber(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_amber_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_amber_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_amber_tertiary_bg));
    }

    private void fillOrange(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_orange_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_orange_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_orange_tertiary_bg));
    }

    private void fillDeepOrange(ColorSettings colorSettings)
    {
        Resources resources = mContext.getResources();

        colorSettings.setPrimaryDarkColor(resources.getColor(R.color.theme_deep_orange_primary_dark));
        colorSettings.setPrimaryBgColor(resources.getColor(R.color.theme_deep_orange_primary));

        colorSettings.setTertiaryBgColor(resources.getColor(R.color.theme_deep_orange_tertiary_bg));
    }

    // Base colors shared by the light themes; primary and tertiary background are set by the fill methods
    private ColorSettings getLightTheme()
    {
        Resources resources = mContext.getResources();

        // A new object on each call, so each builder fills its own copy and one theme's overrides
        // never reach another.
        ColorSettings colorSettings = new ColorSettings();

        colorSettings.setAppBgColor(resources.getColor(R.color.gray));

        colorSettings.setPrimaryFgColor(resources.getColor(R.color.white));

        colorSettings.setSecondaryBgColor(resources.getColor(R.color.white));
        colorSettings.setSecondaryFgColor(resources.getColor(R.color.black));
        colorSettings.setSecondaryFgSecColor(resources.getColor(R.color.secondary_black));
        colorSettings.setSecondaryFgDisabledColor(resources.getColor(R.color.disabled_black));

        colorSettings.setTertiaryFgColor(resources.getColor(R.color.black));
        colorSettings.setTertiaryFgSecColor(resources.getColor(R.color.secondary_black));

        // Default Fab colors. Six fill methods overwrite them with the pink pair; the other themes
        // built on this base keep them.
        colorSettings.setFabBgColor(resources.getColor(android.R.color.holo_blue_dark));
        colorSettings.setFabBgPressedColor(resources.getColor(android.R.color.holo_blue_light));
        colorSettings.setFabFgColor(resources.getColor(android.R.color.white));

        return colorSettings;
    }

    /**
     * Each id matches a case in setUpColorSettings. Each color id is the same primary color the
     * matching builder sets as its primary background.
     */
    public enum Themes
    {
        /**
         * The constant is named CLASSIC but carries id 1 and title "Red", the number the switch
         * maps to the red colors and also uses as its fallback.
         */
        CLASSIC(1, "Red", R.color.theme_red_primary),
        PINK(2, "Pink", R.color.theme_pink_primary),
        PURPLE(3, "Purple", R.color.theme_purple_primary),
        DEEP_PURPLE(4, "Deep Purple", R.color.theme_deep_purple_primary),
        INDIGO(5, "Indigo", R.color.theme_indigo_primary),
        BLUE(6, "Blue", R.color.theme_blue_primary),
        LIGHT_BLUE(7, "Light Blue", R.color.theme_light_blue_primary),
        CYAN(8, "Cyan", R.color.theme_cyan_primary),
        TEAL(9, "Teal", R.color.theme_teal_primary),
        GREEN(10, "Green", R.color.theme_green_primary),
        LIGHT_GREEN(11, "Light Green", R.color.theme_light_green_primary),
        LIME(12, "Lime", R.color.theme_lime_primary),
        YELLOW(13, "Yellow", R.color.theme_yellow_primary),
        AMBER(14, "Amber", R.color.theme_amber_primary),
        ORANGE(15, "Orange", R.color.theme_orange_primary),
        DEEP_ORANGE(16, "Deep Orange", R.color.theme_deep_orange_primary);

        /**
         * Links the constant to the stored theme number and to a case in setUpColorSettings.
         */
        private int id;
        private String title;
        /**
         * A color resource id, not a resolved color value, so callers must look it up through
         * Resources before drawing with it.
         */
        private int colorRes;

        Themes(int id, String title, int colorRes)
        {
            this.id = id;
            this.title = title;
            this.colorRes = colorRes;
        }

        public int getId()
        {
            return id;
        }

        public String getTitle()
        {
            return title;
        }

        public int getColorRes()
        {
            return colorRes;
        }

        /**
         * Scans the constants in declaration order and returns the one whose id matches. Ids are
         * distinct, so at most one can match; for example, 7 returns LIGHT_BLUE.
         */
        public static Themes getTheme(int id)
        {
            for (Themes theme : values())
            {
                if (theme.getId() == id)
                {
                    return theme;
                }
            }

            // Unknown ids such as 0 or 17 throw here, whereas setUpColorSettings maps those same
            // numbers to the red colors.
            throw new IllegalArgumentException("No Theme with " + id);
        }
    }
}
