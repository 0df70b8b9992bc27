/*
 * Wraps a reference to a unified feed object: its type, its id, a new flag and, when present, the
 * FeedBlock parsed from "unified_object". Only the flag and the nested block have getters. Parcel
 * round trips write and read the fields in the same order.
 */
package com.vk.admin.api.model.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.attachment.EmptyAttachment;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class UnifiedObjectRef extends EmptyAttachment implements Parcelable {

    private FeedBlock unifiedObject;
    private String type;
    private String id;
    private boolean isNew;

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if(json != null){
            if(json.has("response")){
                json = json.getJSONObject("response");
            }

            type = json.optString("type");
            id = json.optString("id");
            // optBoolean gives false when the key is missing.
            isNew = json.optBoolean("is_new");

            // unifiedObject stays null without the key; if the value is not an object,
            // FeedBlock.parse receives null and returns an empty block.
            if(json.has("unified_object")){
                unifiedObject = FeedBlock.parse(json.optJSONObject("unified_object"));
            }
        }
    }

    public FeedBlock getUnifiedObject() {
        return unifiedObject;
    }

    public boolean isNew() {
        return isNew;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order type, id, flag byte, block must match the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeString(id);
        dest.writeByte(isNew ? (byte) 1 : (byte) 0);
        dest.writeParcelable(unifiedObject, flags);
    }

    public UnifiedObjectRef() {
    }

    public UnifiedObjectRef(Parcel in) {
        super(in);
        type = in.readString();
        id = in.readString();
        isNew = in.readByte() != 0;
        unifiedObject = in.readParcelable(FeedBlock.class.getClassLoader());
    }

    @Override
    public String getTitle() {
        return null;
    }

    public static final Parcelable.Creator<UnifiedObjectRef> CREATOR = new Parcelable.Creator<UnifiedObjectRef>() {
        @Override
        public UnifiedObjectRef createFromParcel(Parcel source) {
            return new UnifiedObjectRef(source);
        }

        @Override
        public UnifiedObjectRef[] newArray(int size) {
            return new UnifiedObjectRef[size];
        }
    };
}
