/* Stand-in for the social network's API server (not a rebuild of it): community management
 * (members, join requests, managers, black list, settings, links, push settings), people search and
 * friends, message search, answered from the data file's "groups" (their "members", "requests", "managers",
 * "banned", "links", "sections") and "users" (their "friends"). */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Handler methods are named after the API method with its first dot as "_".
 */
public class ManagementHandlers {

    /** Section keys of groups.edit, with the value a community has when the data file sets none. */
    private static final String[] SECTIONS = {"wall", "photos", "video", "audio", "docs", "topics", "wiki",
            "links", "events", "places", "contacts"};
    private static final String[] ROLES = {"", "moderator", "editor", "administrator"};

    /**
     * execute.getGroupMembers: {"members","friends","unsure","requests","admins","group":[..]}; the
     * requests only for a manager.
     */
    public Object execute_getGroupMembers(Call c) {
        JsonObject g = group(c);
        long gid = State.num(g, "id");
        JsonArray members = new JsonArray();
        JsonArray friends = new JsonArray();
        JsonArray admins = new JsonArray();
        JsonArray myFriends = ids(c.state.user(c.me), "friends");
        for (JsonElement id : ids(g, "members")) {
            JsonObject u = c.state.user(id.getAsLong());
            if (u == null)
                continue;
            members.add(c.state.userView(u));
            if (myFriends.contains(id))
                friends.add(c.state.userView(u));
            int level = c.state.adminLevel(gid, id.getAsLong());
            if (level > 0) {
                JsonObject admin = c.state.userView(u);
                admin.addProperty("role", id.getAsLong() == State.num(g, "creator_id") ? "creator" : ROLES[Math.min(level, 3)]);
                admins.add(admin);
            }
        }
        JsonObject out = new JsonObject();
        out.add("members", GroupHandlers.page(c, members));
        out.add("friends", list(friends));
        out.add("unsure", JsonNull.INSTANCE);
        if (c.state.adminLevel(gid, c.me) > 0) {
            out.add("requests", list(users(c, ids(g, "requests"))));
            out.add("admins", list(admins));
        } else {
            out.add("requests", JsonNull.INSTANCE);
            out.add("admins", JsonNull.INSTANCE);
        }
        JsonArray group = new JsonArray();
        group.add(c.state.groupView(g, c.me));
        out.add("group", group);
        return out;
    }

    /** groups.approveRequest: the user's join request becomes membership (a moderator's call). */
    public Object groups_approveRequest(Call c) {
        JsonObject g = managed(c, 1);
        JsonPrimitive user = new JsonPrimitive(c.reqLng("user_id"));
        if (!ids(g, "requests").remove(user))
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: user_id has no request");
        ids(g, "members").add(user);
        return 1;
    }

    /** groups.removeUser: removes a member or dismisses a join request; managers cannot be removed. */
    public Object groups_removeUser(Call c) {
        JsonObject g = managed(c, 1);
        long uid = c.reqLng("user_id");
        if (c.state.adminLevel(State.num(g, "id"), uid) > 0)
            throw new Call.ApiException(15, "Access denied: cannot remove a manager");
        JsonPrimitive user = new JsonPrimitive(uid);
        ids(g, "members").remove(user);
        ids(g, "requests").remove(user);
        return 1;
    }

    /** groups.editManager: sets the member's role; no role removes it (an administrator's call). */
    public Object groups_editManager(Call c) {
        JsonObject g = managed(c, 3);
        long uid = c.reqLng("user_id");
        if (!c.state.isMember(State.num(g, "id"), uid))
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: user is not a member");
        if (!g.has("managers"))
            g.add("managers", new JsonObject());
        String role = c.str("role", "");
        int level = role.equals("administrator") ? 3 : role.equals("editor") ? 2 : role.equals("moderator") ? 1 : 0;
        if (level == 0 && role.length() > 0)
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: role is invalid");
        if (level == 0)
            g.getAsJsonObject("managers").remove(String.valueOf(uid));
        else
            g.getAsJsonObject("managers").addProperty(String.valueOf(uid), level);
        return 1;
    }

