/*
 * Maps integer screen ids to newly created fragments and, for four fragment classes, maps an
 * instance back to its id. createScreen builds a fresh fragment on every call through one switch;
 * several ids share a class, any id not listed yields a StubFragment, and id 60 yields null.
 * getFragmentType returns 3, 62, 55 or 49, which with 60 are the ids whose cases also write the id
 * into Defaults.maxConcurrentRequests, and 0 for everything else. One choice depends on settings:
 * id 31 reads AppSettings.carouselAlbums at call time.
 */
package com.vk.admin.utils;

import android.support.v4.app.Fragment;

import com.vk.admin.cache.AppSettings;
import com.vk.admin.cache.Defaults;
import com.vk.admin.fragments.AlbumFragment;
import com.vk.admin.fragments.AlbumsCarouselFragment;
import com.vk.admin.fragments.AttachmentsFragment;
import com.vk.admin.fragments.BlacklistFragment;
import com.vk.admin.fragments.CommunityFragment;
import com.vk.admin.fragments.CommunityNotificationsFragment;
import com.vk.admin.fragments.ConversationFragment;
import com.vk.admin.fragments.DialogsListFragment;
import com.vk.admin.fragments.DocumentsFragment;
import com.vk.admin.fragments.EditAlbumFragment;
import com.vk.admin.fragments.EditDocumentsFilterFragment;
import com.vk.admin.fragments.EditGroupFragment;
import com.vk.admin.fragments.EditMarketItemFragment;
import com.vk.admin.fragments.EditVideoFragment;
import com.vk.admin.fragments.FriendsFragment;
import com.vk.admin.fragments.GalleryFragment;
import com.vk.admin.fragments.GroupNotificationsFragment;
import com.vk.admin.fragments.GroupServiceFragment;
import com.vk.admin.fragments.GroupStatsFragment;
import com.vk.admin.fragments.GroupsListFragment;
import com.vk.admin.fragments.LikedFragment;
import com.vk.admin.fragments.ManageGroupsFragment;
import com.vk.admin.fragments.MarketAlbumEditFragment;
import com.vk.admin.fragments.MarketAlbumFragment;
import com.vk.admin.fragments.MarketItemFragment;
import com.vk.admin.fragments.MarketItemsFragment;
import com.vk.admin.fragments.MembersFragment;
import com.vk.admin.fragments.NotificationSettingsFragment;
import com.vk.admin.fragments.PhotoAlbumsFragment;
import com.vk.admin.fragments.PhotoCommentsFragment;
import com.vk.admin.fragments.TemplateEditorFragment;
import com.vk.admin.ads.cabinet.AccountSettingsFragment;
import com.vk.admin.fragments.PhotoPickerFragment;
import com.vk.admin.fragments.PlacePickerFragment;
import com.vk.admin.fragments.PollCreatorFragment;
import com.vk.admin.fragments.StatisticsCompareFragment;
import com.vk.admin.fragments.StubFragment;
import com.vk.admin.fragments.GroupManageFragment;
import com.vk.admin.fragments.SettingsFragment;
import com.vk.admin.fragments.TopicFragment;
import com.vk.admin.fragments.TopicsFragment;
import com.vk.admin.fragments.VideoFragment;
import com.vk.admin.fragments.VideoListFragment;
import com.vk.admin.fragments.WallItemCommentsFragment;
import com.vk.admin.fragments.WallPostCreatorFragment;
import com.vk.admin.fragments.WallSettingsFragment;
import com.vk.admin.fragments.GroupLinksFragment;
import com.vk.admin.fragments.base.BaseFragment;
import com.vk.admin.fragments.base.ObjectListFragment;
import com.vk.admin.ads.cabinet.AdStatsFragment;
import com.vk.admin.fragments.ads.CabinetFragment;
import com.vk.admin.ads.cabinet.CampaignStatsFragment;
import com.vk.admin.fragments.ads.CampaignsFragment;
import com.vk.admin.ads.cabinet.ClientCabinetFragment;
import com.vk.admin.ads.cabinet.OfficeUserRoleFragment;

public class ScreenFactory {


    /**
     * Checks classes in order and returns the id createScreen uses for that class, e.g. a
     * DialogsListFragment gives 62 and createScreen(62) builds a new DialogsListFragment. Any
     * other fragment gives 0, which has no case, so createScreen(0) falls to StubFragment.
     */
    public static int getFragmentType(Fragment fragment) {
        if (fragment instanceof CommunityFragment)
            return 3;
        else if (fragment instanceof DialogsListFragment)
            return 62;
        else if (fragment instanceof GroupStatsFragment)
            return 55;
        else if (fragment instanceof GroupManageFragment)
            return 49;
        else return 0;
    }

