/*
 * Lists statistics sections by name, one row each, all drawn from the same StatsInfo.
 * getItemViewType picks a vertical stat view for four section names and a chart view for the rest.
 * onCreateViewHolder builds that view in code, and onBindViewHolder passes it the shared data
 * along with its section key. Selections inside either view reach the ChartListener with the
 * section and the chosen chart item.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vk.admin.ads.details.StatsInfo;
import com.vk.admin.d.t.stats.ChartData;
import com.vk.admin.views.stat.StatChartView;
import com.vk.admin.views.stat.StatViewBase;
import com.vk.admin.views.stat.VerticalStatView;

import java.util.ArrayList;

public class StatsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;

    /**
     * Shared by every row; each view takes the part named by its section key.
     */
    StatsInfo statData;

    /**
     * Sets row order and count; each entry is the section key handed to that row's view.
     */
    ArrayList<String> sections;

    private ChartListener listener;

    public interface ChartListener {
        void onStatClick(String section, ChartData item);
    }

    public StatsListAdapter(Context context, StatsInfo statData, ArrayList<String> sections, ChartListener listener) {
        this.context = context;
        this.statData = statData;
        this.sections = sections;
        this.listener = listener;
    }

    private String getSection(int position) {
        return sections.get(position);
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    @Override
    public int getItemViewType(int position) {
        String section = sections.get(position);

        // Exact, case-sensitive matches: sex_age, age, countries and cities get the vertical view
        // (type 2), and every other section gets a chart (type 1).
        if (section.equals("sex_age")
                || section.equals("age")
                || section.equals("countries")
                || section.equals("cities")) {
            return 2;
        }
        else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String section = getSection(position);
        // Dispatches on holder class rather than on view type, which gives the same mapping
        // because each type creates exactly one holder class.
        if (holder instanceof ChartHolder) {
            ((ChartHolder) holder).chartView.setData(statData, section);
        }
        else if (holder instanceof AdStatsHolder) {
            ((AdStatsHolder) holder).statView.setData(statData, section);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The views are created in code rather than inflated, so RecyclerView layout params are
        // set by hand: full width, with height taken from the content.
        if (viewType == 1) {
            StatChartView v = new StatChartView(context);
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ChartHolder(v);
        }
        else if (viewType == 2) {

            VerticalStatView v = new VerticalStatView(context);
            v.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new AdStatsHolder(v);
        }
        else {
            // Not reached by any type that getItemViewType returns.
            return null;
        }
    }

    class ChartHolder extends RecyclerView.ViewHolder {

        StatChartView chartView;

        public ChartHolder(View itemView) {
            super(itemView);

            chartView = (StatChartView) itemView;
            // The adapter's listener is checked on each selection, so passing a null listener to
            // the constructor simply drops selections.
            chartView.setListener(new StatViewBase.StatListener() {
                @Override
                public void onItemSelected(String section, ChartData item) {
                    if (listener != null)
                        listener.onStatClick(section, item);
                }
            });
        }
    }

    class AdStatsHolder extends RecyclerView.ViewHolder {

        VerticalStatView statView;

        public AdStatsHolder(View itemView) {
            super(itemView);

            statView = (VerticalStatView) itemView;
            statView.setListener(new StatViewBase.StatListener() {
                @Override
                public void onItemSelected(String section, ChartData item) {
                    if (listener != null)
                        listener.onStatClick(section, item);
                }
            });
        }
    }
}
