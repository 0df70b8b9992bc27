/*
 * Holds the options of a wall post being written: scheduling, publish date, friends-only,
 * signature, posting as the group and the ad mark. It lets the user edit them in a dialog of
 * checkboxes, and the check listeners write each change straight into the fields. The date button
 * hands off to PostDateClickListener, which shares this object and its dateDialog field.
 * writeParams later turns the fields into request parameters. The object travels as a Parcelable,
 * and saveToBundle and fromBundle also carry the open date dialog's state alongside it.
 */
package com.vk.admin.cache;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import com.kunzisoft.switchdatetime.SwitchDateTimeDialogFragment;
import com.vk.admin.R;
import com.vk.admin.api.RequestParams;
import com.vk.admin.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PostSettings implements Parcelable {
	/**
	 * The locked flags and ownerMode limit which checkboxes the dialog lets the user change.
	 * adsAllowed decides whether the ad box is shown and whether mark_as_ads is sent.
	 */
	private boolean scheduled,
			onlyFriends,
			signed,
			fromGroup,
			fromGroupLocked = false,
			groupLocked,
			signatureLocked = false,
			signatureEnabled,
			adsAllowed = true,
			ads;
	private int ownerMode = 0;
	/**
	 * Milliseconds since the epoch, defaulting to one day after creation (86,400,000 ms); the
	 * parcel constructor overwrites it.
	 */
	long publishDate = System.currentTimeMillis() + 1000 * 60 * 60 * 24;
	/**
	 * Set by PostDateClickListener on each date-button click; it is not written to the parcel.
	 */
	SwitchDateTimeDialogFragment dateDialog;

	public void setSignatureLocked(boolean signatureLocked) {
		this.signatureLocked = signatureLocked;
	}

	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public void setSignatureEnabled(boolean signatureEnabled) {
		this.signatureEnabled = signatureEnabled;
	}

	public void setGroupLocked(boolean groupLocked) {
		this.groupLocked = groupLocked;
	}

	public void setFromGroup(boolean fromGroup) {
		this.fromGroup = fromGroup;
	}

	public void setFromGroupLocked(boolean fromGroupLocked) {
		this.fromGroupLocked = fromGroupLocked;
	}

	public static PostSettings fromBundle(Bundle in) {
		// A null bundle yields fresh defaults, but a bundle with no "settings" entry yields null,
		// so callers must handle both.
		if (in == null) return new PostSettings();

		PostSettings settings = in.getParcelable("settings");

		if (settings != null && settings.dateDialog != null) {
			// dateDialog is not parceled, so a settings object rebuilt from a parcel has no dialog
			// and this restore is skipped.
			settings.dateDialog.onViewStateRestored(in);
		}

		return settings;
	}

	public void saveToBundle(Bundle out) {
		out.putParcelable("settings", this);

		if (dateDialog != null) dateDialog.onSaveInstanceState(out);
	}

	public boolean getScheduled(){
		return scheduled;
	}

	public void setAds(boolean ads) {
		this.ads = ads;
	}

	// Takes seconds, stores milliseconds
	public void setPublishDate(long publishDate) {
		// For example, 3600 seconds is stored as 3,600,000 ms, and writeParams divides by 1000
		// again on the way out.
		this.publishDate = publishDate * 1000;
	}

	public void setOwnerMode(int ownerMode) {
		this.ownerMode = ownerMode;

		// Modes 2 and above force posting as the group, and isFromGroupEditable then keeps the
		// from-group box disabled.
		if (ownerMode >= 2) fromGroup = true;
	}

	public void setAdsAllowed(boolean adsAllowed) {
		this.adsAllowed = adsAllowed;
	}

	private boolean isFromGroupEditable() {
		// The from-group box can be toggled only when none of these conditions already forces or
		// fixes the choice.
		return ownerMode < 2 && !ads && !scheduled && !groupLocked;
	}

	// publicationDate is in seconds
	public void disableAdsAfterPublish(long publicationDate) {
		// This applies only when groupLocked is set. Ads are turned off if more than 300 seconds
		// have passed since publication (now 10,000 s and published 9,600 s gives 400 > 300), or
		// whenever the post is scheduled.
		if ((System.currentTimeMillis() / 1000 - publicationDate > 5 * 60 && groupLocked)
				|| (groupLocked && scheduled))
			adsAllowed = false;
	}

	/**
	 * The fromGroup parameter shadows the field, so below the field is reached as
	 * PostSettings.this.fromGroup; the parameter only picks which boxes are shown.
	 */
	public void showSettingsDialog(final Context context, long ownerId, boolean fromGroup) {
		View settingsDialog = LayoutInflater.from(context).inflate(R.layout.wallpost_creator_settings, null);

		final AppCompatCheckBox checkOnlyFriend = (AppCompatCheckBox) settingsDialog.findViewById(R.id.only_for_friends);

		final AppCompatCheckBox checkFromGroup = (AppCompatCheckBox) settingsDialog.findViewById(R.id.from_group);

		final AppCompatCheckBox checkSign = (AppCompatCheckBox) settingsDialog.findViewById(R.id.signature);

		final AppCompatCheckBox checkAd = (AppCompatCheckBox) settingsDialog.findViewById(R.id.ad);

		final AppCompatCheckBox checkScheld = (AppCompatCheckBox) settingsDialog.findViewById(R.id.schedule);

		CommonUtils.tintCheckBox(checkOnlyFriend);
		CommonUtils.tintCheckBox(checkFromGroup);
		CommonUtils.tintCheckBox(checkSign);
		CommonUtils.tintCheckBox(checkScheld);
		CommonUtils.tintCheckBox(checkAd);

		final AppCompatButton dateButton = (AppCompatButton) settingsDialog.findViewById(R.id.set_date_button);
		CommonUtils.styleButton(dateButton, 2);

		// A negative ownerId with fromGroup set shows the group-wall options. Anything else gets
		// the personal-wall set, which shows friends-only and hides signature and ad.
		if (ownerId < 0 && fromGroup) {
			if (!fromGroupLocked) checkFromGroup.setVisibility(View.VISIBLE);

			checkSign.setVisibility(View.VISIBLE);
			checkScheld.setVisibility(View.VISIBLE);
			checkAd.setVisibility(View.VISIBLE);
		} else {
			checkOnlyFriend.setVisibility(View.VISIBLE);
			checkScheld.setVisibility(View.VISIBLE);
			checkSign.setVisibility(View.GONE);
			checkAd.setVisibility(View.GONE);
		}

		// When the group is locked the from-group box is frozen, and an unscheduled post also
		// cannot become scheduled or friends-only.
		if (groupLocked) {
			checkFromGroup.setEnabled(false);

			if (signatureLocked) checkSign.setEnabled(false);

			if (!scheduled) {
				checkScheld.setEnabled(false);
				checkOnlyFriend.setEnabled(false);
			}
		} else checkFromGroup.setEnabled(isFromGroupEditable());

		// Runs after the lock rules, so an enabled signature re-enables the signature and schedule
		// boxes even if they were just disabled.
		if (signatureEnabled) {
			checkSign.setEnabled(true);
			checkScheld.setEnabled(true);
		}

		// Each box gets its state before its listener is attached, so the initial setChecked calls
		// do not write back into the fields.
		checkOnlyFriend.setChecked(onlyFriends);
		checkOnlyFriend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				onlyFriends = b;
			}
		});

		checkFromGroup.setChecked(PostSettings.this.fromGroup);

		// Overrides the signature visibility set in the wall-type branch above. The box stays
		// hidden unless the post goes out as the group, the signature is enabled, or from-group is
		// locked.
		if (!PostSettings.this.fromGroup && !signatureEnabled && !fromGroupLocked)
			checkSign.setVisibility(View.GONE);
		else checkSign.setVisibility(View.VISIBLE);

		checkFromGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				PostSettings.this.fromGroup = b;
				checkSign.setVisibility(b ? View.VISIBLE : View.GONE);
			}
		});

		checkSign.setChecked(signed);
		checkSign.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				signed = b;
			}
		});

		checkScheld.setChecked(scheduled);
		dateButton.setVisibility(scheduled ? View.VISIBLE : View.GONE);

		checkScheld.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				scheduled = b;

				// A scheduled post is always published from the group
				if (scheduled) {
					// setChecked(true) also fires the from-group listener, which shows the
					// signature box; the field is then set directly as well.
					checkFromGroup.setChecked(true);
					checkFromGroup.setEnabled(false);
					PostSettings.this.fromGroup = true;
				} else checkFromGroup.setEnabled(isFromGroupEditable());

				dateButton.setVisibility(b ? View.VISIBLE : View.GONE);
			}
		});

		// Placed after the wall-type branch so it hides the ad box even where that branch showed
		// it.
		if (!adsAllowed) checkAd.setVisibility(View.GONE);

		checkAd.setChecked(ads);
		checkAd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				ads = b;

				// An ad post is always published from the group
				if (ads) {
					checkFromGroup.setChecked(true);
					checkFromGroup.setEnabled(false);
					PostSettings.this.fromGroup = true;
				} else checkFromGroup.setEnabled(isFromGroupEditable());
			}
		});

		// The same format instance goes to PostDateClickListener, so the button text looks the
		// same after a new date is picked.
		final SimpleDateFormat format = new SimpleDateFormat("HH:mm, dd MMM yyyy");

		dateButton.setText(format.format(new Date(PostSettings.this.publishDate)));
		dateButton.setOnClickListener(new PostDateClickListener(this, context, dateButton, format));

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setView(settingsDialog);
		dialogBuilder.setTitle(R.string.action_settings);

		// No click handler is needed: the check listeners have already written every change into
		// the fields, so OK just closes the dialog.
		dialogBuilder.setPositiveButton("OK", null);

		dialogBuilder.show();
	}

	public void writeParams(RequestParams params, long ownerId, boolean fromGroup) {
		if (params == null) return;

		// Marking a post as an ad forces posting as the group, and this also changes the stored
		// field.
		if (ads) this.fromGroup = true;

		params.put("from_group", this.fromGroup ? 1 : 0);
		params.put("signed", this.signed ? 1 : 0);
		// Seconds are sent, so 3,600,000 ms becomes 3600; 0 is sent when the post is not
		// scheduled.
		params.put("publish_date", scheduled ? (publishDate / 1000) : 0);

		// mark_as_ads is sent only when ads are allowed and the post goes out as the group.
		if (adsAllowed && this.fromGroup) params.put("mark_as_ads", ads ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the Parcel constructor exactly: one long, then eight
		// flag bytes, then one int.
		dest.writeLong(publishDate);
		dest.writeByte((byte) (scheduled ? 1 : 0));
		dest.writeByte((byte) (onlyFriends ? 1 : 0));
		dest.writeByte((byte) (signed ? 1 : 0));
		dest.writeByte((byte) (fromGroup ? 1 : 0));
		dest.writeByte((byte) (groupLocked ? 1 : 0));
		dest.writeByte((byte) (signatureEnabled ? 1 : 0));
		dest.writeByte((byte) (ads ? 1 : 0));
		dest.writeByte((byte) (fromGroupLocked ? 1 : 0));
		dest.writeInt(ownerMode);
	}

	public static final Creator<PostSettings> CREATOR = new Creator<PostSettings>() {
		@Override
		public PostSettings createFromParcel(Parcel dest) {
			return new PostSettings(dest);
		}

		@Override
		public PostSettings[] newArray(int size) {
			return new PostSettings[size];
		}
	};

	/**
	 * Reads the fields back in the order writeToParcel wrote them; any field not read keeps its
	 * declared default.
	 */
	public PostSettings(Parcel dest) {
		publishDate = dest.readLong();
		scheduled = dest.readByte() != 0;
		onlyFriends = dest.readByte() != 0;
		signed = dest.readByte() != 0;
		fromGroup = dest.readByte() != 0;
		groupLocked = dest.readByte() != 0;
		signatureEnabled = dest.readByte() != 0;
		ads = dest.readByte() != 0;
		fromGroupLocked = dest.readByte() != 0;
		ownerMode = dest.readInt();
	}

	public PostSettings() {
	}
}
