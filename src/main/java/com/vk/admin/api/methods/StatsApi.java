/*
 * Builds requests for three stats methods from one shared instance. The two event-tracking calls
 * are sent as POST and expect an operation result. The post reach call uses GET with a ReachStats
 * prototype.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.OperationResult;
import com.vk.admin.d.t.poll.ReachStats;

public class StatsApi {

    private static StatsApi instance;
    /**
     * Each method name is appended to this, so "getPostReach" becomes baseUrl +
     * "stats.getPostReach".
     */
    private static final String methodPrefix = VkApi.baseUrl + "stats.";

    public static StatsApi getInstance() {
        if (instance == null) {
            instance = new StatsApi();
        }
        return instance;
    }


    /**
    Allows to transfer custom events to VK. **/
    public ApiRequest trackCustomEvents(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "trackCustomEvents", params, ApiRequest.POST, new OperationResult());
    }
    /**
    Saves external statistics events. **/
    public ApiRequest trackEvents(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "trackEvents", params, ApiRequest.POST, new OperationResult());
    }
    /**
    Returns the data about the reach of the community's posts. **/
    public ApiRequest getPostReach(RequestParams params) {
        // The new ReachStats object is handed to ApiRequest as the result prototype for this call.
        return new ApiRequest()
                .call(methodPrefix + "getPostReach", params, ApiRequest.GET, new ReachStats());
    }

}
