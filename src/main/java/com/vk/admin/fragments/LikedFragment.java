/*
 * Shows who liked an item, and who shared it, on up to two tabbed pages built from one FriendsInfo
 * result. setupContent reads owner, item and type from the arguments. It then either shows the
 * list cached under the key from captureScrollStates or calls showEmptyMessage to request the
 * likes list. The first result is cached, and later results are appended to the lists already
 * held. showLists creates each page at most once and refreshes the tabs.
 */
package com.vk.admin.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.admin.R;
import com.vk.admin.adapters.UserGroupListAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.ads.details.FriendsInfo;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;

public class LikedFragment extends TabbedListFragment {
	private long ownerId, itemId;
	private String type;
	private FriendsInfo likedItems;
	private int offset = 0;
	private RecyclerView likedRecycler, sharedRecycler;

	private void showEmptyMessage() {
		RequestParams params = new RequestParams();

		params.put("owner_id", ownerId);
		params.put("item_id", itemId);
		params.put("type", type);
		// offset is sent as it stands; it starts at 0, so a fresh fragment asks for the list from
		// the beginning.
		params.put("offset", offset);

		VkApi.executeApi()
				.getLikesList(params)
				.execute(new ApiCallback2() {
					@Override
					public void onResult(ApiResponse response) {
						FriendsInfo temp = FriendsInfo.fromWrapper(response);

						String key = captureScrollStates();

						// Append to the already loaded lists, or cache the first result
						if (likedItems != null) {
							likedItems.getAllItems().addAll(temp.getAllItems());
							likedItems.getCopies().addAll(temp.getCopies());
						} else {
							likedItems = temp;

							ItemCache.getInstance().getItemCache().put(key, likedItems);
						}

						progressBar.setVisibility(View.GONE);

						showLists();
					}

					@Override
					public void onStart() {
						// The progress bar appears only for the first load, when nothing is shown
						// yet.
						if (likedItems == null) progressBar.setVisibility(View.VISIBLE);

						hideEmptyViews();
					}

					@Override
					public void onNetworkFailure(CaptchaDialog captchaResponse) {
						// Both failures hide the progress bar and refresh the empty views, leaving
						// likedItems as it was.
						progressBar.setVisibility(View.GONE);
						refreshEmptyViews();
					}

					@Override
					public void onApiFailure(com.vk.admin.api.error.ApiError response) {
						progressBar.setVisibility(View.GONE);
						refreshEmptyViews();
					}
				});
	}

	private void showLists() {
		// The null checks make repeated calls harmless. Each page is added once, and the shared
		// page appears only after some copies exist.
		if (likedRecycler == null) {
			likedRecycler = addPage(getString(R.string.liked));

			likedRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

			UserGroupListAdapter adapter = new UserGroupListAdapter(getActivity(), likedItems.getAllItems());
			adapter.setOverflowVisible(false);

			likedRecycler.setAdapter(adapter);
		}

		if (likedItems.getCopies().size() > 0 && sharedRecycler == null) {
			sharedRecycler = addPage(getString(R.string.shared));

			sharedRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

			UserGroupListAdapter adapter = new UserGroupListAdapter(getActivity(), likedItems.getCopies());
			adapter.setOverflowVisible(false);

			sharedRecycler.setAdapter(adapter);
		}

		// Tabs are refreshed on every call, even when no page was added.
		refreshPages();
	}

	@Override
	public void onLoadingChanged(boolean loading) {

	}

	public String captureScrollStates() {
		// For example, type "post", owner -1 and item 5 give "liked_post_-1_5"; a missing type is
		// joined in as "null".
		return "liked_" + type + "_" + ownerId + "_" + itemId;
	}

	@Override
	public boolean onCloseRequested() {
		// Only the cached result is dropped; a request that is still running is not cancelled
		// here.
		ItemCache.getInstance().getItemCache().remove(captureScrollStates());
		return true;
	}

	/**
	 * Switching pages loads nothing; data arrives only through showEmptyMessage.
	 */
	@Override
	protected void loadPage(int page) {

	}

	@Override
	protected void setupContent(View frameView, LayoutInflater inflater, Bundle savedInstance) {
		// Without arguments nothing is loaded and only the title is set.
		if (getArguments() != null) {
			ownerId = getArguments().getLong("owner_id");
			itemId = getArguments().getLong("item_id");
			type = getArguments().getString("type");

			String list_id = captureScrollStates();

			if (ItemCache.getInstance().getItemCache().containsKey(list_id)) {
				likedItems = (FriendsInfo) ItemCache.getInstance().getItemCache().get(list_id);

				showLists();
			} else showEmptyMessage();
		}

		toolbar.setTitle(getString(R.string.liked));
	}
}
