/*
 * Drives the bottom tab bar from the selected menu item id. Ids 3, 49, 55, 62 and 115 belong to
 * the "main" section, which shows five tabs; any other id means "none", which slides the bar off
 * screen. updateBottomNav is the entry point and keeps lastItemId, currentSection and isShowing.
 * applySection builds the tabs only when the section changes to main. The chosen id is stored in
 * Defaults.maxConcurrentRequests, and applySection reads it to pick the highlighted tab. Tab taps
 * map positions back to menu ids through tabIds, then go to the callback and the event reporter.
 */
package com.vk.admin.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.model.Attachment;
import com.vk.admin.cache.Defaults;
import com.vk.admin.cache.GroupUnreadCounters;

import java.util.ArrayList;

public class BottomNavigationHelper {
    /**
     * The bar is hidden by moving it down this far, not by changing its visibility.
     */
    private static int HIDDEN_OFFSET = CommonUtils.dpToPx(48.0f);
    /**
     * The id from the last updateBottomNav call. If the same id comes again without force, the
     * work is skipped.
     */
    private int lastItemId;
    private BottomNavigationCallback listener;
    private AHBottomNavigation navigationBar;
    /**
     * Tab position shown as selected. It tells a tap on a new tab apart from a tap on the current
     * one.
     */
    private int selectedIndex;
    /**
     * Either "none" or "main". Tabs are rebuilt only when this changes to "main".
     */
    private String currentSection;
    private boolean isShowing;

    public interface BottomNavigationCallback {
        void onSelected(int itemId);

        void onReselected();
    }

    /**
     * The library's own scroll translation is turned off because this class moves the bar itself
     * through translationY.
     */
    public BottomNavigationHelper(AHBottomNavigation navigationBar, BottomNavigationCallback listener) {
        isShowing = false;
        selectedIndex = 0;
        currentSection = "none";
        lastItemId = 0;
        this.listener = listener;
        this.navigationBar = navigationBar;
        navigationBar.setBehaviorTranslationEnabled(false);
        navigationBar.setAccentColor(0xFF397ECC);
        navigationBar.setInactiveColor(0xFF99A2AD);
        navigationBar.setTitleState(AHBottomNavigation.TitleState.ALWAYS_HIDE);
        navigationBar.setNotificationBackgroundColor(0xFFE64646);
        navigationBar.setDefaultBackgroundColor(0xFFFAFAFA);
        navigationBar.setUseElevation(true, CommonUtils.dpToPx(12.0f));
    }

    /**
     * Badge 1 (dialogs) shows the unread dialog count. Badge 2 (updates) shows events capped at
     * "50+", so 73 shows "50+" and 12 shows "12". A zero count passes null, which clears the
     * badge. Without a current user, nothing changes.
     */
    private void updateBadges() {
        if (AccountManager.getCurrentUser() == null) {
            return;
        }
        GroupUnreadCounters groupsManager = AccountManager.getGroupsManager();
        int unreadDialogs = groupsManager.getUnreadCount(AccountManager.getCurrentGroupId(), "unread_dialogs");
        navigationBar.setNotification(unreadDialogs == 0 ? null : String.valueOf(unreadDialogs), 1);
        int events = groupsManager.getUnreadCount(AccountManager.getCurrentGroupId(), "events");
        navigationBar.setNotification(events == 0 ? null : (events >= 50 ? "50+" : String.valueOf(events)), 2);
    }

    /**
     * Inside WrapperActivity the bar is always hidden. Otherwise the account state is refreshed
     * and the groups are loaded. If there are groups, the stored isShowing is returned unchanged;
     * with no groups, the bar is hidden.
     */
    public boolean updateVisibility() {
        if ((Activity) navigationBar.getContext() instanceof WrapperActivity) {
            hideBottomBar();
            return false;
        }
        AccountManager.switchAccountInternal(false, false, null);
        ArrayList<Attachment> groups = AccountManager.getGroups(true);
        if (groups != null && groups.size() != 0) {
            return isShowing;
        }
        hideBottomBar();
        return false;
    }

    /**
     * Force makes updateBottomNav re-apply the current section with the last id.
     */
    public boolean recheckBottomNav() {
        AdminLog.logInfo("BottomNavigationHelper: recheckBottomNav");
        return updateBottomNav(lastItemId, true);
    }

    public void refreshBadges() {
        updateBadges();
    }

    public AHBottomNavigation getNavigationBar() { return navigationBar; }

    /**
     * The running animation is cancelled first, so a slide-in started by applySection cannot undo
     * the hide.
     */
    public void hideBottomBar() {
        isShowing = false;
        navigationBar.animate().cancel();
        navigationBar.setTranslationY(HIDDEN_OFFSET);
        AdminLog.logInfo("BottomNavigationHelper: BottomBar hidden forced");
    }

    public boolean showForItem(int itemId) {
        return showForItemInContext(null, itemId);
    }

    /**
     * From WrapperActivity it returns false and leaves all state as it is. A null context, as
     * passed by showForItem, goes on to updateBottomNav.
     */
    public boolean showForItemInContext(Context context, int itemId) {
        if (context instanceof WrapperActivity) {
            return false;
        }
        return updateBottomNav(itemId, false);
    }

