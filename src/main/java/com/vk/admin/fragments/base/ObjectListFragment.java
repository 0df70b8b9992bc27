/*
 * Fills one list from one of three requests, chosen by the mode argument, inside the WallFragment
 * layout with search and the action button hidden. setupContent reads the arguments and calls
 * load, and so does each pull-to-refresh. load builds the parameters for the chosen request, and
 * the shared callback turns the response into items, picks the adapter and shows the empty state
 * when nothing came back. In album mode a tap ends the activity with the album as its result.
 */
package com.vk.admin.fragments.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.vk.admin.R;
import com.vk.admin.adapters.MarketAlbumsAdapter;
import com.vk.admin.adapters.UserGroupListAdapter;
import com.vk.admin.ads.details.AudienceStats;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.model.Attachment;

import java.util.ArrayList;

/**
 * A plain list of objects, chosen by the "mode" argument:
 * 2 - the market albums of owner "long_id1" to choose one; the result carries it as "album";
 * 5 - the voters for answer "id" of poll "long_id2" by owner "long_id1";
 * 6 - the people who checked in at place "id".
 * The toolbar shows "title".
 */
public class ObjectListFragment extends WallFragment {

    private int mode;

    @Override
    protected void setupContent(View controlledView, LayoutInflater inflater, Bundle savedInstanceState) {
        // The mode is read once here and kept, so every later refresh uses the same request.
        mode = getArguments().getInt("mode");
        toolbar.setTitle(getArguments().getString("title"));
        searchView.setVisibility(View.GONE);
        fab.setVisibility(View.GONE);
        refreshLayout.setOnRefreshListener(this);
        load();
    }

    @Override
    public void onRefresh() {
        load();
    }

    private void load() {
        RequestParams params = new RequestParams();
        ApiRequest request;
        // Every mode other than 2 or 5 falls through to the check-in request, so mode 6 and any
        // unknown mode behave alike.
        if (mode == 2) {
            params.put("owner_id", getArguments().getLong("long_id1"));
            // Only the first 100 albums are requested, and no later pages are loaded.
            params.put("count", 100);
            request = VkApi.marketApi().getAlbums(params);
        } else if (mode == 5) {
            params.put("owner_id", getArguments().getLong("long_id1"));
            params.put("poll_id", getArguments().getLong("long_id2"));
            // A single answer id is sent; it is read as an int, while the owner and poll ids are
            // read as longs.
            params.put("answer_ids", getArguments().getInt("id"));
            params.put("fields", "photo_200");
            request = VkApi.executeApi().getPollVoters(params);
        } else {
            params.put("place", getArguments().getLong("id"));
            params.put("fields", "photo_200");
            request = VkApi.executeApi().getCheckins(params);
        }
        request.execute(new ApiCallback2() {
            @Override
            public void onStart() {
                // The centre progress bar appears only on a plain load; during pull-to-refresh the
                // refresh spinner is already showing.
                if (!refreshLayout.isRefreshing()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onResult(ApiResponse response) {
                if (getActivity() == null) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                ArrayList<Attachment> items;
                // Poll voters come in a different response shape, read through AudienceStats; a
                // missing list becomes an empty one instead of null.
                if (mode == 5) {
                    ItemList all = AudienceStats.fromHolder(response).getAll();
                    items = all != null ? all.getItems() : new ArrayList<Attachment>();
                } else {
                    items = ItemList.from(response).getItems();
                }
                if (mode == 2) {
                    MarketAlbumsAdapter adapter = new MarketAlbumsAdapter(getActivity(), items);
                    adapter.setOnItemClickListener(new MarketAlbumsAdapter.OnAlbumClickListener() {
                        @Override
                        public void onAlbumClick(Attachment album) {
                            Intent data = new Intent();
                            // The album goes back as an extra with RESULT_OK, and the host
                            // activity finishes, so the caller gets it in onActivityResult.
                            data.putExtra("album", (MarketAlbum) album);
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                        }
                    });
                    recyclerView.setAdapter(adapter);
                } else {
                    recyclerView.setAdapter(new UserGroupListAdapter(getActivity(), items));
                }
                emptyStateLayout.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onApiFailure(ApiError error) {
                onFailure();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                onFailure();
            }
        });
    }

    /**
     * Shared by API and network failures: it stops both progress indicators and shows a toast, and
     * the list keeps whatever it showed before.
     */
    private void onFailure() {
        if (getActivity() == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        Toast.makeText(getActivity(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
    }
}
