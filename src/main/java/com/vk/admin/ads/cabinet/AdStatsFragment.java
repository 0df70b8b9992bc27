/*
 * Shows one ad of an advertising cabinet: its details list on one page and its statistics on
 * another, on top of the campaign stats screen it extends. showCampaign reads the ad and campaign
 * from the fragment arguments. It then takes the details from ItemCache, or loads them through
 * getAd, followed by a wall getById call that attaches the linked post when the preview points at
 * a wall post. Status, limit and bid actions from the list go through AdActionListener; status
 * changes are applied to the ad at once and rolled back by StatusChangeCallback if the request
 * fails, while limit and bid edits come back through onActivityResult. loadStats and showStats
 * fetch and draw the statistics for the period in statsPeriod, keeping the scroll position across
 * redraws.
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
import com.vk.admin.activities.WebViewActivity;
import com.vk.admin.activities.ads.AdsCpmCpcChangerActivity;
import com.vk.admin.activities.ads.AdsLimitChangerActivity;
import com.vk.admin.adapters.AdStatisticAdapter;
import com.vk.admin.adapters.AdsListAdapter;
import com.vk.admin.adapters.AdsStatAdapter;
import com.vk.admin.api.AlbumResponseListener;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.WallPost;
import com.vk.admin.ads.model.AdCreative;
import com.vk.admin.ads.model.AdDetails;
import com.vk.admin.api.model.audio.AdStats;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.utils.EventReporter;
import com.vk.sdk.VKUIHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdStatsFragment extends CampaignStatsFragment {
    /**
     * Loaded details for the ad, set from ItemCache or from the load callbacks; it stays null
     * until then, which is why onActivityResult returns early while it is null.
     */
    private com.vk.admin.ads.details.AdDetails adDetails;
    private long adId;
    private String title2;
    private String campaignName;
    /**
     * Read from the arguments with a default of true; when false, choosing the running item in the
     * status menu only shows a toast and sends nothing.
     */
    boolean campaignRunning;

    /**
     * Adapter of the details list, created in setupChipSwitcher, so it is null until the details
     * are available; the status callbacks redraw rows through it.
     */
    AdsListAdapter adapter;

    @Override
    public String getCacheKey() {
        // Combines ad, owner and account ids so different ads do not share a cache entry, e.g.
        // adId 7, ownerId 3, accountId 12 gives ad_7_3_12.
        return "ad_" + adId + "_" + ownerId + "_" + accountId;
    }

    @Override
    protected int getTitleRes() {
        return R.string.information;
    }

    @Override
    protected void showCampaign() {
        subtitleView.setText(R.string.ads_ad);
        title2 = getArguments().getString("title", "");
        titleView.setText(title2);
        // adId must be set before getCacheKey is called below, since the key is built from it; a
        // missing argument leaves it at 0.
        adId = getArguments().getLong("ad_id", 0);
        campaignName = getArguments().getString("campaign_name");
        campaignRunning = getArguments().getBoolean("campaign_running", true);

        String cacheKey = getCacheKey();
        // A cached entry is shown at once without a request; otherwise loadCampaign fetches the
        // details and calls setupChipSwitcher from its callback.
        if (ItemCache.getInstance().getItemCache().containsKey(cacheKey)) {
            adDetails = ((com.vk.admin.ads.details.AdDetails) ItemCache.getInstance().getItemCache().get(cacheKey));
            setupChipSwitcher();
        } else {
            loadCampaign();
        }
        // Despite its name, setupLists only reports an open_ad event with the ad id to AppsFlyer,
        // Adjust and MyTracker; it runs on both the cached and the loading path.
        setupLists();
    }

    /**
     * Binds the loaded details to the list and wires its actions; it needs adDetails to be
     * non-null, so it is only called after a cache hit or a finished load.
     */
    private void setupChipSwitcher() {
        // Format 1 replaces the ads_ad subtitle set in showCampaign with the ads_tgb string.
        if (adDetails.getAd().getFormat() == 1)
            subtitleView.setText(R.string.ads_tgb);

        adapter = new AdsListAdapter(getActivity(), adDetails.getItems());
        campaignList.setAdapter(adapter);
        adapter.setListener(new AdActionListener(this));

        setRefreshEnabled(true);
    }

    private void setupLists() {
        Map<String, Object> af = new HashMap<>();
        af.put("ad_id", adId);
        AppsFlyerLib.getInstance().trackEvent(VKUIHelper.getApplicationContext(), "open_ad", af);

        AdjustEvent adjust = new AdjustEvent("ADJUST_EVENT_TOKEN");
        adjust.addCallbackParameter("ad_id", String.valueOf(adId));
        Adjust.trackEvent(adjust);

        HashMap<String, String> mt = new HashMap<>();
        mt.put("ad_id", String.valueOf(adId));
        MyTracker.trackEvent("open_ad", mt);
    }

    /**
     * Handles taps in the details list. Each editing action goes ahead only when
     * showEmptyMessage() returns true, and passes account, campaign, ad id and list position to
     * the editor screen.
     */
    static class AdActionListener implements AdsListAdapter.AdActionListener {
        final AdStatsFragment fragment;

        AdActionListener(AdStatsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onHeaderClick(AdDetails ad, int position) {
            // Nothing opens for an ad without a preview; otherwise the preview link is shown in
            // WebViewActivity under the ads_ad_preview title.
            if (ad.getPreview() != null)
                WebViewActivity.start(fragment.getActivity(), ad.getPreview().getPreviewLink(), fragment.getString(R.string.ads_ad_preview), false, false);
        }

        @Override
        public void onStatusClick(AdDetails ad, View v, int position) {
            if (!fragment.showEmptyMessage())
                return;
            PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), v);
            popupMenu.inflate(R.menu.campaign_status_popup);

            // StatusMenuListener keeps the ad and its position so the row can be redrawn and, on
            // failure, restored.
            popupMenu.setOnMenuItemClickListener(new StatusMenuListener(this, ad, position));
            popupMenu.setGravity(Gravity.RIGHT);
            popupMenu.show();
        }

        @Override
        public void onDayLimitClick(AdDetails ad, int position) {
            if (!fragment.showEmptyMessage())
                return;
            Intent intent = new Intent(fragment.getActivity(), AdsLimitChangerActivity.class);
            // Mode 1 with request code 4411 edits the day limit; onActivityResult maps 4411 back
            // to setDayLimit.
            intent.putExtra("mode", 1);
            intent.putExtra("account_id", fragment.accountId);
            intent.putExtra("campaign_id", fragment.campaignId);
            intent.putExtra("ad_id", ad.getId());
            intent.putExtra("position", position);
            intent.putExtra("init_limit", (long) ad.getDayLimit());

            fragment.startActivityForResult(intent, 4411);
        }

        @Override
        public void onTotalLimitClick(AdDetails ad, int position) {
            if (!fragment.showEmptyMessage())
                return;
            Intent intent = new Intent(fragment.getActivity(), AdsLimitChangerActivity.class);
            // Mode 2 with request code 234 edits the total limit; onActivityResult maps 234 back
            // to setAllLimit.
            intent.putExtra("mode", 2);
            intent.putExtra("account_id", fragment.accountId);
            intent.putExtra("campaign_id", fragment.campaignId);
            intent.putExtra("ad_id", ad.getId());
            intent.putExtra("position", position);
            intent.putExtra("init_limit", (long) ad.getAllLimit());

            fragment.startActivityForResult(intent, 234);
        }

        @Override
        public void onCpmCpcClick(AdDetails ad, int position) {
            if (!fragment.showEmptyMessage())
                return;
            Intent intent = new Intent(fragment.getActivity(), AdsCpmCpcChangerActivity.class);
            intent.putExtra("account_id", fragment.accountId);
            intent.putExtra("campaign_id", fragment.campaignId);
            // The whole ad is passed to the editor; its result for request 235 carries a value and
            // a mode that select cpm or cpc.
            intent.putExtra("ad", ad);
            intent.putExtra("position", position);

            fragment.startActivityForResult(intent, 235);
        }

        @Override
        public void onItemClick(Attachment attachment, int position) {
        }
    }

    /**
     * Sends a status change for one ad with an optimistic update: the local status is changed and
     * the row redrawn before the request, and StatusChangeCallback gets the previous status to
     * restore it if the request fails.
     */
    static class StatusMenuListener implements PopupMenu.OnMenuItemClickListener {
        final AdActionListener listener;
        final AdDetails ad;
        final int position;

        StatusMenuListener(AdActionListener listener, AdDetails ad, int position) {
            this.listener = listener;
            this.ad = ad;
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            try {
                int prevStatus = ad.getStatus();
                JSONArray array = new JSONArray();
                JSONObject object = new JSONObject();
                object.put("ad_id", ad.getId());
                object.put("campaign_id", listener.fragment.campaignId);
                boolean starting = false;
                // Status values are compared as plain numbers; when the ad already has one of the
                // listed values for the chosen item, the tap is consumed and no request is sent.
                switch (item.getItemId()) {
                    case R.id.running:
                        if (!listener.fragment.campaignRunning) {
                            Toast.makeText(listener.fragment.getActivity(), R.string.ads_cannot_start_ad_in_stopped_campaign, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        if (prevStatus == 1 || prevStatus == 4 || prevStatus == 5)
                            return true;
                        // The request asks for status 1 while the local copy shows 5 until the
                        // server answers; on failure previousStatus is put back.
                        object.put("status", 1);
                        ad.setStatus(5);
                        starting = true;
                        break;
                    case R.id.stopped:
                        if (prevStatus == 0 || prevStatus == 2 || prevStatus == 6)
                            return true;
                        // Stopping sends status 0 and shows 0 locally at once.
                        object.put("status", 0);
                        ad.setStatus(0);
                        break;
                }
                array.put(object);
                // Redraws the row before the request so the new status is visible immediately.
                listener.fragment.adapter.notifyItemChanged(position);

                RequestParams params = new RequestParams();
                // Sent as the string form of a one-element JSON array holding the change object
                // for this ad.
                params.put("data", array.toString());
                // starting tells the callback whether to report start_ad or stop_ad on success.
                listener.fragment.requestStatusUpdate(params, new StatusChangeCallback(this, prevStatus, starting));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returns true on every path so the popup treats the tap as handled.
            return true;
        }
    }

    /**
     * Applies the outcome of a status request, reading only the first entry of the response array.
     * An error entry, an empty array, an API failure or a network failure all restore the previous
     * status through refreshItem.
     */
    static class StatusChangeCallback implements ApiCallback2 {
        final StatusMenuListener menuListener;
        final int previousStatus;
        final boolean starting;

        StatusChangeCallback(StatusMenuListener menuListener, int previousStatus, boolean starting) {
            this.menuListener = menuListener;
            this.previousStatus = previousStatus;
            this.starting = starting;
        }

        @Override
        public void onResult(ApiResponse response) {
            JSONArray changes = response.json.optJSONArray("response");
            if (changes.length() > 0) {
                JSONObject object = changes.optJSONObject(0);
                if (object.has("error_code")) {
                    int code = object.optInt("error_code");
                    // Code 602 shows ads_no_money_error; 603 shows the server text after the known
                    // prefix, and nothing when the prefix is absent; any other code shows the
                    // generic try-later message.
                    if (code == 602)
                        Toast.makeText(App.getInstance(), R.string.ads_no_money_error, Toast.LENGTH_SHORT).show();
                    else if (code == 603) {
                        String message = object.optString("error_desc");
                        if (message.contains("Some ads error occured:"))
                            Toast.makeText(App.getInstance(), message.substring("Some ads error occured:".length()), Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.error_occurred_try_later), Toast.LENGTH_SHORT).show();

                    refreshItem();
                } else {
                    // On success the action is reported and the changed ad is handed to the host
                    // activity as its result.
                    EventReporter eventReporter = new EventReporter("ads_action");
                    eventReporter.withKey3("action", starting ? "start_ad" : "stop_ad");
                    eventReporter.send();
                    menuListener.listener.fragment.setActivityResult(menuListener.ad);
                }
            } else {
                refreshItem();
            }
        }

        // Restores the status the ad had before the failed change
        private void refreshItem() {
            menuListener.ad.setStatus(previousStatus);
            menuListener.listener.fragment.adapter.notifyItemChanged(menuListener.position);
        }

        @Override
        public void onApiFailure(com.vk.admin.api.error.ApiError response) {
            refreshItem();
        }

        @Override
        public void onNetworkFailure(CaptchaDialog dialog) {
            refreshItem();
        }

        @Override
        public void onStart() {

        }
    }

    /**
     * Sets RESULT_OK with the ad and the position from this fragment's arguments, -1 when absent,
     * so the launching screen can update that row; nothing happens once getActivity returns null.
     */
    private void setActivityResult(AdDetails ad) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent();
            Bundle args = getArguments();
            if (args != null)
                intent.putExtra("position", args.getInt("position", -1));
            intent.putExtra("ad", ad);
            activity.setResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    protected void onPageSelected(int position) {
        // Selecting page 1, the page loadStats marks as loading, reports a menu_click event for
        // ads_ad_stat.
        if (position == 1) {
            EventReporter eventReporter = new EventReporter("menu_click");
            eventReporter.withKey3("item", "ads_ad_stat");
            eventReporter.send();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled editors and results that arrive before the details and adapter exist.
        if (resultCode != Activity.RESULT_OK || adapter == null || data == null || adDetails == null)
            return;
        AdDetails ad = adDetails.getAd();
        if (ad == null)
            return;
        // Request codes are the ones set in AdActionListener: 4411 day limit, 234 total limit, 235
        // cpm or cpc; limits come back as long extras, are narrowed to int, and a missing extra
        // stores 0.
        if (requestCode == 4411)
            ad.setDayLimit((int) data.getLongExtra("limit", 0));
        else if (requestCode == 234)
            ad.setAllLimit((int) data.getLongExtra("limit", 0));
        else if (requestCode == 235) {
            float value = data.getFloatExtra("value", 0);
            int mode = data.getIntExtra("mode", 0);
            // Mode 1 sets cpm and mode 2 sets cpc; any other mode changes nothing, yet the list is
            // still redrawn and the result still sent.
            if (mode == 1)
                ad.setCpm(value);
            else if (mode == 2)
                ad.setCpc(value);
        }
        adapter.notifyDataSetChanged();

        // The edited ad is returned to the host activity the same way as after a status change.
        setActivityResult(ad);
    }

    @Override
    protected void loadCampaign() {
        RequestParams params = new RequestParams();
        params.put("account_id", accountId);
        params.put("campaign_id", campaignId);
        params.put("ad_id", adId);
        params.put("func_v", 5);
        // client_id is sent only when it is non-zero.
        if (clientId != 0)
            params.put("client_id", clientId);
        VkApi.executeApi().getAd(params).execute(getCacheKey(), new AlbumResponseListener() {
            // ids of wall posts the ad previews link to, loaded before the details are shown
            String wallIds = "";

            @Override
            public void onStart() {
                setPageLoading(true, 0);
                hideEmptyViews();
            }

            @Override
            public void onResult(ApiResponse response) {
                // Uses the ids gathered in onResponse: when the preview points at a wall post,
                // showing is deferred to loadPostStats so the post is attached first; otherwise
                // the details are cached and shown now.
                final com.vk.admin.ads.details.AdDetails details = com.vk.admin.ads.details.AdDetails.fromHolder(response);
                if (wallIds.length() > 0)
                    loadPostStats(details, wallIds);
                else {
                    adDetails = details;
                    ItemCache.getInstance().getItemCache().put(getCacheKey(), adDetails);
                    setPageLoading(false, 0);

                    setupChipSwitcher();
                }
            }

            @Override
            public void onResponse(Attachment attachment, JSONObject response) {
                com.vk.admin.ads.details.AdDetails details = (com.vk.admin.ads.details.AdDetails) attachment;
                details.setCampaign(campaignName);

                // A link containing "wall" yields the text after it as the post id, e.g. a link
                // ending in wall-12_34 adds "-12_34," to wallIds and sets -12_34 as the preview
                // label, later matched in loadPostStats and sent as post_id for stats.
                if (details.getAd() != null && details.getAd().getPreview() != null) {
                    AdCreative preview = details.getAd().getPreview();
                    String link = preview.getLinkUrl();
                    if (link != null && link.contains("wall")) {
                        String id = link.substring(link.indexOf("wall") + "wall".length());
                        wallIds += id + ",";
                        preview.setLabel(id);
                    }
                }
                // Items are built here only when no post has to be loaded; otherwise loadPostStats
                // builds them after attaching the post.
                if (wallIds.length() == 0)
                    details.buildItems();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                // Failures stop the page-0 spinner and refresh the empty views; nothing is cached.
                setPageLoading(false, 0);
                refreshEmptyViews();
            }

            @Override
            public void onApiFailure(com.vk.admin.api.error.ApiError response) {
                setPageLoading(false, 0);
                refreshEmptyViews();
            }
        });
    }

    /**
     * Second step of loading details when the preview is a wall post. It fetches the posts in
     * wallIds, trailing comma included, and attaches the one whose ids match the preview label.
     * Only then does it build the items, cache the details and show them.
     */
    private void loadPostStats(final com.vk.admin.ads.details.AdDetails details, String wallIds) {
        RequestParams params = new RequestParams();
        params.put("posts", wallIds);
        AlbumResponseListener listener = new AlbumResponseListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(ApiResponse response) {
                adDetails = details;
                ItemCache.getInstance().getItemCache().put(getCacheKey(), adDetails);
                setPageLoading(false, 0);
                setupChipSwitcher();
            }

            @Override
            public void onResponse(Attachment attachment, JSONObject response) {
                ItemList list = (ItemList) attachment;
                if (details.getAd() != null) {
                    AdCreative preview = details.getAd().getPreview();
                    if (preview != null && preview.getLabel() != null)
                        for (Attachment post : list.getItems()) {
                            WallPost wallPost = (WallPost) post;
                            // The label is the text after "wall" in the link, so it is compared
                            // with owner id and post id joined by an underscore; the first match
                            // wins.
                            if (preview.getLabel().equals(wallPost.getOwnerId() + "_" + wallPost.getPostId())) {
                                preview.setPost(wallPost);
                                break;
                            }
                        }
                }
                // Built even when no post matched, so the list still appears without the post.
                details.buildItems();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                setPageLoading(false, 0);
                refreshEmptyViews();
            }

            @Override
            public void onApiFailure(com.vk.admin.api.error.ApiError response) {
                setPageLoading(false, 0);
                refreshEmptyViews();
            }
        };
        // Uses the same cache key as the details request.
        VkApi.wallApi().getById(params).execute(getCacheKey(), listener);
    }

    @Override
    protected String getSettingsUrl() {
        // Both page addresses carry only the ad id; the office one passes it as union_id.
        return "https://vk.com/adsedit?ad_id=" + adId;
    }

    @Override
    protected String getOfficeUrl() {
        return "https://vk.com/ads?act=office&union_id=" + adId;
    }

    @Override
    protected void loadStats() {
        // statsPeriod holds the period name at 0, start and end dates at 1 and 2 and the header
        // text at 3; whether index 5 is set selects the getAdStats variant below.
        if (statsPeriod == null)
            setDefaultPeriod();

        RequestParams params = new RequestParams();
        params.put("account_id", accountId);
        params.put("ids", String.valueOf(adId));
        params.put("ids_type", "ad");
        params.put("period", statsPeriod[0]);
        params.put("date_from", statsPeriod[1]);
        params.put("date_to", statsPeriod[2]);
        if (clientId != 0)
            params.put("client_id", clientId);
        // Sent whenever a preview exists; its label is the wall post id set in loadCampaign.
        if (adDetails != null && adDetails.getAd() != null && adDetails.getAd().getPreview() != null)
            params.put("post_id", adDetails.getAd().getPreview().getLabel());

        ApiCallback2 listener = new ApiCallback2() {
            @Override
            public void onStart() {
                setPageLoading(true, 1);
            }

            @Override
            public void onResult(ApiResponse response) {
                statsData = AdStats.fromHolder(response);

                // Cached under the details key with a "stats" suffix, apart from the details
                // entry.
                ItemCache.getInstance().getItemCache().put(getCacheKey() + "stats", statsData);
                showStats();
                setPageLoading(false, 1);
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                // Only the page-1 spinner is cleared on failure; the previous statsData stays
                // shown.
                setPageLoading(false, 1);

            }

            @Override
            public void onApiFailure(com.vk.admin.api.error.ApiError response) {
                setPageLoading(false, 1);

            }
        };
        VkApi.executeApi().getAdStats(params, statsPeriod[5] != null).execute("stats" + getCacheKey(), listener);
    }

    @Override
    protected void showStats() {
        // Remembers the first visible row and its pixel offset so the new adapter keeps the list
        // where it was, e.g. row 4 scrolled 30 px up gives position 4 and offset -30.
        int position = 0;
        int offset = 0;
        if (statsList.getLayoutManager() != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) statsList.getLayoutManager();
            position = layoutManager.findFirstVisibleItemPosition();
            View currItem = layoutManager.findViewByPosition(position);
            offset = (currItem == null ? 0 : currItem.getTop());
        }

        statsList.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));

        AdStatisticAdapter statAdapter = new AdStatisticAdapter(getActivity(), statsData.getItems());
        statAdapter.setData(statsData.getStatItems());
        // The header text and month mode are read from statsPeriod, so it is filled here too in
        // case it was never set.
        if (statsPeriod == null)
            setDefaultPeriod();
        statAdapter.setHeaderText(statsPeriod[3]);
        // Month mode is on only when the period name is exactly month.
        statAdapter.setMonthMode(statsPeriod[0].equals("month"));
        statAdapter.setPeriodChangeListener(new AdsStatAdapter.PeriodChangeListener() {
            @Override
            public void onPeriodClick() {
                // Tapping the period header opens the period dialog.
                showStatsPeriodDialog();
            }

            @Override
            public void onItemClick(Attachment attachment, int position) {
            }
        });
        // After the new adapter is set, the saved position and offset are restored on the next
        // line.
        statsList.setAdapter(statAdapter);
        ((LinearLayoutManager) statsList.getLayoutManager()).scrollToPositionWithOffset(position, offset);
    }
}
