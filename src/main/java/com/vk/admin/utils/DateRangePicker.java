/*
 * Shows a calendar dialog that picks either a start-to-end range or, in comparison mode, a single
 * start day for a period of fixed length. It reports the result in milliseconds through
 * DateRangeListener. The four-argument constructor sets range mode; the five-argument one sets
 * comparison mode with baseMillis and days. show2 builds a fresh CalendarPickerView on each call,
 * and the OK handler stores the chosen bounds back into startMillis and endMillis before calling
 * onRangeSelected.
 */
package com.vk.admin.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.savvi.rangedatepicker.CalendarPickerView;
import com.vk.admin.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateRangePicker {
    private long startMillis;
    private long endMillis;
    private Context context;
    private DateRangeListener listener;
    /**
     * 1 selects a range and 2 a single start day; only the five-argument constructor sets 2.
     */
    private int mode = 1;
    /**
     * Start of the period being compared against; together with days it is used only to highlight
     * that period in mode 2.
     */
    private long baseMillis;
    private int days = 0;

    public interface DateRangeListener {
        void onCancel2();
        void onRangeSelected(long start, long end);
        void onReset();
    }

    public DateRangePicker(Context context, long startMillis, long endMillis, DateRangeListener listener) {

        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.listener = listener;
        this.context = context;
    }

    public void show2() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final CalendarPickerView picker = new CalendarPickerView(context, null);

        final Calendar now = Calendar.getInstance();

        Date today = new Date(startMillis);
        Date today2 = new Date(endMillis);

        ArrayList<Integer> l2 = new ArrayList<>();

        picker.deactivateDates(l2);

        ArrayList<Date> l3 = new ArrayList<>();
        // Upper bound passed to the calendar: 24 hours after now.
        Date min = new Date(now.getTimeInMillis() + 24L * 60 * 60 * 1000);

        if (mode == 1) {
            builder.setTitle(R.string.select_range);
        } else {
            builder.setTitle(R.string.compare_period_start_date);
            // Highlights each of the period's days, starting at baseMillis, that lies before min.
            // For example, days 3 marks baseMillis, +1 day and +2 days when they fall before min.
            for (int i = 0; i < days; i++) {
                Date day = new Date(baseMillis + i * 24L * 60 * 60 * 1000);
                if (day.before(min))
                    l3.add(day);
            }
        }

        // The earliest date is 300 days plus the period length before now, e.g. 307 days back for
        // days 7. Range mode has days 0, so it goes back 300 days.
        picker.init(new Date(now.getTimeInMillis() - 300L * 24L * 60 * 60 * 1000 - days * 24L * 60 * 60 * 1000), min).inMode(mode == 1 ?CalendarPickerView.SelectionMode.RANGE : CalendarPickerView.SelectionMode.SINGLE);
        // In range mode, selecting today and then today2 preselects the stored range; comparison
        // mode preselects only the start.
        picker.selectDate(today);
        picker.highlightDates(l3);
        if (mode == 1)
            picker.selectDate(today2);
        int p = CommonUtils.dpToPx(16.0F);
        picker.setPadding(p, p, p, p);
        builder.setView(picker)

                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel2();
                        }
                    }
                })

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int id) {

                        List<Date> dates = picker.getSelectedDates();

                        if (dates != null) {

                            // The first selected date is the start in both modes.
                            startMillis = dates.get(0).getTime();

                            if (mode == 1) {
                                // A range needs at least two selected dates; with only one, the
                                // toast is shown and the listener is not called.
                                if (dates.size() < 2) {
                                    Toast.makeText(context, R.string.too_short_period, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                endMillis = dates.get(dates.size() - 1).getTime();
                            } else {
                                // The comparison end is the last millisecond of the period, e.g.
                                // days 7 gives startMillis + 604800000 - 1.
                                endMillis = startMillis + days * (24L * 60 * 60 * 1000) - 1;
                            }

                            if (listener != null) {

                                listener.onRangeSelected(startMillis, endMillis);
                            }
                        }
                    }
                })

                .setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {

                    @Override

                    public void onClick(DialogInterface dialog, int id) {

                        if (listener != null) {

                            listener.onReset();
                        }
                    }
                })

                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override

                    public void onCancel(DialogInterface dialog) {
                        // A back press or outside touch cancels the dialog and reports onCancel2,
                        // as the Cancel button does.
                        if (listener != null) {
                            listener.onCancel2();
                        }
                    }
                })

                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });

        final AlertDialog dialog = builder.create();

        dialog.show();
    }

    public DateRangePicker(Context context, long startMillis, long baseMillis, int days, DateRangeListener listener) {
        this.context = context;
        this.startMillis = startMillis;
        // The end is preset to the start of the last day, e.g. days 7 gives startMillis plus 6
        // days.
        this.endMillis = startMillis + (days - 1) * (24L * 60 * 60 * 1000);
        this.baseMillis = baseMillis;
        this.days = days;

        this.listener = listener;
        mode = 2;
    }
}
