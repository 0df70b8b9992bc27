/*
 * Turns an API reply into a list of photo albums and an optional group, and lets a later reply's
 * album list replace this one's. parseJson first unwraps a "response" wrapper and reads the album
 * list. It can then put up to two synthetic albums, built from the photo lists under "tags" and
 * "all_photos", at the front, and finally reads the group. copyFrom copies only the album list and
 * its paging cursor and leaves the group as it was. from casts the parser held by an ApiResponse,
 * so the request must have been set up with this class as its parser.
 */
package com.vk.admin.ads.details;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.attachments.Album;
import com.vk.admin.attachments.Photo;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListResponse extends Attachment {
    private ItemList albums;
    private Group group;

    /**
     * Returns the ItemList's own item list, so a caller's changes show up here. Returns null when
     * there was no "albums" object and no synthetic album was added.
     */
    public ArrayList<Attachment> getAlbums() {
        if(albums != null) {
            return albums.getItems();
        } else {
            return null;
        }
    }

    public Group getGroup() {
        return group;
    }

    /**
     * Reuses this object's ItemList and only swaps its contents, so a list already obtained from
     * getAlbums sees the new items. When u has no albums, nothing changes, not even the cursor.
     */
    public void copyFrom(AlbumListResponse u) {
        if(u.albums != null) {
            if(albums == null) {
                albums = new ItemList(Album.class);
            }
            albums.getItems().clear();
            albums.getItems().addAll(u.albums.getItems());
            albums.setNextFrom(u.albums.getNextFrom());
        }
    }

    @Override
    public void parseJson(JSONObject o) throws JSONException {
        if(o != null) {
            if(o.has("response")) {
                o = o.getJSONObject("response");
            }

            // isNull is true for a missing key as well as for JSON null, so a missing, null or
            // non-object value leaves albums as it was.
            if( !o.isNull("albums") && o.opt("albums") instanceof JSONObject ) {
                albums = new ItemList(Album.class);
                albums.parseJson( o.optJSONObject("albums") );
            }

            // tagged photos are shown as a virtual album with id -124
            if( !o.isNull("tags") && o.opt("tags") instanceof JSONObject ) {
                ItemList tagsHack = new ItemList(Photo.class);
                tagsHack.parseJson( o.optJSONObject("tags") );
                // An empty tag list adds no album. Otherwise the first photo's thumb becomes the
                // cover, and the list's next_from becomes the album's paging cursor.
                if(tagsHack.getItems().size() > 0) {
                    Album tagAlbum = new Album();
                    tagAlbum.setId( -124 );
                    tagAlbum.setTitle( App.getInstance().getString(R.string.photos_with_user) );
                    tagAlbum.setThumb( ((Photo)tagsHack.getItems().get(0)).getThumb() );
                    tagAlbum.setOwnerId( o.optLong("owner_id") );
                    tagAlbum.setNextFrom( tagsHack.getNextFrom() );
                    tagAlbum.finish();
                    if(albums == null) {
                        albums = new ItemList(Album.class);
                    }
                    albums.getItems().add(0, tagAlbum);
                }
            }

            // all photos are shown as a virtual album with id -123
            if( !o.isNull("all_photos") && o.opt("all_photos") instanceof  JSONObject ) {
                ItemList hackedPhotos = new ItemList(Photo.class);
                hackedPhotos.parseJson(o.optJSONObject("all_photos"));
                // This block runs after the tags block and also inserts at index 0, so when both
                // exist the list reads: all photos (-123), tagged photos (-124), then the real
                // albums.
                if(hackedPhotos.getItems().size() > 0) {
                    Album totalPhotoAlbum = new Album();
                    totalPhotoAlbum.setId( -123 );
                    totalPhotoAlbum.setTitle( App.getInstance().getString(R.string.all_photos) );
                    totalPhotoAlbum.setThumb( ((Photo)hackedPhotos.getItems().get(0)).getThumb() );
                    totalPhotoAlbum.setOwnerId( o.optLong("owner_id") );
                    totalPhotoAlbum.setNextFrom( hackedPhotos.getNextFrom() );
                    totalPhotoAlbum.finish();
                    if(albums == null) {
                        albums = new ItemList(Album.class);
                    }
                    albums.getItems().add(0, totalPhotoAlbum);
                }
            }

            // The group is read only when the key is present and not null; otherwise the field
            // keeps its earlier value.
            if( !o.isNull("group") ) {
                this.group = Group.fromJson( o.optJSONObject("group") );
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }


    public static AlbumListResponse from(ApiResponse r) {
        return (AlbumListResponse) r.parser;
    }
}
