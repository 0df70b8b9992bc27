/*
 * Shows one owner's videos as paged grid tabs for added videos, uploaded videos and video albums,
 * all built from a single catalog response. In album-only mode it shows just one album's contents.
 * setupContent reads the arguments and then takes the catalog from ItemCache under the
 * captureScrollStates key, or calls loadVideos to fetch it. refreshLists creates a tab the first
 * time its section is present and after that only notifies that tab's adapter. Paging goes through
 * loadMorePage for video tabs and showEmptyMessage for albums; both append to the catalog's lists
 * and call refreshLists again. Requests are named in VkApi, so a request that is still running
 * gets the new callback and is not sent twice.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.SearchActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.VideoListAdapter;
import com.vk.admin.api.AlbumResponseListener;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Album;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Video;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.ads.details.UploadedItemsResponse;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.RecyclerPaging;
import com.vk.admin.views.FABSubmenu;
import com.vk.admin.views.SearchView;

import org.json.JSONObject;

/**
 * Видео пользователя
 */

public class VideoListFragment extends TabbedListFragment {

    /**
     * ownerId falls back to the current user's id when there are no arguments or owner_id is 0. A
     * negative ownerId is sent as a positive group_id. albumId is only read when onlyAlbum is set.
     */
    private long ownerId, albumId;
    /**
     * When set, tapping a video returns it to the calling activity, and search and nested album
     * screens are started with choose set.
     */
    private boolean chooseMode = false;
    /**
     * Read from the only_accessable argument. When set, inactive items are removed from each
     * loaded response and the cached catalog is dropped when the screen closes.
     */
    private boolean onlyAccessible = false;
    /**
     * fab and fabSubmenu are only created outside album-only mode and stay null otherwise, so
     * every use of them checks for null first.
     */
    private FABSubmenu fabSubmenu;
    FloatingActionButton fab;
    /**
     * Tabs are only added for sections the catalog contains, so the pager position can differ from
     * this section index; updateCurrentTab maps one to the other.
     */
    int currentTab = 0; //0 - added, 1 - uploaded, 2 - albums
    /**
     * Stored in ItemCache under the captureScrollStates key. The adapters are built from its
     * lists, and the loaders refill those same list objects.
     */
    private UploadedItemsResponse catalog;
    /**
     * Each list stays null until refreshLists adds its tab, so null means that section has no tab.
     */
    private RecyclerView addedList, uploadedList, albumsList;
    private boolean onlyAlbum = false;

