/* Stand-in for SwitchDateTimeDialogFragment (the date/time picker library, not served by Maven
 * Central): a support DialogFragment whose dialog switches between the framework's DatePicker and
 * TimePicker and hands the picked date and time to an OnButtonClickListener. */
package com.kunzisoft.switchdatetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class SwitchDateTimeDialogFragment extends DialogFragment {

    /** Receives the date and time shown when a button of the dialog is pressed. */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(Date date);

        void onNegativeButtonClick(Date date);
    }

    private static final String TAG_LABEL = "LABEL";
    private static final String TAG_POSITIVE_BUTTON = "POSITIVE_BUTTON";
    private static final String TAG_NEGATIVE_BUTTON = "NEGATIVE_BUTTON";

    private Date defaultDateTime = new Date();
    private Date minimumDateTime;
    private Date maximumDateTime;
    private boolean is24HoursMode;
    private boolean startAtCalendarView;
    private OnButtonClickListener buttonClickListener;

    public static SwitchDateTimeDialogFragment newInstance(String label, String positiveButton, String negativeButton) {
        SwitchDateTimeDialogFragment fragment = new SwitchDateTimeDialogFragment();
        Bundle args = new Bundle();
        args.putString(TAG_LABEL, label);
        args.putString(TAG_POSITIVE_BUTTON, positiveButton);
        args.putString(TAG_NEGATIVE_BUTTON, negativeButton);
        fragment.setArguments(args);
        return fragment;
    }

    /** Opens on the date picker instead of the time picker. */
    public void startAtCalendarView() {
        startAtCalendarView = true;
    }

    public void set24HoursMode(boolean is24HoursMode) {
        this.is24HoursMode = is24HoursMode;
    }

    public void setDefaultDateTime(Date date) {
        this.defaultDateTime = date;
    }

    public void setMinimumDateTime(Date date) {
        this.minimumDateTime = date;
    }

    public void setMaximumDateTime(Date date) {
        this.maximumDateTime = date;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.buttonClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(defaultDateTime);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final Button switchButton = new Button(getActivity());
        final DatePicker datePicker = new DatePicker(getActivity());
        final TimePicker timePicker = new TimePicker(getActivity());
        layout.addView(switchButton);
        layout.addView(datePicker);
        layout.addView(timePicker);
        // The framework's TimePicker holds a view with the id the AlertDialog puts its buttons in
        // ("buttonPanel"); with that id cleared, OK and Cancel stay in the dialog's own panel and
        // show under either picker, not only inside the time picker.
        View innerPanel = timePicker.findViewById(getResources().getIdentifier("buttonPanel", "id", "android"));
        if (innerPanel != null)
            innerPanel.setId(View.NO_ID);

        if (minimumDateTime != null) {
            datePicker.setMinDate(minimumDateTime.getTime());
        }
        if (maximumDateTime != null) {
            datePicker.setMaxDate(maximumDateTime.getTime());
        }
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(is24HoursMode);
        // setHour and setMinute need API level 23.
        timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(calendar.get(Calendar.MINUTE));

        // The switch button shows what the other picker holds and turns to it.
        final View.OnClickListener switcher = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean showDate = datePicker.getVisibility() != View.VISIBLE;
                datePicker.setVisibility(showDate ? View.VISIBLE : View.GONE);
                timePicker.setVisibility(showDate ? View.GONE : View.VISIBLE);
                Date picked = pickedDate(datePicker, timePicker);
                switchButton.setText(showDate
                        ? DateFormat.getTimeInstance(DateFormat.SHORT).format(picked)
                        : DateFormat.getDateInstance(DateFormat.MEDIUM).format(picked));
            }
        };
        switchButton.setOnClickListener(switcher);
        // This sets the opposite of the picker wanted, because the switcher call below flips it.
        // With startAtCalendarView, the dialog opens on the date picker.
        datePicker.setVisibility(startAtCalendarView ? View.GONE : View.VISIBLE);
        switcher.onClick(switchButton);

        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(TAG_LABEL))
                .setView(layout)
                .setPositiveButton(args.getString(TAG_POSITIVE_BUTTON), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (buttonClickListener != null) {
                            buttonClickListener.onPositiveButtonClick(pickedDate(datePicker, timePicker));
                        }
                    }
                })
                .setNegativeButton(args.getString(TAG_NEGATIVE_BUTTON), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (buttonClickListener != null) {
                            buttonClickListener.onNegativeButtonClick(pickedDate(datePicker, timePicker));
                        }
                    }
                })
                .create();
    }

    private static Date pickedDate(DatePicker datePicker, TimePicker timePicker) {
        Calendar calendar = Calendar.getInstance();
        // Because of clear(), seconds and milliseconds are zero in the result.
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getHour(), timePicker.getMinute());
        return calendar.getTime();
    }
}
