/* Stand-in for the social network's API server (not a rebuild of it): the groups.* and users.*
 * methods and the password sign-in, answered from the data file's "groups", "users" and
 * "accounts". */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/**
 * Handler methods are named after the API method with its first dot as "_": groups_get answers
 * groups.get.
 */
public class GroupHandlers {

    /** users.get: the users named by user_ids, or the caller. */
    public Object users_get(Call c) {
        JsonArray out = new JsonArray();
        if (!c.has("user_ids") && !c.has("user_id")) {
            out.add(c.state.userView(c.state.user(c.me)));
            return out;
        }
        for (String key : c.list(c.has("user_ids") ? "user_ids" : "user_id")) {
            JsonObject u = c.state.userByKey(key);
            if (u == null) {
                throw new Call.ApiException(113, "Invalid user id");
            }
            out.add(c.state.userView(u));
        }
        return out;
    }

    /** groups.get: the user's communities; filter admin/editor/moder keeps those managed at that level. */
    public Object groups_get(Call c) {
        long userId = c.lng("user_id", c.me);
        int minLevel = 0;
        for (String f : c.list("filter")) {
            int level = f.equals("admin") ? 3 : f.equals("editor") ? 2 : f.equals("moder") ? 1 : 0;
            if (level > 0 && (minLevel == 0 || level < minLevel)) {
                minLevel = level;
            }
        }
        JsonArray items = new JsonArray();
        for (JsonElement e : c.state.list("groups")) {
            long id = State.num(e.getAsJsonObject(), "id");
            int level = c.state.adminLevel(id, userId);
            boolean in = minLevel > 0 ? level >= minLevel : level > 0 || c.state.isMember(id, userId);
            if (in) {
                items.add(c.flag("extended") ? c.state.groupView(e.getAsJsonObject(), c.me) : new JsonPrimitive(id));
            }
        }
        return page(c, items);
    }

    /** groups.getById: the communities named by group_ids or group_id. */
    public Object groups_getById(Call c) {
        JsonArray out = new JsonArray();
        String param = c.has("group_ids") ? "group_ids" : "group_id";
        c.req(param);
        for (String key : c.list(param)) {
            JsonObject g = c.state.groupByKey(key);
            if (g == null) {
                throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: group_ids is invalid");
            }
            out.add(c.state.groupView(g, c.me));
        }
        return out;
    }

    /** groups.getMembers: member ids, or users when fields are asked; filter=managers gives roles. */
    public Object groups_getMembers(Call c) {
        JsonObject g = c.state.groupByKey(c.req("group_id"));
        if (g == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: group_id is invalid");
        }
        long gid = State.num(g, "id");
        boolean managers = "managers".equals(c.str("filter", ""));
        if (managers && c.state.adminLevel(gid, c.me) == 0) {
            throw new Call.ApiException(15, "Access denied: no access to this community");
        }
        JsonArray items = new JsonArray();
        JsonArray members = g.has("members") ? g.getAsJsonArray("members") : new JsonArray();
        String[] roles = {"", "moderator", "editor", "administrator"};
        for (JsonElement m : members) {
            long uid = m.getAsLong();
            int level = c.state.adminLevel(gid, uid);
            if (managers && level == 0) {
                continue;
            }
            JsonObject u = c.state.user(uid);
            if (!c.has("fields") && !managers || u == null) {
                items.add(uid);
                continue;
            }
            JsonObject v = c.state.userView(u);
            if (managers) {
                v.addProperty("role", roles[Math.min(level, 3)]);
            }
            items.add(v);
        }
        return page(c, items);
    }

    /** groups.create: a new community managed by the caller. */
    public Object groups_create(Call c) {
        JsonObject g = new JsonObject();
        g.addProperty("id", c.state.nextId("groups"));
        g.addProperty("name", c.req("title"));
        g.addProperty("screen_name", "club" + State.num(g, "id"));
        g.addProperty("description", c.str("description", ""));
        String type = c.str("type", "group");
        g.addProperty("type", type.equals("public") ? "page" : type);
        g.addProperty("is_closed", 0);
        JsonArray members = new JsonArray();
        members.add(c.me);
        g.add("members", members);
        JsonObject managers = new JsonObject();
        managers.addProperty(String.valueOf(c.me), 3);
        g.add("managers", managers);
        c.state.list("groups").add(g);
        return c.state.groupView(g, c.me);
    }

