package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.OperationResult;
import com.vk.admin.d.t.poll.Poll;

/**
 * Builds VK "polls." requests; create returns the new Poll.
 */
public class PollsApi {

    private static PollsApi instance;
    /**
     * Method names are appended here, for example baseUrl + "polls.create".
     */
    private static final String methodPrefix = VkApi.baseUrl + "polls.";

    public static PollsApi getInstance() {
        if (instance == null) {
            instance = new PollsApi();
        }
        return instance;
    }

    /**
    Edits created poll **/
    public ApiRequest edit(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "edit", params, ApiRequest.POST, new OperationResult());
    }
    /**
    Creates polls that can be attached to the users' or communities' posts **/
    public ApiRequest create(RequestParams params) {
        // POST lets long answer lists go in the body. The response is parsed as a Poll.
        return new ApiRequest()
                .call(methodPrefix + "create", params, ApiRequest.POST, new Poll());
    }

}
