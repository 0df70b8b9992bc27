/*
 * Shows the message dialogs of one owner (a negative ownerId is a community, positive a user) as
 * pager tabs, one RecyclerView per tab, where the tab index doubles as the dialogs mode. Data
 * comes from ItemCache on entry and from MessagesLoaderHelper requests, whose callbacks are posted
 * to the main thread before the shared dialogsData and dialogsUserGroups are changed. Three local
 * broadcast receivers, registered in setupContent and unregistered in onDestroy, patch the list,
 * the toolbar title and the empty state as the long-poll service reports changes. A two-step
 * WebSearchHelper search swaps in a temporary adapter, and the page adapter is rebound when search
 * closes. The fragment can also run as a chooser that returns the picked dialog to the calling
 * activity.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.activities.SearchActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.adapters.DialogsAdapter;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Dialog;
import com.vk.admin.model.Message2;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.ads.details.ProfileList;
import com.vk.admin.ads.details.SearchDialogsResponse;
import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.DialogActions;
import com.vk.admin.utils.ErweitertLinearLayoutManager;
import com.vk.admin.utils.LongPollService2;
import com.vk.admin.utils.MessagesLoaderHelper;
import com.vk.admin.utils.NetworkStateReceiver;
import com.vk.admin.utils.RecyclerPaging;
import com.vk.admin.utils.WebSearchHelper;
import com.vk.admin.utils.db.DialogsDbHelper;
import com.vk.admin.utils.notifications.PushSettingsChecker;
import com.vk.admin.views.SearchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DialogsListFragment extends TabbedListFragment {
	/**
	 * Items of the currently selected tab; refilled from the cache on tab switch and merged into
	 * by loadDialogs and loadMoreDialogs. Paging stops once its item count reaches its total.
	 */
	private ItemList dialogsData;
	private long ownerId;

	private DialogsAdapter dialogsAdapter;
	private RecyclerView recyclerView;

	/**
	 * Static, so the selected tab of each owner outlives this fragment instance and is shared by
	 * all of them; read through getDialogsMode and emptied by clearModeCache.
	 */
	private static Map<Long, Integer> dialogsModeByOwner = new HashMap<>();
	/**
	 * Profiles matching dialogsData, cached under the same key with the "ug" suffix.
	 */
	private ProfileList dialogsUserGroups;

	private RecyclerView.OnScrollListener scrollListener;
	private WebSearchHelper searchHelper;
	MenuItem searchMenuItem;
	private MenuItem disableMenuItem;
	private TextView titleView;
	/**
	 * Horizontal pager offset of the last onPageScrolled call; 0 means the pager is settled on a
	 * page.
	 */
	float pageOffset = 0;
	/**
	 * Set when dialogs arrive while the pager is mid-swipe, so the next settled onPageScrolled
	 * redraws the list even on the same tab.
	 */
	boolean pendingRefresh = false;

	private boolean chooseMode = false;

	/**
	 * Static lists filled by startDialogsChooser before the chooser activity starts, and nulled in
	 * onCloseRequested when the fragment was opened with "choose".
	 */
	public static ArrayList<Attachment> chosenDialogsBackup;
	public static ArrayList<Attachment> chosenDialogs;

	/**
	 * Replaces the list with a notice and an enable button; the button undoes the disable and
	 * reopens fragment 62 so the whole screen is rebuilt with messages on.
	 */
	private void showMessagesDisabledNotice() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		((BaseActivity) activity).setToolbarVisible(false);
		showEmptyState(getString(R.string.messages_temp_disabled), v -> {
			Answers.getInstance().logCustom(new CustomEvent("Messages enabled").putCustomAttribute("Type", "Enable"));

			// The owner is taken out of the in-memory disabled set before it is saved, then push
			// is turned back on for the negated ownerId.
			LongPollService2.disabledMessages.remove(ownerId);
			LongPollService2.saveDisabledMessages(ownerId);
			PushSettingsChecker.setMessagePushEnabled(-ownerId, true);

			FragmentActivity activity1 = getActivity();
			if (activity1 != null) {
				if (activity1 instanceof MainActivity) {
					((MainActivity) activity1).showFragment(62, true);
				} else if (activity1 instanceof WrapperActivity) {
					((WrapperActivity) activity1).openFragment(62);
				}
			}
			// The disable item is shown again because showEmptyState hid it through hideMenuItems.
			if (disableMenuItem != null) {
				disableMenuItem.setVisible(true);
			}
		});
	}

	private void onCountersUpdated() {
	}

	/**
	 * Sets up search, the pager listener, the tabs and the cached list, in this order: ownerId
	 * must be known before the tabs are added, since only communities (ownerId < 0) get the three
	 * extra tabs, and the current tab must be set before restoreDialogsState builds the cache key
	 * from it.
	 */
	@Override
	protected void setupContent(View view, LayoutInflater inflater, Bundle savedInstanceState) {
		searchView.resetMargins();
		searchView.setMode(2);
		searchView.setDuplicateText(true);
		searchView.setGlobalSearchButtonVisible(false);
		searchView.setDontDisplayShadow(true);
		searchView.setIconsMultiplier(1);
		searchView.setHint(getString(R.string.search));
		searchView.setCanCollapseOnBackPress(true);

		// The search view's menu button only closes the search.
		searchView.getMenuButton().setOnClickListener(view1 -> {
			searchView.hide();
		});

		searchView.addListener(new SearchView.SearchViewAnimationListener() {
			@Override
			public void onOpen() {
				// While search is open, results are kept so they are not replaced by the page
				// list.
				if (searchHelper != null) {
					searchHelper.setKeepResults(true);
				}
				viewPager.setSwipable(false);
			}

			@Override
			public void onClose() {
				if (searchHelper != null) {
					// After 300 ms the search results are dropped and the page adapter is bound
					// again, which puts the normal list back under the closed search view.
					new Handler().postDelayed(() -> {
						searchHelper.setKeepResults(false);
						searchHelper.bindAdapter(recyclerView, dialogsAdapter);

						updateEmptyState();
					}, 300);
				}
			}

			@Override
			public void onShowStart() {

			}

			@Override
			public void onHideStart() {
				updateEmptyState();
				// Tab swiping is blocked in onOpen and allowed again here, so the pager cannot
				// change tab while search results occupy the list.
				viewPager.setSwipable(true);
				hideEmptyViews();
			}

			@Override
			public void onQuerySubmit(String query) {
				searchDialogs(query);
			}

			@Override
			public void onTextChanged2(CharSequence newText) {
				// Each text change starts a search; searchDialogs ignores an empty query.
				searchDialogs(newText.toString());
			}
		});

		((BaseActivity) getActivity()).setSearchView(searchView);

		View toolbarView = CommonUtils.createToolbarView(getActivity(), toolbar, null);
		titleView = (TextView) toolbarView.findViewById(R.id.title);

		// Tab switching is handled in onPageScrolled, not onPageSelected, so that the swap only
		// happens once the pager has fully settled.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				pageOffset = positionOffset;

				int mode = getDialogsMode(ownerId);
				// Runs only when settled on a tab different from the stored mode, or when a
				// refresh was deferred during a swipe; intermediate scroll frames with a nonzero
				// offset do nothing.
				if (positionOffset == 0 && (position != mode || pendingRefresh)) {
					if (recyclerView == null) {
						return;
					}
					progressBar.setVisibility(View.GONE);

					if (scrollListener != null) {
						// The paging listener belongs to the old tab's RecyclerView and is moved
						// to the new one by refreshScrollListener below.
						recyclerView.removeOnScrollListener(scrollListener);
					}

					onScreenShown();
					// The new tab becomes this owner's mode before the cache key is built, so the
					// lookup below reads the new tab's data; for ownerId -5 and position 2 the key
					// is "dialogs_2-5".
					dialogsModeByOwner.put(ownerId, position);

					// When online the list is dimmed to 0.2 until showDialogsList fades it back to
					// full alpha after loading; offline it stays fully visible since no load will
					// follow.
					recyclerView.setAlpha(!NetworkStateReceiver.connected ? 1 : .2f);

					RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
					// Scrolling stays off until showDialogsList turns it back on after data
					// arrives.
					if (lm instanceof ErweitertLinearLayoutManager) {
						((ErweitertLinearLayoutManager) lm).setScrollEnabled(false);
					}

					dialogsData = (ItemList) ItemCache.getInstance().getItemCache().get("dialogs_" + getDialogsMode(ownerId) + ownerId);

					recyclerView = getRecyclerView(position);
					if (recyclerView != null) {
						dialogsAdapter = (DialogsAdapter) recyclerView.getAdapter();
					}
					refreshScrollListener();

					// Pending dialog requests of the previous tab are cancelled and the
					// in-progress mark for this token is cleared, so the new tab's request is not
					// blocked or overwritten by the old one.
					VkApi.cancelRequestsWithPrefix("get_dialogs_");
					MessagesLoaderHelper.dialogsInProgress.remove(AccountManager.getAccessToken());

					if (NetworkStateReceiver.connected) {
						// With no cached items or no adapter yet, a load with the page loading
						// indicator runs; otherwise the cached list stays and the page progress is
						// shown while fresh data is fetched.
						if (dialogsData == null || recyclerView != null && recyclerView.getAdapter() == null) {
							loadDialogs(false, 30);
						} else {
							hideEmptyViews();
							showPageProgress(position);

							// cacheOnly true only makes this load's listener skip setPageLoading;
							// the request itself is the same.
							loadDialogs(true, 30);
						}
					} else {
						hideEmptyViews();
					}

					// The chosen tab is also saved in preferences and the settings reloaded.
					PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("dialogs_mode_" + ownerId, getDialogsMode(ownerId)).apply();
					AppSettings.loadSettings();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageSelected(int position) {

			}
		});

		// Without arguments or an "owner_id" entry, the owner is the current community, negated.
		if (getArguments() == null) {
			ownerId = -AccountManager.getCurrentGroupId();
		} else {
			if (getArguments().containsKey("owner_id")) {
				ownerId = getArguments().getLong("owner_id");
			} else {
				ownerId = -AccountManager.getCurrentGroupId();
			}
			chooseMode = getArguments().getBoolean("choose", false);
		}

		addDialogsTab(getString(R.string.all_dialogs));
		// Only community owners get the menu and the unread, important and unanswered tabs, so for
		// a user owner only mode 0 exists.
		if (ownerId < 0) {
			Menu menu = inflateToolbarMenu(R.menu.fragment_dialogs);

			searchMenuItem = menu.findItem(R.id.search);
			MenuItem spyMenuItem = menu.findItem(R.id.unread);
			// The unread menu item reflects the spy mode setting, toggled in
			// onOptionsItemSelected.
			spyMenuItem.setChecked(AppSettings.isSpyMode());

			disableMenuItem = menu.findItem(R.id.disable);

			addDialogsTab(getString(R.string.unreadMessages));
			addDialogsTab(getString(R.string.important));

			addDialogsTab(getString(R.string.unanswered));
		} else {
			toolbarView.findViewById(R.id.subtitle).setVisibility(View.GONE);
			toolbarView.findViewById(R.id.avatar_layout).setVisibility(View.GONE);
		}
		refreshPages();

		// Both the RecyclerView and the pager start on this owner's stored mode, 0 if none was
		// stored.
		recyclerView = getRecyclerView(getDialogsMode(ownerId));
		viewPager.setCurrentItem(getDialogsMode(ownerId));
		restoreDialogsState();

		// Search state has two modes: mode 1 receives the message search result, mode 2 the
		// profiles requested for it.
		searchHelper = new WebSearchHelper("dialogs_search", new WebSearchHelper.SearchListener() {
			ArrayList<Long> userIds = new ArrayList<>();
			ArrayList<Long> groupIds = new ArrayList<>();
			ArrayList<Attachment> foundItems;

			SearchDialogsResponse searchResponse;

			@Override
			public void onResult(Attachment result, int mode) {
				// Paging is detached while search results are in the list; onReset attaches it
				// again.
				if (scrollListener != null) {
					recyclerView.removeOnScrollListener(scrollListener);
				}

				if (mode == 1) {
					if (!(result instanceof SearchDialogsResponse)) {
						return;
					}

					// The id lists are rebuilt on each search: the owner (as a positive group id
					// or a user id) and the current user are always included, then the ids each
					// found message mentions.
					userIds.clear();
					groupIds.clear();
					if (ownerId < 0) {
						groupIds.add(-ownerId);
					} else {
						userIds.add(ownerId);
					}
					userIds.add(AccountManager.getCurrentUser().getId());

					searchResponse = (SearchDialogsResponse) result;

					foundItems = new ArrayList<>();
					// Each found message is wrapped in a new Dialog, so the adapter can show
					// search hits like dialog rows.
					for (Object item : searchResponse.getMessages().getItems()) {
						Dialog dialog = new Dialog();
						Message2 message = (Message2) item;
						dialog.setMessage(message);

						foundItems.add(dialog);

						message.collectIds(userIds, groupIds);
					}

					RequestParams requestParams = new RequestParams();
					requestParams.put("users", CommonUtils.joinIds(userIds));
					requestParams.put("groups", CommonUtils.joinIds(groupIds));

					// second step: load the profiles of the found dialogs
					searchHelper.searchDelayed(VkApi.executeApi().getUsersAndGroups(requestParams), searchHelper.getLastQuery(), 2, 0);
				} else if (mode == 2) {
					// Profiles that arrive after the search view has closed are dropped, as are
					// profiles with no mode 1 results to attach them to.
					if (!searchView.isShowing()) {
						return;
					}
					if (!(result instanceof ProfileList) || foundItems == null) {
						return;
					}

					ProfileList profiles = (ProfileList) result;

					MessagesLoaderHelper.joinOwners(ownerId, foundItems, profiles, null);

					// Messages sent by the community get the current community as sender, since
					// joinOwners is not relied on for those.
					for (Dialog dialog : (ArrayList<Dialog>) (ArrayList) foundItems) {
						if (dialog.getMessage().isFromGroup()) {
							dialog.getMessage().setSender(AccountManager.getCurrentGroup());
						}
					}

					// A separate adapter holds the results, so the page adapter and dialogsData
					// are left untouched for when search closes.
					DialogsAdapter adapter = new DialogsAdapter(getActivity(), foundItems, ownerId);
					adapter.setEnabled(false);
					// Picking a result returns it to the caller when "choose_return" is set;
					// otherwise the conversation opens at the found message.
					adapter.setListener((item, position) -> {
						if (getArguments() != null) {
							getArguments().remove("choose");
							if (getArguments().getBoolean("choose_return")) {
								Intent intent = new Intent();
								Dialog dialog = (Dialog) item;
								if (dialog.getMessage().isChat()) {
									intent.putExtra("chat_id", dialog.getMessage().getChatId());
								} else {
									intent.putExtra("user_id", dialog.getMessage().getPeerId());
								}
								getActivity().setResult(Activity.RESULT_OK, intent);
								getActivity().finish();
								return;
							}
						}

						Dialog dialog = (Dialog) item;
						if (dialog.getMessage().isChat()) {
							Group group = AccountManager.getCurrentGroup();
							if (group != null) {
								// Chat dialogs are opened by peer id, the chat id plus 2000000000,
								// so chat 7 becomes 2000000007.
								ConversationFragment.startConversation(getActivity(), dialog.getMessage().getChatId() + 2000000000L, ownerId, false, dialog.getMessage().getId());
							}
						} else {
							ConversationFragment.openFromItem(getActivity(), item, ownerId, false, dialog.getMessage().getId());
						}
						if (chooseMode) {
							getActivity().finish();
						}
					});

					recyclerView.setNestedScrollingEnabled(true);
					recyclerView.setAdapter(adapter);

					hideEmptyViews();
				}
			}

			@Override
			public void onReset() {
				refreshScrollListener();
			}

			@Override
			public void onLoading(boolean loading, int mode) {
				if (getActivity() != null) {
					// The end of step 1 leaves the refreshing indicator on, because step 2 still
					// has to load; only step 2 finishing turns it off.
					if (mode == 1 && !loading) {
						return;
					}

					searchView.setIsRefreshing(loading);
				}
			}
		});
		searchHelper.restoreState(savedInstanceState);

		// The three receivers below are registered against the activity here and unregistered in
		// onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dialogsUpdateReceiver, new IntentFilter("com.vk.admin.broadcast.messages.updatedialogslist"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(longPollReceiver, new IntentFilter("com.vk.admin.broadcast.service"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(countersReceiver, new IntentFilter("com.vk.admin.broadcast.counters"));

		// The title starts from the current long-poll status for this owner.
		updateConnectionStatus(LongPollService2.getStatus(ownerId));

		CommonUtils.setOnlineIndicator(toolbar, -ownerId);

		// The community online dialog is shown while the "community_online_info" preference is
		// false or missing.
		if (!PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("community_online_info", false)) {
			CommonUtils.showCommunityOnlineDialog(getActivity());
		}
	}

	@Override
	public void onLoadingChanged(boolean scrollingUp) {

	}

	private Handler handler = new Handler();

	/**
	 * Applies one list change announced by the long-poll service; "moved_from" and "moved_to" say
	 * which notify call is made.
	 */
	private BroadcastReceiver dialogsUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// While search results are shown, updates are skipped, as the visible adapter does not
			// hold dialogsData.
			if (searchHelper != null && searchHelper.getMode() == 2) {
				return;
			}

			long owner = intent.getLongExtra("owner_id", 0);
			int posFrom = intent.getIntExtra("moved_from", -1);
			int posTo = intent.getIntExtra("moved_to", 0);

			AdminLog.logInfo("DialogsListFragment: Update dialogs list for " + owner);

			if (owner != ownerId) {
				return;
			}

			// With no adapter yet, the broadcast only means data is in the cache, so the list is
			// built from it.
			if (recyclerView == null || recyclerView.getAdapter() == null) {
				AdminLog.logInfo("Setting dialogs data");

				dialogsData = (ItemList) ItemCache.getInstance().getItemCache().get("dialogs_" + getDialogsMode(owner) + owner);
				dialogsUserGroups = (ProfileList) ItemCache.getInstance().getItemCache().get("dialogs_" + getDialogsMode(owner) + owner + "ug");

				showDialogsList();
				return;
			}

			try {
				((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

				// A "moved_to" of -2 means the dialogs were reloaded elsewhere and the whole list
				// is redrawn.
				if (posTo == -2) {
					recyclerView.getAdapter().notifyDataSetChanged();
					AdminLog.logInfo("DialogsListFragment: Update dialogs that have been loaded outside fragment for " + owner);
					return;
				}
				// Equal positions mean the dialog changed in place; this branch returns before
				// updateEmptyState.
				if (posFrom == posTo) {
					recyclerView.getAdapter().notifyItemChanged(posFrom);
					return;
				} else if (posTo == Integer.MAX_VALUE - 1) {
					// the dialog has been removed from the list
					recyclerView.getAdapter().notifyItemRemoved(posFrom);
				} else if (posFrom < 0) {
					int firstVisiblePosition = 0;
					int firstVisiblePositionOffset = 0;

					LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
					firstVisiblePosition = lm.findFirstCompletelyVisibleItemPosition();
					if (firstVisiblePosition >= 0) {
						View v = lm.findViewByPosition(firstVisiblePosition);
						firstVisiblePositionOffset = lm.getDecoratedTop(v) - lm.getTopDecorationHeight(v);
					}

					recyclerView.getAdapter().notifyItemInserted(toggleModeIndex(getDialogsMode(ownerId)));

					// If the list was scrolled to the very top, it is kept there so the new row
					// appears instead of scrolling off screen.
					if (firstVisiblePosition == 0) {
						lm.scrollToPositionWithOffset(firstVisiblePosition, firstVisiblePositionOffset);
					}
				} else {
					// A dialog moved to the top is redrawn at once; one moving from further down
					// is redrawn in place, then the whole list is refreshed after 200 ms with the
					// scroll position restored.
					if (posFrom == 0) {
						recyclerView.getAdapter().notifyItemChanged(0);
					} else {
						recyclerView.getAdapter().notifyItemChanged(posFrom);

						handler.postDelayed(() -> {
							// The delayed step checks the view again, as it may have been cleared
							// during the 200 ms.
							if (recyclerView == null) {
								return;
							}
							if (recyclerView.getAdapter() == null) {
								return;
							}

							LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();

							int firstVisiblePosition = lm.findFirstCompletelyVisibleItemPosition();
							int firstVisiblePositionOffset = 0;

							if (firstVisiblePosition >= 0) {
								View v = lm.findViewByPosition(firstVisiblePosition);
								firstVisiblePositionOffset = lm.getDecoratedTop(v) - lm.getTopDecorationHeight(v);
							}

							recyclerView.getAdapter().notifyDataSetChanged();
							if (firstVisiblePosition >= 0) {
								lm.scrollToPositionWithOffset(firstVisiblePosition, firstVisiblePositionOffset);
							}
						}, 200);
					}
				}

				updateEmptyState();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns false only when messages are disabled for this owner, after showing the disabled
	 * notice; setupAdapter uses that to skip building an adapter.
	 */
	private boolean updateEmptyState() {
		int connectionStatus = LongPollService2.getStatus(ownerId);

		// A nonzero long-poll status (1 connecting, 2 updating in updateConnectionStatus) returns
		// early without checking the disabled state.
		if (connectionStatus != 0) {
			if (recyclerView == null) {
				setLoading(true);
			}
			return true;
		} else {
			setLoading(false);
		}

		// When disabled, the tabs are cleared and swiping blocked, so the notice is the only
		// content.
		if (LongPollService2.disabledMessages.contains(ownerId)) {
			clearPages();

			showMessagesDisabledNotice();

			viewPager.setSwipable(false);
			return false;
		} else {
			hideEmptyViews();
		}

		return true;
	}

	private BroadcastReceiver countersReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AdminLog.logInfo("MainActivity: onReceiveCountersUpdate");
			onCountersUpdated();
		}
	};

	/**
	 * Shows the cached list of the current mode if there is one, then starts long polling and
	 * updates the empty state, whether or not a cache entry was found.
	 */
	private void restoreDialogsState() {
		String key = captureScrollStates();
		if (ItemCache.getInstance().getItemCache().containsKey(key)) {
			dialogsData = (ItemList) ItemCache.getInstance().getItemCache().get(key);
			dialogsUserGroups = (ProfileList) ItemCache.getInstance().getItemCache().get(key + "ug");
			showDialogsList();
		}
		markDialogsRead();
		updateEmptyState();
	}

	/**
	 * Only starts long polling for this owner with false as its second argument.
	 */
	private void markDialogsRead() {
		App.startLongPoll(ownerId, false);
	}

	@Override
	protected void loadPage(int position) {
		loadDialogs(false, 30);
	}

	/**
	 * Each tab list gets 96 dp extra bottom padding, and clipToPadding is off so rows still draw
	 * through that padding while the last row can scroll above it.
	 */
	private void addDialogsTab(String title) {
		RecyclerView tabRecyclerView = addPage(title, true);
		tabRecyclerView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		tabRecyclerView.setPadding(tabRecyclerView.getPaddingLeft(), tabRecyclerView.getPaddingTop(), tabRecyclerView.getPaddingRight(), tabRecyclerView.getPaddingBottom() + CommonUtils.dpToPx(96));
		tabRecyclerView.setClipToPadding(false);
	}

	/**
	 * Returns the ItemCache key of the current tab's dialogs; the profiles use this key plus "ug".
	 */
	public String captureScrollStates() {
		return "dialogs_" + getDialogsMode(ownerId) + ownerId;
	}

	/**
	 * Moves the paging listener onto the current recyclerView; when paging fires, more is loaded
	 * only while fewer items are held than the reported total.
	 */
	public void refreshScrollListener() {
		if (scrollListener != null) {
			recyclerView.removeOnScrollListener(scrollListener);
		}

		scrollListener = RecyclerPaging.addPagingListener(recyclerView, 1, () -> {
			if (dialogsData != null) {
				if (dialogsData.getItems().size() < dialogsData.getTotal()) {
					loadMoreDialogs();
				}
			}
		});
	}

	/**
	 * Requests the next page starting at the message id of the last held dialog, so the response
	 * starts with that same dialog.
	 */
	private void loadMoreDialogs() {
		if (dialogsData == null) {
			return;
		}

		new MessagesLoaderHelper(ownerId, new MessagesLoaderHelper.DialogsListener() {
			@Override
			public void onDialogsReceived(ItemList itemList, ProfileList profileList, boolean fromCache) {
				if (getActivity() == null) {
					return;
				}

				// Cached or profile-less responses are ignored for paging.
				if (!fromCache && profileList != null) {
					// This runs on the HTTP thread: the lists and the screen are changed on the main thread.
					handler.post(() -> {
						if (dialogsData == null || dialogsUserGroups == null) {
							return;
						}

						dialogsUserGroups.merge(profileList);
						// the first loaded dialog is the last one already shown
						if (itemList.getItems().size() > 0) {
							itemList.getItems().remove(0);
						}

						dialogsData.getItems().addAll(itemList.getItems());

						if (recyclerView != null && recyclerView.getAdapter() != null) {
							// The inserted range starts at the old size, i.e. the new size minus the
							// number of appended items.
							recyclerView.getAdapter().notifyItemRangeInserted(dialogsData.getItems().size() - itemList.getItems().size(), itemList.getItems().size());
						}
					});
				}
			}

			@Override
			public void onDialogsChanged(ItemList itemList, ProfileList profileList, boolean fromCache) {
			}

			@Override
			public void setLoading(boolean loading) {
				DialogsListFragment.this.setLoading(loading);
			}
		}, 123).requestDialogs(((Dialog) dialogsData.getItems().get(dialogsData.getItems().size() - 1)).getMessage().getId(), 30, getDialogsMode(ownerId));
	}

	/**
	 * Handles long-poll service events, chosen by the "action" extra; any exception, including a
	 * null action in the switch, is caught and printed.
	 */
	private BroadcastReceiver longPollReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				switch (intent.getStringExtra("action")) {
					case "long_poll_status":
						long o = intent.getLongExtra("owner_id", 0);
						// Only a status for this owner changes the title.
						if (o == ownerId) {
							int status = intent.getIntExtra("status", 0);
							if (toolbar != null) {
								updateConnectionStatus(status);
								onCountersUpdated();
							}
						}

						// A missing "messages_enabled" extra counts as enabled.
						boolean messagesEnabled = intent.getBooleanExtra("messages_enabled", true);
						if (!messagesEnabled) {
							showEmptyState(getString(R.string.login_for_messages_disabled), null);
						} else {
							updateEmptyState();
						}
						break;
					case "access_denied":
						updateConnectionStatus(0);

						showErrorMessage(R.string.login_for_messages_disabled);
						break;
					case "connectivity_appeared":
						// Regained connectivity restarts long polling for this owner.
						markDialogsRead();
						break;
					case "dialog_removed":
						int dialogsMode = intent.getIntExtra("dialogs_mode", -1);
						// The removal only applies when the broadcast's mode equals the stored
						// mode of the broadcast's owner, -1 if the extra is absent.
						if (getDialogsMode(intent.getLongExtra("owner_id", 0)) != dialogsMode) {
							return;
						}
						long peerId = intent.getLongExtra("peer_id", -1);
						if (dialogsData == null || recyclerView == null || recyclerView.getAdapter() == null) {
							return;
						}
						// Only the first dialog with that peer id is removed, in the data and the
						// adapter together so their positions stay aligned.
						for (int i = 0; i < dialogsData.getItems().size(); i++) {
							if (((Dialog) dialogsData.getItems().get(i)).getMessage().getPeerId() == peerId) {
								dialogsData.getItems().remove(i);
								recyclerView.getAdapter().notifyItemRemoved(i);
								break;
							}
						}
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public boolean onCloseRequested() {
		if (searchHelper != null) {
			searchHelper.reset();
		}

		if (getArguments() != null && getArguments().containsKey("choose")) {
			chosenDialogsBackup = null;
			chosenDialogs = null;
		}

		if (ownerId > 0) {
			App.stopLongPoll(ownerId);
			ItemCache.getInstance().getItemCache().remove(captureScrollStates());
			ItemCache.getInstance().getItemCache().remove(captureScrollStates() + "ug");
		}
		return true;
	}

	/**
	 * A nonempty query searches the community's messages (group id is the negated ownerId), up to
	 * 100 hits with photo_200 fields, as search step 1.
	 */
	private void searchDialogs(String query) {
		if (searchHelper == null) {
			return;
		}
		if (query.length() > 0) {
			RequestParams requestParams = new RequestParams();
			requestParams.put("group_id", -ownerId);
			requestParams.put("fields", "photo_200");
			requestParams.put("q", query);
			requestParams.put("count", 100);
			searchHelper.search(VkApi.executeApi().searchMessages(requestParams), query, 1);
		}
	}

	/**
	 * Detaches the adapter and hides tabs, menu items and the toolbar, leaving the message and a
	 * button with the given listener; a null listener still shows the button.
	 */
	private void showEmptyState(String errorText, View.OnClickListener listener) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		setLoading(false);

		hideEmptyViews();
		hideMenuItems();

		((BaseActivity) activity).setToolbarVisible(false);

		if (recyclerView != null) {
			recyclerView.setAdapter(null);
		}
		setButtonVisible(true);
		setButton(getString(R.string.enable), listener);
		setEmptyMessage(errorText);

		refreshEmptyViews();

		viewPager.setSwipable(false);
		tabLayout.setVisibility(View.GONE);
	}

	/**
	 * Builds the adapter on first data, fading the list in from alpha 0, or refreshes the existing
	 * one; scrolling and pull-to-refresh are re-enabled in both cases.
	 */
	private void showDialogsList() {
		if (getActivity() == null) {
			return;
		}

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			setupAdapter();

			recyclerView.setAlpha(0);
			recyclerView.animate().alpha(1).start();

			RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
			if (lm instanceof ErweitertLinearLayoutManager) {
				((ErweitertLinearLayoutManager) lm).setScrollEnabled(true);
			}
		} else {
			AdminLog.logInfo("DialogsListFragment: adapter exists");
			if (recyclerView != null) {
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
					AdminLog.logInfo("DialogsListFragment: adapter updated");
				}
				recyclerView.animate().alpha(1).start();

				RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
				if (lm instanceof ErweitertLinearLayoutManager) {
					((ErweitertLinearLayoutManager) lm).setScrollEnabled(true);
				}
			}
		}
		setRefreshEnabled(true);

		updateEmptyState();
	}

	/**
	 * Loads the first page of the current mode, message id 0 meaning from the newest.
	 */
	private void loadDialogs(boolean cacheOnly, int count) {
		new MessagesLoaderHelper(ownerId, new MessagesLoaderHelper.DialogsListener() {
			@Override
			public void onDialogsReceived(ItemList itemList, ProfileList profileList, boolean fromCache) {
				// A response whose parsing failed (ApiRequest prints why) has no profiles and changes nothing.
				if (fromCache || profileList == null) {
					return;
				}
				// This runs on the HTTP thread: the lists and the screen are changed on the main thread.
				handler.post(() -> {
					// The first response becomes the data; later ones replace the profiles and are
					// merged into the held items, so the adapter keeps its list reference.
					if (dialogsData == null) {
						dialogsUserGroups = profileList;
						dialogsData = itemList;
					} else {
						dialogsUserGroups.replaceAllWith(profileList);
						dialogsData.merge(itemList);
					}
					// Only the all-dialogs tab is written to the database.
					if (getDialogsMode(ownerId) == 0) {
						new DialogsDbHelper(App.getInstance(), ownerId).saveDialogsAsync(itemList.getItems(), profileList);
					}

					// while the pager is scrolling the list is refreshed later
					if (pageOffset == 0) {
						// The list is redrawn now only if the pager is settled; else
						// pendingRefresh makes onPageScrolled redraw it later.
						showDialogsList();
						pendingRefresh = false;
					} else {
						pendingRefresh = true;
					}

					// The received page is cached by AccountManager for this owner.
					AccountManager.cacheDialogs(itemList, profileList, ownerId);
				});
			}

			@Override
			public void onDialogsChanged(ItemList itemList, ProfileList profileList, boolean fromCache) {
			}

			@Override
			public void setLoading(boolean loading) {
				if (!cacheOnly) {
					setPageLoading(loading, getDialogsMode(ownerId));
				}
			}
		}, 122).requestDialogs(0L, count, getDialogsMode(ownerId));
	}

	private void hideMenuItems() {
		if (searchMenuItem != null) {
			searchMenuItem.setVisible(false);
		}
		if (disableMenuItem != null) {
			disableMenuItem.setVisible(false);
		}
	}

	/**
	 * Creates the page adapter once per RecyclerView; nothing happens without data or while
	 * messages are disabled, and refreshPages runs even if the adapter already existed.
	 */
	private void setupAdapter() {
		if (dialogsData == null) {
			return;
		}

		if (!updateEmptyState()) {
			return;
		}

		setLoading(false);

		viewPager.setSwipable(true);

		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// Change animations are off and the change duration is 0, so in-place updates from
				// the receiver redraw rows without a cross-fade.
				SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
				animator.setSupportsChangeAnimations(false);
				animator.setAddDuration(150);
				animator.setMoveDuration(150);
				animator.setRemoveDuration(150);
				animator.setChangeDuration(0);

				LinearLayoutManager layoutManager = new ErweitertLinearLayoutManager(getActivity());
				recyclerView.setLayoutManager(layoutManager);
				layoutManager.setSmoothScrollbarEnabled(true);

				dialogsAdapter = new DialogsAdapter(getActivity(), dialogsData.getItems(), ownerId);

				// The adapter's section offset is the mode number.
				dialogsAdapter.setSectionOffset(getDialogsMode(ownerId));

				dialogsAdapter.setListener(new DialogsAdapter.DialogActionListener() {

					@Override
					public void onItemClick(Attachment item, int position) {
						// With "choose_return", the chosen chat or peer id and its display name
						// are returned to the calling activity, which then finishes.
						if (getArguments() != null) {
							getArguments().remove("choose");
							if (getArguments().getBoolean("choose_return")) {
								Intent intent = new Intent();
								Dialog dialog = (Dialog) item;
								if (dialog.getMessage().isChat()) {
									intent.putExtra("chat_id", dialog.getMessage().getChatId());
									intent.putExtra("name", dialog.getMessage().getChatTitle());
								} else {
									intent.putExtra("user_id", dialog.getMessage().getPeerId());
									Attachment a = dialog.getMessage().getOwner();
									if (a instanceof UserProfile) {
										intent.putExtra("name", ((UserProfile) a).getName());
									} else if (a instanceof Group) {
										intent.putExtra("name", ((Group) a).getName());
									}
								}
								getActivity().setResult(Activity.RESULT_OK, intent);
								getActivity().finish();
								return;
							}
						}

						// Otherwise the conversation opens, and in chooser mode the chooser closes
						// after.
						ConversationFragment.openFromItem(getActivity(), item, ownerId, false);
						if (chooseMode) {
							getActivity().finish();
						}
					}

					@Override
					public void onItemLongPress(Dialog dialog) {
					}

					@Override
					public void onChannelClick() {
						// A channel click only drops the "choose" flag, then opens the current
						// community's own dialog.
						if (getArguments() != null) {
							getArguments().remove("choose");
							getArguments().getBoolean("choose_return");
						}

						openCurrentAccountDialog();
						if (chooseMode) {
							getActivity().finish();
						}
					}

					@Override
					public void onAddToHomescreen(Dialog dialog) {
						DialogActions dialogActions = new DialogActions();
						dialogActions.addDialogShortcut(getActivity(), dialog, ownerId);
					}

					@Override
					public void onSearch(Dialog dialog) {
						Intent intent = new Intent(getActivity(), SearchActivity.class);
						intent.putExtra("local_mode_num", 6);
						intent.putExtra("owner", ownerId);
						// chat peer ids are offset by 2000000000
						intent.putExtra("peer_id", dialog.getMessage().isChat() ? dialog.getMessage().getChatId() + 2000000000L : dialog.getMessage().getPeerId());
						startActivityForResult(intent, 333);
					}

					@Override
					public void onOpenSpyMode(Dialog dialog) {
						if (getArguments() != null) {
							getArguments().remove("choose");
						}

						ConversationFragment.openFromItem(getActivity(), dialog, ownerId, true);
					}

					@Override
					public void onShowAttachments(Dialog dialog) {
						Intent intent = new Intent(getActivity(), WrapperActivity.class);
						intent.putExtra("fragment_id", 63);
						intent.putExtra("owner_id", ownerId);
						// Attachments open in fragment 63 of WrapperActivity, with chat peers
						// offset by 2000000000 as in onSearch.
						intent.putExtra("peer_id", dialog.getMessage().isChat() ? dialog.getMessage().getChatId() + 2000000000L : dialog.getMessage().getPeerId());
						startActivity(intent);
					}
				});

				recyclerView.setAdapter(dialogsAdapter);

				refreshScrollListener();

				AdminLog.logInfo("DialogsListFragment: new adapter set");
			}
		}

		refreshPages();
	}

	private void openCurrentAccountDialog() {
		Group currentGroup = AccountManager.getCurrentGroup();
		if (currentGroup == null) {
			return;
		}

		ConversationFragment.startConversation(getActivity(), currentGroup.getPeerId(), ownerId, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 9299 && resultCode == Activity.RESULT_OK) {
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		} else if (requestCode == 882) {
			if (resultCode == Activity.RESULT_OK) {
				restoreDialogsState();
			} else {
				if (App.pollingMode == 0) {
					getActivity().finish();
				} else {
					showEmptyState(getString(R.string.login_for_messages_disabled), null);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dialogsUpdateReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(longPollReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(countersReceiver);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (!hidden) {
			((BaseActivity) getActivity()).setToolbar(toolbar);
			((BaseActivity) getActivity()).setSearchView(searchView);
			markDialogsRead();
			updateEmptyState();

			CommonUtils.setOnlineIndicator(toolbar, -ownerId);
		}
	}

	/**
	 * Opens this screen as fragment 62 in chooser mode; given lists are copied into the static
	 * fields for the new instance to read.
	 */
	public static void startDialogsChooser(Context context, long ownerId, ArrayList<Attachment> selectedDialogs, ArrayList<Attachment> dialogsData) {
		Intent intent = new Intent(context, WrapperActivity.class);
		intent.putExtra("fragment_id", 62);
		intent.putExtra("owner_id", ownerId);
		intent.putExtra("choose", true);

		if (selectedDialogs != null) {
			chosenDialogs = new ArrayList<>(selectedDialogs);
		}

		if (dialogsData != null) {
			chosenDialogsBackup = new ArrayList<>(dialogsData);
		}

		context.startActivity(intent);
	}

	/**
	 * Sets the title from the connection state; offline always shows waiting for connection, and
	 * any status other than 0, 1 or 2 leaves the title as it was.
	 */
	private void updateConnectionStatus(int status) {
		if (!NetworkStateReceiver.connected) {
			titleView.setText(R.string.waiting_for_connection);
			return;
		}

		switch (status) {
			case 0:
				titleView.setText(getString(R.string.dialogs));
				break;
			case 1:
				titleView.setText(R.string.connecting);
				break;
			case 2:
				titleView.setText(R.string.updating);
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.unread:
				// Spy mode is saved as "spy_mode" and the settings reloaded; turning it on shows a
				// notice that messages will not be marked read.
				item.setChecked(!item.isChecked());

				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("spy_mode", item.isChecked()).apply();
				AppSettings.loadSettings();

				if (item.isChecked()) {
					Toast.makeText(App.getInstance(), R.string.messages_will_not_be_marked_as_read, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.search:
				// Search opens only once the page adapter exists and not while the pager is being
				// dragged.
				if (dialogsAdapter == null) {
					return false;
				}
				if (pagerDragging) {
					break;
				}
				searchView.show();
				break;
			case R.id.disable:
				if (LongPollService2.disabledMessages.contains(ownerId)) {
					Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.messages_temp_disabled), Toast.LENGTH_SHORT).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.disable_messages_dialog_title);
					builder.setMessage(R.string.disable_messages_dialog_message);
					builder.setNegativeButton(R.string.cancel, null);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// After confirmation messages are disabled, the pages cleared, the
							// notice shown, and the stored modes of all owners dropped.
							LongPollService2.disableMessages(ownerId);

							clearPages();
							showMessagesDisabledNotice();
							clearModeCache();

							Answers.getInstance().logCustom(new CustomEvent("Messages enabled").putCustomAttribute("Type", "Disable"));
						}
					});
					builder.show();
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	public static void clearModeCache() {
		dialogsModeByOwner.clear();
	}

	/**
	 * Returns 0 for owner 0 or an owner with no stored tab, else the stored tab; with {-5: 2}
	 * stored, owner -5 gives 2.
	 */
	public static int getDialogsMode(long ownerId) {
		return dialogsModeByOwner.containsKey(ownerId) && ownerId != 0 ? dialogsModeByOwner.get(ownerId) : 0;
	}

	/**
	 * Maps a mode index to its name; any index other than 1, 2 or 3 gives "all".
	 */
	public static String getModeName(int dialogsMode) {
		switch (dialogsMode) {
			case 0:
			default:
				return "all";
			case 1:
				return "unread";
			case 2:
				return "important";
			case 3:
				return "unanswered";
		}
	}

	/**
	 * Returns 1 for mode 0 and 0 for any other mode.
	 */
	public static int toggleModeIndex(int mode) {
		return mode == 0 ? 1 : 0;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (searchHelper != null) {
			searchHelper.saveState(outState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (recyclerView != null && recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
		updateConnectionStatus(LongPollService2.getStatus(ownerId));
		markDialogsRead();
	}
}