    /** groups.banUser: bans a user (or a community by owner_id) and removes a user from the members. */
    public Object groups_banUser(Call c) {
        JsonObject g = managed(c, 1);
        long owner = c.has("owner_id") ? c.lng("owner_id", 0) : c.reqLng("user_id");
        return ban(c, g, owner);
    }

    /** groups.unbanUser: lifts the ban of user_id or owner_id. */
    public Object groups_unbanUser(Call c) {
        JsonObject g = managed(c, 1);
        long owner = c.has("owner_id") ? c.lng("owner_id", 0) : c.reqLng("user_id");
        JsonObject ban = banOf(g, owner);
        if (ban == null)
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: user is not banned");
        ids(g, "banned").remove(ban);
        return 1;
    }

    /** execute.getAndBanUser: bans the user a profile link or screen name ("user") names. */
    public Object execute_getAndBanUser(Call c) {
        JsonObject g = managed(c, 1);
        JsonObject u = c.state.userByKey(c.req("user"));
        if (u == null)
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: user not found");
        return ban(c, g, State.num(u, "id"));
    }

    /** execute.getGroupBanList: {"banned":{count,items:[{type,profile|group,ban_info}]},"admins":[..]}. */
    public Object execute_getGroupBanList(Call c) {
        JsonObject g = managed(c, 1);
        JsonArray items = new JsonArray();
        JsonArray adminIds = new JsonArray();
        for (JsonElement e : ids(g, "banned")) {
            JsonObject ban = e.getAsJsonObject();
            long owner = State.num(ban, "owner_id");
            JsonObject o = c.state.owner(owner);
            if (o == null)
                continue;
            JsonObject item = new JsonObject();
            item.addProperty("type", owner > 0 ? "profile" : "group");
            item.add(owner > 0 ? "profile" : "group", owner > 0 ? c.state.userView(o) : c.state.groupView(o, c.me));
            JsonObject info = ban.deepCopy();
            info.remove("owner_id");
            item.add("ban_info", info);
            items.add(item);
            JsonPrimitive admin = new JsonPrimitive(State.num(ban, "admin_id"));
            if (!adminIds.contains(admin))
                adminIds.add(admin);
        }
        JsonObject out = new JsonObject();
        out.add("banned", list(items));
        out.add("admins", users(c, adminIds));
        return out;
    }

    /** execute.getGroupSettings: {"group":{..},"settings":{sections, address, description, ...}}. */
    public Object execute_getGroupSettings(Call c) {
        JsonObject g = managed(c, 3);
        JsonObject s = new JsonObject();
        JsonObject sections = g.has("sections") ? g.getAsJsonObject("sections") : new JsonObject();
        for (String key : SECTIONS)
            s.addProperty(key, sections.has(key) ? sections.get(key).getAsInt() : 1);
        s.addProperty("title", State.text(g, "name"));
        s.addProperty("description", State.text(g, "description"));
        s.addProperty("address", State.text(g, "screen_name"));
        s.addProperty("access", State.num(g, "is_closed"));
        s.addProperty("age_limits", g.has("age_limits") ? State.num(g, "age_limits") : 1);
        for (String key : new String[]{"email", "phone", "website"})
            s.addProperty(key, State.text(g, key));
        for (String key : new String[]{"start_date", "finish_date"}) {
            if (g.has(key))
                s.addProperty(key, State.num(g, key));
        }
        s.addProperty("obscene_filter", State.num(g, "obscene_filter"));
        s.addProperty("obscene_stopwords", State.num(g, "obscene_stopwords"));
        s.add("obscene_words", g.has("obscene_words") ? g.get("obscene_words").deepCopy() : new JsonArray());
        s.add("subject_list", new JsonArray());
        JsonObject out = new JsonObject();
        out.add("group", c.state.groupView(g, c.me));
        out.add("settings", s);
        return out;
    }

