/* Stand-in for AHBottomNavigationItem (the bottom navigation bar library, not served by Maven
 * Central): one tab of an AHBottomNavigation, its title and icon resources (the bar's
 * colours are set on the bar). */
package com.aurelhubert.ahbottomnavigation;

public class AHBottomNavigationItem {
    private final int titleRes;
    private final int drawableRes;

    /**
     * colorRes is dropped; the library's item keeps it as the tab's colour in coloured mode.
     */
    public AHBottomNavigationItem(int titleRes, int drawableRes, int colorRes) {
        this.titleRes = titleRes;
        this.drawableRes = drawableRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getDrawableRes() {
        return drawableRes;
    }
}
