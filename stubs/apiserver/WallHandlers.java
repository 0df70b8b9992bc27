/* Stand-in for the social network's API server (not a rebuild of it): the wall.* methods,
 * answered from and written to the data file's "posts" and "comments". */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts are {"id","owner_id","from_id","date","text",...}; comments add "post_id".
 */
public class WallHandlers {

    /** wall.get: the owner's posts, newest first; extended=1 adds profiles and groups. */
    public Object wall_get(Call c) {
        long owner = owner(c);
        List<JsonObject> posts = c.state.where("posts", "owner_id", owner);
        JsonArray all = new JsonArray();
        for (int i = posts.size() - 1; i >= 0; i--) {
            JsonObject p = posts.get(i);
            String filter = c.str("filter", "all");
            // Only the values "owner" and "others" narrow the list in this stub, so any other
            // filter, and the default "all", also returns suggested and postponed posts, unlike
            // the public API, where these come back only with filter=suggests or filter=postponed.
            if (filter.equals("owner") && State.num(p, "from_id") != owner || filter.equals("others") && State.num(p, "from_id") == owner) {
                continue;
            }
            all.add(postView(c, p));
        }
        return extend(c, GroupHandlers.page(c, all));
    }

    /** wall.getById: posts named "owner_post,owner_post". */
    public Object wall_getById(Call c) {
        JsonArray items = new JsonArray();
        for (String key : c.list("posts")) {
            String[] parts = key.split("_");
            JsonObject p = parts.length == 2 ? c.state.owned("posts", Long.parseLong(parts[0]), Long.parseLong(parts[1])) : null;
            if (p != null) {
                items.add(postView(c, p));
            }
        }
        if (!c.flag("extended")) {
            return items;
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        return extend(c, out);
    }

    /** wall.search: the owner's published posts whose text contains query, newest first. */
    public Object wall_search(Call c) {
        return search(c, owner(c));
    }

    /** newsfeed.search: the published posts of every wall whose text contains q, newest first. */
    public Object newsfeed_search(Call c) {
        return search(c, 0);
    }

    private static JsonObject search(Call c, long owner) {
        List<JsonObject> posts = c.state.search("posts", c.str("query", c.str("q", "")), "text");
        JsonArray all = new JsonArray();
        for (int i = posts.size() - 1; i >= 0; i--) {
            JsonObject p = posts.get(i);
            if ((owner == 0 || State.num(p, "owner_id") == owner) && !State.text(p, "post_type").matches("suggest|postpone")) {
                all.add(postView(c, p));
            }
        }
        return extend(c, GroupHandlers.page(c, all));
    }

    /**
     * wall.post: stores a post that the next wall.get returns; a publish_date after 0 postpones it. With
     * post_id it publishes the owner's suggested (or postponed) post instead.
     */
    public Object wall_post(Call c) {
        long owner = c.lng("owner_id", c.me);
        if (c.has("post_id")) {
            return publish(c, post(c, owner, c.reqLng("post_id")));
        }
        if (!c.has("message") && !c.has("attachments")) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        }
        if (owner < 0 && c.state.group(-owner) == null || owner > 0 && c.state.user(owner) == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: owner_id is invalid");
        }
        boolean fromGroup = owner < 0 && c.flag("from_group");
        if (fromGroup) {
            c.needLevel(-owner, 2);
        } else if (owner > 0 && owner != c.me) {
            throw new Call.ApiException(15, "Access denied");
        }
        JsonObject p = new JsonObject();
        p.addProperty("id", c.state.nextId("posts"));
        p.addProperty("owner_id", owner);
        p.addProperty("from_id", fromGroup ? owner : c.me);
        if (fromGroup && c.flag("signed")) {
            p.addProperty("signer_id", c.me);
        }
        p.addProperty("date", c.lng("publish_date", 0) > 0 ? c.lng("publish_date", 0) : c.state.now());
        p.addProperty("text", c.str("message", ""));
        if (c.lng("publish_date", 0) > 0) {
            p.addProperty("post_type", "postpone");
        }
        if (c.has("attachments")) {
            p.add("attachments", attachments(c));
        }
        geo(c, p);
        c.state.list("posts").add(p);
        JsonObject out = new JsonObject();
        out.addProperty("post_id", State.num(p, "id"));
        return out;
    }

