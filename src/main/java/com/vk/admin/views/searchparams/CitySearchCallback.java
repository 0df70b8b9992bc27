/*
 * Handles a city search started from the city dialog: the parsed cities replace the cached list
 * for the watcher's country and refill the dialog's list, while start and both failure callbacks
 * do nothing, so a failed search leaves the list as it was.
 */
package com.vk.admin.views.searchparams;

import com.vk.admin.api.ApiCallback2;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.error.ApiError;
import com.vk.admin.api.error.CaptchaDialog;
import com.vk.admin.api.model.audio.ItemList;

class CitySearchCallback implements ApiCallback2 {

    private CitySearchWatcher citySearchWatcher;

    CitySearchCallback(CitySearchWatcher citySearchWatcher) {
        this.citySearchWatcher = citySearchWatcher;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResult(ApiResponse response) {
        ItemList cities = ItemList.fromResponse(response);
        // Storing the results matters, because the dialog's click handler reads the city at
        // position minus one from this map, so the cache must match the rows the list shows.
        citySearchWatcher.owner.citiesByCountry.put(citySearchWatcher.countryId, cities);
        citySearchWatcher.owner.fillCityList(citySearchWatcher.listView, cities);
    }

    @Override
    public void onApiFailure(ApiError error) {

    }

    @Override
    public void onNetworkFailure(CaptchaDialog captchaDialog) {

    }
}
