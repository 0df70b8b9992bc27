/*
 * Builds one two-column grid page backed by the albums list, then fills it with loadPage. Each
 * load replaces the whole list in place and notifies the grid's adapter; a tap opens the album's
 * photos (screen 34) with the album passed as a Parcelable.
 */
package com.vk.admin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.PhotoAlbumAdapter;
import com.vk.admin.ads.details.PhotoListResponse;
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
 * The photo albums of "owner_id" as a grid (the list form of AlbumsCarouselFragment); a tap opens
 * the album's photos.
 */
public class PhotoAlbumsFragment extends TabbedListFragment {

    private long ownerId;
    private RecyclerView grid;
    /**
     * Shared with the adapter; it is filled in place, never replaced, so the adapter keeps seeing
     * the current albums.
     */
    private final ArrayList<Attachment> albums = new ArrayList<>();

    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        // The owner_id argument is required: getArguments is used without a null check.
        ownerId = getArguments().getLong("owner_id");
        toolbar.setTitle(R.string.albums);
        grid = addPage(getString(R.string.albums));
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        PhotoAlbumAdapter adapter = new PhotoAlbumAdapter(getActivity(), albums);
        adapter.setPhotoActionListener(new DrawerItemListener() {
            @Override
            public void onItemClick(Attachment item, int position) {
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 34);
                // The album is passed as a Parcelable, so the attachments in this list must be
                // Parcelable.
                intent.putExtra("album", (android.os.Parcelable) item);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(Attachment item, int position) {
            }
        });
        grid.setAdapter(adapter);
        refreshPages();
        // The first load; pull-to-refresh also lands in loadPage.
        loadPage(0);
    }

    /**
     * The same execute.getAlbumsCarousel call as the carousel; only its album list is shown.
     */
    @Override
    protected void loadPage(int pageIndex) {
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        // Always the first albums; there is no paging.
        params.put("offset", 0);
        // The reverse_photos preference becomes rev 1 when set, otherwise 0.
        params.put("rev", PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("reverse_photos", false) ? 1 : 0);
        VkApi.executeApi().getAlbumsCarousel(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onResult(ApiResponse response) {
                setLoading(false);
                // Clearing first makes a reload replace the albums rather than append to them.
                albums.clear();
                // The response's parser is cast to PhotoListResponse, the type this call's parser
                // has to be.
                albums.addAll(((PhotoListResponse) response.parser).getAlbums().getItems());
                // A full notify, since the whole list may have changed.
                grid.getAdapter().notifyDataSetChanged();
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
