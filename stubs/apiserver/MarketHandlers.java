/* Stand-in for the social network's API server (not a rebuild of it): the market (goods, market
 * albums, categories, comments on goods) of the data file's "market_items", "market_albums",
 * "market_categories" and "market_comments", with the execute.* procedures the shop screens call. */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A good is {"id","owner_id","title","description","price":{"amount","currency","text"},
 * "category","photos":[photo],"albums_ids":[..],"likes":[user ids],"date","availability"};
 * an album {"id","owner_id","title","photo"}; a comment {"id","owner_id","item_id","from_id","date","text"}.
 * The community's "market" object (currency_text, contact_id, ...) is its market settings.
 */
public class MarketHandlers {

    /** execute.getMarketItems: the owner ("group" or "user"), its goods and its market albums. */
    public Object execute_getMarketItems(Call c) {
        long owner = c.has("id") ? c.lng("id", 0) : c.lng("owner_id", c.me);
        JsonObject o = ownerOf(c, owner);
        JsonObject out = new JsonObject();
        out.add("group", owner < 0 ? c.state.groupView(o, c.me) : null);
        out.add("user", owner > 0 ? c.state.userView(o) : null);
        c.params.put("owner_id", String.valueOf(owner));
        c.params.remove("album_id");
        out.add("goods", (JsonObject) market_get(c));
        out.add("market_albums", (JsonObject) market_getAlbums(c));
        return out;
    }

    /** market.get: the owner's goods, newest first; album_id narrows to one album. */
    public Object market_get(Call c) {
        long owner = c.lng("owner_id", c.me);
        ownerOf(c, owner);
        long album = c.lng("album_id", 0);
        JsonArray all = new JsonArray();
        List<JsonObject> items = c.state.where("market_items", "owner_id", owner);
        for (int i = items.size() - 1; i >= 0; i--) {
            JsonObject item = items.get(i);
            if (album == 0 || array(item, "albums_ids").contains(new JsonPrimitive(album))) {
                all.add(itemView(c, item));
            }
        }
        return GroupHandlers.page(c, all);
    }

    /**
     * market.search: goods (of owner_id, else of every owner) whose title or description contains q,
     * priced within price_from and price_to (in the currency's units), newest first.
     */
    public Object market_search(Call c) {
        if (c.has("owner_id")) {
            ownerOf(c, c.lng("owner_id", 0));
        }
        JsonArray all = new JsonArray();
        List<JsonObject> items = c.state.search("market_items", c.str("q", ""), "title", "description");
        for (int i = items.size() - 1; i >= 0; i--) {
            JsonObject item = items.get(i);
            long price = Long.parseLong(State.text(item.getAsJsonObject("price"), "amount")) / 100;
            if ((!c.has("owner_id") || State.num(item, "owner_id") == c.lng("owner_id", 0))
                    && price >= c.lng("price_from", 0) && price <= c.lng("price_to", Long.MAX_VALUE)) {
                all.add(itemView(c, item));
            }
        }
        return GroupHandlers.page(c, all);
    }

    /** market.getAlbums: the owner's market albums with the number of goods in each. */
    public Object market_getAlbums(Call c) {
        long owner = c.lng("owner_id", c.me);
        ownerOf(c, owner);
        JsonArray all = new JsonArray();
        for (JsonObject a : c.state.where("market_albums", "owner_id", owner)) {
            JsonObject v = a.deepCopy();
            int count = 0;
            for (JsonObject item : c.state.where("market_items", "owner_id", owner)) {
                count += array(item, "albums_ids").contains(new JsonPrimitive(State.num(a, "id"))) ? 1 : 0;
            }
            v.addProperty("count", count);
            if (a.has("photo")) {
                v.add("photo", photoView(c, a.getAsJsonObject("photo")));
            }
            all.add(v);
        }
        return GroupHandlers.page(c, all);
    }

