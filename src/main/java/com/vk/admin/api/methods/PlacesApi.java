/*
 * Builds the places search request. The one shared instance joins the "places." prefix to the
 * method name and passes params, GET and a Place item list to ApiRequest.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.Place;
import com.vk.admin.api.model.audio.ItemList;

public class PlacesApi {

    private static PlacesApi instance;
    private static final String methodPrefix = VkApi.baseUrl + "places.";

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static PlacesApi getInstance() {
        if (instance == null) {
            instance = new PlacesApi();
        }
        return instance;
    }

    /**
    Returns a list of places. **/
    public ApiRequest search(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "search", params, ApiRequest.GET, new ItemList(Place.class));
    }

}
