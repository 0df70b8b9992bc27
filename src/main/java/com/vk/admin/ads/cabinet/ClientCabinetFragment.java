/*
 * Shows the campaigns of an ads account, or of one agency client when clientId is nonzero, as a
 * list with a summary. It loads them through getAdsCampaignsList with today's and yesterday's
 * dates and caches the result under a key built from the account, user and client. The client's
 * day and total limits passed in as arguments are written into that summary. The nested listener
 * turns taps into limit-editor or campaign screens started for result with distinct request codes,
 * which onActivityResult dispatches on, or into a status popup. The popup updates the item at
 * once, sends updateCampaigns, and restores the old status if the call fails. Budget-level limit
 * edits are also passed back to the hosting activity as its result.
 */
package com.vk.admin.ads.cabinet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.my.tracker.MyTracker;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.activities.ads.AdsLimitChangerActivity;
import com.vk.admin.adapters.CampaignsAdapter;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.ads.model.AdsCampaign;
import com.vk.admin.ads.details.AdCampaignsItem;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.utils.EventReporter;
import com.vk.sdk.VKUIHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientCabinetFragment extends AdsListFragment {
    /**
     * Zero means the account's own campaigns; nonzero adds client_id to requests, shows budget
     * limits, hides the replenish action and the client menu item.
     */
    long clientId;
    private String cabinetName;
    /**
     * Both limits come from the arguments and default to 0 when absent.
     */
    private long clientDayLimit;
    private long clientTotalLimit;

    private void loadCabinet() {
        RequestParams params = new RequestParams();
        params.put("account_id", accountId);
        if (clientId != 0)
            params.put("client_id", clientId);
        // day_yesterday is computed by adding -1 day to the same Calendar after today is
        // formatted, so it rolls back across month and year boundaries.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        params.put("day_today", format.format(calendar.getTime()));
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        params.put("day_yesterday", format.format(calendar.getTime()));
        VkApi.executeApi()
                .getAdsCampaignsList(params)
                .execute(new ApiCallback2() {
                    @Override
                    public void onResult(ApiResponse result) {
                        cabinet = AdCampaignsItem.fromHolder(result);
                        // The client total limit goes into the summary's limit, and the client day
                        // limit is stored with setSpent; onBudgetDayLimitClick later reads it back
                        // through getSpent.
                        cabinet.getSummary().setLimit(clientTotalLimit);
                        cabinet.getSummary().setSpent(clientDayLimit);
                        // The result is cached before the activity check, so data that arrives
                        // after the fragment is detached is still reused next time without
                        // touching views.
                        ItemCache.getInstance().getItemCache().put(cacheKey(), cabinet);
                        if (getActivity() == null)
                            return;
                        setLoading(false);
                        showCampaigns();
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
                });
    }

    AdCampaignsItem cabinet;
    Intent resultIntent;

    /**
     * The same Intent is reused, so a total_limit and a day_limit set in separate edits both stay
     * in the activity result, while client_id is rewritten on each call.
     */
    private Intent getResultIntent() {
        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        resultIntent.putExtra("client_id", clientId);
        return resultIntent;
    }

    /**
     * Reports a cabinet-open event carrying clientId to three analytics SDKs; applyArguments calls
     * it on every run, whether the data came from cache or network.
     */
    private void trackCabinetOpened() {
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put("cab_id", clientId);
        AppsFlyerLib.getInstance().trackEvent(VKUIHelper.getApplicationContext(), "open_cab", eventValues);
        AdjustEvent event = new AdjustEvent("m73d8q");
        event.addCallbackParameter("cab_id", String.valueOf(clientId));
        Adjust.trackEvent(event);

        Map<String, String> myTrackerData = new HashMap<>();
        myTrackerData.put("cab_id", String.valueOf(clientId));
        MyTracker.trackEvent("open_cab", myTrackerData);
    }

    /**
     * The page is created only once, but the adapter is rebuilt from cabinet on every call.
     * Replenish is hidden for a client cabinet or when the account role is anything other than
     * "admin".
     */
    private void showCampaigns() {
        if (recyclerView == null) {
            recyclerView = addPage("");
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));
        }
        adapter = new CampaignsAdapter(getActivity(), cabinet.getItems());
        ((CampaignsAdapter) adapter).setShowBudgetLimits(clientId != 0);
        ((CampaignsAdapter) adapter).setReplenishHidden(clientId != 0 || !accountRole.getAccessRole().equals("admin"));
        recyclerView.setAdapter(adapter);
        adapter.setListener(new CampaignActionListener(this));
        setRefreshEnabled(true);
        refreshPages();
    }

    @Override
    protected void loadPage(int showState) {
        loadCabinet();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && adapter != null && data != null) {
            // A missing position defaults to 0 and a missing limit to 0; negative positions are
            // ignored.
            int pos = data.getIntExtra("position", 0);
            if (pos < 0) return;
            long limit = data.getLongExtra("limit", 0);
            Attachment item = adapter.getItem(pos);
            // 234 and 2345 are the per-campaign day and total limit editors, 2341 is the campaign
            // screen, and 9942 and 9912 are the budget-level total and day limit editors.
            if (requestCode == 234) {
                if (item instanceof AdsCampaign) {
                    ((AdsCampaign) item).setDayLimit(limit);
                    refreshItem(pos);
                }
            } else if (requestCode == 2345) {
                if (item instanceof AdsCampaign) {
                    ((AdsCampaign) item).setAllLimit(limit);
                    refreshItem(pos);
                }
            } else if (requestCode == 2341) {
                // The returned campaign gets the stats copied from the old item, then replaces it
                // at the same position.
                AdsCampaign campaign = data.getParcelableExtra("campaign");
                if (item instanceof AdsCampaign) {
                    campaign.setStats(((AdsCampaign) item).getStats());
                    adapter.removeItemAt(pos);
                    adapter.insertItem(campaign, pos);
                    adapter.notifyDataSetChanged();
                }
            } else if (requestCode == 9942) {
                // The summary is updated only if a cabinet has loaded, but the activity result is
                // set regardless.
                if (cabinet != null) {
                    cabinet.getSummary().setLimit(limit);
                    adapter.notifyDataSetChanged();
                }
                Intent intent = getResultIntent();
                intent.putExtra("total_limit", limit);
                getActivity().setResult(Activity.RESULT_OK, intent);
            } else if (requestCode == 9912) {
                if (cabinet != null) {
                    // The new day limit goes into the summary's spent field, matching how
                    // loadCabinet stores the client day limit.
                    cabinet.getSummary().setSpent(limit);
                    adapter.notifyDataSetChanged();
                }
                Intent intent = getResultIntent();
                intent.putExtra("day_limit", limit);
                getActivity().setResult(Activity.RESULT_OK, intent);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public String cacheKey() {
        // Example: account 42, user 7 and no client give "cabinet_42_7_0", so each client cabinet
        // has its own entry.
        return "cabinet_" + accountId + "_" + userId + "_" + clientId;
    }

    @Override
    public void applyArguments() {
        // Without arguments every client field stays at its default, and the fragment shows the
        // account's own campaigns.
        Bundle args = getArguments();
        if (args != null) {
            clientId = args.getLong("client_id", 0);
            cabinetName = args.getString("cabinet_name");
            clientDayLimit = args.getLong("client_day_limit", 0);
            clientTotalLimit = args.getLong("client_total_limit", 0);
        }
        if (clientId == 0) {
            titleView.setText(R.string.ads_campaigns_title);
        } else {
            nameView.setText(cabinetName);
            titleView.setText(R.string.ads_client);
            clientItem.setVisible(false);
        }
        String cacheKey = cacheKey();
        if (ItemCache.getInstance().getItemCache().containsKey(cacheKey)) {
            cabinet = (AdCampaignsItem) ItemCache.getInstance().getItemCache().get(cacheKey);
            showCampaigns();
        } else {
            loadCabinet();
        }
        trackCabinetOpened();
    }

    @Override
    public boolean onCloseRequested() {
        // Only client cabinets drop their cache entry; the account-level list stays cached.
        if (clientId != 0)
            ItemCache.getInstance().getItemCache().remove(cacheKey());
        return true;
    }

    /**
     * Adds account_id, and client_id when set, to the caller's params before sending them to
     * updateCampaigns.
     */
    private void executeRequest(RequestParams params, ApiCallback callback) {
        params.put("account_id", accountId);
        if (clientId != 0)
            params.put("client_id", clientId);
        VkApi.adsApi().updateCampaigns(params).execute(callback);
    }

    @Override
    public void onLoadingChanged(boolean isRefreshing) {

    }

    /**
     * Routes adapter taps to limit editors, the campaign screen or the status popup, reaching the
     * fragment's state through the fragment field.
     */
    class CampaignActionListener implements CampaignsAdapter.CampaignActionListener {
        ClientCabinetFragment fragment;

        // Users with the "reports" role may only view the cabinet
        boolean checkAdminAccess() {
            // The status, day limit and total limit handlers call this before acting.
            if (fragment.accountRole.getAccessRole().equals("reports")) {
                Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.ads_account_only_admins_can_perform_action), Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }


        CampaignActionListener(ClientCabinetFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTotalLimitClick(AdsCampaign campaign, int position) {
            if (!checkAdminAccess()) return;
            Intent i = new Intent(fragment.getActivity(), AdsLimitChangerActivity.class);
            i.putExtra("mode", 2);
            i.putExtra("account_id", accountId);
            i.putExtra("campaign_id", campaign.getId());
            i.putExtra("position", position);
            i.putExtra("init_limit", campaign.getAllLimit());
            startActivityForResult(i, 2345);
        }

        @Override
        public void onReplenishClick(int position) {
            fragment.replenishCampaigns();
        }

        @Override
        public void onBudgetDayLimitClick(int position) {
            Intent i = new Intent(fragment.getActivity(), AdsLimitChangerActivity.class);
            i.putExtra("mode", 1);
            i.putExtra("account_id", accountId);
            i.putExtra("position", position);
            i.putExtra("init_limit", cabinet.getSummary().getSpent());
            i.putExtra("client_id", clientId);

            startActivityForResult(i, 9912);
        }

        @Override
        public void onStatusClick(AdsCampaign campaign, View anchor, int position) {
            if (!checkAdminAccess())
                return;
            PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), anchor);
            popupMenu.inflate(R.menu.campaign_status_popup);
            popupMenu.setOnMenuItemClickListener(new CampaignStatusMenuListener(this, campaign, position));
            popupMenu.setGravity(Gravity.RIGHT);
            popupMenu.show();
        }

        @Override
        public void onDayLimitClick(AdsCampaign campaign, int position) {
            if (!checkAdminAccess())
                return;
            Intent i = new Intent(fragment.getActivity(), AdsLimitChangerActivity.class);
            i.putExtra("mode", 1);
            i.putExtra("account_id", accountId);
            i.putExtra("campaign_id", campaign.getId());
            i.putExtra("position", position);
            i.putExtra("init_limit", campaign.getDayLimit());
            startActivityForResult(i, 234);
        }

        @Override
        public void onBudgetTotalLimitClick(int position) {
            Intent i = new Intent(fragment.getActivity(), AdsLimitChangerActivity.class);
            i.putExtra("mode", 2);
            i.putExtra("account_id", accountId);
            i.putExtra("position", position);
            i.putExtra("init_limit", cabinet.getSummary().getLimit());
            i.putExtra("client_id", clientId);
            startActivityForResult(i, 9942);
        }

        @Override
        public void onBudgetToggleClick(int position) {
            toggleCampaignBudget(position, true);
        }

        @Override
        public void onItemClick(Attachment item, int pos) {
            if (item instanceof AdsCampaign) {
                Intent i = new Intent(fragment.getActivity(), WrapperActivity.class);
                i.putExtra("fragment_id", 107);
                AdsCampaign campaign = ((AdsCampaign) item);
                i.putExtra("campaign_id", campaign.getId());
                i.putExtra("title", campaign.getName());
                i.putExtra("status", campaign.getStatus());
                i.putExtra("position", pos);
                i.putExtra("client_id", clientId);
                startActivityForResult(i, 2341);
                EventReporter reporter = new EventReporter("menu_click");
                reporter.withKey3("item", "ads_campaign");
                reporter.send();
            }
        }

        /**
         * Holds the campaign and row position so that the callback can restore the status and
         * redraw that row.
         */
        class CampaignStatusMenuListener implements PopupMenu.OnMenuItemClickListener {
            final AdsCampaign campaign;
            final int position;
            final CampaignActionListener actionListener;

            CampaignStatusMenuListener(CampaignActionListener listener, AdsCampaign campaign, int position) {
                this.actionListener = listener;
                this.campaign = campaign;
                this.position = position;
            }

            /**
             * Example: a campaign with status 0 picks "running"; the request data is
             * [{"campaign_id": id, "status": 1}], the local status becomes 5, and the callback
             * keeps prevStatus 0 with isStarting true.
             */
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                try {
                    final int prevStatus = campaign.getStatus();
                    JSONArray data = new JSONArray();
                    JSONObject object = new JSONObject();
                    object.put("campaign_id", campaign.getId());
                    boolean isStarting = false;
                    switch (menuItem.getItemId()) {
                        case R.id.running:
                            // Choosing "running" is ignored when the status is already 1 or 5, and
                            // choosing "stopped" is ignored when it is 0, so no request is sent.
                            if (prevStatus == 1 || prevStatus == 5) return true;
                            isStarting = true;
                            object.put("status", 1);
                            campaign.setStatus(5);
                            break;
                        case R.id.stopped:
                            if (prevStatus == 0) return true;
                            object.put("status", 0);
                            campaign.setStatus(0);
                            break;
                    }
                    data.put(object);
                    // The item is updated right away; the callback restores the old status on failure
                    actionListener.fragment.refreshItem(position);
                    RequestParams params = new RequestParams();
                    params.put("data", data.toString());
                    actionListener.fragment.executeRequest(params, new CampaignStatusCallback(this, prevStatus, isStarting));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }

            /**
             * Each failure path goes through showError, which puts back the status held before the
             * tap and redraws the row.
             */
            class CampaignStatusCallback implements ApiCallback2 {
                final CampaignStatusMenuListener menuListener;
                final int prevStatus;
                final boolean isStarting;

                CampaignStatusCallback(CampaignStatusMenuListener menuListener, int status, boolean isStarting) {
                    this.menuListener = menuListener;
                    this.prevStatus = status;
                    this.isStarting = isStarting;
                }

                private void showError() {
                    menuListener.campaign.setStatus(prevStatus);
                    menuListener.actionListener.fragment.refreshItem(menuListener.position);
                    Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.error_occurred_try_later), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onNetworkFailure(CaptchaDialog captcha) {
                    showError();
                }

                @Override
                public void onResult(ApiResponse result) {
                    // The response array holds one entry per campaign sent; an empty array or an
                    // entry with error_code counts as a failure.
                    JSONArray status = result.json.optJSONArray("response");
                    if (status.length() > 0) {
                        JSONObject status_obj = status.optJSONObject(0);
                        if (status_obj.has("error_code")) {
                            showError();
                        } else {
                            // Only a successful change is reported as a start or stop event.
                            EventReporter reporter = new EventReporter("ads_action");
                            reporter.withKey3("action", isStarting ? "start_campaign" : "stop_campaign");
                            reporter.send();
                        }
                    } else {
                        showError();
                    }
                }

                @Override
                public void onApiFailure(ApiError error) {
                    showError();
                }
            }
        }
    }
}
