/*
 * Wraps one attachment taken from a JSON attachment entry. parseJson reads the "type" string and
 * passes the object stored under the key of that same name to the matching model's factory,
 * keeping both the type and the built model. getTypeName turns the type, and for documents whether
 * an audio message is present, into a localized label from the app's string resources. Parcelling
 * writes the type, then a flag, then the model if it implements Parcelable; the Parcel constructor
 * reads them back in that same order.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.attachments.Album;
import com.vk.admin.attachments.Photo;
import com.vk.admin.d.t.poll.Poll;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentItem extends Attachment implements Parcelable {
    /**
     * Model built for the current type; it stays null when parseJson meets a type it does not
     * list.
     */
    private Attachment attachment;
    /**
     * Raw type key such as "photo" or "market_album"; it also names the JSON key that holds the
     * payload object.
     */
    private String type;

    public AttachmentItem() {
    }

    /**
     * Matching is exact and case-sensitive, and a null type makes the String switch throw
     * NullPointerException; any unlisted string, for example "story", falls to the generic
     * attachment label.
     */
    public static String getTypeName(AttachmentItem oi) {
        switch (oi.getType()) {
            case "photo":
                return App.getInstance().getString(R.string.photo);
            case "video":
                return App.getInstance().getString(R.string.video);
            case "audio":
                return App.getInstance().getString(R.string.audio);
            case "geo":
                return App.getInstance().getString(R.string.map);
            case "sticker":
                return App.getInstance().getString(R.string.sticker);
            case "gift":
                return App.getInstance().getString(R.string.gift);
            case "wall":
                return App.getInstance().getString(R.string.wall_post);
            case "page":
                return App.getInstance().getString(R.string.page);
            case "money_transfer":
                return App.getInstance().getString(R.string.money_transfer);
            case "album":
                return App.getInstance().getString(R.string.photo_album);
            case "poll":
                return App.getInstance().getString(R.string.poll);
            case "link":
                return App.getInstance().getString(R.string.link);
            case "note":
                return App.getInstance().getString(R.string.note);
            case "doc":
                // For "doc", the attachment is read as DocumentAttachment when it carries that
                // class. A document that holds an audio message is labelled as a voice
                // message instead of a document.
                if (oi.getAttachment() instanceof DocumentAttachment
                        && ((DocumentAttachment) oi.getAttachment()).getAudioMessage() != null) {
                    return App.getInstance().getString(R.string.audio_message);
                }
                return App.getInstance().getString(R.string.document);
            case "market":
                return App.getInstance().getString(R.string.market_item);
            case "market_album":
                return App.getInstance().getString(R.string.market_album);
            default:
                return App.getInstance().getString(R.string.attachment);
        }
    }

    public static AttachmentItem fromJson(JSONObject json) throws JSONException {
        AttachmentItem item = new AttachmentItem();
        item.parseJson(json);
        return item;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Layout is the type string, then an int flag of 1 when a Parcelable model follows and 0
     * otherwise; a model that is null or does not implement Parcelable is not written, so only its
     * type is stored.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        if (this.attachment == null || !(this.attachment instanceof Parcelable)) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeParcelable((Parcelable) this.attachment, flags);
        }
    }

    /**
     * Reads in writeToParcel's order; the model is rebuilt as a Photo only when the flag is 1 and
     * the type equals "photo" exactly.
     */
    public AttachmentItem(Parcel in) {
        this.type = in.readString();
        if (in.readInt() == 1) {
            if (this.type.equals("photo")) {
                this.attachment = (Photo) in.readParcelable(Photo.class.getClassLoader());
            }
        }
    }

    public static final Creator<AttachmentItem> CREATOR = new Creator<AttachmentItem>() {
        @Override
        public AttachmentItem createFromParcel(Parcel source) {
            return new AttachmentItem(source);
        }

        @Override
        public AttachmentItem[] newArray(int size) {
            return new AttachmentItem[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public Attachment getAttachment() {
        return this.attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Accepts either the bare attachment object or one wrapped in "response". The type is compared
     * ignoring case, but the payload key is the lowercase literal, so
     * {"type":"photo","photo":{...}} builds a Photo from the inner object. An unknown or missing
     * type (optString gives "") leaves the attachment as it was, and a missing payload passes null
     * to the factory; for Audio that yields an Audio with default fields.
     */
    public void parseJson(JSONObject json) throws JSONException {
        JSONObject response = json;
        if (response != null) {
            if (response.has("response")) {
                response = response.getJSONObject("response");
            }
            this.type = response.optString("type");
            if (this.type.equalsIgnoreCase("photo")) {
                this.attachment = Photo.fromJson(response.optJSONObject("photo"));
            } else if (this.type.equalsIgnoreCase("audio")) {
                this.attachment = Audio.fromJson(response.optJSONObject("audio"));
            } else if (this.type.equalsIgnoreCase("video")) {
                this.attachment = Video.fromJson(response.optJSONObject("video"));
            } else if (this.type.equalsIgnoreCase("doc")) {
                this.attachment = DocumentAttachment.fromJson(response.optJSONObject("doc"));
            } else if (this.type.equalsIgnoreCase("link")) {
                this.attachment = LinkAttachment.fromJson(response.optJSONObject("link"));
            } else if (this.type.equalsIgnoreCase("note")) {
                this.attachment = Note.parse(response.optJSONObject("note"));
            } else if (this.type.equalsIgnoreCase("page")) {
                this.attachment = Page.fromJson(response.optJSONObject("page"));
            } else if (this.type.equalsIgnoreCase("album")) {
                this.attachment = Album.fromJson(response.optJSONObject("album"));
            } else if (this.type.equalsIgnoreCase("sticker")) {
                this.attachment = Sticker.fromJson(response.optJSONObject("sticker"));
            } else if (this.type.equalsIgnoreCase("poll")) {
                this.attachment = Poll.fromJson(response.optJSONObject("poll"));
            } else if (this.type.equalsIgnoreCase("market")) {
                this.attachment = MarketItem.fromJson(response.optJSONObject("market"));
            } else if (this.type.equalsIgnoreCase("market_album")) {
                this.attachment = MarketAlbum.fromJson(response.optJSONObject("market_album"));
            } else if (this.type.equalsIgnoreCase("gift")) {
                this.attachment = Gift.fromJson(response.optJSONObject("gift"));
            } else if (this.type.equalsIgnoreCase("wall")) {
                this.attachment = WallPost.fromJson(response.optJSONObject("wall"));
            } else if (this.type.equalsIgnoreCase("money_transfer")) {
                this.attachment = MoneyTransfer.parse(response.optJSONObject("money_transfer"));
            }
        }
    }

    /**
     * Returns null; the wrapped model's own getTitle is not consulted here.
     */
    @Override
    public String getTitle() {
        return null;
    }
}
