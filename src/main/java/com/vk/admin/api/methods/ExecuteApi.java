/*
 * Builds ApiRequest objects for server-side execute procedures and sends nothing itself. Each
 * builder except execute joins methodPrefix with its procedure name, passes the caller's
 * RequestParams on to ApiRequest.with, and picks a request kind plus a newly constructed response
 * model (or null) for that procedure. Callers reach the builders through getInstance, which lazily
 * creates one shared ExecuteApi. The class has no instance fields, so that single instance only
 * groups the builders. Only getGroupNew writes into the parameters before building, and only
 * execute builds its URL without methodPrefix.
 */
package com.vk.admin.api.methods;

import com.vk.admin.api.ApiRequest;
import com.vk.admin.api.RequestParams;
import com.vk.admin.api.VkApi;
import com.vk.admin.model.ApiResult;
import com.vk.admin.model.Audio;
import com.vk.admin.model.OperationResult;
import com.vk.admin.model.UserProfile;
import com.vk.admin.ads.details.AdCampaignsItem;
import com.vk.admin.ads.details.AdClientsItem;
import com.vk.admin.ads.details.AdDetails;
import com.vk.admin.ads.details.AdsItem;
import com.vk.admin.ads.details.AlbumListResponse;
import com.vk.admin.ads.details.AlbumsPhotosData;
import com.vk.admin.ads.details.AudienceStats;
import com.vk.admin.ads.details.BannedList;
import com.vk.admin.ads.details.BannedUsersResponse;
import com.vk.admin.ads.details.ConversationsResponse;
import com.vk.admin.ads.details.DocsListResponse;
import com.vk.admin.ads.details.EventFeedResponse;
import com.vk.admin.ads.details.FriendsInfo;
import com.vk.admin.ads.details.FriendsList;
import com.vk.admin.ads.details.GroupAdmins;
import com.vk.admin.ads.details.GroupDetails;
import com.vk.admin.ads.details.GroupInfo;
import com.vk.admin.ads.details.MarketInfo;
import com.vk.admin.ads.details.MemberList;
import com.vk.admin.ads.details.NotificationSettingsItem;
import com.vk.admin.ads.details.PhotoListResponse;
import com.vk.admin.ads.details.PostCommentsItem;
import com.vk.admin.ads.details.PostDetailResponse;
import com.vk.admin.ads.details.PostInfo;
import com.vk.admin.ads.details.PostLikesItem;
import com.vk.admin.ads.details.ProfileList;
import com.vk.admin.ads.details.SearchDialogsResponse;
import com.vk.admin.ads.details.StatsInfo;
import com.vk.admin.ads.details.UploadedItemsResponse;
import com.vk.admin.ads.details.WallItemResponse;
import com.vk.admin.attachment.IdListAttachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.AdStats;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.attachments.Photo;
import com.vk.admin.d.t.poll.Poll;

public class ExecuteApi {

    /**
     * Shared URL stem for the execute.* builders: getFriends, for example, yields VkApi.baseUrl
     * followed by execute.getFriends. Being static final, it is fixed once, when the class is
     * initialized, from the value VkApi.baseUrl has at that point.
     */
    private static final String methodPrefix = VkApi.baseUrl + "execute.";

    /**
     * Stays null until the first getInstance call and then keeps the one instance for the life of
     * the class.
     */
    private static ExecuteApi instance;

    /**
     * The first call finds the field null and creates the instance; every later call skips the
     * branch and returns that same object.
     */
    public static ExecuteApi getInstance() {
        if (ExecuteApi.instance == null) {
            ExecuteApi.instance = new ExecuteApi();
        }
        return ExecuteApi.instance;
    }

    /**
     * Uses KIND_ALTERNATE with a fresh EventFeedResponse; because each call constructs its own
     * model object, two requests built here never hold the same one.
     */
    public ApiRequest getGroupUpdates(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getGroupUpdates", requestParams, ApiRequest.KIND_ALTERNATE, new EventFeedResponse());
    }

    public ApiRequest getLikesList(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getLikesList", requestParams, ApiRequest.KIND_DEFAULT, new FriendsInfo());
    }

    /**
     * Passes null instead of a response model. getLongPoll, getMainUserData, execute,
     * getAdsSuggestionsCache, getAlbumsByVideo, getDialogHistory and getAndBanUser do the same,
     * eight builders in all.
     */
    public ApiRequest getUserLogin(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getUserLogin", requestParams, ApiRequest.KIND_DEFAULT, null);
    }

    public ApiRequest getLongPoll(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getLongPoll", requestParams, ApiRequest.KIND_DEFAULT, null);
    }

    /**
     * The single-item builder takes a PostInfo model, while getMarketItems below takes MarketInfo,
     * so the two related calls do not share a model type.
     */
    public ApiRequest getMarketItem(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getMarketItem", requestParams, ApiRequest.KIND_DEFAULT, new PostInfo());
    }

    public ApiRequest getMarketItems(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getMarketItems", requestParams, ApiRequest.KIND_DEFAULT, new MarketInfo());
    }