    /**
     * Sends a menu_click event for four tab ids. The management id 49 sends none.
     */
    private void logMenuClick(int itemId) {
        switch (itemId) {
            case 3: {
                EventReporter eventReporter = new EventReporter("menu_click");
                eventReporter.withKey3("item", "group");
                eventReporter.send();
                break;
            }
            case 62: {
                EventReporter eventReporter2 = new EventReporter("menu_click");
                eventReporter2.withKey3("item", "messages");
                eventReporter2.send();
                break;
            }
            case 55: {
                EventReporter eventReporter3 = new EventReporter("menu_click");
                eventReporter3.withKey3("item", "stat");
                eventReporter3.send();
                break;
            }
            case 115: {
                EventReporter eventReporter4 = new EventReporter("menu_click");
                eventReporter4.withKey3("item", "notification");
                eventReporter4.send();
                break;
            }
        }
    }

    /**
     * With a new id or force, the section is recomputed. With the same id and no force, the bar is
     * only hidden again if it is not showing. An id of -1 returns false after storing it, without
     * hiding the bar.
     */
    public boolean updateBottomNav(int itemId, boolean force) {
        if (lastItemId != itemId || force) {
            lastItemId = itemId;
            AdminLog.logInfo("Checking bottom nav " + (force ? "force" : ""));
            isShowing = false;
            if (itemId == -1) {
                AdminLog.logInfo("Returning bottom bar is not showing");
                return isShowing = false;
            }
            String section = "none";
            switch (itemId) {
                case 3:
                case 49:
                case 55:
                case 62:
                case 115: {
                    section = "main";
                    break;
                }
            }
            // Must be stored before applySection, which reads it to choose the highlighted tab.
            Defaults.maxConcurrentRequests = itemId;
            if (force) {
                // When forced, the section already in place is re-applied, not the one computed
                // from itemId.
                return isShowing = applySection(currentSection);
            }
            if (!currentSection.equals(section)) {
                return isShowing = applySection(section);
            }
            // Same section as before, so nothing on screen changes. For example, going from 3 to
            // 62 keeps isShowing true with no rebuild.
            isShowing = !section.equals("none");
            return isShowing;
        } else {
            if (!isShowing) {
                hideBottomBar();
            }
            return isShowing;
        }
    }

    /**
     * "none" hides the bar and records the section. Otherwise the bar slides in over 220 ms, but
     * only when the account has groups. Tabs are rebuilt when entering "main" from another
     * section.
     */
    private boolean applySection(String section) {
        if (section.equals("none")) {
            hideBottomBar();
            currentSection = section;
            return false;
        }
        ArrayList<Attachment> groups = AccountManager.getGroups(true);
        if (groups != null && groups.size() != 0) {
            if (navigationBar.getTranslationY() != 0.0f) {
                navigationBar.animate().translationY(0.0f).setDuration(220L).start();
            }
            navigationBar.setVisibility(View.VISIBLE);
        }
        if (!section.equals(currentSection) && section.equals("main")) {
            navigationBar.removeAllItems();
            ArrayList<AHBottomNavigationItem> navItems = new ArrayList<>();
            navItems.add(new AHBottomNavigationItem(R.string.wall, R.drawable.ic_bottom_bar_group_black_28dp, 0));
            navItems.add(new AHBottomNavigationItem(R.string.dialogs, R.drawable.ic_bottom_bar_messages_black_28dp, 0));
            navItems.add(new AHBottomNavigationItem(R.string.updates, R.drawable.ic_bottom_bar_notifications_28dp, 0));
            navItems.add(new AHBottomNavigationItem(R.string.stats, R.drawable.ic_bottom_bar_stats_black_28dp, 0));
            navItems.add(new AHBottomNavigationItem(R.string.management, R.drawable.ic_bottom_bar_settings_28dp, 0));
            navigationBar.addItems(navItems);
            // menu item ids in tab order
            final int[] tabIds = {3, 62, 115, 55, 49};
            int selectedId = Defaults.maxConcurrentRequests;
            // The old listener is removed before the tab is set in code, so this selection does
            // not go through a tab-tap handler.
            navigationBar.setOnTabSelectedListener(null);
            // An id not in tabIds falls back to position 0. For example, 49 gives 4 and 7 gives 0.
            selectedIndex = indexOf(selectedId, tabIds);
            navigationBar.setCurrentItem(selectedIndex);
            navigationBar.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
                @Override
                public boolean onTabSelected(int pos, boolean wasSelected) {
                    // A new position records itself, passes the mapped id (position 3 gives 55),
                    // logs the click and returns true. Tapping the current tab calls onReselected
                    // and returns false.
                    if (selectedIndex != pos) {
                        selectedIndex = pos;
                        if (listener != null) {
                            listener.onSelected(tabIds[pos]);
                        }
                        logMenuClick(tabIds[pos]);
                        return true;
                    }
                    if (listener != null) {
                        listener.onReselected();
                    }
                    return false;
                }
            });
            // Fills the dialog and event badges on the newly built tabs.
            updateBadges();
        }
        currentSection = section;
        return true;
    }

    /**
     * Linear search that returns 0 when the value is missing, never -1.
     */
    private int indexOf(int val, int[] arr) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == val) {
                return i;
            }
        }
        return 0;
    }
}
