/*
 * Loads the current ads account's settings for the signed-in user, caches them in ItemCache under
 * a key built from the account id and user id, and shows them as a single-page list. setupContent
 * reads the current ads account and finishes the activity if there is none. It then either shows
 * the cached settings or calls loadSettings, which joins a request already running for the same
 * key or starts a new one. showSettings rebuilds the page and adapter from the settings field each
 * time it runs. Results from the user screens are merged into the admin list before the page is
 * redrawn, and closing the screen drops the cache entry and cancels the request.
 */
package com.vk.admin.ads.cabinet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.admin.AccountManager;
import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.AdsManagerAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.ArgHolder;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.EmptyAttachment;
import com.vk.admin.model.TextAttachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.ads.model.AdsAccount;
import com.vk.admin.ads.details.GroupAdmins;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;

import java.util.ArrayList;

public class AccountSettingsFragment extends TabbedListFragment {

    /**
     * The current ads account taken from AccountManager in setupContent; its type string picks the
     * second argument of the title row.
     */
    private AdsAccount account;
    private long accountId;
    private RecyclerView settingsList;
    private long userId;
    /**
     * Written by the load callback, the cache lookup and onActivityResult, and read by
     * buildSettingsItems; it stays null until the first load or cache hit.
     */
    private GroupAdmins settings;
    private AdsManagerAdapter adapter;

    /**
     * Builds a callback that stores the result, caches it and redraws the page, or on either
     * failure stops the spinner and shows the empty views.
     */
    private void loadSettings() {
        RequestParams params = new RequestParams();
        params.put("account_id", accountId);
        ApiCallback2 settingsCallback = new ApiCallback2() {
            @Override
            public void onResult(ApiResponse result) {
                GroupAdmins settings = GroupAdmins.fromHolder(result);
                // The field is set before showSettings so that buildSettingsItems reads the new
                // data, and it is cached so that setupContent can skip the request next time.
                AccountSettingsFragment.this.settings = settings;
                ItemCache.getInstance().getItemCache().put(cacheKey(), settings);
                setLoading(false);
                showSettings();
            }

            @Override
            public void onStart() {
                setLoading(true);
                hideEmptyViews();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                setLoading(false);
                refreshEmptyViews();
            }

            @Override
            public void onApiFailure(ApiError error) {
                setLoading(false);
                refreshEmptyViews();
            }
        };
        String cacheKey = cacheKey();
        // Attach to a request that is still running for this key
        ApiRequest request = VkApi.getRequest(cacheKey);
        if (request != null) {
            request.addCallback(settingsCallback);
        } else {
            VkApi.executeApi()
                    .getAdsCabinetSettings(params)
                    .execute(cacheKey, settingsCallback);
        }
    }

    /**
     * Flattens the settings into adapter rows in a fixed order. Example: account 42 of type
     * "agency" with two admins gives 7 rows: a title (flags 1, args "42" and the agency label), a
     * spacer, the users header, two profiles, an add button (flags 2) and a spacer.
     */
    private ArrayList<Attachment> buildSettingsItems() {
        ArrayList<Attachment> attachments = new ArrayList<>();
        if (settings == null) return attachments;
        ArgHolder title = new ArgHolder();
        title.flags = 1;
        title.args = new Object[2];
        title.args[0] = String.valueOf(accountId);
        String type = account.getType();
        // A type other than these two leaves args[1] null.
        if (type.equals("general")) {
            title.args[1] = getString(R.string.ads_account_type_general);
        } else if (type.equals("agency")) {
            title.args[1] = getString(R.string.ads_account_type_agency);
        }
        attachments.add(title);
        attachments.add(new EmptyAttachment());
        ArrayList<UserProfile> admins = settings.getAdmins();
        // With no admins there is no header and no add button, so the list is only the title and a
        // spacer.
        if (admins != null && admins.size() > 0) {
            attachments.add(new TextAttachment(getString(R.string.users)));
            attachments.addAll(settings.getAdmins());
            ArgHolder add = new ArgHolder();
            add.flags = 2;
            add.args = new Object[1];
            add.args[0] = getString(R.string.add_user);
            attachments.add(add);
            attachments.add(new EmptyAttachment());
        }
        return attachments;
    }