    public ApiRequest getMainUserData(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getMainUserData", requestParams, ApiRequest.KIND_DEFAULT, null);
    }

    /**
     * ItemList is given Photo.class as its item type; searchAudio, getCheckins, getQuickLinks and
     * getMarketCatalogSources use the same ItemList pattern with Audio, UserProfile and Group.
     */
    public ApiRequest getPhotoAlbum(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getPhotoAlbum", requestParams, ApiRequest.KIND_DEFAULT, new ItemList(Photo.class));
    }

    /**
     * Each model in this group is chosen per procedure and does not follow the method name:
     * getPhoto takes PostDetailResponse, getPhotos AlbumListResponse and getAlbumsCarousel
     * PhotoListResponse.
     */
    public ApiRequest getPhoto(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getPhoto", requestParams, ApiRequest.KIND_DEFAULT, new PostDetailResponse());
    }

    public ApiRequest getPhotos(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getPhotos", requestParams, ApiRequest.KIND_DEFAULT, new AlbumListResponse());
    }

    public ApiRequest getAlbumsCarousel(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getAlbumsCarousel", requestParams, ApiRequest.KIND_DEFAULT, new PhotoListResponse());
    }

    public ApiRequest getPhotosToPick(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getPhotosToPick", requestParams, ApiRequest.KIND_DEFAULT, new AlbumsPhotosData());
    }

    /**
     * Poll voters are read into an AudienceStats model.
     */
    public ApiRequest getPollVoters(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getPollVoters", requestParams, ApiRequest.KIND_DEFAULT, new AudienceStats());
    }

    public ApiRequest getQuickLinks(RequestParams requestParams) {
        // Items are parsed as Group; getMarketCatalogSources uses the same shape.
        return new ApiRequest().with(methodPrefix + "getQuickLinks", requestParams, ApiRequest.KIND_DEFAULT, new ItemList(Group.class));
    }

    public ApiRequest getTopic(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getTopic", requestParams, ApiRequest.KIND_DEFAULT, new PostCommentsItem());
    }

    /**
     * One of the KIND_ALTERNATE builders; the model is a ProfileList.
     */
    public ApiRequest getUsersAndGroups(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getUsersAndGroups", requestParams, ApiRequest.KIND_ALTERNATE, new ProfileList());
    }

    /**
     * A single video is read into a PostLikesItem model.
     */
    public ApiRequest getVideo(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getVideo", requestParams, ApiRequest.KIND_DEFAULT, new PostLikesItem());
    }

    public ApiRequest getVideosNew(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getVideosNew", requestParams, ApiRequest.KIND_DEFAULT, new UploadedItemsResponse());
    }

    public ApiRequest getWallItem(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getWallItem", requestParams, ApiRequest.KIND_DEFAULT, new WallItemResponse());
    }

    /**
     * Write-style procedures here expect an OperationResult. markDialogAsAnswered, setVideoAlbums
     * and deleteDeactivatedMembers use KIND_DEFAULT, while disableNotification uses
     * KIND_ALTERNATE.
     */
    public ApiRequest markDialogAsAnswered(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "markDialogAsAnswered", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest searchAudio(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "searchAudio", requestParams, ApiRequest.KIND_DEFAULT, new ItemList(Audio.class));
    }

