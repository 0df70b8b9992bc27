/*
 * Shows the goods of one market album as a grid tab, taking them from the shared item cache when
 * present and otherwise fetching up to 200 with a single market get request. The arguments bundle
 * supplies owner, album, title, admin flag, choose mode and the album object; albumPage stays null
 * until the items arrive, and that gates the spinner and the admin menu. A local broadcast
 * receiver registered in setupContent and unregistered in onDestroy keeps the grid in step with
 * item edits, deletions and removals made on other screens. Tapping a good either hands it back to
 * the calling activity in choose mode or opens it in a WrapperActivity, and the toolbar menu opens
 * the album editor or deletes the album after confirmation.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.ItemListAdapter2;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.OperationResult;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.utils.DrawerItemListener;

import java.util.ArrayList;

public class MarketAlbumFragment extends TabbedListFragment {

    private long ownerId;
    private long albumId;
    private String albumTitle;
    private boolean isAdmin = false;
    /**
     * When true, tapping a good returns it to the caller as the activity result instead of opening
     * it.
     */
    private boolean chooseMode = false;
    /**
     * Album object from the arguments; the edit action needs it, and the delete broadcast sends
     * it.
     */
    private MarketAlbum album;

    /**
     * Items currently shown; null until loaded from cache or network.
     */
    private ItemList albumPage;

    private BroadcastReceiver receiver;
    private RecyclerView recyclerView;

    private MenuItem editMenuItem;
    private MenuItem deleteMenuItem;

    @Override
    public void onLoadingChanged(boolean loading) {

    }


    /**
     * Empty because the whole album is fetched in one request in loadAlbum.
     */
    @Override
    protected void loadPage(int page) {

    }

    // Edit and delete are only offered to admins once the album is loaded.
    private void updateMenuItems() {
        if (albumPage == null || !isAdmin) {
            return;
        }

        if (editMenuItem != null) {
            editMenuItem.setVisible(true);
        }
        if (deleteMenuItem != null) {
            deleteMenuItem.setVisible(true);
        }
    }

    /**
     * Success is only announced by a local broadcast whose action is
     * com.vk.admin.broadcast.marketalbum, not the market action this fragment listens for,
     * carrying the album so other screens can drop it. Failures are ignored.
     */
    private void deleteAlbum() {
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        params.put("album_id", albumId);

        VkApi.marketApi().deleteAlbum(params).execute(new ApiCallback2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ApiResponse result) {
                OperationResult operationResult = OperationResult.fromHolder(result);
                if (operationResult.isSuccess()) {
                    Intent intent = new Intent("com.vk.admin.broadcast.marketalbum");
                    intent.putExtra("action", "com.vk.admin.broadcast.market.itemdeleted");
                    intent.putExtra("item", album);

                    LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                }
            }

            @Override
            public void onApiFailure(ApiError error) {

            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {

            }
        });
    }

    private void loadAlbum() {
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        params.put("album_id", albumId);
        // At most 200 goods are requested, and no further pages are fetched.
        params.put("count", 200);

        ApiCallback2 callback = new ApiCallback2() {
            @Override
            public void onStart() {
                // The spinner is shown only on a first load, so a reload over existing items does
                // not cover them.
                if (albumPage == null)
                    progressBar.setVisibility(View.VISIBLE);

                hideEmptyViews();
            }

            @Override
            public void onResult(ApiResponse result) {
                final ItemList page = ItemList.fromResponse(result);
                // The page is cached under the album key so that recreating this screen can show
                // it without a request, until onCloseRequested removes it.
                String cacheKey = captureScrollStates();
                albumPage = page;
                albumPage.setTitle(albumTitle);
                ItemCache.getInstance().getItemCache().put(cacheKey, albumPage);
                progressBar.setVisibility(View.GONE);
                showAlbum();
            }

            @Override
            public void onApiFailure(ApiError error) {
                progressBar.setVisibility(View.GONE);
                refreshEmptyViews();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog captcha) {
                progressBar.setVisibility(View.GONE);
                refreshEmptyViews();
            }
        };

        VkApi.marketApi().get(params).execute(callback);
    }

    /**
     * The tab, grid and adapter are created once on the first call; later calls only refresh
     * pages, empty views and menu items.
     */
    private void showAlbum() {
        toolbar.setTitle(albumPage.getTitle());
        if (recyclerView == null) {
            recyclerView = addPage(getString(R.string.goods));
            // The column count comes from a resource, so it can differ by configuration.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.columns_count)));

            // The adapter is built on the item list of the page current at this moment.
            ItemListAdapter2 itemListAdapter = new ItemListAdapter2(getActivity(), albumPage.getItems());
            itemListAdapter.setLayoutId(R.layout.good_item_grid_view_unfixed);
            itemListAdapter.setHost(this);
            itemListAdapter.setListener(new DrawerItemListener() {
                @Override
                public void onItemClick(Attachment attachment, int point) {
                    MarketItem item = (MarketItem) attachment;
                    if (chooseMode) {
                        // The picked good is wrapped in a one-element list under "items" with
                        // RESULT_OK before the activity finishes.
                        Intent result = new Intent();
                        ArrayList<MarketItem> items = new ArrayList<>();
                        items.add(item);
                        result.putExtra("items", items);
                        getActivity().setResult(Activity.RESULT_OK, result);
                        getActivity().finish();
                    } else {
                        Intent intent = new Intent(getActivity(), WrapperActivity.class);
                        // The opened screen receives the good's id and owner plus this album's id
                        // and title.
                        intent.putExtra("fragment_id", 1);
                        intent.putExtra("item_id", item.getId());
                        intent.putExtra("owner_id", item.getOwnerId());
                        intent.putExtra("album_id", albumId);
                        intent.putExtra("album_title", albumTitle);
                        startActivity(intent);
                    }
                }
                @Override
                public void onItemLongClick(Attachment photo, int position) {

                }
            });
            recyclerView.setAdapter(itemListAdapter);
            recyclerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));
        }

        refreshPages();
        updateEmptyViews();
        updateMenuItems();
    }

    // Key of this album's items in the item cache.
    public String captureScrollStates() {
        return "album_"+String.valueOf(ownerId)+"_"+String.valueOf(albumId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in setupContent.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    protected void setupContent(View rootView, LayoutInflater inflater, Bundle savedInstanceState) {
        toolbar.setTitle("");

        if (getArguments() != null) {
            ownerId = getArguments().getLong("owner_id");
            albumId = getArguments().getLong("album_id");
            albumTitle = getArguments().getString("title");
            isAdmin = getArguments().getBoolean("is_admin", false);
            chooseMode = getArguments().getBoolean("choose", false);
            album = getArguments().<MarketAlbum>getParcelable("album");

            String cacheKey = captureScrollStates();
            // A cached page is shown immediately with no network request; otherwise the album is
            // fetched.
            if (ItemCache.getInstance().getItemCache().containsKey(cacheKey)) {
                albumPage = (ItemList) ItemCache.getInstance().getItemCache().get(cacheKey);
                showAlbum();
            } else {
                loadAlbum();
            }
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getStringExtra("action");
                MarketItem item = intent.getParcelableExtra("item");
                // Only broadcasts about goods of this owner are handled; each branch stops at the
                // first good with a matching id.
                if (item.getOwnerId() == ownerId) {
                    if (action.equalsIgnoreCase("com.vk.admin.broadcast.market.itemedited")) {
                        if (item != null && albumPage != null && albumPage.getItems() != null) {
                            for (int i = 0; i < albumPage.getItems().size(); i++) {
                                MarketItem album = (MarketItem) albumPage.getItems().get(i);
                                if (item.getId() == album.getId()) {
                                    // Removing then inserting at the same index replaces the
                                    // edited good in place, keeping its position in the grid.
                                    if (recyclerView.getAdapter() != null) {
                                        ((ItemListAdapter2)recyclerView.getAdapter()).removeItemAt(i);
                                        ((ItemListAdapter2)recyclerView.getAdapter()).insertItem(item, i);
                                    }
                                    return;
                                }
                            }
                        }
                    } else if (action.equalsIgnoreCase("com.vk.admin.broadcast.market.itemdeleted")) {
                        for (int i = 0; albumPage != null && i < albumPage.getItems().size(); i++) {
                            MarketItem album = (MarketItem) albumPage.getItems().get(i);
                            if (item.getId() == album.getId()) {
                                if (recyclerView.getAdapter() != null) {
                                    ((ItemListAdapter2)recyclerView.getAdapter()).removeItemAt(i);
                                }
                                return;
                            }
                        }
                    } else if (action.equalsIgnoreCase("com.vk.admin.broadcast.market.removedfromalbum")) {
                        // A missing album_id reads as 0, and the good is removed only when the id
                        // equals this fragment's album.
                        long albumId = intent.getLongExtra("album_id", 0);
                        if (albumId == MarketAlbumFragment.this.albumId && albumPage != null) {
                            for (int i = 0; i < albumPage.getItems().size(); i++) {
                                MarketItem album = (MarketItem) albumPage.getItems().get(i);
                                if (item.getId() == album.getId()) {
                                    if (recyclerView.getAdapter() != null) {
                                        ((ItemListAdapter2)recyclerView.getAdapter()).removeItemAt(i);
                                    }
                                    return;
                                }
                            }
                        }
                    } else if (action.equalsIgnoreCase("com.vk.admin.broadcast.market.addedtoalbum")) {
                        long albumId = intent.getLongExtra("album_id", 0);
                    }
                }
            }
        };
        // Receives every local broadcast with the market action; the sub-action travels in the
        // "action" extra.
        IntentFilter filter = new IntentFilter("com.vk.admin.broadcast.market");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

        Menu menu = inflateToolbarMenu(R.menu.edit_delete);

        MenuItem edit = menu.findItem(R.id.edit);
        MenuItem delete = menu.findItem(R.id.delete);
        editMenuItem = edit;
        deleteMenuItem = delete;

        // Covers a cached album that was already shown before the menu existed; after a network
        // load showAlbum calls it again.
        updateMenuItems();
    }

    @Override
    public boolean onCloseRequested() {
        // Drops the cached items so that opening the album again fetches fresh data.
        ItemCache.getInstance().getItemCache().remove(captureScrollStates());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        switch (i.getItemId()) {
            case R.id.edit:
                if (album != null) {
                    Intent intent = new Intent(getActivity(), WrapperActivity.class);
                    // Opens the editor as fragment_id 19 with mode 1, passing the album object and
                    // its ids.
                    intent.putExtra("fragment_id", 19);
                    intent.putExtra("owner_id", ownerId);
                    intent.putExtra("item_id", albumId);
                    intent.putExtra("item", album);
                    intent.putExtra("mode", 1);
                    startActivity(intent);
                }
                break;
            case R.id.delete:
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.remove)
                        .setMessage(R.string.are_you_sure)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request is started and the activity finished at once; the
                                // result only reaches other screens through the broadcast.
                                deleteAlbum();
                                getActivity().finish();
                            }
                        }).setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            default:
                break;
        }
        // Every path, handled or not, still goes through the superclass handler.
        return super.onOptionsItemSelected(i);
    }
}
