/*
 * Turns one page of feed events into UnifiedObjectRef items. From the same reply it builds lookup
 * maps of user profiles, groups, photos and videos, and binds them into each event. newFrom holds
 * the cursor for the next page, and reachedEnd becomes true when the reply has no cursor or no
 * events. addHeaders then mixes ArgHolder section headers and dividers into the event list and
 * ends it with a divider. mergeFrom removes that last element before appending a later page's
 * events, so parseJson must run before the other two.
 */
package com.vk.admin.ads.details;

import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.ApiResponse;
import com.vk.admin.model.ArgHolder;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.UserProfile;
import com.vk.admin.model.Video;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.attachments.Photo;
import com.vk.admin.api.model.feed.UnifiedObjectRef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventFeedResponse extends Attachment {
    private ItemList events;
    private String newFrom;
    private boolean reachedEnd = false;

    public String getNewFrom() {
        return newFrom;
    }

    public ItemList getEvents() {
        return events;
    }

    public boolean getReachedEnd() {
        return reachedEnd;
    }

    /**
     * Removes the last element whatever it is, so it relies on addHeaders having ended the list
     * with a divider. It also needs events to exist, so parseJson must have run. The cursor and
     * end flag are taken from result.
     */
    public void mergeFrom(EventFeedResponse result) {
        if(result == null) return;
        // drop the trailing divider before appending
        if(events.getItems().size() > 0) {
             events.getItems().remove(events.getItems().size() - 1);
        }
        events.getItems().addAll(result.getEvents().getItems());
        newFrom = result.getNewFrom();
        reachedEnd = result.getReachedEnd();
    }

    @Override
    public void parseJson(JSONObject o) throws JSONException {
        if(o != null) {
            if(o.has("response")) {
                o = o.getJSONObject("response");
            }

            events = new ItemList(UnifiedObjectRef.class);
            events.parseJson(o);

            // Either a reply without new_from or a reply with zero events marks the end, even when
            // the reply still carries a cursor.
            if(o.has("new_from")) {
                newFrom = o.optString("new_from");
            } else {
                reachedEnd = true;
            }

            if(events.getItems().size() == 0) {
                reachedEnd = true;
            }

            // Profiles and groups share one map: users are stored under their id and groups under
            // the negated id, so a group with id 5 is found at -5.
            Map<Long, Attachment> users = new HashMap<Long, Attachment>();
            if(o.has("profiles")) {
                JSONArray jprofiles = o.optJSONArray("profiles");
                for(int i = 0; i < jprofiles.length(); i++) {
                    UserProfile u = UserProfile.fromJson( jprofiles.optJSONObject(i) );
                    users.put(u.getId(), u);
                }
            }

            // groups are keyed by negative id
            if(o.has("groups")) {
                JSONArray jgroups = o.optJSONArray("groups");
                for(int i = 0; i < jgroups.length(); i++) {
                    Group g = Group.fromJson( jgroups.optJSONObject(i) );
                    users.put(-g.getId(), g);
                }
            }

            // Photos and videos are keyed by their JSON object key exactly as sent. Values that
            // are not objects are skipped, and a video whose key matches a photo's replaces it.
            Map<String, Attachment> media = new HashMap<String, Attachment>();
            if( !o.isNull("photos") ) {
                JSONObject jphotos = o.optJSONObject("photos");
                Iterator<String> i = jphotos.keys();
                while(i.hasNext()) {
                    String key = i.next();
                    Object jchild = jphotos.get(key);
                    if (jchild instanceof JSONObject) {
                        Photo p = Photo.fromJson((JSONObject) jchild);
                        media.put(key, p);
                    }
                }
            }

            if( !o.isNull("videos") ) {
                JSONObject jvideos = o.optJSONObject("videos");
                Iterator<String> i = jvideos.keys();
                while(i.hasNext()) {
                    String key = i.next();
                    Object jchild = jvideos.get(key);
                    if (jchild instanceof JSONObject) {
                        Video v = Video.fromJson((JSONObject) jchild);
                        media.put(key, v);
                    }
                }
            }

            // The raw-type cast views the Attachment list as UnifiedObjectRef items. This runs
            // before addHeaders has inserted any ArgHolder rows.
            ArrayList<UnifiedObjectRef> objects = (ArrayList<UnifiedObjectRef>) (ArrayList) events.getItems();
            for(UnifiedObjectRef uRef : objects) {
                uRef.getUnifiedObject().bindProfiles(users, media);
            }
        }
    }


    /**
     * A divider is an ArgHolder whose flags is set to 1. Headers are made through setArgs with a
     * title and 0 (viewed) or 1 (new).
     */
    private ArgHolder createDivider() {
        ArgHolder divider = new ArgHolder();
        divider.flags = 1;
        return divider;
    }

    // inserts "new" / "viewed" section headers and dividers between the events
    public void addHeaders(boolean isRefresh) {
        // Example without refresh, for events [new A, new B, viewed C]: the list becomes [new
        // header, A, B, divider, viewed header, C, divider]. On refresh, new events get no header.
        // A leading run of viewed events also gets none, because wasNew starts false and the i ==
        // 0 case applies only without refresh.
        if(events.getItems().size() > 0) {
            boolean wasNew = false;

            for(int i = 0; i < events.getItems().size(); i++) {
                UnifiedObjectRef uRef = (UnifiedObjectRef) events.getItems().get(i);
                if(uRef.isNew() != wasNew || (i == 0 && !isRefresh)) {
                    if(!uRef.isNew()) {
                        if(i != 0) {
                            events.getItems().add(i, createDivider());
                            // Each insert pushes the current event one place forward, so i is
                            // moved on to keep pointing at it.
                            i++;
                        }

                        ArgHolder header = new ArgHolder();
                        header.setArgs(App.getInstance().getString(R.string.viewed_events_header), 0 );
                        events.getItems().add(i, header);
                        i++;
                    } else if (!isRefresh) {
                        ArgHolder header = new ArgHolder();
                        header.setArgs(App.getInstance().getString(R.string.new_events_header), 1 );
                        events.getItems().add(i, header);
                        i++;
                    }
                }

                wasNew = uRef.isNew();
            }
        }

        // On refresh the divider is added even to an empty list, so a later mergeFrom always finds
        // an element to remove.
        if(isRefresh || events.getItems().size() > 0)
            events.getItems().add( createDivider() );
    }

    @Override
    public String getTitle() {
        return null;
    }


    public static EventFeedResponse from(ApiResponse r) {
        return (EventFeedResponse) r.parser;
    }
}
