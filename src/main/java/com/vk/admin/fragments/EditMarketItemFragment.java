/*
 * Provides a form that creates or edits a market item for the community in ownerId. Text fields
 * write straight into a MarketItem that is kept in ItemCache under getEditKey(), so the draft
 * survives view recreation. Picked photos start uploading through MediaUploader at once, and each
 * pending upload's local path is held in the item's tags. submit() validates the form, stores
 * params and sends right away only if no upload is pending; otherwise the upload listener sends
 * once allPhotosUploaded() turns true. Photo index 0 is treated as the main photo only while
 * item.isShown() is true.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.api.ApiCallback;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.ApiResult;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.OperationResult;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.api.market.album.MarketCategory;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.attachments.Photo;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.ImagePicker;
import com.vk.admin.utils.MediaUploader;
import com.vk.admin.utils.NetworkStateReceiver;
import com.vk.admin.views.AttachmentItemView;

import java.util.ArrayList;
import java.util.List;

public class EditMarketItemFragment extends BaseFragment {

	protected EditText nameEdit;
	protected EditText descEdit;
	protected EditText priceEdit;

	protected TextView nameWarn;
	protected TextView descWarn;
	protected TextView photosWarn;
	protected TextView categoryWarn;
	protected TextView priceWarn;

	protected AppCompatSpinner catSpinner;
	protected AppCompatSpinner collectionSpinner;

	protected ViewGroup photosLayout;

	private ImagePicker imagePicker;

	/**
	 * Read from the "mode" argument and built into the edit key, so the same item opened in
	 * another mode gets its own cached draft.
	 */
	private int mode = 2;
	/**
	 * submit() does nothing unless this is 1; it is also part of the edit key.
	 */
	private int flag = 1;

	private long ownerId;
	private long itemId;

	/**
	 * Stays null until a submit passes validation. Once set, the upload listener sends the request
	 * when the last upload finishes, and onDestroy leaves that listener registered so the request
	 * still goes out after the screen closes.
	 */
	private RequestParams params = null;

	private ItemList categories;
	private ItemList albums;

	private AppCompatButton pickPhotoButton;
	private AttachmentItemView photoView;

	/**
	 * Shared with ItemCache under getEditKey(); the text watchers, the spinner listener and the
	 * photo handlers all change this object directly.
	 */
	private MarketItem item;

	private ApiCallback2 requestCallback;

	private MediaUploader.UploadListener uploadListener;

    /**
     * Used for the price text in create mode; loadGroupInfo replaces it with the group's currency
     * text when that arrives.
     */
    private String currencySuffix = "руб.";

	/**
	 * Each field is filled before its watcher is attached, so the initial fill does not write back
	 * into item. Later setText calls, such as those in onActivityResult, do pass through the
	 * watchers.
	 */
	private void bindFields() {

		nameEdit.setText(item.getItemTitle());
		nameEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				item.setTitle(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		descEdit.setText(item.getDescription());
		descEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				item.setDescription(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// A zero price leaves the field empty.
		if (item.getPrice() != 0) {
			priceEdit.setText(String.valueOf(item.getPrice()));
		}
		priceEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

				// Empty text sets the price to 0, which validateFields then rejects. Text that
				// Double.parseDouble cannot read, such as "12,5", throws, and the previous price
				// stays in item.
				String priceText = "0";
				if (s.length() > 0) {
					priceText = s.toString();
				}
				try {
					Double price = Double.parseDouble(priceText);
					item.setPrice(price);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// The pick button is built in code rather than inflated; refreshPhotos moves it to the end
		// of photosLayout or leaves it out when the photo limit is reached.
		pickPhotoButton = new AppCompatButton(getActivity());
		CommonUtils.styleButton(pickPhotoButton, 2);
		pickPhotoButton.setText(R.string.pick_photo);
		pickPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickImage();
			}
		});

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, CommonUtils.dpToPx(82.0F));
		pickPhotoButton.setLayoutParams(lp);

		// Created only once per fragment instance. Tapping it runs pickMainPhoto, which either
		// offers to drop the current main photo or opens the picker.
		if (photoView == null) {
			photoView = new AttachmentItemView(getActivity(), item);
			photosLayout.addView(photoView);
			photoView.setText(getString(R.string.pick_main_photo));
			photoView.getIconImageView().setImageResource(R.drawable.ic_add_white_24dp);
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickMainPhoto();
				}
			});
		}

		if (item.isShown() && item.getPhotos() != null) {
			ItemList photos = item.getPhotos();
			if (photos.getItems().size() > 0) {
				Picasso.get().load(((Photo) photos.getItems().get(0)).getThumbUrl()).into(photoView.getImageView());
			}
		}

		// rebuildPhotos clears every child, including the pick button, so refreshPhotos must run
		// after it to put the button back and redraw the main image.
		rebuildPhotos();
		refreshPhotos();
	}

	/**
	 * Finds the list index whose category id matches the item's category and falls back to 0.
	 * After setSelection, the spinner listener writes the chosen category back into item.
	 */
	private void populateCategories() {
		int selectedIndex = 0;
		if (item.getCategory() != null) {
			for (int i = 0; i < categories.getItems().size(); i++) {
				if (((MarketCategory) categories.getItems().get(i)).getId() == item.getCategory().getId()) {
					selectedIndex = i;
					break;
				}
			}
		}

		// Any failure while building the adapter is only printed, and the spinner keeps its old
		// adapter.
		try {
			List<String> categoryList = new ArrayList<>();
			for (Attachment _cat : categories.getItems()) {
				MarketCategory category = (MarketCategory) _cat ;
				categoryList.add(category.getName());
			}

			ArrayAdapter<String> categoriesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, categoryList);
			categoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			catSpinner.setAdapter(categoriesAdapter);
			catSpinner.setSelection(selectedIndex);
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}

	}

	/**
	 * Slot 0 holds the "not selected" label, so spinner position p maps to albums index p - 1 in
	 * submit(). A null albums list leaves the spinner unchanged.
	 */
	private void populateAlbums() {
		if (albums != null) {
			List<String> albumList = new ArrayList<>();
			albumList.add(getString(R.string.not_selected));
			for (MarketAlbum album : (ArrayList<MarketAlbum>) (ArrayList) albums.getItems()) {
				albumList.add(album.getAlbumTitle());
			}
			ArrayAdapter<String> albumsAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, albumList);
			albumsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			collectionSpinner.setAdapter(albumsAdapter);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2341 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				MarketItem newItem = data.getParcelableExtra("item");

				descEdit.setText(newItem.getDescription());
				nameEdit.setText(newItem.getItemTitle());
				String priceText = newItem.getPriceText();

				if (priceText != null && priceText.length() > 0) {
					priceText = priceText.replace("\u00A0", "");
					priceEdit.setText(priceText);
				}
			}
		}
        	// Every result, including the one above, is also handed to the image picker.
        	imagePicker.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View _main = inflater.inflate(R.layout.fragment_edit_market_item, container, false);

        // Request code 494 comes from pickMainPhoto: the first pick is inserted at index 0 as the
        // main photo. Any other code appends ordinary photos. Each accepted photo has its path
        // added to tags, starts uploading, and is placed in item as a Photo holding its local
        // path.
        imagePicker = new ImagePicker(this, (ImagePicker.MultiPathCallback)(paths, uris, requestCode) -> {
			if (paths.size() > 0 && uris.size() > 0) {
				if (requestCode == 494) {
					// Добавляем фотографию как главную
					if (isPhotoUnique(uris.get(0))) {

						if (isPhotoSizeValid(paths.get(0))) {
							// The tag is added before the upload starts, so allPhotosUploaded()
							// sees it as pending until the listener removes it.
							item.getTags().add(paths.get(0));
							MediaUploader.getInstance().uploadMainPhoto(ownerId, paths.get(0), true);
							Photo photo = new Photo();
							photo.setUploaded(true);
							photo.setPhoto(paths.get(0), uris.get(0));
							// Inserting at 0 shifts the existing extra photos by one;
							// setShown(true) marks index 0 as the main photo.
							item.getPhotos().getItems().add(0, photo);
							item.setShown(true);
							refreshPhotos();

						} else {
							Toast.makeText(App.getInstance(), R.string.invalid_photo_size, Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(App.getInstance(), R.string.choose_another_photo, Toast.LENGTH_SHORT).show();
					}
				} else {
					// Добавляем обычную фотографию
					boolean okayFlag = true; // Флаг, показывающий, что хотя бы одна фотка не уникальна.
					for (int i = 0; i < paths.size(); i++) {

						String path = paths.get(i);
						// Only the first five picked paths are examined. A photo that fails the
						// size check is skipped without any toast.
						if (i == 5) {
							break;
						}
						if (isPhotoSizeValid(path)) {

							if (isPhotoUnique(uris.get(i))) {

								item.getTags().add(path);
								AdminLog.logError(path);
								MediaUploader.getInstance().uploadMainPhoto(ownerId, path, false);
								Photo photo = new Photo();
								photo.setUploaded(true);
								photo.setPhoto(path, uris.get(i));
								item.getPhotos().getItems().add(photo);
								// addPhotoView appends a tile; refreshPhotos then moves the pick
								// button behind it or leaves the button out at the limit.
								addPhotoView(photo);
								refreshPhotos();

							} else {
								okayFlag = false;
							}

						}
					}

					if (!okayFlag) {
						Toast.makeText(App.getInstance(), R.string.choose_another_photo, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		nameEdit = (EditText) _main.findViewById(R.id.name_edit_text);
		descEdit = (EditText) _main.findViewById(R.id.desc_edit_text);
		priceEdit = (EditText) _main.findViewById(R.id.price_edit_text);

		nameWarn = (TextView) _main.findViewById(R.id.name_warn);
		descWarn = (TextView) _main.findViewById(R.id.desc_warn);
		photosWarn = (TextView) _main.findViewById(R.id.photos_warn);
		categoryWarn = (TextView) _main.findViewById(R.id.category_warn);
		priceWarn = (TextView) _main.findViewById(R.id.price_warn);

		catSpinner = (AppCompatSpinner) _main.findViewById(R.id.cat_spinner);
		collectionSpinner = (AppCompatSpinner) _main.findViewById(R.id.collection_spinner);

		photosLayout = (ViewGroup) _main.findViewById(R.id.photos_layout);

		toolbar = (Toolbar) _main.findViewById(R.id.toolbar);
		((BaseActivity) getActivity()).setToolbar(toolbar);
		CommonUtils.styleToolbarOfView(_main, this);
		inflateToolbarMenu(R.menu.done_black);

		catSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				if (item != null && categories != null) {
					item.setCategory((MarketCategory) categories.getItems().get(position));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// ignored.
			}
		});
		// A cached draft under the edit key takes precedence over the "item" argument. Without
		// either, a blank MarketItem with shown set to false is cached. Any exception here
		// finishes the activity and returns no view.
		if (getArguments() != null) {

			try {

				itemId = getArguments().getLong("item_id");
				ownerId = getArguments().getLong("owner_id");
				mode = getArguments().getInt("mode", 2);
				flag = getArguments().getInt("flag", 1);
				if (getArguments().getBoolean("yandex", false)) {
					getArguments().putBoolean("yandex", false);
				}
				String item_edit_key = getEditKey();
				if (ItemCache.getInstance().getItemCache().containsKey(item_edit_key)) {
					item = (MarketItem) ItemCache.getInstance().getItemCache().get(item_edit_key);
				} else {
					MarketItem t = getArguments().getParcelable("item");
					if (t != null) {
						item = t;
						ItemCache.getInstance().getItemCache().put(getEditKey(), item);
					}
				}

				if (item == null) {
					item = new MarketItem();
					item.setShown(false);
					ItemCache.getInstance().getItemCache().put(getEditKey(), item);
				}

			} catch (Exception ignored) {
				ignored.printStackTrace();
				getActivity().finish();
				return null;
			}

		}

		// Categories are cached under one fixed key shared by every owner; on a cache hit the
		// spinner is filled immediately.
		if (ItemCache.getInstance().getItemCache().containsKey("market_items_categories")) {
			categories = (ItemList)ItemCache.getInstance().getItemCache().get("market_items_categories");
			populateCategories();
		} else {
			loadCategories();
		}

		// mode 2 creates a new item, mode 1 edits an existing one
		if (mode == 2) {
			// The collection picker and the group's currency lookup are used only in create mode;
			// albums are cached per ownerId.
			_main.findViewById(R.id.collections_layout).setVisibility(View.VISIBLE);
			loadGroupInfo();
			if (ItemCache.getInstance().getItemCache().containsKey("market_albums_list_" + String.valueOf(ownerId))) {
				albums = (ItemList) ItemCache.getInstance().getItemCache().get("market_albums_list_" + String.valueOf(ownerId));
				populateAlbums();
			} else {
				loadAlbums();
			}
		}

		toolbar.setTitle(mode == 1 ? R.string.edit_market_item : R.string.new_item);

		// Create mode reads an ApiResult and parses its response as the new item id. Edit mode
		// reads an OperationResult. On success, both send a market broadcast carrying the action
		// and the item, then a group broadcast carrying owner_id.
		requestCallback = new ApiCallback2() {
			@Override
			public void onStart() {

			}

			@Override
			public void onResult(ApiResponse apiResponse) {

				if (mode == 2) {

					ApiResult response = ApiResult.fromHolder(apiResponse);

					if (response.isSuccess()) {
						Toast.makeText(App.getInstance(), R.string.market_item_created, Toast.LENGTH_SHORT).show();

						Intent catchIntent = new Intent("com.vk.admin.broadcast.market");
						catchIntent.putExtra("action", "com.vk.admin.broadcast.market.itemcreated");

						// Index 0 exists here because validateFields required at least one photo
						// before params were built.
						item.setThumbPhoto(((Photo) item.getPhotos().getItems().get(0)).getThumbUrl());
						item.setOwnerId(ownerId);
						item.setId(Long.parseLong(response.getResponse()));
						catchIntent.putExtra("item", item);
						LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(catchIntent);

						Intent intent = new Intent("com.vk.admin.broadcast.group");
						intent.putExtra("owner_id", ownerId);
						LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

					} else {
						Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
					}

				} else if (mode == 1) {

					OperationResult result = OperationResult.fromHolder(apiResponse);

					if (result.isSuccess()) {

						Toast.makeText(App.getInstance(), R.string.item_edited, Toast.LENGTH_SHORT).show();

						Intent catchIntent = new Intent("com.vk.admin.broadcast.market");
						catchIntent.putExtra("action", "com.vk.admin.broadcast.market.itemedited");

						item.setThumbPhoto(((Photo) item.getPhotos().getItems().get(0)).getThumbUrl());
						catchIntent.putExtra("item", item);
						LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(catchIntent);

						Intent intent = new Intent("com.vk.admin.broadcast.group");
						intent.putExtra("owner_id", ownerId);
						LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

					} else {
						Toast.makeText(App.getInstance(), R.string.error_occurred, Toast.LENGTH_SHORT).show();
					}
				}

				// Runs after success and failure alike, dropping the draft and the upload
				// listener; onApiFailure does neither.
				ItemCache.getInstance().getItemCache().remove(getEditKey());
				MediaUploader.getInstance().removeListener(uploadListener);
			}

			@Override
			public void onApiFailure(ApiError error) {
				// Only an error whose URL contains "invalid photo crop" shows a toast; every other
				// API or network failure passes silently.
				if (error.getUrl() != null && error.getUrl().contains("invalid photo crop")) {
					Toast.makeText(App.getInstance(), R.string.invalid_photo_crop_market_item_create, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onNetworkFailure(CaptchaDialog captchaDialog) {

			}
		};

		// Finds the photo by local path, ignoring case, clears its tag, flips the uploaded flag
		// set when the pick was accepted, and copies in the fields of the uploaded photo. If
		// submit() already stored params and no tag is still pending, it sends the request.
		uploadListener = new MediaUploader.MainPhotoListener() {
			@Override
			public void onMainPhotoUploaded(String key, Photo photo) {

				AdminLog.logInfo("onPhotoForMarketUploaded");
				if (item != null) {
					item.getTags().remove(key);
					ArrayList<Photo> photos = (ArrayList<Photo>) (ArrayList) item.getPhotos().getItems();
					for (Photo photo2 : photos) {
						if (photo2.getLocalPath() != null && photo2.getLocalPath().equalsIgnoreCase(key)) {
							photo2.setUploaded(false);
							photo2.copyFrom(photo);
							break;
						}
					}
					AdminLog.logInfo("Photo received: " + key);
				} else {
					AdminLog.logInfo("Item = null");
				}
				if (params != null) {
					if (allPhotosUploaded()) {
						sendRequest(item, params, mode, getEditKey(), requestCallback);
					}
				} else {
					AdminLog.logInfo("Parameters = null");
				}

			}

			// Drops the failed photo and its tag. If the photo sat at index 0, the main slot is
			// reset. The layout is then rebuilt. Exceptions are swallowed, and the toast uses the
			// application context.
			@Override
			public void onError(String key, String errorMessage) {
				AdminLog.logInfo("onError");
				try {
					if (item != null) {
						item.getTags().remove(key);

						for (int i = 0; i < item.getPhotos().getItems().size(); i++) {
							Photo photo = (Photo) item.getPhotos().getItems().get(i);
							if (photo.getLocalPath() != null && photo.getLocalPath().equalsIgnoreCase(key)) {
								if (i == 0) {
									item.setShown(false);
									photoView.setText(getString(R.string.pick_main_photo));
								}
								item.getPhotos().getItems().remove(photo);
								break;
							}
						}
						rebuildPhotos();
						refreshPhotos();
					}
					Toast.makeText(App.getInstance(), R.string.error_occurred_while_photo_uploading, Toast.LENGTH_LONG).show();
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			}
		};

		// Removed either in requestCallback.onResult or in onDestroy when no submission is
		// pending.
		MediaUploader.getInstance().addListener(uploadListener);

		bindFields();

		return _main;
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
		if (params == null) {
			MediaUploader.getInstance().removeListener(uploadListener);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item1) {

		int id = item1.getItemId();
		// Done acts only once item exists; the event is always passed on to super.
		if (item != null) {
			switch (id) {
				case R.id.done: {
					submit();
					break;
				}
			}
		}
		return super.onOptionsItemSelected(item1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Codes 12 and 13 are the permission codes that pickMainPhoto and pickImage pass to the
		// picker, so a grant retries the same action. Only the first grant result is checked.
		if (permissions.length > 0) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (requestCode == 12) {
					pickMainPhoto();
				} else if (requestCode == 13) {
					pickImage();
				}
			}
		}
	}

	/**
	 * The limit counts the main photo: 4 photos without a main photo, 5 with one. With a main
	 * photo and 5 photos, the button is hidden. Removing the button first ensures it is never
	 * added twice and always ends up last.
	 */
	private void refreshPhotos() {

		int maxPhotos = 4;
		if (item.isShown()) {
			maxPhotos = 5;
		}

		if (item.getPhotos() != null) {
			photosLayout.removeView(pickPhotoButton);
			if (item.getPhotos().getItems().size() < maxPhotos) {
				photosLayout.addView(pickPhotoButton);
			}
		}
		if (item.isShown() && item.getPhotos().getItems().size() > 0) {

			Photo photo1 = (Photo) item.getPhotos().getItems().get(0);
			// A local path that does not start with "http" is decoded from disk with 200x200
			// sampling; anything else is loaded by Picasso from getPhotoUrl().
			if (photo1.getLocalPath() != null && photo1.getLocalPath().length() != 0 && !photo1.getLocalPath().startsWith("http")) {
				photoView.getImageView().setImageBitmap(CommonUtils.decodeSampledBitmap(photo1.getLocalPath(), 200, 200));
			} else {
				Picasso.get().load(photo1.getPhotoUrl()).into(photoView.getImageView());
			}
		}
	}

	/**
	 * Checks every rule without stopping early, so each warning label is updated: a category is
	 * set, at least one photo exists, the name has at least 4 characters, the description has at
	 * least 10, and the price is non-zero.
	 */
	private boolean validateFields() {
		boolean isValid = true;

		if (item.getCategory() == null) {
			isValid = false;
			categoryWarn.setVisibility(View.VISIBLE);
		} else {
			categoryWarn.setVisibility(View.GONE);
		}

		if (item.getPhotos() == null || item.getPhotos().getItems().size() == 0) {
			isValid = false;
			photosWarn.setVisibility(View.VISIBLE);
		} else {
			photosWarn.setVisibility(View.GONE);
		}

		if (nameEdit.getText().length() < 4) {
			isValid = false;
			nameWarn.setVisibility(View.VISIBLE);
		} else {
			nameWarn.setVisibility(View.GONE);
		}

		if (descEdit.getText().length() < 10) {
			isValid = false;
			descWarn.setVisibility(View.VISIBLE);
		} else {
			descWarn.setVisibility(View.GONE);
		}

		if (item.getPrice() == 0) {
			isValid = false;
			priceWarn.setVisibility(View.VISIBLE);
		} else {
			priceWarn.setVisibility(View.GONE);
		}

		return isValid;
	}

	/**
	 * Returns true when MediaUploader reports a true status for every tag; with no tags, it
	 * returns true.
	 */
	private boolean allPhotosUploaded() {

		ArrayList<String> keys = item.getTags();
		boolean allUploaded = true;

		for (int i = 0; i < keys.size(); i++) {
			if (!(Boolean) MediaUploader.getInstance().getDocStatus().get(keys.get(i))) {
				allUploaded = false;
				break;
			}
		}

		AdminLog.logInfo("Uploading photos count: " + keys.size());
		AdminLog.logInfo("Ready: " + (allUploaded ? "READY" : "NOT READY"));

		return allUploaded;
	}

	/**
	 * When offline, it only shows a toast. With a flag other than 1, or when validation fails, the
	 * activity stays open.
	 */
	private void submit() {

		if (!NetworkStateReceiver.connected) {
			Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.check_your_network_connection),
					Toast.LENGTH_SHORT).show();
			return;
		}

		CommonUtils.hideKeyboardForActivity(App.getCurrentActivity());

		if (flag == 1) {

			AdminLog.logInfo("Flag standalone");

			if (validateFields()) {

				params = new RequestParams();
				params.put("owner_id", ownerId);
				if (mode == 1) {
					params.put("item_id", item.getId());
				}
				params.put("name", item.getItemTitle());
				params.put("description", item.getDescription());

				// validateFields has already ensured the category is non-null.
				params.put("category_id", item.getCategory().getId());
				params.put("price", item.getPrice());

				if (mode == 2) {
					// Position 0 is "not selected", so only positions from 1 up add a
					// collection_id.
					int pos = collectionSpinner.getSelectedItemPosition();
					if (pos > 0 && albums != null) {
						MarketAlbum album = (MarketAlbum) albums.getItems().get(pos - 1);
						params.put("collection_id", album.getAlbumId());
					}
				}

				// Edit mode appends the item's own currency name directly to the price; create
				// mode adds a space and then currencySuffix.
				if (mode == 1) {
					item.getPriceText();
					item.setPriceText(item.getPrice() + item.getCurrencyName());
				} else {
					item.setPriceText(item.getPrice() + " " + currencySuffix);
				}

				if (allPhotosUploaded()) {
					sendRequest(item, params, mode, getEditKey(), requestCallback);
				} else {
					Toast.makeText(App.getInstance(), mode == 1 ? R.string.item_soon_will_be_edited :
							R.string.item_soon_will_be_created, Toast.LENGTH_SHORT).show();
				}

				// The activity closes whether the request was sent now or deferred; the callbacks
				// that follow use the application context for their toasts.
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();

			}
		}
	}

    private void loadGroupInfo() {

        RequestParams params = new RequestParams();
        // VK community owner ids are negative, so negating ownerId gives the group id, for example
        // -123 becomes 123.
        params.put("group_id", -ownerId);
        params.put("fields", "market");

        VkApi.groupsApi().getById(params).execute(new ApiCallback() {
            @Override
            public void onResult(ApiResponse apiResponse) {

                ItemList groups = ItemList.fromHolder(apiResponse);
                if (groups.getItems().size() > 0) {
                    Group group = (Group)groups.getItems().get(0);
                    if (group.getMarket() != null) {
                        currencySuffix = group.getMarket().getCurrencyText();
                    }
                }
            }
        });
    }

	/**
	 * If a request under "market_items_categories" is already running, this callback joins it;
	 * otherwise a new request for up to 1000 categories starts. The result is cached for every
	 * owner.
	 */
	private void loadCategories() {

		ApiCallback2 apiCallback = new ApiCallback2() {
			@Override
			public void onStart() {

			}

			@Override
			public void onResult(ApiResponse apiResponse) {

				categories = ItemList.fromHolder(apiResponse);
				ItemCache.getInstance().getItemCache().put("market_items_categories", categories);
				populateCategories();
			}

			@Override
			public void onApiFailure(ApiError error) {
			}

			@Override
			public void onNetworkFailure(CaptchaDialog captchaDialog) {

			}
		};

		if (VkApi.getRequest("market_items_categories") == null) {
			RequestParams params = new RequestParams();
			params.put("count", 1000);

			VkApi.marketApi().getCategories(params).execute("market_items_categories", apiCallback);
		} else {
			VkApi.getRequest("market_items_categories").addCallback(apiCallback);
		}
	}

	/**
	 * Joins a running "get_market_collections" request if one exists, otherwise asks for up to 100
	 * albums of ownerId; the result is cached under the per-owner key.
	 */
	private void loadAlbums() {
		RequestParams params = new RequestParams();
		params.put("owner_id", ownerId);
		params.put("count", 100);

		ApiCallback apiCallback = new ApiCallback() {
			@Override
			public void onResult(ApiResponse apiResponse) {

				albums = ItemList.fromHolder(apiResponse);
				ItemCache.getInstance().getItemCache().put("market_albums_list_" + String.valueOf(ownerId), albums);
				populateAlbums();
			}
		};

		ApiRequest request = VkApi.getRequest("get_market_collections");
		if (request == null) {
			VkApi.marketApi().getAlbums(params).execute("get_market_collections", apiCallback);
		} else {
			request.addCallback(apiCallback);
		}
	}

	private void pickImage() {
        // Request code 0 sends results to the ordinary-photo branch of the picker callback; 13 is
        // the permission code that onRequestPermissionsResult maps back here.
        imagePicker.startImagePicker(true, 0, 13);
	}

	private void pickMainPhoto() {

		// When a main photo is shown, a confirmation removes photo 0 and resets photoView;
		// otherwise the picker opens with code 494 and permission code 12.
		if (item.isShown()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.are_you_sure));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (item.getPhotos().getItems().size() > 0) {
						item.getPhotos().getItems().remove(0);
					}
					item.setShown(false);
					photoView.setText(getString(R.string.pick_main_photo));
					photoView.getImageView().setImageDrawable(null);
					rebuildPhotos();
					refreshPhotos();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();

		} else {
            imagePicker.startImagePicker(false, 494, 12);
		}

	}

	/**
	 * When a main photo is shown, index 0 is drawn in photoView, so tiles start at index 1. If
	 * photoView is null, every photo becomes a tile.
	 */
	private void rebuildPhotos() {

		photosLayout.removeAllViews();

		int k = 0;
		if (photoView != null) {
			photosLayout.addView(photoView);
			k = 0;
			if (item.isShown()) {
				k = 1;
			}
		}

		if (item.getPhotos() != null) {
			for (int i = k; i < item.getPhotos().getItems().size(); i++) {
				addPhotoView((Photo) item.getPhotos().getItems().get(i));
			}
		}
	}

	/**
	 * Drops the cached draft on close, so the next open starts again from the arguments.
	 */
	@Override
	public boolean onCloseRequested() {
		ItemCache.getInstance().getItemCache().remove(getEditKey());
		return true;
	}

	/**
	 * For example, ownerId -5, itemId 0, flag 1 and mode 2 give "edit_market_item_-5_0_1_2". The
	 * same key names the API request in sendRequest.
	 */
	public String getEditKey() {
		return "edit_market_item_" + String.valueOf(ownerId) + "_" + String.valueOf(itemId)
				+ "_" + String.valueOf(flag) + "_" + String.valueOf(mode);
	}

	/**
	 * Does nothing while a request under editKey is still known to VkApi, so a send from submit()
	 * and one from the listener do not both start. For photo ids [10, 20, 30], main_photo_id is 10
	 * and photo_ids is "20,30". Create mode goes through executeApi().createMarketItem, edit mode
	 * through marketApi().edit.
	 */
	private static void sendRequest(MarketItem item, RequestParams params, int mode, String editKey, ApiCallback2 requestCallback) {

		AdminLog.logInfo("Run request");

		if (VkApi.getRequest(editKey) == null) {

			AdminLog.logInfo("Running");
			ArrayList<Attachment> photos = item.getPhotos().getItems();
			params.put("main_photo_id", ((Photo) photos.get(0)).getId());

			if (photos.size() > 1) {
				String photosId = "";

				for (int i = 1; i < photos.size(); i++) {
					Photo photo = (Photo) photos.get(i);
					// Photos with id 0 are left out of photo_ids.
					if (photo.getId() != 0) {
						photosId += String.valueOf(photo.getId());
						if (i != photos.size() - 1) {
							photosId += (",");
						}
					}
				}

				params.put("photo_ids", photosId);
			}

			ApiRequest request =
					(mode == 2 ?
							VkApi.executeApi().createMarketItem(params) :
							VkApi.marketApi().edit(params));
			request.execute(editKey, requestCallback);

		}
	}

	/**
	 * Only the bounds are decoded. Each side must be at least 400 and the sides must sum to at
	 * most 14000, so 4000x3000 passes (7000) and 300x800 fails. An unreadable file reports -1 for
	 * its size and fails.
	 */
	private boolean isPhotoSizeValid(String path) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int width = options.outWidth;
		int height = options.outHeight;

		return width >= 400 && height >= 400 && width + height <= 14000;
	}

	/**
	 * A null value counts as unique; otherwise any photo whose local path equals the given string
	 * makes this false.
	 */
	private boolean isPhotoUnique(String path) {

		if (path == null)
			return true;

		ArrayList<Attachment> photos = item.getPhotos().getItems();
		for (Attachment _p : photos) {
			if (_p instanceof Photo) {
				Photo photo = (Photo) _p;
				if (photo.getLocalPath() != null) {
					if (photo.getLocalPath().equals(path)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Tapping the tile asks before removing that photo.
	 */
	private void addPhotoView(final Photo photo) {
		final AttachmentItemView itemView = new AttachmentItemView(getActivity(), item);
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmRemovePhoto(photo, itemView);
			}
		});
		photosLayout.addView(itemView);

		if (photo.getLocalPath() != null && photo.getLocalPath().length() != 0 && !photo.getLocalPath().startsWith("http")) {
			itemView.getImageView().setImageBitmap(CommonUtils.decodeSampledBitmap(photo.getLocalPath(), 200, 200));
		} else {
			Picasso.get().load(photo.getPhotoUrl()).into(itemView.getImageView());
		}
	}

	/**
	 * A confirmed removal takes the photo out of item and its tile out of the layout;
	 * refreshPhotos then shows the pick button again if the count is under the limit.
	 */
	private void confirmRemovePhoto(final Photo photo, final AttachmentItemView photoView) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.are_you_sure));
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				item.getPhotos().getItems().remove(photo);
				photosLayout.removeView(photoView);
				refreshPhotos();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();

	}
}
