package com.branonex.lib.personalassistant.settings;

/**
 * Holds a UI palette and the sixteen theme ids that AppSettings saves. The colors cover the app
 * background, three tiers of background and foreground, and the floating action button, each as a
 * mutable int. Setters fill the values in. The secondary-text and disabled foreground getters fall
 * back to their tier's main foreground while their own field is still zero.
 */
public class ColorSettings {

    /**
     * Theme ids run from 1 to 16 with no zero, so an unset int of 0 matches no theme.
     */
    public static final int THEME_RED = 1;
    public static final int THEME_PINK = 2;
    public static final int THEME_PURPLE = 3;
    public static final int THEME_DEEP_PURPLE = 4;
    public static final int THEME_INDIGO = 5;
    public static final int THEME_BLUE = 6;
    public static final int THEME_LIGHT_BLUE = 7;
    public static final int THEME_CYAN = 8;
    public static final int THEME_TEAL = 9;
    public static final int THEME_GREEN = 10;
    public static final int THEME_LIGHT_GREEN = 11;
    public static final int THEME_LIME = 12;
    public static final int THEME_YELLOW = 13;
    public static final int THEME_AMBER = 14;
    public static final int THEME_ORANGE = 15;
    public static final int THEME_DEEP_ORANGE = 16;

    // app Background color
    private int appBgColor;
    // primary color values
    private int primaryBgColor;
    private int primaryDarkColor;
    private int primaryFgColor;
    /**
     * Optional: while it is zero, getPrimaryFgSecColor returns primaryFgColor instead.
     */
    private int primaryFgSecColor;
    /**
     * Optional in the same way: zero makes getPrimaryFgDisabledColor return primaryFgColor.
     */
    private int primaryFgDisabledColor;

    // secondary color values
    private int secondaryBgColor;
    /**
     * The secondary tier uses the same fallbacks as the primary tier, based on secondaryFgColor.
     */
    private int secondaryFgColor;
    private int secondaryFgSecColor;
    private int secondaryFgDisabledColor;

    // tertiary color values
    private int tertiaryBgColor;
    /**
     * The tertiary tier falls back to tertiaryFgColor in the same way.
     */
    private int tertiaryFgColor;
    private int tertiaryFgSecColor;
    private int tertiaryFgDisabledColor;

    // FAB colors
    private int fabBgColor;
    /**
     * The FAB colors have no fallback and read 0 until they are set.
     */
    private int fabBgPressedColor;
    private int fabFgColor;

    /**
     * Plain getters return the stored field, which is 0 until the matching setter runs; the class
     * fills in no defaults.
     */
    public int getAppBgColor() {
        return appBgColor;
    }

    public void setAppBgColor(int appBgColor) {
        this.appBgColor = appBgColor;
    }

    public int getPrimaryBgColor() {
        return primaryBgColor;
    }

    public void setPrimaryBgColor(int primaryBgColor) {
        this.primaryBgColor = primaryBgColor;
    }

    public int getPrimaryDarkColor() {
        return primaryDarkColor;
    }

    public void setPrimaryDarkColor(int primaryDarkColor) {
        this.primaryDarkColor = primaryDarkColor;
    }

    public int getPrimaryFgColor() {
        return primaryFgColor;
    }

    public void setPrimaryFgColor(int primaryFgColor) {
        this.primaryFgColor = primaryFgColor;
    }

    public int getSecondaryBgColor() {
        return secondaryBgColor;
    }

    public void setSecondaryBgColor(int secondaryBgColor) {
        this.secondaryBgColor = secondaryBgColor;
    }

    public int getSecondaryFgColor() {
        return secondaryFgColor;
    }

    public void setSecondaryFgColor(int secondaryFgColor) {
        this.secondaryFgColor = secondaryFgColor;
    }

    public int getTertiaryFgColor() {
        return tertiaryFgColor;
    }

    public void setTertiaryFgColor(int tertiaryFgColor) {
        this.tertiaryFgColor = tertiaryFgColor;
    }

    public int getTertiaryBgColor() {
        return tertiaryBgColor;
    }

    public void setTertiaryBgColor(int tertiaryBgColor) {
        this.tertiaryBgColor = tertiaryBgColor;
    }

    /**
     * Zero counts as "not set", so a color whose int value is 0 can't be kept here and reads back
     * as the main foreground. For example, with primaryFgColor 0xFFFFFFFF and nothing set here,
     * the getter returns 0xFFFFFFFF.
     */
    public int getPrimaryFgSecColor() {
        if (primaryFgSecColor == 0)
            return primaryFgColor;
        else
            return primaryFgSecColor;
    }

    public void setPrimaryFgSecColor(int primaryFgSecColor) {
        this.primaryFgSecColor = primaryFgSecColor;
    }

    /**
     * If secondaryFgSecColor is 0, the getter returns secondaryFgColor; any other value is
     * returned unchanged.
     */
    public int getSecondaryFgSecColor() {
        if (secondaryFgSecColor == 0)
            return secondaryFgColor;
        else
            return secondaryFgSecColor;
    }

    public void setSecondaryFgSecColor(int secondaryFgSecColor) {
        this.secondaryFgSecColor = secondaryFgSecColor;
    }

    /**
     * Falls back to tertiaryFgColor while the field is zero.
     */
    public int getTertiaryFgSecColor() {
        if (tertiaryFgSecColor == 0)
            return tertiaryFgColor;
        else
            return tertiaryFgSecColor;
    }

    public void setTertiaryFgSecColor(int tertiaryFgSecColor) {
        this.tertiaryFgSecColor = tertiaryFgSecColor;
    }

    /**
     * Falls back to primaryFgColor, so a disabled label looks like an enabled one until a separate
     * color is set.
     */
    public int getPrimaryFgDisabledColor() {
        if (primaryFgDisabledColor == 0)
            return primaryFgColor;
        else
            return primaryFgDisabledColor;
    }

    /**
     * Setting 0 clears the override and brings the fallback back.
     */
    public void setPrimaryFgDisabledColor(int primaryFgDisabledColor) {
        this.primaryFgDisabledColor = primaryFgDisabledColor;
    }

    /**
     * Falls back to secondaryFgColor while the field is zero.
     */
    public int getSecondaryFgDisabledColor() {
        if (secondaryFgDisabledColor == 0)
            return secondaryFgColor;
        else
            return secondaryFgDisabledColor;
    }

    public void setSecondaryFgDisabledColor(int secondaryFgDisabledColor) {
        this.secondaryFgDisabledColor = secondaryFgDisabledColor;
    }

    /**
     * Falls back to tertiaryFgColor while the field is zero.
     */
    public int getTertiaryFgDisabledColor() {
        if (tertiaryFgDisabledColor == 0)
            return tertiaryFgColor;
        else
            return tertiaryFgDisabledColor;
    }

    public void setTertiaryFgDisabledColor(int tertiaryFgDisabledColor) {
        this.tertiaryFgDisabledColor = tertiaryFgDisabledColor;
    }

    public int getFabBgColor() {
        return fabBgColor;
    }

    public void setFabBgColor(int fabBgColor) {
        this.fabBgColor = fabBgColor;
    }

    /**
     * The pressed color has no fallback to fabBgColor; it stays 0 unless it is set.
     */
    public int getFabBgPressedColor() {
        return fabBgPressedColor;
    }

    public void setFabBgPressedColor(int fabBgPressedColor) {
        this.fabBgPressedColor = fabBgPressedColor;
    }

    public int getFabFgColor() {
        return fabFgColor;
    }

    public void setFabFgColor(int fabFgColor) {
        this.fabFgColor = fabFgColor;
    }
}
