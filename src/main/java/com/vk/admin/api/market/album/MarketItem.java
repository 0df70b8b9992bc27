/*
 * Holds one market item parsed from an API JSON object, optionally wrapped in "response", with its
 * price, currency, category, photos, like state and flags. fromJson creates an instance and runs
 * parseJson, which hands the nested category and photos to their own types. writeToParcel and the
 * Parcel constructor move the data fields in one fixed order. Tags, the click listener and the
 * shown flag stay local to the instance. List matching goes by item id only.
 */
package com.vk.admin.api.market.album;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.vk.admin.model.Attachment;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.attachments.Photo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketItem extends Attachment implements Parcelable {
    private long id;
    private long ownerId;
    private String title;
    private String description;
    /**
     * Holds the JSON amount divided by 100. It stays 0 when no price object is present.
     */
    private double price = 0;
    private String currencyName;
    private int currencyId;
    private String priceText;
    private long date;
    private String thumbPhoto;
    private int availability;
    private int likes;
    private boolean flagged;
    private boolean commentable;
    private boolean repostable;
    private boolean hidden;
    private ItemList photos;
    private MarketCategory category;
    private int extraCount;
    private boolean liked;
    /**
     * Only set from a Parcel; parseJson leaves it at 0.
     */
    private int variant = 0;

    private View.OnClickListener clickListener;
    private ArrayList<String> tags;
    /**
     * Defaults to true and is not parceled, so a restored item is shown again.
     */
    private boolean shown = true;

    public static MarketItem fromJson(JSONObject json) throws JSONException {
        MarketItem album = new MarketItem();
        album.parseJson(json);
        return album;
    }

    @Override
    public boolean isSameAs(Attachment a) {
        // Matches any MarketItem with the same id, whatever its owner.
        return a instanceof MarketItem && ((MarketItem) a).id == id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public int getLikes() {
        return likes;
    }

    public int getVariant() {
        return variant;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public MarketCategory getCategory() {
        return category;
    }

    public void setCategory(MarketCategory category) {
        this.category = category;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public ItemList getPhotos() {
        // Created empty on demand, so callers never get null.
        if (photos == null) {
            photos = new ItemList(Photo.class);
        }
        return photos;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {
            if (json.has("response")){
                // Unwraps the "response" envelope, so both the full API reply and a bare item
                // object parse.
                json = json.getJSONObject("response");
            }
            id = json.optLong("id");
            ownerId = json.optLong("owner_id");
            title = json.optString("title");
            description = json.optString("description");
            date = json.optLong("date");
            thumbPhoto = json.optString("thumb_photo");
            availability = json.optInt("availability");
            // Price fields change only when the item has a price object. Otherwise a new instance
            // keeps price 0 and priceText null.
            if (json.has("price")){
                JSONObject priceObj = json.getJSONObject("price");
                // The amount is divided as a float and then widened to double, so 12550 becomes
                // 125.5 and the result carries float precision.
                price = priceObj.optLong("amount", 0)/100f;
                priceText = priceObj.optString("text");
                // The currency id and name keep their old values when the price has no currency
                // object.
                if (priceObj.has("currency")){
                    JSONObject object = priceObj.getJSONObject("currency");
                    currencyId = object.optInt("id");
                    currencyName = object.optString("name");
                }
            }
            if (json.has("category")){
                category = new MarketCategory();
                category.parseJson(json.optJSONObject("category"));
            }
            // A new list replaces any earlier photos each time the key is present.
            if (json.has("photos")){
                JSONArray jsonArray = json.optJSONArray("photos");
                photos = new ItemList(Photo.class);
                photos.parseJsonArray(jsonArray);
            }
            // Only the integer 1 counts as true; a missing key gives false.
            commentable = json.optInt("can_comment", 0) == 1;
            repostable = json.optInt("can_repost", 0) == 1;
            if (json.has("likes")) {
                JSONObject object = json.getJSONObject("likes");
                // Both count and user_likes are read with getInt. A likes object missing either
                // key makes parseJson throw JSONException after the earlier fields are already
                // set.
                likes = object.getInt("count");
                liked = object.getInt("user_likes") == 1;
            }
        }
    }

    @Override
    public String getTitle() {
        // Key built from the owner and item ids; for example, owner -5 and id 40 give
        // "market-5_40".
        return "market" + String.valueOf(getOwnerId()) + "_" + String.valueOf(getId());
    }

    public double getPrice() {
        return price;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public String getPriceText() {
        return priceText;
    }

    public String getThumbPhoto() {
        return thumbPhoto;
    }

    public String getItemTitle() {
        return title;
    }

    public int getAvailability() {
        return availability;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setThumbPhoto(String thumbPhoto) {
        this.thumbPhoto = thumbPhoto;
    }

    /**
     * Created on first request and not parceled.
     */
    public ArrayList<String> getTags() {
        if (tags == null) {
            tags = new ArrayList<>();
        }
        return tags;
    }

    public boolean isShown() {
        return shown;
    }

    public MarketItem() {

    }

    public void setPriceText(String priceText) {
        this.priceText = priceText;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public boolean isLiked() {
        return liked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isCommentable() {
        return commentable;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor field for field. Booleans are written as the
        // ints 1 or 0.
        dest.writeLong(this.id);
        dest.writeLong(this.ownerId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeDouble(this.price);
        dest.writeString(this.currencyName);
        dest.writeInt(this.currencyId);
        dest.writeString(this.priceText);
        dest.writeLong(this.date);
        dest.writeString(this.thumbPhoto);
        dest.writeInt(this.availability);
        dest.writeInt(this.likes);
        dest.writeInt(this.extraCount);
        dest.writeInt(this.liked ? 1 : 0);
        dest.writeInt(this.flagged ? 1 : 0);
        dest.writeInt(this.commentable ? 1 : 0);
        dest.writeInt(this.repostable ? 1 : 0);
        dest.writeInt(this.hidden ? 1 : 0);
        dest.writeInt(this.variant);
        dest.writeParcelable(this.category, flags);
        dest.writeParcelable(this.photos, flags);
    }

    public MarketItem(Parcel in) {
        this.id = in.readLong();
        this.ownerId = in.readLong();
        this.title = in.readString();
        this.description = in.readString();
        this.price = in.readDouble();
        this.currencyName = in.readString();
        this.currencyId = in.readInt();
        this.priceText = in.readString();
        this.date = in.readLong();
        this.thumbPhoto = in.readString();
        this.availability = in.readInt();
        this.likes = in.readInt();
        this.extraCount = in.readInt();
        // Flags are restored by comparing with 1, matching how writeToParcel encodes them.
        this.liked = in.readInt() == 1;
        this.flagged = in.readInt() == 1;
        this.commentable = in.readInt() == 1;
        this.repostable = in.readInt() == 1;
        this.hidden = in.readInt() == 1;
        this.variant = in.readInt();
        // category and photos are read last, in the order writeToParcel wrote them.
        this.category = in.readParcelable(MarketCategory.class.getClassLoader());
        this.photos = in.readParcelable(ItemList.class.getClassLoader());
    }

    public static final Creator<MarketItem> CREATOR = new Creator<MarketItem>() {
        @Override
        public MarketItem createFromParcel(Parcel source) {
            return new MarketItem(source);
        }

        @Override
        public MarketItem[] newArray(int size) {
            return new MarketItem[size];
        }
    };
}
