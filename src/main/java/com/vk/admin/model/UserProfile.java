/*
 * Models a user or community member: identity, names, photo URLs, online state, friend-list
 * membership, role, ban info and counters. parseJson fills most fields from an API object, while
 * setters let callers build or adjust a profile by hand; many methods are aliases over the same
 * fields. Only a subset of the fields goes through writeToParcel and the Parcel constructor, in
 * one shared order. Ban and Counters are created lazily by their getters, so callers get an object
 * even when none was set.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends Attachment implements Parcelable {
    private long userId;
    private int sex;
    private String firstName;
    private String lastName;
    private String photo100;
    private String photo200;
    private String photo200Orig;
    private String photoMaxOrig;
    private boolean online;
    private int onlineStatus;
    private String mobilePhone;
    private String site;
    /**
     * Set to "manager" by both constructors; the Parcel constructor then overwrites it with the
     * parcelled value.
     */
    private String accessLevel;
    private boolean member = false;
    private String screenName;
    private String displayName;
    private long onlineAppId = 0;
    private String role;
    private Ban banInfo;
    private Counters counters;
    private long lastSeen = 0;
    private String deactivated;
    private String status;
    private String position;
    private long platform;
    private long onlineMobile;
    /**
     * UI selection flag and access token; neither is parcelled or touched by parseJson.
     */
    private boolean selected;
    private String accessToken;

    public void setBanInfo(Ban banInfo) {
        this.banInfo = banInfo;
    }

    /**
     * Creates and keeps an empty Ban on the first call when none was set or parsed, so the result
     * is never null.
     */
    public Ban getBanInfo() {
        if (banInfo == null) {
            banInfo = new Ban();
        }
        return banInfo;
    }

    /**
     * Same lazy creation as getBanInfo: an empty Counters is stored and returned when none exists.
     */
    public Counters getCounters() {
        if (counters == null) {
            counters = new Counters();
        }
        return counters;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public UserProfile() {
        accessLevel = "manager";
    }

    public static UserProfile fromJson(JSONObject json) throws JSONException {
        UserProfile userProfile = new UserProfile();
        userProfile.parseJson(json);
        return userProfile;
    }

    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public long getUserId() {
        return userId;
    }

    public String getLastName() {
        return lastName;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public int[] getListIds() {
        return listIds;
    }

    /**
     * Joins the names with one space; for example, "Ann" and "Lee" give "Ann Lee".
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public String getPhoto200() {
        return photo200;
    }

    public long getOnlineAppId() {
        return onlineAppId;
    }

    public String getRole() {
        return role;
    }

    public int getSex() {
        return sex;
    }

    public String getPhoto100() {
        return photo100;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isMember() {
        return member;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This sequence must mirror the Parcel constructor. Role, lists, ban info, counters,
        // status, position, display name, deactivated, last seen, platform, online mobile,
        // membership, selection and token are not written, so they come back at their defaults.
        out.writeLong(userId);
        out.writeInt(sex);
        out.writeString(firstName);
        out.writeString(lastName);
        out.writeString(photo100);
        out.writeString(photo200);
        out.writeString(photo200Orig);
        out.writeString(photoMaxOrig);
        // The boolean travels as an int, 1 for online, and is read back as true only for 1.
        out.writeInt(online ? 1 : 0);
        out.writeInt(onlineStatus);
        out.writeString(mobilePhone);
        out.writeString(site);
        out.writeLong(onlineAppId);
        out.writeString(accessLevel);
    }

    public static final Parcelable.Creator<UserProfile> CREATOR =
            new Parcelable.Creator<UserProfile>() {
                public UserProfile createFromParcel(Parcel in) {
                    return new UserProfile(in);
                }

                public UserProfile[] newArray(int size) {
                    return new UserProfile[size];
                }
            };

    public void setMember(boolean member) {
        this.member = member;
    }

    public String getDeactivated() {
        return deactivated;
    }

    public void setListIds(int[] listIds) {
        this.listIds = listIds;
    }

    /**
     * Friend-list ids; null until they are set or parsed from a lists array.
     */
    private int[] listIds;

    public String getAccessLevel() {
        return accessLevel;
    }

    public void setCounters(Counters counters) {
        this.counters = counters;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Id 800 matches a profile with no lists at all, whether null or empty; any other id, and 800
     * on a non-empty array, needs an exact element match. For example, with null lists, 800 gives
     * true and 5 gives false; with {3, 800}, 800 gives true.
     */
    public boolean containsList(int listId) {
        if (listId == 800) {
            if (listIds == null || listIds.length == 0) {
                return true;
            }
        }
        if (listIds != null) {
            for (int i = 0; i < listIds.length; i++) {
                if (listIds[i] == listId) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOnlineAppId(long onlineAppId) {
        this.onlineAppId = onlineAppId;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public UserProfile(Parcel in) {
        accessLevel = "manager";
        this.userId = in.readLong();
        this.sex = in.readInt();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.photo100 = in.readString();
        this.photo200 = in.readString();
        this.photo200Orig = in.readString();
        this.photoMaxOrig = in.readString();
        this.online = in.readInt() == 1;
        this.onlineStatus = in.readInt();
        this.mobilePhone = in.readString();
        this.site = in.readString();
        this.onlineAppId = in.readLong();
        this.accessLevel = in.readString();
    }

    public void setPhotos(String photo100, String photo200, String photo200Orig, String
            photoMaxOrig) {
        this.photo100 = photo100;
        this.photo200 = photo200;
        this.photo200Orig = photo200Orig;
        this.photoMaxOrig = photoMaxOrig;
    }

    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public void parseJson(JSONObject object) throws JSONException {
        if (object == null) {
            return;
        }
        // The response envelope is unwrapped first, so a wrapped reply and a bare user object
        // parse alike.
        if (object.has("response")) {
            object = object.getJSONObject("response");
        }
        userId = object.optLong("id");
        firstName = object.optString("first_name");
        lastName = object.optString("last_name");
        // This must run after the name fields are set, because it is built from them; displayName
        // is therefore reset on every parse.
        displayName = getFullName();
        sex = object.optInt("sex");
        photo100 = object.optString("photo_100", "https://vk.com/images/camera_100.png");
        photo200 = object.optString("photo_200", "https://vk.com/images/camera_200.png");
        // When photo_200 is absent or equals the default URL, photo200 takes photo100's value
        // instead.
        if (photo200.equals("https://vk.com/images/camera_200.png")) {
            photo200 = photo100;
        }
        photo200Orig = object.optString("photo_200_orig", "https://vk.com/images/camera_200.png");
        photoMaxOrig = object.optString("photo_max_orig", "https://vk.com/images/camera_200.png");
        // Online is true only when the value is exactly 1; a missing key or any other number gives
        // false.
        online = object.optInt("online", 0) == 1;
        mobilePhone = object.optString("mobile_phone");
        site = object.optString("site");
        // Read as a string and parsed, giving -1 when the key is absent; a non-numeric value
        // throws NumberFormatException out of parseJson.
        onlineAppId = Long.parseLong(object.optString("online_app", "-1"));
        // isNull covers both a missing key and a JSON null, and in that case listIds keeps its
        // previous value. Otherwise the array is copied element by element, and getInt throws
        // JSONException on a non-integer element.
        if (!object.isNull("lists")) {
            JSONArray jsonArray = object.getJSONArray("lists");
            listIds = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                listIds[i] = jsonArray.getInt(i);
            }
        }
        role = object.optString("role");
        // banInfo is replaced only when the key exists; otherwise any earlier Ban stays.
        if (object.has("ban_info")) {
            banInfo = Ban.fromJson(object.optJSONObject("ban_info"));
        }
        deactivated = object.optString("deactivated");
        status = object.optString("status");
        position = object.optString("position");
        onlineMobile = object.optLong("online_mobile");
        // Only the platform inside last_seen is read; lastSeen itself keeps its current value,
        // which is 0 unless set.
        JSONObject jLastSeen = object.optJSONObject("last_seen");
        if (jLastSeen != null) {
            platform = jLastSeen.optLong("platform");
        }
    }

    public long getId() {
        return userId;
    }

    public void setId(long id) {
        this.userId = id;
    }

    public String getName() {
        return getFullName();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The position of a community contact.
     */
    public String getPosition() {
        return position;
    }

    /**
     * Delegates to the online flag alone; onlineMobile and platform are not consulted.
     */
    public boolean isActive() {
        return isOnline();
    }

    /**
     * True when the user is in the friend list with this id (see containsList).
     */
    public boolean matchesFilter(int listId) {
        return containsList(listId);
    }

    /**
     * Like matchesFilter, this delegates to containsList; getLists, setLists and updateFriendLists
     * alias the listIds accessors.
     */
    public boolean isInList(int listId) {
        return containsList(listId);
    }

    public int[] getLists() {
        return getListIds();
    }

    public void setLists(int[] lists) {
        setListIds(lists);
    }

    public void updateFriendLists(int[] lists) {
        setListIds(lists);
    }

    public void setPhotoUrls(String photo100, String photo200, String photo200Orig, String photoMaxOrig) {
        setPhotos(photo100, photo200, photo200Orig, photoMaxOrig);
    }

    /**
     * getPhoto, getPhoto50, getPhotoUrl and getAvatarUrl all return photo100; getPhotoMedium
     * returns photo200, which after parsing may itself be photo100.
     */
    public String getPhoto() {
        return photo100;
    }

    public String getPhoto50() {
        return photo100;
    }

    public String getPhotoUrl() {
        return photo100;
    }

    public String getAvatarUrl() {
        return photo100;
    }

    public String getPhotoMedium() {
        return photo200;
    }

    /**
     * Goes through getBanInfo, so it also creates an empty Ban when none exists.
     */
    public Ban getBan() {
        return getBanInfo();
    }

    public long getPlatform() {
        return platform;
    }

    public void setPlatform(long platform) {
        this.platform = platform;
    }

    public long getOnlineMobile() {
        return onlineMobile;
    }

    public void setOnlineMobile(long onlineMobile) {
        this.onlineMobile = onlineMobile;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
