/*
 * Holds an ad's counters. parseJson fills reach, link, group, report, hide and unsubscribe counts
 * from an API object, unwrapping "response" first. Subscribe, like and view counts are never
 * touched by parseJson and get their values only through setters called from outside. All eleven
 * counters travel through the parcel in one fixed order.
 */
package com.vk.admin.ads.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class AdStats extends Attachment implements Parcelable {

    /**
     * Every counter defaults to 0, and optLong also yields 0 for a missing or non-numeric key.
     */
    private long reachSubscribers, reachTotal, links, toGroup, joinGroup, report, hide, unsubscribe, subscribeCount, likeCount, viewCount;

	public static AdStats fromJson(JSONObject obj) throws JSONException {
		AdStats stats = new AdStats();
		stats.parseJson(obj);
		return stats;
	}

    /**
     * These three setters are the only way subscribeCount, likeCount and viewCount get values; a
     * later parseJson call leaves them as they were.
     */
    public void setViewCount(long viewCount) {
            this.viewCount = viewCount;
    }

    public long getHide() {
		return hide;
	}

	public long getJoinGroup() {
		return joinGroup;
	}

	public long getSubscribeCount() {
		return subscribeCount;
	}

	public long getLinks() {
		return links;
	}

	public long getReachSubscribers() {
		return reachSubscribers;
	}

	public long getReachTotal() {
		return reachTotal;
	}

	public long getReport() {
		return report;
	}

	public long getLikeCount() {
		return likeCount;
	}

	public long getUnsubscribe() {
		return unsubscribe;
	}

	public long getViewCount() {
		return viewCount;
	}

	// Parcelable

    public AdStats() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel layout that AdStats(Parcel) reads back; a new counter must
        // go in at the same position on both sides.
        dest.writeLong(this.reachSubscribers);
        dest.writeLong(this.reachTotal);
        dest.writeLong(this.links);
        dest.writeLong(this.toGroup);
        dest.writeLong(this.joinGroup);
        dest.writeLong(this.report);
        dest.writeLong(this.hide);
        dest.writeLong(this.unsubscribe);
        dest.writeLong(this.subscribeCount);
        dest.writeLong(this.likeCount);
        dest.writeLong(this.viewCount);
    }

    protected AdStats(Parcel in) {
        this.reachSubscribers = in.readLong();
        this.reachTotal = in.readLong();
        this.links = in.readLong();
        this.toGroup = in.readLong();
        this.joinGroup = in.readLong();
        this.report = in.readLong();
        this.hide = in.readLong();
        this.unsubscribe = in.readLong();
        this.subscribeCount = in.readLong();
        this.likeCount = in.readLong();
        this.viewCount = in.readLong();
    }

    public static final Creator<AdStats> CREATOR = new Creator<AdStats>() {
        @Override
        public AdStats createFromParcel(Parcel source) {return new AdStats(source);}

        @Override
        public AdStats[] newArray(int size) {return new AdStats[size];}
    };

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        // A null json leaves every counter unchanged rather than failing.
        if (json != null) {
            // Responses shaped as {"response": {...}} are unwrapped; getJSONObject throws
            // JSONException if that value is not an object.
            if (json.has("response"))
                json = json.getJSONObject("response");

            // optLong also parses numeric strings, e.g. "42" gives 42, and falls back to 0 when
            // the key is absent.
            reachSubscribers = json.optLong("reach_subscribers");
            reachTotal = json.optLong("reach_total");
            links = json.optLong("links");
            toGroup = json.optLong("to_group");
            joinGroup = json.optLong("join_group");
            report = json.optLong("report");
            hide = json.optLong("hide");
            unsubscribe = json.optLong("unsubscribe");
        }
    }

    public void setLikeCount(final long likeCount) {
        this.likeCount = likeCount;
    }

    public void setSubscribeCount(final long subscribeCount) {
        this.subscribeCount = subscribeCount;

    }
}
