/*
 * Builds ApiRequest objects for groups.* methods. Each builder joins methodPrefix with its method
 * name and passes the caller's RequestParams through unchanged, together with a request kind and a
 * response model. getInstance lazily creates the single shared GroupsApi. Most builders perform an
 * action and expect an OperationResult. get, getById and search read lists of Group, create reads
 * one Group, addLink reads a LinkAttachment, setCallbackServer reads an ApiResult keyed on
 * state_code, and getCallbackServerSettings passes no model. Ten builders use KIND_ALTERNATE and
 * the rest use KIND_DEFAULT.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.ApiResult;
import com.vk.admin.model.LinkAttachment;
import com.vk.admin.model.OperationResult;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.ItemList;

public class GroupsApi {

    /**
     * URL stem for groups methods: banUser, for example, becomes VkApi.baseUrl followed by
     * groups.banUser.
     */
    private static final String methodPrefix = VkApi.baseUrl + "groups.";

    private static GroupsApi instance;

    /**
     * Lazily creates the instance on the first call and returns that same object afterwards.
     */
    public static GroupsApi getInstance() {
        if (GroupsApi.instance == null) {
            GroupsApi.instance = new GroupsApi();
        }
        return GroupsApi.instance;
    }

    /**
     * Membership and ban actions (approveRequest, banUser, unbanUser, removeUser, join, leave) all
     * use KIND_DEFAULT and expect an OperationResult.
     */
    public ApiRequest approveRequest(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "approveRequest", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest banUser(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "banUser", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest create(RequestParams requestParams) {
        // The response is parsed as a single Group, the created community, rather than a list.
        return new ApiRequest().with(methodPrefix + "create", requestParams, ApiRequest.KIND_DEFAULT, new Group());
    }

    public ApiRequest deleteLink(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "deleteLink", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    /**
     * disableOnline and enableOnline are a pair and both use KIND_ALTERNATE, so a change to one
     * kind usually belongs with the other.
     */
    public ApiRequest disableOnline(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "disableOnline", requestParams, ApiRequest.KIND_ALTERNATE, new OperationResult());
    }

    /**
     * edit uses KIND_ALTERNATE, but editLink and editManager below use KIND_DEFAULT, even though
     * all three expect an OperationResult.
     */
    public ApiRequest edit(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "edit", requestParams, ApiRequest.KIND_ALTERNATE, new OperationResult());
    }

    public ApiRequest editLink(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "editLink", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest editManager(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "editManager", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest enableOnline(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "enableOnline", requestParams, ApiRequest.KIND_ALTERNATE, new OperationResult());
    }

    public ApiRequest get(RequestParams requestParams) {
        // get uses KIND_DEFAULT while getById and search use KIND_ALTERNATE, although all three
        // parse an ItemList of Group.
        return new ApiRequest().with(methodPrefix + "get", requestParams, ApiRequest.KIND_DEFAULT, new ItemList(Group.class));
    }

    public ApiRequest getById(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getById", requestParams, ApiRequest.KIND_ALTERNATE, new ItemList(Group.class));
    }

    /**
     * Passes null instead of a response model, unlike setCallbackServer, which reads an ApiResult.
     */
    public ApiRequest getCallbackServerSettings(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getCallbackServerSettings", requestParams, ApiRequest.KIND_DEFAULT, null);
    }

    public ApiRequest join(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "join", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest leave(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "leave", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    /**
     * Notification and device calls (markNotificationsAsViewed, registerDevice, unregisterDevice,
     * setPushSettings) use KIND_ALTERNATE, while setNotificationSetting uses KIND_DEFAULT.
     */
    public ApiRequest markNotificationsAsViewed(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "markNotificationsAsViewed", requestParams, ApiRequest.KIND_ALTERNATE, new OperationResult());
    }

    public ApiRequest registerDevice(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "registerDevice", requestParams, ApiRequest.KIND_ALTERNATE, new OperationResult());
    }

    public ApiRequest removeUser(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "removeUser", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest reorderLink(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "reorderLink", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest search(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "search", requestParams, ApiRequest.KIND_ALTERNATE, new ItemList(Group.class));
    }

    /**
     * ApiResult receives the key name state_code, the same single-key pattern used for market item
     * and album ids.
     */
    public ApiRequest setCallbackServer(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "setCallbackServer", requestParams, ApiRequest.KIND_ALTERNATE, new ApiResult("state_code"));
    }

    public ApiRequest setNotificationSetting(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "setNotificationSetting", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest setPushSettings(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "setPushSettings", requestParams, ApiRequest.KIND_ALTERNATE, new OperationResult());
    }

    public ApiRequest unbanUser(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "unbanUser", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest unregisterDevice(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "unregisterDevice", requestParams, ApiRequest.KIND_ALTERNATE, new OperationResult());
    }

    /**
     * Among the link builders, only addLink reads a LinkAttachment; deleteLink, editLink and
     * reorderLink expect an OperationResult.
     */
    public ApiRequest addLink(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "addLink", requestParams, ApiRequest.KIND_DEFAULT, new LinkAttachment());
    }
}
