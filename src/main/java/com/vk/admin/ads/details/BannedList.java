/*
 * Parses a response listing banned groups and profiles, plus an optional admin list, and pairs
 * each banned entry with the admin who issued the ban. parseJson builds members from banned.items,
 * then admins, then pairs in member order. getPairs returns null until parseJson has run.
 */
package com.vk.admin.ads.details;

import android.support.v4.util.Pair;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Ban;
import com.vk.admin.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannedList extends Attachment {
	private ArrayList<Attachment> members;
	private ItemList admins;
	private ArrayList<Pair<Attachment, UserProfile>> pairs;

	public BannedList() {}

	public static BannedList from(ApiResponse resp) {
		return (BannedList) resp.parser;
	}


	public ArrayList<Pair<Attachment, UserProfile>> getPairs() {
		return pairs;
	}

	@Override
	public void parseJson(JSONObject obj) throws JSONException {
		if (obj == null) return;
		// Accepts either the raw envelope or its inner response object.
		if (obj.has("response")) obj = obj.getJSONObject("response");
		JSONObject banned = obj.getJSONObject("banned");
		members = new ArrayList<>();
		if (banned != null) {
			JSONArray items = banned.optJSONArray("items");
			if (items != null) {
				for (int i = 0; i < items.length(); i++) {
					JSONObject itemObj = items.optJSONObject(i);
					// Items of any other type are dropped, so members may be shorter than items.
					String type = itemObj.optString("type");
					Ban ban = Ban.fromJson(itemObj.optJSONObject("ban_info"));
					if (type.equals("group")) {
						Group group = Group.fromJson(itemObj.optJSONObject("group"));
						group.setBanInfo(ban);
						members.add(group);
					} else if (type.equals("profile")) {
						UserProfile usr = UserProfile.fromJson(itemObj.optJSONObject("profile"));
						usr.setBanInfo(ban);
						members.add(usr);
					}
				}
			}
		}
		// admins is set only when the value is a JSON array; otherwise every pair below gets a
		// null admin.
		if (obj.opt("admins") instanceof JSONArray) {
			JSONArray adm = obj.optJSONArray("admins");
			admins = new ItemList(UserProfile.class);
			admins.parseJson(adm);
		}

		pairs = new ArrayList<>();

		// link objects with admins
		for (Attachment a : members) {
			if (admins == null) {
				Pair<Attachment, UserProfile> pair = new Pair<>(a, null);
				pairs.add(pair);
				continue;
			}
			// The first admin whose id equals the ban's admin id wins; e.g. admin id 7 against
			// admins [3, 7, 7] pairs with the second.
			int before = pairs.size();
			for (UserProfile admin : (ArrayList<UserProfile>) (ArrayList) admins.getItems()) {
				if (a instanceof UserProfile) {
					UserProfile p = (UserProfile) a;
					if (p.getBanInfo().getAdminId() == admin.getId()) {
						Pair<Attachment, UserProfile> pair = new Pair<>(a, admin);
						pairs.add(pair);
						break;
					}
				} else if (a instanceof Group) {
					Group g = (Group) a;
					if (g.getBanInfo().getAdminId() == admin.getId()) {
						Pair<Attachment, UserProfile> pair = new Pair<>(a, admin);
						pairs.add(pair);
						break;
					}
				}
			}
			// Unmatched entries keep a null admin, so pairs has one element per member.
			if (pairs.size() == before) pairs.add(new Pair<Attachment, UserProfile>(a, null));
		}
	}

	@Override
	public String getTitle() {
		return null;
	}

}
