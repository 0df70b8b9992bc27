/*
 * Holds one page of banned users parsed from an API result, plus the offset for the next request
 * and a total count. Later pages are folded in through merge. fromContext casts whatever parser an
 * ApiResponse carries, so it only works when that parser is this class.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.ItemList;

import org.json.JSONException;
import org.json.JSONObject;

public class BannedUsersResponse extends Attachment {

    private ItemList bannedUsers;
    private int offset = 0;
    /**
     * Starts at 1, and parseJson turns a parsed zero (including a missing key) back into 1.
     */
    private int totalCount = 1;

    public static BannedUsersResponse fromContext(ApiResponse context) {
        return (BannedUsersResponse) context.parser;
    }

    public int getOffset() {
        return offset;
    }

    public int getTotalCount(){
        return totalCount;
    }

    public ItemList getBannedUsers() {
        if (bannedUsers == null) {
            bannedUsers = new ItemList(UserProfile.class);
        }
        return bannedUsers;
    }

    /**
     * A null response changes nothing. Otherwise its users are appended, after clearing the
     * current ones when resetFirst is true. Offset and total always come from the response, so the
     * next request continues from its offset.
     */
    public void merge(BannedUsersResponse response, boolean resetFirst) {
        if (response == null) {
            return;
        }
        if (resetFirst){
            getBannedUsers().getItems().clear();
        }
        offset = response.getOffset();
        getBannedUsers().getItems().addAll(response.getBannedUsers().getItems());
        totalCount = response.getTotalCount();
    }

    @Override
    public void parseJson(JSONObject jResult) throws JSONException {
        if (jResult != null) {
            JSONObject object = jResult;
            if (jResult.has("response"))
                object = jResult.getJSONObject("response");

            // new_offset is the position to request next; optInt gives 0 when it is absent.
            offset = object.optInt("new_offset");
            totalCount = object.optInt("totalCount");
            if(totalCount==0){
                totalCount = 1;
            }

            bannedUsers = new ItemList(UserProfile.class);
            bannedUsers.parseJson(object.optJSONArray("banned"));
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
