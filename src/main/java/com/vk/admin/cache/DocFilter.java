/*
 * Handles named keyword filters for documents. Each filter is stored in the default
 * SharedPreferences under "doc_filter_" plus its name, with the keywords joined by commas.
 * saveFilter and deleteFilter write and remove these entries. loadFilters scans every preference
 * for the prefix and rebuilds each filter through loadFilter, which splits the stored string back
 * into keywords. Filters are Parcelable; the parcel holds the keyword list and then the name.
 */
package com.vk.admin.cache;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.vk.admin.App;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Map;

public class DocFilter implements Parcelable {
    /**
     * Null after default construction until addKeyword or getKeywords creates it, and also null
     * after unparcelling a filter whose list was never created.
     */
    private ArrayList<String> keywords;
    private String name;

    public DocFilter(){

    }


    public DocFilter(Parcel in) {
        keywords = in.createStringArrayList();
        name = in.readString();
    }

    /**
     * Commas are removed because they separate keywords in storage: "a,b" is added as "ab" and
     * reloads as one keyword. A null keyword throws, and duplicates or empty strings are kept.
     */
    public void addKeyword(String keyword){
        if (keywords == null)
            keywords = new ArrayList<>();

        String toAdd = keyword.replace(",","");
        keywords.add(toAdd);
    }

    /**
     * Returns the live list, so changes made by the caller change this filter.
     */
    public ArrayList<String> getKeywords() {
        if (keywords == null)
            keywords = new ArrayList<>();
        return keywords;
    }

    public static final Creator<DocFilter> CREATOR = new Creator<DocFilter>() {
        @Override
        public DocFilter createFromParcel(Parcel in) {
            return new DocFilter(in);
        }

        @Override
        public DocFilter[] newArray(int size) {
            return new DocFilter[size];
        }
    };

    public String getName() {
        return name;
    }

    /**
     * A null or empty name becomes "New filter", so saving twice without a name overwrites the
     * same entry. apply() writes asynchronously.
     */
    public static void saveFilter(String name, ArrayList<String> keywords){
        if (name == null || name.length() == 0)
            name = "New filter";

        PreferenceManager
                .getDefaultSharedPreferences(App.getInstance())
                .edit()
                .putString("doc_filter_"+name, CommonUtils.joinWithComma(keywords))
                .apply();
    }

    /**
     * Removing a name that was never saved leaves the preferences unchanged.
     */
    public static void deleteFilter(String name){
        PreferenceManager
                .getDefaultSharedPreferences(App.getInstance())
                .edit()
                .remove("doc_filter_"+name)
                .apply();
    }


    /**
     * Order follows the map from getAll, which has no guaranteed order. Each match reads
     * preferences again through loadFilter.
     */
    public static ArrayList<DocFilter> loadFilters(){
        Map<String, ?> preferenceValues = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getAll();
        ArrayList<DocFilter> result = new ArrayList<>();

        for (Map.Entry<String, ?> entry : preferenceValues.entrySet()) {
            if (entry.getKey().startsWith("doc_filter_")) {
                // strip the "doc_filter_" prefix to get the filter name
                DocFilter filter = loadFilter(entry.getKey().substring(11));
                result.add(filter);
            }
        }

        return result;
    }

    /**
     * A missing key reads as "", which TextUtils.split turns into an empty array, so the filter
     * has a name and no keywords. A stored "pdf,docx" gives the keywords "pdf" and "docx".
     */
    public static DocFilter loadFilter(String filterName){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

        DocFilter result = new DocFilter();
        result.setName(filterName);
        String savedKeywords = pref.getString("doc_filter_"+filterName, "");

        String[] strings = TextUtils.split(savedKeywords, ",");

        for (String keyword : strings) {
            result.addKeyword(keyword);
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Must stay in the same order as the reads in DocFilter(Parcel).
        parcel.writeStringList(keywords);
        parcel.writeString(name);
    }

    public void setName(String name) {
        this.name = name;
    }
}
