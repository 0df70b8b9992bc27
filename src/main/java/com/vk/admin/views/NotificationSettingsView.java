/*
 * Shows one notification group's settings as four switches and a ringtone row, and writes each
 * change straight into the NotificationSettings instance for that group. The constructor inflates
 * the layout, binds the views, attaches the listeners and then loads the stored values into the
 * views. Picking a ringtone takes a round trip: tapping the row launches the system ringtone
 * picker through the caller-supplied ActivityStarter, and the host must pass the result back into
 * handleActivityResult, which stores the chosen URI and refreshes the title.
 */
package com.vk.admin.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vk.admin.R;
import com.vk.admin.utils.notifications.NotificationSettings;

public class NotificationSettingsView extends FrameLayout {
	private NotificationSettings settings;
	private SwitchCompat soundSwitch;
	private SwitchCompat vibrationSwitch;
	private SwitchCompat ledSwitch;
	private SwitchCompat popupSwitch;
	private TextView ringtoneText;

	/**
	 * starter may be null; then tapping the ringtone row builds the picker intent but launches
	 * nothing.
	 */
	public NotificationSettingsView(Context context, String group, final ActivityStarter starter) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.activity_notifications_changer, this);

		settings = NotificationSettings.getInstance(group);
		soundSwitch = findViewById(R.id.sound);
		vibrationSwitch = findViewById(R.id.vibration);
		ledSwitch = findViewById(R.id.led);
		popupSwitch = findViewById(R.id.popup);
		ringtoneText = findViewById(R.id.sound_ringtone_text);
		findViewById(R.id.sound_ringtone);

		soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setSoundEnabled(isChecked);
			}
		});
		ledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setLedEnabled(isChecked);
			}
		});
		vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setVibrationEnabled(isChecked);
			}
		});
		popupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				settings.setPopupEnabled(isChecked);
			}
		});
		// The listeners are already attached, so whenever a stored value is true the switch
		// changes state and its listener runs, passing that same value back to the matching
		// setter.
		soundSwitch.setChecked(settings.isSoundEnabled());
		ledSwitch.setChecked(settings.isLedEnabled());
		vibrationSwitch.setChecked(settings.isVibrationEnabled());
		popupSwitch.setChecked(settings.isPopupEnabled());
		ringtoneText.setText(settings.getRingtoneTitle());
		findViewById(R.id.sound_ringtone).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, R.string.ringtone);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				// The picker offers a Default entry, hides Silent and lists only notification
				// sounds.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if (starter != null) {
					// 42 is the request code that handleActivityResult checks, so the two must
					// change together.
					starter.startForResult(intent, 42);
				}
			}
		});
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled pickers and results for other request codes are ignored, so the stored sound
		// and its title stay as they were.
		if (resultCode == Activity.RESULT_OK && requestCode == 42) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				settings.setSoundUri(uri);
				ringtoneText.setText(settings.getRingtoneTitle());
			}
		}
	}

	public interface ActivityStarter {
		void startForResult(Intent intent, int id);
	}
}
