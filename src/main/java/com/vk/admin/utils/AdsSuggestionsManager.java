/*
 * Keeps a local database of ads suggestions filled from the API and tells one listener when
 * loading starts, stops and the data is ready. refreshAds is the entry point: it reads the
 * "ads_last_db_update" timestamp from default shared preferences and, while that is still 0,
 * starts loadAdsSuggestions; otherwise it reports finished at once. The download writes every
 * array in the response through an AdsSuggestionsDbHelper writer, and onResult then stores the
 * current time under that key, so later refreshAds calls skip the network. The listener field is
 * shared by all callbacks and may be null at any point, so each use checks it.
 */
package com.vk.admin.utils;

import android.preference.PreferenceManager;

import com.vk.admin.App;
import com.vk.admin.api.AlbumResponseListener;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Attachment;
import com.vk.admin.utils.db.AdsSuggestionsDbHelper;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsSuggestionsManager {

    /**
     * Only one listener at a time; callbacks read this field when they fire, so they reach
     * whichever listener setListener installed last.
     */
    private AdsSuggestionsListener listener;

    private static AdsSuggestionsManager instance;


    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static AdsSuggestionsManager getInstance(){
        if (instance==null)
            instance = new AdsSuggestionsManager();
        return instance;
    }

    private void loadAdsSuggestions() {
        // Starts a request only when VkApi.getRequest gives null for "get_ads_suggestions", the
        // same tag passed to execute below; otherwise it just reports loading to the listener.
        if (VkApi.getRequest("get_ads_suggestions")==null) {

            VkApi.executeApi()
                    .getAdsSuggestionsCache(new RequestParams())
                    .execute("get_ads_suggestions", new AlbumResponseListener() {

                        @Override
                        public void onResponse(Attachment attachment, JSONObject response) {
                            JSONObject subject = response.optJSONObject("response");
                            if (subject!=null) {
                                Iterator<String> i = subject.keys();
                                AdsSuggestionsDbHelper.SuggestionWriter writer = new AdsSuggestionsDbHelper().getWriter();
                                try {
                                    while (i.hasNext()) {
                                        String key = i.next();
                                        // Only array values are stored, each under its own key;
                                        // e.g. {"a":[{"id":7,"name":"x"}]} gives open("a") then
                                        // insertRow(7, "x"), while non-array keys are skipped.
                                        if (subject.get(key) instanceof JSONArray) {
                                            JSONArray array = subject.getJSONArray(key);
                                            writer.open(key);
                                            for (int j = 0; j < array.length(); j++) {
                                                JSONObject object = array.optJSONObject(j);
                                                // The id is read as a long and narrowed to int, and
                                                // a missing id gives 0.
                                                writer.insertRow((int) object.optLong("id"), object.optString("name"));
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Reached both after the loop and after a JSONException ends it,
                                // so the writer is closed in either case.
                                writer.close();
                            }
                        }

                        @Override
                        public void onStart() {
                            if (listener != null)
                                listener.setLoading(true);
                        }

                        @Override
                        public void onResult(ApiResponse response) {
                            // This is the timestamp refreshAds checks; once it is non-zero,
                            // refreshAds no longer downloads.
                            PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                                    .edit()
                                    .putLong("ads_last_db_update", System.currentTimeMillis())
                                    .apply();
                            // завершение загрузки/обновления
                            if (listener != null)
                                listener.setLoading(false);
                            // обновление данных
                            if (listener != null)
                                listener.onFinished();
                        }

                        @Override
                        public void onApiFailure(ApiError error) {

                        }

                        @Override
                        public void onNetworkFailure(CaptchaDialog captchaDialog) {

                        }
                    });
        }
        else
            if (listener != null)
                listener.setLoading(true);
    }

    public void setListener(AdsSuggestionsListener l) {
        this.listener = l;
    }

    /**
     * A stored value of 0, the default when the key was never written, means no download has
     * finished yet.
     */
    public void refreshAds() {

        // Check if AdsSuggestions local database is empty
        if (PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getLong("ads_last_db_update", 0) == 0)
            loadAdsSuggestions();
        else if (listener != null)
            listener.onFinished();
    }

    /**
     * Receives setLoading(true) when a download starts or one is already running,
     * setLoading(false) followed by onFinished when it ends, and onFinished alone when refreshAds
     * finds data already stored.
     */
    public interface AdsSuggestionsListener {
        void onFinished();

        void setLoading(boolean b);
    }
}
