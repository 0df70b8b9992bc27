/*
 * Shows one owner's audio list on a single tabbed page, loading it from the API or from ItemCache.
 * The key returned by captureScrollStates ("audios_" plus ownerId) names both the cached list and
 * the running request. Reopening the same owner therefore reuses whichever of the two exists.
 * setupContent reads the owner from the arguments and either shows the cached list or calls
 * showEmptyMessage, which fetches it. onCloseRequested drops both the cached list and the request
 * under that key.
 */
package com.vk.admin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.adapters.AudioListAdapter;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;

public class AudiosFragment extends TabbedListFragment {
	private RecyclerView recyclerView;
	private ItemList audioList;
	private long ownerId;

	@Override
	public void onLoadingChanged(boolean loading) {

	}

	private void showEmptyMessage() {
		// On success the callback caches the parsed list under the key and rebuilds the page. On
		// either failure it only refreshes the empty views and ends the loading state.
		ApiCallback2 callback = new ApiCallback2() {

			@Override
			public void onResult(ApiResponse response) {
				String key = captureScrollStates();

				audioList = ItemList.fromResponse(response);

				ItemCache.getInstance().getItemCache().put(key, audioList);

				showAudioList();

				setLoading(false);
			}

			@Override
			public void onStart() {
				setLoading(true);
				hideEmptyViews();
			}

			@Override
			public void onNetworkFailure(CaptchaDialog captchaResponse) {
				refreshEmptyViews();
				setLoading(false);
			}

			@Override
			public void onApiFailure(com.vk.admin.api.error.ApiError response) {
				refreshEmptyViews();
				setLoading(false);
			}
		};

		// For example, ownerId -42 gives the key "audios_-42".
		String requestKey = captureScrollStates();
		// Reuse a request that is still running for the same key
		ApiRequest request = VkApi.getRequest(requestKey);

		// Attaching to a running request avoids a second identical fetch when the fragment is
		// rebuilt while loading.
		if (request != null) {
			request.addCallback(callback);
		} else {
			RequestParams params = new RequestParams();

			params.put("owner_id", ownerId);
			// At most 500 audios are requested in one call, and no offset is sent.
			params.put("count", 500);

			VkApi.audioApi()
					.getAudios(params)
					.execute(requestKey, callback);
		}
	}

	private void showAudioList() {
		// Pages are cleared first, so a new result replaces the single "all" page instead of
		// adding another.
		clearPages();

		recyclerView = addPage("all");

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(new AudioListAdapter(getActivity(), audioList.getItems()));

		refreshPages();

		updateEmptyViews();
	}

	@Override
	public boolean onCloseRequested() {
		// Returning true lets the close go ahead once the cached list and any running request for
		// this owner are dropped.
		ItemCache.getInstance().getItemCache().remove(captureScrollStates());
		VkApi.cancelRequest(captureScrollStates());

		return true;
	}

	@Override
	protected void loadPage(int page) {
		// Every page index triggers the same full reload.
		showEmptyMessage();
	}

	public String captureScrollStates() {
		return "audios_" + ownerId;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The search item opens the search view but is still passed on to the superclass.
		if (item.getItemId() == R.id.search) searchView.show();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Redraws the existing rows on return; a fragment with no loaded list has no adapter and
		// skips this.
		if (recyclerView != null && recyclerView.getAdapter() != null)
			recyclerView.getAdapter().notifyDataSetChanged();
	}

	@Override
	protected void setupContent(View frameView, LayoutInflater inflater, Bundle savedInstance) {
		// Without arguments ownerId stays 0 and nothing is loaded, though the title and search
		// view are still set up.
		if (getArguments() != null) {
			ownerId = getArguments().getLong("owner_id");

			String key = captureScrollStates();

			if (ItemCache.getInstance().getItemCache().containsKey(key)) {
				audioList = (ItemList) ItemCache.getInstance().getItemCache().get(key);

				showAudioList();
			} else showEmptyMessage();
		}

		toolbar.setTitle(getString(R.string.audios));

		((BaseActivity) getActivity()).setSearchView(searchView);
	}
}
