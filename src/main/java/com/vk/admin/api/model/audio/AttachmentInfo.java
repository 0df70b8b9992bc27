/*
 * Sorts the attachments of one message, post or response into display groups: media (photos,
 * videos, albums, stickers, market albums and graffiti previews), market items, other items
 * (audio, remaining types and geo), and a single poll. parseJson picks one of several JSON shapes,
 * an attachments array, photo, video or audio collections, or a single photo, video or market
 * object, in that order of precedence, and then adds geo independently. Lists are created lazily,
 * so each getter returns null until something lands in it. Only the media and other lists travel
 * through a Parcel; market items, the poll and the flags are not written.
 */
package com.vk.admin.api.model.audio;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;
import com.vk.admin.model.AttachmentItem;
import com.vk.admin.model.Audio;
import com.vk.admin.model.GeoAttachment;
import com.vk.admin.model.Video;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.attachments.Photo;
import com.vk.admin.d.t.poll.Poll;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentInfo extends Attachment implements Parcelable {

    /**
     * Rebuilds an instance through the protected Parcel constructor, which expects the layout
     * writeToParcel produces.
     */
    public static final Creator<AttachmentInfo> CREATOR = new Creator<AttachmentInfo>() {
        public AttachmentInfo createFromParcel(Parcel source) {
            return new AttachmentInfo(source);
        }

        public AttachmentInfo[] newArray(int size) {
            return new AttachmentInfo[size];
        }
    };
    /**
     * Set from the type of each non-poll, non-market attachment; isSticker, isEmpty and isPlain
     * all return it.
     */
    private boolean hasSticker;
    private boolean hasAttachments;
    /**
     * True when a doc attachment carries an audio message; read through hasDoc and hasInlineTime.
     */
    private boolean hasDoc;
    /**
     * Null until a media item is added; the same list backs getCollage.
     */
    private ItemList mediaItems;
    private ItemList marketItems;
    private ItemList otherItems;
    private Poll poll;
    /**
     * loaded, processed and uploading are only written through their setters here.
     */
    private boolean loaded;
    private boolean processed;
    private boolean uploading;

    /**
     * Starts from the no-arg constructor, so all flags are false before parsing.
     */
    public static AttachmentInfo fromJson(JSONObject obj) throws JSONException {
        AttachmentInfo item = new AttachmentInfo();
        item.parseJson(obj);
        return item;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public AttachmentInfo() {
        hasAttachments = false;
        hasSticker = false;
        hasDoc = false;
    }

    /**
     * Each list is preceded by a 1 or 0 presence marker, media first and other second, mirroring
     * writeToParcel; the booleans, poll and market list keep their defaults.
     */
    protected AttachmentInfo(Parcel in) {
        if (in.readInt() == 1) {
            mediaItems = ItemList.CREATOR.createFromParcel(in);
        }

        if (in.readInt() == 1) {
            otherItems = ItemList.CREATOR.createFromParcel(in);
        }
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        // An attachments key takes priority over every other shape handled below.
        if (json.has("attachments")) {
            JSONArray arr = json.getJSONArray("attachments");
            if (arr.length() > 0) {
                // Types other than audio and graffiti are gathered here and appended after the
                // loop, so audio items come first in otherItems regardless of array order.
                ArrayList<AttachmentItem> others = null;
                for (int i = 0; i < arr.length(); i++) {
                    // hasAttachments becomes true only when this array has at least one element;
                    // the other shapes do not set it.
                    hasAttachments = true;
                    AttachmentItem item = AttachmentItem.fromJson(arr.getJSONObject(i));
                    // A poll is kept aside rather than listed; with several polls the last one
                    // wins.
                    if (item.getType().equals("poll")) {
                        poll = (Poll)item.getAttachment();
                    } else if (item.getType().equals("market")) {
                        if (marketItems == null) {
                            marketItems = new ItemList(AttachmentItem.class);
                        }
                        marketItems.getItems().add(item);
                    } else {
                        hasSticker = item.getType().equals("sticker");
                        // For a doc the attachment is cast to DocumentAttachment, so a doc item
                        // must carry one.
                        hasDoc = item.getType().equals("doc") && ((DocumentAttachment) item.getAttachment()).getAudioMessage() != null;
                        // market_album is matched case-insensitively while the other media types
                        // need an exact match.
                        if (item.getType().equals("photo") || item.getType().equals("video") || item.getType().equals("album") || item.getType().equals("sticker") || item.getType().equalsIgnoreCase("market_album")) {
                            addMedia(item);
                        } else {
                            if (otherItems == null) {
                                otherItems = new ItemList(AttachmentItem.class);
                            }
                            if (item.getType().equalsIgnoreCase("audio")) {
                                otherItems.getItems().add(item);
                            } else if (item.getType().equalsIgnoreCase("doc") && ((DocumentAttachment) item.getAttachment()).getPreview() != null && ((DocumentAttachment) item.getAttachment()).hasGraffiti()) {
                                AttachmentItem attachmentAux = new AttachmentItem();
                                attachmentAux.setType("photo");
                                attachmentAux.setAttachment(((DocumentAttachment) item.getAttachment()).getPreview());
                                addMedia(attachmentAux);
                            } else {
                                if (others == null) {
                                    others = new ArrayList();
                                }
                                others.add(item);
                            }
                        }
                    }
                }
                if (others != null) {
                    if (otherItems == null) {
                        otherItems = new ItemList(AttachmentItem.class);
                    }
                    otherItems.getItems().addAll(others);
                }
            }
        } else if (json.has("photo_tags") || json.has("photos")) {
            JSONArray arr;
            // photo_tags wins when both keys are present, and each element of its items array is
            // parsed as a photo.
            if (json.has("photo_tags")) {
                arr = json.getJSONObject("photo_tags").getJSONArray("items");
            } else if (json.has("photos")) {
                arr = json.getJSONObject("photos").getJSONArray("items");
            } else {
                arr = null;
            }
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    AttachmentItem item = new AttachmentItem();
                    item.setType("photo");
                    item.setAttachment(Photo.parse(arr.getJSONObject(i)));
                    if (mediaItems == null) {
                        mediaItems = new ItemList(AttachmentItem.class);
                    }
                    mediaItems.getItems().add(item);
                }
            }
        } else if (json.has("video")) {
            // Collection responses wrap their entries in an items array; a missing or empty array
            // adds nothing.
            JSONArray arr = json.optJSONObject("video").optJSONArray("items");
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    AttachmentItem item = new AttachmentItem();
                    item.setType("video");
                    item.setAttachment(Video.fromJson(arr.getJSONObject(i)));
                    if (mediaItems == null) {
                        mediaItems = new ItemList(AttachmentItem.class);
                    }
                    mediaItems.getItems().add(item);
                }
            }
        } else if (json.has("audio")) {
            JSONArray arr = json.optJSONObject("audio").optJSONArray("items");
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    AttachmentItem item = new AttachmentItem();
                    item.setType("audio");
                    item.setAttachment(Audio.fromJson(arr.getJSONObject(i)));
                    if (otherItems == null) {
                        otherItems = new ItemList(AttachmentItem.class);
                    }
                    otherItems.getItems().add(item);
                }
            }
        } else if (json.optString("type", "").equals("photo") && (json.has("photo_75") || json.has("photo_130") || json.has("photo_604") || json.has("photo_807"))) {
            // Reached only for an object typed photo with at least one of the listed size keys; a
            // bare video likewise needs one of its thumbnail keys.
            AttachmentItem item = new AttachmentItem();
            item.setType("photo");
            item.setAttachment(Photo.parse(json));
            if (mediaItems == null) {
                mediaItems = new ItemList(AttachmentItem.class);
            }
            mediaItems.getItems().add(item);
        } else if (json.optString("type", "").equals("video") && (json.has("photo_130") || json.has("photo_320") || json.has("photo_800"))) {
            AttachmentItem item = new AttachmentItem();
            item.setType("video");
            item.setAttachment(Video.fromJson(json));
            if (mediaItems == null) {
                mediaItems = new ItemList(AttachmentItem.class);
            }
            mediaItems.getItems().add(item);
        } else if (json.optString("type", "").equals("market")) {
            // A bare market object needs no extra keys to be accepted.
            AttachmentItem item = new AttachmentItem();
            item.setType("market");
            item.setAttachment(MarketItem.fromJson(json));
            if (marketItems == null) {
                marketItems = new ItemList(AttachmentItem.class);
            }
            marketItems.getItems().add(item);
        }
        // Geo is checked after every shape, so it is appended to otherItems after any audio or
        // other attachments.
        if (json.has("geo")) {
            GeoAttachment geoAttachment = GeoAttachment.fromJson(json.optJSONObject("geo"));
            if (otherItems == null) {
                otherItems = new ItemList(AttachmentItem.class);
            }
            AttachmentItem item = new AttachmentItem();
            item.setType("geo");
            item.setAttachment(geoAttachment);
            otherItems.getItems().add(item);
        }
    }

    /**
     * Null unless a poll attachment was parsed or set; CommentList sets it on a newly posted
     * comment.
     */
    public Poll getPoll() {
        return poll;
    }

    public void setPoll(Poll poll) {
        this.poll = poll;
    }

    public void setMediaItems(ItemList mediaItems) {
        this.mediaItems = mediaItems;
    }

    public ItemList getMediaItems() {
        return mediaItems;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public boolean hasAttachments() {
        return hasAttachments;
    }

    public void setOtherItems(ItemList otherItems) {
        this.otherItems = otherItems;
    }

    public ItemList getOtherItems() {
        return otherItems;
    }

    public void setHasSticker(boolean hasSticker) {
        this.hasSticker = hasSticker;
    }

    public boolean hasSticker() {
        return hasSticker;
    }

    public boolean hasDoc() {
        return hasDoc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes a presence marker before each list so the Parcel constructor knows whether to read
     * it; each nested list then writes its own fields, starting with its item class name when that
     * is set.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written without a class name so that ItemList.CREATOR can read it back directly
        if (mediaItems != null) {
            dest.writeInt(1);
            mediaItems.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

        if (otherItems != null) {
            dest.writeInt(1);
            otherItems.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Shared by the attachments branch for media types and graffiti previews.
     */
    private void addMedia(AttachmentItem item) {
        if (mediaItems == null) {
            mediaItems = new ItemList(AttachmentItem.class);
        }
        mediaItems.getItems().add(item);
    }


    public void setMarketItems(ItemList marketItems) {
        this.marketItems = marketItems;
    }

    public ItemList getMarketItems() {
        return marketItems;
    }

    /**
     * Returns the same flag as hasSticker, isEmpty and isPlain.
     */
    public boolean isSticker() {
        return hasSticker;
    }

    /**
     * Alias of hasAttachments.
     */
    public boolean hasItems() {
        return hasAttachments;
    }

    /**
     * True for a voice message, whose bubble shows the time inside it.
     */
    public boolean hasInlineTime() {
        return hasDoc;
    }

    /**
     * Scans only otherItems; entries that are not AttachmentItem are skipped, and a null list
     * gives false.
     */
    public boolean hasGift() {
        if (otherItems != null) {
            for (Attachment item : otherItems.getItems()) {
                if (item instanceof AttachmentItem && "gift".equals(((AttachmentItem) item).getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for a sticker, which carries no text to edit or copy.
     */
    public boolean isEmpty() {
        return hasSticker;
    }

    /**
     * Delegates to isEmpty, so it also reports hasSticker.
     */
    public boolean isPlain() {
        return isEmpty();
    }

    /**
     * The photos and videos, shown as a collage.
     */
    public ItemList getCollage() {
        return mediaItems;
    }

    /**
     * The attachments shown below the collage.
     */
    public ItemList getAttachments() {
        return otherItems;
    }

    /**
     * Replaces the media list and marks the info as having attachments, unlike setMediaItems which
     * touches only the list.
     */
    public void setItems(ItemList items) {
        this.mediaItems = items;
        this.hasAttachments = true;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }
}
