/*
 * Interprets the outcome of an API call that answers with either a bare number or an object with a
 * "success" field. It keeps the numeric result and a success flag that is true only when the
 * result equals 1. Only the success flag crosses a Parcel.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.api.ApiResponse;

import org.json.JSONObject;

public class OperationResult extends Attachment implements Parcelable {

    private boolean success;

    private int result;

    public int getResult() {
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public OperationResult() {

    }

    private OperationResult(Parcel in) {
        // Decodes the int written by writeToParcel, where 1 means success.
        this.success = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.success ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OperationResult> CREATOR = new Creator<OperationResult>() {
        @Override
        public OperationResult createFromParcel(Parcel in) {
            return new OperationResult(in);
        }

        @Override
        public OperationResult[] newArray(int size) {
            return new OperationResult[size];
        }
    };

    @Override
    public void parseJson(JSONObject json) {
        if (json != null) {
            // The response is either a plain number or an object with a "success" field
            Object response = json.opt("response");
            // The JSON parser stores small numbers as Integer, so {"response": 1} gives result 1
            // and success true. A missing response, or one of any other type, leaves result at its
            // previous value: 0 for a new instance.
            if (response instanceof Integer) {
                this.result = (int) response;
            } else if (response instanceof JSONObject) {
                // For example, {"response": {"success": 1}} gives result 1; a missing "success"
                // gives 0, which makes success false.
                result = ((JSONObject) response).optInt("success", 0);
            }
            this.success = this.result == 1;
        }
    }

    /**
     * Casts the holder's parser field, so that field must already hold an OperationResult, or a
     * ClassCastException follows.
     */
    public static OperationResult fromHolder(ApiResponse holder) {
        return (OperationResult) holder.parser;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
