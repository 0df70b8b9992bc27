/*
 * Builds utils requests for resolving screen names and checking links. Both are sent as GET with
 * the caller's params, and both pass null to ApiRequest in place of a result prototype.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;

public class UtilsApi {

    private static UtilsApi instance;
    /**
     * Method names are appended to this, for example baseUrl + "utils.checkLink".
     */
    private static final String methodPrefix = VkApi.baseUrl + "utils.";

    public static UtilsApi getInstance() {
        if (instance == null) {
            instance = new UtilsApi();
        }
        return instance;
    }

    /**
    Detects a type of object (e.g., user, community, application) and its ID by screen name. **/
    public ApiRequest resolveScreenName(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "resolveScreenName", params, ApiRequest.GET, null);
    }

    public ApiRequest checkLink(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "checkLink", params, ApiRequest.GET, null);
    }

}
