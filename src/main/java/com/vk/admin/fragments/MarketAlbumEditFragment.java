/*
 * Runs a screen that creates or edits a market album by collecting a title and one main photo into
 * a MarketAlbum draft. The draft is kept in ItemCache under a key built from owner, mode and album
 * id, so a recreated fragment picks up the same object. Picking a photo starts a group photo
 * upload through the shared MediaUploader and records the file path in the draft's labels. Done
 * validates the form and builds the request params, then sends addAlbum or editAlbum at once if no
 * upload is pending; otherwise the upload listener sends it when the last label finishes. The
 * result is broadcast locally, after which the cache entry and the listener are dropped.
 */
package com.vk.admin.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.ApiResult;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.model.OperationResult;
import com.vk.admin.attachments.Photo;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.ImagePicker;
import com.vk.admin.utils.MediaUploader;
import com.vk.admin.utils.MediaUploader.PhotoUploadListener;
import com.vk.admin.utils.MediaUploader.UploadListener;
import com.vk.admin.utils.NetworkStateReceiver;
import com.vk.admin.views.AttachmentItemView;

import java.util.ArrayList;
import java.util.List;

public class MarketAlbumEditFragment extends BaseFragment {

    /*Draft object for creating or editing market album*/
    private MarketAlbum draft;

    /*Id of group to create album in*/
    private long ownerId;

    /*Id of market album (for editing only)*/
    private long itemId;

    /*Mode of fragment (2: Create, 1: Edit)*/
    private int mode = 2;

    /**
     * Receives the addAlbum or editAlbum response; it is built in onCreateView and reads the mode
     * field when the response arrives.
     */
    private ApiCallback2 albumCallback;

    /**
     * Registered on the MediaUploader singleton, so it can outlive this fragment: onDestroy leaves
     * it registered once a save has begun, and the album callback removes it.
     */
    private UploadListener uploadListener;

    /**
     * Opens the picker and needs onActivityResult forwarded to it before its callback can fire.
     */
    private ImagePicker photoPicker;

    /**
     * Stays null until saveAlbum passes validation; a non-null value marks a pending save for the
     * upload listener and for onDestroy.
     */
    private RequestParams params = null;

    protected EditText nameEdit;

    protected TextView nameWarn, photosWarn;

    protected ViewGroup photosLayout;

    /**
     * The single photo tile, created on the first bindViews call and reattached by resetPhotoView.
     */
    private AttachmentItemView mainPhotoView;