    /** A suggested or postponed post of a community the caller edits, published (or postponed) with the new text. */
    private static JsonObject publish(Call c, JsonObject p) {
        String type = State.text(p, "post_type");
        if (!type.equals("suggest") && !type.equals("postpone")) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: post_id is invalid");
        }
        long owner = State.num(p, "owner_id");
        if (owner < 0) {
            c.needLevel(-owner, 2);
        } else if (owner != c.me) {
            throw new Call.ApiException(15, "Access denied");
        }
        if (c.has("message")) {
            p.addProperty("text", c.str("message", ""));
        }
        if (c.has("attachments")) {
            p.add("attachments", attachments(c));
        }
        geo(c, p);
        long date = c.lng("publish_date", 0);
        p.addProperty("date", date > 0 ? date : c.state.now());
        if (date > 0) {
            p.addProperty("post_type", "postpone");
        } else {
            p.remove("post_type");
        }
        JsonObject out = new JsonObject();
        out.addProperty("post_id", State.num(p, "id"));
        return out;
    }

    /** wall.edit: new text (and attachments) for a post the caller may edit: its author's, or the community's by its editors. */
    public Object wall_edit(Call c) {
        JsonObject p = post(c, c.lng("owner_id", c.me), c.reqLng("post_id"));
        if (!c.state.mayEditPost(p, c.me)) {
            throw new Call.ApiException(15, "Access denied");
        }
        p.addProperty("text", c.str("message", ""));
        if (c.has("attachments")) {
            p.add("attachments", attachments(c));
        }
        geo(c, p);
        return 1;
    }

    /** wall.delete: removes a post of the caller, of the caller's wall or of a community the caller edits. */
    public Object wall_delete(Call c) {
        JsonObject p = post(c, c.lng("owner_id", c.me), c.reqLng("post_id"));
        mayChange(c, p);
        c.state.list("posts").remove(p);
        for (JsonObject comment : comments(c, State.num(p, "owner_id"), State.num(p, "id"))) {
            c.state.list("comments").remove(comment);
        }
        return 1;
    }

    /** wall.getComments: the comments of a post, oldest first unless sort=desc. */
    public Object wall_getComments(Call c) {
        long owner = c.lng("owner_id", c.me);
        JsonObject p = post(c, owner, c.reqLng("post_id"));
        JsonArray all = new JsonArray();
        for (JsonObject comment : comments(c, owner, State.num(p, "id"))) {
            JsonObject v = comment.deepCopy();
            v.add("likes", WallBoardHandlers.likesView(comment, c.me));
            v.addProperty("can_edit", mayEdit(c, comment) ? 1 : 0);
            all.add(v);
        }
        if ("desc".equals(c.str("sort", "asc"))) {
            JsonArray reversed = new JsonArray();
            for (int i = all.size() - 1; i >= 0; i--) {
                reversed.add(all.get(i));
            }
            all = reversed;
        }
        JsonObject out = GroupHandlers.page(c, all);
        out.addProperty("current_level_count", all.size());
        // The stub always reports can_post as 1, while the public API sets it from whether the
        // caller may comment on the post.
        out.addProperty("can_post", 1);
        return extend(c, out);
    }

    /** wall.createComment: stores a comment under a post. */
    public Object wall_createComment(Call c) {
        long owner = c.lng("owner_id", c.me);
        JsonObject p = post(c, owner, c.reqLng("post_id"));
        // A sticker_id alone lets the comment through this check, but the stub stores no sticker,
        // so the comment is saved with an empty text, unlike the public API, which attaches the
        // sticker to the comment.
        if (!c.has("message") && !c.has("attachments") && !c.has("sticker_id")) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", c.state.nextId("comments"));
        comment.addProperty("owner_id", owner);
        comment.addProperty("post_id", State.num(p, "id"));
        long fromGroup = c.lng("from_group", 0);
        if (fromGroup != 0) {
            c.needLevel(Math.abs(fromGroup), 1);
        }
        comment.addProperty("from_id", fromGroup != 0 ? -Math.abs(fromGroup) : c.me);
        comment.addProperty("date", c.state.now());
        comment.addProperty("text", c.str("message", ""));
        if (c.has("reply_to_comment")) {
            JsonObject to = c.state.owned("comments", owner, c.lng("reply_to_comment", 0));
            if (to != null) {
                comment.addProperty("reply_to_comment", State.num(to, "id"));
                comment.addProperty("reply_to_user", State.num(to, "from_id"));
            }
        }
        // The stub does not store the attachments parameter on a new comment, though the public
        // API attaches it; a comment gets attachments here only through wall.editComment.
        c.state.list("comments").add(comment);
        JsonObject out = new JsonObject();
        out.addProperty("comment_id", State.num(comment, "id"));
        return out;
    }

    /** wall.editComment: new text (and attachments) for a comment of the caller or of a community the caller runs. */
    public Object wall_editComment(Call c) {
        JsonObject comment = c.state.owned("comments", c.lng("owner_id", c.me), c.reqLng("comment_id"));
        if (comment == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: comment_id is invalid");
        }
        if (!mayEdit(c, comment)) {
            throw new Call.ApiException(15, "Access denied");
        }
        comment.addProperty("text", c.str("message", ""));
        if (c.has("attachments")) {
            comment.add("attachments", attachments(c));
        }
        return 1;
    }

    /** wall.deleteComment: removes a comment of the caller or of a community the caller moderates. */
    public Object wall_deleteComment(Call c) {
        long owner = c.lng("owner_id", c.me);
        JsonObject comment = c.state.owned("comments", owner, c.reqLng("comment_id"));
        if (comment == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: comment_id is invalid");
        }
        if (State.num(comment, "from_id") != c.me && owner != c.me) {
            c.needLevel(-owner, 1);
        }
        c.state.list("comments").remove(comment);
        return 1;
    }

    static long owner(Call c) {
        if (c.has("domain")) {
            JsonObject u = c.state.userByKey(c.str("domain", ""));
            JsonObject g = u == null ? c.state.groupByKey(c.str("domain", "")) : null;
            if (u == null && g == null) {
                throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: domain is invalid");
            }
            return u != null ? State.num(u, "id") : -State.num(g, "id");
        }
        long owner = c.lng("owner_id", c.me);
        if (c.state.owner(owner) == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: owner_id is invalid");
        }
        return owner;
    }

    private static JsonObject post(Call c, long owner, long id) {
        JsonObject p = c.state.owned("posts", owner, id);
        if (p == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: post_id is invalid");
        }
        return p;
    }

    /** A comment may be edited by its author, and one a community wrote by the community's managers. */
    private static boolean mayEdit(Call c, JsonObject comment) {
        long from = State.num(comment, "from_id");
        return from == c.me || from < 0 && c.state.adminLevel(-from, c.me) >= 1;
    }

    /** A post as the API answers it, its polls with their counts and the caller's answer, its goods in full. */
    static JsonObject postView(Call c, JsonObject p) {
        JsonObject v = c.state.postView(p, c.me);
        if (v.has("attachments")) {
            for (JsonElement e : v.getAsJsonArray("attachments")) {
                JsonObject a = e.getAsJsonObject();
                if ("poll".equals(State.text(a, "type"))) {
                    JsonObject poll = a.getAsJsonObject("poll");
                    JsonObject made = c.state.owned("polls", State.num(poll, "owner_id"), State.num(poll, "id"));
                    a.add("poll", WallBoardHandlers.pollView(made != null ? made : poll, c.me));
                } else if ("market".equals(State.text(a, "type"))) {
                    JsonObject good = a.getAsJsonObject("market");
                    JsonObject made = c.state.owned("market_items", State.num(good, "owner_id"), State.num(good, "id"));
                    if (made != null) {
                        a.add("market", MarketHandlers.itemView(c, made));
                    }
                }
            }
        }
        return v;
    }

    private static void mayChange(Call c, JsonObject p) {
        long owner = State.num(p, "owner_id");
        if (State.num(p, "from_id") != c.me && owner != c.me && (owner > 0 || c.state.adminLevel(-owner, c.me) < 2)) {
            throw new Call.ApiException(15, "Access denied");
        }
    }

    private static List<JsonObject> comments(Call c, long owner, long postId) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject comment : c.state.where("comments", "owner_id", owner)) {
            if (State.num(comment, "post_id") == postId) {
                out.add(comment);
            }
        }
        return out;
    }

    /** With lat and long, the post's "geo": the point, with the data file's place that lies there (within about 50 m). */
    static void geo(Call c, JsonObject p) {
        if (!c.has("lat") || !c.has("long")) {
            return;
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(c.str("lat", ""));
            lon = Double.parseDouble(c.str("long", ""));
        } catch (NumberFormatException e) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: lat or long is invalid");
        }
        JsonObject geo = new JsonObject();
        geo.addProperty("type", "point");
        geo.addProperty("coordinates", lat + " " + lon);
        for (JsonElement e : c.state.list("places")) {
            JsonObject place = e.getAsJsonObject();
            if (Math.abs(place.get("latitude").getAsDouble() - lat) < 0.0005 && Math.abs(place.get("longitude").getAsDouble() - lon) < 0.0005) {
                geo.add("place", place.deepCopy());
                geo.getAsJsonObject("place").remove("checkins");
            }
        }
        p.add("geo", geo);
    }

    /** "type123_456" attachment names as {"type":..,type:{owner_id,id}} objects. */
    static JsonArray attachments(Call c) {
        JsonArray out = new JsonArray();
        for (String a : c.list("attachments")) {
            int i = 0;
            while (i < a.length() && Character.isLetter(a.charAt(i))) {
                i++;
            }
            String[] ids = a.substring(i).split("_");
            JsonObject item = new JsonObject();
            String type = a.substring(0, i);
            JsonObject body = new JsonObject();
            if (ids.length >= 2) {
                body.addProperty("owner_id", Long.parseLong(ids[0]));
                body.addProperty("id", Long.parseLong(ids[1]));
            } else {
                body.addProperty("url", a);
                type = "link";
            }
            item.addProperty("type", type);
            item.add(type, body);
            out.add(item);
        }
        return out;
    }

    /** With extended=1, adds "profiles" and "groups" for the owners of the items. */
    static JsonObject extend(Call c, JsonObject out) {
        if (c.flag("extended")) {
            List<Long> ids = new ArrayList<Long>();
            for (JsonElement e : out.getAsJsonArray("items")) {
                if (e.isJsonObject()) {
                    ids.add(State.num(e.getAsJsonObject(), "from_id"));
                    ids.add(State.num(e.getAsJsonObject(), "owner_id"));
                }
            }
            ids.add(c.me);
            c.state.addOwners(out, ids, c.me);
        }
        return out;
    }
}
