/*
 * Parses a result into up to three ItemLists (added and uploaded of Video, albums of Album) and an
 * optional Group. Each list is created only when its key holds a JSON object, so any of them can
 * stay null, and each helper here checks for that. Afterwards, callers can drop unavailable videos
 * with removeInactive, or swap in updated entries by id with replacePhoto and replaceAlbum.
 */
package com.vk.admin.ads.details;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Album;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Video;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadedItemsResponse extends Attachment {

    private ItemList added;
    private ItemList uploaded;
    private ItemList albums;
    private Group group;

    public static UploadedItemsResponse fromContext(ApiResponse context) {
        return (UploadedItemsResponse) context.parser;
    }

    public ItemList getAdded() {
        return added;
    }

    public ItemList getAlbums() {
        return albums;
    }

    public Group getGroup() {
        return group;
    }

    public ItemList getUploaded() {
        return uploaded;
    }

    /**
     * Each list is filtered in place, and a null list is skipped.
     */
    public void removeInactive() {
        if (added != null) {
            filterInactive(added.getItems());
        }
        if (uploaded != null) {
            filterInactive(uploaded.getItems());
        }
    }

    /**
     * Replaces only the first entry with a matching id, keeping its position. For ids [4, 9, 9]
     * and video 9, index 1 is replaced and index 2 is kept. Nothing changes when no id matches.
     */
    private void replaceItem(Video video, ItemList list) {
        if (list != null) {
            for (int i = 0; i < list.getItems().size(); i++) {
                if (((Video) list.getItems().get(i)).getId() == video.getId()) {
                    list.getItems().remove(i);
                    list.getItems().add(i, video);
                    break;
                }
            }
        }
    }

    /**
     * Same first-match, same-position replacement as for videos, applied to albums.
     */
    public void replaceAlbum(Album album) {
        if (albums != null) {
            for (int i = 0; i < albums.getItems().size(); i++) {
                if (((Album) albums.getItems().get(i)).getId() == album.getId()) {
                    albums.getItems().remove(i);
                    albums.getItems().add(i, album);
                    break;
                }
            }
        }
    }

    /**
     * Updates the matching video in added and then in uploaded, so a video present in both is
     * replaced in each.
     */
    public void replacePhoto(Video video) {
        replaceItem(video, added);
        replaceItem(video, uploaded);
    }

    /**
     * Stepping i back after a removal makes the next pass check the element that moved into the
     * gap. For availability [true, false, false, true], both false entries go and two remain.
     * Every item must be a Video.
     */
    private void filterInactive(ArrayList<Attachment> items) {
        for (int i = 0; i < items.size(); i++) {
            Video video = (Video) items.get(i);
            if (!video.isAvailable()) {
                items.remove(i);
                i--;
            }
        }
    }

    @Override
    public void parseJson(JSONObject object) throws JSONException {
        if (object != null) {
            JSONObject jObject = object;
            if (object.has("response"))
                jObject = object.getJSONObject("response");

            Object added_object = jObject.opt("added");
            if (added_object != null) {
                // Only an object value creates the list. A missing key or explicit null leaves any
                // earlier list in place.
                if (added_object instanceof JSONObject && !jObject.isNull("added")) {
                    JSONObject addedMusic = jObject.getJSONObject("added");
                    if (addedMusic != null) {
                        added = new ItemList(Video.class);
                        added.parseJson(addedMusic);
                    }
                }
            }

            Object uploaded_object = jObject.opt("uploaded");
            if (uploaded_object != null) {
                if (uploaded_object instanceof JSONObject && !jObject.isNull("uploaded")) {
                    JSONObject uploadedMusic = jObject.getJSONObject("uploaded");
                    if (uploadedMusic != null) {
                        uploaded = new ItemList(Video.class);
                        uploaded.parseJson(uploadedMusic);
                    }
                }
            }

            Object albums_object = jObject.opt("albums");
            if (albums_object != null) {
                if (albums_object instanceof JSONObject && !jObject.isNull("albums")) {
                    JSONObject albumMusic = jObject.getJSONObject("albums");
                    if (albumMusic != null) {
                        albums = new ItemList(Album.class);
                        albums.parseJson(albumMusic);
                    }
                }
            }

            // The group is parsed only when the key is present and not null.
            if (!jObject.isNull("group")) {
                group = Group.fromJson(jObject.optJSONObject("group"));
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
