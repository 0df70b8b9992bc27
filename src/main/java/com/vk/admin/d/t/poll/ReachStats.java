/*
 * Holds reach and engagement counters for a post. parseJson reads ten integer fields from the
 * first element of a "response" array, or from a bare object, and the Parcel constructor and
 * writeToParcel carry them in a fixed order. Several getters are aliases that return the same
 * field under a second name, for example getReachTotal and getTotalReach.
 */
package com.vk.admin.d.t.poll;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReachStats extends Attachment implements Parcelable {
    private int subscribersReach;
    private int totalReach;
    private int adsReach;
    private int viralReach;
    private int links;
    private int toGroup;
    private int joinGroup;
    private int hide;
    private int unsubscribe;
    private int report;

    /**
     * Works only when the response was parsed into a ReachStats; any other parser object makes the
     * cast throw ClassCastException.
     */
    public static ReachStats fromAttachment(ApiResponse res) {
        return (ReachStats) res.parser;
    }

    public static ReachStats fromJson(JSONObject js) throws JSONException {
        ReachStats stats = new ReachStats();
        stats.parseJson(js);
        return stats;
    }

    public int getJoinGroup() {
        return joinGroup;
    }

    public int getLinks() {
        return links;
    }

    public int getAdsReach() {
        return adsReach;
    }

    public int getSubscribersReach() {
        return subscribersReach;
    }

    public int getTotalReach() {
        return totalReach;
    }

    public int getViralReach() {
        return viralReach;
    }

    public ReachStats() {
    }

    /**
     * Reads report before hide and unsubscribe, which differs from the order the fields are
     * declared in. writeToParcel uses this same sequence, so the two must change together.
     */
    public ReachStats(Parcel in) {
        this.subscribersReach = in.readInt();
        this.totalReach = in.readInt();
        this.adsReach = in.readInt();
        this.viralReach = in.readInt();
        this.links = in.readInt();
        this.toGroup = in.readInt();
        this.joinGroup = in.readInt();
        this.report = in.readInt();
        this.hide = in.readInt();
        this.unsubscribe = in.readInt();
    }

    public int getReport() {
        return report;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes ten ints in the same sequence that the Parcel constructor reads them.
        dest.writeInt(this.subscribersReach);
        dest.writeInt(this.totalReach);
        dest.writeInt(this.adsReach);
        dest.writeInt(this.viralReach);
        dest.writeInt(this.links);
        dest.writeInt(this.toGroup);
        dest.writeInt(this.joinGroup);
        dest.writeInt(this.report);
        dest.writeInt(this.hide);
        dest.writeInt(this.unsubscribe);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void parseJson(JSONObject js) throws JSONException {
        if ( js == null ) return;
        // Here "response" must be an array. getJSONArray throws JSONException if it is an object,
        // and getJSONObject(0) throws if the array is empty.
        if ( js.has("response") ) {
            JSONArray ja = js.getJSONArray("response");
            js = ja.getJSONObject(0);
        }

        // Every counter uses optInt, so a missing or non-numeric key leaves 0.
        this.subscribersReach = js.optInt("reach_subscribers");
        this.totalReach = js.optInt("reach_total");
        this.adsReach = js.optInt("reach_ads");
        this.viralReach = js.optInt("reach_viral");
        this.links = js.optInt("links");
        this.toGroup = js.optInt("to_group");
        this.joinGroup = js.optInt("join_group");
        this.report = js.optInt("report");
        this.hide = js.optInt("hide");
        this.unsubscribe = js.optInt("unsubscribe");
    }

    public int getToGroup() {
        return toGroup;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getHide() {
        return hide;
    }

    public int getUnsubscribe() {
        return unsubscribe;
    }

    public static final Creator<ReachStats> CREATOR = new Creator<ReachStats>() {
        @Override
        public ReachStats createFromParcel(Parcel source) {
            return new ReachStats(source);
        }

        @Override
        public ReachStats[] newArray(int size) {
            return new ReachStats[size];
        }
    };

    /**
     * The getters from here on alias fields read above: getGroupClicks returns toGroup, getJoins
     * returns joinGroup and getLinkClicks returns links.
     */
    public int getReachTotal() {
        return totalReach;
    }

    public int getReachSubscribers() {
        return subscribersReach;
    }

    public int getReachViral() {
        return viralReach;
    }

    public int getReachAds() {
        return adsReach;
    }

    public int getGroupClicks() {
        return toGroup;
    }

    public int getJoins() {
        return joinGroup;
    }

    public int getLinkClicks() {
        return links;
    }

    public int getHidings() {
        return hide;
    }

    public int getReports() {
        return report;
    }

    /**
     * Returns the unsubscribe counter under this name.
     */
    public int getAllPostsHidings() {
        return unsubscribe;
    }
}
