/*
 * Builds user search and lookup requests from one shared instance. Both expect a list of
 * UserProfile items, but search is sent as GET and get as POST.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.ItemList;

public class UsersApi {


    private static UsersApi instance;
    private static final String methodPrefix = VkApi.baseUrl + "users.";

    public static UsersApi getInstance() {
        if (instance == null) {
            instance = new UsersApi();
        }
        return instance;
    }

    /**
    Returns a list of users matching the search criteria. **/
    public ApiRequest search(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "search", params, ApiRequest.GET, new ItemList(UserProfile.class));
    }

    /**
     * Uses the same profile item list as search, but the parameters go out with POST rather than
     * GET.
     */
    public ApiRequest get(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "get", params, ApiRequest.POST, new ItemList(UserProfile.class));
    }
}
