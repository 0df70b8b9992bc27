/*
 * Holds a parsed response of photo albums and photos, and tracks which photos are selected in each
 * album. parseJson builds the album list and the photo list. replacePhotos later swaps the photo
 * contents in place, so parseJson must run first. addToAlbum and removeFromAlbum keep two maps in
 * step: one holds the selected photos, keyed by photo id and album id. The other holds a count per
 * album id, which getSizeOfAlbum reads and clearSelection empties.
 */
package com.vk.admin.ads.details;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.attachments.Album;
import com.vk.admin.attachments.Photo;
import com.vk.admin.utils.AdminLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumsPhotosData extends Attachment {

    private ItemList albumList;
    private ItemList photoList;

    /**
     * Selection count per album, keyed by the album id as a decimal string; getAlbumSizes creates
     * it on first use.
     */
    private Map<String, Integer> albumSizes;
    /**
     * Selected photos keyed by "photoId_albumId", so the same photo id in two albums gives two
     * separate entries.
     */
    private Map<String, Photo> albumsByKey;

    public AlbumsPhotosData() {

    }

    /**
     * Casts the response's parser, so it throws ClassCastException when the response was parsed by
     * another type.
     */
    public static AlbumsPhotosData fromHolder(ApiResponse resp) {
        return ((AlbumsPhotosData) resp.parser);
    }

    public void clearSelection() {
        getAlbumSizes().clear();
        getAlbumsByKey().clear();
    }

    public ItemList getAlbumList() {
        return albumList;
    }

    public ItemList getPhotoList() {
        return photoList;
    }

    public Map<String, Integer> getAlbumSizes() {
        if (albumSizes == null) {
            albumSizes = new HashMap<>();
        }
        return albumSizes;
    }

    public Map<String, Photo> getAlbumsByKey() {
        if (albumsByKey == null) {
            albumsByKey = new HashMap<>();
        }
        return albumsByKey;
    }

    /**
     * Returns 0 for an album with no tracked selections.
     */
    public int getSizeOfAlbum(long albId) {
        int asize = 0;
        if (getAlbumSizes().containsKey(String.valueOf(albId))) {
            asize = getAlbumSizes().get(String.valueOf(albId));
        }
        return asize;
    }

    public void removeFromAlbum(Photo p) {
        p.setSelected(false);
        String key = String.valueOf(p.getId()) + "_" + String.valueOf(p.getAlbumId());

        if (getAlbumsByKey().containsKey(key)) {
            // A missing count is treated as 1, so the decrement stores 0 rather than -1; a count
            // of 2 becomes 1.
            int asize = 1;
            if (getAlbumSizes().containsKey(String.valueOf(p.getAlbumId())))
                asize = getAlbumSizes().get(String.valueOf(p.getAlbumId()));
            getAlbumSizes().put(String.valueOf(p.getAlbumId()), --asize);
            AdminLog.logInfo("ALB: " + String.valueOf(p.getAlbumId()) + " size:" + String.valueOf(asize));
            getAlbumsByKey().remove(key);
        }
    }

    public void addToAlbum(Photo p) {
        p.setSelected(true);
        String key = String.valueOf(p.getId()) + "_" + String.valueOf(p.getAlbumId());

        // Starts at 0 for an untracked album, so the first selected photo stores a count of 1.
        int asize = 0;
        if (getAlbumSizes().containsKey(String.valueOf(p.getAlbumId())))
            asize = getAlbumSizes().get(String.valueOf(p.getAlbumId()));
        getAlbumSizes().put(String.valueOf(p.getAlbumId()), ++asize);
        AdminLog.logInfo("ALB: " + String.valueOf(p.getAlbumId()) + " size:" + String.valueOf(asize));
        getAlbumsByKey().put(key, p);
    }

    public void replacePhotos(ItemList list) {
        // Edits the existing list object in place, so photoList must already exist from parseJson.
        photoList.getItems().clear();
        photoList.getItems().addAll(list.getItems());
        photoList.setCount(list.getCount());
    }

    @Override
    public void parseJson(JSONObject objPost) throws JSONException {
        if (objPost != null) {
            if (objPost.has("response"))
                objPost = objPost.getJSONObject("response");

            ItemList lal = new ItemList(Album.class);
            lal.parseJson(objPost.optJSONObject("albums"));
            albumList = new ItemList(Album.class);
            for (Attachment a : lal.getItems()) {
                Album album = (Album) a;
                // Album id 0 is moved to the front and retitled with the all-photos string; other
                // albums are kept only when their privacy level is 4 and their id is not -15, and
                // the rest are dropped.
                if (album.getId() == 0) {
                    // Add all photos album
                    albumList.getItems().add(0, a);
                    album.setTitle(App.getContext().getString(R.string.all_photos));
                } else if (album.getPrivacy().getLevel() == 4 && album.getId() != -15) {
                    albumList.getItems().add(album);
                }
            }


            photoList = new ItemList(Photo.class);
            photoList.parseJson(objPost.optJSONObject("photos"));
        }

    }

    @Override
    public String getTitle() {
        return null;
    }
}