    /**
     * Expects draft and the views from onCreateView to be set; it fills the title, creates the
     * tile once and shows any current photo.
     */
    private void bindViews() {
        nameEdit.setText(draft.getAlbumTitle());
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke is written into the draft, which is the cached object, so the
                // title survives while the cache entry exists.
                draft.setTitle(s.toString());
            }
        });
        if (mainPhotoView == null) {
            mainPhotoView = new AttachmentItemView(getActivity());
            photosLayout.addView(mainPhotoView);
            mainPhotoView.setText(getString(R.string.pick_main_photo));
            mainPhotoView.getIconImageView().setImageResource(R.drawable.ic_add_white_24dp);
            mainPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a photo set, a tap asks before clearing it; with none, it opens the
                    // single-image picker.
                    if (draft.getPhoto() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getString(R.string.are_you_sure));
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing does not take the path out of the draft's labels, so
                                // allPhotosUploaded still waits for that upload.
                                draft.setPhoto((Photo) null);
                                mainPhotoView.setText(getString(R.string.pick_main_photo));
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        builder.show();
                    } else {
                        photoPicker.pickImage(false, 494);
                    }
                }
            });
        }
        if (draft.getPhoto() != null)
            Picasso.get().load(draft.getPhoto().getImageUrl()).into(mainPhotoView.getImageView());
        // Leaves the tile as the only child of photosLayout.
        resetPhotoView();
        refreshMainPhoto();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker decides whether this result belongs to it; without this call picked images
        // would never arrive.
        photoPicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_market_album, container, false);
        CommonUtils.applyToolbarStyleToView(view, this);
        ((BaseActivity) getActivity()).setToolbar((android.support.v7.widget.Toolbar) view.findViewById(R.id.toolbar));
        toolbar = (android.support.v7.widget.Toolbar) view.findViewById(R.id.toolbar);
        inflateToolbarMenu(R.menu.fragment_edit_market_item);
        // Only the first picked path and hash are used; empty lists do nothing.
        photoPicker = new ImagePicker(this, new ImagePicker.MultiPathCallback() {
            @Override
            public void onPathsReady(List<String> paths, List<String> hashes, int type) {
                if (paths.size() > 0 && hashes.size() > 0) {
                    // Images failing the size rule are rejected before any upload starts.
                    if (!isPhotoSizeValid(paths.get(0))) {
                        Toast.makeText(App.getInstance(), R.string.invalid_photo_size, Toast.LENGTH_SHORT).show();
                    } else {
                        // The path goes into labels before the upload starts, so allPhotosUploaded
                        // counts it and the upload listener can match it later.
                        draft.getLabels().add(paths.get(0));
                        MediaUploader.getInstance().uploadGroupPhoto(ownerId, paths.get(0));
                        Photo p = new Photo();
                        p.setUploading(true);
                        p.setLocalFile(paths.get(0), hashes.get(0));
                        // Replaces any earlier main photo with a local placeholder flagged as
                        // uploading.
                        draft.setPhoto(p);
                        refreshMainPhoto();
                    }
                }
            }
        });
        nameEdit = (EditText) view.findViewById(R.id.name_edit_text);
        nameWarn = (TextView) view.findViewById(R.id.name_warn);
        photosWarn = (TextView) view.findViewById(R.id.photos_warn);
        photosLayout = (ViewGroup) view.findViewById(R.id.photos_layout);
        if (getArguments() != null) {
            itemId = getArguments().getLong("item_id");
            ownerId = getArguments().getLong("owner_id");
            mode = getArguments().getInt("mode", 2);
            // The cached draft wins over the "item" argument, which wins over a new empty album;
            // the latter two are put in the cache so later recreations find them.
            String key = getCacheKey();
            if (ItemCache.getInstance().getItemCache().containsKey(key)) {
                draft = (MarketAlbum) ItemCache.getInstance().getItemCache().get(key);
            } else {
                MarketAlbum parcelable = getArguments().getParcelable("item");
                if (parcelable != null) {
                    draft = parcelable;
                    ItemCache.getInstance().getItemCache().put(getCacheKey(), draft);
                }
            }
            if (draft == null) {
                draft = new MarketAlbum();
                ItemCache.getInstance().getItemCache().put(getCacheKey(), draft);
            }
        }
        toolbar.setTitle(mode == 2 ? R.string.new_album : R.string.edit_market_collection_title);
        // Captured once so the upload listener sends the request under the same key as saveAlbum.
        final String key = getCacheKey();
        albumCallback = new ApiCallback2() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(ApiResponse r) {
                // In create mode the response holds the new album id, which is set on the draft
                // with the owner before the draft is broadcast.
                if (mode == 2) {
                    ApiResult apiResult = ApiResult.fromHolder(r);
                    if (apiResult.isSuccess()) {
                        Toast.makeText(App.getInstance(), R.string.album_created, Toast.LENGTH_SHORT).show();
                        Intent sendBroadcast = new Intent("com.vk.admin.broadcast.marketalbum");
                        sendBroadcast.putExtra("action", "com.vk.admin.broadcast.marketalbum.albumcreated");
                        draft.setOwnerId(ownerId);
                        draft.setAlbumId(Long.parseLong(apiResult.getResponse()));
                        sendBroadcast.putExtra("item", draft);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(sendBroadcast);
                    } else {
                        Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                    }
                } else if (mode == 1) {
                    OperationResult operationResult = OperationResult.fromHolder(r);
                    if (operationResult.isSuccess()) {
                        Toast.makeText(App.getInstance(), R.string.album_edited, Toast.LENGTH_SHORT).show();
                        Intent sendBroadcast = new Intent("com.vk.admin.broadcast.marketalbum");
                        sendBroadcast.putExtra("action", "com.vk.admin.broadcast.marketalbum.albumedited");
                        sendBroadcast.putExtra("item", draft);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(sendBroadcast);
                    } else {
                        Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs on success and failure alike, so the draft can no longer be resumed and no
                // further uploads reach this listener.
                ItemCache.getInstance().getItemCache().remove(getCacheKey());
                MediaUploader.getInstance().removeListener(uploadListener);
            }

            @Override
            public void onApiFailure(ApiError error) {

            }

            @Override
            public void onNetworkFailure(CaptchaDialog d) {

            }
        };
        uploadListener = new PhotoUploadListener() {
            @Override
            public void onPhotoUploaded(String label, Photo photo) {
                AdminLog.logInfo("onPhotoForMarketAlbumUploaded");
                if (draft != null) {
                    draft.getLabels().remove(label);
                    Photo p = draft.getPhoto();
                    // the main photo may have been removed while it was still uploading
                    if (p != null && p.getPath() != null && p.getPath().equalsIgnoreCase(label)) {
                        p.setUploading(false);
                        // The draft photo takes the uploaded photo's data; sendAlbumRequest later
                        // reads its id for photo_id.
                        p.copyFrom(photo);
                    }
                    AdminLog.logInfo("Photo received: " + label);
                } else {
                    AdminLog.logInfo("Album = null");
                }
                // An upload that finishes before Done only updates the draft; after Done, the last
                // finished upload sends the request.
                if (params != null) {
                    if (allPhotosUploaded()) sendAlbumRequest(key);
                } else {
                    AdminLog.logInfo("Parameters = null");
                }
            }

            @Override
            public void onError(String label, String error) {
                // Removes the failed label so a pending save is not blocked by it, then rebuilds
                // the tile.
                AdminLog.logInfo("onError");
                try {
                    Toast.makeText(App.getInstance(), R.string.error_occurred_while_photo_uploading, Toast.LENGTH_LONG).show();
                    if (draft != null) {
                        draft.getLabels().remove(label);
                        Photo p = draft.getPhoto();
                        // On failure, the photo is dropped so the view returns to the "pick
                        // main photo" state.
                        if (p.getPath() != null && p.getPath().equalsIgnoreCase(label)) {
                            draft.setPhoto((Photo) null);
                            mainPhotoView.setText(getString(R.string.pick_main_photo));
                        }
                        // Runs even when the failed label was not the main photo.
                        resetPhotoView();
                        refreshMainPhoto();
                    }
                } catch (Exception e) {
                    // Errors are only printed, because this may run after the fragment's views are
                    // gone.
                    e.printStackTrace();
                }
            }
        };
        MediaUploader.getInstance().addListener(uploadListener);
        bindViews();
        return view;
    }

    @Override
    public boolean onCloseRequested() {
        ItemCache.getInstance().getItemCache().remove(getCacheKey());
        return true;
    }

    @Override
    public void onDestroy() {
        // With a save pending, the listener is kept so the deferred request can still be sent
        // after the screen is gone.
        super.onDestroy();
        if (params == null) {
            MediaUploader.getInstance().removeListener(uploadListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Only the done item saves; other items go to the base class.
        if (draft != null && id == R.id.done) {
            saveAlbum();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Local paths are decoded downsampled to about 200 by 200; an empty or http path goes to
     * Picasso with the photo URL instead.
     */
    private void refreshMainPhoto() {
        if (draft.getPhoto() != null) {
            Photo p = draft.getPhoto();
            if (p.getPath() != null && p.getPath().length() != 0 && !p.getPath().startsWith("http")) {
                Bitmap bitmap = CommonUtils.decodeSampledBitmap(p.getPath(), 200, 200);
                mainPhotoView.getImageView().setImageBitmap(bitmap);
            } else {
                Picasso.get().load(p.getPhotoUrl()).into(mainPhotoView.getImageView());
            }
        }
    }

    /**
     * Both checks always run so both warnings update at once; for example, a title of "abc" with
     * no photo shows both.
     */
    private boolean validateForm() {
        boolean result = true;
        if (draft.getPhoto() == null) {
            photosWarn.setVisibility(View.VISIBLE);
            result = false;
        } else photosWarn.setVisibility(View.GONE);
        // Reads the field rather than the draft; the text watcher keeps the two equal.
        if (nameEdit.getText().length() < 4) {
            nameWarn.setVisibility(View.VISIBLE);
            result = false;
        } else nameWarn.setVisibility(View.GONE);
        return result;
    }

    /**
     * True only when every label maps to true in the uploader's status map; with no labels it is
     * true.
     */
    private boolean allPhotosUploaded() {
        ArrayList<String> labels = draft.getLabels();
        boolean result = true;
        for (int i = 0; i < labels.size(); i++) {
            if (!MediaUploader.getInstance().getAlbumStatus().get(labels.get(i))) {
                result = false;
                break;
            }
        }
        AdminLog.logInfo("Uploading photos count: " + String.valueOf(labels.size()));
        return result;
    }

    /**
     * Offline only shows a toast; an invalid form only shows the warnings and keeps the screen
     * open.
     */
    private void saveAlbum() {
        if (NetworkStateReceiver.connected) {
            if (validateForm()) {
                params = new RequestParams();
                params.put("owner_id", ownerId);
                // album_id is sent only in edit mode; create mode omits it.
                if (mode == 1) params.put("album_id", itemId);
                params.put("title", draft.getAlbumTitle());
                if (allPhotosUploaded()) {
                    sendAlbumRequest(getCacheKey());
                } else {
                    Toast.makeText(App.getInstance(), mode == 1 ? R.string.album_edit_soon : R.string.album_create_soon, Toast.LENGTH_SHORT).show();
                }
                // The activity closes in both branches; a deferred request is sent later by
                // uploadListener.
                getActivity().finish();
            }
        } else Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.check_your_network_connection), Toast.LENGTH_SHORT).show();
    }

    private void resetPhotoView() {
        photosLayout.removeAllViews();
        // Android rejects adding a view that already has a parent, so the tile is detached first.
        if (mainPhotoView.getParent() != null) ((ViewGroup) mainPhotoView.getParent()).removeView(mainPhotoView);
        photosLayout.addView(mainPhotoView);
    }

    public String getCacheKey() {
        // One draft per owner, mode and album. For example, ownerId 42 editing album 7 gives
        // "create_market_album42_1_7".
        return "create_market_album" + String.valueOf(ownerId) + "_" + String.valueOf(mode) + "_" + String.valueOf(itemId);
    }

    /**
     * Decodes only the bounds, not the pixels; width must be at least 1280, height at least 720
     * and their sum at most 14000. For example, 1920x1080 passes, 1280x700 fails, and 8000x7000
     * fails on the sum of 15000.
     */
    private boolean isPhotoSizeValid(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sizeX = options.outWidth;
        int sizeY = options.outHeight;
        return !(sizeX < 1280 || sizeY < 720 || sizeX + sizeY > 14000);
    }

    /**
     * A non-null VkApi.getRequest(key) means a request under this key is already running, so a
     * second trigger from saveAlbum or the listener is skipped.
     */
    private void sendAlbumRequest(String key) {
        AdminLog.logInfo("Run request");
        if (VkApi.getRequest(key) == null) {
            AdminLog.logInfo("Running");
            // photo_id is added only here because the photo's id is filled in after its upload
            // completes.
            params.put("photo_id", draft.getPhoto().getId());
            ((mode == 2) ? VkApi.marketApi().addAlbum(params) : VkApi.marketApi().editAlbum(params)).execute(key, albumCallback);
        }
    }

}
