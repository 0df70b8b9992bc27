/*
 * Parses a response that holds a "friends" list of ids and two lists of profile or group objects,
 * "all" and "copies", into two mixed lists of Attachment. For each list the friend ids are read
 * first and the items are walked after. A profile whose id is among those ids is inserted at the
 * front, so friends come before other profiles and groups. fromWrapper only casts the ApiResponse
 * parser, so that parser must already be a parsed FriendsInfo.
 */
package com.vk.admin.ads.details;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;

public class FriendsInfo extends Attachment {
    /**
     * Entries of "all" as UserProfile or Group objects, with friends first; null until parseJson
     * has run.
     */
    private ArrayList<Attachment> allItems;
    private ArrayList<Attachment> copies;


    public static FriendsInfo fromWrapper(ApiResponse wrapper) {
        FriendsInfo friendsInfo = (FriendsInfo) wrapper.parser;
        return friendsInfo;
    }

    public ArrayList<Attachment> getAllItems() {
        return allItems;
    }

    public ArrayList<Attachment> getCopies() {
        return copies;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void parseJson(JSONObject response) throws JSONException {
        if (response != null) {
            // Accepts either the whole API envelope or its inner "response" object.
            if (response.has("response")) response = response.getJSONObject("response");

            JSONObject friendsJson = response.getJSONObject("friends");
            ArrayList<Long> ids = new ArrayList<>();
            if (friendsJson != null) {
                JSONArray items = friendsJson.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    ids.add(items.getLong(i));
                }
            }
            JSONObject allJson = response.getJSONObject("all");
            if (allJson != null) {
                allJson.getInt("count");
                JSONArray items = allJson.getJSONArray("items");
                allItems = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemJson = items.getJSONObject(i);
                    // Any item whose type is not "profile" is parsed as a Group.
                    if (itemJson.getString("type").equals("profile")) {
                        UserProfile user = UserProfile.fromJson(itemJson);

                        // Inserting each friend at index 0 puts friends first but reverses their
                        // order: friends A then B in the input end up as B, A.
                        if (ids.contains(user.getId())) allItems.add(0, user);
                        else allItems.add(user);

                    } else {
                        Group group2 = Group.fromJson(itemJson);
                        allItems.add(group2);
                    }
                }
            }
            JSONObject friendsCopiesJson = response.getJSONObject("friends");
            // The copies list gets its own id list, read again from the same "friends" object and
            // used the same way.
            ArrayList<Long> friendsIds = new ArrayList<>();
            if (friendsJson != null) {
                JSONArray friendsItems = friendsCopiesJson.getJSONArray("items");
                for (int i = 0; i < friendsItems.length(); i++) {
                    friendsIds.add(friendsItems.getLong(i));
                }
            }
            JSONObject copiesJson = response.getJSONObject("copies");
            if (allJson != null) {
                copiesJson.getInt("count");
                JSONArray friendsItems = copiesJson.getJSONArray("items");
                copies = new ArrayList<>();
                for (int i = 0; i < friendsItems.length(); i++) {
                    JSONObject itemJson = friendsItems.getJSONObject(i);
                    if (itemJson.getString("type").equals("profile")) {
                        UserProfile user = UserProfile.fromJson(itemJson);

                        // Same front insertion as for allItems, so friends lead the copies list in
                        // reverse input order.
                        if (friendsIds.contains(user.getId())) copies.add(0, user);
                        else copies.add(user);

                    } else {
                        Group group2 = Group.fromJson(itemJson);
                        copies.add(group2);
                    }
                }
            }
        }
    }
}