    /**
     * clearPages runs first so that each call replaces the page instead of adding a second one.
     */
    private void showSettings() {
        clearPages();

        settingsList = addPage(getString(R.string.action_settings));
        settingsList.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));
        settingsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new AdsManagerAdapter(getActivity(), buildSettingsItems());
        adapter.setListener(new AdsManagerAdapter.AdsManagerListener() {
            @Override
            public void onItemClick(Attachment attachment, int position) {

            }

            @Override
            public void onProfileClick(UserProfile user, int position) {
                // A profile tap opens the user screen with that user under request code 125; the
                // add button below opens it without a user under code 124.
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 109);
                intent.putExtra("account_id", accountId);
                intent.putExtra("user", user);
                startActivityForResult(intent, 125);
            }

            @Override
            public void onFlatButtonClick() {
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 109);
                intent.putExtra("account_id", accountId);
                startActivityForResult(intent, 124);
            }
        });
        settingsList.setAdapter(adapter);
        refreshPages();
    }

    @Override
    public boolean onCloseRequested() {
        // The cache entry is removed so that the next opening loads fresh settings.
        ItemCache.getInstance().getItemCache().remove(cacheKey());
        VkApi.cancelRequest(cacheKey());
        return true;
    }

    @Override
    public void onLoadingChanged(boolean isRefreshing) {

    }

    @Override
    protected void loadPage(int pos) {
        loadSettings();
    }

    /**
     * Example: account 42 and user 7 give "ads_cabinet_settings_42_7". userId must already be set,
     * which is why setupContent assigns it before anything builds the key.
     */
    public String cacheKey() {
        return "ads_cabinet_settings_" + String.valueOf(accountId) + "_" + String.valueOf(userId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Results that arrive before the settings have loaded are dropped.
            if (settings == null) return;
            UserProfile user = data.getParcelableExtra("user");
            // The signed-in user's own profile is never merged into the list.
            if (user.getId() == AccountManager.getCurrentUser().getId()) return;
            // Code 124 first removes any entry with the same id and then appends, so an added user
            // appears once, at the end.
            if (requestCode == 124) {
                for (Attachment at : settings.getAdmins()) {
                    if (((UserProfile) at).getId() == user.getId()) {
                        settings.getAdmins().remove(at);
                        break;
                    }
                }
                settings.getAdmins().add(user);
            } else if (requestCode == 125) {
                // For code 125, "removed" true deletes the matching entry, and false replaces it
                // with the returned profile at the end; with no match the list is unchanged.
                boolean removed = data.getBooleanExtra("removed", false);
                for (int i = 0; i < settings.getAdmins().size(); i++) {
                    if (settings.getAdmins().get(i).getId() == user.getId()) {
                        settings.getAdmins().remove(i);
                        if (!removed) {
                            settings.getAdmins().add(user);
                        }
                        break;
                    }
                }
            }
            showSettings();
        }
    }

    @Override
    protected void setupContent(View fragmentView, LayoutInflater inflater, Bundle savedInstanceState) {
        // userId is read first because cacheKey, used below and by loadSettings, includes it.
        userId = AccountManager.getCurrentUser().getId();
        toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.ads_account_settings);

        if (AccountManager.getCurrentAdsAccount() != null)
            account = AccountManager.getCurrentAdsAccount();
        else {
            getActivity().finish();
            return;
        }
        accountId = account.getAccountId();

        String cacheKey = cacheKey();
        if (ItemCache.getInstance().getItemCache().containsKey(cacheKey)) {
            settings = (GroupAdmins) ItemCache.getInstance().getItemCache().get(cacheKey);
            showSettings();
        } else {
            loadSettings();
        }
    }
}
