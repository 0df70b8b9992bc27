/* Stand-in for the social network's API server (not a rebuild of it): the messages.* methods (and the
 * execute.* procedures on conversations) and the long-poll server, answered from and written to the
 * data file's "messages", "chats", "templates" and "messages_allowed". */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A message is {"id","mailbox","peer_id","from_id","date","text","read_state"}: the mailbox is the
 * user id, or minus the community id, whose conversations hold it; it is outgoing when from_id is
 * the mailbox. A message sent to a known user or community is also put in the peer's mailbox. A
 * conversation is important while one of its messages has "important":1, and unanswered while its
 * last message is incoming and has no "answered":1.
 */
public class MessageHandlers {

    /** messages.getConversations: one item a peer, latest first; filter unread/unanswered/important. */
    public Object messages_getConversations(Call c) {
        return conversations(c, mailbox(c), c.str("filter", "all"));
    }

    /** messages.getHistory: the messages with one peer, newest first (rev=1: oldest first). */
    public Object messages_getHistory(Call c) {
        long box = mailbox(c);
        List<JsonObject> all = history(c, box, peer(c));
        JsonArray items = new JsonArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject m = all.get(c.flag("rev") ? all.size() - 1 - i : i);
            if (!c.has("start_message_id") || State.num(m, "id") <= c.lng("start_message_id", 0)) {
                items.add(view(m));
            }
        }
        JsonObject out = GroupHandlers.page(c, items);
        if (c.flag("extended")) {
            c.state.addOwners(out, owners(out.getAsJsonArray("items"), c.me), c.me);
        }
        return out;
    }

    /** messages.getById: messages of the mailbox by id. */
    public Object messages_getById(Call c) {
        long box = mailbox(c);
        JsonArray items = new JsonArray();
        for (String id : c.list("message_ids")) {
            for (JsonObject m : c.state.where("messages", "mailbox", box)) {
                if (String.valueOf(State.num(m, "id")).equals(id)) {
                    items.add(view(m));
                }
            }
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", items.size());
        out.add("items", items);
        return out;
    }

    /** messages.send: stores the message (and the peer's copy), raises long-poll events, answers its id. */
    public Object messages_send(Call c) {
        long box = mailbox(c);
        long peer = peer(c);
        if (!c.has("message") && !c.has("attachment") && !c.has("sticker_id") && !c.has("forward_messages") && !c.has("lat")) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        }
        if (c.has("random_id")) {
            for (JsonObject m : c.state.where("messages", "mailbox", box)) {
                if (State.num(m, "random_id") == c.lng("random_id", 0) && c.lng("random_id", 0) != 0) {
                    return State.num(m, "id");
                }
            }
        }
        JsonObject m = store(c, box, peer, box, 1);
        if (peer < State.CHAT_BASE && c.state.owner(peer) != null) {
            store(c, peer, box, box, 0);
        }
        return State.num(m, "id");
    }

    /** messages.markAsRead: marks the incoming messages of a conversation as read. */
    public Object messages_markAsRead(Call c) {
        long box = mailbox(c);
        long peer = peer(c);
        long last = 0;
        // Every incoming message of the conversation is marked read; the real method's
        // start_message_id parameter is ignored in this stub.
        for (JsonObject m : history(c, box, peer)) {
            if (State.num(m, "from_id") != box) {
                m.addProperty("read_state", 1);
                last = Math.max(last, State.num(m, "id"));
            }
        }
        JsonArray update = new JsonArray();
        update.add(6);
        update.add(peer);
        update.add(last);
        c.state.event(box, update);
        return 1;
    }

    /** messages.getTemplates: the community's message templates. */
    public Object messages_getTemplates(Call c) {
        long gid = c.groupId();
        c.needLevel(gid, 1);
        JsonArray items = new JsonArray();
        for (JsonObject t : c.state.where("templates", "owner_id", -gid)) {
            items.add(t.deepCopy());
        }
        return GroupHandlers.page(c, items);
    }

    /** messages.addTemplate: a new template of the community; answers {"template_id"}. */
    public Object messages_addTemplate(Call c) {
        long gid = c.groupId();
        c.needLevel(gid, 1);
        JsonObject t = new JsonObject();
        t.addProperty("id", c.state.nextId("templates"));
        t.addProperty("owner_id", -gid);
        t.addProperty("name", c.req("name"));
        t.addProperty("text", c.req("text"));
        t.addProperty("creator_id", c.me);
        t.addProperty("creation_time", c.state.now());
        c.state.list("templates").add(t);
        JsonObject out = new JsonObject();
        out.addProperty("template_id", State.num(t, "id"));
        return out;
    }

    /** messages.editTemplate: changes the name and text of the community's template_id. */
    public Object messages_editTemplate(Call c) {
        long gid = c.groupId();
        c.needLevel(gid, 1);
        JsonObject t = c.state.owned("templates", -gid, c.reqLng("template_id"));
        if (t == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: template_id is invalid");
        }
        t.addProperty("name", c.req("name"));
        t.addProperty("text", c.req("text"));
        return 1;
    }

    /** messages.markAsImportantDialog: important=1 marks the conversation's messages important, 0 unmarks them. */
    public Object messages_markAsImportantDialog(Call c) {
        for (JsonObject m : conversation(c)) {
            m.addProperty("important", c.flag("important") ? 1 : 0);
        }
        return 1;
    }

    /** execute.markDialogAsAnswered: answered=1 marks the conversation's last message answered (0 unmarks it). */
    public Object execute_markDialogAsAnswered(Call c) {
        List<JsonObject> all = conversation(c);
        all.get(all.size() - 1).addProperty("answered", c.flag("answered") ? 1 : 0);
        return 1;
    }

    /** messages.deleteDialog: removes the conversation's messages from the mailbox. */
    public Object messages_deleteDialog(Call c) {
        c.state.list("messages").asList().removeAll(conversation(c));
        return 1;
    }

    /** messages.delete: removes the messages of message_ids from the mailbox; answers {id: 1} for each. */
    public Object messages_delete(Call c) {
        long box = mailbox(c);
        JsonObject out = new JsonObject();
        for (String id : c.list("message_ids")) {
            JsonObject m = message(c, box, Long.parseLong(id));
            c.state.list("messages").remove(m);
            out.addProperty(id, 1);
        }
        return out;
    }

    /** messages.edit: the new text (and attachments) of the mailbox's message_id in the conversation. */
    public Object messages_edit(Call c) {
        JsonObject m = message(c, mailbox(c), c.reqLng("message_id"));
        if (State.num(m, "peer_id") != peer(c)) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: message_id is invalid");
        }
        m.addProperty("text", c.str("message", ""));
        if (c.has("attachment")) {
            c.params.put("attachments", c.params.get("attachment"));
            m.add("attachments", WallHandlers.attachments(c));
        }
        return 1;
    }

    /** messages.getHistoryAttachments: the attachments of media_type in the conversation, newest first, as {message_id, attachment}. */
    public Object messages_getHistoryAttachments(Call c) {
        List<JsonObject> all = history(c, mailbox(c), peer(c));
        JsonArray items = new JsonArray();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).has("attachments")) {
                for (JsonElement a : all.get(i).getAsJsonArray("attachments")) {
                    if (State.text(a.getAsJsonObject(), "type").equals(c.str("media_type", "photo"))) {
                        JsonObject item = new JsonObject();
                        item.addProperty("message_id", State.num(all.get(i), "id"));
                        item.add("attachment", a);
                        items.add(item);
                    }
                }
            }
        }
        JsonObject out = GroupHandlers.page(c, items);
        // next_from is always an empty string here, whereas the real API answers a cursor for
        // fetching the next batch.
        out.addProperty("next_from", "");
        return out;
    }

    /** execute.searchMessages: {"messages": as messages.search, "dialogs": the users the mailbox talks with whose names hold q}. */
    public Object execute_searchMessages(Call c) {
        long box = mailbox(c);
        String q = c.str("q", "").toLowerCase();
        JsonArray dialogs = new JsonArray();
        for (JsonElement e : conversations(c, box, "all").getAsJsonArray("profiles")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            if (State.num(u, "id") != c.me && (State.text(u, "first_name") + " " + State.text(u, "last_name")).toLowerCase().contains(q)) {
                u.addProperty("type", "profile");
                dialogs.add(u);
            }
        }
        JsonObject out = new JsonObject();
        out.add("messages", (JsonObject) new ManagementHandlers().messages_search(c));
        out.add("dialogs", dialogs);
        return out;
    }

    /** messages.isMessagesFromGroupAllowed: {"is_allowed"} whether the community group_id may write to user_id. */
    public Object messages_isMessagesFromGroupAllowed(Call c) {
        JsonObject out = new JsonObject();
        out.addProperty("is_allowed", allowance(c, c.reqLng("user_id")) != null ? 1 : 0);
        return out;
    }

    /** messages.allowMessagesFromGroup: lets the community group_id write to the caller. */
    public Object messages_allowMessagesFromGroup(Call c) {
        if (allowance(c, c.me) == null) {
            JsonObject a = new JsonObject();
            a.addProperty("group_id", c.groupId());
            a.addProperty("user_id", c.me);
            c.state.list("messages_allowed").add(a);
        }
        return 1;
    }

    /** messages.denyMessagesFromGroup: stops the community group_id writing to the caller. */
    public Object messages_denyMessagesFromGroup(Call c) {
        c.state.list("messages_allowed").remove(allowance(c, c.me));
        return 1;
    }

    /** messages.addChatUser: adds user_id to the members of chat_id. */
    public Object messages_addChatUser(Call c) {
        JsonArray members = members(c);
        if (!members.contains(new JsonPrimitive(c.reqLng("user_id")))) {
            members.add(c.reqLng("user_id"));
        }
        return 1;
    }

    /** messages.removeChatUser: removes user_id from the members of chat_id; error 935 when not there. */
    public Object messages_removeChatUser(Call c) {
        if (!members(c).remove(new JsonPrimitive(c.reqLng("user_id")))) {
            throw new Call.ApiException(935, "User not found in chat");
        }
        return 1;
    }

    /** messages.getConversationsById: the mailbox's conversations with the peers of peer_ids. */
    public Object messages_getConversationsById(Call c) {
        JsonObject all = conversations(c, mailbox(c), "all");
        JsonArray items = new JsonArray();
        for (JsonElement e : all.getAsJsonArray("items")) {
            if (c.list("peer_ids").contains(String.valueOf(State.num(e.getAsJsonObject().getAsJsonObject("conversation").getAsJsonObject("peer"), "id")))) {
                items.add(e.getAsJsonObject().get("conversation"));
            }
        }
        all.addProperty("count", items.size());
        all.add("items", items);
        return all;
    }

    /** messages.getLastActivity: whether the user is online and when last seen. */
    public Object messages_getLastActivity(Call c) {
        JsonObject u = c.state.user(c.reqLng("user_id"));
        if (u == null) {
            throw new Call.ApiException(113, "Invalid user id");
        }
        JsonObject out = new JsonObject();
        out.addProperty("online", State.num(u, "online"));
        // time is always the current moment in this stub, while the real API answers the time of
        // the user's last activity.
        out.addProperty("time", c.state.now());
        return out;
    }

    /** messages.setActivity: the typing event for the peer's mailbox (type 63 for a community, 61 else). */
    public Object messages_setActivity(Call c) {
        long box = mailbox(c);
        long peer = peer(c);
        JsonArray update = new JsonArray();
        update.add(box < 0 ? 63 : 61);
        update.add(box);
        update.add(1);
        c.state.event(peer, update);
        return 1;
    }

    /** messages.getLongPollServer: the address of this server's long poll for the mailbox. */
    public Object messages_getLongPollServer(Call c) {
        return server(c, mailbox(c));
    }

    static JsonObject server(Call c, long box) {
        JsonObject out = new JsonObject();
        out.addProperty("key", "lp" + box + "_" + c.me);
        out.addProperty("server", c.state.host.substring("http://".length()) + "lp");
        out.addProperty("ts", c.state.ts());
        // pts repeats the ts counter here; in the real API pts and ts are separate counters.
        out.addProperty("pts", c.state.ts());
        return out;
    }

    /**
     * A long-poll request (act=a_check&key&ts&wait): the mailbox's events from ts on, waiting at
     * most two seconds for one; {"failed":1,"ts":..} for a ts out of range, {"failed":2} for a bad key.
     */
    static JsonObject longPoll(State state, Map<String, String> params) throws InterruptedException {
        JsonObject out = new JsonObject();
        String key = params.get("key");
        long box;
        long ts;
        try {
            box = Long.parseLong(key.substring(2, key.indexOf('_')));
            ts = Long.parseLong(params.get("ts"));
        } catch (Exception e) {
            out.addProperty("failed", 2);
            return out;
        }
        // The wait is capped at two seconds in this stub, while the real long-poll server holds a
        // request for up to the requested wait (at most 90 seconds).
        long wait = Math.min(2000, 1000 * parse(params.get("wait"), 25));
        long end = System.currentTimeMillis() + wait;
        synchronized (state) {
            if (ts < 1 || ts > state.ts()) {
                out.addProperty("failed", 1);
                out.addProperty("ts", state.ts());
                return out;
            }
            JsonArray updates = new JsonArray();
            while (true) {
                for (int i = (int) ts - 1; i < state.events.size(); i++) {
                    JsonObject e = state.events.get(i);
                    if (State.num(e, "owner") == box) {
                        updates.add(e.get("update"));
                    }
                }
                long left = end - System.currentTimeMillis();
                if (updates.size() > 0 || left <= 0) {
                    break;
                }
                ts = state.ts();
                state.wait(left);
            }
            out.addProperty("ts", state.ts());
            out.addProperty("pts", state.ts());
            out.add("updates", updates);
        }
        return out;
    }

    /** The conversations of a mailbox in the API's shape, with profiles and groups. */
    static JsonObject conversations(Call c, long box, String filter) {
        Map<Long, List<JsonObject>> byPeer = new LinkedHashMap<Long, List<JsonObject>>();
        for (JsonObject m : c.state.where("messages", "mailbox", box)) {
            long peer = State.num(m, "peer_id");
            if (!byPeer.containsKey(peer)) {
                byPeer.put(peer, new ArrayList<JsonObject>());
            }
            byPeer.get(peer).add(m);
        }
        List<JsonObject> items = new ArrayList<JsonObject>();
        List<Long> owners = new ArrayList<Long>();
        int unreadPeers = 0;
        for (Map.Entry<Long, List<JsonObject>> e : byPeer.entrySet()) {
            long peer = e.getKey();
            JsonObject last = null;
            long inRead = 0;
            long outRead = 0;
            int unread = 0;
            boolean important = false;
            for (JsonObject m : e.getValue()) {
                long id = State.num(m, "id");
                boolean out = State.num(m, "from_id") == box;
                boolean read = State.num(m, "read_state") == 1;
                if (last == null || id > State.num(last, "id")) {
                    last = m;
                }
                if (read && out) {
                    outRead = Math.max(outRead, id);
                } else if (read) {
                    inRead = Math.max(inRead, id);
                } else if (!out) {
                    unread++;
                }
                important |= State.num(m, "important") == 1;
                owners.add(State.num(m, "from_id"));
            }
            unreadPeers += unread > 0 ? 1 : 0;
            boolean unanswered = State.num(last, "from_id") != box && State.num(last, "answered") != 1;
            if (filter.equals("unread") && unread == 0 || filter.equals("important") && !important
                    || filter.equals("unanswered") && !unanswered) {
                continue;
            }
            JsonObject conv = new JsonObject();
            JsonObject peerJson = new JsonObject();
            peerJson.addProperty("id", peer);
            peerJson.addProperty("type", peer >= State.CHAT_BASE ? "chat" : peer < 0 ? "group" : "user");
            peerJson.addProperty("local_id", peer >= State.CHAT_BASE ? peer - State.CHAT_BASE : Math.abs(peer));
            conv.add("peer", peerJson);
            conv.addProperty("in_read", inRead);
            conv.addProperty("out_read", outRead);
            if (unread > 0) {
                conv.addProperty("unread_count", unread);
            }
            conv.addProperty("important", important);
            conv.addProperty("unanswered", unanswered);
            JsonObject canWrite = new JsonObject();
            // can_write is always allowed in this stub; the real API can answer allowed false with
            // a reason.
            canWrite.addProperty("allowed", true);
            conv.add("can_write", canWrite);
            JsonObject chat = c.state.find("chats", "peer_id", peer);
            if (chat != null) {
                JsonObject settings = chat.deepCopy();
                settings.remove("peer_id");
                conv.add("chat_settings", settings);
            }
            owners.add(peer);
            JsonObject item = new JsonObject();
            item.add("conversation", conv);
            item.add("last_message", view(last));
            items.add(item);
        }
        JsonArray sorted = new JsonArray();
        while (!items.isEmpty()) {
            JsonObject latest = items.get(0);
            for (JsonObject item : items) {
                if (State.num(item.getAsJsonObject("last_message"), "id") > State.num(latest.getAsJsonObject("last_message"), "id")) {
                    latest = item;
                }
            }
            items.remove(latest);
            sorted.add(latest);
        }
        JsonObject out = GroupHandlers.page(c, sorted);
        out.addProperty("unread_count", unreadPeers);
        owners.add(c.me);
        c.state.addOwners(out, owners, c.me);
        return out;
    }

    /** The messages of the caller's (or group_id's) conversation with the peer; error 100 when there are none. */
    private static List<JsonObject> conversation(Call c) {
        List<JsonObject> all = history(c, mailbox(c), peer(c));
        if (all.isEmpty()) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: peer_id is invalid");
        }
        return all;
    }

    /** A message of the mailbox by id; error 100 when the mailbox has none. */
    private static JsonObject message(Call c, long box, long id) {
        for (JsonObject m : c.state.where("messages", "mailbox", box)) {
            if (State.num(m, "id") == id) {
                return m;
            }
        }
        throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: message_ids is invalid");
    }

    /** The data file's "messages_allowed" entry {group_id, user_id} of the community group_id and the user, or null. */
    private static JsonObject allowance(Call c, long userId) {
        long gid = c.groupId();
        if (gid == 0) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: group_id is undefined");
        }
        for (JsonObject a : c.state.where("messages_allowed", "group_id", gid)) {
            if (State.num(a, "user_id") == userId) {
                return a;
            }
        }
        return null;
    }

    /** The members of chat_id; error 100 for an unknown chat. */
    private static JsonArray members(Call c) {
        mailbox(c);
        JsonObject chat = c.state.find("chats", "peer_id", State.CHAT_BASE + c.reqLng("chat_id"));
        if (chat == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: chat_id is invalid");
        }
        if (!chat.has("members")) {
            chat.add("members", new JsonArray());
        }
        return chat.getAsJsonArray("members");
    }

    /** The messages of a mailbox with one peer, oldest first. */
    static List<JsonObject> history(Call c, long box, long peer) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject m : c.state.where("messages", "mailbox", box)) {
            if (State.num(m, "peer_id") == peer) {
                out.add(m);
            }
        }
        return out;
    }

    /** A message as the API shows it. */
    static JsonObject view(JsonObject m) {
        JsonObject v = m.deepCopy();
        v.addProperty("out", State.num(m, "from_id") == State.num(m, "mailbox") ? 1 : 0);
        v.remove("mailbox");
        if (!v.has("read_state")) {
            v.addProperty("read_state", 1);
        }
        return v;
    }

    static List<Long> owners(JsonArray messages, long me) {
        List<Long> ids = new ArrayList<Long>();
        for (JsonElement e : messages) {
            ids.add(State.num(e.getAsJsonObject(), "from_id"));
            ids.add(State.num(e.getAsJsonObject(), "peer_id"));
        }
        ids.add(me);
        return ids;
    }

    /** The caller's mailbox, or the community's (group_id) when the caller manages it. */
    static long mailbox(Call c) {
        long gid = c.groupId();
        if (gid == 0) {
            return c.me;
        }
        c.needLevel(gid, 1);
        return -gid;
    }

    /** The peer of peer_id, user_id, chat_id or domain; error 100 when none is given or it is unknown. */
    static long peer(Call c) {
        long peer;
        if (c.has("chat_id")) {
            peer = State.CHAT_BASE + c.lng("chat_id", 0);
        } else if (c.has("domain")) {
            return WallHandlers.owner(c);
        } else {
            peer = c.has("peer_id") ? c.lng("peer_id", 0) : c.reqLng("user_id");
        }
        if (peer < State.CHAT_BASE && c.state.owner(peer) == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: peer_id is invalid");
        }
        return peer;
    }

    /** Adds a message to a mailbox and its long-poll event (type 4). */
    private static JsonObject store(Call c, long box, long peer, long from, int read) {
        JsonObject m = new JsonObject();
        m.addProperty("id", c.state.nextId("messages"));
        m.addProperty("mailbox", box);
        m.addProperty("peer_id", peer);
        m.addProperty("from_id", from);
        m.addProperty("date", c.state.now());
        m.addProperty("text", c.str("message", ""));
        m.addProperty("read_state", read);
        m.addProperty("random_id", c.lng("random_id", 0));
        if (c.has("attachment")) {
            c.params.put("attachments", c.params.get("attachment"));
            m.add("attachments", WallHandlers.attachments(c));
        }
        WallHandlers.geo(c, m);
        if (c.has("forward_messages")) {
            JsonArray fwd = new JsonArray();
            for (String id : c.list("forward_messages")) {
                JsonObject original = c.state.find("messages", "id", Long.parseLong(id.substring(id.indexOf('_') + 1)));
                if (original != null) {
                    fwd.add(view(original));
                }
            }
            m.add("fwd_messages", fwd);
        }
        if (from < 0 && box == from) {
            m.addProperty("admin_author_id", c.me);
        }
        c.state.list("messages").add(m);
        JsonArray update = new JsonArray();
        update.add(4);
        update.add(State.num(m, "id"));
        update.add((from == box ? 2 : 0) | (read == 0 ? 1 : 0));
        update.add(peer);
        update.add(State.num(m, "date"));
        update.add("");
        update.add(State.text(m, "text"));
        JsonObject extra = new JsonObject();
        extra.addProperty("from", String.valueOf(from));
        if (m.has("admin_author_id")) {
            extra.addProperty("from_admin", String.valueOf(c.me));
        }
        update.add(extra);
        update.add(State.num(m, "random_id"));
        c.state.event(box, update);
        return m;
    }

    private static long parse(String s, long def) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return def;
        }
    }
}
