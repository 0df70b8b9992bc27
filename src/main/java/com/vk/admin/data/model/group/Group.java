/*
 * Holds one community's profile, membership and extended data, filled either from an API JSON
 * object through parseJson (via fromJson) or from a Parcel, and read back through getters. Several
 * getters create an empty object on first call instead of returning null. writeToParcel and the
 * Parcel constructor must keep the same field order, since the Parcel stores no field names.
 * Fields missing from the JSON keep their defaults, which the instance initializer also sets, such
 * as a peerId of -1. getCoverUrl picks one cover image out of the parsed sizes by the caller's
 * screen width.
 */
package com.vk.admin.data.model.group;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.market.album.MarketSettings;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Ban;
import com.vk.admin.model.ContactInfo;
import com.vk.admin.model.ContentCounters;
import com.vk.admin.model.LinkAttachment;
import com.vk.admin.model.Message2;
import com.vk.admin.model.Place;
import com.vk.admin.model.Section;
import com.vk.admin.model.Topic;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group extends Attachment implements Parcelable {
    // Base
    private long id;

    // Errors
    private String deactivated;

    // Profile fields
    private long startDate;
    private String status;
    private String url;
    private String photo50;
    private String photo200;

    // boolean
    private boolean admin;
    private boolean isMember;
    private boolean verified;

    // Profile fields
    private long finishDate;
    private long invitedBy;
    /**
     * -1 means no peer id was read; it is set only from group_channel.peer_id or setPeerId.
     */
    private long peerId = -1;

    // Extended info
    private boolean canMessage;
    private Topic city;
    private Section country;
    private ItemList contacts;
    private ItemList links;
    private Place place;
    private ContentCounters counters;
    /**
     * Cover image variants in the order the "cover.images" array lists them; null until a response
     * with cover images is parsed.
     */
    private ArrayList<PhotoSize> covers;
    private Ban banInfo;

    // Market
    private MarketSettings market;

    // Additional fields
    private boolean selected;

    /**
     * Casts the response's parser to Group, so the holder must have been parsed as a Group or a
     * ClassCastException is thrown.
     */
    public static Group fromHolder(ApiResponse holder) {
        return (Group) holder.parser;
    }

    public static Group fromJson(JSONObject jsonObject) throws JSONException {
        Group group = new Group();
        group.parseJson(jsonObject);
        return group;
    }

    public long getStartDate() {
        return startDate;
    }

    public String getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getPhoto200() {
        return photo200;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isVerified() {
        return verified;
    }

    public int getAdminLevel() {
        return adminLevel;
    }

    /**
     * Creates and keeps an empty Ban on first call when none was parsed or set, so callers never
     * get null, and the same empty instance is returned afterwards.
     */
    public Ban getBanInfo() {
        if (banInfo == null) {
            banInfo = new Ban();
        }
        return banInfo;
    }

    public String getPhoto100() {
        return photo100;
    }

    public Topic getCity() {
        return city;
    }

    public ItemList getContacts() {
        return contacts;
    }

    public boolean isMember() {
        return isMember;
    }

    /**
     * Same lazy default as getBanInfo: an empty ContentCounters is created and kept when none was
     * parsed or read from a Parcel.
     */
    public ContentCounters getCounters() {
        if (counters == null) {
            counters = new ContentCounters();
        }
        return counters;
    }

    public Section getCountry() {
        return country;
    }

    public String getDeactivated() {
        return deactivated;
    }

    public String getDescription() {
        return description;
    }

    public long getFinishDate() {
        return finishDate;
    }

    public long getPeerId() {
        return peerId;
    }

    /**
     * Returns a boxed Long built from the primitive id, so it is never null.
     */
    public Long getId() {
        return id;
    }

    public int getClosedLevel() {
        return closedLevel;
    }

    /**
     * When no links were parsed or read, an empty ItemList typed for LinkAttachment is created and
     * stored, so the result is never null.
     */
    public ItemList getLinks() {
        if (links == null) {
            links = new ItemList(LinkAttachment.class);
        }
        return links;
    }

    public MarketSettings getMarket() {
        return market;
    }

    public int getMemberStatus() {
        return memberStatus;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public String getName() {
        return name;
    }

    public Place getPlace() {
        return place;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getSite() {
        return site;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Arguments go small, medium, large into photo50, photo100 and photo200; getPhoto and
     * getPhotoUrl both return the medium one.
     */
    public void setPhotoUrls(String urlSmall, String url, String urlLarge) {
        this.photo50 = urlSmall;
        this.photo100 = url;
        this.photo200 = urlLarge;
    }

    public void setMember(boolean member) {
        this.isMember = member;
    }

    public void setMemberStatus(int status) {
        this.memberStatus = status;
    }

    public void setAdminLevel(int level) {
        this.adminLevel = level;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setStartDate(long start_date) {
        this.startDate = start_date;
    }

    public boolean isCanPost() {
        return canPost;
    }

    public boolean isCanMessage() {
        return canMessage;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isCanUploadVideo() {
        return canUploadVideo;
    }

    public void setCanMessage(boolean canMessage) {
        this.canMessage = canMessage;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public void setBanInfo(Ban banInfo) {
        this.banInfo = banInfo;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setPeerId(long peerId) {
        this.peerId = peerId;
    }

    public Group() {}

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any field added to one must
     * be added at the same position in the other. verified, peerId, banInfo and lastMessage are
     * not in the Parcel, so they come back as their defaults, with peerId at -1.
     */
    protected Group(Parcel in) {
        id = in.readLong();
        startDate = in.readLong();
        finishDate = in.readLong();
        invitedBy = in.readLong();
        name = in.readString();
        screenName = in.readString();
        type = in.readString();
        status = in.readString();
        photo50 = in.readString();
        photo100 = in.readString();
        photo200 = in.readString();
        description = in.readString();
        site = in.readString();
        url = in.readString();
        closed = in.readByte() != 0;
        admin = in.readByte() != 0;
        isMember = in.readByte() != 0;
        canMessage = in.readByte() != 0;
        adminLevel = in.readInt();
        membersCount = in.readInt();
        memberStatus = in.readInt();
        closedLevel = in.readInt();
        market = in.readParcelable(MarketSettings.class.getClassLoader());
        city = in.readParcelable(Topic.class.getClassLoader());
        country = in.readParcelable(Section.class.getClassLoader());
        contacts = in.readParcelable(ItemList.class.getClassLoader());
        links = in.readParcelable(ItemList.class.getClassLoader());
        place = in.readParcelable(Place.class.getClassLoader());
        favorite = in.readByte() != 0;
        note = in.readString();
        canUploadVideo = in.readByte() != 0;
        hidden = in.readByte() != 0;
        selected = in.readByte() != 0;
        canPost = in.readByte() != 0;
        counters = in.readParcelable(ContentCounters.class.getClassLoader());
        // A null covers list written by writeTypedList reads back as null, which getCoverUrl
        // treats as no cover.
        covers = in.createTypedArrayList(PhotoSize.CREATOR);
        deactivated = in.readString();
    }

    @Override
    public void parseJson(JSONObject data) throws JSONException {
        // A null object leaves every field as it was; an object under "response" is unwrapped so a
        // full reply parses like its inner object.
        if (data == null)
            return;

        if (data.has("response")) {
            data = data.getJSONObject("response");
        }

        // A string id is reduced to the digits after its last underscore, e.g. "5_123" gives 123.
        // A string with no underscore is parsed whole because lastIndexOf returns -1, and
        // non-numeric text throws NumberFormatException. Numeric ids are read directly, and a
        // missing id gives 0.
        Object id = data.opt("id");
        if (id instanceof String) {
            String externalId;
            externalId = (String) id;
            this.id = Long.parseLong(externalId.substring(externalId.lastIndexOf("_") + 1));
        } else {
            this.id = data.optLong("id");
        }

        // title, when present, overrides name, so either key fills the same field; a missing name
        // yields an empty string, since optString returns "" rather than null.
        name = data.optString("name");
        if (data.has("title")) {
            name = data.optString("title");
        }

        url = data.optString("url");
        screenName = data.optString("screen_name");
        type = data.optString("type");
        // Missing photo keys fall back to a fixed placeholder image address for each size, so the
        // photo fields are not empty after parsing.
        photo50 = data.optString("photo_50", "https://vk.com/images/deactivated_50.png");
        photo100 = data.optString("photo_100", "https://vk.com/images/deactivated_100.png");
        photo200 = data.optString("photo_200", "https://vk.com/images/deactivated_200.png");
        // closed is true for any positive is_closed value, e.g. 1 or 2, while closedLevel keeps
        // the exact number.
        closedLevel = data.optInt("is_closed", 0);
        closed = closedLevel > 0;
        // These flags are true only for the value 1; 0, a missing key or any other number such as
        // 2 gives false.
        admin = (data.optInt("is_admin", 0) == 1);
        isMember = (data.optInt("is_member", 0) == 1);
        adminLevel = data.optInt("admin_level", 0);
        status = data.optString("status");
        site = data.optString("site");
        description = data.optString("description");
        favorite = (data.optInt("is_favorite", 0) == 1);
        membersCount = data.optInt("members_count", 0);
        startDate = data.optLong("start_date", 0);
        finishDate = data.optLong("finish_date", 0);
        invitedBy = data.optLong("invited_by");
        canUploadVideo = (data.optInt("can_upload_video", 0) == 1);
        canMessage = (data.optInt("can_message", 0) == 1);
        memberStatus = data.optInt("member_status");
        canPost = (data.optInt("can_post", 0) == 1);
        verified = (data.optInt("verified", 0) == 1);

        // lastMessage is only replaced when the key is present, so reparsing without it keeps the
        // earlier message.
        if (data.has("last_message")) {
            lastMessage = Message2.fromJson(data.optJSONObject("last_message"));
        }

        // peer_id is read only when group_channel is an object; any other value leaves peerId as
        // it was, -1 on a fresh instance, while a channel object without peer_id gives 0.
        if (data.has("group_channel")) {
            Object channel = data.opt("group_channel");
            if (channel instanceof JSONObject) {
                peerId = ((JSONObject) channel).optLong("peer_id");
            }
        }

        // market is parsed only when it is an object, so a non-object value is skipped instead of
        // throwing.
        if (data.has("market")) {
            Object marketObject = data.get("market");
            if (marketObject instanceof JSONObject) {
                market = MarketSettings.fromJson((JSONObject) marketObject);
            }
        }

        // Unlike market, city and country use getJSONObject, which throws JSONException when the
        // value is not an object.
        if (data.has("city")) {
            city = Topic.fromJson(data.getJSONObject("city"));
        }
        if (data.has("country")) {
            country = Section.fromJson(data.getJSONObject("country"));
        }

        // The ItemList is created only for a non-empty array; an empty array runs no loop
        // iterations and leaves contacts unchanged, which is null on a fresh instance.
        if (data.has("contacts")) {
            JSONArray array = data.getJSONArray("contacts");

            if (array.length() > 0)
                contacts = new ItemList(ContactInfo.class);

            for (int i = 0; i < array.length(); i++) {
                ContactInfo info = ContactInfo.fromJson(array.getJSONObject(i));
                contacts.getItems().add(info);
            }
        }

        // links is replaced by a fresh list whenever the key is present, and ItemList itself
        // parses the array into LinkAttachment items.
        if (data.has("links")) {
            links = new ItemList(LinkAttachment.class);
            links.parseJson(data.getJSONArray("links"));
        }

        if (data.has("place")) {
            place = Place.fromJson(data.getJSONObject("place"));
        }

        // Non-object counters values are skipped, leaving counters for getCounters to default.
        if (data.has("counters")) {
            Object countersObj = data.get("counters");
            if (countersObj instanceof JSONObject) {
                JSONObject counters = (JSONObject) countersObj;

                this.counters = ContentCounters.fromJson(counters);
            }
        }

        // covers is rebuilt only when the cover has images, with one PhotoSize per entry in array
        // order.
        if (data.has("cover")) {
            JSONObject coverJson = data.optJSONObject("cover");
            if (coverJson.has("images")) {
                JSONArray array = coverJson.getJSONArray("images");
                covers = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    covers.add(PhotoSize.fromJson(object));
                }
            }
        }

        if (data.has("ban_info")) {
            banInfo = Ban.fromJson(data.optJSONObject("ban_info"));
        }

        // deactivated stays null unless the key is present; isActive treats null and an empty
        // string alike.
        if (data.has("deactivated")) {
            deactivated = data.optString("deactivated");
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here defines the Parcel layout that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(startDate);
        dest.writeLong(finishDate);
        dest.writeLong(invitedBy);
        dest.writeString(name);
        dest.writeString(screenName);
        dest.writeString(type);
        dest.writeString(status);
        dest.writeString(photo50);
        dest.writeString(photo100);
        dest.writeString(photo200);
        dest.writeString(description);
        dest.writeString(site);
        dest.writeString(url);
        dest.writeByte((byte) (closed ? 1 : 0));
        dest.writeByte((byte) (admin ? 1 : 0));
        dest.writeByte((byte) (isMember ? 1 : 0));
        dest.writeByte((byte) (canMessage ? 1 : 0));
        dest.writeInt(adminLevel);
        dest.writeInt(membersCount);
        dest.writeInt(memberStatus);
        dest.writeInt(closedLevel);
        dest.writeParcelable(market, flags);
        dest.writeParcelable(city, flags);
        dest.writeParcelable(country, flags);
        dest.writeParcelable(contacts, flags);
        dest.writeParcelable(links, flags);
        dest.writeParcelable(place, flags);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeString(note);
        dest.writeByte((byte) (canUploadVideo ? 1 : 0));
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (canPost ? 1 : 0));
        dest.writeParcelable(counters, flags);
        dest.writeTypedList(covers);
        dest.writeString(deactivated);
    }

    /**
     * createFromParcel returns null when reading throws BadParcelableException, after printing the
     * stack trace, so callers must allow a null result.
     */
    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            try {
                return new Group(in);
            } catch (BadParcelableException ignored) {
                ignored.printStackTrace();
                return null;
            }
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * Maps the width to a fixed target: up to 250 gives 200, 251 to 400 gives 400, 401 to 795
     * gives 795, 796 to 1079 gives 1080, and 1080 or more gives 1590; e.g. 720 selects 795. The
     * first cover whose width equals the target exactly is used, and with no exact match or no
     * covers the result is null.
     */
    public String getCoverUrl(int screenWidth) {
        if (covers == null) {
            return null;
        }

        int targetWidth;
        if (screenWidth <= 250) {
            targetWidth = 200;
        } else if (screenWidth > 250 && screenWidth <= 400) {
            targetWidth = 400;
        } else if (screenWidth > 400 && screenWidth <= 795) {
            targetWidth = 795;
        } else if (screenWidth > 795 && screenWidth < 1080) {
            targetWidth = 1080;
        } else {
            targetWidth = 1590;
        }

        for (PhotoSize size : covers) {
            if (size.getWidth() == targetWidth) {
                return size.getUrl();
            }
        }
        return null;
    }

    //GROUP FIELDS

    private String name;
    private String screenName;
    private int closedLevel;
    private boolean closed;
    private String type;
    private int adminLevel;
    private String description;
    private String site;
    private String photo100;
    private int membersCount;
    private boolean canPost;
    private boolean hidden;
    private boolean favorite;
    private String note;
    private boolean canUploadVideo;
    private int memberStatus;
    private Message2 lastMessage;

    {
        // The instance initializer runs before each constructor body, so both constructors start
        // from these defaults, including a peerId of -1.
        adminLevel = 0;
        membersCount = 0;
        memberStatus = 0;
        closedLevel = 0;
        canUploadVideo = false;
        hidden = false;
        selected = false;
        canPost = false;
        peerId = -1;
    }

    public String getPhoto() {
        return photo100;
    }

    public String getPhotoUrl() {
        return photo100;
    }

    /**
     * The community's last message (last_message), or null when the response had none.
     */
    public Message2 getLastMessage() {
        return lastMessage;
    }

    public void setPhotos(String urlSmall, String url, String urlLarge) {
        setPhotoUrls(urlSmall, url, urlLarge);
    }

    /**
     * Delegates to getBanInfo, so it also creates and keeps an empty Ban when none is set.
     */
    public Ban getBan() {
        return getBanInfo();
    }

    public boolean canUploadVideo() {
        return isCanUploadVideo();
    }

    /**
     * False for a deactivated (deleted or banned) community.
     */
    public boolean isActive() {
        // Any non-empty deactivated value, whatever its text, counts as inactive.
        return getDeactivated() == null || getDeactivated().length() == 0;
    }
}
