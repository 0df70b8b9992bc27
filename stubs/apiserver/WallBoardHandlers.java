/* Stand-in for the social network's API server (not a rebuild of it): likes, poll votes and voters and the
 * discussion board (board.*, execute.getTopic), who liked or shared, post reports, link checks, short names
 * and new or edited polls, answered from and written to the data file's "posts", "comments", "topics",
 * "topic_comments", "reports" and "polls". */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Likes are user id arrays under "likes" of a post or comment; a poll is a post's "poll" attachment
 * whose answers keep their "voters"; topics are {"id","owner_id","title","created","created_by",
 * "updated","updated_by","is_closed","is_fixed"}, topic comments add "topic_id".
 */
public class WallBoardHandlers {

    /** likes.add: the caller likes a post or comment; answers the new count. */
    public Object likes_add(Call c) {
        return like(c, true);
    }

    /** likes.delete: takes the caller's like back. */
    public Object likes_delete(Call c) {
        return like(c, false);
    }

    /** execute.voteUnvote: casts (vote=1) or takes back the caller's vote; answers the poll. */
    public Object execute_voteUnvote(Call c) {
        JsonObject poll = poll(c, c.lng("owner_id", c.me), c.reqLng("poll_id"));
        long answerId = c.lng("answer_id", 0);
        boolean found = false;
        for (JsonElement e : poll.getAsJsonArray("answers")) {
            JsonObject answer = e.getAsJsonObject();
            JsonArray voters = array(answer, "voters");
            voters.remove(new JsonPrimitive(c.me));
            if (State.num(answer, "id") == answerId) {
                found = true;
                if (c.flag("vote")) {
                    voters.add(c.me);
                }
            }
        }
        if (!found) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: answer_id is invalid");
        }
        return pollView(poll, c.me);
    }

    /**
     * execute.getLikesList: who liked an item, as {"friends":{count,items:[ids]},"all":{count,items},
     * "copies":{count,items}}; users carry "type":"profile". The copies of a post are the walls whose
     * posts share it (a "wall" attachment naming it).
     */
    public Object execute_getLikesList(Call c) {
        JsonObject item = likedItem(c);
        JsonArray all = new JsonArray();
        JsonArray friends = new JsonArray();
        JsonObject me = c.state.user(c.me);
        for (JsonElement id : array(item, "likes")) {
            JsonObject u = c.state.userView(c.state.user(id.getAsLong()));
            u.addProperty("type", "profile");
            all.add(u);
            if (me != null && me.has("friends") && me.getAsJsonArray("friends").contains(id)) {
                friends.add(id);
            }
        }
        JsonObject out = new JsonObject();
        out.add("friends", counted(friends));
        out.add("all", counted(all));
        JsonArray copies = new JsonArray();
        for (JsonElement e : c.req("type").equals("post") ? c.state.list("posts") : new JsonArray()) {
            long wall = State.num(e.getAsJsonObject(), "owner_id");
            for (JsonElement a : array(e.getAsJsonObject(), "attachments")) {
                JsonObject shared = a.getAsJsonObject().getAsJsonObject("wall");
                if (shared != null && State.num(shared, "owner_id") == c.lng("owner_id", c.me) && State.num(shared, "id") == c.reqLng("item_id")) {
                    JsonObject who = wall > 0 ? c.state.userView(c.state.user(wall)) : c.state.groupView(c.state.group(-wall), c.me);
                    if (wall > 0) {
                        who.addProperty("type", "profile");
                    }
                    copies.add(who);
                }
            }
        }
        out.add("copies", counted(copies));
        return out;
    }

    /**
     * execute.getPollVoters: the voters of a poll's answers (answer_ids) as {"all":{count,items},
     * "friends":{count,items}}, the friends being the caller's; an anonymous poll names none.
     */
    public Object execute_getPollVoters(Call c) {
        JsonObject poll = poll(c, c.lng("owner_id", c.me), c.reqLng("poll_id"));
        if (State.num(poll, "anonymous") == 1) {
            throw new Call.ApiException(15, "Access denied: poll is anonymous");
        }
        List<String> answerIds = c.list("answer_ids");
        JsonObject me = c.state.user(c.me);
        JsonArray all = new JsonArray();
        JsonArray friends = new JsonArray();
        for (JsonElement e : poll.getAsJsonArray("answers")) {
            if (answerIds.contains(String.valueOf(State.num(e.getAsJsonObject(), "id")))) {
                for (JsonElement id : array(e.getAsJsonObject(), "voters")) {
                    all.add(c.state.userView(c.state.user(id.getAsLong())));
                    if (me != null && me.has("friends") && me.getAsJsonArray("friends").contains(id)) {
                        friends.add(c.state.userView(c.state.user(id.getAsLong())));
                    }
                }
            }
        }
        JsonObject out = new JsonObject();
        out.add("all", counted(all));
        out.add("friends", counted(friends));
        return out;
    }

    /** wall.reportPost: keeps the report under "reports"; the post must exist. */
    public Object wall_reportPost(Call c) {
        long owner = c.reqLng("owner_id");
        long id = c.reqLng("post_id");
        if (c.state.owned("posts", owner, id) == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: post_id is invalid");
        }
        JsonObject report = new JsonObject();
        report.addProperty("type", "post");
        report.addProperty("owner_id", owner);
        report.addProperty("item_id", id);
        report.addProperty("reason", c.num("reason", 0));
        report.addProperty("from_id", c.me);
        c.state.list("reports").add(report);
        return 1;
    }

    /** utils.resolveScreenName: the user or community of a short name as {"type","object_id"}; [] when none has it. */
    public Object utils_resolveScreenName(Call c) {
        String name = c.req("screen_name");
        JsonObject u = c.state.userByKey(name);
        // Only users and communities are looked up, so the short name of an application gives []
        // in this stub, while the live API resolves it with type "application".
        JsonObject g = u == null ? c.state.groupByKey(name) : null;
        if (u == null && g == null) {
            return new JsonArray();
        }
        JsonObject out = new JsonObject();
        out.addProperty("type", u != null ? "user" : State.text(g, "type"));
        out.addProperty("object_id", State.num(u != null ? u : g, "id"));
        return out;
    }

    /** utils.checkLink: every link the data file's "banned_links" does not hold is "not_banned". */
    public Object utils_checkLink(Call c) {
        String url = c.req("url");
        JsonObject out = new JsonObject();
        // A link is "banned" only when the exact url string is in the data file's "banned_links",
        // and the status is never anything but "banned" or "not_banned"; the live API checks the
        // link itself and can also answer "processing".
        out.addProperty("status", c.state.list("banned_links").contains(new JsonPrimitive(url)) ? "banned" : "not_banned");
        out.addProperty("link", url);
        return out;
    }

    /**
     * polls.create: a new poll under "polls" ({"id","owner_id","question","anonymous","answers"});
     * add_answers is a JSON array of texts. Answers the poll.
     */
    public Object polls_create(Call c) {
        long owner = c.lng("owner_id", c.me);
        if (owner < 0) {
            c.needLevel(-owner, 1);
        }
        JsonArray texts;
        try {
            texts = com.google.gson.JsonParser.parseString(c.req("add_answers")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: add_answers is invalid");
        }
        if (texts.size() == 0) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: add_answers is empty");
        }
        JsonObject poll = new JsonObject();
        long id = c.state.nextId("polls");
        poll.addProperty("id", id);
        poll.addProperty("owner_id", owner);
        poll.addProperty("created", c.state.now());
        poll.addProperty("question", c.req("question"));
        poll.addProperty("anonymous", c.flag("is_anonymous") ? 1 : 0);
        JsonArray answers = new JsonArray();
        for (int i = 0; i < texts.size(); i++) {
            JsonObject answer = new JsonObject();
            answer.addProperty("id", id * 100 + i + 1);
            answer.addProperty("text", texts.get(i).getAsString());
            answer.add("voters", new JsonArray());
            answers.add(answer);
        }
        poll.add("answers", answers);
        c.state.list("polls").add(poll);
        return pollView(poll, c.me);
    }

    /**
     * polls.edit: a new question and answers for a poll of the owner: add_answers a JSON array of
     * texts, edit_answers a JSON object of answer id to text, delete_answers a JSON array of answer ids.
     */
    public Object polls_edit(Call c) {
        long owner = c.lng("owner_id", c.me);
        JsonObject poll = poll(c, owner, c.reqLng("poll_id"));
        if (owner < 0) {
            c.needLevel(-owner, 1);
        }
        JsonArray answers = poll.getAsJsonArray("answers");
        long next = State.num(poll, "id") * 100 + 1;
        for (JsonElement a : answers) {
            next = Math.max(next, State.num(a.getAsJsonObject(), "id") + 1);
        }
        try {
            if (c.has("delete_answers")) {
                for (JsonElement id : com.google.gson.JsonParser.parseString(c.req("delete_answers")).getAsJsonArray()) {
                    for (int i = answers.size() - 1; i >= 0; i--) {
                        if (State.num(answers.get(i).getAsJsonObject(), "id") == id.getAsLong()) {
                            answers.remove(i);
                        }
                    }
                }
            }
            if (c.has("edit_answers")) {
                for (java.util.Map.Entry<String, JsonElement> e : com.google.gson.JsonParser.parseString(c.req("edit_answers")).getAsJsonObject().entrySet()) {
                    for (JsonElement a : answers) {
                        if (String.valueOf(State.num(a.getAsJsonObject(), "id")).equals(e.getKey())) {
                            a.getAsJsonObject().addProperty("text", e.getValue().getAsString());
                        }
                    }
                }
            }
            if (c.has("add_answers")) {
                for (JsonElement text : com.google.gson.JsonParser.parseString(c.req("add_answers")).getAsJsonArray()) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("id", next++);
                    answer.addProperty("text", text.getAsString());
                    answer.add("voters", new JsonArray());
                    answers.add(answer);
                }
            }
        } catch (RuntimeException e) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: answers are invalid");
        }
        if (c.has("question")) {
            poll.addProperty("question", c.str("question", ""));
        }
        return 1;
    }

    /** polls.getById: a poll made by polls.create. */
    public Object polls_getById(Call c) {
        // Only polls under "polls" are found, so a poll that exists only as a post's "poll"
        // attachment gives error 100 here, although the poll() helper and the live API both find
        // it.
        JsonObject poll = c.state.owned("polls", c.lng("owner_id", c.me), c.reqLng("poll_id"));
        if (poll == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: poll_id is invalid");
        }
        return pollView(poll, c.me);
    }

    /** board.getTopics: the community's topics, pinned first; extended=1 adds the authors. */
    public Object board_getTopics(Call c) {
        long group = groupOf(c);
        JsonArray items = new JsonArray();
        List<JsonObject> topics = c.state.where("topics", "owner_id", -group);
        for (int fixed = 1; fixed >= 0; fixed--) {
            for (JsonObject t : topics) {
                if (State.num(t, "is_fixed") == fixed) {
                    items.add(topicView(c, t));
                }
            }
        }
        JsonObject out = GroupHandlers.page(c, items);
        if (c.flag("extended")) {
            List<Long> ids = new ArrayList<Long>();
            for (JsonObject t : topics) {
                ids.add(State.num(t, "created_by"));
                ids.add(State.num(t, "updated_by"));
            }
            c.state.addOwners(out, ids, c.me);
        }
        return out;
    }

    /** board.addTopic: a new topic with its first comment; answers the topic id. */
    public Object board_addTopic(Call c) {
        long group = groupOf(c);
        String title = c.req("title");
        if (!c.has("text") && !c.has("attachments")) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: text is empty");
        }
        long fromId = c.lng("from_group", 0) != 0 ? -group : c.me;
        if (fromId < 0) {
            c.needLevel(group, 1);
        }
        JsonObject t = new JsonObject();
        t.addProperty("id", c.state.nextId("topics"));
        t.addProperty("owner_id", -group);
        t.addProperty("title", title);
        t.addProperty("created", c.state.now());
        t.addProperty("created_by", fromId);
        t.addProperty("updated", c.state.now());
        t.addProperty("updated_by", fromId);
        t.addProperty("is_closed", 0);
        t.addProperty("is_fixed", 0);
        c.state.list("topics").add(t);
        addComment(c, t, fromId, c.str("text", ""));
        return State.num(t, "id");
    }

    /** board.createComment: a comment in an open topic; answers its id. */
    public Object board_createComment(Call c) {
        JsonObject t = topic(c);
        if (State.num(t, "is_closed") == 1) {
            throw new Call.ApiException(15, "Access denied: topic is closed");
        }
        if (!c.has("message") && !c.has("attachments") && !c.has("sticker_id")) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        }
        long fromId = c.lng("from_group", 0) != 0 ? State.num(t, "owner_id") : c.me;
        if (fromId < 0) {
            c.needLevel(-fromId, 1);
        }
        return State.num(addComment(c, t, fromId, c.str("message", "")), "id");
    }

    /** board.editComment: new text for the caller's own comment. */
    public Object board_editComment(Call c) {
        JsonObject comment = comment(c, topic(c));
        if (State.num(comment, "from_id") != c.me && c.state.adminLevel(-State.num(comment, "owner_id"), c.me) < 1) {
            throw new Call.ApiException(15, "Access denied");
        }
        comment.addProperty("text", c.str("message", ""));
        return 1;
    }

    /** board.deleteComment: removes a comment of the caller or of a community the caller moderates. */
    public Object board_deleteComment(Call c) {
        JsonObject comment = comment(c, topic(c));
        if (State.num(comment, "from_id") != c.me) {
            c.needLevel(-State.num(comment, "owner_id"), 1);
        }
        c.state.list("topic_comments").remove(comment);
        return 1;
    }

    public Object board_deleteTopic(Call c) {
        JsonObject t = managedTopic(c);
        c.state.list("topics").remove(t);
        for (JsonObject comment : comments(c, t)) {
            c.state.list("topic_comments").remove(comment);
        }
        return 1;
    }

    public Object board_closeTopic(Call c) {
        managedTopic(c).addProperty("is_closed", 1);
        return 1;
    }

    public Object board_openTopic(Call c) {
        managedTopic(c).addProperty("is_closed", 0);
        return 1;
    }

    public Object board_fixTopic(Call c) {
        managedTopic(c).addProperty("is_fixed", 1);
        return 1;
    }

    public Object board_unfixTopic(Call c) {
        managedTopic(c).addProperty("is_fixed", 0);
        return 1;
    }

    /**
     * execute.getTopic: {"group":[community],"item":topic,"comments":{count,items,profiles,groups},
     * "first_comment_id","last_comment_id"}; sort=desc reads from the end, offset pages.
     */
    public Object execute_getTopic(Call c) {
        JsonObject t = topic(c);
        List<JsonObject> all = comments(c, t);
        JsonArray items = new JsonArray();
        for (JsonObject comment : all) {
            JsonObject v = comment.deepCopy();
            v.remove("likes");
            v.add("likes", likesView(comment, c.me));
            items.add(v);
        }
        if ("desc".equals(c.str("sort", "asc"))) {
            JsonArray reversed = new JsonArray();
            for (int i = items.size() - 1; i >= 0; i--) {
                reversed.add(items.get(i));
            }
            items = reversed;
        }
        JsonObject comments = GroupHandlers.page(c, items);
        List<Long> ids = new ArrayList<Long>();
        for (JsonObject comment : all) {
            ids.add(State.num(comment, "from_id"));
        }
        ids.add(c.me);
        c.state.addOwners(comments, ids, c.me);
        JsonObject out = new JsonObject();
        JsonArray group = new JsonArray();
        group.add(c.state.groupView(c.state.group(-State.num(t, "owner_id")), c.me));
        out.add("group", group);
        out.add("item", topicView(c, t));
        out.add("comments", comments);
        out.addProperty("first_comment_id", all.isEmpty() ? 0 : State.num(all.get(0), "id"));
        out.addProperty("last_comment_id", all.isEmpty() ? 0 : State.num(all.get(all.size() - 1), "id"));
        return out;
    }

    /**
     * board.getComments: the topic's comments in sort order (asc or desc), offset counted from
     * start_comment_id when given, with their authors.
     */
    public Object board_getComments(Call c) {
        List<JsonObject> all = comments(c, topic(c));
        if ("desc".equals(c.str("sort", "asc"))) {
            java.util.Collections.reverse(all);
        }
        int from = 0;
        for (int i = 0; i < all.size(); i++) {
            if (State.num(all.get(i), "id") == c.lng("start_comment_id", 0)) {
                from = i;
            }
        }
        JsonArray items = new JsonArray();
        List<Long> ids = new ArrayList<Long>();
        for (int i = from + c.num("offset", 0); i < all.size() && items.size() < c.num("count", 20); i++) {
            JsonObject v = all.get(i).deepCopy();
            v.add("likes", likesView(all.get(i), c.me));
            items.add(v);
            ids.add(State.num(v, "from_id"));
        }
        JsonObject out = new JsonObject();
        out.addProperty("count", all.size());
        out.add("items", items);
        c.state.addOwners(out, ids, c.me);
        return out;
    }

    private static JsonObject like(Call c, boolean add) {
        JsonObject item = likedItem(c);
        JsonArray likes = array(item, "likes");
        likes.remove(new JsonPrimitive(c.me));
        if (add) {
            likes.add(c.me);
        }
        JsonObject out = new JsonObject();
        out.addProperty("likes", likes.size());
        return out;
    }

    /** The post or comment of likes.* calls (type, owner_id, item_id). */
    private static JsonObject likedItem(Call c) {
        String type = c.req("type");
        long owner = c.lng("owner_id", c.me);
        long id = c.reqLng("item_id");
        JsonObject item;
        if (type.equals("post")) {
            item = c.state.owned("posts", owner, id);
        } else if (type.equals("comment")) {
            item = c.state.owned("comments", owner, id);
        } else if (type.equals("topic_comment")) {
            item = c.state.owned("topic_comments", owner, id);
        } else if (type.equals("photo") || type.equals("video") || type.equals("market")) {
            item = c.state.owned(type.equals("market") ? "market_items" : type + "s", owner, id);
        } else {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: type is invalid");
        }
        if (item == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: object not found");
        }
        return item;
    }

    private static JsonObject counted(JsonArray items) {
        JsonObject out = new JsonObject();
        out.addProperty("count", items.size());
        out.add("items", items);
        return out;
    }

    /** A "likes" array as the API's {"count","user_likes","can_like"}. */
    static JsonObject likesView(JsonObject item, long me) {
        JsonArray likes = item.has("likes") && item.get("likes").isJsonArray() ? item.getAsJsonArray("likes") : new JsonArray();
        JsonObject v = new JsonObject();
        v.addProperty("count", likes.size());
        v.addProperty("user_likes", likes.contains(new JsonPrimitive(me)) ? 1 : 0);
        v.addProperty("can_like", 1);
        return v;
    }

    private static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    /** A poll made by polls.create, or the poll attached to one of the owner's posts. */
    private static JsonObject poll(Call c, long owner, long id) {
        JsonObject made = c.state.owned("polls", owner, id);
        if (made != null) {
            return made;
        }
        for (JsonObject p : c.state.where("posts", "owner_id", owner)) {
            if (p.has("attachments")) {
                for (JsonElement e : p.getAsJsonArray("attachments")) {
                    JsonObject a = e.getAsJsonObject();
                    if ("poll".equals(State.text(a, "type")) && State.num(a.getAsJsonObject("poll"), "id") == id) {
                        return a.getAsJsonObject("poll");
                    }
                }
            }
        }
        throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: poll_id is invalid");
    }

    /** The poll with its counts and the caller's answer, as polls.getById answers it. */
    static JsonObject pollView(JsonObject poll, long me) {
        JsonObject v = poll.deepCopy();
        int total = 0;
        for (JsonElement e : poll.getAsJsonArray("answers")) {
            total += array(e.getAsJsonObject(), "voters").size();
        }
        long mine = 0;
        JsonArray answers = new JsonArray();
        for (JsonElement e : poll.getAsJsonArray("answers")) {
            JsonObject answer = e.getAsJsonObject().deepCopy();
            JsonArray voters = array(answer, "voters");
            if (voters.contains(new JsonPrimitive(me))) {
                mine = State.num(answer, "id");
            }
            answer.remove("voters");
            answer.addProperty("votes", voters.size());
            answer.addProperty("rate", total == 0 ? 0 : 100.0 * voters.size() / total);
            answers.add(answer);
        }
        v.add("answers", answers);
        v.addProperty("votes", total);
        v.addProperty("answer_id", mine);
        return v;
    }

    private static long groupOf(Call c) {
        long group = c.groupId();
        if (group == 0) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: group_id is undefined");
        }
        return group;
    }

    private static JsonObject topic(Call c) {
        JsonObject t = c.state.owned("topics", -groupOf(c), c.reqLng("topic_id"));
        if (t == null) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: topic_id is invalid");
        }
        return t;
    }

    private static JsonObject managedTopic(Call c) {
        JsonObject t = topic(c);
        c.needLevel(-State.num(t, "owner_id"), 1);
        return t;
    }

    private static JsonObject comment(Call c, JsonObject t) {
        JsonObject comment = c.state.owned("topic_comments", State.num(t, "owner_id"), c.reqLng("comment_id"));
        if (comment == null || State.num(comment, "topic_id") != State.num(t, "id")) {
            throw new Call.ApiException(100, "One of the parameters specified was missing or invalid: comment_id is invalid");
        }
        return comment;
    }

    private static List<JsonObject> comments(Call c, JsonObject t) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject comment : c.state.where("topic_comments", "owner_id", State.num(t, "owner_id"))) {
            if (State.num(comment, "topic_id") == State.num(t, "id")) {
                out.add(comment);
            }
        }
        return out;
    }

    private static JsonObject addComment(Call c, JsonObject t, long fromId, String text) {
        JsonObject comment = new JsonObject();
        comment.addProperty("id", c.state.nextId("topic_comments"));
        comment.addProperty("owner_id", State.num(t, "owner_id"));
        comment.addProperty("topic_id", State.num(t, "id"));
        comment.addProperty("from_id", fromId);
        comment.addProperty("date", c.state.now());
        comment.addProperty("text", text);
        c.state.list("topic_comments").add(comment);
        t.addProperty("updated", State.num(comment, "date"));
        t.addProperty("updated_by", fromId);
        return comment;
    }

    /** A topic with its comment count and, for preview, the first and last comment's text. */
    private static JsonObject topicView(Call c, JsonObject t) {
        JsonObject v = t.deepCopy();
        List<JsonObject> all = comments(c, t);
        v.addProperty("comments", all.size());
        if (!all.isEmpty() && c.num("preview", 0) > 0) {
            v.addProperty("first_comment", State.text(all.get(0), "text"));
            v.addProperty("last_comment", State.text(all.get(all.size() - 1), "text"));
        }
        return v;
    }
}
