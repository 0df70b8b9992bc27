/*
 * Holds one feed button read from JSON: a style, a label and a LinkAction describing what the
 * button opens. It is filled either by parseJson or from a Parcel, and the write and read orders
 * there must match.
 */
package com.vk.admin.api.model.feed;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.attachment.EmptyAttachment;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ActionButton extends EmptyAttachment implements Parcelable {

    private String style;
    private String label;
    private LinkAction action;

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if(json != null){
            // A wrapper object with a "response" key is unwrapped first; getJSONObject throws a
            // JSONException if that value is not an object.
            if(json.has("response")){
                json = json.getJSONObject("response");
            }

            style = json.optString("style");
            label = json.optString("label");

            // LinkAction.parse returns an empty action when the "action" key is missing, because
            // its parseJson skips null, so action is never null after parsing.
            action = LinkAction.parse(json.optJSONObject("action"));
        }
    }

    public LinkAction getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public String getStyle() {
        return style;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The order action, label, style is the order the Parcel constructor reads back; changing
        // one side alone shifts every later field.
        dest.writeParcelable(action, flags);
        dest.writeString(label);
        dest.writeString(style);
    }

    public ActionButton(Parcel in) {
        super(in);
        action = in.readParcelable(LinkAction.class.getClassLoader());
        label = in.readString();
        style = in.readString();
    }

    public ActionButton() {
    }

    @Override
    public String getTitle() {
        return null;
    }

    public static final Creator<ActionButton> CREATOR = new Creator<ActionButton>() {
        @Override
        public ActionButton createFromParcel(Parcel source) {
            return new ActionButton(source);
        }

        @Override
        public ActionButton[] newArray(int size) {
            return new ActionButton[size];
        }
    };
}
