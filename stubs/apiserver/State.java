/* Stand-in for the social network's API server (not a rebuild of it): the in-memory state loaded
 * from the JSON data file, with the lookups and object shapes the handlers answer in. */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The data file as one JSON object of named lists (users, groups, posts, comments, messages, ...),
 * plus what the server adds while it runs: long-poll events and uploaded files.
 */
public class State {

    /** Peer ids of group chats start here, as in the API. */
    public static final long CHAT_BASE = 2000000000L;

    final JsonObject root;
    /** Base of the server's own URLs, e.g. "http://127.0.0.1:PORT/". */
    final String host;
    /** Long-poll events: each is {"owner":mailbox,"update":[...]}; ts is an index into it plus one. */
    final List<JsonObject> events = new ArrayList<JsonObject>();
    /** Uploaded files by id: {"kind","owner","name","size"} and their bytes. */
    final Map<Long, JsonObject> uploads = new HashMap<Long, JsonObject>();
    final Map<Long, byte[]> files = new HashMap<Long, byte[]>();
    /** Captcha ids handed out and not yet answered. */
    final Set<String> captchas = new LinkedHashSet<String>();
    long nextCaptcha = 1001;

    State(File dataFile, String host) throws Exception {
        Reader in = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8);
        try {
            root = JsonParser.parseReader(in).getAsJsonObject();
        } finally {
            in.close();
        }
        this.host = host;
    }

    /** The named list of the data file, created empty when the file has none. */
    public JsonArray list(String name) {
        if (!root.has(name) || !root.get(name).isJsonArray()) {
            root.add(name, new JsonArray());
        }
        return root.getAsJsonArray(name);
    }

    public static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    public static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** Items of a list whose key equals the value. */
    public List<JsonObject> where(String list, String key, long value) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : list(list)) {
            if (num(e.getAsJsonObject(), key) == value) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** Items of a list whose texts under the keys, joined by spaces, contain q in any case (a search's hits). */
    public List<JsonObject> search(String list, String q, String... keys) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : list(list)) {
            String texts = "";
            for (String key : keys) {
                texts += " " + text(e.getAsJsonObject(), key);
            }
            if (texts.substring(1).toLowerCase().contains(q.toLowerCase())) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    public JsonObject find(String list, String key, long value) {
        List<JsonObject> found = where(list, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** An item of a list by owner_id and id, e.g. a post or a photo. */
    public JsonObject owned(String list, long ownerId, long id) {
        for (JsonObject o : where(list, "owner_id", ownerId)) {
            if (num(o, "id") == id) {
                return o;
            }
        }
        return null;
    }

    /** One more than the highest id of the list. */
    public long nextId(String list) {
        long max = 0;
        for (JsonElement e : list(list)) {
            max = Math.max(max, num(e.getAsJsonObject(), "id"));
        }
        return max + 1;
    }

    public long now() {
        return System.currentTimeMillis() / 1000;
    }

    public JsonObject user(long id) {
        return find("users", "id", id);
    }

    public JsonObject group(long id) {
        return find("groups", "id", id);
    }

    /** A user by id or screen name, null when unknown. */
    public JsonObject userByKey(String key) {
        for (JsonElement e : list("users")) {
            JsonObject u = e.getAsJsonObject();
            if (key.equals(String.valueOf(num(u, "id"))) || key.equals("id" + num(u, "id")) || key.equals(text(u, "screen_name"))) {
                return u;
            }
        }
        return null;
    }

    /** A community by id, "club"+id or screen name, null when unknown. */
    public JsonObject groupByKey(String key) {
        if (key.startsWith("-")) {
            key = key.substring(1);
        }
        for (JsonElement e : list("groups")) {
            JsonObject g = e.getAsJsonObject();
            long id = num(g, "id");
            if (key.equals(String.valueOf(id)) || key.equals("club" + id) || key.equals("public" + id) || key.equals(text(g, "screen_name"))) {
                return g;
            }
        }
        return null;
    }

    /** The user an access token belongs to, or 0. */
    public long userForToken(String token) {
        for (JsonElement e : list("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (text(a, "access_token").equals(token)) {
                return num(a, "user_id");
            }
        }
        return 0;
    }

    /** 0 none, 1 moderator, 2 editor, 3 administrator, as the data file's "managers" map says. */
    public int adminLevel(long groupId, long userId) {
        JsonObject g = group(groupId);
        if (g == null || !g.has("managers")) {
            return 0;
        }
        JsonElement level = g.getAsJsonObject("managers").get(String.valueOf(userId));
        return level == null ? 0 : level.getAsInt();
    }

    public boolean isMember(long groupId, long userId) {
        JsonObject g = group(groupId);
        return g != null && g.has("members") && g.getAsJsonArray("members").contains(new JsonPrimitive(userId));
    }

    /** A user as the API shows it. */
    public JsonObject userView(JsonObject u) {
        JsonObject v = u.deepCopy();
        // Users without photos get this server's single blank image for every size, where the API
        // answers with its own placeholder pictures; "online" likewise stays 0 unless the data
        // file sets it.
        for (String size : new String[]{"photo_50", "photo_100", "photo_200", "photo_200_orig", "photo_max_orig"}) {
            if (!v.has(size)) {
                v.addProperty(size, host + "files/blank.png");
            }
        }
        if (!v.has("online")) {
            v.addProperty("online", 0);
        }
        return v;
    }

    /** A community as the API shows it to the user: the member list and managers become flags. */
    public JsonObject groupView(JsonObject g, long me) {
        JsonObject v = g.deepCopy();
        long id = num(g, "id");
        int level = adminLevel(id, me);
        JsonArray members = g.has("members") ? g.getAsJsonArray("members") : new JsonArray();
        v.remove("members");
        v.remove("managers");
        v.remove("online_status");
        v.addProperty("is_admin", level > 0 ? 1 : 0);
        if (level > 0) {
            v.addProperty("admin_level", level);
        }
        v.addProperty("can_upload_video", level >= 2 ? 1 : 0);
        v.addProperty("is_member", isMember(id, me) ? 1 : 0);
        v.addProperty("members_count", members.size());
        if (!v.has("type")) {
            v.addProperty("type", "group");
        }
        for (String size : new String[]{"photo_50", "photo_100", "photo_200"}) {
            if (!v.has(size)) {
                v.addProperty(size, host + "files/blank.png");
            }
        }
        return v;
    }

    /** A user (id > 0) or community (id < 0) by owner id, or null. */
    public JsonObject owner(long ownerId) {
        return ownerId > 0 ? user(ownerId) : group(-ownerId);
    }

    /** Adds "profiles" and "groups" for the owner ids (users > 0, communities < 0). */
    public void addOwners(JsonObject target, Collection<Long> ownerIds, long me) {
        JsonArray profiles = new JsonArray();
        JsonArray groups = new JsonArray();
        for (Long id : new LinkedHashSet<Long>(ownerIds)) {
            JsonObject o = owner(id);
            if (o != null && id > 0) {
                profiles.add(userView(o));
            } else if (o != null) {
                groups.add(groupView(o, me));
            }
        }
        target.add("profiles", profiles);
        target.add("groups", groups);
    }

    /** A wall post with the counters the API adds. */
    public JsonObject postView(JsonObject p, long me) {
        JsonObject v = p.deepCopy();
        long owner = num(p, "owner_id");
        int comments = 0;
        for (JsonObject c : where("comments", "owner_id", owner)) {
            if (num(c, "post_id") == num(p, "id")) {
                comments++;
            }
        }
        JsonArray likes = p.has("likes") && p.get("likes").isJsonArray() ? p.getAsJsonArray("likes") : new JsonArray();
        JsonObject likesView = new JsonObject();
        likesView.addProperty("count", likes.size());
        likesView.addProperty("user_likes", likes.contains(new JsonPrimitive(me)) ? 1 : 0);
        likesView.addProperty("can_like", 1);
        likesView.addProperty("can_publish", 1);
        v.add("likes", likesView);
        JsonObject commentsView = new JsonObject();
        commentsView.addProperty("count", comments);
        commentsView.addProperty("can_post", 1);
        v.add("comments", commentsView);
        JsonObject reposts = new JsonObject();
        // Reposts are always reported as 0, and user_reposted as 0, whatever the data file holds,
        // unlike the API, which counts the post's real reposts.
        reposts.addProperty("count", 0);
        reposts.addProperty("user_reposted", 0);
        v.add("reposts", reposts);
        if (!v.has("post_type")) {
            v.addProperty("post_type", "post");
        }
        boolean mine = num(p, "from_id") == me || owner == me || (owner < 0 && adminLevel(-owner, me) >= 2);
        v.addProperty("can_edit", mayEditPost(p, me) ? 1 : 0);
        v.addProperty("can_delete", mine ? 1 : 0);
        return v;
    }

    /** A post may be edited by its author, and one the community wrote by the community's editors. */
    public boolean mayEditPost(JsonObject p, long me) {
        long from = num(p, "from_id");
        return from == me || from < 0 && from == num(p, "owner_id") && adminLevel(-from, me) >= 2;
    }

    /** Adds a long-poll event for a mailbox (a user id, or minus a community id) and wakes waiters. */
    public synchronized void event(long mailbox, JsonArray update) {
        JsonObject e = new JsonObject();
        e.addProperty("owner", mailbox);
        e.add("update", update);
        events.add(e);
        notifyAll();
    }

    /** The ts that the next event will carry. */
    public synchronized long ts() {
        return events.size() + 1;
    }
}
