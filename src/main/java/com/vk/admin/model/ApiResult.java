/*
 * Pulls one named value out of an API reply as a string and notes whether the reply reported an
 * error. The key set in the constructor picks the value, parseJson fills both results, and
 * getResponse and isSuccess read them afterwards. Only the response string crosses a Parcel, so a
 * restored copy has a null key and success true.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.api.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResult extends Attachment implements Parcelable {

    private String response, key;
    private boolean success = true;

    public ApiResult(String key) {
        this.key = key;
    }

    public ApiResult(Parcel in) {
        response = in.readString();
    }

    public static final Creator<ApiResult> CREATOR = new Creator<ApiResult>() {
        @Override
        public ApiResult createFromParcel(Parcel in) {
            return new ApiResult(in);
        }

        @Override
        public ApiResult[] newArray(int size) {
            return new ApiResult[size];
        }
    };

    public String getResponse() {
        return response;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {

            // Tested on the outer object, before any descent into the response.
            if (json.has("error") || json.has("executeErrors")) {
                success = false;
            }

            // With key "count", {"response":{"count":5}} yields "5", while key "response" reads
            // the whole response value as text.
            if (key != null && !key.equals("response") && json.has("response")) {
                json = json.getJSONObject("response");
            }

            response = json.optString(key);
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    public static ApiResult fromHolder(ApiResponse holder) {

        // Throws ClassCastException unless holder.parser is an ApiResult.
        return (ApiResult) holder.parser;
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(response);
    }
}
