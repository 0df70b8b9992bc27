/*
 * A singleton factory for ads-method requests, which are all sent as POST. Each method joins
 * methodPrefix with the method name and picks the parser: an ItemList of AdsAccount for accounts,
 * AdStats for statistics, and an ApiResult keyed on "response" for the payment link. The update
 * and office-user calls pass null instead of a result object. Requests are returned unsent for the
 * caller to dispatch.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.ApiResult;
import com.vk.admin.ads.model.AdsAccount;
import com.vk.admin.api.model.audio.AdStats;
import com.vk.admin.api.model.audio.ItemList;

/**
 * API helper
 */
public class AdsApi {
    private static final String methodPrefix = VkApi.baseUrl + "ads.";
    private static AdsApi instance;

    public static AdsApi getInstance() {
        if (instance == null) {
            instance = new AdsApi();
        }

        return instance;
    }

    public ApiRequest getAccounts(RequestParams params) {
        // Every ads method here uses POST, while most other helpers in this package use GET.
        return new ApiRequest().setup(methodPrefix + "getAccounts", params, ApiRequest.METHOD_POST, new ItemList(AdsAccount.class));
    }

    public ApiRequest getStatistics(RequestParams params, boolean clients) {
        // clients only reaches the AdStats constructor; the URL, params and verb are the same
        // either way.
        return new ApiRequest().setup(methodPrefix + "getStatistics", params, ApiRequest.METHOD_POST, new AdStats(clients));
    }

    public ApiRequest getClientPaymentLink(RequestParams params) {
        // ApiResult is built with the key "response"; DocsApi uses the same class with
        // "upload_url".
        return new ApiRequest().setup(methodPrefix + "getClientPaymentLink", params, ApiRequest.METHOD_POST, new ApiResult("response"));
    }

    public ApiRequest removeOfficeUsers(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "removeOfficeUsers", params, ApiRequest.METHOD_POST, null);
    }

    public ApiRequest updateAds(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "updateAds", params, ApiRequest.METHOD_POST, null);
    }

    public ApiRequest updateCampaigns(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "updateCampaigns", params, ApiRequest.METHOD_POST, null);
    }

    public ApiRequest updateClients(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "updateClients", params, ApiRequest.METHOD_POST, null);
    }

    public ApiRequest addOfficeUsers(RequestParams params) {
        return new ApiRequest().setup(methodPrefix + "addOfficeUsers", params, ApiRequest.METHOD_POST, null);
    }
}
