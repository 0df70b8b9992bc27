/* Stand-in for the social network's API server (not a rebuild of it): the app's execute.* stored
 * procedures, answered in the composite shapes their callers parse, built from the same state as
 * the plain methods. */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One handler a procedure; each reuses the handlers of the plain methods.
 */
public class ExecuteHandlers {

    /**
     * execute.getMainUserData: the user ("me"), the communities the user manages ("admin_groups"; with
     * an admin_groups parameter, only those it names),
     * unread counters, the community's online status, templates, sticker sets and ads accounts; with
     * push parameters (token, device_id) it registers the device.
     */
    public Object execute_getMainUserData(Call c) {
        JsonObject out = new JsonObject();
        out.add("me", c.state.userView(c.state.user(c.me)));
        JsonArray groups = new JsonArray();
        JsonArray counters = new JsonArray();
        List<String> kept = c.list("admin_groups");
        for (JsonElement e : c.state.list("groups")) {
            long id = State.num(e.getAsJsonObject(), "id");
            if (c.state.adminLevel(id, c.me) > 0 && (!c.params.containsKey("admin_groups") || kept.contains(String.valueOf(id)))) {
                groups.add(c.state.groupView(e.getAsJsonObject(), c.me));
                JsonObject counter = new JsonObject();
                counter.addProperty("group_id", id);
                counter.addProperty("unread_dialogs", MessageHandlers.conversations(c, -id, "unread").get("count").getAsInt());
                counters.add(counter);
            }
        }
        out.add("admin_groups", groups);
        JsonObject countersJson = new JsonObject();
        countersJson.add("items", counters);
        out.add("counters", countersJson);
        long gid = Math.abs(c.lng("group_id", 0));
        JsonObject group = c.state.group(gid);
        if (group != null && c.state.adminLevel(gid, c.me) > 0) {
            out.add("onlines", online(group));
            out.addProperty("unanswered_count", MessageHandlers.conversations(c, -gid, "unanswered").get("count").getAsInt());
            out.addProperty("important_count", MessageHandlers.conversations(c, -gid, "important").get("count").getAsInt());
        }
        out.addProperty("notifications_count", unviewed(c, gid));
        out.add("templates", list(c, "templates", "owner_id", -gid));
        out.add("products", list(c, "sticker_sets", "user_id", c.me));
        JsonArray ads = new JsonArray();
        for (JsonObject a : c.state.where("ads_accounts", "user_id", c.me)) {
            JsonObject v = a.deepCopy();
            v.remove("user_id");
            ads.add(v);
        }
        out.add("ads_accounts", ads);
        if (c.has("token")) {
            new GroupHandlers().groups_registerDevice(c);
        }
        out.addProperty("device_registered", c.has("token") ? 1 : 0);
        return out;
    }

    /** execute.getUserLogin: the signed-in user as {"me":[user]}. */
    public Object execute_getUserLogin(Call c) {
        JsonObject out = new JsonObject();
        out.add("me", (JsonArray) new GroupHandlers().users_get(c));
        return out;
    }

    /**
     * execute.getLongPoll: the mailbox's conversations, the long-poll server, the history since
     * max_msg_id and, for a community, its counters and online status.
     */
    public Object execute_getLongPoll(Call c) {
        long box = MessageHandlers.mailbox(c);
        JsonObject out = new JsonObject();
        out.add("conversations", MessageHandlers.conversations(c, box, c.str("filter", "all")));
        out.add("server", MessageHandlers.server(c, box));
        if (c.has("max_msg_id")) {
            JsonArray messages = new JsonArray();
            for (JsonObject m : c.state.where("messages", "mailbox", box)) {
                if (State.num(m, "id") > c.lng("max_msg_id", 0)) {
                    messages.add(MessageHandlers.view(m));
                }
            }
            JsonObject messagesJson = new JsonObject();
            messagesJson.addProperty("count", messages.size());
            messagesJson.add("items", messages);
            JsonObject history = new JsonObject();
            history.add("history", new JsonArray());
            history.add("messages", messagesJson);
            out.add("history", history);
        } else {
            out.add("history", JsonNull.INSTANCE);
        }
        if (box < 0) {
            JsonObject counter = new JsonObject();
            counter.addProperty("group_id", -box);
            counter.addProperty("unread_dialogs", MessageHandlers.conversations(c, box, "unread").get("count").getAsInt());
            JsonArray items = new JsonArray();
            items.add(counter);
            JsonObject counters = new JsonObject();
            counters.add("items", items);
            out.add("counters", counters);
            out.addProperty("unanswered_count", MessageHandlers.conversations(c, box, "unanswered").get("count").getAsInt());
            out.addProperty("important_count", MessageHandlers.conversations(c, box, "important").get("count").getAsInt());
            out.addProperty("notifications_count", unviewed(c, -box));
            out.add("online", online(c.state.group(-box)));
        }
        return out;
    }

