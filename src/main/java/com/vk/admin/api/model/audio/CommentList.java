/*
 * Holds one page of comments in two lists: pending, fetched but not yet shown, and visible,
 * backing a RecyclerView adapter. parseResponse reads profiles and groups into a lookup map,
 * builds comments with their author attached and a reply-to name, and stores them in reverse array
 * order. revealPendingItems then moves comments from the end of the pending list into the visible
 * list below a fixed number of leading rows, notifying the adapter and holding the scroll
 * position, and reports a load state code. Many public methods simply forward to these two or to
 * the list getters.
 */
package com.vk.admin.api.model.audio;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Comment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.d.t.poll.Poll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentList extends Attachment {

    /**
     * Authors keyed by id, users under their own id and groups under their negated id; filled per
     * response and cleared once its comments are built.
     */
    private Map<Long, Attachment> profiles;
    private ArrayList<Attachment> pendingItems;
    private ArrayList<Attachment> visibleItems;
    /**
     * Total reported by the server, compared against visible comment rows to decide whether
     * everything is shown.
     */
    private int totalCount;
    /**
     * Cleared after the first scroll correction, so later reveals neither record nor restore the
     * scroll position.
     */
    private boolean autoScroll = true;

    public static CommentList fromHolder(ApiResponse holder) {
        return (CommentList) holder.parser;
    }

    public ArrayList<Attachment> getPendingItems() {
        if (pendingItems == null) {
            pendingItems = new ArrayList<>();
        }
        return pendingItems;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Takes src's pending comments and total but empties the visible list, so the next reveal
     * starts over.
     */
    public void copyFrom(CommentList src) {
        getPendingItems().clear();
        getPendingItems().addAll(src.getPendingItems());
        getVisibleItems().clear();
        totalCount = src.totalCount;
    }

    public ArrayList<Attachment> getVisibleItems() {
        if (visibleItems == null) {
            visibleItems = new ArrayList<>();
        }
        return visibleItems;
    }

    public static CommentList fromJson(JSONObject json) throws JSONException {
        CommentList obj = new CommentList();
        obj.parseJson(json);
        return obj;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        parseResponse(json, 0);
    }

    public void parseResponse(JSONObject json, long newCommentId) throws JSONException {
        if (json != null) {
            if (json.has("response")) {
                // Accepts both a wrapped response and the inner object itself.
                json = json.getJSONObject("response");
            }

            if (json.has("profiles")) {
                JSONArray arr = json.getJSONArray("profiles");
                if (profiles == null) {
                    profiles = new HashMap();
                }
                for (int i = 0; i < arr.length(); i++) {
                    UserProfile profile = UserProfile.fromJson(arr.getJSONObject(i));
                    profiles.put(profile.getUserId(), profile);
                }
            }

            if (json.has("groups")) {
                JSONArray arr = json.getJSONArray("groups");
                if (profiles == null) {
                    profiles = new HashMap();
                }
                for (int i = 0; i < arr.length(); i++) {
                    Group group = Group.fromJson(arr.getJSONObject(i));
                    // Negating the group id keeps groups and users in one map without clashes.
                    profiles.put(-group.getId(), group);
                }
            }

            // An absent count resets the total to zero.
            totalCount = json.optInt("count");

            if (json.has("items")) {
                // Each items array replaces any pending comments left from a previous parse.
                pendingItems = new ArrayList();
                JSONArray arr = json.getJSONArray("items");
                if (profiles == null) {
                    profiles = new HashMap();
                }
                for (int i = 0; i < arr.length(); i++) {
                    Comment comment = Comment.fromJson(arr.getJSONObject(i));
                    // If the author was in neither profiles nor groups, null is attached.
                    comment.setAttachment(profiles.get(comment.getFromId()));
                    if (comment.getReplyToUserId() != null) {
                        Attachment replyToUser = profiles.get(comment.getReplyToUserId());
                        if (replyToUser instanceof UserProfile) {
                            // The reply target's display name is stored as the comment's raw text.
                            comment.setRawText(((UserProfile) replyToUser).getFullName());
                        } else if (replyToUser instanceof Group) {
                            comment.setRawText(((Group) replyToUser).getName());
                        }
                    }
                    // Prepending reverses the array, so the end of pendingItems holds the first
                    // comment of the response and is revealed first.
                    pendingItems.add(0, comment);
                }
                if (profiles != null) {
                    // Profiles are dropped here, so a later response must bring its own authors.
                    profiles.clear();
                }
            }

            // The poll is closed and attached only when the last pending comment, the first in the
            // response, has the id passed as newCommentId; parseJson passes 0.
            if (json.has("poll")) {
                Poll poll = Poll.fromJson(json.getJSONObject("poll"));
                poll.setClosed(true);
                Comment lastComment = (Comment) pendingItems.get(pendingItems.size() - 1);
                if (lastComment.getId() == newCommentId) {
                    lastComment.getAttachmentInfo().setPoll(poll);
                }
            }
        }
    }

    public void setTotalCount(int commentCount) {
        this.totalCount = commentCount;
    }

    /**
     * sz is the count of leading non-comment rows in the visible list. Returns 1 when visible
     * comments equal the total, 2 when more exist but none are pending, otherwise 3; for example
     * total 10, a visible list of 6 with sz 1 (5 comments) and nothing pending gives 2.
     */
    public int getLoadState(int sz) {
        if (totalCount == getVisibleItems().size() - sz) {
            return 1;
        }
        if (totalCount != getVisibleItems().size() - sz && getPendingItems().size() == 0) {
            return 2;
        }
        if (getPendingItems().size() != 0) {
            return 3;
        }
        return 4;
    }

    public int revealPendingItems(RecyclerView recyclerView, int revealCount, int sz, boolean scrollToEnd) {
        // Asking for more than is pending reveals all of them.
        if (revealCount > getPendingItems().size()) {
            revealCount = this.pendingItems.size();
        }
        // Code 4 tells the caller nothing was revealed because nothing is pending and the list is
        // still incomplete.
        if (revealCount == 0 && getLoadState(sz) == 2) {
            return 4;
        }
        int n = 0;
        RecyclerView.LayoutManager llm = recyclerView.getLayoutManager();
        // Stacking from the end keeps the list anchored to its bottom when rows are added.
        if (scrollToEnd && (llm instanceof LinearLayoutManager)) {
            ((LinearLayoutManager) llm).setStackFromEnd(true);
        }
        int visibleIndex = 0;
        int offset = 0;

        // Remembers the last visible row and its top edge so that row can be held in place while
        // rows are inserted above it.
        if (autoScroll && scrollToEnd && (llm instanceof LinearLayoutManager)) {
            visibleIndex = ((LinearLayoutManager) llm).findLastVisibleItemPosition();
            View visibleView = llm.findViewByPosition(visibleIndex);
            offset = visibleView != null ? visibleView.getTop() : 0;
        }
        while (n != revealCount) {
            Comment item = (Comment) pendingItems.get(pendingItems.size() - 1);
            // Each comment goes to index sz, right after the leading rows, pushing earlier
            // revealed ones down; with pending [c3, c2, c1] and revealCount 2, c1 then c2 are
            // inserted, giving c2, c1 below the leading rows.
            getVisibleItems().add(0 + sz, item);
            pendingItems.remove(item);
            n++;
            recyclerView.getAdapter().notifyItemInserted(0 + sz);
            // The remembered row has moved down by n, so it is scrolled back into place with the
            // same offset; a remembered index of 0 skips this.
            if ((visibleIndex != 0) && (llm instanceof LinearLayoutManager)) {
                ((LinearLayoutManager) llm).scrollToPositionWithOffset(visibleIndex + n, offset);
                autoScroll = false;
            }
        }
        return getLoadState(sz);
    }

    /**
     * The comments shown in the list.
     */
    public ArrayList<Attachment> getItems() {
        return getVisibleItems();
    }

    public ArrayList<Attachment> getList() {
        return getVisibleItems();
    }

    /**
     * The comments fetched but not shown yet.
     */
    public ArrayList<Attachment> getPageItems() {
        return getPendingItems();
    }

    public ArrayList<Attachment> getLoadedItems() {
        return getPendingItems();
    }

    public void parseJson(JSONObject json, long newCommentId) throws JSONException {
        parseResponse(json, newCommentId);
    }

    public void merge(CommentList src) {
        copyFrom(src);
    }

    public int getCount(int sz) {
        return getLoadState(sz);
    }

    public int getLoadMode(int sz) {
        return getLoadState(sz);
    }

    public int getMoreButtonMode(int sz) {
        return getLoadState(sz);
    }

    public int addComments(RecyclerView recyclerView, int revealCount, int sz, boolean scrollToEnd) {
        return revealPendingItems(recyclerView, revealCount, sz, scrollToEnd);
    }

    public int addToList(RecyclerView recyclerView, int revealCount, int sz, boolean scrollToEnd) {
        return revealPendingItems(recyclerView, revealCount, sz, scrollToEnd);
    }

    public int computeButtonMode(RecyclerView recyclerView, int revealCount, int sz, boolean scrollToEnd) {
        return revealPendingItems(recyclerView, revealCount, sz, scrollToEnd);
    }

    public int loadInto(RecyclerView recyclerView, int revealCount, int sz, boolean scrollToEnd) {
        return revealPendingItems(recyclerView, revealCount, sz, scrollToEnd);
    }
}
