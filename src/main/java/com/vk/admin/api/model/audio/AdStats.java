/*
 * Turns an ad statistics response into one flat row list for display, plus a separate list of
 * daily rows. parseJson builds items in order: an optional reach summary, a blank holder, a
 * divider whose index becomes statIndex, then a header, an overall total, per-month sums each
 * placed before that month's daily rows, and a closing footer. Daily rows are walked from the end
 * of the array backward, and the overall totals and month sums are accumulated in that same pass.
 * fromHolder only casts the parser already held by an ApiResponse.
 */
package com.vk.admin.api.model.audio;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.ArgHolder;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.EmptyAttachment;
import com.vk.admin.ads.model.AdsStatistics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdStats extends Attachment {

    /**
     * Display rows in final order; rebuilt from scratch on every parseJson call.
     */
    private ArrayList<Attachment> items;
    /**
     * Daily rows in array order; stays null when the response carries no stats array or an empty
     * one, and is padded to three entries when there is a single row.
     */
    private ArrayList<Attachment> statItems;
    /**
     * Passed to every daily row through setVisible.
     */
    private boolean compact = false;
    /**
     * Index in items of the flags-4 divider, after which the statistics rows start.
     */
    private int statIndex = 0;

    /**
     * Trailing row appended after the statistics block; only used at the end of parseJson.
     */
    private ArgHolder createFooter() {
        ArgHolder divider = new ArgHolder();
        divider.flags = 1;
        return divider;
    }

    /**
     * Throws ClassCastException if the holder was parsed by another type.
     */
    public static AdStats fromHolder(ApiResponse holder) {
        return (AdStats) holder.parser;
    }

    public int getStatIndex() {
        return statIndex;
    }

    public ArrayList<Attachment> getItems() {
        return items;
    }

    public ArrayList<Attachment> getStatItems() {
        return statItems;
    }

    public AdStats(boolean compact) {
        this.compact = compact;
    }

    public AdStats() {
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        JSONArray statsArray;
        // The response may be a bare stats array or an object carrying stats, wall_data and reach;
        // any other value leaves no stats and only the fixed rows.
        Object responseArray = json.opt("response");
        items = new ArrayList<>();
        if (responseArray instanceof JSONArray) {
            statsArray = (JSONArray) responseArray;
        } else if (responseArray instanceof JSONObject) {
            JSONObject resp = (JSONObject) responseArray;
            statsArray = resp.optJSONArray("stats");
            Object dataJson = resp.opt("wall_data");
            // Counts for comments, likes and reposts, left at zero when wall_data or any part of
            // it is missing; this local array hides the items field inside this branch.
            int[] items = new int[3];
            if (dataJson instanceof JSONObject) {
                JSONObject data = (JSONObject) dataJson;
                if (!data.isNull("comments")) {
                    items[0] = data.optJSONObject("comments").optInt("count");
                }
                if (!data.isNull("likes")) {
                    items[1] = data.optJSONObject("likes").optInt("count");
                }
                if (!data.isNull("reposts")) {
                    items[2] = data.optJSONObject("reposts").optInt("count");
                }
            }
            Object reachJson = resp.opt("reach");
            if (reachJson instanceof JSONObject) {
                // The reach object becomes the first row, tagged with flags -1 and given the three
                // wall counts.
                com.vk.admin.ads.model.AdStats stats = com.vk.admin.ads.model.AdStats.fromJson((JSONObject) reachJson);
                stats.setViewCount(items[0]);
                stats.setSubscribeCount(items[1]);
                stats.setLikeCount(items[2]);
                stats.flags = -1;
                this.items.add(stats);
            }
        } else {
            statsArray = null;
        }
        this.items.add(new ArgHolder());
        ArgHolder divider = new ArgHolder();
        divider.flags = 4;
        this.items.add(divider);
        // Rows from here on are inserted relative to this position, so the divider always sits
        // just before the statistics block.
        int dividerPos = this.items.size();
        this.statIndex = dividerPos - 1;
        if (statsArray != null && statsArray.length() > 0) {
            // Only the first entry's inner stats array is used, so the outer array must hold an
            // object at index 0.
            statsArray = statsArray.optJSONObject(0).optJSONArray("stats");
            statItems = new ArrayList<>();
            int statCount = statsArray.length();
            float totalViews = 0;
            float totalClicks = 0;
            float totalReach = 0;
            double totalSpent = 0;
            float periodTotalViews = 0;
            float periodTotalClicks = 0;
            float periodTotalReach = 0;
            double periodTotalSpent = 0;
            int lastMonth = -1;
            String lastPeroidLabel = "";
            int startVal = dividerPos;
            // Walking from the last element to the first groups consecutive rows by month: for
            // example months 5, 5, 6 at indices 0, 1, 2 yield, after the divider, sum6, row2,
            // sum5, row1, row0.
            for (int k = statCount - 1; k >= 0; k--) {
                AdsStatistics item = AdsStatistics.fromJson(statsArray.optJSONObject(k));
                item.setVisible(compact);
                totalViews += item.getImpressions();
                totalClicks += item.getClicks();
                totalReach += item.getReach();
                totalSpent += item.getSpent();
                // A month sum is flushed when the month changes or on the first element, but not
                // before any row has been seen, since lastMonth starts at -1.
                if ((lastMonth != item.getMonth() || k == 0) && lastMonth >= 0) {
                    // On the final element its values are folded in first so that the closing sum
                    // includes it.
                    if (k == 0) {
                        periodTotalViews += item.getImpressions();
                        periodTotalClicks += item.getClicks();
                        periodTotalReach += item.getReach();
                        periodTotalSpent += item.getSpent();
                    }
                    AdsStatistics sum = new AdsStatistics();
                    sum.setSpent(periodTotalSpent);
                    sum.setImpressions(periodTotalViews);
                    sum.setClicks(periodTotalClicks);
                    sum.setReach(periodTotalReach);
                    sum.setPeriodLabel(lastPeroidLabel);
                    sum.setMonth(lastMonth);
                    sum.setSelected(true);
                    sum.computeDerived();
                    // startVal marks where the flushed group's first row was appended, so its sum
                    // lands above that group's rows; the next group then starts at the current
                    // end.
                    this.items.add(startVal, sum);
                    startVal = this.items.size();
                    periodTotalViews = 0;
                    periodTotalClicks = 0;
                    periodTotalReach = 0;
                    periodTotalSpent = 0;
                }
                periodTotalViews += item.getImpressions();
                periodTotalClicks += item.getClicks();
                periodTotalReach += item.getReach();
                periodTotalSpent += item.getSpent();
                lastMonth = item.getMonth();
                lastPeroidLabel = item.getWeekdayFull();
                this.items.add(item);
                // Prepending while iterating backward leaves statItems in the array's own order.
                statItems.add(0, item);
            }
            // A single row is framed by two empty entries, giving three.
            if (statItems.size() == 1) {
                statItems.add(0, new AdsStatistics());
                statItems.add(new AdsStatistics());
            }
            if (statCount > 0) {
                if (statCount > 1) {
                    AdsStatistics sum = new AdsStatistics();
                    sum.setSpent(totalSpent);
                    sum.setClicks(totalClicks);
                    sum.setReach(totalReach);
                    sum.setImpressions(totalViews);
                    sum.setPeriodLabel(App.getInstance().getString(R.string.total));
                    sum.computeDerived();
                    sum.flags = 1;
                    this.items.add(dividerPos, sum);
                }
                // Inserted at dividerPos after the total, so the header ends up first and the
                // total, added only for more than one row, second, ahead of all month sums.
                Attachment header = new ArgHolder();
                header.flags = 3;
                this.items.add(dividerPos, header);
            } else if (statsArray.length() == 0) {
                // statCount is zero here, so this branch marks an empty inner stats array.
                this.items.add(new EmptyAttachment());
            }
            this.items.add(createFooter());
        }
    }
}
