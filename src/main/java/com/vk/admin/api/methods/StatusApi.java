/*
 * Builds the request that sets the current user's status, sent as GET with the caller's params and
 * an OperationResult prototype.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.OperationResult;

public class StatusApi {

    private static StatusApi instance;
    private static final String methodPrefix = VkApi.baseUrl + "status.";

    /**
     * Creates the single instance on the first call and returns it on every later call.
     */
    public static StatusApi getInstance() {
        if (instance == null) {
            instance = new StatusApi();
        }
        return instance;
    }

    /**
    Sets a new status for the current user. **/
    public ApiRequest set(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "set", params, ApiRequest.GET, new OperationResult());
    }

}