    /** execute.getConversations: {"conversations":{..},"online":{..},"group_id":..}. */
    public Object execute_getConversations(Call c) {
        long box = MessageHandlers.mailbox(c);
        JsonObject out = new JsonObject();
        out.add("conversations", MessageHandlers.conversations(c, box, c.str("filter", "all")));
        if (box < 0) {
            out.add("online", online(c.state.group(-box)));
            out.addProperty("group_id", -box);
        }
        return out;
    }

    /** execute.getDialogHistory: {"messages":{count,items},"first_message_id","last_message_id","chat"}. */
    public Object execute_getDialogHistory(Call c) {
        long box = MessageHandlers.mailbox(c);
        long peer = MessageHandlers.peer(c);
        List<JsonObject> all = MessageHandlers.history(c, box, peer);
        JsonObject out = new JsonObject();
        out.add("messages", (JsonObject) new MessageHandlers().messages_getHistory(c));
        out.addProperty("first_message_id", all.isEmpty() ? 0 : State.num(all.get(0), "id"));
        out.addProperty("last_message_id", all.isEmpty() ? 0 : State.num(all.get(all.size() - 1), "id"));
        JsonObject chat = c.state.find("chats", "peer_id", peer);
        if (chat != null && chat.has("members")) {
            JsonArray users = new JsonArray();
            for (JsonElement id : chat.getAsJsonArray("members")) {
                JsonObject u = c.state.user(id.getAsLong());
                if (u != null) {
                    users.add(c.state.userView(u));
                }
            }
            JsonObject chatJson = new JsonObject();
            chatJson.add("users", users);
            out.add("chat", chatJson);
        } else {
            out.add("chat", JsonNull.INSTANCE);
        }
        return out;
    }

    /** execute.getUsersAndGroups: {"users":[..],"groups":[..]} for the ids in users and groups. */
    public Object execute_getUsersAndGroups(Call c) {
        List<Long> ids = new ArrayList<Long>();
        for (String id : c.list("users")) {
            ids.add(Long.parseLong(id));
        }
        for (String id : c.list("groups")) {
            ids.add(-Math.abs(Long.parseLong(id)));
        }
        JsonObject owners = new JsonObject();
        c.state.addOwners(owners, ids, c.me);
        JsonObject out = new JsonObject();
        out.add("users", owners.get("profiles"));
        out.add("groups", owners.get("groups"));
        return out;
    }

    /**
     * execute.getWallItem: {"item":{items,profiles,groups},"liked_users":{..},"comments":{..}}; the
     * comments newest first, as the app's later pages ask for them (sort=desc). A missing post has no
     * items, false for the rest and the failed method under "execute_errors".
     */
    public Object execute_getWallItem(Call c) {
        long owner = c.lng("owner_id", c.me);
        String postId = c.has("item_id") ? c.req("item_id") : c.req("post_id");
        c.params.put("post_id", postId);
        if (!c.has("sort")) {
            c.params.put("sort", "desc");
        }
        c.params.put("posts", owner + "_" + postId);
        c.params.put("extended", "1");
        WallHandlers wall = new WallHandlers();
        JsonObject out = new JsonObject();
        JsonObject item = (JsonObject) wall.wall_getById(c);
        out.add("item", item);
        if (item.getAsJsonArray("items").size() == 0) {
            // a missing or deleted post: the script's wall.getComments fails, and goes on with false
            c.executeError("wall.getComments", 15, "Access denied: post was deleted");
            out.add("liked_users", new JsonPrimitive(false));
            out.add("comments", new JsonPrimitive(false));
            return out;
        }
        JsonObject post = c.state.owned("posts", owner, Long.parseLong(postId));
        JsonArray liked = new JsonArray();
        if (post.has("likes") && post.get("likes").isJsonArray()) {
            for (JsonElement id : post.getAsJsonArray("likes")) {
                JsonObject u = c.state.user(id.getAsLong());
                if (u != null) {
                    liked.add(c.state.userView(u));
                }
            }
        }
        JsonObject likedUsers = new JsonObject();
        likedUsers.addProperty("count", liked.size());
        likedUsers.add("items", liked);
        out.add("liked_users", likedUsers);
        out.add("comments", (JsonObject) wall.wall_getComments(c));
        return out;
    }

