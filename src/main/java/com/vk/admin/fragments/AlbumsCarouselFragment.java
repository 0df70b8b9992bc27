/*
 * Shows the photo albums of one user or group as a vertical, paged list. loadAlbums fetches pages
 * and merges them into albumPage, which the row listeners share and which is kept in ItemCache
 * under the key from captureScrollStates. showAlbums builds the page on first use and refreshes it
 * afterwards. Requests are keyed by owner, so a load that is already running is joined instead of
 * repeated. Results from the upload, edit and create screens trigger a reload from offset 0.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.adapters.AlbumCarouselAdapter;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.PhotoViewerActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.attachments.Album;
import com.vk.admin.ads.details.PhotoListResponse;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.services.LoaderService;
import com.vk.admin.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;

public class AlbumsCarouselFragment extends TabbedListFragment
{
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    /**
     * Negative values denote a group, and requests then send the positive id as group_id.
     */
    long ownerId;
    /**
     * Only assigned while null; later pages are merged into the same object, so the adapter and
     * the cache entry keep seeing one instance.
     */
    PhotoListResponse albumPage;
    private MenuItem reverseMenuItem;
    /**
     * Set while the first load started by setupContent runs. This makes its result show the list
     * even if the load is silent, and stops setupContent from joining that request a second time.
     */
    private boolean reloadPending = false;
    /**
     * Scratch values for the scroll listener's end-of-list check.
     */
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;

    /**
     * Restarts loading from offset 0 with the loading indicator shown; it is called after every
     * change that alters the album list.
     */
    private void showEmptyMessage()
    {
        if (albumPage != null)
            albumPage.setOffset(0);

        loadAlbums(false, true);
    }

    private void setupAdapter()
    {
        AlbumCarouselAdapter adapter = new AlbumCarouselAdapter(getActivity(), albumPage);

        // The click listener keeps this adapter so that the delete callback can remove rows from
        // it.
        AlbumItemClickListener clickListener = new AlbumItemClickListener(this, adapter);

        adapter.setListener(clickListener);

        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void loadPage(int page)
    {
        // The page index is ignored, and the single tab always reloads from the start.
        showEmptyMessage();
    }

    private void showAlbums()
    {
        // The tab and its scroll listener are built once; later calls only clear the adapter's
        // cache before the pages are refreshed.
        if (recyclerView == null)
        {
            recyclerView = addPage(String.valueOf(getString(R.string.albums)));
            recyclerView.setBackgroundColor(Color.WHITE);

            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            // Leaves 88dp of scrollable space under the last row, and clipToPadding false lets
            // rows draw into it.
            recyclerView.setPadding(0, 0, 0, CommonUtils.dpToPx(88));
            recyclerView.setClipToPadding(false);

            setupAdapter();

            recyclerView.setNestedScrollingEnabled(true);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState)
                {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);

                    // Only a downward scroll can reach the end of the list.
                    if (dy > 0)
                    {
                        // For example, with 20 loaded rows and 5 visible starting at row 15, 5 +
                        // 15 = 20 reaches the end. A page then loads if fewer albums are loaded
                        // than the total and no request for this owner is running.
                        visibleItemCount = layoutManager.getChildCount();
                        totalItemCount = layoutManager.getItemCount();
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                        // load the next page once the end of the list is visible
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount && albumPage.getCount() < albumPage.getAlbums().getTotalCount()
                                && VkApi.getRequest("get_photos_carousel_" + String.valueOf(ownerId)) == null)
                            loadAlbums(false, false);
                    }
                }
            });
        }
        else
            ((AlbumCarouselAdapter) recyclerView.getAdapter()).clearCache();

        // The add button is only ever shown here, and setupContent hides it for other owners. For
        // a group, whose negative id never equals the user id, it appears only once the loaded
        // page reports an admin level above 1.
        if (albumPage.getGroup() != null)
        {
            if (albumPage.getGroup().getAdminLevel() > 1)
                fab.setVisibility(View.VISIBLE);
        }
        else
        {
            if (ownerId == AccountManager.getCurrentUser().getId())
                fab.setVisibility(View.VISIBLE);
        }

        setRefreshEnabled(true);

        refreshPages();
        updateEmptyViews();
    }

    private void updateReverseMenuItem()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        if (reverseMenuItem != null)
            reverseMenuItem.setChecked(prefs.getBoolean("reverse_photos", false));
    }

    /**
     * Returns the ItemCache key for this owner, e.g. owner 42 gives photos_list_carousel_42.
     */
    public String captureScrollStates()
    {
        return "photos_list_carousel_" + String.valueOf(ownerId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 742:
                if (resultCode == Activity.RESULT_OK)
                {
                    @SuppressWarnings("unchecked")
                    ArrayList<File> files = (ArrayList<File>) data.getSerializableExtra("files");
                    Album album = data.getParcelableExtra("album");

                    // The upload service starts only when at least one file came back.
                    if (files != null && files.size() > 0)
                    {
                        Intent serviceIntent = new Intent(getActivity(), LoaderService.class);

                        serviceIntent.putExtra("task", 1);
                        serviceIntent.putExtra("album_id", album.getId());
                        serviceIntent.putExtra("title", album.getAlbumTitle());

                        // Unlike the other requests in this class, the group id goes to the
                        // service as the negative owner id, unchanged.
                        if (album.getOwnerId() < 0)
                            serviceIntent.putExtra("group_id", album.getOwnerId());

                        serviceIntent.putExtra("files", files);

                        getActivity().startService(serviceIntent);
                    }
                }
                break;

            case 129:
                // The viewer answers RESULT_CHANGED, not RESULT_OK.
                if (resultCode == PhotoViewerActivity.RESULT_CHANGED)
                    showEmptyMessage();
                break;

            // 912 comes from the add button and 134 from the edit menu item. After a change the
            // list reloads, and the host activity also reports RESULT_OK to whoever started it.
            case 912:
            case 134:
                if (resultCode == Activity.RESULT_OK)
                {
                    showEmptyMessage();
                    getActivity().setResult(Activity.RESULT_OK);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.reverse:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

                // loadAlbums reads this flag as the rev parameter, so the list reloads from offset
                // 0 right after it flips.
                prefs.edit().putBoolean("reverse_photos", !prefs.getBoolean("reverse_photos", false)).apply();

                updateReverseMenuItem();

                showEmptyMessage();
                break;

            case R.id.search:
                searchView.show();
                break;

            case R.id.grid:
                // Saves the grid choice in both the preference and AppSettings, then asks the host
                // to open fragment 31; a host of any other type opens nothing.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("photo_albums_carousel_view", false).apply();
                AppSettings.carouselAlbums = false;

                BaseActivity baseActivity = (BaseActivity) getActivity();

                if (baseActivity instanceof MainActivity)
                    ((MainActivity) baseActivity).showFragment(31, true);
                else if (baseActivity instanceof WrapperActivity)
                    ((WrapperActivity) baseActivity).openFragment(31);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCloseRequested()
    {
        // Another owner's cached albums are dropped on close, while the user's own list stays
        // cached; with no current user the cache is kept.
        if (!(AccountManager.getCurrentUser() == null || ownerId == AccountManager.getCurrentUser().getId()))
            ItemCache.getInstance().getItemCache().remove(captureScrollStates());

        return true;
    }

    @Override
    protected void setupContent(View v, LayoutInflater inflater, Bundle savedInstanceState)
    {
        toolbar.setTitle(getString(R.string.photos));

        ViewGroup layoutView = (ViewGroup) v.findViewById(R.id.main_layout);

        View fabBase = LayoutInflater.from(getActivity()).inflate(R.layout.fab_without_subfabs, layoutView, false);
        layoutView.addView(fabBase);

        fab = (FloatingActionButton) fabBase.findViewById(R.id.fab);

        fab.setBackgroundTintList(ColorStateList.valueOf(App.sessionState.getPrimaryColor()));

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), WrapperActivity.class);
                intent.putExtra("fragment_id", 32);

                if (ownerId < 0)
                    intent.putExtra("group_id", -ownerId);

                startActivityForResult(intent, 912);
            }
        });

        // Without arguments, or without an owner_id argument, the list shows the current user's
        // albums.
        if (getArguments() == null)
            ownerId = AccountManager.getCurrentUser().getId();
        else
            ownerId = getArguments().getLong("owner_id", AccountManager.getCurrentUser().getId());

        if (ownerId != AccountManager.getCurrentUser().getId())
            fab.setVisibility(View.GONE);

        // A cached page is shown at once with no request; otherwise the first load runs and
        // reloadPending marks it.
        String id = captureScrollStates();
        if (ItemCache.getInstance().getItemCache().containsKey(id))
        {
            albumPage = (PhotoListResponse) ItemCache.getInstance().getItemCache().get(id);
            showAlbums();
        }
        else
        {
            reloadPending = true;
            loadAlbums(false, true);
        }

        // If a request for this owner is already running, this attaches to it. It is skipped when
        // the load above was just started, as that load already attached.
        if (!reloadPending && VkApi.getRequest("get_photos_carousel_" + String.valueOf(ownerId)) != null)
            loadAlbums(false, true);

        viewPager.setBackgroundColor(Color.WHITE);

        reverseMenuItem = inflateToolbarMenu(R.menu.fragment_photo_albums_carousel).findItem(R.id.reverse);
        updateReverseMenuItem();
    }

    /**
     * silent skips the loading indicator and, unless reloadPending is set, the showAlbums call;
     * append is passed through to PhotoListResponse.append.
     */
    private void loadAlbums(final boolean silent, final boolean append)
    {
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        // Each page starts where albumPage's offset points, which is 0 before the first response.
        params.put("offset", albumPage == null ? 0 : albumPage.getOffset());

        // rev is 1 or 0, mirroring the reverse_photos preference that the menu toggles.
        params.put("rev", PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("reverse_photos", false) ? 1 : 0);

        ApiCallback2 callback = new ApiCallback2()
        {
            @Override
            public void onStart()
            {
                hideEmptyViews();

                if (!silent)
                    setLoading(true);
            }

            @Override
            public void onResult(final ApiResponse response)
            {
                final PhotoListResponse currentResponse = PhotoListResponse.from(response);

                final String id = captureScrollStates();

                if (albumPage != null)
                    albumPage.append(currentResponse, append);
                else
                {
                    albumPage = currentResponse;
                    ItemCache.getInstance().getItemCache().put(id, albumPage);
                }

                setLoading(false);

                // A silent load only updates data, except for the first load from setupContent,
                // which must still build the list.
                if (!silent || reloadPending)
                {
                    showAlbums();
                    reloadPending = false;
                }
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog)
            {
                // Both failure paths stop the indicator and show the same error text.
                setLoading(false);

                showErrorMessage(R.string.error_occurred);
            }

            @Override
            public void onApiFailure(ApiError error)
            {
                setLoading(false);

                showErrorMessage(R.string.error_occurred);
            }
        };

        // The key is per owner, so two fragments for the same owner, or a fragment recreated
        // mid-request, share one request: a running request gets this callback added instead of a
        // new call.
        if (VkApi.getRequest("get_photos_carousel_" + String.valueOf(ownerId)) == null)
            VkApi.executeApi().getAlbumsCarousel(params).execute("get_photos_carousel_" + String.valueOf(ownerId), callback);
        else
        {
            VkApi.getRequest("get_photos_carousel_" + String.valueOf(ownerId)).addCallback(callback);
            // The indicator is set here directly, since this path starts no request of its own.
            setLoading(!silent);
        }
    }

    @Override
    public void onLoadingChanged(boolean loading)
    {
    }
}
