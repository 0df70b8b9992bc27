/*
 * Parses a group members response into separate ItemLists for members, friends, unsure, requests
 * and admins, and records the group and the creator's id. memberIds is a separate id list seeded
 * from the admins and changed by addMember and removeMember, which isMember then checks.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberList extends Attachment {
	private ItemList friends;
	private ItemList requests;
	private ItemList admins;
	private ItemList unsure;
	private ItemList members;
	private Group group;
	private ArrayList<Long> memberIds;
	private long creatorId;

	public MemberList() {
		memberIds = new ArrayList<>();
		// -1 means no creator was found.
		creatorId = -1;
	}

	public static MemberList from(ApiResponse resp) {
		return (MemberList) resp.parser;
	}

	public boolean isMember(long friendId) {
		return memberIds.contains(friendId);
	}

	public boolean isCreator(long friendId) {
		return creatorId == friendId;
	}

	public ItemList getFriends() {
		return friends;
	}

	public ItemList getAdmins() {
		return admins;
	}

	public ItemList getMembers() {
		return members;
	}

	public void removeMember(long id) {
		// Boxing to Long selects remove(Object), so this removes the id value, not the element at
		// that index; only the first occurrence goes.
		memberIds.remove(Long.valueOf(id));
	}

	public void addMember(long id) {
		memberIds.add(id);
	}

	public Group getGroup() {
		return group;
	}

	public ItemList getRequests() {
		return requests;
	}

	public ItemList getUnsure() {
		return unsure;
	}

	public void setAdmins(ItemList admins) {
		this.admins = admins;
	}

	@Override
	public void parseJson(JSONObject obj) throws JSONException {
		if (obj == null) return;
		if (obj.has("response")) obj = obj.getJSONObject("response");
		members = new ItemList(UserProfile.class);
		members.parseJson(obj.optJSONObject("members"));
		friends = new ItemList(UserProfile.class);
		friends.parseJson(obj.optJSONObject("friends"));
		// unsure, requests and admins are replaced only when their key is present and not null;
		// members and friends are always recreated.
		if (!obj.isNull("unsure")) {
			unsure = new ItemList(UserProfile.class);
			unsure.parseJson(obj.optJSONObject("unsure"));
		}
		if (!obj.isNull("requests")) {
			requests = new ItemList(UserProfile.class);
			requests.parseJson(obj.optJSONObject("requests"));
		}
		if (!obj.isNull("admins")) {
			admins = new ItemList(UserProfile.class);
			JSONObject adminObj = obj.optJSONObject("admins");
			if (adminObj != null) {
				JSONArray items = adminObj.optJSONArray("items");
				if (items != null) {
					for (int i = 0; i < items.length(); i++) {
						UserProfile admin = UserProfile.fromJson(items.optJSONObject(i));
						admins.getItems().add(admin);
						// An admin with the creator role sets creatorId, and each admin is added
						// to memberIds.
						if (admin.getRole().equals("creator")) creatorId = admin.getId();
						memberIds.add(admin.getId());
					}
				}
			}
			// count comes from the items actually parsed.
			admins.setCount(admins.getItems().size());
		}
		// The group is the first element of the group array; a missing key throws JSONException.
		group = Group.fromJson(obj.getJSONArray("group").optJSONObject(0));
	}

	@Override
	public String getTitle() {
		return null;
	}

}