    /**
     * execute.getGroupUpdates: a page of the community's events feed (a manager's call), newest first:
     * count items from start_from, "new_from" while more follow, and the profiles and groups they name.
     */
    public Object execute_getGroupUpdates(Call c) {
        long gid = c.groupId();
        c.needLevel(gid, 1);
        List<JsonObject> feed = feed(c, gid);
        int from = (int) c.lng("start_from", 0);
        int end = Math.min(feed.size(), from + c.num("count", 20));
        JsonArray items = new JsonArray();
        List<Long> owners = new ArrayList<Long>();
        for (int i = from; i < end; i++) {
            items.add(feed.get(i));
            JsonObject main = feed.get(i).getAsJsonObject("unified_object").getAsJsonObject("main_item");
            owners.add(State.text(main, "type").equals("user") ? State.num(main, "object_id") : -State.num(main, "object_id"));
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", feed.size());
        out.add("items", items);
        if (end < feed.size()) {
            out.addProperty("new_from", String.valueOf(end));
        }
        c.state.addOwners(out, owners, c.me);
        return out;
    }

    /**
     * The community's events (the data file's "notifications": a wall_post, a comment or a
     * join_request) as the feed shows them, newest first; those newer than its
     * "notifications_viewed" time are new. An event whose post or comment is gone, or a join
     * request already answered, is left out.
     */
    static List<JsonObject> feed(Call c, long gid) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        JsonObject g = c.state.group(gid);
        for (JsonObject e : c.state.where("notifications", "group_id", gid)) {
            String type = State.text(e, "type");
            JsonObject block = new JsonObject();
            long from;
            String url;
            if (type.equals("join_request")) {
                from = State.num(e, "user_id");
                if (!g.has("requests") || !g.getAsJsonArray("requests").contains(new JsonPrimitive(from))) {
                    continue;
                }
                block.addProperty("header", mention(c, from) + " asked to join the community");
                url = "https://vk.com/club" + gid + "?act=members";
                JsonArray buttons = new JsonArray();
                buttons.add(button("primary", "Accept", "invite_group_accept", from));
                buttons.add(button("secondary", "Decline", "invite_group_decline", from));
                block.add("buttons", buttons);
            } else {
                boolean comment = type.equals("comment");
                JsonObject o = c.state.owned(comment ? "comments" : "posts", -gid, State.num(e, comment ? "comment_id" : "post_id"));
                if (o == null) {
                    continue;
                }
                from = State.num(o, "from_id");
                block.addProperty("header", mention(c, from) + (comment ? " commented on a post" : " published a post"));
                block.addProperty("text", State.text(o, "text"));
                url = "https://vk.com/wall-" + gid + "_" + (comment ? State.num(o, "post_id") + "?reply=" + State.num(o, "id") : State.num(o, "id"));
            }
            block.addProperty("icon_type", type);
            block.addProperty("date", State.num(e, "date"));
            block.addProperty("footer", "{date}");
            JsonObject main = new JsonObject();
            main.addProperty("type", from > 0 ? "user" : "group");
            main.addProperty("object_id", Math.abs(from));
            block.add("main_item", main);
            JsonObject action = new JsonObject();
            action.addProperty("type", "open_url");
            action.addProperty("url", url);
            block.add("action", action);
            JsonObject item = new JsonObject();
            item.addProperty("type", type);
            item.addProperty("id", String.valueOf(State.num(e, "id")));
            item.addProperty("is_new", State.num(e, "date") > State.num(g, "notifications_viewed"));
            item.add("unified_object", block);
            out.add(item);
        }
        Collections.sort(out, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(State.num(b.getAsJsonObject("unified_object"), "date"), State.num(a.getAsJsonObject("unified_object"), "date"));
            }
        });
        return out;
    }

    /** How many of the community's events are new: its "notifications_count". */
    static int unviewed(Call c, long gid) {
        int n = 0;
        for (JsonObject item : feed(c, gid)) {
            n += item.get("is_new").getAsBoolean() ? 1 : 0;
        }
        return n;
    }

    /** "[id3|Clara Cook]" or "[club10|Garden Club]" for an owner id. */
    private static String mention(Call c, long owner) {
        JsonObject o = c.state.owner(owner);
        return owner > 0 ? "[id" + owner + "|" + State.text(o, "first_name") + " " + State.text(o, "last_name") + "]"
                : "[club" + -owner + "|" + State.text(o, "name") + "]";
    }

    /** A button of a join request event, answering the request of the user. */
    private static JsonObject button(String style, String label, String action, long user) {
        JsonObject context = new JsonObject();
        context.addProperty("user_id", user);
        JsonObject a = new JsonObject();
        a.addProperty("type", action);
        a.add("context", context);
        JsonObject b = new JsonObject();
        b.addProperty("style", style);
        b.addProperty("label", label);
        b.add("action", a);
        return b;
    }

    private static JsonObject online(JsonObject group) {
        JsonObject online = new JsonObject();
        online.addProperty("status", group == null || !group.has("online_status") ? "none" : State.text(group, "online_status"));
        return online;
    }

    /** {"count","items"} of a data file list filtered by one key. */
    private static JsonObject list(Call c, String name, String key, long value) {
        JsonArray items = new JsonArray();
        for (JsonObject o : c.state.where(name, key, value)) {
            items.add(o.deepCopy());
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", items.size());
        out.add("items", items);
        return out;
    }
}
