/*
 * Lets the user pick which administered communities the app manages. A reorderable list of
 * connected groups sits above a list of other available groups. setupContent reads the owner,
 * token and login-flow flag, then fills connectedGroups from the account's stored groups and
 * availableGroups from a groups request, reusing either from ItemCache under keys built by
 * captureScrollStates when present. setupList either shows an info view or builds one RecyclerView
 * page with a drag helper over the adapter. saveAndFinish unregisters the device for groups left
 * in the second list, saves the first list through AdminGroupsCache, switches account state and
 * finishes the activity, and onCloseRequested drops the cached lists.
 */
package com.vk.admin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.activities.GroupCreatorActivity;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.adapters.GroupsManagementAdapter;
import com.vk.admin.api.AlbumResponseListener;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.EmptyAttachment;
import com.vk.admin.model.TextAttachment;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.fragments.base.TabbedListFragment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.db.AdminGroupsCache;
import com.vk.admin.utils.db.GroupsDbHelper;
import com.vk.admin.utils.notifications.PushSettingsChecker;
import com.vk.admin.views.SearchView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class ManageGroupsFragment extends TabbedListFragment implements View.OnClickListener {
	private long ownerId;
	private RecyclerView recyclerView;
	/**
	 * Request code for GroupCreatorActivity; onActivityResult reloads both lists only for this
	 * code combined with RESULT_OK.
	 */
	private int requestCode2 = 123;
	private View emptyView;
	GroupsManagementAdapter adapter;
	/**
	 * availableGroups holds a header, the groups and a trailing spacer; connectedGroups holds a
	 * search header, a spacer, a header, the groups and a trailing spacer.
	 */
	ItemList availableGroups;
	ItemList connectedGroups;
	Button bottomButton;
	String accessToken;
	/**
	 * Set just before each finish() so onCloseRequested does not run saveAndFinish a second time
	 * in the login flow.
	 */
	boolean finishedWithResult = false;
	/**
	 * True when opened with from_login: the bottom button stays hidden, the toolbar offers Done,
	 * and closing without finishing saves anyway.
	 */
	boolean fromLogin = false;

	@Override
	protected void loadPage(int page) {
	}

	/**
	 * Marks every group of the list as shown: a search filter of this screen hides rows by
	 * setting flags on the same group objects.
	 */
	public static void annotateGroups(ItemList groups) {
		// Resets flags on every attachment, text and spacer rows included, not only Group items.
		for (Attachment attachment : groups.getItems()) {
			attachment.flags = 0;
		}
	}

	private boolean showEmptyMessage() {
		// Given the four fixed rows from loadConnectedGroups and the two from onResult, sizes
		// below 5 and 3 mean neither list holds a single group; a connected size of 4 with an
		// available size of 2 shows the info view.
		if (availableGroups.getItems().size() < 3 && connectedGroups.getItems().size() < 5) {
			// Inflated and attached once; later calls only rebind its text, image and listener.
			if (emptyView == null) {
				emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.connect_group_info, null);
				((ViewGroup) getContentView().findViewById(R.id.main_layout)).addView(emptyView);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				emptyView.setLayoutParams(params);
			}
			AppCompatButton button = (AppCompatButton) emptyView.findViewById(R.id.button);
			TextView textView = (TextView) emptyView.findViewById(R.id.text);
			ImageView imageView = (ImageView) emptyView.findViewById(R.id.image);
			textView.setText(R.string.no_groups);
			button.setText(R.string.create_group);
			imageView.setImageResource(R.drawable.no_groups);
			button.setOnClickListener(this);
			bottomButton.setVisibility(View.GONE);
			// Returning false tells setupList not to build the list page.
			return false;
		} else if (emptyView != null) {
			((ViewGroup) emptyView.getParent()).removeView(emptyView);
			emptyView = null;
			if (!fromLogin) {
				bottomButton.setVisibility(View.VISIBLE);
			}
		}
		return true;
	}

	public String captureScrollStates() {
		// Prefix for both lists' ItemCache keys, suffixed _current and _loaded, scoped by owner so
		// different accounts keep separate cached lists.
		return "account_management_fragment_" + String.valueOf(ownerId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == requestCode2 && resultCode == Activity.RESULT_OK) {
			// Dropping the page and nulling recyclerView makes setupList create a new page and
			// adapter; the connected list is rebuilt at once and the available list refetched.
			clearPages();
			recyclerView = null;
			loadConnectedGroups();
			loadAvailableGroups();
		}
	}

	private void openGroupCreator() {
		Intent intent = new Intent(getActivity(), GroupCreatorActivity.class);
		// The creator is told not to save groups itself; this screen reloads and later saves after
		// RESULT_OK.
		intent.putExtra("save_groups_on_finish", false);
		intent.putExtra("access_token", accessToken);
		startActivityForResult(intent, requestCode2);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// button is the create-group button inside the info view; button_blue saves and
			// finishes, and the bottom button shares this listener.
			case R.id.button:
				openGroupCreator();
				break;
			case R.id.button_blue:
				saveAndFinish();
				break;
		}
	}

	@Override
	public void onLoadingChanged(boolean loading) {

	}

	private void saveAndFinish() {
		// No adapter means the list was never built, so there is nothing to save; only the login
		// flow finishes, with RESULT_OK, otherwise the call does nothing.
		if (adapter == null) {
			if (fromLogin) {
				Activity activity = getActivity();
				activity.setResult(Activity.RESULT_OK);
				finishedWithResult = true;
				activity.finish();
			}
			return;
		}
		final ArrayList<Attachment> items = adapter.getItems();
		ArrayList<Attachment> secondaryItems = adapter.getSecondaryItems();
		// Groups left in the second list get this device unregistered from them; deactivated
		// groups are skipped.
		if (secondaryItems != null) {
			ArrayList<Long> removableGroupIds = new ArrayList<>();
			for (Attachment attachment : secondaryItems) {
				if (attachment instanceof Group) {
					Group group = (Group) attachment;
					if (group.getDeactivated() == null) {
						removableGroupIds.add(group.getId());
					}
				}
			}
			removeGroups(removableGroupIds);
		}
		if (items != null) {
			// More than four rows means at least one group from index 3 onward; with none, the
			// activity finishes with result code 1 and nothing is saved.
			if (items.size() > 4) {
				// Everything after this runs in onSaved, so finishing waits for the cache write.
				new AdminGroupsCache(ownerId, getActivity()).saveGroups(items, new GroupsDbHelper.GroupsCallback() {
					@Override
					public void onSaved() {
						ArrayList<Group> groups = new ArrayList<Group>();
						ArrayList<Long> groupIds = new ArrayList<Long>();
						boolean currentGroupFound = false;
						for (Attachment attachment : items) {
							if (attachment instanceof Group) {
								Group group = (Group) attachment;
								groups.add(group);
								// Deactivated groups are still saved but left out of the id array
								// given to the push check.
								if (group.getDeactivated() == null) {
									groupIds.add(group.getId());
								}
								if (group.getId() == AccountManager.getCurrentGroupId()) {
									currentGroupFound = true;
								}
							}
						}
						long[] longGroupIds = new long[groupIds.size()];
						for (int i = 0; i < groupIds.size(); i++) {
							longGroupIds[i] = groupIds.get(i);
						}
						if (fromLogin) {
							// Only the login flow checks push settings for the saved groups.
							PushSettingsChecker checker = new PushSettingsChecker(longGroupIds);
							checker.setAccessToken(accessToken);
							checker.checkGroups();
						}
						Activity activity = getActivity();
						// The fragment may be detached by the time the save completes; then
						// nothing further happens.
						if (activity != null) {
							if (AccountManager.getCurrentUser() != null) {
								// If the current group is not among the saved ones, the group at
								// index 3, the top group row, is stored under last_gr_ plus the
								// user id; otherwise the current group id is stored.
								if (!currentGroupFound && items.size() > 4) {
									Attachment attachment = items.get(3);
									if (attachment instanceof Group) {
										PreferenceManager.getDefaultSharedPreferences(App.getInstance())
												.edit()
												.putLong("last_gr_" + String.valueOf(AccountManager.getCurrentUser().getId()), ((Group) attachment).getId())
												.commit();
									}
								} else {
									PreferenceManager.getDefaultSharedPreferences(App.getInstance())
											.edit()
											.putLong("last_gr_" + String.valueOf(AccountManager.getCurrentUser().getId()), AccountManager.getCurrentGroupId())
											.commit();
								}
							}
							// MainActivity is flagged to recreate and the account state is
							// switched so the new group set takes effect before RESULT_OK is
							// returned.
							MainActivity.recreateOnResume = true;
							AccountManager.switchAccountInternal(true, false, null);
							activity.setResult(Activity.RESULT_OK);
							finishedWithResult = true;
							activity.finish();
						}
					}
				});
			} else {
				getActivity().setResult(1);
				finishedWithResult = true;
				getActivity().finish();
			}
		}
	}

	@Override
	public boolean onCloseRequested() {
		// Both cached lists are dropped on every close, so the next opening rebuilds them from the
		// account and the API.
		ItemCache.getInstance().getItemCache().remove(captureScrollStates() + "_loaded");
		ItemCache.getInstance().getItemCache().remove(captureScrollStates() + "_current");
		// In the login flow a close goes through saveAndFinish and returns false, leaving the
		// finish to it; once finishedWithResult is set the close proceeds.
		if (fromLogin && !finishedWithResult) {
			saveAndFinish();
			return false;
		}
		return true;
	}

	@Override
	protected void setupContent(View contentView, LayoutInflater inflater, Bundle savedInstanceState) {
		ownerId = getArguments().getLong("owner_id");

		// The token falls back to the current account's when none is passed in the arguments.
		if (getArguments().containsKey("access_token")) {
			accessToken = getArguments().getString("access_token");
		} else {
			accessToken = AccountManager.getAccessToken();
		}
		searchView.resetMargins();
		searchView.setMode(2);
		searchView.setDuplicateText(true);
		searchView.setDontDisplayShadow(true);
		searchView.setGlobalSearchButtonVisible(false);
		searchView.setHint(getString(R.string.search));
		searchView.setCanCollapseOnBackPress(true);
		searchView.setIconsMultiplier(1);
		// The menu button closes the search, which clears the filter through onHideStart.
		searchView.getMenuButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.hide();
			}
		});
		ViewGroup mainLayout = (ViewGroup) getContentView().findViewById(R.id.main_layout);
		mainLayout.setBackgroundColor(Color.WHITE);

		// The bottom button is added to main_layout directly, outside the list page.
		bottomButton = (Button) inflater.inflate(R.layout.communities_fragment_bottom_button, null);
		bottomButton.setOnClickListener(this);
		mainLayout.addView(bottomButton);
		
		// Login flow: the button stays hidden, Done in the toolbar saves instead, and the toolbar
		// is white and flat.
		if (getArguments().getBoolean("from_login", false)) {
			fromLogin = true;
			bottomButton.setVisibility(View.GONE);
			bottomButton.setText(R.string.continue_t);
			toolbar.setBackgroundColor(Color.WHITE);
			if (Build.VERSION.SDK_INT >= 21) {
				toolbar.setElevation(0);
			}
			inflateToolbarMenu(R.menu.done_black);
		} else {
			// A 48dp bar pinned to the bottom; setupList pads the list by the same 48dp so the
			// last rows can scroll clear of it.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(48));
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomButton.setLayoutParams(layoutParams);
			bottomButton.setText(R.string.save);
			toolbar.setTitle(getString(R.string.group_management));
			inflateToolbarMenu(R.menu.search_add);
		}

		searchView.addListener(new SearchView.SearchViewAnimationListener() {
			@Override
			public void onShowStart() {
			}

			@Override
			public void onHideStart() {
				// Hiding the search clears the filter with an empty query; the filter is also
				// applied on each text change and on submit.
				if (adapter != null) {
					adapter.filter("");
				}
			}

			@Override
			public void onQuerySubmit(String query) {
				if (adapter != null) {
					adapter.filter(query);
				}
			}

			@Override
			public void onTextChanged2(CharSequence text) {
				if (adapter != null) {
					adapter.filter(text.toString());
				}
			}

			@Override
			public void onOpen() {

			}

			@Override
			public void onClose() {

			}
		});

		((BaseActivity) getActivity()).setSearchView(searchView);

		String objectName = captureScrollStates();
		// The connected list is built first, because the available-list callbacks read it;
		// setupList runs here directly only when the available list was cached, otherwise from
		// onResult.
		if (ItemCache.getInstance().getItemCache().containsKey(objectName + "_current")) {
			connectedGroups = (ItemList) ItemCache.getInstance().getItemCache().get(objectName + "_current");
		} else {
			loadConnectedGroups();
		}
		if (ItemCache.getInstance().getItemCache().containsKey(objectName + "_loaded")) {
			availableGroups = (ItemList) ItemCache.getInstance().getItemCache().get(objectName + "_loaded");
			setupList();
		} else {
			loadAvailableGroups();
		}
	}

	private void loadAvailableGroups() {
		RequestParams requestParams = new RequestParams();
		// Requests up to 1000 groups where the owner is admin, editor or moderator, with extended
		// group data.
		requestParams.put("user_id", ownerId);
		requestParams.put("extended", 1);
		requestParams.put("filter", "admin,editor,moder");
		requestParams.put("count", 1000);
		requestParams.put("access_token", accessToken);
		VkApi.groupsApi().get(requestParams).enqueue(new AlbumResponseListener() {

			@Override
			public void onResponse(Attachment attachment, JSONObject response) {
				ItemList available = (ItemList) attachment;

				// Drops groups the user is not a member of; decrementing the index after a removal
				// keeps the next element from being skipped.
				for (int j = 0; j < available.getItems().size(); j++) {
					if (!((Group) available.getItems().get(j)).isMember()) {
						available.getItems().remove(j);
						j--;
					}
				}
				// The cross-filtering below needs the connected list, so it stops here without
				// one.
				if (connectedGroups == null) {
					return;
				}
				// Connected groups missing from the fetched list are removed from the connected
				// list.
				for (int i = 0; i < connectedGroups.getItems().size(); i++) {
					Attachment item = connectedGroups.getItems().get(i);
					if (item instanceof Group) {
						boolean found = false;
						for (int j = 0; j < available.getItems().size(); j++) {
							Attachment availableAtt = available.getItems().get(j);
							if (availableAtt instanceof Group) {
								if (((Group) item).getId().equals(((Group) availableAtt).getId())) {
									found = true;
									break;
								}
							}
						}
						if (!found) {
							connectedGroups.getItems().remove(i);
							i--;
						}
					}
				}

				// Groups already connected are removed from the fetched list, so no group appears
				// in both.
				for (int i = 0; i < available.getItems().size(); i++) {
					Attachment item = available.getItems().get(i);
					if (item instanceof Group) {
						Group availableGroup = (Group) item;
						boolean found = false;
						for (Attachment attachment1 : connectedGroups.getItems()) {
							if (attachment1 instanceof Group) {
								Group group2 = (Group) attachment1;
								if (availableGroup.getId().equals(group2.getId())) {
									found = true;
									break;
								}
							}
						}
						if (found) {
							available.getItems().remove(i);
							i--;
						}
					}

				}
			}

			@Override
			public void onStart() {
				setLoading(true);
			}

			@Override
			public void onResult(ApiResponse response) {
				// Adds a header at index 0 and a spacer at the end, and caches the list before it
				// is shown.
				availableGroups = ItemList.fromResponse(response);
				availableGroups.getItems().add(0, new TextAttachment(App.getInstance().getString(R.string.available_communities)));
				availableGroups.getItems().add(new EmptyAttachment());
				ItemCache.getInstance().getItemCache().put(captureScrollStates() + "_loaded", availableGroups);
				setLoading(false);
				// With no connected groups (size 4) and at least one available, the first
				// available group moves into slot 3 as a starting choice; sizes 4 and 5 become 5
				// and 4.
				if (connectedGroups.getItems().size() < 5 && availableGroups.getItems().size() > 2) {
					connectedGroups.getItems().add(3, availableGroups.getItems().get(1));
					availableGroups.getItems().remove(1);
				}
				setupList();
			}

			@Override
			public void onNetworkFailure(CaptchaDialog dialog) {
				// On failure only the progress bar is hidden and empty views refreshed; no list
				// page is built.
				progressBar.setVisibility(View.GONE);
				refreshEmptyViews();
			}

			@Override
			public void onApiFailure(ApiError error) {
				progressBar.setVisibility(View.GONE);
				refreshEmptyViews();
			}
		});
	}

	private void loadConnectedGroups() {
		String objectName = captureScrollStates();
		// Resulting order: choose-groups header, spacer, connected header, groups from index 3,
		// trailing spacer; the drag range and saveAndFinish rely on index 3 being the first group.
		connectedGroups = new ItemList(Group.class);
		// Copied into a new ArrayList so the rows added below stay out of the collection
		// AccountManager returned.
		connectedGroups.setItems(new ArrayList<Attachment>(AccountManager.getGroupsFor(false, ownerId)));
		connectedGroups.getItems().add(0, new TextAttachment(App.getInstance().getString(R.string.connected_communities)));
		connectedGroups.getItems().add(new EmptyAttachment());
		Attachment search = new TextAttachment(App.getInstance().getString(R.string.choose_groups_to_manage));
		// Only this header row gets flags 1.
		search.flags = 1;
		connectedGroups.getItems().add(0, search);
		connectedGroups.getItems().add(1, new EmptyAttachment());
		ItemCache.getInstance().getItemCache().put(objectName + "_current", connectedGroups);
	}

	private void setupList() {
		// Stops when the info view is shown instead of the list.
		if (!showEmptyMessage()) {
			return;
		}
		// Page, adapter and drag helper are created once; later calls only refresh the pages.
		if (recyclerView == null) {
			recyclerView = addPage("");

			if (!fromLogin) {
				recyclerView.setPadding(0, 0, 0, CommonUtils.dpToPx(48));
				recyclerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.default_background));
			} else {
				recyclerView.setBackgroundColor(Color.WHITE);
			}

			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			bindAdapter(connectedGroups.getItems(), availableGroups.getItems());
			ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
				// First source and latest target of the current drag, reset to -1 in clearView
				// when the drag ends.
				int fromPosition = -1, toPosition = -1;

				@Override
				public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
					super.clearView(recyclerView, viewHolder);
					if (fromPosition != -1 && toPosition != -1) {

					}
					toPosition = -1;
					fromPosition = -1;
				}

				@Override
				public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
					int position = viewHolder.getAdapterPosition();
					// Only rows 3 through size-2, the connected group rows, can be dragged; the
					// headers at 0 to 2 and the trailing spacer stay fixed. With size 7 that is
					// positions 3, 4 and 5.
					if (position >= 3 && position <= adapter.getItems().size() - 2) {
						return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END);
					} else {
						return 0;
					}
				}

				@Override
				public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
					int size = adapter.getItems().size();
					int fromPosition = viewHolder.getAdapterPosition();
					if (fromPosition > size - 1) {
						return false;
					}
					int toPosition = target.getAdapterPosition();
					// Only the first source of a gesture is recorded, while toPosition follows
					// each new target.
					if (this.fromPosition == -1) {
						this.fromPosition = fromPosition;
					}
					this.toPosition = toPosition;
					// Targets outside the group rows are refused, so a group cannot move above the
					// headers or past the spacer.
					if (this.toPosition > size - 2 || this.toPosition < 3) {
						return false;
					} else {
						Attachment item = adapter.getItems().get(fromPosition);
						// Each onMove swaps neighbouring rows, so a long drag reaches its place as
						// a chain of swaps.
						Collections.swap(adapter.getItems(), fromPosition, toPosition);
						adapter.notifyItemMoved(fromPosition, toPosition);
						return true;
					}
				}

				@Override
				public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

				}
			});
			itemTouchHelper.attachToRecyclerView(recyclerView);
		}
		refreshPages();
	}

	private void bindAdapter(ArrayList<Attachment> currentGroups, ArrayList<Attachment> departures) {
		// Connected rows go in as the adapter's first list and available rows as its second.
		adapter = new GroupsManagementAdapter(getActivity(), currentGroups, departures);
		if (fromLogin) {
			// The login flow uses its own header and footer layouts.
			adapter.setFooterLayout(R.layout.shadow_footer_whitespace);
			adapter.setManagementHeaderLayout(R.layout.communities_manager_header_start);
		}
		recyclerView.setAdapter(adapter);
	}

	public void removeGroups(final ArrayList<Long> groupIds) {
		RequestParams requestParams = new RequestParams();
		// One request covers all listed groups, with this device identified by its ANDROID_ID.
		requestParams.put("group_ids", CommonUtils.joinIds(groupIds));
		requestParams.put("access_token", accessToken);
		requestParams.put("device_id", Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));
		VkApi.groupsApi().unregisterDevice(requestParams).enqueue(new ApiCallback2() {
			@Override
			public void onStart() {

			}

			private void clearNotificationPrefs() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
				SharedPreferences.Editor edit = prefs.edit();
				// Three per-group preference keys are removed for each id, written asynchronously
				// in one edit.
				for (Long groupId : groupIds) {
					edit.remove("notification_message_" + String.valueOf(groupId));
					edit.remove("fcm_checked_" + String.valueOf(groupId));
					edit.remove("fcm_registration_" + String.valueOf(groupId));
				}
				edit.apply();
			}

			@Override
			public void onResult(ApiResponse response) {
				// Preferences are cleared on success and on an API error, but kept on a network
				// failure.
				clearNotificationPrefs();
			}

			@Override
			public void onApiFailure(ApiError error) {
				clearNotificationPrefs();
			}

			@Override
			public void onNetworkFailure(CaptchaDialog dialog) {

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// add opens the group creator, search shows the search view and done saves and finishes;
		// true is returned for every item.
		switch (item.getItemId()) {
			case R.id.add:
				openGroupCreator();
				break;
			case R.id.search:
				searchView.show();
				break;
			case R.id.done:
				saveAndFinish();
				break;
		}
		return true;
	}
}
