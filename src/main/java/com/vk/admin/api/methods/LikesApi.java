/*
 * Builds ApiRequest objects for likes.* methods through a lazily created singleton. Both add and
 * delete use KIND_DEFAULT and read a fresh Likes model rather than an OperationResult.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.Likes;

public class LikesApi {

    private static final String methodPrefix = VkApi.baseUrl + "likes.";

    private static LikesApi instance;

    public static LikesApi getInstance() {
        if (LikesApi.instance == null) {
            LikesApi.instance = new LikesApi();
        }
        return LikesApi.instance;
    }

    /**
     * delete and add differ only in the method name appended to methodPrefix.
     */
    public ApiRequest delete(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "delete", requestParams, ApiRequest.KIND_DEFAULT, new Likes());
    }

    public ApiRequest add(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "add", requestParams, ApiRequest.KIND_DEFAULT, new Likes());
    }
}
