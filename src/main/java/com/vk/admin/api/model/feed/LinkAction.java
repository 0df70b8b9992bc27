/*
 * Represents a link action from feed JSON and turns link URLs into screen intents. parseJson keeps
 * the type, URL and an optional context map. getIntent matches a URL against a pattern, maps known
 * object kinds to WrapperActivity extras and otherwise falls back to opening the URL in
 * WebViewActivity. Parcelling covers the superclass state, type and url.
 */
package com.vk.admin.api.model.feed;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.vk.admin.activities.WebViewActivity;
import com.vk.admin.activities.WrapperActivity;
import com.vk.admin.attachment.EmptyAttachment;
import com.vk.admin.utils.AdminLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class LinkAction extends EmptyAttachment implements Parcelable {

    private String type;
    private String url;
    /**
     * Null unless the JSON carried a "context" object; the values are stored as the raw JSON
     * values.
     */
    private Map<String, Object> context;

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if(json != null){
            if(json.has("response")){
                json = json.getJSONObject("response");
            }

            type = json.optString("type");
            url = json.optString("url");

            // A context that is not an object, such as a string or an array, is ignored and leaves
            // context null.
            Object jsonContext = json.opt("context");
            if(jsonContext instanceof JSONObject){
                context = new HashMap<>();
                JSONObject ctxObject = (JSONObject)jsonContext;
                Iterator<String> keys = ctxObject.keys();
                while(keys.hasNext()){
                    String key = keys.next();
                    context.put(key, ctxObject.opt(key));
                }
            }
        }
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(type);
        dest.writeString(url);
    }

    protected LinkAction(Parcel in) {
        super(in);
        type = in.readString();
        url = in.readString();
    }

    public LinkAction() {
    }

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * A null json yields an action whose fields are unset, and callers such as FeedBlock and
     * ActionButton receive that object instead of null.
     */
    public static LinkAction parse(JSONObject json) throws JSONException {
        LinkAction action = new LinkAction();
        action.parseJson(json);
        return action;
    }

    // Groups: 6 object type, 7 owner id, 8 object id, 10 query key, 11 query value
    private static String URL_PATTERN = "^((http[s]?):\\/\\/)?([^:\\/\\s]+)((\\/\\w+)*\\/)([a-zA-Z]+)(\\-?\\d+)?_?(\\d*)\\??(([a-zA-Z_]*)=?([\\S]*))?(#[\\S\\-]+)?$";
    /**
     * Returns an Intent for the given URL and never returns null, because every unmatched or
     * unhandled case ends in the web view fallback.
     */
    public static Intent getIntent(Context context, String url){

        Intent intent = null;
        if(url != null) {
            // Example: a path ending in wall-123_456?reply=789 gives object type "wall", owner
            // "-123", object "456", operation "reply" and operand "789".
            Pattern pattern = Pattern.compile(URL_PATTERN);
            Matcher matcher = pattern.matcher(url);
            if(matcher.find()){
                String objectType = matcher.group(6);
                String strOwnerId = matcher.group(7);
                String strObjId = matcher.group(8);
                String operation = matcher.group(10);
                String strObjOpId = matcher.group(11);

                // Ids default to 0 when their group is empty or absent, as with a path like
                // wall-123 that has no object part.
                long ownerId = 0;
                long objectId = 0;
                long opObjectId = 0;
                // One try covers all three parses, so a value too large for a long stops the
                // remaining parses and leaves them at 0.
                try {
                    if(strOwnerId != null) {
                        if (strOwnerId.length() > 0) {
                            ownerId = Long.parseLong(strOwnerId);
                        }
                    }
                    if(strObjId != null) {
                        if (strObjId.length() > 0) {
                            objectId = Long.parseLong(strObjId);
                        }
                    }
                    if(strObjOpId != null){
                        // Only an operand made entirely of digits is parsed; reply=abc keeps
                        // opObjectId at 0, and the reply branch still adds that 0 as the comment
                        // to select.
                        if (strObjOpId.length() > 0 && strObjOpId.matches("[0-9]+")) {
                            opObjectId = Long.parseLong(strObjOpId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(objectType != null) {
                    switch (objectType) {
                        // Wall, photo and video links share one shape: a fragment id, the owner
                        // id, the object id under a key for each type, and the reply operand as
                        // the comment to select.
                        case "wall":
                            intent = new Intent(context, WrapperActivity.class);
                            intent.putExtra("fragment_id", 21);
                            intent.putExtra("owner_id", ownerId);
                            intent.putExtra("item_id", objectId);
                            if(operation != null && strObjOpId != null){
                                if(operation.equals("reply")){
                                    intent.putExtra("comment_id_to_select", opObjectId);
                                }
                            }
                            break;
                        case "photo":
                            intent = new Intent(context, WrapperActivity.class);
                            intent.putExtra("fragment_id", 35);
                            intent.putExtra("owner_id", ownerId);
                            intent.putExtra("photo_id", objectId);
                            if(operation != null && strObjOpId != null){
                                if(operation.equals("reply")){
                                    intent.putExtra("comment_id_to_select", opObjectId);
                                }
                            }
                            break;
                        case "video":
                            intent = new Intent(context, WrapperActivity.class);
                            intent.putExtra("fragment_id", 38);
                            intent.putExtra("owner_id", ownerId);
                            intent.putExtra("video_id", objectId);
                            if(operation != null && strObjOpId != null){
                                if(operation.equals("reply")){
                                    intent.putExtra("comment_id_to_select", opObjectId);
                                }
                            }
                            break;
                        // Topics pass the owner as group_id and use the "post" operation instead
                        // of "reply", also setting from_end.
                        case "topic":
                            intent = new Intent(context, WrapperActivity.class);
                            intent.putExtra("fragment_id", 57);
                            intent.putExtra("group_id", ownerId);
                            intent.putExtra("topic_id", objectId);
                            if(operation != null && strObjOpId != null){
                                if(operation.equals("post")){
                                    intent.putExtra("comment_id_to_select", opObjectId);
                                    intent.putExtra("from_end", true);
                                }
                            }
                            break;
                        // Club links produce an intent only for act=members, passing the owner id
                        // as its original string with requests_page set; any other club link falls
                        // through to the web view.
                        case "club":
                            if(operation != null){
                                if(operation.equals("act") && strObjOpId != null){
                                    if(strObjOpId.equals("members")){
                                        intent = new Intent(context, WrapperActivity.class);
                                        intent.putExtra("fragment_id", 4);
                                        intent.putExtra("group_id", strOwnerId);
                                        intent.putExtra("requests_page", true);
                                    }
                                }
                            }
                            break;
                    }
                }
                // Logs the matched groups; absent groups appear as the text null.
                AdminLog.logInfo(objectType + "\n" + strOwnerId + "\n" + strObjId + "\n" + operation + "\n" + strObjOpId);
            }
        }

        // Reached when the URL is null, does not match, has an unhandled object type, or is a club
        // link other than act=members.
        if(intent == null){
            intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", "VK");
            intent.putExtra("overview", true);
            intent.putExtra("disabledLinks", false);
        }

        return intent;
    }

    public static final Parcelable.Creator<LinkAction> CREATOR = new Parcelable.Creator<LinkAction>() {
        @Override
        public LinkAction createFromParcel(Parcel source) {
            return new LinkAction(source);
        }

        @Override
        public LinkAction[] newArray(int size) {
            return new LinkAction[size];
        }
    };
}
