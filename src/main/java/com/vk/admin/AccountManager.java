/*
 * Keeps the signed-in session in static fields and moves it between the accounts stored in
 * App.accounts. switchAccountInternal reads the preferred account id. When that id differs from
 * the current user, it loads the account from its own database. It reloads the admin groups from
 * AdminGroupsCache when asked or when none are loaded, then takes the community saved for that
 * account or else the first group. Each path that changes the user (switching, adding, removing,
 * deleting the databases) calls clearSession before filling in the new account. Account and
 * community choices are kept in the default shared preferences, and callers learn the outcome
 * through an integer result code.
 */
package com.vk.admin;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.vk.admin.ads.details.ProfileList;
import com.vk.admin.ads.model.AdsAccount;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.cache.GroupUnreadCounters;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.fragments.DialogsListFragment;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.utils.db.AccountDbHelper;
import com.vk.admin.utils.db.AdminGroupsCache;
import com.vk.admin.utils.db.UsersDbHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The signed-in session: the current account and its token, the current community, the admin
 * groups of the account and the caches that go with them. The current account is the preference
 * "currentVkUserID", the current community of an account is "last_gr_" plus its id.
 */
public class AccountManager {
    /**
     * The instance holds no state of its own; every field is static, so getInstance and the static
     * methods read the same session.
     */
    private static final AccountManager instance = new AccountManager();

    private static UserProfile currentUser;
    private static String accessToken;
    private static Group currentGroup;
    /**
     * The admin groups of currentUser. The field is null until loaded and null again after
     * clearSession; findGroup and switchAccountInternal search it by id.
     */
    private static ArrayList<Attachment> groups;
    private static GroupUnreadCounters groupsManager = new GroupUnreadCounters();
    private static ItemList dialogsCache;
    private static AdsAccount currentDialog;
    private static ArrayList<Attachment> groupsList;
    /**
     * Names keyed by id; clearSession empties it whenever the session is reset.
     */
    private static HashMap<Long, String> nameCache = new HashMap<>();

    public interface AccountInitListener {
        /**
         * 0: no account; 1: nothing changed; 2: another account was loaded; 3: same account,
         * another community.
         */
        void onInitResult(int code);
    }

    public interface ConversationListener {
        void onLoaded(AdsAccount account);
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * Returns 0 instead of failing when no account is signed in.
     */
    public long getUserId() {
        return currentUser == null ? 0 : currentUser.getId();
    }

