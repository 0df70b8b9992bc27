/*
 * Lets the user pick up to maxSelections photos from one owner's albums and return them to the
 * calling activity. The loaded AlbumsPhotosData holds the album list, the photos of the current
 * album and a map of the selected photos keyed "ownerId_photoId", and it is cached under the owner
 * id. setupContent restores the saved album, order and spinner position, then uses the cache or
 * calls loadPhotos. Each result goes through refreshAll, which builds the toolbar spinner once,
 * updates the done button and counter, and fills the grid. Selections come from grid taps or from
 * PhotoViewerActivity (request code 800), and the done button returns the selected photos together
 * with the album passed in the arguments.
 */
package com.vk.admin.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.PhotoViewerActivity;
import com.vk.admin.adapters.PhotoGridAdapter;
import com.vk.admin.adapters.SpinnerGalleryAdapter;
import com.vk.admin.api.AlbumResponseListener;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.ads.details.AlbumsPhotosData;
import com.vk.admin.attachments.Album;
import com.vk.admin.attachments.Photo;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.PermissionDialogs;
import com.vk.admin.utils.SpinnerHelper;
import com.vk.admin.utils.ViewAnimations;

import java.util.ArrayList;

import org.json.JSONObject;

public class PhotoPickerFragment extends TabbedListFragment {
    // aquire album content
    private long albumId = 0;
    /**
     * Defaults to the current user's id in setupContent when the arguments do not set it.
     */
    private long ownerId;
    private Album currentAlbum;
    /**
     * Upper limit on the size of the selection map; the grid listener refuses to select beyond it.
     */
    private int maxSelections = 10;
    /**
     * Sent as rev=1 and included in the request key, so normal and reversed loads of one album are
     * separate requests.
     */
    private boolean reverseOrder = false;
    /**
     * Index of the album chosen in the spinner; it is saved with the instance state and
     * re-selected by refreshAll.
     */
    private int spinnerPosition = 0;
    /**
     * When false, the menu item that returns a whole album stays hidden.
     */
    private boolean pickAllowed = true;

    // albums
    private RecyclerView gridView;
    private RecyclerView.LayoutManager gridLayoutManager;

    // action bar views
    private MenuItem pickAlbumItem;
    private MenuItem reverseItem;
    private SpinnerHelper viewUtilsHelper;
    private AppCompatSpinner albumSpinner;

    private FloatingActionButton doneButton;
    private TextView counterView;

    // master data
    private AlbumsPhotosData albumData;

