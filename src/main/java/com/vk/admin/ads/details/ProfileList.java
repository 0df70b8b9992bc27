/*
 * Collects users and groups into one ordered list plus a lookup map keyed by id. Groups are stored
 * under their negated id, so a user and a group with the same number never share a key. parseJson
 * reads "users", or "profiles" when "users" is absent, and then "groups", replacing both
 * collections. merge appends another list's content, and addItem adds a single profile only when
 * its key is not already taken.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.ItemList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileList extends Attachment {
    /**
     * items and byId are meant to hold the same profiles, with byId keyed as described above.
     */
    private ArrayList<Attachment> items = new ArrayList<>();
    private Map<Long, Attachment> byId = new HashMap<>();

    public static ProfileList fromHolder(ApiResponse msg) {
        return (ProfileList) msg.parser;
    }

    public static ProfileList fromJson(JSONObject json) throws JSONException {
        ProfileList pp = new ProfileList();
        pp.parseJson(json);
        return pp;
    }

    public ArrayList<Attachment> getItems() {
        return items;
    }

    /**
     * Appends without checking for duplicates: if a user with id 5 is already present, merging
     * another user 5 puts two entries in items but leaves one in byId.
     */
    public void merge(ProfileList rsp) {
        items.addAll(rsp.getItems());
        for (Long key : rsp.getItemsById().keySet()) {
            byId.put(key, rsp.getItemsById().get(key));
        }
    }

    public void replaceAllWith(ProfileList rsp) {
        // Clearing first and then merging makes this list a copy of rsp's entries.
        byId.clear();
        items.clear();
        merge(rsp);
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("response")) json = json.getJSONObject("response");
            items = new ArrayList<>();
            byId = new HashMap<>();

            Object us = null;
            // "profiles" is read only when there is no "users" key.
            if (json.has("users")) {
                us = json.opt("users");
            } else if (json.has("profiles")) {
                us = json.opt("profiles");
            }
            if (us instanceof JSONArray) {
                JSONArray arr = (JSONArray) us;
                ItemList proList = new ItemList(UserProfile.class);
                proList.parseJson(arr);
                // The raw casts let the parsed list be walked as UserProfile items.
                for (UserProfile pr : (ArrayList<UserProfile>) (ArrayList) proList.getItems()) {
                    byId.put(pr.getId(), pr);
                    items.add(pr);
                }
            }
            Object grs = json.opt("groups");
            if (grs instanceof JSONArray) {
                JSONArray arr = (JSONArray) grs;
                ItemList grsList = new ItemList(Group.class);
                grsList.parseJson(arr);
                for (Group pr : (ArrayList<Group>) (ArrayList) grsList.getItems()) {
                    // A group with id 42 is keyed as -42.
                    byId.put(-pr.getId(), pr);
                    items.add(pr);
                }
            }
        }
    }

    public void addItem(Attachment at) {
        if (at instanceof UserProfile) {
            UserProfile item = (UserProfile) at;
            // A profile whose key already exists is ignored; anything other than a UserProfile or
            // a Group is not added.
            if (!byId.containsKey(item.getId())) {
                items.add(at);
                byId.put(item.getId(), at);
            }
        } else if (at instanceof Group) {

            Group item = (Group) at;
            if (!byId.containsKey(-item.getId())) {
                items.add(at);
                byId.put(-item.getId(), at);
            }
        }

    }

    public Map<Long, Attachment> getItemsById() {
        return byId;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
