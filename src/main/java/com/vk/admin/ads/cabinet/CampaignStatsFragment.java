/*
 * Shows one ads campaign of the current account on two pages: its ads and settings on page 0 and
 * its statistics on page 1. Each page is read from ItemCache when present; otherwise it is loaded
 * and then cached under keys built from getCacheKey. Changes to status, dates, limits and prices
 * are applied to the row at once and sent to the server, and a failure puts the old value back and
 * shows an error. Limit and price edits happen in child activities, whose results come back with
 * the row position through onActivityResult. Campaign changes go to the calling screen through
 * setCampaignResult, and closing the screen drops both cache entries.
 */
package com.vk.admin.ads.cabinet;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.WebViewActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.activities.ads.AdsCpmCpcChangerActivity;
import com.vk.admin.activities.ads.AdsLimitChangerActivity;
import com.vk.admin.adapters.AdStatisticAdapter;
import com.vk.admin.adapters.AdsListAdapter2;
import com.vk.admin.adapters.AdsStatAdapter;
import com.vk.admin.ads.details.AdsItem;
import com.vk.admin.ads.model.AdDetails;
import com.vk.admin.ads.model.AdsAccount;
import com.vk.admin.ads.model.AdsCampaign;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.model.audio.AdStats;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.model.Attachment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One campaign of the current ads account (screens 107 and 108): page 0 lists its ads, page 1
 * shows its statistics for a chosen period. Subclasses show another object (an ad) by overriding
 * the campaign and stats hooks.
 */
public class CampaignStatsFragment extends TabbedListFragment {
    /**
     * Request codes of the child screens; onActivityResult tells their results apart by these
     * codes, so the codes must stay distinct.
     */
    static final int REQUEST_AD = 3300;
    static final int REQUEST_CAMPAIGN_DAY_LIMIT = 3301;
    static final int REQUEST_CAMPAIGN_TOTAL_LIMIT = 3302;
    static final int REQUEST_AD_TOTAL_LIMIT = 3303;
    static final int REQUEST_AD_CPM_CPC = 3304;

    protected long accountId;
    /**
     * 0 means no client, and requests then leave client_id out.
     */
    protected long clientId;
    /**
     * From the "campaign_id" argument, 0 when that argument is missing.
     */
    protected long campaignId;
    /**
     * The signed-in user, part of the cache keys.
     */
    protected long ownerId;
    protected AdsAccount account;
    protected TextView titleView;
    protected TextView subtitleView;
    protected RecyclerView campaignList;
    protected RecyclerView statsList;
    /**
     * The loaded statistics, kept in ItemCache under the cache key with "stats" appended.
     */
    protected AdStats statsData;
    /**
     * Period type ("day" or "month"), date from, date to, header text, (unused), and a flag
     * (non-null) that shows every row instead of month groups.
     */
    protected String[] statsPeriod;

    /**
     * The campaign and its ads; set from the cache or by loadCampaign before showAds reads it.
     */
    private AdsItem adsItem;
    /**
     * Null until showAds runs; onActivityResult ignores results while it is null.
     */
    private AdsListAdapter2 adsAdapter;

    /**
     * Campaign 5, user 7 and account 9 give "campaign_5_7_9", so each user and account keeps its
     * own entry.
     */
    public String getCacheKey() {
        return "campaign_" + campaignId + "_" + ownerId + "_" + accountId;
    }

    /**
     * Title of the first page.
     */
    protected int getTitleRes() {
        return R.string.ads_ad;
    }

    protected String getSettingsUrl() {
        return "https://vk.com/ads?act=office&union_id=" + campaignId;
    }

    protected String getOfficeUrl() {
        return "https://vk.com/ads?act=office&union_id=" + accountId;
    }

    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        account = AccountManager.getCurrentAdsAccount();
        // Without an account or arguments there is nothing to show, so the host activity is
        // closed.
        if (account == null || getArguments() == null) {
            getActivity().finish();
            return;
        }
        accountId = account.getAccountId();
        ownerId = AccountManager.getCurrentUser().getId();
        campaignId = getArguments().getLong("campaign_id", 0);
        clientId = getArguments().getLong("client_id", 0);

