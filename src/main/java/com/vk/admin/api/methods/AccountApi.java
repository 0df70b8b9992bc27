/*
 * A lazily created singleton that builds account-method requests without sending them; each one
 * uses GET and an OperationResult to parse the reply.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.OperationResult;

/**
 * API helper
 */
public class AccountApi {
    private static final String methodPrefix = VkApi.baseUrl + "account.";
    private static AccountApi instance;

    public static AccountApi getInstance() {
        if (instance == null) {
            instance = new AccountApi();
        }

        return instance;
    }

    /**
     * The method is used as given, without methodPrefix, so it must already be a full method URL.
     */
    public ApiRequest call(RequestParams params, String method) {
        return new ApiRequest().setup(method, params, ApiRequest.METHOD_GET, new OperationResult());
    }

    public ApiRequest banUser(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "banUser", params, ApiRequest.METHOD_GET, new OperationResult());
    }
}