    /**
     * The arguments are read before captureScrollStates is first called, because the cache key
     * depends on ownerId, albumId and onlyAlbum.
     */
    @Override
    protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState) {
        toolbar.setTitle(getString(R.string.videos));
        view.setBackgroundColor(Color.WHITE);
        searchView.resetMargins();
        searchView.setMode(2);
        searchView.setDuplicateText(true);
        searchView.setDontDisplayShadow(true);
        searchView.setHideOnShadowTouch(true);
        searchView.setHint(getString(R.string.search));
        searchView.setCanCollapseOnBackPress(true);
        searchView.getMenuButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.hide();
            }
        });

        // In choose mode the search result comes back with request 9299, and onActivityResult
        // forwards it to the calling activity.
        searchView.setGlobalButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("q", searchView.getCurrentEnteredText().toString());
                intent.putExtra("page", 3);
                if(chooseMode){
                    intent.putExtra("choose", chooseMode);
                    intent.putExtra("local_mode_num", 3);
                }
                startActivityForResult(intent, 9299);
            }
        });
        searchView.addListener(new SearchView.SearchViewListener() {

            @Override
            public void onOpen() {
                // Refresh is turned off while search is open and turned back on in onClose.
                setRefreshEnabled(false);
            }

            @Override
            public void onClose() {
                // Closing search clears the filter on both video tabs. The albums adapter is never
                // filtered.
                if (addedList != null && addedList.getAdapter() != null)
                    ((VideoListAdapter) addedList.getAdapter()).filter("");
                if (uploadedList != null && uploadedList.getAdapter() != null)
                    ((VideoListAdapter) uploadedList.getAdapter()).filter("");
                updateEmptyViews();
                setRefreshEnabled(true);
            }

            @Override
            public void onTextChanged2(CharSequence cs) {
                if (addedList != null && addedList.getAdapter() != null)
                    ((VideoListAdapter) addedList.getAdapter()).filter(cs.toString());
                if (uploadedList != null && uploadedList.getAdapter() != null)
                    ((VideoListAdapter) uploadedList.getAdapter()).filter(cs.toString());
                // Empty views are only refreshed when no full load for this owner is running.
                if (VkApi.getRequest("get_videos_" + String.valueOf(ownerId)) == null) {
                    updateEmptyViews();
                }
            }

            @Override
            public void onQuerySubmit(String query) {
                // Uses the search view's current text rather than the query argument, so it starts
                // the same search as the global button.
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("q", searchView.getCurrentEnteredText().toString());
                intent.putExtra("page", 3);
                if(chooseMode){
                    intent.putExtra("choose", chooseMode);
                    intent.putExtra("local_mode_num", 3);
                }
                startActivityForResult(intent, 9299);
            }
        });
        ((BaseActivity) getActivity()).setSearchView(searchView);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The tab index is updated before the FAB, because updateFabIcon reads currentTab.
                updateCurrentTab(position);
                updateFabIcon();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        if (getArguments() == null) {
            ownerId = AccountManager.getCurrentUser().getId();
        } else {
            onlyAccessible = getArguments().getBoolean("only_accessable", false);
            ownerId = getArguments().getLong("owner_id");
            albumId = getArguments().getLong("album_id");
            onlyAlbum = getArguments().getBoolean("only_album");
            if (onlyAlbum) {
                toolbar.setTitle(getArguments().getString("album_title"));
            }
            // An owner_id of 0 or a missing one means the current user.
            if (ownerId == 0)
                ownerId = AccountManager.getCurrentUser().getId();
            chooseMode = getArguments().getBoolean("choose", false);
        }
        if (!onlyAlbum) {
            ViewGroup mainLayout = (ViewGroup) view.findViewById(R.id.main_layout);
            View fabLayout = LayoutInflater.from(getActivity()).inflate(R.layout.fab_with_subfabs, mainLayout, false);
            mainLayout.addView(fabLayout);
            fab = (FloatingActionButton) fabLayout.findViewById(R.id.fab);
            fabSubmenu = (FABSubmenu) fabLayout.findViewById(R.id.fab_submenu);
            // Acts on ACTION_DOWN and consumes every touch event. On the two video tabs it opens
            // the upload submenu. On the albums tab it hides search and starts request 1234; an
            // owner of -20 is sent as group_id 20.
            fab.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (currentTab < 2) {
                            fabSubmenu.open(fab);
                        } else {
                            if (searchView != null)
                                searchView.hide();
                            Intent intent = new Intent(getActivity(), WrapperActivity.class);
                            intent.putExtra("fragment_id", 39);
                            if(ownerId < 0)
                                intent.putExtra("group_id", -ownerId);
                            startActivityForResult(intent, 1234);
                        }
                    }
                    return true;
                }
            });
            fab.setBackgroundTintList(ColorStateList.valueOf(App.sessionState.getAccentColor()));
            // Hidden for other owners here, but setFabVisible may show it again once the catalog
            // has loaded.
            if (ownerId != AccountManager.getCurrentUser().getId()) {
                fab.setVisibility(View.GONE);
            }
            // Both items open the same screen with request 1235, and only the first sets by_url.
            // onActivityResult reloads everything when that request returns OK.
            fabSubmenu.addItem(getString(R.string.upload_url), R.drawable.ic_call_made_white_24dp, -6710887, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), WrapperActivity.class);
                    intent.putExtra("fragment_id", 42);
                    intent.putExtra("owner_id", ownerId);
                    intent.putExtra("by_url", true);
                    startActivityForResult(intent, 1235);
                    fabSubmenu.close(fab);
                }
            });
            fabSubmenu.addItem(getString(R.string.choose_from_device), R.drawable.ic_movie_white, -6710887, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), WrapperActivity.class);
                    intent.putExtra("fragment_id", 42);
                    intent.putExtra("owner_id", ownerId);
                    startActivityForResult(intent, 1235);
                    fabSubmenu.close(fab);
                }
            });
        }
        // If the catalog is already cached it is shown at once, without a request.
        String key = captureScrollStates();
        if (ItemCache.getInstance().getItemCache().containsKey(key)) {
            catalog = (UploadedItemsResponse) ItemCache.getInstance().getItemCache().get(key);
            refreshLists();
        } else {
            loadVideos(false);
        }
        // If a load for this owner is still running, loadVideos attaches this fragment's listener
        // to it instead of sending a new request.
        if (VkApi.getRequest("get_videos_" + String.valueOf(ownerId)) != null)
            loadVideos(false);
        inflateToolbarMenu(R.menu.search);
        updateCurrentTab(viewPager.getCurrentItem());
        updateFabIcon();
        // For each section whose page request is still pending under its key, a new callback is
        // attached so that the appended items reach this catalog.
        if (catalog != null) {
            if (catalog.getAdded() != null && VkApi.getRequest(captureScrollStates() + "added") != null) {
                loadMorePage(catalog.getAdded(), null, captureScrollStates() + "added");
            }
            if (catalog.getUploaded() != null && VkApi.getRequest(captureScrollStates() + "uploaded") != null) {
                loadMorePage(catalog.getUploaded(), null, captureScrollStates() + "uploaded");
            }
            if (catalog.getAlbums() != null && VkApi.getRequest(captureScrollStates() + "albums") != null) {
                showEmptyMessage();
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    // loads the next page of albums
    private void showEmptyMessage() {
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        // The offset is the number of albums already held. With 100 loaded, offset 100 and count
        // 100 ask for items 100 to 199.
        params.put("offset", catalog.getAlbums().getItems().size());
        params.put("extended", 1);
        params.put("count", 100);
        if (onlyAlbum) {
            params.put("album_id", albumId);
        }
        ApiCallback2 callback = new ApiCallback2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ApiResponse response) {
                ItemList itemList = ItemList.fromResponse(response);
                // Appends to the same list the albums adapter was built with, so refreshLists only
                // needs to notify it.
                catalog.getAlbums().getItems().addAll(itemList.getItems());
                refreshLists();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {

            }

            @Override
            public void onApiFailure(ApiError error) {

            }
        };

        // The albums page key is the captureScrollStates key plus albums. A running request only
        // has its callback replaced.
        if (VkApi.getRequest(captureScrollStates() + "albums") == null) {
            VkApi.videoApi().getAlbums(params).enqueue(captureScrollStates() + "albums", callback);

        } else {
            VkApi.getRequest(captureScrollStates() + "albums").setListener(callback);
        }
    }


    /**
     * Tabs are added in the order added, uploaded, albums, so a missing section moves later tabs
     * to lower pager positions. Any exception is printed and swallowed.
     */
    private void refreshLists() {
        try {
            // Top and bottom padding are 8dp; large screens get an extra 8dp on the left and
            // right.
            int i = CommonUtils.dpToPx(8);
            int j = CommonUtils.dpToPx(8);
            int k = 0;
            if (CommonUtils.isLargeScreen())
                k = CommonUtils.dpToPx(8);
            // Holds the group's admin level, or 0 when the catalog has no group, and is passed to
            // every adapter.
            int groupCount = 0;
            if (catalog.getGroup() != null)
                groupCount = catalog.getGroup().getAdminLevel();
            if (catalog.getAdded() != null) {
                if (addedList == null) {
                    addedList = addPage(getString(R.string.added));
                    GridLayoutManager manager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count));
                    addedList.setLayoutManager(manager);
                    VideoListAdapter adapter = new VideoListAdapter(getActivity(), catalog.getAdded().getItems(), ownerId, groupCount);
                    addedList.setAdapter(adapter);
                    addedList.setPadding(addedList.getPaddingLeft() + k, i, addedList.getPaddingRight() + k, j);
                    addedList.setClipToPadding(false);
                    if (chooseMode) {
                        bindPickerListener(adapter, getActivity());
                    }
                    if (onlyAlbum)
                        adapter.setAlbumId(albumId);
                    // A page is fetched only while fewer items are held than the total: with 100
                    // of 250 it loads, and at 250 of 250 it stops.
                    RecyclerPaging.addPagingListener(addedList, 1, new RecyclerPaging.LoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            if (catalog.getAdded() != null) {
                                if (catalog.getAdded().getItems().size() < catalog.getAdded().getTotal()) {
                                    RequestParams params = new RequestParams();
                                    // The added tab's page requests carry album_id -2 and the
                                    // uploaded tab's -1; both otherwise use the same video request
                                    // through loadMorePage.
                                    params.put("album_id", -2);
                                    loadMorePage(catalog.getAdded(), params, captureScrollStates() + "added");
                                }
                            }
                        }
                    });
                } else {
                    addedList.getAdapter().notifyDataSetChanged();
                }
            }
            if (catalog.getUploaded() != null) {
                if (uploadedList == null) {
                    uploadedList = addPage(getString(R.string.uploaded));
                    GridLayoutManager manager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count));
                    uploadedList.setLayoutManager(manager);
                    VideoListAdapter adapter = new VideoListAdapter(getActivity(), catalog.getUploaded().getItems(), ownerId, groupCount);
                    uploadedList.setAdapter(adapter);
                    uploadedList.setPadding(uploadedList.getPaddingLeft() + k, i, uploadedList.getPaddingRight() + k, j);
                    uploadedList.setClipToPadding(false);
                    if (chooseMode) {
                        bindPickerListener(adapter, getActivity());
                    }
                    if (onlyAlbum)
                        adapter.setAlbumId(albumId);
                    RecyclerPaging.addPagingListener(uploadedList, 1, new RecyclerPaging.LoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            if (catalog.getUploaded() != null) {
                                if (catalog.getUploaded().getItems().size() < catalog.getUploaded().getTotal()) {
                                    RequestParams params = new RequestParams();
                                    params.put("album_id", -1);
                                    loadMorePage(catalog.getUploaded(), params, captureScrollStates() + "uploaded");
                                }
                            }
                        }
                    });
                } else {
                    uploadedList.getAdapter().notifyDataSetChanged();
                }

            }
            if (catalog.getAlbums() != null) {
                if (albumsList == null) {
                    albumsList = addPage(getString(R.string.albums_2));
                    GridLayoutManager manager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.video_columns_count));
                    albumsList.setLayoutManager(manager);
                    VideoListAdapter adapter = new VideoListAdapter(getActivity(), catalog.getAlbums().getItems(), ownerId, groupCount);
                    albumsList.setAdapter(adapter);
                    albumsList.setPadding(albumsList.getPaddingLeft() + k, i, albumsList.getPaddingRight() + k, j);
                    albumsList.setClipToPadding(false);
                    // In choose mode an album opens a nested picker with request 9299 that carries
                    // choose and only_accessable, so a video picked there is forwarded by
                    // onActivityResult.
                    if (chooseMode) {
                        adapter.setListener(new VideoListAdapter.ItemActionListener() {
                            @Override
                            public void onItemClick(Attachment attachment, int pos) {
                                Album album = (Album) attachment;
                                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                                intent.putExtra("fragment_id", 37);
                                intent.putExtra("only_album", true);
                                intent.putExtra("owner_id", ownerId);
                                intent.putExtra("album_id", album.getId());
                                intent.putExtra("album_title", album.getAlbumTitle());
                                intent.putExtra("choose", true);
                                intent.putExtra("only_accessable", onlyAccessible);
                                startActivityForResult(intent, 9299);
                            }

                            @Override
                            public void onItemMenuClick(Attachment attachment, int pos, View view) {
                                adapter.showAlbumMenu((Album) attachment, view, pos);
                            }

                            @Override
                            public void onRefresh() {
                                updateEmptyViews();
                            }
                        });
                    } else {
                        adapter.setListener(new VideoListAdapter.ItemActionListener() {
                            @Override
                            public void onItemClick(Attachment attachment, int pos) {
                                adapter.openAlbum((Album) attachment);
                            }

                            @Override
                            public void onItemMenuClick(Attachment attachment, int pos, View view) {
                                adapter.showAlbumMenu((Album) attachment, view, pos);
                            }

                            @Override
                            public void onRefresh() {
                                updateEmptyViews();
                            }
                        });
                    }
                    // Album pages go through showEmptyMessage, which appends to
                    // catalog.getAlbums().
                    RecyclerPaging.addPagingListener(albumsList, 1, new RecyclerPaging.LoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            if (catalog.getAlbums() != null) {
                                if (catalog.getAlbums().getItems().size() < catalog.getAlbums().getTotal()) {
                                    showEmptyMessage();
                                }
                            }
                        }
                    });
                } else {
                    albumsList.getAdapter().notifyDataSetChanged();
                }

            }
            // Runs after all sections are handled, so the pager, empty views and FAB reflect the
            // final set of tabs.
            refreshPages();
            setRefreshEnabled(true);
            updateEmptyViews();
            updateFabIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateFabIcon() {
        if (fab != null) {
            // The video tabs show the add icon and follow the upload rules in setFabVisible; the
            // albums tab shows the new-folder icon and follows the admin-level rule.
            if (currentTab < 2) {
                fab.setImageResource(R.drawable.ic_add_white_24dp);
                setFabVisible(false);
            } else {
                fab.setImageResource(R.drawable.ic_create_new_folder_white_20dp);
                setFabVisible(true);
            }
        }
    }

    /**
     * Fetches the next 100 items of one video list, starting at that list's current size, and
     * appends them to the same list object in the catalog. params may be null or may carry extra
     * values such as album_id.
     */
    private void loadMorePage(final ItemList list, RequestParams params, final String key) {
        if (params == null)
            params = new RequestParams();
        params.put("owner_id", ownerId);
        params.put("offset", list.getItems().size());
        params.put("extended", 1);
        params.put("count", 100);
        ApiCallback2 callback = new ApiCallback2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ApiResponse response) {
                ItemList itemList = ItemList.fromResponse(response);
                list.getItems().addAll(itemList.getItems());
                refreshLists();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {

            }

            @Override
            public void onApiFailure(ApiError error) {

            }
        };

        // While a request under this key is running only its callback is replaced, so repeated
        // scroll triggers do not send duplicate page requests.
        if (VkApi.getRequest(key) == null) {
            VkApi.videoApi().get(params).enqueue(key, callback);

        } else {
            VkApi.getRequest(key).setListener(callback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 2323:
                if (resultCode == Activity.RESULT_OK) {
                    // An edited video replaces its copy in the catalog, and both video tabs are
                    // notified.
                    Video video = data.getParcelableExtra("video");
                    if (video != null && catalog != null) {
                        catalog.replacePhoto(video);
                        if (addedList != null) {
                            RecyclerView.Adapter adapter = addedList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        if (uploadedList != null) {
                            RecyclerView.Adapter adapter = uploadedList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 2324:
                if (resultCode == Activity.RESULT_OK) {
                    // An edited album replaces its copy in the catalog, and only the albums tab is
                    // notified.
                    Album album = (Album) data.getParcelableExtra("album");
                    if (album != null) {
                        catalog.replaceAlbum(album);
                        if (albumsList != null) {
                            RecyclerView.Adapter adapter = albumsList.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 912:
            case 1234:
            case 1235:
                // After an upload or a new album, all sections are reloaded and the host
                // activity's result is set to OK.
                if (resultCode == Activity.RESULT_OK) {
                    loadVideos(false);
                    getActivity().setResult(Activity.RESULT_OK);
                }
                break;
            case 9299:
                if (resultCode == Activity.RESULT_OK) {
                    // A pick made in search or in a nested album picker is passed through to this
                    // activity's caller, and this screen closes.
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search) {
            searchView.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until the catalog has loaded. In album-only mode the button is always hidden.
     * On the albums tab it shows only when the admin level is greater than 2. On video tabs it
     * follows the group's video upload flag, or is shown when the owner is the current user.
     */
    private void setFabVisible(boolean visible) {
        if (catalog != null) {
            if (fab != null) {
                if (!onlyAlbum) {
                    if (visible) {
                        fab.setVisibility(catalog.getGroup() == null || catalog.getGroup().getAdminLevel() <= 2 ? View.GONE : View.VISIBLE);
                    } else {
                        if (catalog.getGroup() != null) {
                            fab.setVisibility(!catalog.getGroup().canUploadVideo() ? View.GONE : View.VISIBLE);
                        } else if (ownerId == AccountManager.getCurrentUser().getId()) {
                            fab.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    fab.setVisibility(View.GONE);
                }
            }
        }
    }

    private void updateCurrentTab(int position) {
        // Position 0 gives 1 when there is no added tab but the uploaded tab exists, and 2 when
        // only albums exist. If no matching list exists, currentTab keeps its previous value.
        switch (position) {
            case 0:
                if (addedList != null)
                    currentTab = 0;
                else if (uploadedList != null && addedList == null)
                    currentTab = 1;
                else if (albumsList != null && uploadedList == null && addedList == null)
                    currentTab = 2;
                break;
            case 1:
                if (uploadedList != null)
                    currentTab = 1;
                else if (albumsList != null && uploadedList == null)
                    currentTab = 2;
                break;
            case 2:
                currentTab = 2;
                break;
        }
    }

    @Override
    public boolean onCloseRequested() {
        if (AccountManager.getCurrentUser() != null) {
            // The cached catalog is dropped for other owners, album-only views and filtered views,
            // so only the current user's full catalog stays in ItemCache.
            if (ownerId != AccountManager.getCurrentUser().getId() || onlyAlbum || onlyAccessible) {
                ItemCache.getInstance().getItemCache().remove(captureScrollStates());
            }
        }
        // The first close request with the submenu open only closes the submenu and returns false
        // to keep the screen.
        if (fabSubmenu != null && fabSubmenu.isOpen()) {
            fabSubmenu.close(fab);
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void loadPage(int offset) {
        // The offset is ignored, and all sections are reloaded in one request.
        loadVideos(false);
    }

    public String captureScrollStates() {
        // Owner 5 gives videos_list_5, and album 7 in album mode gives album_7_videos_list_5.
        // Paging keys add added, uploaded or albums to the end.
        String fakeTag = "videos_list_" + String.valueOf(ownerId);
        if (onlyAlbum)
            fakeTag = "album_" + String.valueOf(albumId) + "_" + fakeTag;
        return fakeTag;
    }


    /**
     * Loads every section in one request named get_videos_ plus ownerId. isRefreshing suppresses
     * the loading indicator.
     */
    private void loadVideos(final boolean isRefreshing) {
        if (searchView != null)
            searchView.hide();
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        if (onlyAlbum) {
            params.put("only_album", 1);
            params.put("album_id", albumId);
        }
        AlbumResponseListener albumResponseListener = new AlbumResponseListener() {
            @Override
            public void onStart() {
                hideEmptyViews();
                if (!isRefreshing)
                    setLoading(true);
            }

            @Override
            public void onResponse(Attachment attachment, JSONObject response) {
                // Removes inactive items from the response when onlyAccessible is set.
                if (onlyAccessible) {
                    UploadedItemsResponse response1 = (UploadedItemsResponse) attachment;
                    response1.removeInactive();
                }
            }

            @Override
            public void onResult(ApiResponse response) {
                UploadedItemsResponse uploadedItemsResponse = UploadedItemsResponse.fromContext(response);
                String fakeTag = captureScrollStates();
                // On a reload the existing catalog keeps its list objects, and only the sections
                // it already has are cleared and refilled. A section that appears only in the new
                // response gets no tab. The first load becomes the catalog and is stored in
                // ItemCache.
                if (catalog != null) {
                    if (catalog.getAdded() != null) {
                        catalog.getAdded().getItems().clear();
                        catalog.getAdded().getItems().addAll(uploadedItemsResponse.getAdded().getItems());
                    }
                    if (catalog.getUploaded() != null) {
                        catalog.getUploaded().getItems().clear();
                        catalog.getUploaded().getItems().addAll(uploadedItemsResponse.getUploaded().getItems());
                    }
                    if (catalog.getAlbums() != null) {
                        catalog.getAlbums().getItems().clear();
                        catalog.getAlbums().getItems().addAll(uploadedItemsResponse.getAlbums().getItems());
                    }
                } else {
                    catalog = uploadedItemsResponse;
                    ItemCache.getInstance().getItemCache().put(fakeTag, catalog);
                }

                setLoading(false);
                refreshLists();

            }

            @Override
            public void onNetworkFailure(CaptchaDialog captchaDialog) {
                // On either failure the indicator is stopped and the empty views are refreshed;
                // the catalog is left unchanged.
                setLoading(false);
                refreshEmptyViews();

            }

            @Override
            public void onApiFailure(ApiError error) {
                setLoading(false);
                refreshEmptyViews();
            }
        };

        if (VkApi.getRequest("get_videos_" + String.valueOf(ownerId)) == null) {
            VkApi.executeApi().getVideosNew(params).enqueue("get_videos_" + String.valueOf(ownerId), albumResponseListener);
        } else {
            // Attaching to a running request shows the indicator unless the call is a refresh.
            VkApi.getRequest("get_videos_" + String.valueOf(ownerId)).setListener(albumResponseListener);
            setLoading(!isRefreshing);
        }

    }

    /**
     * In choose mode a tapped video is returned to the activity as the video extra, and the
     * activity finishes. The item menu still works as usual.
     */
    public void bindPickerListener(final VideoListAdapter adapter, final Activity activity) {
        adapter.setListener(new VideoListAdapter.ItemActionListener() {
            @Override
            public void onItemClick(Attachment attachment, int pos) {
                Intent intent = new Intent();
                intent.putExtra("video", (Video) attachment);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }

            @Override
            public void onItemMenuClick(Attachment attachment, int pos, View view) {
                adapter.showVideoMenu((Video) attachment, view, pos);
            }

            @Override
            public void onRefresh() {
                updateEmptyViews();
            }
        });
    }
}
