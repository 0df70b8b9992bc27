/*
 * Turns a reply into an album list and one photo page per album, kept index-aligned so that page i
 * belongs to album i. The optional "tags" and "all_photos" lists become synthetic albums and pages
 * at the front. extraCount counts them, so getCount reports only the real albums while getTotal
 * counts every page. append adds another reply's albums and pages and sums the offsets, or clears
 * everything first when replace is set. removePage drops an album and its page together.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoListResponse extends Attachment {
    private Group group;
    private ArrayList<ItemList> pages;
    private ItemList albums;
    /**
     * The server-sent offset; append adds r's offset to it and resets it to 0 before adding when
     * replace is set.
     */
    private int offset;
    // number of virtual pages added at the front (tags, all photos)
    private int extraCount = 0;

    public ItemList getAlbums() {
        return albums;
    }

    /**
     * Example: three real albums plus both synthetic ones give 5 pages, extraCount 2 and a count
     * of 3.
     */
    public int getCount() {
        return pages.size() - extraCount;
    }

    public Group getGroup() {
        return group;
    }

    public ArrayList<ItemList> getPages() {
        return pages;
    }

    public int getOffset() {
        return offset;
    }

    public int getTotal() {
        return pages.size();
    }

    public ItemList getPage(int idx) {
        return pages.get(idx);
    }

    /**
     * Removes the same index from both lists, so albums and pages stay aligned.
     */
    public void removePage(int idx) {
        albums.getItems().remove(idx);
        pages.remove(idx);
    }

    public void setOffset(int o) {
        offset = o;
    }

    public Album getAlbum(int idx) {
        return (Album) albums.getItems().get(idx);
    }

    public static PhotoListResponse from(ApiResponse r) {
        return (PhotoListResponse) r.parser;
    }

    /**
     * Example: offset 20 plus r's offset 20 gives 40, or 20 when replace is set. The album cursor
     * always comes from r.
     */
    public void append(PhotoListResponse r, boolean replace) {
        if(replace) {
            albums.getItems().clear();
            pages.clear();
            offset = 0;
        }
        albums.getItems().addAll(r.getAlbums().getItems());
        albums.setNextFrom( r.getAlbums().getNextFrom() );
        pages.addAll( r.getPages() );
        offset += r.getOffset();
    }

    @Override
    public void parseJson(JSONObject o) throws JSONException {
        if(o != null) {
            if(o.has("response")) {
                o = o.getJSONObject("response");
            }

            // The synthetic albums below are inserted into this list, so they rely on it having
            // been created here.
            if( !o.isNull("albums") && o.opt("albums") instanceof JSONObject ) {
                albums = new ItemList(Album.class);
                albums.parseJson( o.optJSONObject("albums") );
            }
            // optInt gives 0 when the reply has no offset.
            offset = o.optInt("offset");

            if( !o.isNull("list") && o.opt("list") instanceof JSONArray ) {
                JSONArray jpages = o.getJSONArray("list");
                pages = new ArrayList<ItemList>();
                for(int i = 0; i < jpages.length(); i++) {
                    JSONObject page = jpages.getJSONObject(i);
                    ItemList pageItems = new ItemList(Photo.class);
                    pageItems.parseJson(page);
                    pages.add(pageItems);
                }
            }

            // tagged photos become a virtual album with id -124
            Object jhacked = o.opt("tags");
            // The page goes to index 0 here and the album to index 0 below, so index i still pairs
            // page i with album i.
            if( !o.isNull("tags") && jhacked instanceof JSONObject ) {
                JSONObject jhackedPhotos = (JSONObject) jhacked;
                ItemList hackedPhotos = new ItemList(Photo.class);
                hackedPhotos.parseJson(jhackedPhotos);
                pages.add(0, hackedPhotos);

                Album totalPhotoAlbum = new Album();
                totalPhotoAlbum.setTitle( App.getInstance().getString(R.string.photos_with_user) );
                 totalPhotoAlbum.setId(-124);
                // The paging cursor goes to the album's next_from, as in AlbumListResponse.
                totalPhotoAlbum.setNextFrom( hackedPhotos.getNextFrom() );
                totalPhotoAlbum.setOwnerId( o.optLong("owner_id") );
                totalPhotoAlbum.finish();
                albums.getItems().add(0, totalPhotoAlbum);
                extraCount ++;
            }

            // all photos become a virtual album with id -123
            Object jhacked2 = o.opt("all_photos");
            // This block runs after the tags block, so with both present the front order is all
            // photos (-123) and then tagged photos (-124). Unlike AlbumListResponse, the album is
            // added even for an empty photo list and gets no thumb.
            if( !o.isNull("all_photos") && jhacked2 instanceof JSONObject ) {
                JSONObject jhackedPhotos = (JSONObject) jhacked2;
                ItemList hackedPhotos = new ItemList(Photo.class);
                hackedPhotos.parseJson(jhackedPhotos);
                pages.add(0, hackedPhotos);

                Album totalPhotoAlbum = new Album();
                totalPhotoAlbum.setTitle( App.getInstance().getString(R.string.all_photos) );
                totalPhotoAlbum.setId(-123);
                totalPhotoAlbum.setNextFrom( hackedPhotos.getNextFrom() );
                totalPhotoAlbum.setOwnerId( o.optLong("owner_id") );
                totalPhotoAlbum.finish();
                albums.getItems().add(0, totalPhotoAlbum);
                extraCount ++;
            }

            if( !o.isNull("group") ) {
                this.group = Group.fromJson( o.optJSONObject("group") );
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }
}