    /**
     * Not static, unlike getFragmentType, so it needs a ScreenFactory instance; it keeps no state
     * and never reuses a fragment.
     */
    public BaseFragment createScreen(int id) {

        switch (id) {

            // Case order has no effect, since the switch matches by value, so ids may sit in any
            // order.
            case 14:
                return new ObjectListFragment();
            // 11 and 29 both return GroupsListFragment; this method passes nothing that tells the
            // two apart.
            case 11:
                return new GroupsListFragment();
            // Same class as id 8.
            case 19:
                return new MarketAlbumEditFragment();
            case 21:
                return new WallItemCommentsFragment();
            case 23:
                return new FriendsFragment();
            case 45:
                return new SettingsFragment();
            // Same class as id 5.
            case 99:
                return new MarketAlbumFragment();
            // Same class as id 7; 42 likewise shares EditVideoFragment with 39.
            case 41:
                return new EditMarketItemFragment();
            case 42:
                return new EditVideoFragment();
            case 1:
                return new MarketItemFragment();
            case 2:
                return new LikedFragment();
            case 4:
                return new MembersFragment();
            case 5:
                return new MarketAlbumFragment();
            case 6:
                return new ManageGroupsFragment();
            case 7:
                return new EditMarketItemFragment();
            case 8:
                return new MarketAlbumEditFragment();
            case 29:
                return new GroupsListFragment();
            case 31:
                // The setting is read on each call, so changing it affects only screens created
                // later.
                return AppSettings.carouselAlbums ? new AlbumsCarouselFragment() : new PhotoAlbumsFragment();
            case 30:
                return new DocumentsFragment();
            case 32:
                return new EditAlbumFragment();
            case 33:
                return new EditDocumentsFilterFragment();
            case 34:
                return new AlbumFragment();
            case 35:
                return new PhotoCommentsFragment();
            case 36:
                return new GalleryFragment();
            case 3:
                // Stores the id itself, 3 here, in Defaults.maxConcurrentRequests before
                // returning; ids 62, 60, 55 and 49 do the same with their own values.
                Defaults.maxConcurrentRequests = id;
                return new CommunityFragment();
            case 37:
                return new VideoListFragment();
            case 38:
                return new VideoFragment();
            case 39:
                return new EditVideoFragment();
            case 48:
                return new MarketItemsFragment();
            case 62:
                Defaults.maxConcurrentRequests = id;
                return new DialogsListFragment();
            case 50:
                return new BlacklistFragment();
            case 51:
                return new GroupLinksFragment();
            case 60:
                // The only case that returns null; a caller asking for 60 gets no fragment, only
                // the write of 60 to Defaults.maxConcurrentRequests.
                Defaults.maxConcurrentRequests = id;
                return null;
            case 104:
                return new CampaignsFragment();
            // 107 and 108 both give CampaignStatsFragment.
            case 107:
                return new CampaignStatsFragment();
            case 108:
                return new CampaignStatsFragment();
            case 109:
                return new OfficeUserRoleFragment();
            case 52:
                return new GroupServiceFragment();
            case 110:
                return new AdStatsFragment();
            case 53:
                return new EditGroupFragment();
            case 54:
                return new TopicsFragment();
            case 56:
                return new StatisticsCompareFragment();
            case 57:
                return new TopicFragment();
            case 58:
                return new PhotoPickerFragment();
            case 55:
                Defaults.maxConcurrentRequests = id;
                return new GroupStatsFragment();
            case 59:
                return new WallPostCreatorFragment();
            case 63:
                return new AttachmentsFragment();
            case 49:
                Defaults.maxConcurrentRequests = id;
                return new GroupManageFragment();
            case 64:
                return new ConversationFragment();
            // 101 and 102 give PlacePickerFragment; 103 gives the same class as 35.
            case 101:
                return new PlacePickerFragment();
            case 102:
                return new PlacePickerFragment();
            case 103:
                return new PhotoCommentsFragment();
            case 111:
                return new ClientCabinetFragment();
            case 112:
                return new CabinetFragment();
            // 105 and 114 share CommunityNotificationsFragment, and 106 shares
            // ManageGroupsFragment with 6.
            case 105:
                return new CommunityNotificationsFragment();
            case 106:
                return new ManageGroupsFragment();
            case 113:
                return new NotificationSettingsFragment();
            case 114:
                return new CommunityNotificationsFragment();
            case 115:
                return new GroupNotificationsFragment();
            case 116:
                return new PollCreatorFragment();
            case 117:
                return new WallSettingsFragment();
            case 118:
                return new AccountSettingsFragment();
            case 119:
                return new TemplateEditorFragment();

            // Every unlisted id, including the 0 from getFragmentType, lands here, so createScreen
            // returns a fragment for all ids except 60.
            default:
                return new StubFragment();
        }
    }

}
