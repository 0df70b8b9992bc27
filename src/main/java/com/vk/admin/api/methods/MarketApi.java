/*
 * Builds ApiRequest objects for market.* methods. Each builder joins methodPrefix with its method
 * name and passes the caller's RequestParams through with a kind and a response model. getInstance
 * lazily creates the single shared MarketApi. Album and item changes expect an OperationResult,
 * get and search read ItemList of MarketItem, getAlbums and getCategories read ItemLists of their
 * own types, and addAlbum reads an ApiResult keyed on market_album_id.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.ApiResult;
import com.vk.admin.model.OperationResult;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.api.market.album.MarketCategory;
import com.vk.admin.api.market.album.MarketItem;
import com.vk.admin.api.model.audio.ItemList;

public class MarketApi {

    /**
     * URL stem for market methods: getAlbums, for example, becomes VkApi.baseUrl followed by
     * market.getAlbums.
     */
    private static final String methodPrefix = VkApi.baseUrl + "market.";

    private static MarketApi instance;

    /**
     * Returns the same instance on every call after the first.
     */
    public static MarketApi getInstance() {
        if (MarketApi.instance == null) {
            MarketApi.instance = new MarketApi();
        }
        return MarketApi.instance;
    }

    public ApiRequest addToAlbum(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "addToAlbum", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest delete(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "delete", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest deleteAlbum(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "deleteAlbum", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    /**
     * edit is the only KIND_ALTERNATE builder in this class; editAlbum and the other builders use
     * KIND_DEFAULT.
     */
    public ApiRequest edit(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "edit", requestParams, ApiRequest.KIND_ALTERNATE, new OperationResult());
    }

    public ApiRequest editAlbum(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "editAlbum", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest get(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "get", requestParams, ApiRequest.KIND_DEFAULT, new ItemList(MarketItem.class));
    }

    public ApiRequest getAlbums(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getAlbums", requestParams, ApiRequest.KIND_DEFAULT, new ItemList(MarketAlbum.class));
    }

    public ApiRequest getCategories(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getCategories", requestParams, ApiRequest.KIND_DEFAULT, new ItemList(MarketCategory.class));
    }

    public ApiRequest removeFromAlbum(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "removeFromAlbum", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    /**
     * search reads the same ItemList of MarketItem as get, so results from either call have the
     * same item type.
     */
    public ApiRequest search(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "search", requestParams, ApiRequest.KIND_DEFAULT, new ItemList(MarketItem.class));
    }

    /**
     * ApiResult receives the key name market_album_id, while the other album builders (editAlbum,
     * deleteAlbum, addToAlbum, removeFromAlbum) expect only an OperationResult.
     */
    public ApiRequest addAlbum(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "addAlbum", requestParams, ApiRequest.KIND_DEFAULT, new ApiResult("market_album_id"));
    }
}