    /** market.getCategories: the categories of the data file. */
    public Object market_getCategories(Call c) {
        JsonArray all = new JsonArray();
        for (JsonElement e : c.state.list("market_categories")) {
            all.add(e.deepCopy());
        }
        return GroupHandlers.page(c, all);
    }

    /** execute.createMarketItem: market.add, then the good into album collection_id. */
    public Object execute_createMarketItem(Call c) {
        if (c.has("collection_id")) {
            album(c, c.lng("owner_id", 0), c.lng("collection_id", 0));
        }
        JsonObject out = (JsonObject) market_add(c);
        if (c.has("collection_id")) {
            JsonObject item = c.state.owned("market_items", c.lng("owner_id", 0), State.num(out, "market_item_id"));
            array(item, "albums_ids").add(c.lng("collection_id", 0));
        }
        return out;
    }

    /** market.add: stores a new good of a community the caller edits. */
    public Object market_add(Call c) {
        long owner = c.lng("owner_id", 0);
        mayEdit(c, owner);
        JsonObject item = new JsonObject();
        item.addProperty("id", nextId(c, owner));
        item.addProperty("owner_id", owner);
        item.addProperty("date", c.state.now());
        item.addProperty("availability", 0);
        item.add("albums_ids", new JsonArray());
        fill(c, item);
        c.state.list("market_items").add(item);
        JsonObject out = new JsonObject();
        out.addProperty("market_item_id", State.num(item, "id"));
        return out;
    }

    /** market.edit: new name, description, category, price and photos of a good. */
    public Object market_edit(Call c) {
        JsonObject item = item(c);
        mayEdit(c, State.num(item, "owner_id"));
        fill(c, item);
        return 1;
    }

    /** market.delete: removes a good and its comments. */
    public Object market_delete(Call c) {
        JsonObject item = item(c);
        mayEdit(c, State.num(item, "owner_id"));
        c.state.list("market_items").remove(item);
        for (JsonObject comment : comments(c, item)) {
            c.state.list("market_comments").remove(comment);
        }
        return 1;
    }

    /** market.addToAlbum: puts a good into albums; error 1404 when it is in one already. */
    public Object market_addToAlbum(Call c) {
        JsonObject item = item(c);
        long owner = State.num(item, "owner_id");
        mayEdit(c, owner);
        JsonArray ids = array(item, "albums_ids");
        for (String a : c.list("album_ids")) {
            JsonPrimitive id = new JsonPrimitive(album(c, owner, Long.parseLong(a)));
            if (ids.contains(id)) {
                throw new Call.ApiException(1404, "Item already added to album");
            }
            ids.add(id);
        }
        return 1;
    }

    /** market.removeFromAlbum: takes a good out of albums. */
    public Object market_removeFromAlbum(Call c) {
        JsonObject item = item(c);
        long owner = State.num(item, "owner_id");
        mayEdit(c, owner);
        for (String a : c.list("album_ids")) {
            array(item, "albums_ids").remove(new JsonPrimitive(album(c, owner, Long.parseLong(a))));
        }
        return 1;
    }

    /** market.addAlbum: a new market album with a title and a cover photo. */
    public Object market_addAlbum(Call c) {
        long owner = c.lng("owner_id", 0);
        mayEdit(c, owner);
        JsonObject a = new JsonObject();
        long max = 0;
        for (JsonObject other : c.state.where("market_albums", "owner_id", owner)) {
            max = Math.max(max, State.num(other, "id"));
        }
        a.addProperty("id", max + 1);
        a.addProperty("owner_id", owner);
        fillAlbum(c, a);
        c.state.list("market_albums").add(a);
        JsonObject out = new JsonObject();
        out.addProperty("market_album_id", State.num(a, "id"));
        return out;
    }

