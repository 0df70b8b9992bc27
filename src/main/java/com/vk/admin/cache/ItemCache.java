/*
 * Keeps one shared instance, created on the first getInstance call. It holds two string-keyed
 * maps, one of attachments and one of comment lists, and each map is created on first access.
 */
package com.vk.admin.cache;

import com.vk.admin.model.Attachment;
import com.vk.admin.model.Comment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ItemCache {

    private static ItemCache instance;

    private Map<String, Attachment> itemCache = null;
    private Map<String, ArrayList<Comment>> listCache;

    private ItemCache(){

    }

    public static ItemCache getInstance() {
        if (instance == null) {
            instance = new ItemCache();
        }
        return instance;
    }

    /**
     * Returns the live map, so entries added by callers stay for the life of the instance.
     */
    public Map<String, Attachment> getItemCache(){
        if (itemCache == null)
            itemCache = new HashMap<>();
        return itemCache;
    }


    /**
     * Also returns the live map, created empty on the first call.
     */
    public Map<String, ArrayList<Comment>> getListCache() {
        if (listCache == null)
            listCache = new HashMap<>();
        return listCache;
    }
}