    /**
     * groups.edit: stores the fields given (title, description, screen_name, access, age limits,
     * contacts, event dates, sections); a screen name another community or user has is error 100,
     * one too short or with other than Latin letters, digits, "_" and "." is error 1260.
     */
    public Object groups_edit(Call c) {
        JsonObject g = managed(c, 3);
        if (c.has("title")) {
            if (c.str("title", "").trim().length() < 2)
                throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: title is invalid");
            g.addProperty("name", c.str("title", ""));
        }
        if (c.has("screen_name") && !c.str("screen_name", "").equals(State.text(g, "screen_name"))) {
            String name = c.str("screen_name", "").trim();
            if (name.length() > 0 && !name.matches("[A-Za-z0-9_.]{4,32}"))
                throw new Call.ApiException(1260, "Invalid screen name");
            JsonObject other = c.state.groupByKey(name);
            if (c.state.userByKey(name) != null || other != null && other != g)
                throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: address is taken");
            g.addProperty("screen_name", name);
        }
        if (c.params.containsKey("description"))
            g.addProperty("description", c.str("description", ""));
        if (c.has("access"))
            g.addProperty("is_closed", c.num("access", 0));
        if (c.has("age_limits"))
            g.addProperty("age_limits", c.num("age_limits", 1));
        for (String key : new String[]{"start_date", "finish_date"}) {
            if (c.has("event_" + key))
                g.addProperty(key, c.lng("event_" + key, 0));
        }
        for (String key : new String[]{"email", "phone", "website"}) {
            if (c.params.containsKey(key))
                g.addProperty(key, c.str(key, ""));
        }
        if (!g.has("sections"))
            g.add("sections", new JsonObject());
        for (String key : SECTIONS) {
            if (c.has(key))
                g.getAsJsonObject("sections").addProperty(key, c.num(key, 0));
        }
        return 1;
    }

    /** groups.addLink: a new link of the community; answers the link. */
    public Object groups_addLink(Call c) {
        JsonObject g = managed(c, 3);
        JsonArray links = ids(g, "links");
        long id = 1;
        for (JsonElement e : links)
            id = Math.max(id, State.num(e.getAsJsonObject(), "id") + 1);
        JsonObject link = new JsonObject();
        link.addProperty("id", id);
        link.addProperty("url", c.req("link"));
        link.addProperty("name", c.str("text", c.req("link")));
        link.addProperty("desc", "");
        link.addProperty("photo_50", c.state.host + "files/blank.png");
        link.addProperty("photo_100", c.state.host + "files/blank.png");
        links.add(link);
        return link.deepCopy();
    }

    /** groups.deleteLink: removes the link. */
    public Object groups_deleteLink(Call c) {
        JsonObject g = managed(c, 3);
        ids(g, "links").remove(link(c, g));
        return 1;
    }

    /** groups.editLink: the text is the title of an outside link, the description of a link to the network's pages. */
    public Object groups_editLink(Call c) {
        JsonObject link = link(c, managed(c, 3));
        String url = State.text(link, "url");
        link.addProperty(url.matches("https?://(vk\\.com|vkontakte\\.ru).*") ? "desc" : "name", c.req("text"));
        return 1;
    }

    /** groups.reorderLink: moves the link after the link "after", or first without it. */
    public Object groups_reorderLink(Call c) {
        JsonObject g = managed(c, 3);
        JsonObject link = link(c, g);
        JsonArray links = ids(g, "links").deepCopy();
        links.remove(link);
        long after = c.lng("after", 0);
        JsonArray out = new JsonArray();
        if (after == 0)
            out.add(link);
        for (JsonElement e : links) {
            out.add(e);
            if (State.num(e.getAsJsonObject(), "id") == after)
                out.add(link);
        }
        if (out.size() == links.size())
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: after is invalid");
        g.add("links", out);
        return 1;
    }

