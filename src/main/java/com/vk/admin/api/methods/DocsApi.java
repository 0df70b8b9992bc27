/*
 * A singleton that builds GET requests for document methods. getUploadServer reads only the
 * upload_url field through ApiResult, save and search parse into an ItemList of
 * DocumentAttachment, and add, delete and edit return an OperationResult.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.ApiResult;
import com.vk.admin.model.OperationResult;
import com.vk.admin.attachment.DocumentAttachment;
import com.vk.admin.api.model.audio.ItemList;

/**
 * Casual API helper
 */
public class DocsApi {
    private static final String methodPrefix = VkApi.baseUrl + "docs.";
    private static DocsApi instance;

    public static DocsApi getInstance() {
        if (instance == null) {
            instance = new DocsApi();
        }

        return instance;
    }

    public ApiRequest getUploadServer(RequestParams params) {
        // Only the upload URL is fetched here; uploading the file to it happens elsewhere.
        return new ApiRequest().setup(methodPrefix + "getUploadServer", params, ApiRequest.METHOD_GET, new ApiResult("upload_url"));
    }

    public ApiRequest save(RequestParams params) {
        // save reuses the list parser, so its result comes back as an ItemList of
        // DocumentAttachment.
        return new ApiRequest().setup(methodPrefix + "save", params, ApiRequest.METHOD_GET, new ItemList(DocumentAttachment.class));
    }

    public ApiRequest search(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "search", params, ApiRequest.METHOD_GET, new ItemList(DocumentAttachment.class));
    }

    public ApiRequest add(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "add", params, ApiRequest.METHOD_GET, new OperationResult());
    }

    public ApiRequest delete(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "delete", params, ApiRequest.METHOD_GET, new OperationResult());
    }

    public ApiRequest edit(RequestParams params) {
        // Sends its params by GET, while CommentApi.editComment uses POST.
        return new ApiRequest().setup(methodPrefix + "edit", params, ApiRequest.METHOD_GET, new OperationResult());
    }
}