    /** market.editAlbum: new title (and cover) of a market album. */
    public Object market_editAlbum(Call c) {
        long owner = c.lng("owner_id", 0);
        mayEdit(c, owner);
        fillAlbum(c, c.state.owned("market_albums", owner, album(c, owner, c.reqLng("album_id"))));
        return 1;
    }

    /** market.deleteAlbum: removes a market album; its goods stay. */
    public Object market_deleteAlbum(Call c) {
        long owner = c.lng("owner_id", 0);
        mayEdit(c, owner);
        long id = album(c, owner, c.reqLng("album_id"));
        c.state.list("market_albums").remove(c.state.owned("market_albums", owner, id));
        for (JsonObject item : c.state.where("market_items", "owner_id", owner)) {
            array(item, "albums_ids").remove(new JsonPrimitive(id));
        }
        return 1;
    }

    /** execute.getMarketItem: the owner, the good, who liked it and its comments. */
    public Object execute_getMarketItem(Call c) {
        JsonObject item = item(c);
        long owner = State.num(item, "owner_id");
        JsonObject out = new JsonObject();
        JsonArray ownerJson = new JsonArray();
        if (owner < 0) {
            ownerJson.add(c.state.groupView(c.state.group(-owner), c.me));
        } else {
            ownerJson.add(c.state.userView(c.state.user(owner)));
        }
        out.add(owner < 0 ? "group" : "user", ownerJson);
        out.add(owner < 0 ? "user" : "group", null);
        JsonArray items = new JsonArray();
        items.add(itemView(c, item));
        JsonObject itemJson = new JsonObject();
        itemJson.addProperty("count", 1);
        itemJson.add("items", items);
        out.add("item", itemJson);
        JsonArray liked = new JsonArray();
        for (JsonElement id : array(item, "likes")) {
            JsonObject u = c.state.user(id.getAsLong());
            if (u != null) {
                liked.add(c.state.userView(u));
            }
        }
        JsonObject likedUsers = new JsonObject();
        likedUsers.addProperty("count", liked.size());
        likedUsers.add("items", liked);
        out.add("liked_users", likedUsers);
        c.params.put("extended", "1");
        out.add("comments", (JsonObject) market_getComments(c));
        return out;
    }

    /** market.getComments: the comments of a good, oldest first unless sort=desc; extended=1 adds the authors. */
    public Object market_getComments(Call c) {
        JsonObject item = item(c);
        List<JsonObject> comments = comments(c, item);
        JsonArray all = new JsonArray();
        List<Long> ids = new ArrayList<Long>();
        boolean desc = "desc".equals(c.str("sort", "asc"));
        for (int i = 0; i < comments.size(); i++) {
            JsonObject comment = comments.get(desc ? comments.size() - 1 - i : i);
            all.add(comment.deepCopy());
            ids.add(State.num(comment, "from_id"));
        }
        JsonObject out = GroupHandlers.page(c, all);
        if (c.flag("extended")) {
            ids.add(c.me);
            c.state.addOwners(out, ids, c.me);
        }
        return out;
    }

