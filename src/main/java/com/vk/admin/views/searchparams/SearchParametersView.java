/*
 * Base view for search panels that lets the user pick a country from a spinner and a city from a
 * searchable dialog, and remembers both in default shared preferences. The constructor calls
 * loadSavedState, which restores cached countries and one cached city list, then fetches countries
 * from the database API; subclasses override it to inflate their layout first. Country changes go
 * from setupCountrySpinner's listener to getCities, which fetches and caches a country's cities,
 * and showCityDialog reads that cache. The country list, selected position, loaded flag and chosen
 * city id are static, so all instances in the process share them.
 */
package com.vk.admin.views.searchparams;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.model.Section;
import com.vk.admin.model.Topic;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchParametersView extends FrameLayout {

    protected Context context;
    protected LayoutInflater inflater;
    protected AppCompatSpinner countrySpinner;
    protected AppCompatButton cityButton;

    /**
     * Shared by every instance: the country list, with a placeholder at index 0 meaning no
     * country, and whether it came from the server in this process rather than from preferences.
     */
    protected static ItemList countries;
    protected static boolean countriesLoaded;
    protected static int countryPosition;
    /**
     * Chosen city id; 0 stands for no city and is what every reset writes.
     */
    protected static int lastCityId;
    /**
     * Per-instance cache of city lists by country id; it is created lazily, so it stays null until
     * a list is restored or fetched.
     */
    protected Map<Integer, ItemList> citiesByCountry;
    /**
     * Throttle time and latest text for CitySearchWatcher; cityQuery also prefills the field when
     * the dialog is opened again.
     */
    protected long lastQueryTime = 0;
    protected String cityQuery;

    public SearchParametersView(Context context) {
        this(context, null);
    }

    public SearchParametersView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchParametersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        inflater = LayoutInflater.from(this.context);

        // This runs inside the constructor, before any subclass field initializers, so overriding
        // subclasses must find their views and then call super.
        loadSavedState();
    }

    protected void loadSavedState() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String countriesStr = pref.getString("search_countries", null);
        countryPosition = pref.getInt("search_country_position", 0);
        int lastCountryId = pref.getInt("search_last_country_id", 0);
        String lastCitiesStr = pref.getString("search_last_cities", null);

        // Only one country's city list is persisted, under search_last_country_id, so the cache
        // starts with at most that entry.
        if (lastCitiesStr != null) {
            try {
                ItemList lastCitiesParser = new ItemList(Topic.class);
                JSONObject json = new JSONObject(lastCitiesStr);
                lastCitiesParser.parseJson(json);
                if (citiesByCountry == null) {
                    citiesByCountry = new HashMap<>();
                }
                citiesByCountry.put(lastCountryId, lastCitiesParser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (countriesStr != null) {
            try {
                JSONObject json = new JSONObject(countriesStr);
                countries = new ItemList(Section.class);
                countries.parseJson(json);
                // Index 0 is a placeholder Section titled not_selected, so spinner position 0
                // means no country and real countries start at 1.
                Section allSection = new Section();
                allSection.setTitle(context.getString(R.string.not_selected));
                countries.getItems().add(0, allSection);
                setupCountrySpinner();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This runs even when nothing was restored: it still attaches the selection listener, and
        // a list loaded by an earlier instance may already sit in the static field.
        setupCountrySpinner();

        // Read after the spinner setup, so the stored city id and name override any reset
        // getCities made on a cached list.
        lastCityId = pref.getInt("search_last_city", 0);

        String lastCityName = pref.getString("search_last_city_name", context.getString(R.string.not_selected));
        // The button is wired only if it was assigned before this runs.
        if (cityButton != null) {
            cityButton.setText(lastCityName);
            cityButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCityDialog();
                }
            });
        }

        // Because countriesLoaded is static, the request stops after one success per process;
        // until then each new view asks again, even with a list restored from preferences.
        if (countries == null || !countriesLoaded) {
            RequestParams params = new RequestParams();
            params.put("need_all", 1);
            params.put("count", 1000);
            ApiCallback2 callback = new ApiCallback2() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(ApiResponse response) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                    // The raw response is saved so the next start can build the spinner before
                    // this request returns.
                    pref.edit().putString("search_countries", response.json.toString()).apply();
                    countries = ItemList.fromResponse(response);
                    Section allSection = new Section();
                    allSection.setTitle(context.getString(R.string.not_selected));
                    countries.getItems().add(0, allSection);
                    setupCountrySpinner();
                    // Set after setupCountrySpinner, so the getCities it triggers still sees false
                    // and skips the cached-list reset of the chosen city.
                    countriesLoaded = true;
                }

                // Failures are ignored; a list restored from preferences stays in use and
                // countriesLoaded stays false.
                @Override
                public void onApiFailure(ApiError error) {

                }

                @Override
                public void onNetworkFailure(CaptchaDialog captchaDialog) {

                }
            };
            VkApi.databaseApi().getCountries(params).enqueue(callback);
        }
    }

    protected void setupCountrySpinner() {
        if (countrySpinner != null) {
            if (countries != null) {
                List<String> titles = new ArrayList<>();
                // The double cast goes through the raw List type unchecked; an item that is not a
                // Section makes the loop throw ClassCastException.
                for (Section section : (List<Section>) (List) countries.getItems()) {
                    titles.add(section.getSectionTitle());
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, titles);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                countrySpinner.setAdapter(adapter);
                countrySpinner.setSelection(countryPosition);
                // getCities shows or hides the city button for the restored position and loads
                // that country's cities.
                getCities();
            }
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                    // The position is saved on every callback, synchronously through commit.
                    pref.edit().putInt("search_country_position", pos).commit();
                    // The spinner also reports the selection it starts with; comparing with
                    // countryPosition keeps that report, and any reselect of the same country,
                    // from clearing the saved city.
                    if (countryPosition != pos) {
                         countryPosition = pos;
                         // The saved city belongs to the previous country, so it is dropped too.
                         pref.edit().remove("search_last_city").remove("search_last_city_name").apply();
                         getCities();
                        AdminLog.logInfo("Countries spinner onchanged");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    private void showCityDialog() {
        // Opening the dialog does nothing until countries exist and the selected country's cities
        // are cached, for example while the getCities request is still running.
        if (countries == null) {
            return;
        }
        final int countryId = ((Section) countries.getItems().get(countryPosition)).getId();
        if (citiesByCountry == null || citiesByCountry.get(countryId) == null) {
            return;
        }
        AlertDialog.Builder builter = new AlertDialog.Builder(context);
        LinearLayout dialogView = new LinearLayout(context);
        dialogView.setOrientation(LinearLayout.VERTICAL);
        int padding = CommonUtils.dpToPx(8.0f);
        dialogView.setPadding(padding, padding, padding, padding);
        dialogView.setClipToPadding(false);
        final EditText input = new EditText(context);
        // The last query is set before the watcher is attached, so prefilling the field sends no
        // request.
        input.setText(cityQuery);
        dialogView.addView(input);
        final ListView listView = new ListView(context);
        dialogView.addView(listView);
        fillCityList(listView, citiesByCountry.get(countryId));
        input.addTextChangedListener(new CitySearchWatcher(this, countryId, listView));
        builter.setView(dialogView);
        final AlertDialog dialog = builter.create();
        dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                String title = context.getString(R.string.not_selected);
                // Position 0 is the placeholder added by fillCityList, so cities sit one lower:
                // pos 3 reads item 2 of the cached list, which CitySearchCallback keeps in step
                // with the displayed search results.
                if (pos > 0) {
                    Topic city = (Topic) citiesByCountry.get(countryId).getItems().get(pos - 1);
                    lastCityId = city.getId();
                    title = city.getTopicTitle();
                }  else {
                    lastCityId = 0;
                }
                cityButton.setText(title);
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                // Saving both id and title lets loadSavedState restore the button text without
                // refetching cities.
                pref.edit().putInt("search_last_city", lastCityId).putString("search_last_city_name", title).apply();
                CommonUtils.hideKeyboard(context, input);
                dialog.cancel();
            }
        });
    }

    private void getCities() {
        // Position 0 is the no-country placeholder, so the button is hidden and any stored city is
        // cleared.
        if (countrySpinner.getSelectedItemPosition() == 0) {
            cityButton.setVisibility(GONE);
            cityButton.setText(context.getString(R.string.not_selected));
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
            pref.edit().remove("search_last_city").remove("search_last_city_name").apply();
            lastCityId = 0;
            return;
        } else {
            cityButton.setVisibility(VISIBLE);
        }
        final int countryId = ((Section) countries.getItems().get(countrySpinner.getSelectedItemPosition())).getId();
        // Cities are requested only while no list is cached for the country; later selections of
        // it reuse the cache.
        if (citiesByCountry == null || citiesByCountry.get(countryId) == null) {
            RequestParams params = new RequestParams();
            params.put("country_id", countryId);
            params.put("count", 1000);

            ApiCallback2 callback = new ApiCallback2() {
                @Override
                public void onResult(ApiResponse response) {
                    ItemList cities = ItemList.fromResponse(response);
                    if (citiesByCountry == null) {
                        citiesByCountry = new HashMap<>();
                    }
                    // The cache is filled even when the user has moved to another country, so
                    // returning to it needs no new request.
                    citiesByCountry.put(countryId, cities);
                    // Only reset the city if the selected country did not change meanwhile
                    if (((Section) countries.getItems().get(countrySpinner.getSelectedItemPosition())).getId() == countryId) {
                        cityButton.setText(context.getString(R.string.not_selected));
                        lastCityId = 0;
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
                        // Persisting the list with its country id lets the next loadSavedState put
                        // it into the cache without a request; this overwrites the list saved for
                        // any other country.
                        pref.edit()
                                .putString("search_last_cities", response.json.toString())
                                .putInt("search_last_country_id", countryId)
                                .putInt("search_last_city", lastCityId)
                                .remove("search_last_city_name").apply();
                    }
                }

                @Override
                public void onApiFailure(ApiError error) {

                }

                @Override
                public void onNetworkFailure(CaptchaDialog captchaDialog) {

                }

                @Override
                public void onStart() {

                }
            };
            VkApi.databaseApi().getCities(params).enqueue(callback);
        } else {
           // With a cached list the choice is cleared only once countries came from the server;
           // during the first load countriesLoaded is still false, so the restored city stays.
           if (countriesLoaded) {
               cityButton.setText(context.getString(R.string.not_selected));
               lastCityId = 0;
           }
        }

    }

    final void fillCityList(ListView listView, ItemList cities) {
        // Null input, such as a missing cache entry, leaves the list as it is.
        if (cities == null || listView == null) {
            return;
        }
        List<String> titles = new ArrayList<>();
        // A placeholder leads the list, so list position n shows city n - 1.
        titles.add(context.getString(R.string.not_selected));
        for (Topic topic : (List<Topic>) (List) cities.getItems()) {
            titles.add(topic.getTopicTitle());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item, titles);
        adapter.setDropDownViewResource(R.layout.simple_list_item);
        listView.setAdapter(adapter);
        // An empty StateListDrawable draws nothing, so pressed or selected rows get no highlight.
        listView.setSelector(new StateListDrawable());
    }

    /**
     * Each subclass copies its own controls' values into params here.
     */
    public abstract void addParams(RequestParams params);
}
