/*
 * Splits a response into two ItemLists: one of Group parsed from "groups" and one of UserProfile
 * parsed from "profiles". Each list is built only when its key holds a JSON array; otherwise its
 * getter returns null.
 */
package com.vk.admin.ads.details;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;

public class GroupsProfilesInfo extends Attachment {
    private ItemList groups;
    private ItemList profiles;

    public static GroupsProfilesInfo fromWrapper(ApiResponse wrapper) {
        GroupsProfilesInfo adsTargetInfo = (GroupsProfilesInfo) wrapper.parser;
        return adsTargetInfo;
    }

    public ItemList getGroups() {
        return groups;
    }

    public ItemList getProfiles() {
        return profiles;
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

            // get throws JSONException when a key is missing, so both "groups" and "profiles" must
            // be present, even when they are not arrays.
            Object groupsJson = response.get("groups");
            // A value that is not an array, such as JSON null, leaves groups null.
            if (groupsJson instanceof JSONArray) {
                JSONArray groupItemsJson = response.optJSONArray("groups");
                groups = new ItemList(Group.class);
                groups.parseJson(groupItemsJson);

            }
            Object profilesJson = response.get("profiles");
            // Same rule as for groups: profiles stays null unless "profiles" holds an array.
            if (profilesJson instanceof JSONArray) {
                JSONArray profileItemsJson = response.optJSONArray("profiles");
                profiles = new ItemList(UserProfile.class);
                profiles.parseJson(profileItemsJson);
            }
        }
    }
}
