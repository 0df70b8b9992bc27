package com.vk.admin.utils.db;

import android.content.Context;

import com.vk.admin.model.Attachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.fragments.ManageGroupsFragment;

import java.util.ArrayList;

/**
 * Admin-group cache. It is keyed by the group id as owner and uses the "groups_admin" table
 * prefix.
 */
public class AdminGroupsCache extends GroupsDbHelper {

    private long groupId;

    public AdminGroupsCache(Long gid, Context context) {
        super(context);
        this.groupId = gid;
    }

    @Override
    long getOwnerId() {
        return groupId;
    }


    /**
     * The loaded groups are wrapped in a Group ItemList only so annotateGroups can process them.
     * The list returned is the one from super.loadGroups.
     */
    @Override
    public ArrayList<Attachment> loadGroups() {
        ArrayList<Attachment> vkGroups = super.loadGroups();
        ItemList list = new ItemList(Group.class);
        list.setItems(vkGroups);
        ManageGroupsFragment.annotateGroups(list);
        return vkGroups;
    }

    @Override
    String getTablePrefix(){
        return "groups_admin";
    }
}
