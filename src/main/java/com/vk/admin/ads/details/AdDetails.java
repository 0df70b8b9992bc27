/*
 * Turns one ads API response into an ad model, quality scores, targeting, app lists and rejection
 * reasons, then flattens them into an ordered list of Attachment rows for display. parseJson must
 * run first with a non-null object: it creates the items list that buildItems appends to.
 * setCampaign must be called before buildItems for the campaign row to appear. buildItems turns
 * the numeric position, interest, device, OS and browser ids into names from a local suggestions
 * database. When an id is not found, that row is left out and a stored update-time preference is
 * removed.
 */
package com.vk.admin.ads.details;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.Html;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.ArgHolder;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.EmptyAttachment;
import com.vk.admin.model.TextAttachment;
import com.vk.admin.ads.model.AdCreative;
import com.vk.admin.ads.model.AdQualityStats;
import com.vk.admin.ads.model.AdTargeting;
import com.vk.admin.ads.model.AdsEntity;
import com.vk.admin.ads.model.AdsStatistics;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.utils.PluralFormatter;
import com.vk.admin.utils.db.AdsSuggestionsDbHelper;
import com.vk.admin.utils.db.AdsSuggestionsDbHelper.SuggestionReader;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The response object is itself the parser kept on ApiResponse, which fromHolder casts back;
 * getTitle returns null.
 */
public class AdDetails extends Attachment {
    /**
     * Fully qualified because the model class shares this class's simple name. It stays null when
     * "ad" is missing or not an object, and then the ad_layout and ad_stats keys are ignored.
     */
    private com.vk.admin.ads.model.AdDetails ad;
    /**
     * Holds AdQualityStats items from the "scores" of the first ad_relevance entry. It stays null
     * when that array is missing or empty.
     */
    private ItemList relevance;
    private AdTargeting target;
    /**
     * campaignName comes only from setCampaign. apps and excludedApps are comma-joined strings
     * from ad_apps and ad_apps_not, and stay null when those keys are absent or not arrays.
     */
    String campaignName, apps, excludedApps;
    /**
     * Recreated empty on each parseJson call, then filled by buildItems in display order. It is
     * never cleared, so a second buildItems call appends duplicate rows.
     */
    private ArrayList<Attachment> items;
    /**
     * Stays null unless ad_rejection_reasons carries a "rules" array. When present, these rows
     * come first in the list.
     */
    private ArrayList<ArgHolder> rejectionReasons;

    /**
     * Throws ClassCastException if the holder was parsed by a different Attachment type.
     */
    public static AdDetails fromHolder(ApiResponse holder) {
        return (AdDetails)holder.parser;
    }

    public com.vk.admin.ads.model.AdDetails getAd() {
        return ad;
    }

    public ArrayList<Attachment> getItems() {
        return items;
    }

    public void setCampaign(String camnpaignName) {
        this.campaignName = camnpaignName;
    }

