/*
 * Pages through a group's deactivated members, sorts them into banned and deleted id lists, and
 * passes the chosen ids to DeactivatedUsersRemoverService. start registers the loader in a static
 * map keyed by group and fetches pages 300 ms apart until the offset reaches the total count. A
 * background thread then sorts the profiles and signals a Handler, which reports completion and
 * calls reset. removeDeactivated reuses the sorted lists, or sorts first if they are missing. A
 * failed request drops the loader from the map, so a later getForGroup builds a fresh one.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.UserProfile;
import com.vk.admin.ads.details.BannedUsersResponse;
import com.vk.admin.services.DeactivatedUsersRemoverService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DeactivatedUsersLoader {
	public interface LoaderListener {
		void onComplete();
		void onProgress(int progress);
		void onPrepare();
	}

	private BannedUsersResponse users;
	private LoaderListener listener;
	private boolean loading = false;
	private int progress = 0;

	private ArrayList<Long> bannedUserIds;
	private ArrayList<Long> deletedUserIds;
	private int bannedCount = 0;
	private int deletedCount = 0;
	private long groupId;

	/**
	 * Loaders per group id. Only start adds entries, so getForGroup returns a cached loader only
	 * after start has run for that group.
	 */
	private static Map<Long, DeactivatedUsersLoader> loaders = new HashMap<>();

	public BannedUsersResponse getUsers() {
		return users;
	}

	public int getProgress() {
		return progress;
	}

	public boolean isLoading() {
		return loading;
	}

	public void detachListener() {
		listener = null;
	}

	public void reset() {
		loading = false;
		listener = null;
	}

	public int getDeletedCount() {
		return deletedCount;
	}

	/**
	 * With clear set to true the cached loader is dropped first. A newly built loader is not
	 * stored here until its start runs.
	 */
	public static DeactivatedUsersLoader getForGroup(long groupId, boolean clear) {
		if(clear) {
			loaders.remove(groupId);
		}
		if(loaders.containsKey(groupId)) {
			return loaders.get(groupId);
		}
		return new DeactivatedUsersLoader(groupId);
	}

	public DeactivatedUsersLoader(long gid) {
		users = new BannedUsersResponse();
		groupId = gid;
	}

	private void loadNextPage() {
		RequestParams params = new RequestParams();
		params.put("group_id", groupId);
		// The offset is read from the accumulated users response on every request.
		params.put("offset", users.getOffset());
		VkApi.executeApi().getDeactivatedMembers(params).execute(new ApiCallback2() {
			@Override
			public void onResult(ApiResponse apiResponse) {
				BannedUsersResponse loadedPage = BannedUsersResponse.fromContext(apiResponse);
				users.merge(loadedPage, false);
				// Percent loaded, e.g. offset 500 of 2000 gives 25. A total count of zero counts
				// as fully loaded.
				progress = users.getTotalCount() > 0 ? users.getOffset() * 100 / users.getTotalCount() : 100;
				if(listener != null) {
					listener.onPrepare();
					listener.onProgress(progress);
				}
				// loading is checked before the next page is scheduled, so a reset between pages
				// ends the chain.
				if(loading && users.getOffset() < users.getTotalCount()) {
					AdminLog.logInfo("Deactivated users loader: getting part");
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							loadNextPage();
						}
					}, 300);
				} else if(loading) {
					// Handler() binds to the looper of the thread running onResult, so onComplete
					// and reset run there once the sorting thread sends its message.
					Handler handler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							if(listener != null) {
								listener.onComplete();
							}
							reset();
							return true;
						}
					});
					collectBannedAndDeleted(handler);

				}
			}

			@Override
			public void onApiFailure(ApiError error) {
				if(listener != null) {
					listener.onComplete();
				}
				reset();
				loaders.remove(groupId);
			}

			@Override
			public void onNetworkFailure(CaptchaDialog captchaDialog) {
				if(listener != null) {
					listener.onComplete();
				}
				reset();
				loaders.remove(groupId);
			}

			@Override
			public void onStart() {

			}
		});
	}

	public int getBannedCount() {
		return bannedCount;
	}

	/**
	 * onProgress(-1) is sent before sorting, set apart from the 0 to 100 percent values used while
	 * paging.
	 */
	private void collectBannedAndDeleted(final Handler handler) {
		if(listener != null) {
			listener.onProgress(-1);
		}
		// Sorting runs on a new thread. The lists are replaced and the counters incremented there,
		// and are read after the handler message arrives.
		new Thread(new Runnable() {
			@Override
			public void run() {
				bannedUserIds = new ArrayList<Long>();
				deletedUserIds = new ArrayList<Long>();
				// Items that are not UserProfile throw a ClassCastException, which is logged so
				// the loop continues. Profiles whose status is neither banned nor deleted are
				// skipped.
				for(Object user: users.getBannedUsers().getItems()) {
					try {
						UserProfile profile = (UserProfile) user;
						if (profile.getDeactivated() != null) {
							if (profile.getDeactivated().equals("banned")) {
								bannedUserIds.add(profile.getId());
								bannedCount++;
							} else if (profile.getDeactivated().equals("deleted")) {
								deletedUserIds.add(profile.getId());
								deletedCount++;
							}
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Needs both sorted lists. If either is null, it sorts first and then calls itself again from
	 * the handler, by which time the lists exist.
	 */
	public void removeDeactivated(final Context context, final boolean removeBanned) {
		if(deletedUserIds != null && bannedUserIds != null) {
			if(removeBanned) {
				// Banned ids are appended to the deleted list, so a single array carries both
				// kinds.
				deletedUserIds.addAll(bannedUserIds);
			}
			long[] users = new long[deletedUserIds.size()];
			for(int i = 0; i < deletedUserIds.size(); i++) {
				users[i] = deletedUserIds.get(i);
			}
			DeactivatedUsersRemoverService.start(context, groupId, users);
			// After the ids are handed to the service, the loader leaves the map and both lists
			// are emptied but stay non-null.
			loaders.remove(groupId);
			deletedUserIds.clear();
			bannedUserIds.clear();
		} else {
			Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					removeDeactivated(context, removeBanned);
					return true;
				}
			});
			collectBannedAndDeleted(handler);
		}
	}

	/**
	 * Clears earlier sort results and counts on every call. A fetch starts only when no loader is
	 * cached for the group or force is set; otherwise the listener just gets onPrepare.
	 */
	public void start(LoaderListener listener, boolean force) {
		this.listener = listener;
		bannedUserIds = null;
		deletedUserIds = null;
		deletedCount = 0;
		bannedCount = 0;
		if(!loaders.containsKey(groupId) || force) {
			loading = true;
			// The loader is registered before the first request, so getForGroup finds it while
			// pages are still loading.
			loaders.put(groupId, this);
			loadNextPage();
		} else if(listener != null) {
			listener.onPrepare();
		}
	}
}