    /** market.createComment: stores a comment under a good; answers the new comment's id. */
    public Object market_createComment(Call c) {
        JsonObject item = item(c);
        if (!c.has("message") && !c.has("attachments") && !c.has("sticker_id")) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        }
        long owner = State.num(item, "owner_id");
        JsonObject comment = new JsonObject();
        comment.addProperty("id", c.state.nextId("market_comments"));
        comment.addProperty("owner_id", owner);
        comment.addProperty("item_id", State.num(item, "id"));
        long fromGroup = c.lng("from_group", 0);
        if (fromGroup != 0) {
            c.needLevel(Math.abs(fromGroup), 1);
        }
        comment.addProperty("from_id", fromGroup != 0 ? -Math.abs(fromGroup) : c.me);
        comment.addProperty("date", c.state.now());
        comment.addProperty("text", c.str("message", ""));
        if (c.has("reply_to_comment")) {
            JsonObject to = c.state.owned("market_comments", owner, c.lng("reply_to_comment", 0));
            if (to != null) {
                comment.addProperty("reply_to_comment", State.num(to, "id"));
                comment.addProperty("reply_to_user", State.num(to, "from_id"));
            }
        }
        c.state.list("market_comments").add(comment);
        return State.num(comment, "id");
    }

    /** market.editComment: new text of the caller's comment. */
    public Object market_editComment(Call c) {
        JsonObject comment = comment(c);
        if (State.num(comment, "from_id") != c.me) {
            throw new Call.ApiException(15, "Access denied");
        }
        comment.addProperty("text", c.str("message", ""));
        return 1;
    }

    /** market.deleteComment: removes a comment of the caller or of a community the caller moderates. */
    public Object market_deleteComment(Call c) {
        JsonObject comment = comment(c);
        long owner = State.num(comment, "owner_id");
        if (State.num(comment, "from_id") != c.me && owner != c.me) {
            c.needLevel(-owner, 1);
        }
        c.state.list("market_comments").remove(comment);
        return 1;
    }

    /** A good as the API shows it: likes as counters, the first photo as the thumbnail. */
    static JsonObject itemView(Call c, JsonObject item) {
        JsonObject v = item.deepCopy();
        JsonArray likes = array(item, "likes");
        JsonObject likesView = new JsonObject();
        likesView.addProperty("count", likes.size());
        likesView.addProperty("user_likes", likes.contains(new JsonPrimitive(c.me)) ? 1 : 0);
        v.add("likes", likesView);
        JsonArray photos = new JsonArray();
        for (JsonElement p : array(item, "photos")) {
            photos.add(photoView(c, p.getAsJsonObject()));
        }
        v.add("photos", photos);
        v.addProperty("thumb_photo", photos.size() > 0 ? State.text(photos.get(0).getAsJsonObject(), "photo_604") : c.state.host + "files/blank.png");
        // can_comment and can_repost are fixed at 1 here for every good and every caller, while
        // the real server sets them from the good's settings and the caller's rights.
        v.addProperty("can_comment", 1);
        v.addProperty("can_repost", 1);
        return v;
    }

    /**
     * A photo with its sizes' addresses also under "src", where the app reads them; a photo of the
     * data file that names no picture shows the server's blank one.
     */
    private static JsonObject photoView(Call c, JsonObject photo) {
        JsonObject v = photo.deepCopy();
        if (!v.has("sizes")) {
            String url = c.state.host + "files/blank.png";
            v.addProperty("photo_604", url);
            JsonArray sizes = new JsonArray();
            for (String type : new String[]{"s", "m", "x"}) {
                JsonObject s = new JsonObject();
                s.addProperty("type", type);
                s.addProperty("url", url);
                s.addProperty("width", 100);
                s.addProperty("height", 100);
                sizes.add(s);
            }
            v.add("sizes", sizes);
        }
        for (JsonElement e : v.getAsJsonArray("sizes")) {
            if (!e.getAsJsonObject().has("src")) {
                e.getAsJsonObject().addProperty("src", State.text(e.getAsJsonObject(), "url"));
            }
        }
        return v;
    }

    /** Takes name, description, category_id, price, main_photo_id and photo_ids into a good. */
    private static void fill(Call c, JsonObject item) {
        String name = c.req("name");
        if (name.length() < 4 || c.req("description").length() < 10) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: name or description is too short");
        }
        item.addProperty("title", name);
        item.addProperty("description", c.req("description"));
        JsonObject category = c.state.find("market_categories", "id", c.reqLng("category_id"));
        if (category == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: category_id is invalid");
        }
        item.add("category", category.deepCopy());
        double price;
        try {
            price = Double.parseDouble(c.req("price"));
        } catch (NumberFormatException e) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: price is invalid");
        }
        long owner = State.num(item, "owner_id");
        JsonObject settings = owner < 0 && c.state.group(-owner).has("market") ? c.state.group(-owner).getAsJsonObject("market") : new JsonObject();
        JsonObject priceJson = new JsonObject();
        priceJson.addProperty("amount", String.valueOf(Math.round(price * 100)));
        priceJson.add("currency", settings.has("currency") ? settings.get("currency").deepCopy() : new JsonObject());
        priceJson.addProperty("text", String.format(Locale.ROOT, "%s %s", price == Math.floor(price) ? String.valueOf((long) price) : String.valueOf(price),
                settings.has("currency_text") ? State.text(settings, "currency_text") : "").trim());
        item.add("price", priceJson);
        JsonArray photos = new JsonArray();
        List<String> ids = new ArrayList<String>();
        ids.add(c.req("main_photo_id"));
        ids.addAll(c.list("photo_ids"));
        for (String id : ids) {
            JsonObject photo = photo(c, item, owner, Long.parseLong(id));
            if (photo == null) {
                throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: photo " + id + " is invalid");
            }
            photos.add(photo.deepCopy());
        }
        item.add("photos", photos);
    }

    /** Title and cover (photo_id) of a market album. */
    private static void fillAlbum(Call c, JsonObject album) {
        album.addProperty("title", c.req("title"));
        album.addProperty("updated_time", c.state.now());
        if (c.has("photo_id")) {
            JsonObject photo = photo(c, album, State.num(album, "owner_id"), c.lng("photo_id", 0));
            if (photo == null) {
                throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: photo_id is invalid");
            }
            album.add("photo", photo.deepCopy());
        }
    }

    /** A photo of the owner by id: an uploaded one, or one the good or album shows already. */
    private static JsonObject photo(Call c, JsonObject holder, long owner, long id) {
        JsonObject photo = c.state.owned("photos", owner, id);
        if (photo != null) {
            return photo;
        }
        JsonArray own = holder.has("photos") ? array(holder, "photos") : new JsonArray();
        if (holder.has("photo") && holder.get("photo").isJsonObject()) {
            own.add(holder.get("photo"));
        }
        for (JsonElement e : own) {
            if (State.num(e.getAsJsonObject(), "id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject ownerOf(Call c, long owner) {
        JsonObject o = c.state.owner(owner);
        if (o == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: owner_id is invalid");
        }
        return o;
    }

    /** Error 15 unless the owner is the caller or a community the caller edits. */
    private static void mayEdit(Call c, long owner) {
        ownerOf(c, owner);
        if (owner < 0) {
            c.needLevel(-owner, 2);
        } else if (owner != c.me) {
            throw new Call.ApiException(15, "Access denied");
        }
    }

    private static JsonObject item(Call c) {
        JsonObject item = c.state.owned("market_items", c.lng("owner_id", c.me), c.reqLng("item_id"));
        if (item == null) {
            throw new Call.ApiException(1403, "Item not found");
        }
        return item;
    }

    private static long album(Call c, long owner, long id) {
        if (c.state.owned("market_albums", owner, id) == null) {
            throw new Call.ApiException(1402, "Album not found");
        }
        return id;
    }

    private static JsonObject comment(Call c) {
        JsonObject comment = c.state.owned("market_comments", c.lng("owner_id", c.me), c.reqLng("comment_id"));
        if (comment == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: comment_id is invalid");
        }
        return comment;
    }

    private static List<JsonObject> comments(Call c, JsonObject item) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject comment : c.state.where("market_comments", "owner_id", State.num(item, "owner_id"))) {
            if (State.num(comment, "item_id") == State.num(item, "id")) {
                out.add(comment);
            }
        }
        return out;
    }

    private static long nextId(Call c, long owner) {
        long max = 0;
        for (JsonObject item : c.state.where("market_items", "owner_id", owner)) {
            max = Math.max(max, State.num(item, "id"));
        }
        return max + 1;
    }

    private static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }
}
