/*
 * Base card for one statistic, with a title, an action button, a checkbox list and a content area
 * supplied by subclasses. A subclass inflates its layout and calls bindViews before setData.
 * setData chooses a palette by stat type, stores the data and type, sets the title, clears the
 * checkboxes, then calls buildLayout and populateItems in that order. Shared helpers give
 * localized titles, compact count text, palette cycling, colored checkbox rows and a count sort
 * that puts "other" last.
 */
package com.vk.admin.views.stat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.ads.details.StatsInfo;
import com.vk.admin.d.t.stats.ChartData;
import com.vk.admin.d.t.stats.ChartSeries;
import com.vk.admin.utils.CommonUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class StatViewBase extends FrameLayout {

    protected int[] colors;

    TextView titleView;
    ImageButton actionButton;
    LinearLayout checkboxesLayout;

    StatListener listener;

    LayoutInflater inflater;

    StatsInfo data;
    String statType;
    int textSizeSmall = App.getInstance().getResources().getDimensionPixelSize(R.dimen.text_size_small);

    public StatViewBase(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        // The default two-color palette; setData replaces it only for the types it lists.
        setColors(new int[]{-8935465, -3379286});
    }

    /**
     * Known type keys map to localized strings, and any other name is returned unchanged; name
     * must not be null.
     */
    protected static String titleFor(String name) {
        if (name.equals("age"))
            return App.getInstance().getString(R.string.age);
        else if (name.equals("sex"))
            return App.getInstance().getString(R.string.sex);
        else if (name.equals("sex_age"))
            return App.getInstance().getString(R.string.sex_age);
        else if (name.equals("countries"))
            return App.getInstance().getString(R.string.countries);
        else if (name.equals("cities"))
            return App.getInstance().getString(R.string.cities);
        else if (name.equals("members"))
            return App.getInstance().getString(R.string.members);
        else if (name.equals("reach"))
            return App.getInstance().getString(R.string.audience_coverage);
        else if (name.equals("pageviews_visitors"))
            return App.getInstance().getString(R.string.pageview_visitors);
        else
            return name;
    }

    /**
     * Reads statType, so it is only usable after setData.
     */
    protected boolean isGeoStat() {
        return statType.equals("countries") || statType.equals("cities");
    }

    abstract void buildLayout();
    abstract void populateItems();

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setListener(StatListener listener) {
        this.listener = listener;
    }

    public interface StatListener {
        void onItemSelected(String statType, ChartData chartData);
    }

    /**
     * Unlike the Context constructor, these two create no inflater and set no palette.
     */
    public StatViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The exponent is the floor of the base-1000 logarithm; e.g. 1500 gives exp 1 and "1.5K", and
     * 2,500,000 gives "2.5M". String.format uses the default locale, so the decimal separator can
     * differ.
     */
    public static String formatCount(long count) {
        if (count < 1000) return "" + count;
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%.1f%c", count / Math.pow(1000, exp), "KMGTPE".charAt(exp-1));
    }

    /**
     * Цвета кругов/столб
     */
    protected int colorAt(int index) {
        // Wraps the index around the palette by repeated subtraction and needs a non-empty array;
        // e.g. 2 colors, index 5 gives 3, then 1.
        if (index >= colors.length) return colorAt(index - colors.length);
        return colors[index];
    }

    /**
     * Must run after the card's layout is inflated, since it looks the views up by id.
     */
    protected void bindViews() {
        titleView = (TextView) findViewById(R.id.title);
        actionButton = (ImageButton) findViewById(R.id.action_main);
        checkboxesLayout = (LinearLayout) findViewById(R.id.checkboxesLayout);
    }

    /**
     * Appends a row to checkboxesLayout and returns the checkbox so the caller can attach
     * listeners; needs bindViews to have run first.
     */
    protected AppCompatCheckBox addCheckbox(CharSequence title, int color, int value) {
        //layout
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        int height = CommonUtils.dpToPx(52.0F);
        //checkbox
        AppCompatCheckBox checkBox = new AppCompatCheckBox(getContext());
        int textColor = ContextCompat.getColor(getContext(), R.color.text_primary);
        // The ColorStateList takes the first matching state set: the negated attribute gives gray
        // when unchecked, and the given color applies when checked.
        int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked },
                new int[] {  android.R.attr.state_checked }
        };
        int[] colors = new int[] {
                Color.GRAY,
                color
        };
        checkBox.setTextColor(textColor);
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeSmall);
        checkBox.setButtonDrawable(R.drawable.circle_white_12dp);
        checkBox.setSupportButtonTintList(new ColorStateList(states, colors));
        checkBox.setPadding(CommonUtils.dpToPx(20.0F), 0, 0, 0);
        checkBox.setText(title);
        layout.addView(checkBox, new LinearLayout.LayoutParams(0, height, 1));
        //value
        TextView valueView = new TextView(getContext());
        valueView.setTextColor(textColor);
        valueView.setTypeface(App.robotoMedium);
        valueView.setText(CommonUtils.formatNumber(value));
        layout.addView(valueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
        checkboxesLayout.addView(layout);
        return checkBox;
    }

    public void setData(StatsInfo data, String statType) {
        // The palette is set before buildLayout and populateItems so subclasses read it; types not
        // listed keep the current palette.
        switch (statType) {
            case "cities":
            case "countries":
                setColors(new int[]{-9130515,
                        -29696,
                        -242872,
                        -10241606,
                        -9907355,
                        -2103571,
                        -8935465,
                        -3379286});
                break;
            case "age":
                setColors(new int[] { -9130515,
                        -29696,
                        -242872,
                        -10241606,
                        -9907355,
                        -2103571,
                        -8935465,
                        -3379286 });
                break;
            case "sex_age":
                setColors(new int[]{-9130515,
                        -5712649,
                        -29696,
                        -242872,
                        -10241606,
                        -9907355,
                        -2103571,
                        -8935465,
                        -3379286});
                break;
        }
        this.statType = statType;
        this.data = data;
        titleView.setText(titleFor(statType));
        // Clearing first stops repeated setData calls from stacking checkbox rows.
        checkboxesLayout.removeAllViews();
        buildLayout();
        populateItems();
    }

    protected void sortItems(List<ChartSeries> list) {
        Collections.sort(list, new Comparator<ChartSeries>() {
            @Override
            public int compare(ChartSeries o1, ChartSeries o2) {
                int v1 = o1.getCount();
                int v2 = o2.getCount();

                // Sorts by descending count and treats "other" as count 0, so it follows every
                // positive count; e.g. A=5, other=100, B=9 gives B, A, other.
                return (o2.getName().equals("other") ? 0 : v2) - (o1.getName().equals("other") ? 0 : v1);
            }
        });
    }
}