    /**
     * Joins elements with ", " and no trailing separator: ["a","b","c"] gives "a, b, c". An empty
     * array gives "", not null, so the matching row is still shown with an empty value.
     */
    private String joinStrings(JSONArray array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            sb.append(array.optString(i));
            if (i < array.length() - 1)
                sb.append(", ");
        }
        return sb.toString();
    }

    @Override
    public void parseJson(JSONObject respObj) throws JSONException {
        if (respObj != null) {
            // Accepts either the full envelope or the already unwrapped inner object.
            if (respObj.has("response")) {
                respObj = respObj.getJSONObject("response");
            }
            items = new ArrayList<>();

            // opt plus instanceof lets a missing key or a value of the wrong type skip the section
            // without an exception.
            Object tmp = respObj.opt("ad_relevance");
            if (tmp instanceof JSONArray && ((JSONArray)tmp).length() > 0) {
                relevance = new ItemList(AdQualityStats.class);
                // Only the first relevance entry is read. An empty array is skipped.
                relevance.parse(((JSONArray)tmp).getJSONObject(0).optJSONArray("scores"));
            }

            tmp = respObj.opt("ad");
            if (tmp instanceof JSONObject) {
                ad = com.vk.admin.ads.model.AdDetails.fromJson((JSONObject) tmp);
                if (ad != null) {
                    tmp = respObj.opt("ad_layout");
                    if (tmp instanceof JSONObject) {
                        // The layout object is turned into an AdCreative and attached to the ad as
                        // its preview.
                        AdCreative creative = AdCreative.fromJson((JSONObject)tmp);
                        ad.setPreview(creative);
                    }

                    tmp = respObj.opt("ad_stats");
                    if (tmp instanceof JSONObject) {
                        JSONArray stats = ((JSONObject) tmp).optJSONArray("stats");
                        if (stats != null && ad != null) {
                            ItemList statistics = new ItemList(AdsStatistics.class);
                            for (int i = 0; i < stats.length(); i++) {
                                // Every element becomes one AdsStatistics entry, in array order.
                                // optJSONObject yields null for a non-object element, and that
                                // null is what fromJson receives.
                                statistics.getItems().add(AdsStatistics.fromJson(stats.optJSONObject(i)));
                            }
                            ad.setStats(statistics);
                        }
                    }
                }
            }

            tmp = respObj.opt("ad_apps");
            if (tmp instanceof JSONArray) {
                JSONArray apps = (JSONArray)tmp;
                // Assigns the field through this.apps because the local array variable shadows it.
                this.apps = joinStrings(apps);
            }

            tmp = respObj.opt("ad_apps_not");
            if (tmp instanceof JSONArray) {
                JSONArray apps = (JSONArray)tmp;
                this.excludedApps = joinStrings(apps);
            }

            tmp = respObj.opt("ad_rejection_reasons");
            if (tmp instanceof JSONObject) {
                JSONArray rules = ((JSONObject)tmp).optJSONArray("rules");
                if (rules != null) {
                    rejectionReasons = new ArrayList<>();
                    for (int i = 0; i < rules.length(); i++) {
                        JSONObject current = rules.optJSONObject(i);
                        // Every rejection row gets the same flags value and a title/body pair of
                        // arguments.
                        ArgHolder holder = new ArgHolder();
                        holder.flags = 12;

                        // Each rule must be an object with a "paragraphs" array, since both are
                        // dereferenced without checks. The paragraphs are joined with "</br>", so
                        // ["A","B"] becomes "A</br>B" before HTML rendering.
                        JSONArray paragraphs = current.optJSONArray("paragraphs");
                        StringBuilder builder = new StringBuilder();
                        for (int j = 0; j < paragraphs.length(); j++) {
                            builder.append(paragraphs.optString(j));
                            if (j < paragraphs.length() - 1) {
                                builder.append("</br>");
                            }
                        }

                        holder.setArgs(current.optString("title"), Html.fromHtml(builder.toString()));
                        rejectionReasons.add(holder);
                    }
                }
            }

            // The included and excluded group lists are attached only when ad_target parsed,
            // because they are stored through setters on target.
            tmp = respObj.opt("ad_target");
            if (tmp instanceof JSONObject) {
                target = AdTargeting.fromJson((JSONObject)tmp);

                tmp = respObj.opt("ad_groups");
                if (tmp instanceof JSONArray) {
                    // Parses the group objects into Group items, which buildItems later reads back
                    // by name.
                    ItemList groups = new ItemList(Group.class);
                    groups.parse((JSONArray)tmp);
                    target.setIncludedGroups(groups.getItems());
                }

                tmp = respObj.opt("ad_groups_not");
                if (tmp instanceof JSONArray) {
                    ItemList groupsNot = new ItemList(Group.class);
                    groupsNot.parse((JSONArray)tmp);
                    target.setExcludedGroups(groupsNot.getItems());
                }
            }
        }
    }

    /**
     * Rows are appended in a fixed order: rejection reasons, the ad itself, then the Quality
     * block, then the Info block. String resources come from the App instance used as the Context.
     */
    public void buildItems() {
        Context context = App.getInstance();

        if (rejectionReasons != null) {
            items.addAll(rejectionReasons);
        }

        // The ad row is added unconditionally, right after any rejection reasons.
        items.add(ad);

        //Building List for "Quality" block
        if (relevance != null && relevance.getItems().size() > 0) {
            items.add(new TextAttachment(context.getString(R.string.ad_relevance)));
            // The raw cast reads the list items as AdQualityStats. Only entries whose period is
            // "overall" produce rows, three rows per such entry.
            for (AdQualityStats stats : (ArrayList<AdQualityStats>) (ArrayList) relevance.getItems()) {
                if (stats.getPeriod().equals("overall")) {
                    ArgHolder value = new ArgHolder();
                    // The score is shown out of ten, so a score of 7 becomes "7 / 10".
                    value.setArgs(context.getString(R.string.ad_score), stats.getScore() + " / 10");

                    items.add(value);

                    value = new ArgHolder();
                    value.setArgs(context.getString(R.string.ad_positive_feedback), stats.getPositiveFeedback());
                    items.add(value);

                    value = new ArgHolder();
                    value.setArgs(context.getString(R.string.ad_negative_feedback), stats.getNegativeFeedback());
                    items.add(value);
                }
            }
            // The spacer closes the Quality block. Neither the block nor the spacer appears when
            // relevance is absent or empty.
            items.add(new EmptyAttachment());
        }

        //Building List for "Info" block
        items.add(new TextAttachment(context.getString(R.string.information)));
        ArgHolder value;
        if (campaignName != null) {
            value = new ArgHolder();
            value.setArgs(context.getString(R.string.ads_campaign), campaignName);
            items.add(value);
        }
        if (ad != null) {
            if (ad.getAgeLimit() != null) {
                value = new ArgHolder();
                value.setArgs(context.getString(R.string.ads_age_restriction), ad.getAgeLimit());
                items.add(value);
            }
            if (ad.getAdPlatform() != null) {
                String adplaform = ad.getAdPlatform();
                value = new ArgHolder();
                String title = context.getString(R.string.ads_ad_platforms);
                // Maps platform codes to labels; note that "0" and "1" are strings here. An
                // unmatched code makes no setArgs call, and the args check below is what keeps
                // that row out.
                switch (adplaform) {
                    case "all":
                        value.setArgs(title, context.getString(R.string.ads_platform_all));
                        break;
                    case "0":
                        value.setArgs(title, context.getString(R.string.ads_platform_vk_and_partners));
                        break;
                    case "1":
                        value.setArgs(title, context.getString(R.string.ads_platform_vk));
                        break;
                    case "desktop":
                        value.setArgs(title, context.getString(R.string.ads_platform_desktop));
                        break;
                    case "mobile":
                        value.setArgs(title, context.getString(R.string.ads_platform_mobile));
                        break;
                }
                if (value.args != null)
                    items.add(value);
            }
            // A zero limit shows no row. Otherwise PluralFormatter picks a plural form from
            // resources whose names start with the given prefix.
            if (ad.getImpressionsLimit() != 0) {
                value = new ArgHolder();
                PluralFormatter formatter = new PluralFormatter("ads_impressions_limited_x_");
                value.setArgs(context.getString(R.string.ads_impressions_limit), formatter.format(ad.getImpressionsLimit()));
                items.add(value);
            }

            if (target != null) {
                value = new ArgHolder();
                // The count is formatted with grouping in the default locale, keeping at most one
                // decimal digit: 1234567 becomes "1,234,567" and 1234.5 becomes "1,234.5".
                value.setArgs(context.getString(R.string.ads_audience), String.format(context.getString(R.string.ads_audience_x), new DecimalFormat("#,##0.#").format(target.getCount())));
                items.add(value);

                // With both bounds set, the row reads as the "from" text, a space, then the
                // lower-cased "to" text. With only one bound set, just that part is shown; a lone
                // "from" keeps a trailing space.
                if (target.getAgeFrom() != null || target.getAgeTo() != null) {
                    value = new ArgHolder();
                    StringBuilder ageBuilder = new StringBuilder();
                    if (target.getAgeFrom() != null) {
                        ageBuilder.append(String.format(context.getString(R.string.ads_age_from_x), target.getAgeFrom()));
                        ageBuilder.append(" ");
                    }
                    if (target.getAgeTo() != null) {
                        String tmp = String.format(context.getString(R.string.ads_age_to_x), target.getAgeTo());
                        if (target.getAgeFrom() != null)
                            tmp = tmp.toLowerCase();
                        ageBuilder.append(tmp);
                    }
                    value.setArgs(context.getString(R.string.age), ageBuilder.toString());
                    items.add(value);
                }

                if (target.getTargetCountry() != null) {
                    value = new ArgHolder();
                    value.setArgs(context.getString(R.string.country), target.getTargetCountry().getSectionTitle());
                    items.add(value);
                }

                if (target.getCities() != null) {
                    value = new ArgHolder();
                    value.setArgs(context.getString(R.string.ads_cities), target.getCities());
                    items.add(value);
                }

                if (target.getCitiesNot() != null) {
                    value = new ArgHolder();
                    value.setArgs(context.getString(R.string.ads_cities_not), target.getCitiesNot());
                    items.add(value);
                }

                // Group names are joined with ", " in list order. An empty list still gives a row
                // with an empty value.
                if (target.getIncludedGroups() != null) {
                    value = new ArgHolder();
                    StringBuilder groups = new StringBuilder();
                    int length = target.getIncludedGroups().size();
                    for (int i = 0; i < length; i++) {
                        groups.append(((Group) target.getIncludedGroups().get(i)).getName());
                        if (i < length - 1) {
                            groups.append(", ");
                        }
                    }
                    value.setArgs(context.getString(R.string.ads_groups), groups.toString());
                    items.add(value);
                }

                if (target.getExcludedGroups() != null) {
                    value = new ArgHolder();
                    StringBuilder groups = new StringBuilder();
                    int length = target.getExcludedGroups().size();
                    for (int i = 0; i < length; i++) {
                        groups.append(((Group) target.getExcludedGroups().get(i)).getName());
                        if (i < length - 1) {
                            groups.append(", ");
                        }
                    }
                    value.setArgs(context.getString(R.string.ads_excluded_groups), groups.toString());
                    items.add(value);
                }

                //Special statuses like positions and categories are organized as database that need to be matched with values
                AdsSuggestionsDbHelper dbHelper = new AdsSuggestionsDbHelper();
                SuggestionReader reader = dbHelper.getReader();

                if (target.getPositions() != null) {
                    // A null result means some id was not found in the local table. That row is
                    // left out, and the ads_last_db_update preference key is removed.
                    value = buildTargetRow(reader, "positions", target.getPositions(), context.getString(R.string.ads_positions));
                    if (value == null)
                        clearUpdateTime();
                    else
                        items.add(value);
                }

                if (target.getInterestCategories() != null) {
                    value = buildTargetRow(reader, "interest_categories", target.getInterestCategories(), context.getString(R.string.ads_interest_categories));
                    if (value == null)
                        clearUpdateTime();
                    else
                        items.add(value);
                }

                if (target.getUserDevices() != null) {
                    value = buildTargetRow(reader, "user_devices", target.getUserDevices(), context.getString(R.string.ads_devices));
                    if (value == null)
                        clearUpdateTime();
                    else
                        items.add(value);
                }

                if (target.getUserOs() != null) {
                    value = buildTargetRow(reader, "user_os", target.getUserOs(), context.getString(R.string.ads_os));
                    if (value == null)
                        clearUpdateTime();
                    else
                        items.add(value);
                }

                if (target.getUserBrowsers() != null) {
                    value = buildTargetRow(reader, "user_browsers", target.getUserBrowsers(), context.getString(R.string.ads_browsers));
                    if (value == null)
                        clearUpdateTime();
                    else
                        items.add(value);
                }

                if (target.isTravellers()) {
                    value = new ArgHolder();
                    value.setArgs(context.getString(R.string.ads_travellers), context.getString(R.string.yes));
                    items.add(value);
                }

                if (target.getStatuses() != null) {
                    value = new ArgHolder();
                    StringBuilder statuses = new StringBuilder();
                    // Statuses are comma-separated numeric codes from 1 to 8. Each code maps to a
                    // resource name prefix, with "f" appended when sex is 1 and "m" otherwise; the
                    // string is then found by name through getIdentifier. For example, "1,4" with
                    // sex 1 looks up ads_family_status_free_f and ads_family_status_married_f. A
                    // non-numeric code throws NumberFormatException.
                    String[] status = target.getStatuses().split(",");
                    Resources resources = context.getResources();
                    String packName = context.getPackageName();
                    for (int i = 0; i < status.length; i++) {
                        String statusKey = null;
                        switch (Integer.parseInt(status[i])) {
                            case 1:
                                statusKey = "ads_family_status_free_";
                                break;
                            case 2:
                                statusKey = "ads_family_status_has_friend_";
                                break;
                            case 3:
                                statusKey = "ads_family_status_engaged_";
                                break;
                            case 4:
                                statusKey = "ads_family_status_married_";
                                break;
                            case 5:
                                statusKey = "ads_family_status_complicated_";
                                break;
                            case 6:
                                statusKey = "ads_family_status_active_search_";
                                break;
                            case 7:
                                statusKey = "ads_family_status_in_love_";
                                break;
                            case 8:
                                statusKey = "ads_family_status_open_marriage_";
                                break;
                        }
                        // Codes outside 1 to 8 leave statusKey null and add no text.
                        if (statusKey != null) {
                            statusKey += target.getSex() == 1 ? "f" : "m";
                            int res = resources.getIdentifier(statusKey, "string", packName);
                            statuses.append(resources.getString(res));
                            if (i < status.length - 1)
                                statuses.append(", ");
                        }
                    }
                    value.setArgs(context.getString(R.string.ads_family_statuses), statuses.toString());
                    items.add(value);
                }

                // Zero means no birthday targeting. Only codes 1, 2, 3 and 7 map to a label here.
                if (target.getBirthday() != 0) {
                    value = new ArgHolder();
                    String tmp = null;
                    int birthDay = target.getBirthday();
                    switch (birthDay) {
                        case 1:
                            tmp = context.getString(R.string.ads_bday_today);
                            break;
                        case 2:
                            tmp = context.getString(R.string.ads_bday_tomorrow);
                            break;
                        case 3:
                            tmp = context.getString(R.string.ads_bday_today_tomorrow);
                            break;
                        case 7:
                            tmp = context.getString(R.string.ads_bday_week);
                            break;
                    }
                    value.setArgs(context.getString(R.string.ads_birthday), tmp);
                    items.add(value);
                }

                if (target.getGeoPointType() != null) {
                    value = new ArgHolder();
                    String tmp = null;
                    // The geo type label comes first, followed by ": " and then the list of
                    // places.
                    switch (target.getGeoPointType()) {
                        case "home":
                            tmp = context.getString(R.string.ads_geo_home);
                            break;
                        case "regular":
                            tmp = context.getString(R.string.ads_geo_regular);
                            break;
                        case "work":
                            tmp = context.getString(R.string.ads_geo_work);
                            break;
                        case "online":
                            tmp = context.getString(R.string.ads_geo_online);
                            break;
                    }
                    tmp += ": ";
                    StringBuilder builder = new StringBuilder();
                    builder.append(tmp);
                    if (target.getGeoNear() != null) {
                        // Points are separated by ";" and fields by ",". Fields from index 3
                        // onward are concatenated as the place text, and field 2 goes in
                        // parentheses with the suffix "м". For example, "x,y,500,Park" gives "Park
                        // (500м)". Fields 0 and 1 are not shown, and a point with fewer than three
                        // fields throws ArrayIndexOutOfBoundsException.
                        String[] points = target.getGeoNear().split(";");
                        for (int i = 0; i < points.length; i++) {
                            String[] geo = points[i].split(",");
                            for (int j = 3; j < geo.length; j++)
                                builder.append(geo[j]);
                            builder.append(" (" + geo[2] + "м)");
                            if (i < points.length - 1) {
                                builder.append(", ");
                            }
                        }
                    }
                    value.setArgs(context.getString(R.string.places), builder.toString());
                    items.add(value);
                }
                // Reached only inside the target branch, because the reader is opened only there.
                reader.close();
            }

            // Each element is an Object[] holding a title String and a String[] of group ids. It
            // renders as "Title (1, 2)", with one element per line, separated by "\n".
            if (ad.getRetargetingGroups() != null) {
                StringBuilder builder = new StringBuilder();
                int length = ad.getRetargetingGroups().size();
                for (int i = 0; i < length; i++) {
                    Object[] o = (Object[]) ad.getRetargetingGroups().get(i);
                    String title = (String) o[0];
                    String[] groupIds = (String[]) o[1];
                    builder.append(title).append(" (");
                    for (int j = 0; j < groupIds.length; j++) {
                        builder.append(groupIds[j]);
                        if (j < groupIds.length - 1)
                            builder.append(", ");
                    }
                    builder.append(")");
                    if (i < length -1)
                        builder.append("\n");
                }
                value = new ArgHolder();
                value.setArgs(context.getString(R.string.ads_audience_saving), builder.toString());
                items.add(value);
            }

            // At most one disclaimer is shown. Supplements wins over specialist, and specialist
            // wins over medical.
            if (ad.isDisclaimerMedical() || ad.isDisclaimerSpecialist() || ad.isDisclaimerSupplements()) {
                value = new ArgHolder();
                int disclaimer = 0;
                if (ad.isDisclaimerSupplements()) {
                    disclaimer = R.string.ads_disclamer_supplements;
                } else if (ad.isDisclaimerSpecialist()) {
                    disclaimer = R.string.ads_disclamer_specialist;
                } else if (ad.isDisclaimerMedical()) {
                    disclaimer = R.string.ads_disclamer_medical;
                }
                value.setArgs(context.getString(R.string.ads_disclamer), context.getString(disclaimer));
                items.add(value);
            }

            // Because joinStrings returns "" for an empty array, an empty ad_apps array still
            // gives a row with no text.
            if (apps != null) {
                value = new ArgHolder();
                value.setArgs(context.getString(R.string.ads_apps), apps);
                items.add(value);
            }

            if (excludedApps != null) {
                value = new ArgHolder();
                value.setArgs(context.getString(R.string.ads_apps_excluded), excludedApps);
                items.add(value);
            }

            // The closing spacer of the Info block is added only when ad is non-null.
            items.add(new EmptyAttachment());
        }
    }

    /**
     * Splits the comma-separated ids, opens the named table on the shared reader and looks up each
     * id. It returns null at the first id with no entry, which drops the whole row even if other
     * ids matched. Otherwise it joins the found names: "3,5" gives "Name3, Name5". A non-numeric
     * id throws NumberFormatException.
     */
    private ArgHolder buildTargetRow(SuggestionReader reader, String table, String values, String title) {
        StringBuilder builder = new StringBuilder();
        String[] ids = values.split(",");
        AdsEntity entity;
        reader.open(table);
        for (int i = 0; i < ids.length; i++) {
            entity = reader.findById(Integer.parseInt(ids[i]));
            if (entity != null) {
                builder.append(entity.getName());
                if (i < ids.length - 1)
                    builder.append(", ");
            } else {
                return null;
            }
        }
        ArgHolder value = new ArgHolder();
        value.setArgs(title, builder.toString());

        return value;
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Removes only the ads_last_db_update key. commit writes the change synchronously before
     * buildItems continues.
     */
    private void clearUpdateTime() {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().remove("ads_last_db_update").commit();
    }
}
