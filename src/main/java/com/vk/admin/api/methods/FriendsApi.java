/*
 * Builds ApiRequest objects for friends.* methods through a lazily created singleton. All four
 * builders (delete, deleteList, edit, add) join methodPrefix with their method name, pass the
 * caller's RequestParams through unchanged, use KIND_DEFAULT and expect a new OperationResult.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.OperationResult;

public class FriendsApi {

    /**
     * URL stem for friends methods: add, for example, becomes VkApi.baseUrl followed by
     * friends.add.
     */
    private static final String methodPrefix = VkApi.baseUrl + "friends.";

    private static FriendsApi instance;

    /**
     * Creates the instance only while the field is still null, so every later call returns the
     * first one.
     */
    public static FriendsApi getInstance() {
        if (FriendsApi.instance == null) {
            FriendsApi.instance = new FriendsApi();
        }
        return FriendsApi.instance;
    }

    public ApiRequest delete(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "delete", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest deleteList(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "deleteList", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest edit(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "edit", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest add(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "add", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }
}