    /**
     * groups.join / groups.leave change the member list; with another user's user_id (an invite
     * answered from the events feed) a manager lets in or turns away that user's join request.
     */
    public Object groups_join(Call c) {
        if (c.lng("user_id", c.me) != c.me) {
            return new ManagementHandlers().groups_approveRequest(c);
        }
        long gid = c.groupId();
        JsonArray members = members(c, gid);
        if (!members.contains(new JsonPrimitive(c.me))) {
            members.add(c.me);
        }
        return 1;
    }

    public Object groups_leave(Call c) {
        if (c.lng("user_id", c.me) != c.me) {
            return new ManagementHandlers().groups_removeUser(c);
        }
        long gid = c.groupId();
        members(c, gid).remove(new JsonPrimitive(c.me));
        return 1;
    }

    /** groups.markNotificationsAsViewed: the community's events up to view_time (now when absent) count as viewed. */
    public Object groups_markNotificationsAsViewed(Call c) {
        long gid = c.groupId();
        c.needLevel(gid, 1);
        c.state.group(gid).addProperty("notifications_viewed", c.lng("view_time", c.state.now()));
        return 1;
    }

    /** groups.enableOnline / disableOnline set the community's online status (an administrator's call). */
    public Object groups_enableOnline(Call c) {
        return setOnline(c, "online");
    }

    public Object groups_disableOnline(Call c) {
        return setOnline(c, "none");
    }

    /** groups.registerDevice / unregisterDevice keep the push token of the device per community. */
    public Object groups_registerDevice(Call c) {
        JsonObject d = new JsonObject();
        d.addProperty("user_id", c.me);
        d.addProperty("group_ids", c.str("group_ids", c.str("group_id", "")));
        d.addProperty("token", c.str("token", ""));
        d.addProperty("device_id", c.str("device_id", ""));
        c.state.list("devices").add(d);
        return 1;
    }

    public Object groups_unregisterDevice(Call c) {
        JsonArray devices = c.state.list("devices");
        for (int i = devices.size() - 1; i >= 0; i--) {
            JsonObject d = devices.get(i).getAsJsonObject();
            if (State.num(d, "user_id") == c.me && State.text(d, "device_id").equals(c.str("device_id", ""))) {
                devices.remove(i);
            }
        }
        return 1;
    }

    private Object setOnline(Call c, String status) {
        long gid = c.groupId();
        c.req("group_id");
        c.needLevel(gid, 3);
        c.state.group(gid).addProperty("online_status", status);
        return 1;
    }

    private static JsonArray members(Call c, long gid) {
        c.req("group_id");
        JsonObject g = c.state.group(gid);
        if (!g.has("members")) {
            g.add("members", new JsonArray());
        }
        return g.getAsJsonArray("members");
    }

    /** {"count":N,"items":[...]} with offset and count applied. */
    static JsonObject page(Call c, JsonArray all) {
        int offset = c.num("offset", 0);
        // The count defaults to 100 for every method paged here, unlike the API's
        // groups.getMembers, which defaults to 1000.
        int count = c.num("count", 100);
        JsonArray items = new JsonArray();
        for (int i = offset; i < all.size() && items.size() < count; i++) {
            items.add(all.get(i));
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", all.size());
        out.add("items", items);
        return out;
    }

    /**
     * The password sign-in (grant_type=password): an access token and user id for an account whose
     * login and password match, else the sign-in error object.
     */
    static JsonObject token(State state, Map<String, String> params) {
        JsonObject out = new JsonObject();
        synchronized (state) {
            for (JsonElement e : state.list("accounts")) {
                JsonObject a = e.getAsJsonObject();
                if (State.text(a, "login").equals(params.get("username")) && State.text(a, "password").equals(params.get("password"))) {
                    out.addProperty("access_token", State.text(a, "access_token"));
                    out.addProperty("expires_in", 0);
                    out.addProperty("user_id", State.num(a, "user_id"));
                    return out;
                }
            }
        }
        out.addProperty("error", "invalid_client");
        out.addProperty("error_description", "Username or password is incorrect");
        return out;
    }
}
