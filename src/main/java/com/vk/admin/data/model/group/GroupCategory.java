/*
 * Models a category with an id, a name and optional nested subcategories, which are parsed
 * recursively from JSON, and turns a list of categories into an array of names. Only id and name
 * go into a Parcel, so subcategories come back null after a round trip.
 */
package com.vk.admin.data.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.model.Attachment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupCategory extends Attachment implements Parcelable {
    private int id;
    private String name;
    private ArrayList<Attachment> subcategories;

    /**
     * Returns an array the same length as the input, with names at matching positions. Entries
     * that are not GroupCategory leave null slots, and a null list gives an empty array.
     */
    public static String[] extractNames(ArrayList<Attachment> categories) {
        if (categories != null) {
            String[] result = new String[categories.size()];
            for (int i = 0; i < categories.size(); i++) {
                Attachment attachment = categories.get(i);
                if (attachment instanceof GroupCategory) {
                    result[i] = ((GroupCategory) attachment).getName();
                }
            }
            return result;
        }
        return new String[]{};
    }

    public static GroupCategory fromJson(JSONObject jsonObject) {
        GroupCategory gc = new GroupCategory();
        gc.parseJson(jsonObject);
        return gc;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Attachment> getSubcategories() {
        return subcategories;
    }

    /**
     * Writes id then name, the order the Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    public int getId() {
        return id;
    }

    public GroupCategory() {}

    @Override
    public void parseJson(JSONObject data) {
        id = data.optInt("id");
        name = data.optString("name");
        // Each subcategory goes through fromJson, so nesting is followed to any depth and each
        // level gets its own subcategories list when its JSON has one.
        if (data.has("subcategories")) {
            subcategories = new ArrayList<>();
            JSONArray jSubcategories = data.optJSONArray("subcategories");
            for (int i = 0; i < jSubcategories.length(); i++) {
                subcategories.add(fromJson(jSubcategories.optJSONObject(i)));
            }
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

    public GroupCategory(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    public static final Creator<GroupCategory> CREATOR = new Creator<GroupCategory>() {
        @Override
        public GroupCategory createFromParcel(Parcel in) {
            return new GroupCategory(in);
        }

        @Override
        public GroupCategory[] newArray(int size) {
            return new GroupCategory[size];
        }
    };
}
