package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.OperationResult;
import com.vk.admin.ads.details.GroupsProfilesInfo;

/**
 * Builds VK "newsfeed." requests, one fresh ApiRequest per call.
 */
public class NewsfeedApi {

    private static NewsfeedApi instance;
    /**
     * Method names are appended to this prefix, giving for example baseUrl +
     * "newsfeed.getBanned".
     */
    private static final String methodPrefix = VkApi.baseUrl + "newsfeed.";

    public static NewsfeedApi getInstance() {
        if (instance == null) {
            instance = new NewsfeedApi();
        }
        return instance;
    }

    /**
    Returns a list of users and communities banned from the current user's newsfeed. **/
    public ApiRequest getBanned(RequestParams params) {
        // The banned list is parsed as groups plus profiles.
        return new ApiRequest()
                .call(methodPrefix + "getBanned", params, ApiRequest.GET, new GroupsProfilesInfo());
    }

    /**
     * Results are not parsed into a model; callers handle the raw response.
     */
    public ApiRequest search(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "search", params, ApiRequest.GET, null);
    }
    /**
    Removes a user or community from the newsfeed ban list. **/
    public ApiRequest deleteBan(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "deleteBan", params, ApiRequest.GET, new OperationResult());
    }

}