    public static UserProfile getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserProfile user) {
        // The token is kept from the stored account; a profile parsed from the API has none.
        if (user != null && user.getAccessToken() == null)
            user.setAccessToken(accessToken);
        currentUser = user;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static Group getCurrentGroup() {
        return currentGroup;
    }

    public static long getCurrentGroupId() {
        // Here too 0 stands for no current community.
        return currentGroup == null ? 0 : currentGroup.getId();
    }

    /**
     * A null group clears the current community but leaves the stored "last_gr_" value as it is;
     * with no user, nothing is stored either.
     */
    public static void setCurrentGroup(Group group) {
        currentGroup = group;
        if (currentUser != null && group != null)
            prefs().edit().putLong("last_gr_" + currentUser.getId(), group.getId()).apply();
    }

    /**
     * Runs switchAccountInternal with notify set, so a change of account or community also sends
     * the counters broadcast.
     */
    public static void switchAccount(boolean reload, AccountInitListener listener) {
        switchAccountInternal(reload, true, listener);
    }

    /**
     * Loads the account named by "currentVkUserID" (the first stored one when unset) and its
     * current community. reload forces the groups to be read again from the database.
     */
    public static void switchAccountInternal(boolean reload, boolean notify, AccountInitListener listener) {
        // Example: stored id 42 while accounts 7 and 9 are stored; findAccount(42) is null, so uid
        // becomes 7. With no accounts stored, uid becomes 0.
        long uid = prefs().getLong("currentVkUserID", 0);
        if (findAccount(uid) == null)
            uid = App.accounts.size() > 0 ? App.accounts.get(0).getId() : 0;
        // With no account left, the whole session is cleared and the listener gets 0; this path
        // sends no counters broadcast.
        if (uid == 0) {
            clearSession();
            if (listener != null)
                listener.onInitResult(0);
            return;
        }
        int code = 1;
        // A missing or different current user is read from its own database before clearSession
        // runs. It then becomes current with its stored token and is written back as the preferred
        // account; code 2 means another account was loaded.
        if (currentUser == null || currentUser.getId() != uid) {
            UserProfile user = new AccountDbHelper(App.getInstance(), uid).loadUser();
            clearSession();
            currentUser = user;
            accessToken = user.getAccessToken();
            prefs().edit().putLong("currentVkUserID", uid).apply();
            code = 2;
        }
        // groups is null after clearSession, so a newly loaded account reads its groups even when
        // reload is false.
        if (reload || groups == null)
            loadGroups();
        // The community saved for this account comes first; if it is no longer among the groups
        // the first group is taken, and with no groups the current community becomes null.
        long groupId = prefs().getLong("last_gr_" + uid, 0);
        Group group = findGroup(groupId);
        if (group == null && groups.size() > 0)
            group = (Group) groups.get(0);
        // Only when the account stayed the same can a different community turn code 1 into 3. For
        // example, current community 10 and chosen 20 give 3; no current community and no groups
        // stay 1.
        if (code == 1 && getCurrentGroupId() != (group == null ? 0 : group.getId()))
            code = 3;
        currentGroup = group;
        // notify false lets a caller such as MainActivity.onResume switch without a broadcast.
        if (notify && code != 1)
            App.sendCountersUpdate();
        if (listener != null)
            listener.onInitResult(code);
    }

    /**
     * Stores a newly signed-in account and makes it the current one.
     */
    public static void addAccount(UserProfile user, String token) {
        user.setAccessToken(token);
        // A profile with the same id is replaced, so signing in again with an account does not add
        // it twice.
        UserProfile account = findAccount(user.getId());
        if (account != null)
            App.accounts.remove(account);
        App.accounts.add(user);
        // The session is filled here first, so the switch below finds currentUser already at this
        // id and keeps it, then only reloads groups and picks the community. Because clearSession
        // left no community, finding one gives code 3 and a counters broadcast.
        prefs().edit().putLong("currentVkUserID", user.getId()).commit();
        clearSession();
        currentUser = user;
        accessToken = token;
        // saveState writes the user and its token into its own database and the account list
        // before the switch reads them.
        App.saveState();
        switchAccountInternal(true, true, null);
    }

    public static void removeAccount(long uid, AccountInitListener listener) {
        UserProfile account = findAccount(uid);
        if (account != null)
            App.accounts.remove(account);
        // The account's database is cleared even when the id was not in the list.
        new AccountDbHelper(App.getInstance(), uid).clearUser();
        new UsersDbHelper(App.getInstance()).saveUsers(App.accounts);
        // Only removing the current account drops the preference. The switch then falls back to
        // the first remaining account, or clears everything and reports 0 when none is left.
        if (currentUser != null && currentUser.getId() == uid) {
            prefs().edit().remove("currentVkUserID").commit();
            clearSession();
        }
        switchAccountInternal(true, true, listener);
    }

    /**
     * Every database of the app is deleted. The preferences stay, but with the account list empty
     * the next switch resolves to no account.
     */
    public static void deleteDatabases() {
        for (String name : App.getInstance().databaseList())
            App.getInstance().deleteDatabase(name);
        App.accounts.clear();
        clearSession();
    }

    /**
     * With cached true the loaded list is reused; false, or a list not yet loaded, reads
     * AdminGroupsCache again and replaces groups.
     */
    public static ArrayList<Attachment> getGroups(boolean cached) {
        if (!cached || groups == null)
            loadGroups();
        return groups;
    }

    public static ArrayList<Attachment> getGroupsFor(boolean cached, long ownerId) {
        if (currentUser != null && currentUser.getId() == ownerId)
            return getGroups(cached);
        // Another owner's groups are read straight from its cache and are not stored in groups.
        return new AdminGroupsCache(ownerId, App.getInstance()).loadGroups();
    }

    /**
     * With no user the groups become an empty list rather than null, so later searches and size
     * checks still work.
     */
    public static ArrayList<Attachment> loadGroups() {
        if (currentUser == null)
            groups = new ArrayList<>();
        else
            groups = new AdminGroupsCache(currentUser.getId(), App.getInstance()).loadGroups();
        return groups;
    }

    public static Group findGroup(long groupId) {
        if (groups == null)
            return null;
        for (Attachment attachment : groups) {
            if (attachment instanceof Group && ((Group) attachment).getId() == groupId)
                return (Group) attachment;
        }
        return null;
    }

    /**
     * Takes the admin groups from the main data cache as the account's groups; MainDataLoader has
     * stored them already (a second save at once would interleave its delete and inserts).
     */
    public static void saveGroupsCache() {
        // Nothing changes when the entry is missing or not an ItemList, or when no user is signed
        // in; groups becomes a new list holding the same items.
        Attachment list = ItemCache.getInstance().getItemCache().get("groups_management_list");
        if (list instanceof ItemList && currentUser != null) {
            groups = new ArrayList<>(((ItemList) list).getItems());
        }
    }

    public static GroupUnreadCounters getGroupsManager() {
        return groupsManager;
    }

    public static void setGroupsManager(GroupUnreadCounters counters) {
        groupsManager = counters;
    }

    public static void cacheName(long id, String name) {
        nameCache.put(id, name);
    }

    public static void removeCachedName(long id) {
        nameCache.remove(id);
    }

    public static boolean hasCachedName(long id) {
        return nameCache.containsKey(id);
    }

    public static void clearNameCache() {
        nameCache.clear();
    }

    /**
     * Keeps the dialogs shown in the owner's current tab, and their users and groups, where the
     * dialog list and the long poll read them.
     */
    public static void cacheDialogs(ItemList dialogs, ProfileList profiles, long ownerId) {
        // The key joins the dialogs mode and the owner id with no separator. For example, mode 1
        // and owner -20 give "dialogs_1-20", and the profiles go under "dialogs_1-20ug".
        String key = "dialogs_" + DialogsListFragment.getDialogsMode(ownerId) + ownerId;
        ItemCache.getInstance().getItemCache().put(key, dialogs);
        ItemCache.getInstance().getItemCache().put(key + "ug", profiles);
    }

    public static void sendDialogsUpdatedBroadcast(long ownerId) {
        Intent intent = new Intent("com.vk.admin.broadcast.messages.updatedialogslist");
        intent.putExtra("owner_id", ownerId);
        intent.putExtra("moved_to", -2);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    /**
     * The ads accounts of the current user.
     */
    public static ItemList getDialogsCache() {
        return dialogsCache;
    }

    public static void setDialogsCache(ItemList accounts) {
        dialogsCache = accounts;
    }

    /**
     * The selected ads account.
     */
    public static AdsAccount getCurrentDialog() {
        return currentDialog;
    }

    public static void setCurrentDialog(AdsAccount account) {
        currentDialog = account;
    }

    public static AdsAccount getCurrentAdsAccount() {
        return currentDialog;
    }

    /**
     * Finds the ads account in the cache, waiting up to five times 300 ms for the main data to
     * fill it.
     */
    public static void loadDialogsWithRetry(final Long accountId, final int attempt, final ConversationListener listener) {
        // Accounts are matched by getAccountId, and the first match goes to the listener at once.
        if (dialogsCache != null) {
            for (Attachment attachment : dialogsCache.getItems()) {
                if (((AdsAccount) attachment).getAccountId() == accountId) {
                    listener.onLoaded((AdsAccount) attachment);
                    return;
                }
            }
        }
        // Retries are posted on the main handler 300 ms apart. Started with attempt 0 it checks
        // six times over about 1.5 s; if nothing matches, the listener is never called.
        if (attempt < 5) {
            App.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadDialogsWithRetry(accountId, attempt + 1, listener);
                }
            }, 300);
        }
    }

    /**
     * The sticker sets of the account.
     */
    public static ArrayList<Attachment> getGroupsList() {
        return groupsList;
    }

    public static void setGroupsList(ArrayList<Attachment> list) {
        groupsList = list;
    }

    private static UserProfile findAccount(long uid) {
        for (UserProfile account : App.accounts) {
            if (account.getId() == uid)
                return account;
        }
        return null;
    }

    /**
     * Resets every per-account field and installs a fresh unread counters holder; App.accounts
     * itself is left as it is.
     */
    private static void clearSession() {
        currentUser = null;
        accessToken = null;
        currentGroup = null;
        groups = null;
        groupsManager = new GroupUnreadCounters();
        dialogsCache = null;
        currentDialog = null;
        groupsList = null;
        nameCache.clear();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }
}
