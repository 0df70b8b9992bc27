/*
 * Opens a date-and-time picker when the publish-date button is clicked. The picker starts at the
 * post's current publish date and only allows times from now to 364 days ahead. The new dialog is
 * kept in the shared PostSettings so saveToBundle can store its state. The confirmed value goes to
 * PostDateSelectListener, which writes it back into the settings and onto the button.
 */
package com.vk.admin.cache;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.vk.admin.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class PostDateClickListener implements View.OnClickListener {
	final Context context;
	final SimpleDateFormat format;
	final PostSettings settings;
	final AppCompatButton button;

	PostDateClickListener(PostSettings settings, Context context, AppCompatButton button, SimpleDateFormat format) {
		this.settings = settings;
		this.context = context;
		this.button = button;
		this.format = format;
	}

	@Override
	public void onClick(View v) {
		// A fresh dialog is built on every click and replaces any earlier one in
		// settings.dateDialog, the field that saveToBundle and fromBundle use to carry its state.
		settings.dateDialog = SwitchDateTimeDialogFragment.newInstance(context.getString(R.string.time), "OK", context.getString(R.string.cancel));

		settings.dateDialog.startAtCalendarView();
		settings.dateDialog.set24HoursMode(true);

		Calendar c = Calendar.getInstance();
		// publishDate is already in milliseconds, so it seeds the calendar directly as the
		// preselected date.
		c.setTimeInMillis(settings.publishDate);

		settings.dateDialog.setDefaultDateTime(c.getTime());

		// Both bounds are taken at click time; the select listener checks the window again when
		// the user confirms.
		settings.dateDialog.setMinimumDateTime(new Date(System.currentTimeMillis()));

		// Selectable range ends 364 days from now
		settings.dateDialog.setMaximumDateTime(new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 364));

		settings.dateDialog.setOnButtonClickListener(new PostDateSelectListener(this));
		// The context must be an AppCompatActivity, or this cast throws ClassCastException.
		settings.dateDialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "dialog_time");
	}
}
