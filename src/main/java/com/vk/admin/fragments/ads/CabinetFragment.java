/*
 * Lists the clients of an agency ads account and keeps that list in the shared ItemCache under a
 * key built from the account and the user. applyArguments shows the cached list if there is one;
 * otherwise loadClients requests it together with today's and yesterday's dates. showClients
 * builds the page and the adapter, and tapping a client opens its cabinet for a result.
 * onActivityResult copies any returned limits into the matching client and redraws the list.
 */
package com.vk.admin.fragments.ads;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;

import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.AdsClientsAdapter;
import com.vk.admin.adapters.ItemListAdapter;
import com.vk.admin.ads.cabinet.AdsListFragment;
import com.vk.admin.ads.details.AdClientsItem;
import com.vk.admin.ads.model.AdsClient;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.model.Attachment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Client list of the current agency ads account. A client opens its own campaign list
 * (ClientCabinetFragment, screen 111), which returns the client's changed limits.
 */
public class CabinetFragment extends AdsListFragment {
    /**
     * Tells the client cabinet's result apart from other results that reach onActivityResult.
     */
    private static final int REQUEST_CLIENT_CABINET = 1111;

    AdClientsItem clients;

    private void loadClients() {
        RequestParams params = new RequestParams();
        params.put("account_id", accountId);
        // Dates are sent as yyyy-MM-dd in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance();
        params.put("day_today", format.format(calendar.getTime()));
        // Stepping the same calendar back with add rolls over month and year ends, so the first
        // day of a month gives the last day of the month before.
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        params.put("day_yesterday", format.format(calendar.getTime()));
        VkApi.executeApi()
                .getAdsClientsList(params)
                .execute(new ApiCallback2() {
                    @Override
                    public void onResult(ApiResponse result) {
                        clients = AdClientsItem.fromHolder(result);
                        // The list is cached before the attachment check, so a response that
                        // arrives after the screen has closed is still reused next time.
                        ItemCache.getInstance().getItemCache().put(cacheKey(), clients);
                        if (getActivity() == null)
                            return;
                        setLoading(false);
                        showClients();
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

    private void showClients() {
        // The page is added only once; later calls, from a refresh or a cache hit, reuse it and
        // only replace the adapter.
        if (recyclerView == null) {
            recyclerView = addPage("");
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));
        }
        adapter = new AdsClientsAdapter(getActivity(), clients.getItems());
        recyclerView.setAdapter(adapter);
        adapter.setListener(new ItemListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Attachment item, int position) {
                if (item instanceof AdsClient) {
                    AdsClient client = (AdsClient) item;
                    Intent intent = new Intent(getActivity(), WrapperActivity.class);
                    // 111 selects the client cabinet screen inside WrapperActivity; the client's
                    // current limits go along with it.
                    intent.putExtra("fragment_id", 111);
                    intent.putExtra("client_id", client.getId());
                    intent.putExtra("cabinet_name", client.getName());
                    intent.putExtra("client_day_limit", client.getDayLimit());
                    intent.putExtra("client_total_limit", client.getAllLimit());
                    startActivityForResult(intent, REQUEST_CLIENT_CABINET);
                }
            }
        });
        setRefreshEnabled(true);
        refreshPages();
    }

    @Override
    protected void loadPage(int pageIndex) {
        loadClients();
    }

    @Override
    public String cacheKey() {
        // The key includes both the account and the user, so changing either one gives a separate
        // cache entry.
        return "clients_" + accountId + "_" + userId;
    }

    @Override
    public void applyArguments() {
        titleView.setText(R.string.ads_clients);
        String cacheKey = cacheKey();
        // A cache hit skips the network; loadPage, used when the pages are refreshed, still
        // requests the list again.
        if (ItemCache.getInstance().getItemCache().containsKey(cacheKey)) {
            clients = (AdClientsItem) ItemCache.getInstance().getItemCache().get(cacheKey);
            showClients();
        } else {
            loadClients();
        }
    }

    /**
     * The client cabinet reports the limits changed there; they are copied into the client row.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores results of other requests, cancelled screens, empty intents and results that
        // arrive before any list exists.
        if (requestCode != REQUEST_CLIENT_CABINET || resultCode != Activity.RESULT_OK || data == null || clients == null)
            return;
        // A missing client_id gives 0, which matches only a client whose id is 0.
        long clientId = data.getLongExtra("client_id", 0);
        for (Attachment item : clients.getItems()) {
            if (item instanceof AdsClient && ((AdsClient) item).getId() == clientId) {
                AdsClient client = (AdsClient) item;
                // Each limit is overwritten only if the cabinet sent it back, so a limit that was
                // not returned keeps its old value.
                if (data.hasExtra("day_limit"))
                    client.setDayLimit(data.getLongExtra("day_limit", 0));
                if (data.hasExtra("total_limit"))
                    client.setAllLimit(data.getLongExtra("total_limit", 0));
                break;
            }
        }
        // Redraws the rows so the changed limits show without a reload.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
