package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.Album;
import com.vk.admin.model.ApiResult;
import com.vk.admin.model.OperationResult;
import com.vk.admin.model.Video;
import com.vk.admin.api.model.audio.ItemList;

/**
 * Builds VK "video." requests. All calls use GET.
 */
public class VideoApi {

    private static VideoApi instance;
    /**
     * Method names are appended to this prefix, for example baseUrl + "video.get".
     */
    private static final String methodPrefix = VkApi.baseUrl + "video.";

    public static VideoApi getInstance() {
        if (instance == null) {
            instance = new VideoApi();
        }
        return instance;
    }

    /**
    Creates an empty album for videos. **/
    public ApiRequest addAlbum(RequestParams params) {
        // The new album id is not parsed (null result).
        return new ApiRequest()
                .call(methodPrefix + "addAlbum", params, ApiRequest.GET, null);
    }
    /**
    Deletes a video from a user or community page. **/
    public ApiRequest delete(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "delete", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Deletes an album of videos. **/
    public ApiRequest deleteAlbum(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "deleteAlbum", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Edits information about a video on a user or community page. **/
    public ApiRequest edit(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "edit", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Edits the title of a video album. **/
    public ApiRequest editAlbum(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "editAlbum", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Returns information about videos by their IDs. **/
    public ApiRequest get(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "get", params, ApiRequest.GET, new ItemList(Video.class));
    }
    /**
    Returns a list of video albums owned by a user or community. **/
    public ApiRequest getAlbums(RequestParams params) {
        // Video albums reuse the shared Album model.
        return new ApiRequest()
                .call(methodPrefix + "getAlbums", params, ApiRequest.GET, new ItemList(Album.class));
    }
    /**
    Returns a URL for uploading a video. **/
    public ApiRequest save(RequestParams params) {
        // Despite the name, this returns only "upload_url". The video file is sent to that URL
        // afterwards.
        return new ApiRequest()
                .call(methodPrefix + "save", params, ApiRequest.GET, new ApiResult("upload_url"));
    }
    /**
    Returns a list of videos under the set search criterion. **/
    public ApiRequest search(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "search", params, ApiRequest.GET, new ItemList(Video.class));
    }
    /**
    Adds a video to a user or community page. **/
    public ApiRequest add(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "add", params, ApiRequest.GET, new OperationResult());
    }

    /**
    Builds a request for a method name given in full, without the method prefix. **/
    public ApiRequest createRequest(String methodName) {
        // The name passed in is used without methodPrefix, and there are no params or result
        // prototype. setSkipAccessToken(true) sends it as given, with no token or query string.
        ApiRequest apiRequest = new ApiRequest()
                .call(methodName, null, ApiRequest.GET, null);
        apiRequest.setSkipAccessToken(true);
        return apiRequest;
    }
}
