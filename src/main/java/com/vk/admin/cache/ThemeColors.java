/*
 * Caches theme color ints resolved from resources in static fields, so repeated lookups skip
 * ContextCompat. getInstance loads them on first use or when forceReload is true; until then every
 * getter returns 0. Static and instance getters read the same static fields, so a reload also
 * changes what instances created earlier report. The application context from App.getInstance()
 * must exist before the first load.
 */
package com.vk.admin.cache;

import android.support.v4.content.ContextCompat;

import com.vk.admin.App;
import com.vk.admin.R;

public class ThemeColors {
    private static ThemeColors instance;
    private static int colorPrimary;
    private static int colorAccent;
    private static int colorLinks;
    private static int colorTextPrimary;
    private static int colorTextMedium;
    private static int colorTextMedium2;
    private static int colorTextSecondary;

    private static int primaryButtonNormal;
    private static int primaryButtonPressed;
    private static int primaryButtonDisabled;
    private static int secondaryButtonNormal;
    private static int secondaryButtonPressed;
    private static int secondaryButtonDisabled;

    private static int colorTextSubtle;
    private static int colorToolbar;

    /**
     * With forceReload true it creates a new instance and resolves all colors again, which is
     * needed after resources change; without it the existing instance and values are reused.
     */
    public static ThemeColors getInstance(boolean forceReload) {
        if (instance == null || forceReload){
            instance = new ThemeColors();
            loadColors();
        }
        return instance;
    }

    public static int getColorLinks() {
        return colorLinks;
    }

    public static int getColorPrimary() {
        return colorPrimary;
    }

    public static int getColorTextMedium() {
        return colorTextMedium;
    }

    /**
     * Never reloads; the first call to it loads the colors.
     */
    public static ThemeColors getCachedInstance(){
        return getInstance(false);
    }

    /**
     * Returns the same value as getColorLinks, since both read colorLinks.
     */
    public static int getColorIcons() {
        return colorLinks;
    }

    public static int getColorTextPrimary() {
        return colorTextPrimary;
    }

    public static int getColorTextMedium2() {
        return colorTextMedium2;
    }

    public static int getColorTextSecondary() {
        return colorTextSecondary;
    }

    public static int getColorTextSubtle() {
        return colorTextSubtle;
    }

    public static int getColorToolbar() {
        return colorToolbar;
    }

    /**
     * Each value comes from ContextCompat.getColor on the application context, so it reflects the
     * resources of the current configuration.
     */
    private static void loadColors() {

        colorPrimary = ContextCompat.getColor(App.getInstance(), R.color.colorPrimary);
        // Reads R.color.colorPrimary, so getAccentColor returns the same value as getPrimaryColor.
        colorAccent = ContextCompat.getColor(App.getInstance(), R.color.colorPrimary);
        colorLinks = ContextCompat.getColor(App.getInstance(), R.color.color_links_icons);
        colorTextPrimary = ContextCompat.getColor(App.getInstance(), R.color.text_primary);
        colorTextMedium = ContextCompat.getColor(App.getInstance(), R.color.text_primary_medium);
        colorTextMedium2 = ContextCompat.getColor(App.getInstance(), R.color.text_primary_medium2);
        colorTextSecondary = ContextCompat.getColor(App.getInstance(), R.color.text_secondary);
        colorTextSecondary = ContextCompat.getColor(App.getInstance(), R.color.text_secondary);
        primaryButtonNormal = ContextCompat.getColor(App.getInstance(), R.color.primary_button_normal);
        primaryButtonPressed = ContextCompat.getColor(App.getInstance(), R.color.primary_button_pressed);
        primaryButtonDisabled = ContextCompat.getColor(App.getInstance(), R.color.primary_button_disabled);
        secondaryButtonNormal = ContextCompat.getColor(App.getInstance(), R.color.secondary_button_normal);
        secondaryButtonPressed = ContextCompat.getColor(App.getInstance(), R.color.secondary_button_pressed);
        secondaryButtonDisabled = ContextCompat.getColor(App.getInstance(), R.color.secondary_button_disabled);
        int colorOutBubble = ContextCompat.getColor(App.getInstance(), R.color.out_bubble_color);
        colorToolbar = ContextCompat.getColor(App.getInstance(), R.color.color_toolbar);

        // Subtle text uses the same color as text_primary_medium2.
        colorTextSubtle = colorTextMedium2;

        String hexColor = String.format("#%06X", (0xFFFFFF & colorPrimary));

    }

    /**
     * An instance method, but it reads a static field, so it reports the most recent load
     * whichever instance is used.
     */
    public int getPrimaryButtonDisabled() {
        return primaryButtonDisabled;
    }

    public int getPrimaryButtonNormal() {
        return primaryButtonNormal;
    }

    public int getPrimaryButtonPressed() {
        return primaryButtonPressed;
    }

    public int getSecondaryButtonDisabled() {
        return secondaryButtonDisabled;
    }

    public int getSecondaryButtonNormal() {
        return secondaryButtonNormal;
    }

    public int getSecondaryButtonPressed() {
        return secondaryButtonPressed;
    }

    /**
     * getPrimaryColor and getMainColor both return colorPrimary.
     */
    public int getPrimaryColor(){
        return colorPrimary;
    }
    public int getAccentColor(){
        return colorAccent;
    }

    public int getMainColor() {
        return colorPrimary;
    }
}
