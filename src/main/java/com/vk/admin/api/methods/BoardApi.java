/*
 * A singleton that builds GET requests for discussion-board topic actions, each parsed as an
 * OperationResult, along with a getTopics request that has no result object. Requests are only
 * built here, and the caller sends them.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.OperationResult;

/**
 * Casual API helper
 */
public class BoardApi {
    private static final String methodPrefix = VkApi.baseUrl + "board.";
    private static BoardApi instance;

    public static BoardApi getInstance() {
        if (instance == null) {
            instance = new BoardApi();
        }

        return instance;
    }

    public ApiRequest deleteTopic(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "deleteTopic", params, ApiRequest.METHOD_GET, new OperationResult());
    }

    public ApiRequest getTopics(RequestParams params) {
        // Passes null as the result object, unlike every other method in this class.
        return new ApiRequest().setup(methodPrefix + "getTopics", params, ApiRequest.METHOD_GET, null);
    }

    public ApiRequest reopenTopic(RequestParams params) {
        // reopenTopic maps to the server method openTopic, so the Java name and the method string
        // differ.
        return new ApiRequest().setup(methodPrefix + "openTopic", params, ApiRequest.METHOD_GET, new OperationResult());
    }

    public ApiRequest unpinTopic(RequestParams params) {
        // unpinTopic and pinTopic map to the server names unfixTopic and fixTopic.
        return new ApiRequest().setup(methodPrefix + "unfixTopic", params, ApiRequest.METHOD_GET, new OperationResult());
    }

    public ApiRequest closeTopic(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "closeTopic", params, ApiRequest.METHOD_GET, new OperationResult());
    }

    public ApiRequest pinTopic(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "fixTopic", params, ApiRequest.METHOD_GET, new OperationResult());
    }
}
