/*
 * Reads a JSON record holding old and new names and levels, user and admin ids and an optional
 * photo, after unwrapping an optional "response" envelope. None of the values read are stored, so
 * an instance carries no state. For the same reason, writeToParcel writes nothing and the Parcel
 * constructor reads nothing, which keeps the two in step.
 */
package com.vk.admin.data.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;
import com.vk.admin.attachments.Photo;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminEvent extends Attachment implements Parcelable {

  public static AdminEvent fromJson(JSONObject jsonObject) throws JSONException {
    AdminEvent event = new AdminEvent();
    event.parseJson(jsonObject);
    return event;
  }

  @Override
  public void parseJson(JSONObject data) throws JSONException {
    if (data == null)
      return;

    // A top-level "response" object is unwrapped first, so a full API reply and its inner object
    // parse the same way.
    if (data.has("response")) {
      data = data.getJSONObject("response");
    }

    // Values are read but not kept
    data.optLong("user_id");
    data.optLong("admin_id");
    data.optString("name_old");
    data.optString("name_new");
    data.optInt("level_old");
    data.optInt("level_new");

    if (data.has("photo")) {
      Photo.fromJson(data.optJSONObject("photo"));
    }
  }

  @Override
  public String getTitle() {
    return null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

  }

  public AdminEvent(Parcel in) {

  }

  public AdminEvent() {
  }

  public static final Creator<AdminEvent> CREATOR = new Creator<AdminEvent>() {
    @Override
    public AdminEvent createFromParcel(Parcel in) {
      return new AdminEvent(in);
    }

    @Override
    public AdminEvent[] newArray(int size) {
      return new AdminEvent[size];
    }
  };
}
