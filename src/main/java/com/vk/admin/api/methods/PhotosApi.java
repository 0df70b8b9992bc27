package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.ApiResult;
import com.vk.admin.model.OperationResult;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.attachments.Album;
import com.vk.admin.attachments.Photo;

/**
 * Builds VK "photos." requests. Upload-server getters return only "upload_url"; the save* methods
 * finish an upload.
 */
public class PhotosApi {

    private static PhotosApi instance;
    /**
     * Method names are appended to this prefix, for example baseUrl + "photos.save".
     */
    private static final String methodPrefix = VkApi.baseUrl + "photos.";

    public static PhotosApi getInstance() {
        if (instance == null) {
            instance = new PhotosApi();
        }
        return instance;
    }

    /**
    Creates an empty photo album. **/
    public ApiRequest createAlbum(RequestParams params) {
        // Uses an Album as the result prototype, so the created album is returned.
        return new ApiRequest()
                .call(methodPrefix + "createAlbum", params, ApiRequest.POST, new Album());
    }
    /**
    Deletes a photo. **/
    public ApiRequest delete(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "delete", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Deletes an album owned by the current user. **/
    public ApiRequest deleteAlbum(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "deleteAlbum", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Edits the caption of a photo. **/
    public ApiRequest edit(RequestParams params) {
        // POST carries the caption text in the body.
        return new ApiRequest()
                .call(methodPrefix + "edit", params, ApiRequest.POST, new OperationResult());
    }
    /**
    Edits information about a photo album. **/
    public ApiRequest editAlbum(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "editAlbum", params, ApiRequest.POST, new OperationResult());
    }
    /**
    Returns a list of a user's or community's photos. **/
    public ApiRequest get(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "get", params, ApiRequest.GET, new ItemList(Photo.class));
    }
    /**
    Returns all of a user's or community's photos. **/
    public ApiRequest getAll(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "getAll", params, ApiRequest.GET, new ItemList(Photo.class));
    }

    /**
     * Each upload-server method reads just the "upload_url" field. The file goes to that URL, then
     * the matching save* call is made.
     */
    public ApiRequest getMarketAlbumUploadServer(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "getMarketAlbumUploadServer", params, ApiRequest.GET, new ApiResult("upload_url"));
    }

    /**
     * Returns an upload URL used before saveMarketPhoto.
     */
    public ApiRequest getMarketUploadServer(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "getMarketUploadServer", params, ApiRequest.GET, new ApiResult("upload_url"));
    }
    /**
    Returns the server address for photo upload. This method can be used to get the server address for upload photos to a message to user or group conversation. **/
    public ApiRequest getMessagesUploadServer(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "getMessagesUploadServer", params, ApiRequest.GET, new ApiResult("upload_url"));
    }
    /**
    Returns the server address for cover photo upload. **/
    public ApiRequest getOwnerCoverPhotoUploadServer(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "getOwnerCoverPhotoUploadServer", params, ApiRequest.GET, new ApiResult("upload_url"));
    }
    /**
    Returns the server address for profile photo upload. **/
    public ApiRequest getOwnerPhotoUploadServer(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "getOwnerPhotoUploadServer", params, ApiRequest.GET, new ApiResult("upload_url"));
    }
    /**
    Returns the server address for photo upload onto a personal page of a user. **/
    public ApiRequest getUploadServer(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "getUploadServer", params, ApiRequest.GET, new ApiResult("upload_url"));
    }
    /**
    Returns a list of photos in which a user is tagged. **/
    public ApiRequest getUserPhotos(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "getUserPhotos", params, ApiRequest.GET, new ItemList(Photo.class));
    }
    /**
    Returns the server address for photo upload onto a user's wall. **/
    public ApiRequest getWallUploadServer(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "getWallUploadServer", params, ApiRequest.GET, new ApiResult("upload_url"));
    }
    /**
    Makes a photo into an album cover. **/
    public ApiRequest makeCover(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "makeCover", params, ApiRequest.POST, new OperationResult());
    }
    /**
    Saves photos after successful uploading. **/
    public ApiRequest save(RequestParams params) {
        // Must follow an upload to the URL from getUploadServer. The result is a list because one
        // upload can hold several photos.
        return new ApiRequest()
                .call(methodPrefix + "save", params, ApiRequest.POST, new ItemList(Photo.class));
    }
    /**
    Saves market album photos after successful uploading. **/
    public ApiRequest saveMarketAlbumPhoto(RequestParams params) {
        // These save variants use GET, so all upload result params travel in the query string.
        return new ApiRequest()
                .call(methodPrefix + "saveMarketAlbumPhoto", params, ApiRequest.GET, new ItemList(Photo.class));
    }
    /**
    Saves market photos after successful uploading. **/
    public ApiRequest saveMarketPhoto(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "saveMarketPhoto", params, ApiRequest.GET, new ItemList(Photo.class));
    }
    /**
    Saves a photo to a user's or community's messages. **/
    public ApiRequest saveMessagesPhoto(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "saveMessagesPhoto", params, ApiRequest.GET, new ItemList(Photo.class));
    }
    /**
    Saves cover photo after successful uploading. **/
    public ApiRequest saveOwnerCoverPhoto(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "saveOwnerCoverPhoto", params, ApiRequest.GET, new ItemList(Photo.class));
    }
    /**
    Saves a profile or community photo. **/
    public ApiRequest saveOwnerPhoto(RequestParams params) {
        // Unlike the other save methods, this one parses a single Photo rather than an ItemList.
        return new ApiRequest()
                .call(methodPrefix + "saveOwnerPhoto", params, ApiRequest.GET, new Photo());
    }
    /**
    Saves a photo to a user's wall. **/
    public ApiRequest saveWallPhoto(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "saveWallPhoto", params, ApiRequest.GET, new ItemList(Photo.class));
    }

    /**
     * The copy result is not parsed (null result).
     */
    public ApiRequest copy(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "copy", params, ApiRequest.GET, null);
    }
}
