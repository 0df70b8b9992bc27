/*
 * Builds ApiRequest objects for fave.* methods. getInstance lazily creates one shared FaveApi, and
 * its only builder, removeUser, joins methodPrefix with the method name and expects an
 * OperationResult.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.OperationResult;

public class FaveApi {

    private static final String methodPrefix = VkApi.baseUrl + "fave.";

    private static FaveApi instance;

    public static FaveApi getInstance() {
        if (FaveApi.instance == null) {
            FaveApi.instance = new FaveApi();
        }
        return FaveApi.instance;
    }

    /**
     * Uses KIND_DEFAULT and a fresh OperationResult for each request.
     */
    public ApiRequest removeUser(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "removeUser", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

}
