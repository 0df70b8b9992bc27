package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.OperationResult;
import com.vk.admin.model.WallPost;
import com.vk.admin.api.model.audio.ItemList;

/**
 * Builds VK "wall." requests.
 */
public class WallApi {

    private static WallApi instance;
    /**
     * Method names are appended to this prefix, for example baseUrl + "wall.post".
     */
    private static final String methodPrefix = VkApi.baseUrl + "wall.";

    public static WallApi getInstance() {
        if (instance == null) {
            instance = new WallApi();
        }
        return instance;
    }

    /**
    Edits a post on a user or community page. **/
    public ApiRequest edit(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "edit", params, ApiRequest.POST, new OperationResult());
    }
    /**
    Returns a list of posts on a user or community wall. **/
    public ApiRequest get(RequestParams params) {
        // Posts are not parsed here (null result), unlike getById, which parses WallPost items.
        return new ApiRequest()
                .call(methodPrefix + "get", params, ApiRequest.GET, null);
    }
    /**
    Returns a post from a user or community wall by its ID. **/
    public ApiRequest getById(RequestParams params) {
        // POST carries the post id list in the body. Results are parsed as WallPost items.
        return new ApiRequest()
                .call(methodPrefix + "getById", params, ApiRequest.POST, new ItemList(WallPost.class));
    }
    /**
    Pins the post to the top of community wall. **/
    public ApiRequest pin(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "pin", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Adds a new post on a user or community page. **/
    public ApiRequest post(RequestParams params) {
        // Only success is parsed, so the new post id in the response is not exposed through
        // OperationResult.
        return new ApiRequest()
                .call(methodPrefix + "post", params, ApiRequest.POST, new OperationResult());
    }
    /**
    Reposts ('copies') a post on another user's or community's wall. **/
    public ApiRequest repost(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "repost", params, ApiRequest.POST, new OperationResult());
    }
    /**
    Returns a list of posts on a user or community page that match a search query **/
    public ApiRequest search(RequestParams params) {
        // Search results, like get, are left unparsed.
        return new ApiRequest()
                .call(methodPrefix + "search", params, ApiRequest.GET, null);
    }
    /**
    Unpins the post on community wall. **/
    public ApiRequest unpin(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "unpin", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Deletes a post from a user or community page. **/
    public ApiRequest delete(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "delete", params, ApiRequest.GET, new OperationResult());
    }
}
