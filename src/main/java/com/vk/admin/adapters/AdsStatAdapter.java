/*
 * Turns a mixed list of chart, header, divider, footer, empty and statistics items into
 * RecyclerView rows. getItemViewType maps each item to a type through getViewType, and
 * onCreateViewHolder builds a holder for that type. onBindViewHolder fills the holder from the
 * item and from the chart data, header text and month mode set beforehand. A group collapses by
 * marking the rows after its sum row visible or not and rebinding, so hidden rows stay in the list
 * with zero height. Taps go to the listener inherited from ItemListAdapter, which must be a
 * PeriodChangeListener for header taps to reach it.
 */
package com.vk.admin.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.ads.model.AdsStatistics;
import com.vk.admin.model.ArgHolder;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.EmptyAttachment;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.views.stat.AdsStatChartView;

import java.util.ArrayList;

/**
 * Rows of an ads statistics list as AdStats builds it: the chart (ArgHolder flags 0), the
 * divider (flags 4), the period header that opens the period choice (flags 3), the footer
 * (flags 1), the day or month rows with their sums (AdsStatistics) and the empty row
 * (EmptyAttachment). A sum row (selected) shows or hides the rows of its group.
 */
public class AdsStatAdapter extends ItemListAdapter {
    /**
     * View type ids; an item that matches none of them yields 0 and is built by the base adapter.
     */
    static final int TYPE_CHART = 2320;
    static final int TYPE_FOOTER = 2321;
    static final int TYPE_HEADER = 2322;
    static final int TYPE_DIVIDER = 2323;
    static final int TYPE_EMPTY = 2324;
    static final int TYPE_ROW = 2325;

    /**
     * The points of the chart, in time order.
     */
    ArrayList<Attachment> data;
    /**
     * Text of the period header row, read on each bind.
     */
    String headerText;
    boolean monthMode;

    public AdsStatAdapter(Context context, ArrayList<Attachment> items) {
        super(context, items);
    }