    /** execute.checkNotificationsSettings: {"group","settings":[{name,enabled}] once stored,"notifications":[types]}. */
    public Object execute_checkNotificationsSettings(Call c) {
        JsonObject g = managed(c, 1);
        JsonObject stored = null;
        for (JsonObject d : c.state.where("push_settings", "user_id", c.me)) {
            if (State.num(d, "group_id") == State.num(g, "id"))
                stored = d;
        }
        JsonArray settings = new JsonArray();
        JsonArray notifications = new JsonArray();
        String[][] types = {{"message_new", "New messages"}, {"wall_post", "New posts"}, {"wall_mention", "Mentions"},
                {"suggested_post", "Suggested posts"}, {"post_comment", "Comments"}};
        for (int i = 0; i < types.length; i++) {
            JsonObject s = new JsonObject();
            s.addProperty("name", types[i][0]);
            s.addProperty("enabled", stored != null && stored.getAsJsonObject("settings").has(types[i][0])
                    && stored.getAsJsonObject("settings").get(types[i][0]).getAsBoolean());
            settings.add(s);
            JsonObject n = new JsonObject();
            n.addProperty("id", i + 1);
            n.addProperty("type_name", types[i][0]);
            n.addProperty("name", types[i][1]);
            n.addProperty("is_enabled", true);
            notifications.add(n);
        }
        JsonObject out = new JsonObject();
        out.add("group", c.state.groupView(g, c.me));
        // a community with no settings stored for the user yet has no "settings" entry
        if (stored != null)
            out.add("settings", settings);
        out.add("notifications", notifications);
        return out;
    }

