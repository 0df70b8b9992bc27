/*
 * Models a link attachment parsed from API JSON, with title, description, URL, preview images, an
 * optional photo and an optional action button, and carries it in a Parcel. parseJson fills the
 * fields and accepts alternate key names for title and description. writeToParcel and the Parcel
 * constructor move the same fields in the same order, after the superclass's own state.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.attachment.EmptyAttachment;
import com.vk.admin.attachments.Photo;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkAttachment extends EmptyAttachment implements Parcelable {
    private int itemId;
    private String title;
    private String description;
    private String url;
    private String photoSmall;
    private String photoLarge;
    private String caption;
    /**
     * True only when edit_title equals 1.
     */
    private boolean editTitle;
    private String buttonTitle;
    /**
     * buttonUrl and buttonType are set only when the button carries a non-null action object,
     * otherwise they stay null.
     */
    private String buttonUrl;
    private String buttonType;
    private Photo photo;

    public LinkAttachment() {
        super();
    }

    /**
     * Creates an instance and fills it from the JSON; a JSONException from parseJson reaches the
     * caller.
     */
    public static LinkAttachment fromJson(JSONObject jsonObject) throws JSONException {
        LinkAttachment attachment = new LinkAttachment();
        attachment.parseJson(jsonObject);
        return attachment;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The link's own title is returned by getLinkTitle, not here.
     */
    @Override
    public String getTitle() {
        return null;
    }

    public  int getItemId() {
        return itemId;
    }

    public String getLinkTitle() {
        return title;
    }

    public Photo getPhoto() {
        return photo;
    }

    public String getPhotoLarge() {
        return photoLarge;
    }

    /**
     * Returns the same field as getUrl.
     */
    public String getLink() {
        return url;
    }

    public String getButtonType() {
        return buttonType;
    }

    public String getButtonTitle() {
        return buttonTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state goes first, matching super(in) in the Parcel constructor; every field
        // after it must be read back in this exact order.
        super.writeToParcel(dest, flags);
        dest.writeInt(this.itemId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.url);
        dest.writeString(this.photoSmall);
        dest.writeString(this.photoLarge);
        dest.writeString(this.caption);
        dest.writeByte(this.editTitle ? (byte) 1 : (byte) 0);
        dest.writeString(this.buttonTitle);
        dest.writeString(this.buttonUrl);
        dest.writeString(this.buttonType);
        dest.writeParcelable(this.photo, flags);
    }

    public LinkAttachment(Parcel in) {
        super(in);
        this.itemId = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.url = in.readString();
        this.photoSmall = in.readString();
        this.photoLarge = in.readString();
        this.caption = in.readString();
        // Any nonzero byte reads as true, mirroring the 1 or 0 written.
        this.editTitle = in.readByte() != 0;
        this.buttonTitle = in.readString();
        this.buttonUrl = in.readString();
        this.buttonType = in.readString();
        this.photo = in.readParcelable(Photo.class.getClassLoader());
    }

    public static final Creator<LinkAttachment> CREATOR = new Creator<LinkAttachment>() {
        @Override
        public LinkAttachment createFromParcel(Parcel source) {
            return new LinkAttachment(source);
        }

        @Override
        public LinkAttachment[] newArray(int size) {
            return new LinkAttachment[size];
        }
    };

    @Override
    public void parseJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject != null) {

            // A reply wrapped in a response object is unwrapped; if response holds something other
            // than an object, getJSONObject throws.
            if (jsonObject.has("response"))
                jsonObject = jsonObject.getJSONObject("response");

            itemId = jsonObject.optInt("id");
            // Falls back to name when title is absent: {"name":"Docs"} gives Docs, and with
            // neither key optString returns an empty string.
            if (jsonObject.has("title"))
                title = jsonObject.optString("title");
            else
                title = jsonObject.optString("name");

            if (jsonObject.has("description"))
                description = jsonObject.optString("description");
            else
                description = jsonObject.optString("desc");

            url = jsonObject.optString("url");
            // Both preview sizes fall back to the same built-in image when the key is missing or
            // null.
            photoSmall = jsonObject.optString("photo_50", "https://vk.com/images/lnkouter_2x.png");
            photoLarge = jsonObject.optString("photo_100", "https://vk.com/images/lnkouter_2x.png");
            // isNull is true for both an absent key and a JSON null, so on a new instance photo
            // then stays null.
            if (!jsonObject.isNull("photo"))
                photo = Photo.fromJson(jsonObject.optJSONObject("photo"));

            editTitle = jsonObject.optInt("edit_title") == 1;
            caption = jsonObject.optString("caption");
            if (!jsonObject.isNull("button")) {
                JSONObject button = jsonObject.optJSONObject("button");
                buttonTitle = button.optString("title");

                // A button without an action leaves buttonType and buttonUrl unchanged.
                if (!button.isNull("action")) {
                    JSONObject action = button.optJSONObject("action");
                    buttonType = action.optString("type");
                    buttonUrl = action.optString("url");
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