    public void setData(ArrayList<Attachment> data) {
        this.data = data;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    /**
     * In month mode the rows are months and carry no weekday.
     */
    public void setMonthMode(boolean monthMode) {
        this.monthMode = monthMode;
    }

    public void setPeriodChangeListener(PeriodChangeListener listener) {
        this.listener = listener;
    }

    protected int getViewType(Attachment item) {
        if (item instanceof AdsStatistics)
            return TYPE_ROW;
        if (item instanceof EmptyAttachment)
            return TYPE_EMPTY;
        // Flags other than 0, 3 and 4, such as 1, all give the footer.
        if (item instanceof ArgHolder) {
            switch (item.flags) {
                case 0:
                    return TYPE_CHART;
                case 3:
                    return TYPE_HEADER;
                case 4:
                    return TYPE_DIVIDER;
                default:
                    return TYPE_FOOTER;
            }
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(getItem(position));
    }

    /**
     * Holders with no case here, such as the divider, footer and empty rows, need no binding; only
     * the base adapter's header holder is passed on to super.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Attachment item = getItem(position);
        if (holder instanceof ChartHolder) {
            ((ChartHolder) holder).chartView.setData(AdsStatChartView.chartType, data, 0xff5181b8);
        } else if (holder instanceof PeriodHeaderHolder) {
            ((PeriodHeaderHolder) holder).textView.setText(headerText);
        } else if (holder instanceof StatRowHolder) {
            AdsStatistics stat = (AdsStatistics) item;
            StatRowHolder row = (StatRowHolder) holder;
            // Rows of a collapsed group stay in the list with no height.
            boolean shown = stat.isSelected() || stat.flags == 1 || stat.isVisible();
            // Sum rows and flag 1 rows are always shown; every other row follows its visible flag,
            // which toggleGroup flips.
            row.itemView.setVisibility(shown ? View.VISIBLE : View.GONE);
            // Height 0 together with GONE keeps a hidden row from taking space; a shown row gets
            // its natural height back when it is rebound.
            row.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    shown ? ViewGroup.LayoutParams.WRAP_CONTENT : 0));
            String label = stat.getPeriodLabel();
            // The weekday is added only to rows that are not sums and have one, and never in month
            // mode, so such a row reads as its label, a comma and the short weekday.
            if (!monthMode && !stat.isSelected() && stat.getWeekdayShort() != null)
                label = label + ", " + stat.getWeekdayShort();
            row.titleView.setText(label);
            // Bold marks sum rows and flag 1 rows, the same rows that are never hidden.
            row.titleView.setTypeface(null, stat.isSelected() || stat.flags == 1 ? Typeface.BOLD : Typeface.NORMAL);
            row.spentView.setText(stat.getSpentText());
            row.impressionsView.setText(stat.getImpressionsText());
            row.clicksView.setText(stat.getClicksText());
            row.ctrView.setText(stat.getCtrText());
        } else if (holder instanceof HeaderViewHolder) {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_CHART:
                AdsStatChartView chartView = new AdsStatChartView(parent.getContext());
                chartView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ChartHolder(chartView);
            case TYPE_HEADER:
                return new PeriodHeaderHolder(inflater.inflate(R.layout.list_header, parent, false));
            case TYPE_DIVIDER:
                View divider = new View(parent.getContext());
                // The divider is an empty gap 8 dp high.
                divider.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(8)));
                return new PlainHolder(divider);
            case TYPE_FOOTER:
                return new PlainHolder(inflater.inflate(R.layout.shadow_footer_without_padding, parent, false));
            case TYPE_EMPTY:
                TextView empty = new TextView(parent.getContext());
                int padding = CommonUtils.dpToPx(16);
                empty.setPadding(padding, padding, padding, padding);
                empty.setText(R.string.no_data);
                return new PlainHolder(empty);
            case TYPE_ROW:
                return new StatRowHolder(inflater.inflate(R.layout.ads_stat_item, parent, false));
        }
        // Type 0 and any id not handled above fall through to the base adapter.
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Shows or hides the rows that follow a sum row, up to the next sum row.
     */
    void toggleGroup(int position) {
        // The walk stops at the first item that is not a statistics row, or is a sum row or a flag
        // 1 row. With a sum row at 3, day rows at 4 to 6 and the next sum at 7, rows 4, 5 and 6
        // flip and row 7 is left alone.
        for (int i = position + 1; i < items.size(); i++) {
            Attachment item = items.get(i);
            if (!(item instanceof AdsStatistics) || ((AdsStatistics) item).isSelected() || item.flags == 1)
                break;
            AdsStatistics stat = (AdsStatistics) item;
            // Each row is flipped on its own, so a group stays in one state only while all its
            // rows share that state.
            stat.setVisible(!stat.isVisible());
        }
        // A full rebind is needed because every flipped row changes its height and visibility in
        // onBindViewHolder.
        notifyDataSetChanged();
    }

    class ChartHolder extends RecyclerView.ViewHolder {
        AdsStatChartView chartView;

        ChartHolder(AdsStatChartView chartView) {
            super(chartView);
            this.chartView = chartView;
        }
    }

    class PlainHolder extends RecyclerView.ViewHolder {
        PlainHolder(View itemView) {
            super(itemView);
        }
    }

    class PeriodHeaderHolder extends RecyclerView.ViewHolder {
        TextView textView;

        PeriodHeaderHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text_view);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The inherited listener may be a plain item listener; only a
                    // PeriodChangeListener is told of header taps.
                    if (listener instanceof PeriodChangeListener)
                        ((PeriodChangeListener) listener).onPeriodClick();
                }
            });
        }
    }

    class StatRowHolder extends RecyclerView.ViewHolder {
        TextView titleView, spentView, impressionsView, clicksView, ctrView;

        StatRowHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            spentView = (TextView) itemView.findViewById(R.id.spent);
            impressionsView = (TextView) itemView.findViewById(R.id.impressions);
            clicksView = (TextView) itemView.findViewById(R.id.clicks);
            ctrView = (TextView) itemView.findViewById(R.id.ctr);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it matches the list even after rows
                    // have moved.
                    int position = getLayoutPosition();
                    Attachment item = getItem(position);
                    // A sum row opens or closes its group and is not passed to the listener; every
                    // other row is passed on.
                    if (item instanceof AdsStatistics && ((AdsStatistics) item).isSelected())
                        toggleGroup(position);
                    else if (listener != null)
                        listener.onItemClick(item, position);
                }
            });
        }
    }

    /**
     * Told when the period header is tapped, and when a row is tapped.
     */
    public interface PeriodChangeListener extends OnItemClickListener {
        void onPeriodClick();
    }
}
