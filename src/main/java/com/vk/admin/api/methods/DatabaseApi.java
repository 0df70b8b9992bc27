/*
 * A singleton that builds GET requests for the country and city lists, each parsed into an
 * ItemList.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.Section;
import com.vk.admin.model.Topic;
import com.vk.admin.api.model.audio.ItemList;

/**
 * Casual API helper
 */
public class DatabaseApi {
    private static final String methodPrefix = VkApi.baseUrl + "database.";
    private static DatabaseApi instance;

    public static DatabaseApi getInstance() {
        if (instance == null) {
            instance = new DatabaseApi();
        }

        return instance;
    }

    public ApiRequest getCountries(RequestParams params) {
        // ItemList is given the element class to build: Section items for countries here, and
        // Topic items for cities below.
        return new ApiRequest().setup(methodPrefix + "getCountries", params, ApiRequest.METHOD_GET, new ItemList(Section.class));
    }

    public ApiRequest getCities(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "getCities", params, ApiRequest.METHOD_GET, new ItemList(Topic.class));
    }
}
