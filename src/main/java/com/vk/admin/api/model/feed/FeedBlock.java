/*
 * Models one feed block parsed from JSON: a date, an icon, a combined title and footer, a main and
 * an optional additional FeedItem, FeedItem attachments, ActionButton buttons and a LinkAction.
 * parseJson builds the nested objects through their own parse methods. bindProfiles then hands the
 * caller's account and profile maps down to each FeedItem so they can resolve their pictures. The
 * Parcel constructor restores the fields in the order writeToParcel wrote them.
 */
package com.vk.admin.api.model.feed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vk.admin.api.TextFormatter;
import com.vk.admin.model.Attachment;
import com.vk.admin.attachment.EmptyAttachment;
import com.vk.admin.api.model.audio.ItemList;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class FeedBlock extends EmptyAttachment implements Parcelable {
    private long date;
    private String iconType;
    /**
     * Holds the formatted header and text joined by a newline; footer is formatted on its own.
     */
    private CharSequence title;
    private CharSequence footer;

    private String iconUrl;
    private FeedItem mainItem;
    private FeedItem additionalItem;
    private ItemList attachments;
    private ItemList buttons;
    private LinkAction action;

    public FeedBlock() {
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if(json != null){
            // A wrapper with a "response" key is unwrapped first; getJSONObject throws if that
            // value is not an object.
            if(json.has("response")){
                json = json.getJSONObject("response");
            }

            date = json.optLong("date");
            iconType = json.optString("icon_type");
            String text = json.optString("text");
            footer = TextFormatter.format(json.optString("footer"));
            String header = json.optString("header");
            iconUrl = json.optString("icon_url");

            // The main item is parsed with additional false and the additional item with true,
            // which makes FeedItem store an inline image as a user profile or as a photo
            // respectively.
            if(json.has("main_item")){
                mainItem = FeedItem.parse(json.optJSONObject("main_item"), false);
            }

            if(json.has("additional_item")){
                additionalItem = FeedItem.parse(json.optJSONObject("additional_item"), true);
            }

            // Attachments are parsed as FeedItem entries; bindProfiles relies on this element type
            // when it casts the list.
            if(json.has("attachments")){
                attachments = new ItemList(FeedItem.class);
                attachments.parse(json.optJSONArray("attachments"));
            }

            if(json.has("action")){
                action = LinkAction.parse(json.optJSONObject("action"));
            }

            // optString yields an empty string for a missing key, so header "Hi" with text "There"
            // gives "Hi\nThere", and with no text the title is just "Hi".
            if(text != null && text.length() > 0) {
                text = header + "\n" + text;
            } else {
                text = header;
            }

            title = TextFormatter.format(text);

            // Buttons stay null unless "buttons" is a non-empty array, so an empty array and a
            // missing key look the same to getButtons.
            Object jsonBtn = json.opt("buttons");
            if(jsonBtn instanceof JSONArray){
                JSONArray array = (JSONArray)jsonBtn;
                if(array.length() > 0){
                    buttons = new ItemList(ActionButton.class);
                    buttons.parse(array);
                }
            }
        }
    }

    public FeedItem getAdditionalItem() {
        return additionalItem;
    }

    public ItemList getAttachments() {
        return attachments;
    }

    public ItemList getButtons() {
        return buttons;
    }

    public long getDate() {
        return date;
    }

    public CharSequence getFooter() {
        return footer;
    }

    /**
     * Returns the combined header and text; the overridden getTitle below returns null instead.
     */
    public CharSequence getTitle12() {
        return title;
    }

    public String getIconType() {
        return iconType;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public FeedItem getMainItem() {
        return mainItem;
    }

    public LinkAction getAction() {
        return action;
    }

    /**
     * Each nested item that was parsed gets the same two maps; items absent from the JSON are
     * skipped, and buttons and action are not visited.
     */
    public void bindProfiles(Map<Long, Attachment> accounts, Map<String, Attachment> profiles) {
        if(mainItem!=null) {
            mainItem.bindProfiles(accounts, profiles);
        }
        if(additionalItem != null) {
            additionalItem.bindProfiles(accounts, profiles);
        }

        if(attachments != null){
            for(FeedItem item : (ArrayList<FeedItem>) (ArrayList) attachments.getItems()){
                item.bindProfiles(accounts, profiles);
            }
        }
    }

    /**
     * Creates a block and fills it; a null json gives a block with every field at its default.
     */
    public static FeedBlock parse(JSONObject json) throws JSONException {
        FeedBlock item = new FeedBlock();
        item.parseJson(json);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields follow the superclass state in the exact order the Parcel constructor reads them;
        // nested objects that may be null go through writeParcelable, and the matching
        // readParcelable calls restore them.
        super.writeToParcel(dest, flags);
        dest.writeLong(this.date);
        dest.writeString(this.iconType);
        dest.writeString(this.iconUrl);
        // TextUtils.writeToParcel keeps the CharSequence rather than a plain String, and
        // CHAR_SEQUENCE_CREATOR reads it back in the same position.
        TextUtils.writeToParcel(this.title, dest, flags);
        TextUtils.writeToParcel(this.footer, dest, flags);
        dest.writeParcelable(this.mainItem, flags);
        dest.writeParcelable(this.additionalItem, flags);
        dest.writeParcelable(this.attachments, flags);
        dest.writeParcelable(this.buttons, flags);
        dest.writeParcelable(this.action, flags);
    }

    public FeedBlock(Parcel in) {
        super(in);
        this.date = in.readLong();
        this.iconType = in.readString();
        this.iconUrl = in.readString();
        this.title = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        this.footer = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        this.mainItem = in.readParcelable(FeedItem.class.getClassLoader());
        this.additionalItem = in.readParcelable(FeedItem.class.getClassLoader());
        this.attachments = in.readParcelable(ItemList.class.getClassLoader());
        this.buttons = in.readParcelable(ItemList.class.getClassLoader());
        this.action = in.readParcelable(LinkAction.class.getClassLoader());
    }

    @Override
    public String getTitle() {
        return null;
    }

    public static final Parcelable.Creator<FeedBlock> CREATOR = new Parcelable.Creator<FeedBlock>() {
        @Override
        public FeedBlock createFromParcel(Parcel source) {
            return new FeedBlock(source);
        }

        @Override
        public FeedBlock[] newArray(int size) {
            return new FeedBlock[size];
        }
    };
}
