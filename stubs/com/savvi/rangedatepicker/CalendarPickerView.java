/* Stand-in for the range date picker's CalendarPickerView (not served by Maven Central): a
 * framework ListView of months, each a grid of day cells between a minimum and a maximum date,
 * in which one day (SINGLE) or a range of days (RANGE) is picked. */
package com.savvi.rangedatepicker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarPickerView extends ListView {

    public enum SelectionMode {
        SINGLE, RANGE
    }

    /** Returned by init, to set the selection mode. */
    public class FluentInitializer {
        public FluentInitializer inMode(SelectionMode mode) {
            selectionMode = mode;
            selectedDays.clear();
            adapter.notifyDataSetChanged();
            return this;
        }
    }

    private static final int SELECTED_COLOR = 0xFF397ECC;
    private static final int RANGE_COLOR = 0x40397ECC;
    private static final int HIGHLIGHT_COLOR = 0xFFE0E0E0;

    private final MonthAdapter adapter = new MonthAdapter();
    private final ArrayList<Calendar> months = new ArrayList<>();
    private final ArrayList<Calendar> selectedDays = new ArrayList<>();
    private final ArrayList<Calendar> highlightedDays = new ArrayList<>();
    private final ArrayList<Integer> deactivatedDays = new ArrayList<>();
    private SelectionMode selectionMode = SelectionMode.SINGLE;
    private Calendar minDay;
    private Date maxDate;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(adapter);
        setDividerHeight(0);
    }

    /** Days of the week (Calendar.SUNDAY ... Calendar.SATURDAY) that can't be picked. */
    public void deactivateDates(ArrayList<Integer> daysOfWeek) {
        deactivatedDays.clear();
        deactivatedDays.addAll(daysOfWeek);
        adapter.notifyDataSetChanged();
    }

    /** Shows the months from minDate to maxDate; maxDate itself is the first day that can't be picked. */
    public FluentInitializer init(Date minDate, Date maxDate) {
        // A null minDate throws a NullPointerException here, and a minDate later than maxDate
        // leaves the list with no months. The library's init rejects both with an
        // IllegalArgumentException.
        this.minDay = dayOf(minDate);
        this.maxDate = maxDate;
        selectedDays.clear();
        months.clear();
        Calendar month = dayOf(minDate);
        month.set(Calendar.DAY_OF_MONTH, 1);
        while (month.getTime().before(maxDate)) {
            months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        adapter.notifyDataSetChanged();
        return new FluentInitializer();
    }

    /** Selects the day of date, as a tap would; false if that day can't be picked. */
    public boolean selectDate(Date date) {
        Calendar day = dayOf(date);
        // A date outside minDate to maxDate only gives false here. The library throws an
        // IllegalArgumentException for such a date and returns false only for a day it cannot
        // select.
        if (!isSelectable(day)) {
            return false;
        }
        tapDay(day);
        for (int i = 0; i < months.size(); i++) {
            if (sameMonth(months.get(i), day)) {
                setSelection(i);
            }
        }
        return true;
    }

    public void highlightDates(Collection<Date> dates) {
        for (Date date : dates) {
            highlightedDays.add(dayOf(date));
        }
        adapter.notifyDataSetChanged();
    }

    /** The picked day, or every day from the first to the last picked day of a range. */
    public List<Date> getSelectedDates() {
        ArrayList<Date> dates = new ArrayList<>();
        if (selectionMode == SelectionMode.RANGE && selectedDays.size() == 2) {
            Calendar day = (Calendar) selectedDays.get(0).clone();
            while (!day.after(selectedDays.get(1))) {
                dates.add(day.getTime());
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else {
            for (Calendar day : selectedDays) {
                dates.add(day.getTime());
            }
        }
        return dates;
    }

    private void tapDay(Calendar day) {
        if (selectionMode == SelectionMode.RANGE && selectedDays.size() == 1
                && day.after(selectedDays.get(0))) {
            selectedDays.add(day);
        } else {
            selectedDays.clear();
            selectedDays.add(day);
        }
        adapter.notifyDataSetChanged();
    }

    private boolean isSelectable(Calendar day) {
        return minDay != null && !day.before(minDay) && day.getTime().before(maxDate)
                && !deactivatedDays.contains(day.get(Calendar.DAY_OF_WEEK));
    }

    private boolean contains(List<Calendar> days, Calendar day) {
        for (Calendar d : days) {
            if (d.getTimeInMillis() == day.getTimeInMillis()) {
                return true;
            }
        }
        return false;
    }

    private static Calendar dayOf(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static boolean sameMonth(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class MonthAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return months.size();
        }

        @Override
        public Object getItem(int position) {
            return months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = getContext();
            Calendar month = months.get(position);
            LinearLayout monthView = new LinearLayout(context);
            monthView.setOrientation(LinearLayout.VERTICAL);

            TextView title = new TextView(context);
            title.setText(new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(month.getTime()));
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, dp(12), 0, dp(8));
            monthView.addView(title);

            Calendar day = (Calendar) month.clone();
            int firstDayOfWeek = day.getFirstDayOfWeek();
            int offset = (day.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
            day.add(Calendar.DAY_OF_MONTH, -offset);
            while (day.get(Calendar.MONTH) == month.get(Calendar.MONTH) || day.before(month)) {
                LinearLayout week = new LinearLayout(context);
                for (int i = 0; i < 7; i++) {
                    week.addView(dayView(context, month, (Calendar) day.clone()),
                            new LinearLayout.LayoutParams(0, dp(40), 1));
                    day.add(Calendar.DAY_OF_MONTH, 1);
                }
                monthView.addView(week);
            }
            return monthView;
        }

        private View dayView(Context context, Calendar month, final Calendar day) {
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            if (!sameMonth(month, day)) {
                return cell;
            }
            cell.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            boolean selectable = isSelectable(day);
            cell.setEnabled(selectable);
            cell.setAlpha(selectable ? 1f : 0.3f);
            if (contains(selectedDays, day)) {
                cell.setBackgroundColor(SELECTED_COLOR);
                cell.setTextColor(0xFFFFFFFF);
            } else if (selectionMode == SelectionMode.RANGE && selectedDays.size() == 2
                    && day.after(selectedDays.get(0)) && day.before(selectedDays.get(1))) {
                cell.setBackgroundColor(RANGE_COLOR);
            } else if (contains(highlightedDays, day)) {
                cell.setBackgroundColor(HIGHLIGHT_COLOR);
            }
            if (selectable) {
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tapDay(day);
                    }
                });
            }
            return cell;
        }
    }
}
