/*
 * Models one ad's settings. parseJson reads an API object, unwrapping "response" first. It
 * converts prices from hundredths and derives a combined status. It turns link-type,
 * age-restriction and retargeting-event codes into display strings from the application context's
 * resources. updateTexts keeps the formatted limit and price strings in step with the numbers, and
 * each numeric setter calls it after changing its field. Retargeting groups come from joining two
 * JSON structures on group id. preview and stats are attached separately through setters, and the
 * Parcelable pair mirrors one fixed field order.
 */
package com.vk.admin.ads.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.LongSparseArray;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.model.Attachment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdDetails extends Attachment implements Parcelable {

	private long id, campaignId;
	private float cpc, cpm;
	/**
	 * format defaults to 1, and parseJson also falls back to 1 when ad_format is absent.
	 */
	private int format = 1, costType, impressionsLimit, allLimit, dayLimit, category1Id, category2Id, status, approved;
	private String adPlatform, name, dayLimitText, allLimitText, linkTypeText, cpcText, cpmText;
	private String ageLimit;
	private boolean adPlatformNoWall, video, disclaimerMedical, disclaimerSpecialist, impressionsLimited, disclaimerSupplements;
	private AdCreative preview;
	private ItemList stats;

    /**
     * Each entry is a two-element array: the group name (a String, possibly null) and the String[]
     * of localized event names for that group.
     */
    private ArrayList<Object[]> retargetingGroups;

	public String getAgeLimit() {
		return ageLimit;
	}

	public static AdDetails fromJson(JSONObject obj) throws JSONException {
		AdDetails ad = new AdDetails();
		ad.parseJson(obj);
		return ad;
	}

	public int getAllLimit() {
		return allLimit;
	}

	public String getAllLimitText() {
		return allLimitText;
	}

	public String getAdPlatform() {
		return adPlatform;
	}

	public int getApproved() {
		return approved;
	}

	public float getCpc() {
		return cpc;
	}

	public String getCpcText() {
		return cpcText;
	}

	public float getCpm() {
		return cpm;
	}

	public String getCpmText() {
		return cpmText;
	}

	public int getCostType() {
		return costType;
	}

	public int getDayLimit() {
		return dayLimit;
	}

	public String getDayLimitText() {
		return dayLimitText;
	}

	public ArrayList<Object[]> getRetargetingGroups() {
		return retargetingGroups;
	}

	public long getId() {
		return id;
	}

	public int getImpressionsLimit() {
		return impressionsLimit;
	}

	public String getLinkTypeText() {
		return linkTypeText;
	}

	public String getName() {
		return name;
	}

	public AdCreative getPreview() {
		return preview;
	}

	public ItemList getStats() {
		return stats;
	}

	public int getStatus() {
		return status;
	}

	public boolean isDisclaimerMedical() {
		return disclaimerMedical;
	}

	public boolean isDisclaimerSpecialist() {
		return disclaimerSpecialist;
	}

    public boolean isDisclaimerSupplements() {
        return disclaimerSupplements;
    }

	// Parcelable

	@Override
	public int describeContents() {
		return 0;
	}

	public AdDetails() {}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here defines the parcel layout; AdDetails(Parcel) reads the same sequence,
		// with booleans travelling as single bytes 1 or 0.
		dest.writeLong(this.id);
		dest.writeLong(this.campaignId);
		dest.writeFloat(this.cpc);
		dest.writeFloat(this.cpm);
		dest.writeInt(this.format);
		dest.writeInt(this.costType);
		dest.writeInt(this.impressionsLimit);
		dest.writeInt(this.allLimit);
		dest.writeInt(this.dayLimit);
		dest.writeInt(this.category1Id);
		dest.writeInt(this.category2Id);
		dest.writeInt(this.status);
		dest.writeInt(this.approved);
		dest.writeString(this.adPlatform);
		dest.writeString(this.name);
		dest.writeString(this.dayLimitText);
		dest.writeString(this.allLimitText);
		dest.writeString(this.linkTypeText);
		dest.writeByte(this.adPlatformNoWall ? (byte) 1 : (byte) 0);
		dest.writeByte(this.video ? (byte) 1 : (byte) 0);
		dest.writeByte(this.disclaimerMedical ? (byte) 1 : (byte) 0);
		dest.writeByte(this.disclaimerSpecialist ? (byte) 1 : (byte) 0);
		dest.writeByte(this.disclaimerSupplements ? (byte) 1 : (byte) 0);
		dest.writeByte(this.impressionsLimited ? (byte) 1 : (byte) 0);
		dest.writeString(this.cpcText);
		dest.writeString(this.cpmText);
	}

	protected AdDetails(Parcel in) {
		this.format = 1;
		this.id = in.readLong();
		this.campaignId = in.readLong();
		this.cpc = in.readFloat();
		this.cpm = in.readFloat();
		this.format = in.readInt();
		this.costType = in.readInt();
		this.impressionsLimit = in.readInt();
		this.allLimit = in.readInt();
		this.dayLimit = in.readInt();
		this.category1Id = in.readInt();
		this.category2Id = in.readInt();
		this.status = in.readInt();
		this.approved = in.readInt();
		this.adPlatform = in.readString();
		this.name = in.readString();
		this.dayLimitText = in.readString();
		this.allLimitText = in.readString();
		this.linkTypeText = in.readString();
		// Any nonzero byte reads as true, matching the 1/0 encoding in writeToParcel.
		this.adPlatformNoWall = in.readByte() != 0;
		this.video = in.readByte() != 0;
		this.disclaimerMedical = in.readByte() != 0;
		this.disclaimerSpecialist = in.readByte() != 0;
		this.disclaimerSupplements = in.readByte() != 0;
		this.impressionsLimited = in.readByte() != 0;
		this.cpcText = in.readString();
		this.cpmText = in.readString();
	}

	public static final Creator<AdDetails> CREATOR = new Creator<AdDetails>() {
		@Override
		public AdDetails createFromParcel(Parcel source) {return new AdDetails(source);}

		@Override
		public AdDetails[] newArray(int size) {return new AdDetails[size];}
	};

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		if (json != null) {
			if (json.has("response"))
				json = json.getJSONObject("response");

			id = json.optLong("id");
			campaignId = json.optLong("campaign_id");
			format = json.optInt("ad_format", 1);
			costType = json.optInt("cost_type");

			// The API value is divided by 100, e.g. cpc 250 becomes 2.5; when the key is absent
			// the field keeps its previous value.
			if (json.has("cpc"))
				cpc = (float) (json.optDouble("cpc") / 100);

			if (json.has("cpm"))
				cpm = (float) (json.optDouble("cpm") / 100);

			impressionsLimit = json.optInt("impressions_limit");
			// Flags arrive as integers; only exactly 1 counts as true, so 0, 2 or a missing key
			// give false.
			impressionsLimited = json.optInt("impressions_limited") == 1;

			adPlatform = json.optString("ad_platform");
			adPlatformNoWall = json.optInt("ad_platform_no_wall") == 1;
			allLimit = json.optInt("all_limit");
			dayLimit = json.optInt("day_limit");
			category1Id = json.optInt("category1_id");
			category2Id = json.optInt("category2_id");
			status = json.optInt("status");
			name = json.optString("name");
			approved = json.optInt("approved");
			video = json.optInt("video") == 1;

			// a stopped but approved ad gets its own status
			if (status == 0 && approved == 1){
				status = 4;
			}

			// A missing link_type gives 0, which, like any code outside 1 to 12, matches no case
			// and leaves linkTypeText unchanged (null on a fresh object).
			int linkType = json.optInt("link_type", 0);

            // The same context is reused for the retargeting event names further down.
            final Context ctx = App.getInstance();
            switch (linkType){
                case 1:
                    linkTypeText = ctx.getString(R.string.ads_ad_link_type_group);
                    break;
                case 2:
                    linkTypeText = ctx.getString(R.string.ads_ad_link_type_event);
                    break;
                case 3:
                    linkTypeText = ctx.getString(R.string.ads_ad_link_type_market);
                    break;
                case 4:
                    linkTypeText = ctx.getString(R.string.ads_ad_link_type_app);
                    break;
                case 5:
                    linkTypeText = ctx.getString(R.string.ads_ad_link_type_url);
                    break;
                case 6:
                    linkTypeText = ctx.getString(R.string.ads_ad_link_type_public);
                    break;
                case 7:
                    linkTypeText = ctx.getString(R.string.ads_ad_link_type_video);
                    break;
                case 8:
                    linkTypeText = ctx.getString(R.string.ads_ad_link_type_mobile_app_android);
                    break;
                case 9:
                    linkTypeText = ctx.getString(R.string.ads_ad_link_type_mobile_app_iphone);
                    break;
                case 10:
                    linkTypeText = ctx.getString(R.string.ads_ad_link_type_mobile_app_wphone);
                    break;
                case 11:
                    linkTypeText = ctx.getString(R.string.ads_ad_link_type_post_with_shadow);
                    break;
                case 12:
                    linkTypeText = ctx.getString(R.string.ads_ad_link_type_post_stealth);
                    break;
            }

			// An absent or unlisted age_restriction matches no case, so ageLimit stays as it was;
			// e.g. "4" gives "16+".
			switch (json.optString("age_restriction")){
				case "1":
					ageLimit = "0+";
					break;
				case "2":
					ageLimit = "6+";
					break;
				case "3":
					ageLimit = "12+";
					break;
				case "4":
					ageLimit = "16+";
					break;
				case "5":
					ageLimit = "18+";
					break;
			}

			disclaimerMedical = json.optInt("disclaimer_medical") == 1;
			disclaimerSpecialist = json.optInt("disclaimer_specialist") == 1;
			disclaimerSupplements = json.optInt("disclaimer_supplements") == 1;

            // Runs after cpc, cpm, costType and both limits are parsed, because the formatted
            // texts are derived from them.
            updateTexts();

            JSONArray jgroups = json.optJSONArray("ad_target_groups");


            // Maps group id to name so the retargeting block below can label each group; array
            // elements that are not objects are skipped, and a repeated id keeps the last name.
            LongSparseArray<String> groups = new LongSparseArray<>();

            if (jgroups != null){
                for (int i = 0, l = jgroups.length(); i < l; i++){
                    JSONObject g = jgroups.optJSONObject(i);
                    if (g == null)
                        continue;

                    groups.put(g.optLong("id"), g.optString("name"));
                }
            }

            // events_retargeting_groups is read as an object keyed by group id, each value an
            // array of event codes; any other shape leaves retargetingGroups at its previous value
            // (null on a fresh object).
            Object or = json.opt("events_retargeting_groups");
            if (or instanceof JSONObject){
                retargetingGroups = new ArrayList<>();
                JSONObject jevents = (JSONObject) or;
                Iterator<String> it = jevents.keys();

                while (it.hasNext()){
                    String key = it.next();
                    Object o = jevents.opt(key);

                    // Keys whose value is not an array produce no entry.
                    if (o instanceof JSONArray){
                        JSONArray jeventsGroup = (JSONArray) o;
                        String[] events = new String[jeventsGroup.length()];
                        for (int i = 0; i < jeventsGroup.length(); i++){
                            // Unknown event codes become empty strings, so the events array is
                            // always as long as the JSON array.
                            events[i] = getRetargetingEventName(ctx, jeventsGroup.optInt(i));
                        }
                        // This local id shadows the field. The key must be a decimal number, or
                        // parseLong throws and aborts the rest of parsing. A group id missing from
                        // ad_target_groups gets a null name, since LongSparseArray.get returns
                        // null for an absent key.
                        final long id = Long.parseLong(key);
                        Object[] entry = new Object[]{groups.get(id), events};
	                    retargetingGroups.add(entry);
                    }
                }
            }
		}
	}
    /**
     * Rebuilds the display texts from the current numbers. Limits use at most one decimal and the
     * default locale's grouping, e.g. dayLimit 15000 gives "15,000 ₽" in an English locale. The
     * price uses up to two decimals, e.g. cpc 2.5 gives "2.5 ₽". Only the text for the active cost
     * type is refreshed: costType 0 updates cpcText, 1 updates cpmText, and any other value leaves
     * both untouched.
     */
    private void updateTexts() {
        DecimalFormat dfA = new DecimalFormat("#,##0.#");
        dayLimitText = dfA.format(dayLimit) + " ₽";
        allLimitText = dfA.format(allLimit) + " ₽";

        DecimalFormat df = new DecimalFormat("#,##0.##");
        if (costType == 0){
            cpcText = df.format(this.cpc) + " ₽";
        } else if (costType == 1){
            cpmText = df.format(this.cpm) + " ₽";
        }
    }

    /**
     * Maps a retargeting event code to its localized name through ctx; codes without a case, such
     * as 3, return an empty string.
     */
    private String getRetargetingEventName(final Context ctx, final int id) {
        switch (id){
            case 1:
                return ctx.getString(R.string.ads_retargeting_event_view);

            case 2:
                return ctx.getString(R.string.ads_retargeting_event_link_click);

            case 4:
                return ctx.getString(R.string.ads_retargeting_event_subscribe);

            case 5:
                return ctx.getString(R.string.ads_retargeting_event_unsubscribe);

            case 6:
                return ctx.getString(R.string.ads_retargeting_event_hide);

            case 7:
                return ctx.getString(R.string.ads_retargeting_event_report);

            case 10:
                return ctx.getString(R.string.ads_retargeting_event_video_start);

            case 11:
                return ctx.getString(R.string.ads_retargeting_event_video_3s);

            case 12:
                return ctx.getString(R.string.ads_retargeting_event_video_25);

            case 13:
                return ctx.getString(R.string.ads_retargeting_event_video_50);

            case 14:
                return ctx.getString(R.string.ads_retargeting_event_video_75);

	        case 15:
		        return ctx.getString(R.string.ads_retargeting_event_video_100);

            case 20:
                return ctx.getString(R.string.ads_retargeting_event_like);

            case 21:
                return ctx.getString(R.string.ads_retargeting_event_repost);

            default:
                return "";
        }
    }

	public int getFormat() {
		return format;
	}

	/**
	 * Each numeric setter reruns updateTexts so the formatted strings match the new value; setting
	 * cpc while costType is 1 still leaves cpcText as it was.
	 */
	public void setAllLimit(final int allLimit) {
		this.allLimit = allLimit;
        updateTexts();
	}

	public void setCpc(final float cpc) {
		this.cpc = cpc;
        updateTexts();
	}

	public void setCpm(final float cpm) {
		this.cpm = cpm;
        updateTexts();
	}

	public void setDayLimit(final int dayLimit) {
		this.dayLimit = dayLimit;
        updateTexts();
	}

	/**
	 * preview and stats are never filled by parseJson; they are attached only through these
	 * setters.
	 */
	public void setPreview(final AdCreative preview) {
		this.preview = preview;
	}

	public void setStats(final ItemList stats) {
		this.stats = stats;
	}


	/**
	 * Replaces the value parseJson derived, with no recomputation from approved.
	 */
	public void setStatus(final int status) {
		this.status = status;
	}
}
