/* Stand-in for AHBottomNavigation (the bottom navigation bar library, not served by Maven Central):
 * a bar over the framework's FrameLayout that shows one tab a item (icon tinted with the accent or
 * inactive colour, title as the TitleState says, a counter badge), switches the current tab on a
 * tap and calls the OnTabSelectedListener. */
package com.aurelhubert.ahbottomnavigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AHBottomNavigation extends FrameLayout {

    /** When tab titles are shown. */
    public enum TitleState {
        /**
         * Only ALWAYS_HIDE is defined in this stub, while the library's TitleState also has
         * SHOW_WHEN_ACTIVE and ALWAYS_SHOW. Here a null state, the default, puts a title under
         * every tab, current or not.
         */
        ALWAYS_HIDE
    }

    /** Called when a tab is tapped or set; wasSelected is true for the tab already current. */
    public interface OnTabSelectedListener {
        boolean onTabSelected(int position, boolean wasSelected);
    }

    private final ArrayList<AHBottomNavigationItem> items = new ArrayList<>();
    private final ArrayList<String> notifications = new ArrayList<>();
    private final LinearLayout container;
    private OnTabSelectedListener tabSelectedListener;
    private int currentItem = 0;
    private int accentColor = 0xFF000000;
    private int inactiveColor = 0xFF777777;
    private int notificationBackgroundColor = 0xFFFF0000;
    private TitleState titleState;

    public AHBottomNavigation(Context context) {
        this(context, null);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AHBottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
    }

    /** Whether the bar hides itself as content scrolls: this bar never does, the app moves it. */
    public void setBehaviorTranslationEnabled(boolean enabled) {
    }

    public void setAccentColor(int color) {
        this.accentColor = color;
        createItems();
    }

    public void setInactiveColor(int color) {
        this.inactiveColor = color;
        createItems();
    }

    public void setTitleState(TitleState state) {
        this.titleState = state;
        createItems();
    }

    public void setNotificationBackgroundColor(int color) {
        this.notificationBackgroundColor = color;
        createItems();
    }

    public void setDefaultBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setUseElevation(boolean useElevation) {
        setElevation(useElevation ? dp(8) : 0);
    }

    public void setUseElevation(boolean useElevation, float elevation) {
        setElevation(useElevation ? elevation : 0);
    }

    public void addItems(List<AHBottomNavigationItem> newItems) {
        items.addAll(newItems);
        while (notifications.size() < items.size()) {
            notifications.add(null);
        }
        createItems();
    }

    public void removeAllItems() {
        items.clear();
        notifications.clear();
        currentItem = 0;
        createItems();
    }

    /** Makes position the current tab and calls the listener. */
    public void setCurrentItem(int position) {
        selectTab(position);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.tabSelectedListener = listener;
    }

    /** Shows text as a badge on the tab at position; null or "" removes it. */
    public void setNotification(String text, int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        notifications.set(position, text);
        createItems();
    }

    private void selectTab(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        boolean wasSelected = position == currentItem;
        // In this stub the tab becomes current and the bar is redrawn before the listener runs,
        // and the listener's boolean result is ignored. In the library, a false result from
        // onTabSelected keeps the previous tab.
        currentItem = position;
        createItems();
        if (tabSelectedListener != null) {
            tabSelectedListener.onTabSelected(position, wasSelected);
        }
    }

    private void createItems() {
        container.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            AHBottomNavigationItem item = items.get(i);
            int color = i == currentItem ? accentColor : inactiveColor;

            FrameLayout tab = new FrameLayout(getContext());
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(position);
                }
            });

            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            if (item.getDrawableRes() != 0) {
                Drawable drawable = getContext().getDrawable(item.getDrawableRes());
                if (drawable != null) {
                    drawable = drawable.mutate();
                    drawable.setTint(color);
                    icon.setImageDrawable(drawable);
                }
            }
            content.addView(icon, new LinearLayout.LayoutParams(dp(28), dp(28)));
            if (item.getTitleRes() != 0) {
                icon.setContentDescription(getContext().getString(item.getTitleRes()));
                if (titleState != TitleState.ALWAYS_HIDE) {
                    TextView title = new TextView(getContext());
                    title.setText(item.getTitleRes());
                    title.setTextColor(color);
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    content.addView(title);
                }
            }
            tab.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            String notification = notifications.get(i);
            if (notification != null && notification.length() > 0) {
                TextView badge = new TextView(getContext());
                badge.setText(notification);
                badge.setTextColor(0xFFFFFFFF);
                badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                badge.setGravity(Gravity.CENTER);
                badge.setMinWidth(dp(16));
                badge.setPadding(dp(4), 0, dp(4), 0);
                GradientDrawable background = new GradientDrawable();
                background.setColor(notificationBackgroundColor);
                background.setCornerRadius(dp(8));
                badge.setBackground(background);
                LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, dp(16),
                        Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                badgeParams.topMargin = dp(6);
                badgeParams.leftMargin = dp(20);
                tab.addView(badge, badgeParams);
            }
            container.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
