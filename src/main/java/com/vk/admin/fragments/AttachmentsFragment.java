/*
 * Shows the photos attached to one conversation as a grid, fetched in a single request of up to
 * 200. setupContent reads the ids, adds one page whose adapter is bound to the shared photos list,
 * and then calls loadPage(0). The load callback clears and refills that same list and notifies the
 * adapter, so both the grid and the photo viewer read what the last response wrote. A failed load
 * leaves the list as it was and shows a message instead.
 */
package com.vk.admin.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.admin.R;
import com.vk.admin.activities.PhotoViewerActivity;
import com.vk.admin.adapters.PhotoGridAdapter;
import com.vk.admin.ads.details.MessageSearchResponse;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.model.Attachment;
import com.vk.admin.utils.DrawerItemListener;

import java.util.ArrayList;

/**
 * The photos sent in one conversation ("peer_id") of the community or user "owner_id"
 * (messages.getHistoryAttachments); a tap opens the photo viewer.
 */
public class AttachmentsFragment extends TabbedListFragment {

    private long ownerId;
    private long peerId;
    private RecyclerView grid;
    /**
     * Refilled in place rather than replaced, so the adapter built in setupContent and the list
     * handed to the viewer keep pointing at current data.
     */
    private final ArrayList<Attachment> photos = new ArrayList<>();

    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        ownerId = getArguments().getLong("owner_id");
        peerId = getArguments().getLong("peer_id");
        toolbar.setTitle(R.string.attachments);
        grid = addPage(getString(R.string.photos));
        grid.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.photos_columns_count)));
        PhotoGridAdapter adapter = new PhotoGridAdapter(getActivity(), photos);
        adapter.setItemClickListener(new DrawerItemListener() {
            @Override
            public void onItemClick(Attachment item, int position) {
                // The whole list goes to the viewer with the tapped index, so it can page through
                // every loaded photo starting from the one tapped.
                PhotoViewerActivity.start(getActivity(), photos, position, false, null);
            }

            @Override
            public void onItemLongClick(Attachment item, int position) {
            }
        });
        grid.setAdapter(adapter);
        refreshPages();
        loadPage(0);
    }

    @Override
    protected void loadPage(int pageIndex) {
        RequestParams params = new RequestParams();
        params.put("peer_id", peerId);
        params.put("media_type", "photo");
        params.put("count", 200);
        // A negative owner marks a community, and its positive id is sent as group_id: owner -123
        // sends group_id 123. A zero or positive owner sends no group_id.
        if (ownerId < 0) params.put("group_id", -ownerId);
        VkApi.messagesApi().getHistoryAttachments(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onResult(ApiResponse response) {
                setLoading(false);
                // Clearing first makes a reload replace the photos instead of appending them; if
                // the parsed attachments are null, the grid stays empty.
                photos.clear();
                ArrayList<Attachment> found = MessageSearchResponse.fromContext(response).getAttachments();
                if (found != null) photos.addAll(found);
                grid.getAdapter().notifyDataSetChanged();
                // Runs after the adapter is notified, so the empty view reflects the list as just
                // refilled.
                updateEmptyViews();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                setLoading(false);
                showErrorMessage(R.string.check_your_network_connection);
            }

            @Override
            public void onApiFailure(ApiError error) {
                setLoading(false);
                showErrorMessage(R.string.error_occurred);
            }
        });
    }
}
