/*
 * Subclass of AHBottomNavigation that adds nothing and only exposes the two attribute-set
 * constructors used when inflating it from XML.
 */
package com.vk.admin.views;

import android.content.Context;
import android.util.AttributeSet;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

public class MyBottomNavigation extends AHBottomNavigation {

    public MyBottomNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
