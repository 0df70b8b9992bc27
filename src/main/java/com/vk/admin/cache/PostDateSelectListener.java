/*
 * Receives the date confirmed in the picker opened by PostDateClickListener and checks it against
 * the allowed window. On success it stores the date in the shared PostSettings and shows it on the
 * date button, using the same format.
 */
package com.vk.admin.cache;

import android.widget.Toast;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.vk.admin.App;
import com.vk.admin.R;

import java.util.Calendar;
import java.util.Date;

class PostDateSelectListener implements SwitchDateTimeDialogFragment.OnButtonClickListener {
	final PostDateClickListener clickListener;
	PostDateSelectListener(PostDateClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onPositiveButtonClick(Date date) {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		c.setTime(date);
		long millis = c.getTimeInMillis();
		long diff = millis - now;

		// The window is measured from the moment of confirmation. Picking two hours ahead gives a
		// diff of 7,200,000 ms and passes. A time already past gives a negative diff and is
		// rejected, which leaves publishDate and the button text unchanged.
		if (diff > 1000L * 60 * 60 * 24 * 364 || diff < 0) {
			Toast.makeText(App.getInstance(), App.getInstance().getString(R.string.invalid_publish_date_error), Toast.LENGTH_SHORT).show();
			return;
		}

		clickListener.settings.publishDate = millis;
		clickListener.button.setText(clickListener.format.format(new Date(clickListener.settings.publishDate)));
	}

	@Override
	public void onNegativeButtonClick(Date date) {
	}
}
