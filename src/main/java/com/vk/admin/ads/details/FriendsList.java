/*
 * Holds a friends response split into all friends, mutual friends, incoming requests and friend
 * lists, with a numeric filter that narrows the all list. getVisible rebuilds filtered from all on
 * each call, and getCurrent and getOnline read that cached result. So getVisible must run after a
 * filter or setAll change before those reflect it. The setters merge new data into existing lists
 * rather than always replacing them.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.FriendList;
import com.vk.admin.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsList extends Attachment {
	private ArrayList<Attachment> all;
	private ArrayList<Attachment> requests;
	private ArrayList<Attachment> mutual;
	private ArrayList<Attachment> filtered;
	private int filter = FriendsList.NONE;
	private ItemList lists;
	/**
	 * Filter value meaning no filtering; it is also the initial filter.
	 */
	public static int NONE = -1;

	public FriendsList() {}

	public static FriendsList fromContext(ApiResponse resp) {
		return (FriendsList) resp.parser;
	}

	/**
	 * Always stores a new list in filtered. With a filter set, each element of all is treated as a
	 * UserProfile and kept when matchesFilter accepts the filter id.
	 */
	public ArrayList<Attachment> getVisible() {
		if (filter == NONE) { // filter disabled
			if (all == null) all = new ArrayList<>();
			filtered = new ArrayList<>(all);
			return filtered;
		}
		ArrayList<Attachment> fil = new ArrayList<>();
		for (UserProfile user : (ArrayList<UserProfile>) (ArrayList) all)
			if (user.matchesFilter(filter)) fil.add(user);
		filtered = fil;
		return fil;
	}

	public ArrayList<Attachment> getCurrent() {
		// Falls back to the unfiltered list before getVisible has been called.
		return filtered == null ? all : filtered;
	}

	public int getFilter() {
		return filter;
	}

	/**
	 * returns the position of the list matching the current filter setting, counted from 1
	 *
	 * @return position of the matching list, or 0 if there is none
	 */
	public int findListIndex() {
		// Compares each list id with the filter; e.g. lists with ids [2, 5, 9] and filter 5 give
		// 2, leaving 0 for no match.
		if (lists == null || filter == FriendsList.NONE) return 0;
		else {
			for (int i = 0; i < lists.getItems().size(); i++)
				if (((FriendList) lists.getItems().get(i)).getId() == filter) return i + 1;
		}
		return 0;
	}

	/**
	 * @return all the Friend Lists in an ItemList
	 */
	public ItemList getLists() {
		return lists;
	}

	public ArrayList<Attachment> getMutual() {
		return mutual;
	}

	public ArrayList<Attachment> getOnline() {
		ArrayList<Attachment> online = new ArrayList<>();
		for (UserProfile user : (ArrayList<UserProfile>) (ArrayList) getCurrent()) {
			if (user.isActive()) online.add(user);
		}
		return online;
	}

	public ArrayList<Attachment> getAll() {
		return all;
	}

	public ArrayList<Attachment> getRequests() {
		return requests;
	}

	public void addList(FriendList item) {
		if (lists == null) lists = new ItemList(FriendList.class);
		// The new list goes before the first list whose id is above 20, or at the end if none is;
		// e.g. ids [1, 3, 25, 30] become [1, 3, new, 25, 30]. Every branch raises count by one.
		if (lists.getItems().size() > 0) {
			boolean inserted = false;
			for (int i = 0; i < lists.getItems().size(); i++) {
				if (((FriendList) lists.getItems().get(i)).getId() > 20) {
					lists.getItems().add(i, item);
					lists.setCount(lists.getCount() + 1);
					inserted = true;
					break;
				}
			}
			if (!inserted) {
				lists.getItems().add(item);
				lists.setCount(lists.getCount() + 1);
			}
		} else {
			lists.getItems().add(item);
			lists.setCount(lists.getCount() + 1);
		}
	}

	public void setLists(ItemList lists) {
		this.lists = lists;
	}

	public void setMutual(ArrayList<Attachment> items) {
		// The first call adopts the given list object; later calls keep that object and replace
		// its contents, so a null argument empties it.
		if (mutual == null) mutual = items;
		else {
			mutual.clear();
			if (items != null) mutual.addAll(items);
		}
	}

	public void setAll(ArrayList<Attachment> arlList, boolean force) {
		// Without force the items are appended after the existing ones; with force they replace
		// them. The first call adopts the argument itself.
		if (all != null) {
			if (force) all.clear();
			all.addAll(arlList);
		} else all = arlList;
	}

	public void setFilter(int filter) {
		this.filter = filter;
	}

	@Override
	public void parseJson(JSONObject obj) throws JSONException {
		if (obj != null) {
			if (obj.has("response")) obj = obj.getJSONObject("response");
			JSONObject allObj = obj.getJSONObject("all");
			if (allObj != null) {
				allObj.getInt("count");
				JSONArray items = allObj.getJSONArray("items");
				all = new ArrayList<>();
				for (int i = 0; i < items.length(); i++) {
					JSONObject uObj = items.getJSONObject(i);
					all.add(UserProfile.fromJson(uObj));
				}
			}
			JSONArray alObj = obj.getJSONArray("mutual");
			// mutual is rebuilt only when the array has elements; an empty array keeps the earlier
			// value.
			if (alObj != null && alObj.length() > 0) {
				mutual = new ArrayList<>();
				for (int i = 0; i < alObj.length(); i++) {
					JSONObject uObj = alObj.getJSONObject(i);
					mutual.add(UserProfile.fromJson(uObj));
				}
			}
			// Requests and lists are optional: a missing or null key leaves the previous values in
			// place.
			if (!obj.isNull("requests")) {
				JSONObject reqObj = obj.getJSONObject("requests");
				if (reqObj != null) {
					JSONArray requests = reqObj.getJSONArray("items");
					this.requests = new ArrayList<>();
					for (int i = 0; i < requests.length(); i++) {
						JSONObject req = requests.getJSONObject(i);
						this.requests.add(UserProfile.fromJson(req));
					}
				}
			}
			if (!obj.isNull("lists")) {
				JSONObject lists = obj.optJSONObject("lists");
				this.lists = new ItemList(FriendList.class);
				this.lists.parseJson(lists);
			}
		}
	}

	@Override
	public String getTitle() {
		return null;
	}

}
