/*
 * Saves the given communities as the cached admin groups of one user. Once the save reports done,
 * it switches the account in, sets MainActivity.recreateOnResume and tells the listener.
 */
package com.vk.admin.utils.accounts;

import android.app.Activity;

import com.vk.admin.AccountManager;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.model.Attachment;
import com.vk.admin.utils.db.AdminGroupsCache;
import com.vk.admin.utils.db.GroupsDbHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Finishes setting up a signed-in account: stores the communities chosen for it as its admin
 * groups and reloads the session.
 */
public class AccountSetup {
    private final long userId;
    private final Activity activity;

    public AccountSetup(long userId, Activity activity) {
        this.userId = userId;
        this.activity = activity;
    }

    public void start(List<? extends Attachment> groups, final AccountTask.Listener listener) {
        // The groups are copied into a new ArrayList of Attachment before saving; every later step
        // runs only inside onSaved, so onDone always follows a finished save.
        new AdminGroupsCache(userId, activity).saveGroups(new ArrayList<Attachment>(groups), new GroupsDbHelper.GroupsCallback() {
            @Override
            public void onSaved() {
                AccountManager.switchAccountInternal(true, true, null);
                MainActivity.recreateOnResume = true;
                listener.onDone();
            }
        });
    }
}
