/*
 * Holds a market view parsed from one response: an owner, which is a group or a user, an album
 * list and a page of goods. copyFrom refreshes an existing instance in place, so code that already
 * holds its goods page or album list sees the new contents. fromWrapper only casts a parser that
 * must already be a parsed MarketInfo.
 */
package com.vk.admin.ads.details;

import org.json.JSONException;
import org.json.JSONObject;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.api.model.audio.MarketItemPage;
import com.vk.admin.api.market.album.MarketAlbum;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.model.ArgHolder;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;

public class MarketInfo extends Attachment {


    public ItemList getAlbums() {
        return albums;
    }

    public MarketItemPage getGoods() {
        return goods;
    }

    /**
     * A Group or a UserProfile; when both "group" and "user" are objects, the user wins because it
     * is parsed second.
     */
    private Attachment owner;
    private ItemList albums;
    private MarketItemPage goods;

    public Attachment getOwner() {
        return owner;
    }

    public static MarketInfo fromWrapper(ApiResponse wrapper) {
        MarketInfo adsTargetInfo = (MarketInfo) wrapper.parser;
        return adsTargetInfo;
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Lets callers add albums before any response has supplied "market_albums".
     */
    public void ensureAlbums() {
        if (albums == null) albums = new ItemList(MarketAlbum.class);
    }

    /**
     * Requires goods to be set on both this object and fromObject, as parseJson does. If albums is
     * null it takes fromObject's list by reference; otherwise it clears the list and copies the
     * items and total, and stays empty with a total of 0 when fromObject has no albums.
     */
    public void copyFrom(MarketInfo fromObject) {
        owner = fromObject.owner;
        if (albums == null) albums = fromObject.getAlbums();
        else {
            albums.getItems().clear();
            albums.setTotal(0);

            if (fromObject.getAlbums() != null) {
                albums.getItems().addAll(fromObject.getAlbums().getItems());
                albums.setTotal(fromObject.getAlbums().getTotal());
            }
        }
        goods.getLoadedItems().clear();
        goods.getLoadedItems().addAll(fromObject.getGoods().getLoadedItems());
        goods.getPendingItems().clear();
        goods.getPendingItems().addAll(fromObject.getGoods().getPendingItems());
        goods.setTotalCount(fromObject.getGoods().getTotalCount());
    }

    @Override
    public void parseJson(JSONObject response) throws JSONException {
        if (response != null) {
            if (response.has("response")) response = response.getJSONObject("response");

            // get throws JSONException when a key is missing, so "group", "user", "goods" and
            // "market_albums" must all be present.
            Object item = response.get("group");
            if (response.get("group") != null && item instanceof JSONObject) {
                owner = Group.fromJson((JSONObject) item);
            }
            item = response.get("user");
            if (response.get("user") != null && item instanceof JSONObject) {
                owner = UserProfile.fromJson((JSONObject) item);
            }

            item = response.get("goods");
            // goods is always created, so it is non-null and empty when "goods" is not an object.
            goods = new MarketItemPage();
            if (item != null && item instanceof JSONObject) {
                JSONObject itemJson = (JSONObject) item;
                goods.parseJson(itemJson);
            }

            item = response.get("market_albums");
            if (item != null && item instanceof JSONObject) {
                albums = new ItemList(MarketAlbum.class);
                albums.parseJson((JSONObject) item);
                // One ArgHolder is appended to the loaded goods whenever at least one album was
                // parsed, after the goods items already there.
                if (albums.getItems().size() > 0) goods.getLoadedItems().add(new ArgHolder());
            }
        }
    }
}
