/*
 * Parses a response with optional "all" and "friends" objects, each into an ItemList of
 * UserProfile, exposed by getAll and getFriends. A missing key or an explicit JSON null leaves
 * that list null. fromHolder casts the parser stored on an ApiResponse back to this type.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.ItemList;

import org.json.JSONException;
import org.json.JSONObject;

public class AudienceStats extends Attachment {
    private ItemList allAudience, friendsAudience;

    public static AudienceStats fromHolder(ApiResponse holder) {
        return (AudienceStats) holder.parser;
    }

    public ItemList getAll() {
        return allAudience;
    }

    public ItemList getFriends() {
        return friendsAudience;
    }

    @Override
    public void parseJson(JSONObject respObj) throws JSONException {
        if (respObj != null) {
            if (respObj.has("response")) {
                respObj = respObj.getJSONObject("response");
            }

            if (!respObj.isNull("all")) {
                // getJSONObject throws JSONException when "all" is present but not an object.
                JSONObject all = respObj.getJSONObject("all");
                if (all != null) {
                    allAudience = new ItemList(UserProfile.class);
                    allAudience.parse(all);
                }
            }

            if (!respObj.isNull("friends")) {
                // getJSONObject throws JSONException when "friends" is present but not an object.
                JSONObject friends = respObj.getJSONObject("friends");
                if (friends != null) {
                    friendsAudience = new ItemList(UserProfile.class);
                    friendsAudience.parse(friends);
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
