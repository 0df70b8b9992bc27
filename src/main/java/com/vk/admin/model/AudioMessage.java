/*
 * Holds a voice message's duration, its two links and a 128-bar waveform with its peak, filled
 * either from JSON or from a Parcel. parseJson raises each source bar to at least 2 and widens
 * short waveforms by inserting averaged bars between neighbours, while peak records the largest
 * source bar.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.attachment.EmptyAttachment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioMessage extends EmptyAttachment implements Parcelable {
    private int duration;
    private long length;
    private String linkMp3;
    private String linkOgg;
    /**
     * Starts at 1 and only grows, so it stays at least 1 even when the waveform is empty.
     */
    private int peak = 1;
    private int[] waveform;

    public AudioMessage() {
    }

    public static AudioMessage fromJson(JSONObject json) throws JSONException {
        AudioMessage message = new AudioMessage();
        message.parseJson(json);
        return message;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getDuration() {
        return this.duration;
    }

    public String getLinkMp3() {
        return this.linkMp3;
    }

    public int getPeak() {
        return this.peak;
    }

    public int[] getWaveform() {
        return this.waveform;
    }

    /**
     * After the superclass data, these six fields follow the order in which the Parcel constructor
     * reads them.
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.duration);
        dest.writeString(this.linkOgg);
        dest.writeString(this.linkMp3);
        dest.writeIntArray(this.waveform);
        dest.writeInt(this.peak);
        dest.writeLong(this.length);
    }

    public void parseJson(JSONObject json) throws JSONException {
        JSONObject response = json;
        if (response != null) {
            if (response.has("response")) {
                response = response.getJSONObject("response");
            }
            // A missing duration defaults to 1, and length copies it a few lines below.
            this.duration = response.optInt("duration", 1);
            this.linkOgg = response.optString("link_ogg");
            this.linkMp3 = response.optString("link_mp3");
            JSONArray waveformJson = response.optJSONArray("waveform");
            this.waveform = new int[128];
            // With no waveform array the loop never runs and all 128 bars stay 0.
            int count = waveformJson != null ? waveformJson.length() : 0;
            int position = 0;
            // Short waveforms are stretched to 128 bars by inserting averaged values.
            int steps = count > 0 && count < 128 ? (int) Math.ceil((double) (128 / count)) : 0;
            this.length = (long) this.duration;
            int i = 0;
            // Each pass writes one source bar and then up to steps averaged bars, and position
            // jumps past them; the loop stops at slot 128 even if source bars remain. Example:
            // with 50 bars and steps 2 each bar takes 3 slots, 42 groups fill 126 slots, and the
            // 43rd bar writes slot 126 plus one average at 127.
            while (i < count && position < 128) {
                int value = waveformJson.optInt(i);
                if (value < 2) {
                    value = 2;
                }
                int next = position + 1;
                this.waveform[position] = value;
                i++;
                // The last source bar has no next value, so it is averaged with the floor of 2.
                int nextValue = 2;
                if (i < count) {
                    nextValue = waveformJson.optInt(i);
                    if (nextValue < 2) {
                        nextValue = 2;
                    }
                }
                int step = 0;
                int target = next;
                while (step < steps) {
                    if (target >= 128) {
                        break;
                    }
                    int after = target + 1;
                    // Integer average of the two neighbours, for example 10 and 5 give 7; both are
                    // already at least 2, so the result is too.
                    int average = (int) Math.ceil((double) ((value + nextValue) / 2));
                    if (average < 2) {
                        average = 2;
                    }
                    this.waveform[target] = average;
                    step++;
                    target = after;
                }
                // Peak is taken over the clamped source bars only; an inserted average never
                // exceeds the larger of its neighbours.
                if (value > this.peak) {
                    this.peak = value;
                }
                position = target;
            }
        }
    }

    public AudioMessage(Parcel in) {
        this.duration = in.readInt();
        this.linkOgg = in.readString();
        this.linkMp3 = in.readString();
        this.waveform = in.createIntArray();
        this.peak = in.readInt();
        this.length = in.readLong();
    }

    public static final Creator<AudioMessage> CREATOR = new Creator<AudioMessage>() {
        @Override
        public AudioMessage createFromParcel(Parcel source) {
            return new AudioMessage(source);
        }

        @Override
        public AudioMessage[] newArray(int size) {
            return new AudioMessage[size];
        }
    };

    public long getLength() {
        return this.length;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
