/*
 * Holds a content category read from JSON, with two titles from title_ru and title_en and an icon
 * chosen from the category number. parseJson stores the number in encoded form as the id and then
 * derives the icon from that id through getIconRes, so the id must be set before the icon. A
 * Parcel carries id, icon and both titles.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentCategory extends Attachment implements Parcelable {

    private int id, icon;
    private String titleRu, titleEn;


    public AttachmentCategory() {

    }

    /**
     * Reads fields in the order writeToParcel writes them; changing one side alone scrambles
     * restored objects.
     */
    private AttachmentCategory(Parcel in) {
        id = in.readInt();
        icon = in.readInt();
        titleRu = in.readString();
        titleEn = in.readString();
    }

    public String getTitleRu() {
        return titleRu;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json != null) {

            // A response that is not an object makes getJSONObject throw JSONException, which
            // reaches the caller.
            if (json.has("response")) {
                json = json.getJSONObject("response");
            }

            // Category numbers are stored as -1000 minus the number, so 3 becomes -1003, and a
            // missing id defaults to 1, giving -1001.
            id = -1000 - json.optInt("id", 1);
            titleEn = json.optString("title_en");
            titleRu = json.optString("title_ru");
            json.optString("l", "");

            // Must follow the id assignment, since getIconRes decodes the icon from id.
            icon = getIconRes();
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
        // The write order here must match the Parcel constructor's read order.
        dest.writeInt(id);
        dest.writeInt(icon);
        dest.writeString(titleRu);
        dest.writeString(titleEn);
    }

    public static final Creator<AttachmentCategory> CREATOR = new Creator<AttachmentCategory>() {
        @Override
        public AttachmentCategory createFromParcel(Parcel in) {
            return new AttachmentCategory(in);
        }

        @Override
        public AttachmentCategory[] newArray(int size) {
            return new AttachmentCategory[size];
        }
    };

    public int getIconRes() {

        // Reverses the encoding in parseJson: id -1003 gives -(-1003 + 1000) = 3. An object never
        // parsed has id 0, which decodes to -1000 and falls to the default.
        int category = -(id + 1000);
        int iconRes;

        switch (category) {

            case 1: iconRes = R.drawable.ic_receipt_black_new_24dp;
                break;

            case 2: iconRes = R.drawable.ic_bubble_chart_black_24dp;
                break;

            case 3: iconRes = R.drawable.ic_format_bold_black_24dp;
                break;

            case 4: iconRes = R.drawable.ic_directions_car_black_24dp;
                break;

            case 5: iconRes = R.drawable.ic_devices_other_black_24dp;
                break;

            case 6: iconRes = R.drawable.ic_brush_black_24dp;
                break;

            case 7: iconRes = R.drawable.ic_videogame_asset_black_24dp;
                break;

            case 8: iconRes = R.drawable.ic_timeline_black_24dp;
                break;

            case 9: iconRes = R.drawable.ic_tag_faces_black_24dp;
                break;

            case 10: iconRes = R.drawable.ic_home_black_24dp;
                break;

            case 11: iconRes = R.drawable.ic_local_mall_black_24dp;
                break;

            case 12: iconRes = R.drawable.ic_memory_black_24px;
                break;

            case 13: iconRes = R.drawable.ic_fitness_center_black_24px;
                break;

            case 14: iconRes = R.drawable.ic_kitchen_black_24px;
                break;

            case 15: iconRes = R.drawable.ic_local_airport_black_24px;
                break;

            case 17: iconRes = R.drawable.ic_local_movies_black_24px;
                break;

            case 18: iconRes = R.drawable.ic_import_contacts_black_24dp12;
                break;

            case 19: iconRes = R.drawable.ic_translate_black_24px;
                break;

            case 20: iconRes = R.drawable.ic_music_note_black_24px;
                break;

            case 21: iconRes = R.drawable.ic_beach_access_black_24px;
                break;

            case 22: iconRes = R.drawable.ic_account_balance_black_24dp;
                break;

            case 23: iconRes = R.drawable.ic_update_black_24dp;
                break;

            case 24: iconRes = R.drawable.ic_pool_black_24px;
                break;

            case 25: iconRes = R.drawable.ic_pan_tool_black_24px;
                break;

            // Any number without a case, such as 16 or 26, gets the list icon.
            default: iconRes = R.drawable.ic_format_list_bulleted_black_24dp;
        }

        return iconRes;
    }
}