        View titleLayout = inflater.inflate(R.layout.ads_toolbar_title, toolbar, false);
        titleView = (TextView) titleLayout.findViewById(R.id.title);
        subtitleView = (TextView) titleLayout.findViewById(R.id.name);
        toolbar.addView(titleLayout);
        inflateToolbarMenu(R.menu.ads_campaign);

        // Pages are added in order, so the ads list is page 0 and the statistics are page 1;
        // loadPage and setPageLoading use these indices.
        campaignList = addPage(getString(getTitleRes()));
        campaignList.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));
        statsList = addPage(getString(R.string.stats));
        statsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshPages();

        showCampaign();
        // The stats page is filled from the cache when an entry exists, with no request.
        String statsKey = getCacheKey() + "stats";
        if (ItemCache.getInstance().getItemCache().containsKey(statsKey)) {
            statsData = (AdStats) ItemCache.getInstance().getItemCache().get(statsKey);
            showStats();
        } else {
            loadStats();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.open_settings) {
            WebViewActivity.start(getActivity(), getSettingsUrl(), getString(R.string.action_settings));
            return true;
        } else if (item.getItemId() == R.id.open_office) {
            WebViewActivity.start(getActivity(), getOfficeUrl(), getString(R.string.ads_cabinet));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loadPage(int pageIndex) {
        // Index 0 reloads the ads; any other index reloads the statistics.
        if (pageIndex == 0)
            loadCampaign();
        else
            loadStats();
    }

    @Override
    public boolean onCloseRequested() {
        // Both entries are dropped so that the next opening loads fresh data.
        ItemCache.getInstance().getItemCache().remove(getCacheKey());
        ItemCache.getInstance().getItemCache().remove(getCacheKey() + "stats");
        return true;
    }

    protected void showCampaign() {
        subtitleView.setText(R.string.ads_campaign);
        // The title comes from the "title" argument and is empty when that argument is absent.
        titleView.setText(getArguments().getString("title", ""));
        String cacheKey = getCacheKey();
        if (ItemCache.getInstance().getItemCache().containsKey(cacheKey)) {
            adsItem = (AdsItem) ItemCache.getInstance().getItemCache().get(cacheKey);
            showAds();
        } else {
            loadCampaign();
        }
    }

    protected void loadCampaign() {
        RequestParams params = new RequestParams();
        params.put("account_id", accountId);
        params.put("campaign_id", campaignId);
        if (clientId != 0)
            params.put("client_id", clientId);
        VkApi.executeApi().getAdsList(params).execute(getCacheKey(), new ApiCallback2() {
            @Override
            public void onResult(ApiResponse result) {
                // The parsed result is cached before it is shown, so setupContent and showCampaign
                // can reuse it.
                adsItem = AdsItem.fromHolder(result);
                ItemCache.getInstance().getItemCache().put(getCacheKey(), adsItem);
                setPageLoading(false, 0);
                showAds();
            }

            @Override
            public void onStart() {
                setPageLoading(true, 0);
                // Empty views are hidden while loading and refreshed on failure, so the
                // placeholder matches the outcome.
                hideEmptyViews();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                setPageLoading(false, 0);
                refreshEmptyViews();
            }

            @Override
            public void onApiFailure(ApiError error) {
                setPageLoading(false, 0);
                refreshEmptyViews();
            }
        });
    }

    private void showAds() {
        // A new adapter is made each time the ads are shown, with the listener that handles every
        // row action.
        adsAdapter = new AdsListAdapter2(getActivity(), adsItem.getItems());
        adsAdapter.setListener(new AdsActionListener());
        campaignList.setAdapter(adsAdapter);
        // Refresh is turned on only once the ads are on screen.
        setRefreshEnabled(true);
    }

    /**
     * The campaign as it stands now goes back to the cabinet list, which replaces its row.
     */
    private void setCampaignResult() {
        // Nothing is reported until the campaign has loaded, or while the fragment is detached.
        if (adsItem == null || adsItem.getCampaign() == null || getActivity() == null)
            return;
        Intent intent = new Intent();
        intent.putExtra("campaign", adsItem.getCampaign());
        // The "position" argument given by the opener tells it which row to replace; it is 0 when
        // absent.
        intent.putExtra("position", getArguments().getInt("position", 0));
        getActivity().setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Users with the "reports" role may only look; they get a toast and false.
     */
    protected boolean showEmptyMessage() {
        // The check looks at the account's access role alone; any other role lets the action go
        // on.
        if (account != null && "reports".equals(account.getAccessRole())) {
            Toast.makeText(App.getInstance(), R.string.ads_account_only_admins_can_perform_action, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Sends ads.updateAds for this account (and client).
     */
    protected void requestStatusUpdate(RequestParams params, ApiCallback callback) {
        // The caller puts the "data" field; the account and client are added here.
        params.put("account_id", accountId);
        if (clientId != 0)
            params.put("client_id", clientId);
        VkApi.adsApi().updateAds(params).execute(callback);
    }

    private void requestCampaignUpdate(JSONObject campaign, final Runnable onFailure) {
        RequestParams params = new RequestParams();
        params.put("account_id", accountId);
        if (clientId != 0)
            params.put("client_id", clientId);
        // The server takes a JSON array, which here holds this one campaign object.
        params.put("data", new JSONArray().put(campaign).toString());
        VkApi.adsApi().updateCampaigns(params).execute(new ApiCallback2() {
            @Override
            public void onResult(ApiResponse result) {
                JSONArray response = result.json.optJSONArray("response");
                // A response array that is missing, empty or has error_code in its first entry
                // counts as a failure, the same as a network or API error. Only a success hands
                // the campaign back to the opener.
                if (response == null || response.length() == 0 || response.optJSONObject(0).has("error_code")) {
                    onFailure.run();
                } else {
                    setCampaignResult();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                onFailure.run();
            }

            @Override
            public void onApiFailure(ApiError error) {
                onFailure.run();
            }
        });
    }

    private void showUpdateError() {
        // Rebinding all rows shows the values the caller has already put back.
        if (adsAdapter != null)
            adsAdapter.notifyDataSetChanged();
        Toast.makeText(App.getInstance(), R.string.error_occurred_try_later, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks for a day and sends it as the campaign's start_time or stop_time.
     */
    private void pickCampaignDate(final AdsCampaign campaign, final boolean start, final int position) {
        // Times are in Unix seconds; when no time is set yet, the picker opens on today.
        final long previous = start ? campaign.getStartTime() : campaign.getStopTime();
        Calendar calendar = Calendar.getInstance();
        if (previous > 0)
            calendar.setTimeInMillis(previous * 1000);
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar day = Calendar.getInstance();
                // A start date becomes 00:00:00 of the chosen day and a stop date 23:59:00, both
                // in the device time zone, so the chosen day is included.
                day.set(year, month, dayOfMonth, start ? 0 : 23, start ? 0 : 59, 0);
                // Dividing by 1000 turns milliseconds into seconds and drops the leftover
                // milliseconds that Calendar.getInstance carried over.
                long time = day.getTimeInMillis() / 1000;
                try {
                    JSONObject object = new JSONObject();
                    object.put("campaign_id", campaign.getId());
                    object.put(start ? "start_time" : "stop_time", time);
                    // The row shows the new date before the server answers; on failure, the
                    // runnable puts back the value saved before the dialog opened.
                    if (start)
                        campaign.setStartTime(time);
                    else
                        campaign.setStopTime(time);
                    adsAdapter.notifyItemChanged(position);
                    requestCampaignUpdate(object, new Runnable() {
                        @Override
                        public void run() {
                            if (start)
                                campaign.setStartTime(previous);
                            else
                                campaign.setStopTime(previous);
                            showUpdateError();
                        }
                    });
                } catch (JSONException e) {
                    // A JSON error is thrown before the date is set or sent.
                    e.printStackTrace();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * As the callers pass them, mode 1 edits the day limit and mode 2 the total limit. The
     * campaign id is always this screen's, and ad_id is added only for an ad.
     */
    private void startLimitChanger(int mode, AdsCampaign campaign, AdDetails ad, long limit, int position, int requestCode) {
        Intent intent = new Intent(getActivity(), AdsLimitChangerActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("account_id", accountId);
        intent.putExtra("campaign_id", campaignId);
        if (ad != null)
            intent.putExtra("ad_id", ad.getId());
        if (clientId != 0)
            intent.putExtra("client_id", clientId);
        intent.putExtra("position", position);
        intent.putExtra("init_limit", limit);
        startActivityForResult(intent, requestCode);
    }

    class AdsActionListener implements AdsListAdapter2.AdsListener {

        @Override
        public void onItemClick(Attachment item, int position) {
            // Only ad rows open the ad screen; taps on other rows do nothing.
            if (!(item instanceof AdDetails))
                return;
            AdDetails ad = (AdDetails) item;
            // The campaign is null before it loads; its name and running state are then left out.
            AdsCampaign campaign = adsItem.getCampaign();
            Intent intent = new Intent(getActivity(), WrapperActivity.class);
            intent.putExtra("fragment_id", 110);
            intent.putExtra("ad_id", ad.getId());
            intent.putExtra("title", ad.getName());
            intent.putExtra("campaign_id", campaignId);
            intent.putExtra("client_id", clientId);
            intent.putExtra("position", position);
            if (campaign != null) {
                intent.putExtra("campaign_name", campaign.getName());
                // Status 1 and status 5 both count as running, the same pair the status menus
                // treat as running.
                intent.putExtra("campaign_running", campaign.getStatus() == 1 || campaign.getStatus() == 5);
            }
            startActivityForResult(intent, REQUEST_AD);
        }

        @Override
        public void onAdStatusClicked(final AdDetails ad, View anchor, final int position) {
            // Read-only users get the toast and no menu.
            if (!showEmptyMessage())
                return;
            PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
            popupMenu.inflate(R.menu.campaign_status_popup);
            popupMenu.setGravity(Gravity.RIGHT);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final int prevStatus = ad.getStatus();
                    // The running item sends 1; any other item sends 0.
                    int status = item.getItemId() == R.id.running ? 1 : 0;
                    // Nothing is sent when the state would not change: choosing running on status
                    // 1 or 5, or stopped on status 0, only closes the menu.
                    if (status == 1 && (prevStatus == 1 || prevStatus == 5) || status == 0 && prevStatus == 0)
                        return true;
                    try {
                        JSONObject object = new JSONObject();
                        object.put("ad_id", ad.getId());
                        object.put("status", status);
                        // A started ad is shown locally with status 5; prevStatus is kept to undo
                        // the change.
                        ad.setStatus(status == 1 ? 5 : 0);
                        adsAdapter.notifyItemChanged(position);
                        RequestParams params = new RequestParams();
                        params.put("data", new JSONArray().put(object).toString());
                        requestStatusUpdate(params, new ApiCallback2() {
                            @Override
                            public void onResult(ApiResponse result) {
                                JSONArray response = result.json.optJSONArray("response");
                                // This is the same failure test as for campaign updates; on
                                // success the new status simply stays.
                                if (response == null || response.length() == 0 || response.optJSONObject(0).has("error_code")) {
                                    ad.setStatus(prevStatus);
                                    showUpdateError();
                                }
                            }

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onNetworkFailure(CaptchaDialog captcha) {
                                ad.setStatus(prevStatus);
                                showUpdateError();
                            }

                            @Override
                            public void onApiFailure(ApiError error) {
                                ad.setStatus(prevStatus);
                                showUpdateError();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            popupMenu.show();
        }

        @Override
        public void onAdTotalLimitClicked(AdDetails ad, int position) {
            // Read-only users only get the toast; other users open the limit screen with the
            // current limit as its start value.
            if (showEmptyMessage())
                startLimitChanger(2, null, ad, ad.getAllLimit(), position, REQUEST_AD_TOTAL_LIMIT);
        }

        @Override
        public void onCampaignTotalLimitClicked(AdsCampaign campaign, int position) {
            if (showEmptyMessage())
                startLimitChanger(2, campaign, null, campaign.getAllLimit(), position, REQUEST_CAMPAIGN_TOTAL_LIMIT);
        }

        @Override
        public void onDayLimitClicked(AdsCampaign campaign, int position) {
            if (showEmptyMessage())
                startLimitChanger(1, campaign, null, campaign.getDayLimit(), position, REQUEST_CAMPAIGN_DAY_LIMIT);
        }

        @Override
        public void onStartDateClicked(AdsCampaign campaign, int position) {
            // Date edits open a picker here instead of a child screen.
            if (showEmptyMessage())
                pickCampaignDate(campaign, true, position);
        }

        @Override
        public void onStopDateClicked(AdsCampaign campaign, int position) {
            if (showEmptyMessage())
                pickCampaignDate(campaign, false, position);
        }

        @Override
        public void onCampaignStatusClicked(final AdsCampaign campaign, View anchor, final int position) {
            if (!showEmptyMessage())
                return;
            PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
            popupMenu.inflate(R.menu.campaign_status_popup);
            popupMenu.setGravity(Gravity.RIGHT);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    final int prevStatus = campaign.getStatus();
                    int status = item.getItemId() == R.id.running ? 1 : 0;
                    if (status == 1 && (prevStatus == 1 || prevStatus == 5) || status == 0 && prevStatus == 0)
                        return true;
                    try {
                        JSONObject object = new JSONObject();
                        object.put("campaign_id", campaign.getId());
                        object.put("status", status);
                        // Same optimistic pattern as for ads: status 5 is shown for a start, and
                        // on failure the runnable restores prevStatus and rebinds.
                        campaign.setStatus(status == 1 ? 5 : 0);
                        adsAdapter.notifyItemChanged(position);
                        requestCampaignUpdate(object, new Runnable() {
                            @Override
                            public void run() {
                                campaign.setStatus(prevStatus);
                                showUpdateError();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            popupMenu.show();
        }

        @Override
        public void onCpmCpcClicked(AdDetails ad, int position) {
            if (!showEmptyMessage())
                return;
            Intent intent = new Intent(getActivity(), AdsCpmCpcChangerActivity.class);
            intent.putExtra("account_id", accountId);
            intent.putExtra("campaign_id", campaignId);
            // The whole ad is passed, along with the position the result is written back to.
            intent.putExtra("ad", ad);
            intent.putExtra("position", position);
            startActivityForResult(intent, REQUEST_AD_CPM_CPC);
        }

        @Override
        public void onShowMoreClicked(int position) {
            adsAdapter.notifyItemChanged(position);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result needs RESULT_OK, data and a shown ads list; a cancelled screen changes
        // nothing.
        if (resultCode != Activity.RESULT_OK || data == null || adsAdapter == null)
            return;
        // Each child screen sends back the position it was started with, which picks the row to
        // update.
        int position = data.getIntExtra("position", -1);
        Attachment item = adsAdapter.getItem(position);
        long limit = data.getLongExtra("limit", 0);
        if (requestCode == REQUEST_AD) {
            AdDetails ad = data.getParcelableExtra("ad");
            if (ad != null && item instanceof AdDetails) {
                // The returned ad takes over the old row's stats and preview, then replaces that
                // row at the same position.
                ad.setStats(((AdDetails) item).getStats());
                ad.setPreview(((AdDetails) item).getPreview());
                adsAdapter.removeItemAt(position);
                adsAdapter.insertItem(ad, position);
            }
        } else if (requestCode == REQUEST_CAMPAIGN_DAY_LIMIT && item instanceof AdsCampaign) {
            ((AdsCampaign) item).setDayLimit(limit);
            // Campaign limit changes are handed back to the opener; ad changes are not.
            setCampaignResult();
        } else if (requestCode == REQUEST_CAMPAIGN_TOTAL_LIMIT && item instanceof AdsCampaign) {
            ((AdsCampaign) item).setAllLimit(limit);
            setCampaignResult();
        } else if (requestCode == REQUEST_AD_TOTAL_LIMIT && item instanceof AdDetails) {
            ((AdDetails) item).setAllLimit((int) limit);
        } else if (requestCode == REQUEST_AD_CPM_CPC && item instanceof AdDetails) {
            // Mode 1 sets CPM and mode 2 sets CPC; any other mode leaves the ad as it was.
            float value = data.getFloatExtra("value", 0);
            int mode = data.getIntExtra("mode", 0);
            if (mode == 1)
                ((AdDetails) item).setCpm(value);
            else if (mode == 2)
                ((AdDetails) item).setCpc(value);
        }
        // One full rebind covers every branch above.
        adsAdapter.notifyDataSetChanged();
    }

    /**
     * The last 7 days, by day.
     */
    protected void setDefaultPeriod() {
        statsPeriod = buildPeriod(0);
    }

    /**
     * Choice 0 gives today and the 6 days before it, 7 day rows in all; choice 1 gives today and
     * the 29 days before it, 30 in all; choice 2 gives this month and the 11 before it, 12 month
     * rows. Both ends are included.
     */
    private String[] buildPeriod(int choice) {
        Calendar calendar = Calendar.getInstance();
        String[] period = new String[6];
        if (choice == 2) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
            period[0] = "month";
            period[2] = format.format(calendar.getTime());
            calendar.add(Calendar.MONTH, -11);
            period[1] = format.format(calendar.getTime());
            period[3] = getString(R.string.ads_period_year);
            period[5] = "all";
        } else {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            period[0] = "day";
            period[2] = format.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_YEAR, choice == 0 ? -6 : -29);
            period[1] = format.format(calendar.getTime());
            if (choice == 0) {
                period[3] = getString(R.string.ads_period_week);
                period[5] = "all";
            } else {
                // 30 days are shown in month groups.
                period[3] = getString(R.string.ads_period_month);
            }
        }
        return period;
    }

    protected void showStatsPeriodDialog() {
        String[] choices = new String[]{getString(R.string.ads_period_week), getString(R.string.ads_period_month),
                getString(R.string.ads_period_year)};
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ads_stats_period)
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list order (week, month, year) matches choices 0, 1 and 2 of
                        // buildPeriod.
                        statsPeriod = buildPeriod(which);
                        loadStats();
                    }
                })
                .show();
    }

    protected void loadStats() {
        // Before any period has been chosen, the request asks for the last week.
        if (statsPeriod == null)
            setDefaultPeriod();
        RequestParams params = new RequestParams();
        params.put("account_id", accountId);
        // Statistics are requested for this one campaign, by its id.
        params.put("ids", String.valueOf(campaignId));
        params.put("ids_type", "campaign");
        params.put("period", statsPeriod[0]);
        params.put("date_from", statsPeriod[1]);
        params.put("date_to", statsPeriod[2]);
        if (clientId != 0)
            params.put("client_id", clientId);
        // Whether slot 5 is set is passed as the second argument of getStatistics.
        VkApi.adsApi().getStatistics(params, statsPeriod[5] != null).execute("stats" + getCacheKey(), new ApiCallback2() {
            @Override
            public void onStart() {
                setPageLoading(true, 1);
            }

            @Override
            public void onResult(ApiResponse response) {
                statsData = AdStats.fromHolder(response);
                ItemCache.getInstance().getItemCache().put(getCacheKey() + "stats", statsData);
                // The result is cached before it is shown, so reopening the page skips the
                // request.
                showStats();
                setPageLoading(false, 1);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                // A failed load stops the spinner and leaves the last statistics on screen.
                setPageLoading(false, 1);
            }

            @Override
            public void onApiFailure(ApiError response) {
                setPageLoading(false, 1);
            }
        });
    }

    protected void showStats() {
        statsList.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));
        // A new adapter is built each time, from the stat items and the chart points.
        AdStatisticAdapter statAdapter = new AdStatisticAdapter(getActivity(), statsData.getItems());
        statAdapter.setData(statsData.getStatItems());
        if (statsPeriod == null)
            setDefaultPeriod();
        statAdapter.setHeaderText(statsPeriod[3]);
        // Month mode drops the weekday from row labels.
        statAdapter.setMonthMode(statsPeriod[0].equals("month"));
        statAdapter.setPeriodChangeListener(new AdsStatAdapter.PeriodChangeListener() {
            @Override
            public void onPeriodClick() {
                showStatsPeriodDialog();
            }

            // Row taps are ignored; only the header reacts, by opening the period dialog.
            @Override
            public void onItemClick(Attachment attachment, int position) {
            }
        });
        statsList.setAdapter(statAdapter);
    }
}
