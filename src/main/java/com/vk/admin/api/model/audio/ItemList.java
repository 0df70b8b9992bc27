/*
 * Generic list of parsed items whose element type is given as a Class and later instantiated by
 * name through reflection. parseJson finds the array under listKey, either inside a response
 * object or at the top level, records the count and the next_from cursor, and appends one parsed
 * item per element; parseItems requires a public no-arg constructor on that type. The Parcel form
 * carries the class name, count, cursor, list key and the parcelable items, and reading it back
 * requires a public constructor taking a Parcel. Many public methods are aliases that forward to
 * parseJson, parseItems, getItems, copyFrom or the count and cursor fields.
 */
package com.vk.admin.api.model.audio;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.utils.AdminLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemList extends Attachment implements Parcelable {

    public static final Creator<ItemList> CREATOR = new Creator<ItemList>() {
        public ItemList createFromParcel(Parcel source) {
            return new ItemList(source);
        }

        public ItemList[] newArray(int size) {
            return new ItemList[size];
        }
    };
    /**
     * Fully qualified name of the element type, used to find its constructors.
     */
    private String itemClassName;
    protected ArrayList<Attachment> items;
    /**
     * Stored as given; only handed back through getArgs.
     */
    private Object[] args;
    protected int count;
    protected String cursor;
    /**
     * JSON key holding the array, items unless another key is passed.
     */
    private String listKey;
    private int nextOffset;
    private String title;

    public static ItemList fromHolder(ApiResponse holder) {
        return (ItemList) holder.parser;
    }

    public static ItemList from(ApiResponse holder) {
        return fromHolder(holder);
    }

    public static ItemList fromResponse(ApiResponse holder) {
        return fromHolder(holder);
    }

    public static ItemList parse(ApiResponse holder) {
        return fromHolder(holder);
    }

    public int getCount() {
        return count;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ItemList(Class<?> cls) {
        this(cls, "items");
    }
    /**
     * The list starts empty, so getItems is non-null for instances made here.
     */
    public ItemList(Class<?> cls, String listKey) {
        itemClassName = cls.getName();
        items = new ArrayList();
        this.listKey = listKey;
    }

    public ArrayList<Attachment> getItems() {
        if (items == null) {
            items = new ArrayList();
        }
        return items;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object... args) {
        this.args = args;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setItems(ArrayList<Attachment> items) {
        this.items = items;
    }

    /**
     * A null src leaves this list unchanged; otherwise the contents and count are replaced, while
     * cursor, title and list key stay as they were.
     */
    public void copyFrom(ItemList src) {
        if (src == null) {
            return;
        }
        if (items == null) {
            items = new ArrayList();
        }
        items.clear();
        items.addAll(src.getItems());
        setCount(src.getCount());
    }

    /**
     * Reads in writeToParcel order: class name, count, cursor, list key, size, then the items. Any exception
     * is printed and keeps the items read so far.
     */
    public ItemList(Parcel in) {
        try {
            itemClassName = in.readString();
            count = in.readInt();
            cursor = in.readString();
            listKey = in.readString();
            Integer size = in.readInt();
            // A null class name stops reading after the size, leaving items null.
            if (itemClassName != null) {
                if (size > 0) {
                    // The class and its Parcel constructor are looked up once and serve every
                    // element.
                    Class clazz = Class.forName(itemClassName);
                    Constructor cnst = clazz.getConstructor(Parcel.class);
                    for (int i = 0; i < size; i++) {
                        AdminLog.logInfo(itemClassName);
                        // Each element reads its own fields from the shared Parcel in order, so
                        // elements must be read in the order they were written.
                        Attachment item = (Attachment) cnst.newInstance(in);
                        if (items == null) {
                            items = new ArrayList();
                        }
                        items.add(item);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        JSONArray itemsArray = null;
        if (json.has("response")) {
            Object responseObj = json.opt("response");
            // A bare response array is used whole and leaves count and cursor untouched.
            if (responseObj instanceof JSONArray) {
                itemsArray = json.optJSONArray("response");
            } else if (responseObj instanceof JSONObject) {
                JSONObject jSong = json.optJSONObject("response");

                if (jSong.has(listKey)) {
                    itemsArray = jSong.optJSONArray(listKey);
                }
                // A missing count resets it to zero, while a missing next_from keeps the previous
                // cursor.
                count = jSong.optInt("count");
                cursor = jSong.optString("next_from", cursor);
            }
        } else {
            if (json.has(listKey)) {
                itemsArray = json.optJSONArray(listKey);
            }
            count = json.optInt("count");
            cursor = json.optString("next_from", cursor);
        }

        // Items are appended, not replaced, so repeated calls grow the list.
        parseItems(itemsArray);
    }

    public void parseItems(JSONArray itemsArray) throws JSONException {
        if (itemsArray != null) {
            try {
                Class clazz = Class.forName(itemClassName);
                // Reflection failures are printed and end parsing, keeping items already added; a
                // JSONException from an item's own parseJson propagates to the caller.
                Constructor cnst = clazz.getConstructor();
                for (int i = 0; i < itemsArray.length(); i++) {
                    Attachment item = (Attachment) cnst.newInstance();
                    // A non-object element gives null to the item's parseJson.
                    item.parseJson(itemsArray.optJSONObject(i));
                    getItems().add(item);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Nothing at all is written when the class name is null.
        if (itemClassName != null) {
            dest.writeString(itemClassName);
            dest.writeInt(count);
            dest.writeString(cursor);
            dest.writeString(listKey);
            // An empty or null list writes size 0 and no items.
            if (items == null || items.size() <= 0) {
                dest.writeInt(0);
                return;
            }
            int size = items.size();
            // Only Parcelable items are written, and the size written counts just those, so the
            // reader creates exactly as many; for example 3 items with 2 parcelable write size 2
            // followed by those two.
            int parcelableCount = 0;
            for (int i = 0; i < size; i++) {
                if (items.get(i) instanceof Parcelable) {
                    parcelableCount++;
                }
            }
            dest.writeInt(parcelableCount);

            for (int i = 0; i < size; i++) {
                Attachment item = (Attachment) items.get(i);
                if (item instanceof Parcelable) {
                    ((Parcelable) item).writeToParcel(dest, flags);
                }
            }
        }
    }

    public void parse(JSONObject json) throws JSONException {
        parseJson(json);
    }

    public void fromJson(JSONObject json) throws JSONException {
        parseJson(json);
    }

    public void parse(JSONArray itemsArray) throws JSONException {
        parseItems(itemsArray);
    }

    public void parseJson(JSONArray itemsArray) throws JSONException {
        parseItems(itemsArray);
    }

    public void parseJsonArray(JSONArray itemsArray) throws JSONException {
        parseItems(itemsArray);
    }

    public void fill(JSONArray itemsArray) throws JSONException {
        parseItems(itemsArray);
    }

    public ArrayList<Attachment> getList() {
        return getItems();
    }

    /**
     * Takes over the items of src in place, so views bound to getItems() keep their list.
     */
    public void merge(ItemList src) {
        copyFrom(src);
    }

    public int getTotal() {
        return count;
    }

    public void setTotal(int total) {
        this.count = total;
    }

    public int getTotalCount() {
        return count;
    }

    public void setTotalCount(int totalCount) {
        this.count = totalCount;
    }

    /**
     * The paging cursor ("next_from") of the list.
     */
    public String getNextFrom() {
        return cursor;
    }

    public void setNextFrom(String nextFrom) {
        this.cursor = nextFrom;
    }

    public int getNextOffset() {
        return nextOffset;
    }

    public void setNextOffset(int nextOffset) {
        this.nextOffset = nextOffset;
    }
}
