/*
 * Describes one element inside a feed block: a type, an object id, an optional action and a
 * profile that holds its picture. The parse factory sets the additional flag before parsing,
 * because parseJson uses it to decide whether an inline image becomes a Photo or a UserProfile.
 * Later, bindProfiles can replace that profile by looking the object id up in maps supplied by the
 * feed block.
 */
package com.vk.admin.api.model.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.attachment.EmptyAttachment;
import com.vk.admin.attachments.Photo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class FeedItem extends EmptyAttachment implements Parcelable {

    private String type;
    /**
     * Must be set before parseJson runs; the static parse is the only path that sets it ahead of
     * parsing.
     */
    private boolean additional = false;
    private Attachment profile;
    private String objectId;
    private LinkAction action;

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if(json != null){
            if(json.has("response")){
                json = json.getJSONObject("response");
            }
            type = json.optString("type");

            // An inline image and an object id are alternatives: when "image_object" is present,
            // "object_id" is not read at all.
            if(json.has("image_object")){
                JSONArray array = json.optJSONArray("image_object");
                if(array != null) {
                    // use the widest image
                    JSONObject obj = null;
                    int w = 0;
                    // Widths of 100, 400 and 200 pick the 400 entry; entries without a width count
                    // as 0 and are never chosen, so a list of zero widths leaves profile unset.
                    for(int i = 0; i < array.length(); i++){
                        JSONObject object = array.optJSONObject(i);
                        int objW = object.optInt("width");
                        if(objW > w){
                            obj = object;
                            w = objW;
                        }
                    }

                    if(obj != null){
                        String url = obj.optString("url");
                        // The same URL fills every size slot, since only the widest image is kept.
                        if(additional){
                            Photo photo = new Photo();
                            photo.setSmallUrl(url);
                            photo.setLargeUrl(url);
                            profile = photo;
                        } else {
                            UserProfile userProfile = new UserProfile();
                            userProfile.setPhotoUrls(url, url, url,url);
                            profile = userProfile;
                        }
                    }
                }
            } else if(json.has("object_id")){
                // A numeric id such as 42 becomes the string "42" so bindProfiles can parse it
                // later.
                Object object = json.opt("object_id");
                if(object instanceof String){
                    objectId = (String)object;
                } else {
                    objectId = String.valueOf(object);
                }
            }

            if(json.has("action")){
                action = LinkAction.parse(json.optJSONObject("action"));
            }
        }
    }

    public Attachment getProfile() {
        return profile;
    }

    public static FeedItem parse(JSONObject json, boolean additional) throws JSONException {
        FeedItem item = new FeedItem();
        item.additional = additional;
        item.parseJson(json);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Write order must match the protected Parcel constructor: type, objectId, action, then
        // the flag as one byte.
        dest.writeString(type);
        dest.writeString(objectId);
        dest.writeParcelable(action, flags);
        dest.writeByte(additional ? (byte) 1 : (byte) 0);
    }

    protected FeedItem(Parcel in) {
        super(in);
        type = in.readString();
        objectId = in.readString();
        action = in.readParcelable(LinkAction.class.getClassLoader());
        additional = in.readByte() != 0;
    }

    public FeedItem() {
    }

    @Override
    public String getTitle() {
        return null;
    }

    public void bindProfiles(Map<Long, Attachment> accounts, Map<String, Attachment> profiles) {
        // For "user" and "group" a missing map entry sets profile to null, while other types
        // replace profile only on a hit; a non-numeric or null objectId makes parseLong throw,
        // which is caught and printed, leaving profile as it was.
        if(type != null){
            try {
                if (type.equals("user")) {
                    profile = accounts.get(Long.parseLong(objectId));
                } else if (type.equals("group")) {
                    // Groups are keyed by the negated id, so objectId "15" looks up -15.
                    profile = accounts.get(-Long.parseLong(objectId));
                } else {
                    if(objectId != null){
                        Attachment attachment = profiles.get(objectId);
                        if(attachment != null){
                            profile = attachment;
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel source) {
            return new FeedItem(source);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
