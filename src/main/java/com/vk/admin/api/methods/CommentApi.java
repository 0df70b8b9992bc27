/*
 * A singleton that builds comment requests shared by several sections. The caller passes one of
 * the public prefixes and the method name is appended to it; for example,
 * editComment(photosPrefix, params) targets VkApi.baseUrl plus "photos.editComment". Edit uses
 * POST and delete uses GET, and both are parsed as OperationResult; getComments parses into a
 * CommentList.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.OperationResult;
import com.vk.admin.api.model.audio.CommentList;

/**
 * API helper for comment operations
 */
public class CommentApi {
    public static final String wallPrefix = VkApi.baseUrl + "wall.";
    public static final String photosPrefix = VkApi.baseUrl + "photos.";
    public static final String videoPrefix = VkApi.baseUrl + "video.";
    public static final String marketPrefix = VkApi.baseUrl + "market.";
    public static final String boardPrefix = VkApi.baseUrl + "board.";
    private static CommentApi instance;

    public static CommentApi getInstance() {
        if (instance == null) {
            instance = new CommentApi();
        }

        return instance;
    }

    /**
     * prefix must end with a dot, as the constants above do, because nothing is inserted between
     * the prefix and the name.
     */
    public ApiRequest editComment(String prefix, RequestParams params) {
        return new ApiRequest().setup(prefix + "editComment", params, ApiRequest.METHOD_POST, new OperationResult());
    }

    public ApiRequest getComments(String prefix, RequestParams params) {
        return new ApiRequest().setup(prefix + "getComments", params, ApiRequest.METHOD_GET, new CommentList());
    }

    public ApiRequest callRaw(String method, RequestParams params) {
        // The method is used as the whole URL and POSTed with no result object.
        return new ApiRequest().setup(method, params, ApiRequest.METHOD_POST, null);
    }

    public ApiRequest deleteComment(String prefix, RequestParams params) {
        return new ApiRequest().setup(prefix + "deleteComment", params, ApiRequest.METHOD_GET, new OperationResult());
    }

}