    public ApiRequest searchMessages(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "searchMessages", requestParams, ApiRequest.KIND_DEFAULT, new SearchDialogsResponse());
    }

    public ApiRequest setVideoAlbums(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "setVideoAlbums", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    /**
     * Vote and unvote share this one builder and one Poll model, so anything that tells the two
     * actions apart has to come from the caller's requestParams.
     */
    public ApiRequest voteUnvote(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "voteUnvote", requestParams, ApiRequest.KIND_DEFAULT, new Poll());
    }

    public ApiRequest checkNotificationsSettings(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "checkNotificationsSettings", requestParams, ApiRequest.KIND_DEFAULT, new NotificationSettingsItem());
    }

    /**
     * ApiResult receives the key name market_item_id. MarketApi.addAlbum follows the same pattern
     * with market_album_id, and GroupsApi.setCallbackServer with state_code.
     */
    public ApiRequest createMarketItem(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "createMarketItem", requestParams, ApiRequest.KIND_ALTERNATE, new ApiResult("market_item_id"));
    }

    public ApiRequest deleteDeactivatedMembers(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "deleteDeactivatedMembers", requestParams, ApiRequest.KIND_DEFAULT, new OperationResult());
    }

    public ApiRequest disableNotification(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "disableNotification", requestParams, ApiRequest.KIND_ALTERNATE, new OperationResult());
    }

    /**
     * The URL is VkApi.baseUrl plus execute, with no trailing dot and no procedure name, so this
     * is the only builder here that bypasses methodPrefix. It uses KIND_ALTERNATE and passes no
     * response model.
     */
    public ApiRequest execute(RequestParams requestParams) {
        return new ApiRequest().with(VkApi.baseUrl + "execute", requestParams, ApiRequest.KIND_ALTERNATE, null);
    }

    public ApiRequest getAd(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getAd", requestParams, ApiRequest.KIND_DEFAULT, new AdDetails());
    }

    /**
     * The cabinet settings are read into a GroupAdmins model.
     */
    public ApiRequest getAdsCabinetSettings(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getAdsCabinetSettings", requestParams, ApiRequest.KIND_DEFAULT, new GroupAdmins());
    }

    /**
     * The ad-cabinet list builders each take their own model: campaigns AdCampaignsItem, clients
     * AdClientsItem and ads AdsItem.
     */
    public ApiRequest getAdsCampaignsList(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getAdsCampaignsList", requestParams, ApiRequest.KIND_DEFAULT, new AdCampaignsItem());
    }

    public ApiRequest getAdsClientsList(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getAdsClientsList", requestParams, ApiRequest.KIND_DEFAULT, new AdClientsItem());
    }

    public ApiRequest getAdsList(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getAdsList", requestParams, ApiRequest.KIND_DEFAULT, new AdsItem());
    }

    /**
     * Uses KIND_ALTERNATE with no response model.
     */
    public ApiRequest getAdsSuggestionsCache(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getAdsSuggestionsCache", requestParams, ApiRequest.KIND_ALTERNATE, null);
    }

    public ApiRequest getAlbumsByVideo(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getAlbumsByVideo", requestParams, ApiRequest.KIND_DEFAULT, null);
    }

    public ApiRequest getMarketCatalogSources(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getMarketCatalogSources", requestParams, ApiRequest.KIND_DEFAULT, new ItemList(Group.class));
    }

    public ApiRequest getCheckins(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getCheckins", requestParams, ApiRequest.KIND_DEFAULT, new ItemList(UserProfile.class));
    }

    /**
     * Uses KIND_ALTERNATE with a ConversationsResponse model.
     */
    public ApiRequest getConversations(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getConversations", requestParams, ApiRequest.KIND_ALTERNATE, new ConversationsResponse());
    }

    /**
     * Reads deactivated members into a BannedUsersResponse. The matching deleteDeactivatedMembers
     * builder expects only an OperationResult.
     */
    public ApiRequest getDeactivatedMembers(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getDeactivatedMembers", requestParams, ApiRequest.KIND_DEFAULT, new BannedUsersResponse());
    }

    /**
     * Uses KIND_ALTERNATE and passes no model, like getAdsSuggestionsCache and execute.
     */
    public ApiRequest getDialogHistory(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getDialogHistory", requestParams, ApiRequest.KIND_ALTERNATE, null);
    }

    /**
     * A document folder is read into an IdListAttachment model.
     */
    public ApiRequest getDocumentFolder(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getDocumentFolder", requestParams, ApiRequest.KIND_DEFAULT, new IdListAttachment());
    }

    public ApiRequest getDocs(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getDocs", requestParams, ApiRequest.KIND_DEFAULT, new DocsListResponse());
    }

    public ApiRequest getFriends(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getFriends", requestParams, ApiRequest.KIND_DEFAULT, new FriendsList());
    }

    /**
     * The only builder that changes its input: both entries are put into the caller's own
     * RequestParams object before the request is built, so a caller that reuses that object
     * afterwards still carries func_v and v.
     */
    public ApiRequest getGroupNew(RequestParams requestParams) {
        // func_v is set to the integer 2.
        requestParams.put("func_v", 2);
        // v is set as a string, 5.80, not as a number.
        requestParams.put("v", "5.80");
        return new ApiRequest().with(methodPrefix + "getGroupNew", requestParams, ApiRequest.KIND_DEFAULT, new GroupDetails());
    }

    public ApiRequest getGroupBanList(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getGroupBanList", requestParams, ApiRequest.KIND_DEFAULT, new BannedList());
    }

    public ApiRequest getGroupMembers(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getGroupMembers", requestParams, ApiRequest.KIND_DEFAULT, new MemberList());
    }

    public ApiRequest getGroupSettings(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getGroupSettings", requestParams, ApiRequest.KIND_DEFAULT, new GroupInfo());
    }

    /**
     * Statistics are read into a StatsInfo model.
     */
    public ApiRequest getGroupStats(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getGroupStats", requestParams, ApiRequest.KIND_DEFAULT, new StatsInfo());
    }

    public ApiRequest getAndBanUser(RequestParams requestParams) {
        return new ApiRequest().with(methodPrefix + "getAndBanUser", requestParams, ApiRequest.KIND_DEFAULT, null);
    }

    /**
     * shouldHaveAll is only forwarded to the AdStats constructor and plays no other part in
     * building the request.
     */
    public ApiRequest getAdStats(RequestParams requestParams, boolean shouldHaveAll) {
        return new ApiRequest().with(methodPrefix + "getAdStats", requestParams, ApiRequest.KIND_DEFAULT, new AdStats(shouldHaveAll));
    }
}