    /**
     * Puts the selection count on the done button and counter, then updates the photo count of
     * each album in the spinner with getSizeOfAlbum, so the spinner shows per-album totals.
     */
    private void showEmptyMessage() {
        if (albumData == null) return;

        // scaleToggle gets true when nothing is selected and false otherwise; the counter text
        // shows the number of selected photos.
        if (albumData.getAlbumsByKey().size() == 0) {
            ViewAnimations.scaleToggle(doneButton, true);
            if (counterView != null) ViewAnimations.scaleToggle(counterView, true);
        } else {
            if (albumData.getAlbumsByKey().size() >= 1 && doneButton.getVisibility() != View.VISIBLE) {
                ViewAnimations.scaleToggle(doneButton, false);
            }
            if (counterView != null) {
                ViewAnimations.scaleToggle(counterView, false);
                counterView.setText(String.valueOf(albumData.getAlbumsByKey().size()));
            }
        }

        // update albums in spinneradapter
        if (albumSpinner != null) {
            SpinnerGalleryAdapter adapter = (SpinnerGalleryAdapter) albumSpinner.getAdapter();
            if (adapter != null) {
                // The adapter's items are cast through a raw ArrayList because it returns them
                // typed as a list of another element type.
                for (Album album : (ArrayList<Album>) (ArrayList) adapter.getItems()) {
                    album.setCount(albumData.getSizeOfAlbum(album.getId()));
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ends the activity with RESULT_OK and two extras: "photos", a copy of the selected photos,
     * and "album", the album given in the arguments.
     */
    private void returnSelection() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("photos", new ArrayList<>(albumData.getAlbumsByKey().values()));
        returnIntent.putExtra("album", currentAlbum);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    // == Requests data for new albums ====================================================

    private void loadPhotos() {
        // Builds the request for the current album and order; rev is added only for a reversed
        // order.
        RequestParams params = new RequestParams();
        params.put("owner_id", ownerId);
        params.put("album_id", albumId);
        if (reverseOrder) {
            params.put("rev", 1);
        }
        // Album and order are captured now so that the callback can tell whether the user switched
        // albums or order while the request was running.
        final long requestAlbumId = albumId;
        final boolean requestReverse = reverseOrder;
        // For owner 5, album 7 and reversed order the key is "photos_to_pick_5_7_true".
        final String requestKey = captureScrollStates() + "_" + albumId + "_" + reverseOrder;

        AlbumResponseListener albumListener = new AlbumResponseListener() {
            @Override
            public void onResponse(Attachment attachment, JSONObject source) {
                // Marks the photos in the parsed list that are already in the selection, so they
                // appear checked in the grid.
                AlbumsPhotosData data = (AlbumsPhotosData) attachment;
                if (data.getPhotoList() != null) markSelected(data.getPhotoList().getItems());
            }

            @Override
            public void onStart() {
                setLoading(true);
            }

            @Override
            public void onResult(ApiResponse response) {
                // A late answer for an album or order that is no longer current is dropped; the
                // first load is always kept because albumData is still null. For example,
                // requesting album 7 and then switching to album 9 means the album 7 answer is
                // ignored.
                if (albumData != null && (requestAlbumId != albumId || requestReverse != reverseOrder)) {
                    return;
                }
                setLoading(false);
                AlbumsPhotosData data = AlbumsPhotosData.fromHolder(response);
                // The first result becomes albumData and is cached under the owner key; later
                // results only replace the photo list, so the album list and the selection carry
                // over.
                if (albumData == null) {
                    albumData = data;
                    // store into cache
                    ItemCache.getInstance().getItemCache().put(captureScrollStates(), albumData);
                } else albumData.replacePhotos(data.getPhotoList());

                refreshAll();
            }

            @Override
            public void onNetworkFailure(CaptchaDialog dialog) {
                setLoading(false);
            }

            @Override
            public void onApiFailure(ApiError error) {
                setLoading(false);
            }
        };

        // Requests are keyed by owner, album and order, so a pending load with the same parameters
        // is reused by attaching the new listener instead of starting another.
        if (VkApi.getRequest(requestKey) == null) {
            VkApi.executeApi()
                    .getPhotosToPick(params).enqueue(requestKey, albumListener);
        } else {
            VkApi.getRequest(requestKey).setCallback(albumListener);
        }
    }

    // == Grid view adapter ===============================================================

    private void updateGrid() {
        // Returns early once the fragment is detached, because the adapter and the toasts need an
        // activity.
        if (getActivity() == null) return;

        // The adapter is created once, on the first photo list; later calls only refresh the
        // adapter that already exists.
        if (gridView.getAdapter() == null && albumData.getPhotoList() != null) {
            final PhotoGridAdapter photoGridAdapter = new PhotoGridAdapter(getActivity(),
                    albumData.getPhotoList().getItems());
            // enable photo selection mode
            photoGridAdapter.setSelectionMode(true);
            photoGridAdapter.setItemClickListener(
                    new PhotoGridAdapter.PhotoSelectionListener() {
                        @Override
                        public void onItemSelectionChanged(Photo target, int position,
                                                           boolean isSelected) {
                            // Selecting while the selection is full shows a toast and flips the
                            // photo's flag back, so the grid and the selection map still agree.
                            // With a limit of 10 and 10 photos selected, an eleventh tap is
                            // undone.
                            if (albumData.getAlbumsByKey().size() == maxSelections && isSelected) {
                                Toast.makeText(getActivity(), R.string.max_attach_reaeched,
                                        Toast.LENGTH_SHORT).show();
                                target.setSelected(!target.isSelected());
                                photoGridAdapter.notifyItemChanged(position);
                            } else {
                                // Removing first, then adding back only when selected, handles
                                // deselection and avoids a duplicate entry when a photo is
                                // selected again.
                                albumData.removeFromAlbum(target);

                                if (isSelected &&
                                        albumData.getAlbumsByKey().size() < maxSelections) {
                                    albumData.addToAlbum(target);
                                }
                                showEmptyMessage();
                            }
                        }

                        @Override
                        public void onItemClick(Attachment attachment, int position) {
                            Bundle arguments = new Bundle();
                            arguments.putBoolean("mode_local", true);
                            arguments.putBoolean("flag_selector", true);
                            arguments.putInt("max_selections", maxSelections);
                            // The viewer opens in local selector mode with request code 800 and
                            // gets the album's photos, the current selection and the limit; its
                            // answer comes back in onActivityResult.
                            PhotoViewerActivity.startFromFragmentWithSelection(PhotoPickerFragment.this,
                                    800, albumData.getPhotoList().getItems(),
                                    new ArrayList<Attachment>(albumData.getAlbumsByKey().values()),
                                    position, false, arguments);
                        }

                        @Override
                        public void onItemLongClick(Attachment attachment, int position) {}
                    });
            gridView.setAdapter(photoGridAdapter);
        } else if (gridView.getAdapter() != null) {
            PhotoGridAdapter adapter = (PhotoGridAdapter) gridView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        refreshPages();
    }

    /**
     * setupActionBar must run before viewUtilsHelper.select, because viewUtilsHelper is created
     * inside setupActionBar.
     */
    private void refreshAll() {
        setupActionBar();
        showEmptyMessage();

        viewUtilsHelper.select(spinnerPosition);

        updateGrid();

        refreshPages();
    }

    // == Menu items ===============================================================================

    private void updateMenuItems() {
        // The pick-album item shows only for a positive album id while picking is allowed; the
        // reverse item is hidden for album ids 0 and -123.
        if (pickAlbumItem != null) pickAlbumItem.setVisible(albumId > 0 && pickAllowed);
        if (reverseItem != null) reverseItem.setVisible(albumId != -123L &&
                albumId != 0L);
    }

    private void setupActionBar() {
        if (albumData == null) return;

        // The spinner and counter are inflated into the toolbar only on the first call, so later
        // refreshes do not add a second copy.
        if (albumSpinner == null) {
            View view = getActivity().getLayoutInflater().inflate(R.layout
                    .gallery_fragment_action_bar, null);
            albumSpinner = view.findViewById(R.id.spinner);

            counterView = view.findViewById(R.id.counter);
            counterView.getBackground().setColorFilter(App.sessionState.getMainColor(),
                    PorterDuff.Mode.MULTIPLY);

            toolbar.addView(view);
            toolbar.setTitleMarginStart(0);

            viewUtilsHelper = new SpinnerHelper(getActivity());

            if (albumData.getAlbumList() != null) {
                SpinnerGalleryAdapter spinnerAdapter = new SpinnerGalleryAdapter(getActivity(),
                        albumData.getAlbumList().getItems());
                viewUtilsHelper.setup(albumSpinner, spinnerAdapter, 0,
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                // A new load starts only when both the position and the album id
                                // change, which ignores the re-selection that refreshAll makes at
                                // the same index. The menu items are updated on every selection.
                                if (spinnerPosition != position && albumId !=
                                        ((Album) albumData.getAlbumList().getItems().get(position)).getId()) {
                                    albumId = ((Album) albumData.getAlbumList().getItems().get(position)).getId();
                                    loadPhotos();
                                    spinnerPosition = position;
                                }
                                updateMenuItems();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {}
                        });
            }
        }
    }

    // == Cache helper =============================================================================

    public String captureScrollStates() {
        // Keys the cache entry by owner id; the in-flight request adds the album and order to it.
        return "photos_to_pick_" + String.valueOf(ownerId);
    }

    // == Activity result handler =============================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The viewer's "selected" list replaces the current selection as a whole instead of being
        // merged into it.
        if (requestCode == 800 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = (Bundle)intent.getExtras();
            ArrayList<Photo> photos = bundle.getParcelableArrayList("selected");

            // overwrite
            albumData.clearSelection();
            for (Photo photo : photos) {
                albumData.addToAlbum(photo);
            }
            showEmptyMessage();
            updateGrid();

            // When the viewer asks to close, the new selection is returned to the caller at once.
            boolean close = intent.getBooleanExtra("close", false);
            if (close) returnSelection();
        }
    }

    // == Options menu =================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Returns the album that matches albumId as the result; if no album in the list matches,
        // nothing is returned and the activity stays open.
        if (i == R.id.pick_album) {
            Intent successful = new Intent();
            for (Attachment attachment : albumData.getAlbumList().getItems()) {
                Album album = (Album) attachment;
                if (album.getId() == albumId) {
                    successful.putExtra("album", album);
                    getActivity().setResult(Activity.RESULT_OK, successful);
                    getActivity().finish();
                    break;
                }
            }
        } else if (i == R.id.reverse) {
            // The new order is the opposite of the item's checked state, and the album is reloaded
            // in that order.
            reverseOrder = !item.isChecked();
            item.setChecked(reverseOrder);
            loadPhotos();
        }

        return super.onOptionsItemSelected(item);
    }

    // == Lifecycle handlers ==========================================================

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These three values are restored in setupContent before the first load, so a recreated
        // fragment asks for the same album and order.
        outState.putLong("current_album_id", albumId);
        outState.putBoolean("reverse", reverseOrder);
        outState.putInt("spinner_position", spinnerPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCloseRequested() {
        // Drops the cached data for this owner so the picker loads fresh photos next time it
        // opens.
        ItemCache.getInstance().getItemCache().remove(captureScrollStates());
        return true;
    }

    @Override
    protected void setupContent(View rootView, LayoutInflater inflater, Bundle savedInstanceState) {
        toolbar.setTitle(null);
        applyLightToolbarStyle();
        toolbar.setTitleMarginStart(0);

        gridView = addPage(String.valueOf(getString(R.string.albums)));

        gridView.setBackgroundColor(Color.WHITE);
        rootView.setBackgroundColor(Color.WHITE);

        // setup
        gridLayoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.photos_columns_count));
        gridView.setLayoutManager(gridLayoutManager);
        gridView.setPadding(0, 0, 0, CommonUtils.dpToPx(48));
        gridView.setClipToPadding(false);

        refreshPages();

        // Saved state is applied before the arguments are read and before the load starts, so the
        // restored album is the one requested.
        if (savedInstanceState != null) {
            albumId = savedInstanceState.getLong("current_album_id");
            reverseOrder = savedInstanceState.getBoolean("reverse");
            spinnerPosition = savedInstanceState.getInt("spinner_position");
        }

        if (getArguments() != null) {
            ownerId = getArguments().getLong("owner_id", AccountManager.getCurrentUser().getId());
            maxSelections = getArguments().getInt("max_selections", 10);
            currentAlbum = getArguments().getParcelable("album");
            pickAllowed = getArguments().getBoolean("album_pick_allowed", true);
        }

        ViewGroup parentView = rootView.findViewById(R.id.main_layout);
        View doneFab = LayoutInflater.from(getActivity()).inflate(R.layout
                .fab_without_subfabs, parentView, false);
        parentView.addView(doneFab);

        // doneButton
        doneButton = doneFab.findViewById(R.id.fab);
        doneButton.setImageResource(R.drawable.ic_action_bar_done_white_24dp);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnSelection();
            }
        });

        doneButton.setBackgroundTintList(ColorStateList.valueOf(App.sessionState.getMainColor()));
        // The done button stays hidden until showEmptyMessage finds at least one selected photo.
        doneButton.setVisibility(View.GONE);

        Menu menu = inflateToolbarMenu(R.menu.fragment_gallery);
        menu.findItem(R.id.compression).setVisible(false);
        reverseItem = menu.findItem(R.id.reverse);
        reverseItem.setChecked(reverseOrder);
        pickAlbumItem = menu.findItem(R.id.pick_album);
        updateMenuItems();

        // get saved gallery
        String backUp = captureScrollStates();
        // Cached data is reused only for the same owner, and refreshAll then shows it without a
        // network call.
        if (ItemCache.getInstance().getItemCache().containsKey(backUp)) {
            albumData = (AlbumsPhotosData) ItemCache.getInstance().getItemCache().get(backUp);
            refreshAll();
        } else loadPhotos();

        // Storage read permission is asked for with request code 123 when it has not been granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            PermissionDialogs.requestFragmentPermissions(this, 123,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * For each fetched photo already in the selection, sets its selected flag and puts this new
     * instance in the map under the same "ownerId_photoId" key, so the grid and the selection
     * share one object.
     */
    private void markSelected(ArrayList<Attachment> attachments) {
        if (attachments == null) return;

        ArrayList<Photo> selectedPhotos = new ArrayList<>();
        if (albumData != null) {
            selectedPhotos = new ArrayList<>(albumData.getAlbumsByKey().values());
        }

        for (Photo photo : (ArrayList<Photo>) ((ArrayList<?>) attachments)) {
            if (albumData != null) {
                String uniqueId = String.valueOf(photo.getOwnerId()) + "_" +
                        String.valueOf(photo.getPhotoId());
                // Owner 5 and photo 42 give the key "5_42", the same form the selection map uses.
                if (albumData.getAlbumsByKey().containsKey(uniqueId)) {
                    photo.setSelected(true);
                    albumData.getAlbumsByKey().remove(uniqueId);
                    albumData.getAlbumsByKey().put(uniqueId, photo);
                }
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    protected void loadPage(int itemId) {
    }

}
