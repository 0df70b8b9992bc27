/*
 * Builds a list of group admin profiles from two arrays in the response. "profiles" is indexed by
 * user id, then each "users" entry is matched to its profile. The matched profile takes its role
 * from the first access that is an admin role or that belongs to the response's account_id. Users
 * without a matching profile are dropped, and matched ones keep their order from "users".
 */
package com.vk.admin.ads.details;

import android.util.LongSparseArray;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupAdmins extends Attachment {
    private ArrayList<UserProfile> admins;

    public static GroupAdmins fromHolder(ApiResponse holder) {
        return (GroupAdmins) holder.parser;
    }

    public ArrayList<UserProfile> getAdmins() {
        return admins;
    }

    @Override
    public void parseJson(JSONObject respObj) throws JSONException {
        if (respObj != null) {
            if (respObj.has("response")) {
                respObj = respObj.getJSONObject("response");
            }
            // optString yields "" when account_id is absent, so then only the "admin" role can
            // match an access.
            String accountId = respObj.optString("account_id");
            LongSparseArray<UserProfile> profiles = new LongSparseArray<>();
            JSONArray items = respObj.optJSONArray("profiles");
            UserProfile profile;
            // Both "profiles" and "users" must be present arrays, since their lengths are read
            // without a null check.
            for (int i = 0; i < items.length(); i++) {
                profile = UserProfile.fromJson(items.optJSONObject(i));
                // Profiles with the same id replace earlier ones, so the last one in the array
                // wins.
                profiles.put(profile.getId(), profile);
            }
            items = respObj.optJSONArray("users");
            admins = new ArrayList<>();
            JSONObject current;
            JSONArray accesses;
            for (int i = 0; i < items.length(); i++) {
                current = items.optJSONObject(i);
                // Users are matched by user_id. An entry whose id has no profile is skipped
                // entirely.
                profile = profiles.get(current.optLong("user_id"));
                if (profile != null) {
                    accesses = current.optJSONArray("accesses");
                    for (int j = 0; j < accesses.length(); j++) {
                        current = accesses.optJSONObject(j);
                        String role = current.optString("role");
                        String clientId = current.optString("client_id");
                        // The first matching access wins. Its role is set even when the match came
                        // through client_id, so the role may be something other than "admin".
                        if (role.equals("admin") || clientId.equals(accountId)) {
                            profile.setRole(role);
                            break;
                        }
                    }
                    // The profile is added even when no access matched; its role is then left
                    // unchanged.
                    admins.add(profile);
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
