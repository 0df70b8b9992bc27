/*
 * Holds two ints with no setters, so they cannot change after construction, and can be passed as a
 * Parcelable.
 */
package com.vk.admin.cache;

import android.os.Parcel;
import android.os.Parcelable;

public class IntPair implements Parcelable {
    public static final Creator<IntPair> CREATOR = new Creator<IntPair>() {
        @Override
        public IntPair createFromParcel(Parcel in) {
            return new IntPair(in);
        }

        @Override
        public IntPair[] newArray(int size) {
            return new IntPair[size];
        }
    };

    private int first;
    private int second;

    public IntPair(int first, int second){
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(first);
        parcel.writeInt(second);
    }

    /**
     * Reads first and then second, the same order writeToParcel writes them.
     */
    public IntPair(Parcel in) {
        first = in.readInt();
        second = in.readInt();
    }
}
