package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.ApiResult;
import com.vk.admin.model.Message2;
import com.vk.admin.model.MessageTemplate;
import com.vk.admin.model.OperationResult;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.ads.details.ConversationsResponse;
import com.vk.admin.ads.details.MessageSearchResponse;

/**
 * Builds VK "messages." requests. Each method only configures a fresh ApiRequest with the method
 * name, HTTP verb and a result prototype; it does not send anything itself.
 */
public class MessagesApi {

    private static MessagesApi instance;
    /**
     * Every method name is appended to this prefix, so "send" becomes baseUrl + "messages.send".
     */
    private static final String methodPrefix = VkApi.baseUrl + "messages.";

    /**
     * Lazy singleton without synchronization: two threads calling this at once can each create an
     * instance. The class has no fields, so the extra instance does no harm.
     */
    public static MessagesApi getInstance() {
        if (instance == null) {
            instance = new MessagesApi();
        }
        return instance;
    }

    /**
    Add a new template **/
    public ApiRequest addTemplate(RequestParams params) {
        // The result object names "template_id" as the field to read from the response.
        return new ApiRequest()
                .call(methodPrefix + "addTemplate", params, ApiRequest.POST, new ApiResult("template_id"));
    }
    /**
    Allows the current user to receive messages from a group. **/
    public ApiRequest allowMessagesFromGroup(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "allowMessagesFromGroup", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Deletes a message. **/
    public ApiRequest delete(RequestParams params) {
        // A null result prototype leaves parsing of the response to whatever ApiRequest does with
        // null.
        return new ApiRequest()
                .call(methodPrefix + "delete", params, ApiRequest.POST, null);
    }
    /**
    Deletes all private messages in a conversation. **/
    public ApiRequest deleteDialog(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "deleteDialog", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Deletes a template **/
    public ApiRequest deleteTemplate(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "deleteTemplate", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Disallows the current user from receiving messages from a group. **/
    public ApiRequest denyMessagesFromGroup(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "denyMessagesFromGroup", params, ApiRequest.GET, new OperationResult());
    }

    /**
     * Uses POST like the other message-body calls; the response is left unparsed (null result).
     */
    public ApiRequest edit(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "edit", params, ApiRequest.POST, null);
    }
    /**
    Change a template. **/
    public ApiRequest editTemplate(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "editTemplate", params, ApiRequest.POST, new OperationResult());
    }
    /**
    Returns messages by their IDs. **/
    public ApiRequest getById(RequestParams params) {
        // POST is used here, so a long list of message ids in params is carried in the request
        // body.
        return new ApiRequest()
                .call(methodPrefix + "getById", params, ApiRequest.POST, new ItemList(Message2.class));
    }
    /**
    Returns information about conversations by their IDs. **/
    public ApiRequest getConversationsById(RequestParams params) {
        // Parsed into ConversationsResponse rather than a plain item list.
        return new ApiRequest()
                .call(methodPrefix + "getConversationsById", params, ApiRequest.GET, new ConversationsResponse());
    }
    /**
    Returns media files from the dialog or group chat. **/
    public ApiRequest getHistoryAttachments(RequestParams params) {
        // Attachments come back in the same MessageSearchResponse shape used for search results.
        return new ApiRequest()
                .call(methodPrefix + "getHistoryAttachments", params, ApiRequest.GET, new MessageSearchResponse());
    }

    /**
     * Returns no parsed result; callers must read the raw response themselves.
     */
    public ApiRequest getLastActivity(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "getLastActivity", params, ApiRequest.POST, null);
    }
    /**
    Get list of templates **/
    public ApiRequest getTemplates(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "getTemplates", params, ApiRequest.GET, new ItemList(MessageTemplate.class));
    }
    /**
    Returns information whether sending messages from the community to current user is allowed. **/
    public ApiRequest isMessagesFromGroupAllowed(RequestParams params) {
        // With a null result, the allowed flag has to be read from the raw response.
        return new ApiRequest()
                .call(methodPrefix + "isMessagesFromGroupAllowed", params, ApiRequest.GET, null);
    }
    /**
    Adds chat to 'Important' or removes it from there. **/
    public ApiRequest markAsImportantDialog(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "markAsImportantDialog", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Marks and unmarks messages as read. **/
    public ApiRequest markAsRead(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "markAsRead", params, ApiRequest.POST, new OperationResult());
    }
    /**
    Removes a user from a chat. **/
    public ApiRequest removeChatUser(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "removeChatUser", params, ApiRequest.GET, new OperationResult());
    }
    /**
    Returns a list of the current user's private messages that match search criteria. **/
    public ApiRequest search(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "search", params, ApiRequest.GET, new ItemList(Message2.class));
    }
    /**
    Sends a message. **/
    public ApiRequest send(RequestParams params) {
        // The send response is left unparsed (null result), so callers must pull any message id
        // from the raw response.
        return new ApiRequest()
                .call(methodPrefix + "send", params, ApiRequest.POST, null);
    }
    /**
    Changes the status of a user as typing in a conversation. **/
    public ApiRequest setActivity(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "setActivity", params, ApiRequest.POST, new OperationResult());
    }

    /**
     * Sent as GET with an OperationResult, like removeChatUser.
     */
    public ApiRequest addChatUser(RequestParams params) {
        return new ApiRequest()
                .call(methodPrefix + "addChatUser", params, ApiRequest.GET, new OperationResult());
    }
}
