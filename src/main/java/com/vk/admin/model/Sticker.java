/*
 * Describes a sticker image: id, image URLs at five sizes, product id, native size, and a display
 * size scaled to fit a square box. Either parseJson fills the URLs and size from JSON, or
 * loadPhotoUrls builds the URLs from the id alone and assumes a 512 by 512 image. Both then call
 * updateScaledSize, so the scaled dimensions follow width and height. A Parcel round trip copies
 * the stored scaled size instead of recomputing it.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.vk.admin.utils.CommonUtils;

import org.json.JSONObject;

public class Sticker extends Attachment implements Parcelable {

    /**
     * Computed once when the class is initialised from 130 dp. It serves as both sides of the
     * fitting box and as the starting value of every size field below.
     */
    private static int DEFAULT_SIZE = CommonUtils.dpToPx(130.0F);

    private int id;

    private String photo512;
    private String photo352;
    private String photo256;
    private String photo128;
    private String photo64;
    private long productId;

    private int scaledWidth = DEFAULT_SIZE;
    private int scaledHeight = DEFAULT_SIZE;

    private int width = DEFAULT_SIZE;
    private int height = DEFAULT_SIZE;

    /**
     * Fits width by height into a DEFAULT_SIZE square through CommonUtils.scaleDimensions and
     * stores the resulting pair.
     */
    private void updateScaledSize() {
        Pair<Integer, Integer> result = CommonUtils.scaleDimensions(width, height, DEFAULT_SIZE, DEFAULT_SIZE, false);
        this.scaledWidth = result.first;
        this.scaledHeight = result.second;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    public Sticker() {

    }

    public String getPhoto512() {
        return photo512;
    }

    /**
     * Formats the id and pixel size into the sticker image URL; id 7 with size 128 gives the path
     * /images/stickers/7/128b.png.
     */
    public static String buildUrl(int id, int size) {
        return String.format("https://vk.com/images/stickers/%1$d/%2$db.png", id, size);
    }

    /**
     * The URLs are built from the current id, so setId must come first.
     */
    public void loadPhotoUrls() {
        this.photo512 = buildUrl(id, 512);
        this.photo128 = buildUrl(id, 128);
        this.photo352 = buildUrl(id, 352);
        this.photo256 = buildUrl(id, 256);
        this.photo64 = buildUrl(id, 64);
        // The built URLs carry no size data, so 512 is assumed before rescaling.
        this.width = 512;
        this.height = 512;
        updateScaledSize();
    }

    protected Sticker(Parcel in) {
        // Reads in exactly the order writeToParcel writes, including the five URLs in their 256,
        // 352, 512, 128, 64 sequence.
        id = in.readInt();
        scaledWidth = in.readInt();
        scaledHeight = in.readInt();
        photo256 = in.readString();
        photo352 = in.readString();
        photo512 = in.readString();
        photo128 = in.readString();
        photo64 = in.readString();
        width = in.readInt();
        height = in.readInt();
        productId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(scaledWidth);
        dest.writeInt(scaledHeight);
        dest.writeString(photo256);
        dest.writeString(photo352);
        dest.writeString(photo512);
        dest.writeString(photo128);
        dest.writeString(photo64);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(productId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void parseJson(JSONObject json) {
        // Has no null check, so json must not be null; missing width or height read as 0 before
        // rescaling.
        this.id = json.optInt("id");
        this.photo64 = json.optString("photo_64");
        this.photo128 = json.optString("photo_128");
        this.photo256 = json.optString("photo_256");
        this.photo352 = json.optString("photo_352");
        this.photo512 = json.optString("photo_512");
        this.width = json.optInt("width");
        this.height = json.optInt("height");
        this.productId = json.optLong("product_id");
        // Recomputes the display size from the width and height just parsed.
        updateScaledSize();
    }

    public static Sticker fromJson(JSONObject json) {
        Sticker sticker = new Sticker();
        sticker.parseJson(json);
        return sticker;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