    /** groups.setPushSettings: keeps the settings ([{name,enabled}]) of the user per community in "push_settings". */
    public Object groups_setPushSettings(Call c) {
        JsonArray given = com.google.gson.JsonParser.parseString(c.req("settings")).getAsJsonArray();
        for (String id : c.list(c.has("group_ids") ? "group_ids" : "group_id")) {
            long gid = Math.abs(Long.parseLong(id));
            if (c.state.adminLevel(gid, c.me) == 0)
                throw new Call.ApiException(15, "Access denied: no access to this community");
            JsonArray all = c.state.list("push_settings");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject d = all.get(i).getAsJsonObject();
                if (State.num(d, "user_id") == c.me && State.num(d, "group_id") == gid)
                    all.remove(i);
            }
            JsonObject settings = new JsonObject();
            for (JsonElement e : given)
                settings.addProperty(State.text(e.getAsJsonObject(), "name"), e.getAsJsonObject().get("enabled").getAsBoolean());
            JsonObject d = new JsonObject();
            d.addProperty("user_id", c.me);
            d.addProperty("group_id", gid);
            d.add("settings", settings);
            all.add(d);
        }
        return 1;
    }

    /** users.search: users whose name contains q (and of the sex, when given), within a community's members when group_id is given. */
    public Object users_search(Call c) {
        String q = c.str("q", "").toLowerCase();
        long gid = c.groupId();
        JsonArray items = new JsonArray();
        for (JsonElement e : c.state.list("users")) {
            JsonObject u = e.getAsJsonObject();
            String name = (State.text(u, "first_name") + " " + State.text(u, "last_name")).toLowerCase();
            if (name.contains(q) && (gid == 0 || c.state.isMember(gid, State.num(u, "id"))) && (!c.has("sex") || State.num(u, "sex") == c.lng("sex", 0)))
                items.add(c.state.userView(u));
        }
        // The page size defaults to 100 through GroupHandlers.page, whereas the network's
        // users.search returns 20 results when count is not given.
        return GroupHandlers.page(c, items);
    }

    /** groups.search: communities whose name contains q. */
    public Object groups_search(Call c) {
        String q = c.str("q", "").toLowerCase();
        JsonArray items = new JsonArray();
        for (JsonElement e : c.state.list("groups")) {
            if (State.text(e.getAsJsonObject(), "name").toLowerCase().contains(q))
                items.add(c.state.groupView(e.getAsJsonObject(), c.me));
        }
        // The page size defaults to 100 here, whereas the network's groups.search returns 20
        // results when count is not given.
        return GroupHandlers.page(c, items);
    }

    /** messages.search: the mailbox's messages (with peer_id: of that conversation) whose text contains q, newest first. */
    public Object messages_search(Call c) {
        String q = c.str("q", "").toLowerCase();
        long box = MessageHandlers.mailbox(c);
        long peer = c.has("peer_id") ? MessageHandlers.peer(c) : 0;
        JsonArray items = new JsonArray();
        java.util.List<JsonObject> all = c.state.where("messages", "mailbox", box);
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject m = all.get(i);
            if ((peer == 0 || State.num(m, "peer_id") == peer) && State.text(m, "text").toLowerCase().contains(q))
                items.add(MessageHandlers.view(m));
        }
        // The page size defaults to 100 here, whereas the network's messages.search returns 20
        // messages when count is not given.
        return GroupHandlers.page(c, items);
    }

    /** execute.getFriends: {"all":{count,items},"mutual":[],"requests":null,"lists":{count,items}} of user_id. */
    public Object execute_getFriends(Call c) {
        JsonObject u = c.state.user(c.lng("user_id", c.me));
        if (u == null)
            throw new Call.ApiException(113, "Invalid user id");
        JsonObject out = new JsonObject();
        out.add("all", list(users(c, ids(u, "friends"))));
        out.add("mutual", new JsonArray());
        out.add("requests", JsonNull.INSTANCE);
        out.add("lists", list(new JsonArray()));
        return out;
    }

    /** friends.add: a friend request that the data file keeps as friendship on both sides. */
    public Object friends_add(Call c) {
        JsonObject other = c.state.user(c.reqLng("user_id"));
        if (other == null)
            throw new Call.ApiException(113, "Invalid user id");
        JsonPrimitive me = new JsonPrimitive(c.me);
        JsonPrimitive them = new JsonPrimitive(State.num(other, "id"));
        if (!ids(c.state.user(c.me), "friends").contains(them)) {
            ids(c.state.user(c.me), "friends").add(them);
            ids(other, "friends").add(me);
        }
        // Returns 1 whether or not the two were already friends; the network's friends.add can
        // also answer 2, when it approves an incoming request, or 4, when a request is sent again,
        // and this stub never gives those values.
        return 1;
    }

    /** friends.delete: ends the friendship on both sides. */
    public Object friends_delete(Call c) {
        JsonObject other = c.state.user(c.reqLng("user_id"));
        if (other == null)
            throw new Call.ApiException(113, "Invalid user id");
        ids(c.state.user(c.me), "friends").remove(new JsonPrimitive(State.num(other, "id")));
        ids(other, "friends").remove(new JsonPrimitive(c.me));
        JsonObject out = new JsonObject();
        out.addProperty("success", 1);
        // friend_deleted is 1 here even when the two were not friends; the network's
        // friends.delete sets it only when a friendship was ended, and reports separately when it
        // cancelled a pending request instead.
        out.addProperty("friend_deleted", 1);
        return out;
    }

    /** friends.edit: the friend lists (list_ids) a friend of the caller is in, kept in the caller's "friend_lists". */
    public Object friends_edit(Call c) {
        long uid = c.reqLng("user_id");
        if (!ids(c.state.user(c.me), "friends").contains(new JsonPrimitive(uid)))
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: user_id is not a friend");
        JsonArray lists = new JsonArray();
        for (String id : c.list("list_ids"))
            lists.add(Long.parseLong(id));
        JsonObject me = c.state.user(c.me);
        if (!me.has("friend_lists"))
            me.add("friend_lists", new JsonObject());
        me.getAsJsonObject("friend_lists").add(String.valueOf(uid), lists);
        return 1;
    }

    /** fave.removeUser: takes the user off the caller's bookmarks ("fave_users" of the caller). */
    public Object fave_removeUser(Call c) {
        long uid = c.reqLng("user_id");
        if (c.state.user(uid) == null)
            throw new Call.ApiException(113, "Invalid user id");
        ids(c.state.user(c.me), "fave_users").remove(new JsonPrimitive(uid));
        return 1;
    }

    /** database.getCountries: the data file's "countries" ({id, title}). */
    public Object database_getCountries(Call c) {
        return GroupHandlers.page(c, c.state.list("countries").deepCopy());
    }

    /** database.getCities: the cities of country_id whose title starts with q. */
    public Object database_getCities(Call c) {
        long country = c.reqLng("country_id");
        String q = c.str("q", "").toLowerCase();
        JsonArray items = new JsonArray();
        for (JsonObject city : c.state.where("cities", "country_id", country)) {
            if (State.text(city, "title").toLowerCase().startsWith(q))
                items.add(city);
        }
        return GroupHandlers.page(c, items);
    }

    /** account.banUser: the user goes to the caller's own black list ("blacklist" of the caller). */
    public Object account_banUser(Call c) {
        long uid = c.reqLng("user_id");
        if (c.state.user(uid) == null || uid == c.me)
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: user_id is invalid");
        JsonArray list = ids(c.state.user(c.me), "blacklist");
        if (!list.contains(new JsonPrimitive(uid)))
            list.add(uid);
        return 1;
    }

    /** account.getBanned: the caller's black list as {count, items:[ids], profiles}. */
    public Object account_getBanned(Call c) {
        JsonArray list = ids(c.state.user(c.me), "blacklist");
        JsonObject out = GroupHandlers.page(c, list.deepCopy());
        out.add("profiles", users(c, list));
        return out;
    }

    private static Object ban(Call c, JsonObject g, long owner) {
        long gid = State.num(g, "id");
        if (owner > 0 && c.state.adminLevel(gid, owner) > 0)
            throw new Call.ApiException(15, "Access denied: cannot ban a manager");
        if (c.state.owner(owner) == null)
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: owner_id is invalid");
        JsonObject ban = banOf(g, owner);
        if (ban == null) {
            ban = new JsonObject();
            ids(g, "banned").add(ban);
        }
        ban.addProperty("owner_id", owner);
        ban.addProperty("admin_id", c.me);
        ban.addProperty("date", c.state.now());
        ban.addProperty("end_date", c.lng("end_date", 0));
        ban.addProperty("reason", c.num("reason", 0));
        ban.addProperty("comment", c.str("comment", ""));
        String visible = c.str("comment_visible", "0");
        ban.addProperty("comment_visible", visible.equals("1") || visible.equals("true"));
        ids(g, "members").remove(new JsonPrimitive(owner));
        return 1;
    }

    private static JsonObject banOf(JsonObject g, long owner) {
        for (JsonElement e : ids(g, "banned")) {
            if (State.num(e.getAsJsonObject(), "owner_id") == owner)
                return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject link(Call c, JsonObject g) {
        long id = c.reqLng("link_id");
        for (JsonElement e : ids(g, "links")) {
            if (State.num(e.getAsJsonObject(), "id") == id)
                return e.getAsJsonObject();
        }
        throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: link_id is invalid");
    }

    /** The community of group_id; error 100 when unknown. */
    private static JsonObject group(Call c) {
        JsonObject g = c.state.groupByKey(c.req("group_id"));
        if (g == null)
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: group_id is invalid");
        return g;
    }

    /** The community of group_id, checked to be managed by the caller at the level or above. */
    private static JsonObject managed(Call c, int level) {
        JsonObject g = group(c);
        c.needLevel(State.num(g, "id"), level);
        return g;
    }

    /** The named array of an object, created empty when absent. */
    private static JsonArray ids(JsonObject o, String name) {
        if (!o.has(name) || !o.get(name).isJsonArray())
            o.add(name, new JsonArray());
        return o.getAsJsonArray(name);
    }

    private static JsonArray users(Call c, JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject u = c.state.user(id.getAsLong());
            if (u != null)
                out.add(c.state.userView(u));
        }
        return out;
    }

    private static JsonObject list(JsonArray items) {
        JsonObject out = new JsonObject();
        out.addProperty("count", items.size());
        out.add("items", items);
        return out;
    }
}
