/*
 * Shows one album's photos in a single-page grid. setupContent wires the adapter to the shared
 * photos list and then starts loadPage, which replaces that list's contents with the photos.get
 * result.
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
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.attachments.Album;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.model.Attachment;
import com.vk.admin.utils.DrawerItemListener;

import java.util.ArrayList;

/**
 * The photos of one album (argument "album") as a grid; a tap opens the photo viewer.
 */
public class AlbumFragment extends TabbedListFragment {

    private Album album;
    private RecyclerView grid;
    /**
     * The adapter and the photo viewer read this same list, so it is changed in place and never
     * reassigned.
     */
    private final ArrayList<Attachment> photos = new ArrayList<>();

    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        // Assumes the arguments exist and contain the album; otherwise this line fails.
        album = getArguments().getParcelable("album");
        toolbar.setTitle(album.getAlbumTitle());
        grid = addPage(album.getAlbumTitle());
        grid.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.photos_columns_count)));
        PhotoGridAdapter adapter = new PhotoGridAdapter(getActivity(), photos);
        adapter.setItemClickListener(new DrawerItemListener() {
            @Override
            public void onItemClick(Attachment item, int position) {
                // Request code 129. The viewer gets the whole list and the tapped index, so it can
                // page through every loaded photo.
                PhotoViewerActivity.startForResult(getActivity(), 129, photos, position, false,
                        PhotoViewerActivity.getArgs(album));
            }

            @Override
            public void onItemLongClick(Attachment item, int position) {
            }
        });
        grid.setAdapter(adapter);
        refreshPages();
        loadPage(0);
    }

    /**
     * photos.get of the album, newest first.
     */
    @Override
    protected void loadPage(int pageIndex) {
        // pageIndex is not read; the fragment has only the one page that was added in
        // setupContent.
        RequestParams params = new RequestParams();
        params.put("owner_id", album.getOwnerId());
        params.put("album_id", album.getId());
        params.put("rev", 1);
        params.put("photo_sizes", 1);
        // A single request asks for up to 1000 photos; nothing here loads more than that.
        params.put("count", 1000);
        VkApi.photosApi().get(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onResult(ApiResponse response) {
                setLoading(false);
                // The list is cleared before the new items are added, so a reload replaces the old
                // photos instead of adding to them.
                photos.clear();
                photos.addAll(ItemList.from(response).getItems());
                grid.getAdapter().notifyDataSetChanged();
                // Runs after the data changes, so the empty state reflects the new item count.
                updateEmptyViews();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                setLoading(false);
                // Network failures and API errors show different messages.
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
