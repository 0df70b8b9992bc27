/*
 * Holds one user's membership record parsed from JSON, with an optional "response" envelope
 * unwrapped first, and carries the same three fields through a Parcel.
 */
package com.vk.admin.data.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import org.json.JSONException;
import org.json.JSONObject;

public class MembershipInfo extends Attachment implements Parcelable {
  private long userId;
  private boolean self;
  private String joinType;

  public MembershipInfo() {}

  public static MembershipInfo fromJson(JSONObject jsonObject) throws JSONException {
    MembershipInfo info = new MembershipInfo();
    info.parseJson(jsonObject);
    return info;
  }

  @Override
  public void parseJson(JSONObject data) throws JSONException {
    if (data == null)
      return;

    if (data.has("response")) {
      data = data.getJSONObject("response");
    }

    // A missing user_id reads as 0.
    userId = data.optLong("user_id");
    // self is true only for the value 1; a missing key or any other number gives false, and
    // join_type becomes an empty string when absent.
    self = data.optInt("self", 0) == 1;
    joinType = data.optString("join_type");

  }

  @Override
  public String getTitle() {
    return null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The order userId, then self as one byte, then joinType must match the Parcel constructor
   * exactly.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(userId);
    dest.writeByte((byte) (self ? 1 : 0));
    dest.writeString(joinType);
  }

  protected MembershipInfo(Parcel in) {
    userId = in.readLong();
    self = in.readByte() != 0;
    joinType = in.readString();
  }

  public static final Creator<MembershipInfo> CREATOR = new Creator<MembershipInfo>() {
    @Override
    public MembershipInfo createFromParcel(Parcel in) {
      return new MembershipInfo(in);
    }

    @Override
    public MembershipInfo[] newArray(int size) {
      return new MembershipInfo[size];
    }
  };
}
