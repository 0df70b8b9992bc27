/*
 * Models one conversation message or chat service event, built from an API JSON object, a Parcel
 * or setters. parseJson fills ids, text, read/out flags, attachments, action data and forwarded
 * messages, which it parses recursively through parseNested, then precomputes the list preview and
 * time text. resolveProfiles later looks up the peer and sender in a ProfileList, and formatAction
 * rewrites the body of a service message into readable text, caching that wording. collectIds
 * walks a message and its forwarded messages to gather the user and group ids to load. A Parcel
 * carries only eight fields, so the other state reverts to its defaults after unparcelling.
 */
package com.vk.admin.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.R;
import com.vk.admin.api.TextFormatter;
import com.vk.admin.api.model.audio.AttachmentInfo;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.ads.details.ProfileList;
import com.vk.admin.utils.AdminLog;
import com.vk.admin.utils.CommonUtils;
import com.vk.admin.utils.PluralFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message2 extends Attachment implements Parcelable, Cloneable {
    /**
     * Formatted form of body. It is transient and built by buildText; getText rebuilds it when
     * null, for example after unparcelling.
     */
    private transient Spanned spannedText;
    private boolean fwdOnly;
    private boolean read;
    private boolean outgoing;
    private long fromId;
    /**
     * Nonzero marks a group chat. isChat, hasAvatar and the fromId choice in parseJson all depend
     * on it.
     */
    private long chatId = 0;
    /**
     * Zero means unset. The public constructor and parseJson replace a zero with a random nonzero
     * value.
     */
    private long randomId = 0;
    private long date;
    private String dateText;
    private String timeText;
    /**
     * Milliseconds of the last timeText formatting. Starting at 0 makes the first getTimeText call
     * always format.
     */
    private long lastTextUpdate;
    private long id;
    private long peerId;
    private String body;
    private ArrayList<Attachment> forwardedMessages;
    private boolean soundOff = true;
    private String title;

    private String photo;
    private Attachment owner;
    private long memberId = 0;
    private AttachmentInfo attachments;
    /**
     * Cached three-slot preview; see buildDisplayParts for what each slot holds.
     */
    private Object[] displayParts;
    private String actionType;
    private String actionText;
    /**
     * Wording produced by the first formatAction call, reused so later calls skip the profile
     * lookups.
     */
    private String cachedAction = null;
    private long adminId;
    private String summary;
    private ArrayList<String> tags;
    private boolean important;
    private boolean edited;
    private long[] activeUserIds;
    private int flags2;
    private int kind;
    private Attachment parent;
    private Attachment sender;
    private long senderId;
    private String serviceType;
    private int status;
    private long orderId;
    private ProfileList profiles;
    private boolean unsent;
    private boolean sending;
    private boolean highlighted;
    private int uploadProgress;
    private int stickerId;
    private GeoAttachment geo;
    private boolean forwarded;
    private String forwardMessageIds;

    /**
     * Draws values between 0 and Integer.MAX_VALUE - 1 until one is nonzero, because 0 would still
     * mean no id.
     */
    private void ensureRandomId() {
        while (randomId == 0)
            randomId = CommonUtils.randomInRange(0, Integer.MAX_VALUE - 1);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    private void buildText() {
        // Keeps spannedText in step with body; setBody calls this right after assigning body.
        spannedText = TextFormatter.parseText(body);
    }

    private boolean selected = false;
    private boolean saved = false;

    /**
     * The fwd argument is stored as the forwarded flag before parsing.
     */
    public static Message2 parseNested(JSONObject json, boolean fwd) throws JSONException {
        Message2 value = new Message2();
        value.setForwarded(fwd);
        value.parseJson(json);
        return value;
    }

    public static Message2 parse(JSONObject json) throws JSONException {
        Message2 value = new Message2();
        value.parseJson(json);
        return value;
    }

    // Largest power of two that does not exceed the value (0 for 0)
    private static int floorPowerOfTwo(int flags) {
        // Doubles x until it reaches the value, then halves it once if it overshot. For 13, x goes
        // 1, 2, 4, 8, 16, and 16 > 13 gives 8. For 8, the loop stops at 8 and returns 8. For 0, x
        // is 1 > 0 and halves to 0.
        int x = 1;
        while (x < flags)
            x *= 2;
        if (x > flags)
            x /= 2;
        return x;
    }

    // Splits a flag value into its power-of-two parts, highest first
    public static ArrayList<Integer> splitFlags(int flags) {
        // Peels off the largest power of two on each pass. For 13, it adds 8 (5 remains), then 4
        // (1 remains), then 1 (0 remains), so the result is [8, 4, 1]. A value of 0 or a negative
        // value gives an empty list.
        ArrayList<Integer> value = new ArrayList<>();
        int restFlag = floorPowerOfTwo(flags);
        AdminLog.logInfo("Flag value: " + String.valueOf(flags));
        // The loop ends once the subtractions bring flags to 0, at which point floorPowerOfTwo
        // also returns 0.
        while (flags >= 1) {
            value.add(restFlag);
            AdminLog.logInfo("Has flag: " + String.valueOf(restFlag));
            flags -= restFlag;
            restFlag = floorPowerOfTwo(flags);
        }
        return value;
    }

    public boolean isChat() {
        return chatId != 0;
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isImportant() {
        return important;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isEdited() {
        return edited;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isFwdOnly() {
        return fwdOnly;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isSoundOff() {
        return soundOff;
    }

    public void setFromId(long fromId) {
        this.fromId = fromId;
    }

    @Override
    public String getTitle() {
        return null;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPeerId(long peerId) {
        this.peerId = peerId;
    }

    public long getDate() {
        return date;
    }

    public String getDateText() {
        return dateText;
    }

    public String getTimeText() {
        // Reformats the date only when more than 60 000 ms have passed since the last formatting.
        // Calls within a minute return the cached string, so relative wording can lag by up to a
        // minute.
        long currTime = System.currentTimeMillis();
        if (currTime - lastTextUpdate > 60 * 1000) {
            timeText = CommonUtils.formatTimestamp(date, true).toString();
            lastTextUpdate = currTime;
        }
        return timeText;
    }

    public long getFromId() {
        return fromId;
    }

    public Attachment getOwner() {
        return owner;
    }

    public ArrayList<Attachment> getForwardedMessages() {
        return forwardedMessages;
    }

    public long getId() {
        return id;
    }

    // Builds and caches the preview parts shown for this message in lists
    public Object[] buildDisplayParts() {
        // Slot 0 is true when the preview is not plain text: a service message, a forwarded-only
        // message or an attachment-only message. Slot 1 holds the text to show. Slot 2 is a flag
        // set for service messages and for some forwarded-only ones. Only the last path below
        // stores its result in displayParts.
        if (displayParts != null) {
            return displayParts;
        }
        Object[] data = new Object[3];
        data[0] = false;
        String messageText = body;
        data[1] = messageText;
        data[2] = false;
        // Service messages return the current body without caching. Each call therefore rebuilds
        // the preview and picks up the wording that formatAction writes into body.
        if (actionType != null) {
            data[0] = true;
            data[2] = true;
            return data;
        }
        // A forwarded-only message is one with forwarded messages and a null or empty body. Its
        // text becomes the plural label for the count, for example the form for 3 when three
        // messages were forwarded. Slot 2 is true only when the message is neither outgoing nor in
        // a chat. This path is not cached either.
        if (forwardedMessages != null && (messageText == null || messageText.length() == 0)) {
            data[0] = true;
            PluralFormatter pf = new PluralFormatter("fwd_messasges_");
            final int messageCount = forwardedMessages.size();
            data[1] = pf.format(messageCount);
            data[2] = !(isOutgoing() || isChat());
            return data;
        }
        AttachmentItem lastAttachment = null;
        int attachmentCount = 0;
        messageText = body;
        // Runs only when the body is exactly "" and attachments exist. The count accumulates
        // across the media, other and market groups, and returns the generic label as soon as it
        // exceeds 1. For example, one photo plus one document reaches 2 in the second group.
        if (messageText != null && messageText.length() == 0 && attachments != null) {
            if (attachments.getMediaItems() != null) {
                data[0] = true;
                attachmentCount += attachments.getMediaItems().getItems().size();
                if (attachmentCount > 1) {
                    return fillAttachmentLabel(data);
                }
                if (attachments.getMediaItems().getItems().size() > 0) {
                    // While the count stays at 1, this keeps the single item so that its type name
                    // can be shown.
                    lastAttachment = (AttachmentItem) attachments.getMediaItems().getItems().get(0);
                }
            }
            if (attachments.getOtherItems() != null) {
                data[0] = true;
                attachmentCount += attachments.getOtherItems().getItems().size();
                if (attachmentCount > 1) {
                    return fillAttachmentLabel(data);
                }
                if (attachments.getOtherItems().getItems().size() > 0) {
                    lastAttachment = (AttachmentItem) attachments.getOtherItems().getItems().get(0);
                }
            }
            if (attachments.getMarketItems() != null) {
                data[0] = true;
                attachmentCount += attachments.getMarketItems().getItems().size();
                if (attachmentCount > 1) {
                    return fillAttachmentLabel(data);
                }
                if (attachments.getMarketItems().getItems().size() > 0) {
                    lastAttachment = (AttachmentItem) attachments.getMarketItems().getItems().get(0);
                }
            }
            if (attachmentCount > 0 && lastAttachment == null && body.length() == 0) {
                data[1] = App.getInstance().getString(R.string.attachment);
            }
        }
        // A single attachment is previewed by its type name in place of the empty body.
        if (lastAttachment != null) {
            data[1] = AttachmentItem.getTypeName(lastAttachment);
        }
        // Only this path caches. setDisplayParts(null) forces the next call to rebuild.
        displayParts = data;
        return data;
    }

    public long getRandomId() {
        return randomId;
    }

    public String getSummary() {
        return summary;
    }

    public String getActionText() {
        return actionText;
    }

    public Spanned getText() {
        if (spannedText == null)
            buildText();
        return spannedText;
    }

    public int getKind() {
        return kind;
    }

    public String getChatTitle() {
        return title;
    }

    public int getFlags() {
        return flags2;
    }

    public ArrayList<String> getTags() {
        // Created lazily so callers always get a list they can add to; the same list is returned
        // on every call.
        if (tags == null)
            tags = new ArrayList<>();
        return tags;
    }

    public long getPeerId() {
        return peerId;
    }

    public Attachment getParent() {
        return parent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(peerId);
        dest.writeLong(fromId);
        dest.writeLong(date);
        // Booleans travel as single bytes and are read back with != 0.
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeByte((byte) (outgoing ? 1 : 0));
        dest.writeString(body);
        dest.writeParcelable(attachments, flags);
    }

    public Message2() {
        // Every instance made this way starts with a nonzero randomId; the Parcel constructor does
        // not do this.
        ensureRandomId();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public AttachmentInfo getAttachments() {
        // Created on first access, so this never returns null, even for a message without
        // attachments.
        if (attachments == null) {
            attachments = new AttachmentInfo();
        }
        return attachments;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public void setFwdOnly(boolean fwdOnly) {
        this.fwdOnly = fwdOnly;
    }

    protected Message2(Parcel in) {
        // These two fields are set explicitly, while spannedText stays null, so getText rebuilds
        // it from the unparcelled body.
        soundOff = true;
        lastTextUpdate = 0;
        id = in.readLong();
        peerId = in.readLong();
        fromId = in.readLong();
        date = in.readLong();
        read = in.readByte() != 0;
        outgoing = in.readByte() != 0;
        body = in.readString();
        attachments = in.readParcelable(AttachmentInfo.class.getClassLoader());
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSoundOff(boolean soundOff) {
        this.soundOff = soundOff;
    }

    public void setBody(String body) {
        this.body = body;
        // The text is rebuilt at once, but displayParts is left untouched. A cached preview keeps
        // its earlier text until setDisplayParts replaces or clears it.
        buildText();
    }

    public void setParent(Attachment parent) {
        this.parent = parent;
    }

    public String getBody() {
        return body;
    }

    public String getPhoto() {
        return photo;
    }

    public long getChatId() {
        return chatId;
    }

    @Override
    public void parseJson(JSONObject json) throws JSONException {
        if (json == null)
            return;
        // Accepts both a bare message object and one wrapped under "response".
        if (json.has("response")) {
            json = json.getJSONObject("response");
        }

        id = json.optLong("id");
        // "body" wins over "text". body is then set to the string form of the parsed text, or ""
        // when neither key is present.
        if (json.has("body")) {
            spannedText = TextFormatter.parseText(json.optString("body"));
        } else if (json.has("text")) {
            spannedText = TextFormatter.parseText(json.optString("text"));
        }
        if (spannedText != null)
            body = spannedText.toString();
        else
            body = "";
        // "user_id" takes precedence over "peer_id". With neither key, peerId keeps its previous
        // value.
        if (json.has("user_id")) {
            peerId = json.optLong("user_id");
        } else if (json.has("peer_id")) {
            peerId = json.optLong("peer_id");
        }
        chatId = json.optLong("chat_id");
        if (json.has("admin_id")) {
            adminId = json.optLong("admin_id");
        } else {
            adminId = fromId;
        }

        // An id present in the JSON replaces the one from the constructor. A zero from the JSON is
        // replaced again, so randomId always ends up nonzero.
        if (json.has("random_id")) {
            randomId = json.optLong("random_id");
        }
        if (randomId == 0)
            ensureRandomId();
        title = json.optString("title");
        if (json.has("photo_200")) {
            photo = json.optString("photo_200");
        }
        // For a non-chat message that has "from_id", that value is used; if the value is not a
        // number, the current user's id is used instead. Chat messages and messages without
        // "from_id" take peerId. For example, chat_id 7 makes fromId equal peerId whatever
        // "from_id" holds.
        if (!isChat() && json.has("from_id")) {
            fromId = json.optLong("from_id", AccountManager.getCurrentUser().getUserId());
        } else {
            fromId = peerId;
        }
        date = json.optLong("date");

        dateText = CommonUtils.formatDateWithPattern(date, "dd MMMM").toString();

        // A missing "read_state" counts as read. Only the value 1 means read.
        read = (json.optInt("read_state", 1) == 1);

        // Without "out", direction is inferred from the sender: a message counts as outgoing when
        // fromId differs from peerId. In the chat case above they are equal, so it counts as
        // incoming.
        if (json.has("out"))
            outgoing = (json.optInt("out", 0) == 1);
        else
            outgoing = (fromId != peerId);

        attachments = AttachmentInfo.fromJson(json);

        if (json.has("geo")) {
            geo = GeoAttachment.fromJson(json.optJSONObject("geo"));
        }

        if (json.has("chat_active")) {
            JSONArray ids = json.optJSONArray("chat_active");
            // The ids are copied into a primitive array sized to the JSON array.
            activeUserIds = new long[ids.length()];
            for (int i = 0; i < activeUserIds.length; i++)
                activeUserIds[i] = ids.getLong(i);
        }

        if (json.has("action")) {
            // optString returns the JSON text of the "action" value, which is parsed again here.
            // If that text fails to parse, the error is only printed and actionType stays null, so
            // the message is not treated as a service message.
            String str = json.optString("action");

            try {
                JSONObject action = new JSONObject(str);
                actionType = action.optString("type");
                memberId = action.optLong("member_id");
                actionText = action.optString("text");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (json.has("push_settings")) {
            JSONObject pushSettings = json.optJSONObject("push_settings");
            // A missing "sound" key or a value of 0 means muted.
            soundOff = (pushSettings.optInt("sound", 0) == 0);
        }

        if (json.has("fwd_messages")) {
            JSONArray fwdItems = json.optJSONArray("fwd_messages");
            // The list is created only for a non-empty array. An empty "fwd_messages" leaves it
            // null, so buildDisplayParts skips its forwarded-only branch. Each item is parsed with
            // forwarded set to true.
            if (fwdItems.length() > 0) {
                forwardedMessages = new ArrayList<>();
                for (int i = 0; i < fwdItems.length(); i++) {
                    forwardedMessages.add(parseNested(fwdItems.optJSONObject(i), true));
                }
            }
        }

        if (json.has("user_obj")) {
            JSONObject user = json.optJSONObject("user_obj");
            user.optString("class_name");
        }
        // Precomputes the preview parts and time text so that list rendering finds cached values.
        buildDisplayParts();
        getTimeText();
    }

    public void setDisplayParts(Object[] displayParts) {
        this.displayParts = displayParts;
    }

    /**
     * Marks the preview as not plain text and uses the generic plural label. Callers return the
     * result without caching it.
     */
    private Object[] fillAttachmentLabel(Object[] data) {
        data[0] = true;
        data[1] = App.getInstance().getString(R.string.attachments);
        return data;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    // Negative ids are groups, the rest are users
    public static void addIds(List<Long> users, List<Long> groups, long... id_array) {
        // Ids below zero are stored negated in groups, and zero or positive ids go to users. New
        // ids are inserted at the front and duplicates are skipped. For example, (5, -10, 5, 0)
        // gives users [0, 5] and groups [10].
        for (long id : id_array) {
            if (id < 0) {
                long abs = -id;
                if (!groups.contains(abs))
                    groups.add(0, abs);
            } else {
                if (!users.contains(id))
                    users.add(0, id);
            }
        }
    }

    public void setRandomId(long randomId) {
        this.randomId = randomId;
    }

    public void setOwner(Attachment owner) {
        this.owner = owner;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void formatAction(ProfileList profiles) {
        // Does nothing for messages without an action type. After the first call, it only restores
        // the cached wording into body. profiles must be non-null here, because getItemsById is
        // called on it.
        if (actionType == null)
            return;
        if (cachedAction != null) {
            body = cachedAction;
            return;
        }
        // The actor is looked up by fromId and named by first name (users) or by name (groups). A
        // missing or other kind of profile leaves the name "".
        Attachment p1 = (Attachment) profiles.getItemsById().get(fromId);
        String p1Name = "";
        if (p1 instanceof UserProfile) {
            p1Name = ((UserProfile) p1).getFirstName();
        } else if (p1 instanceof Group) {
            p1Name = ((Group) p1).getName();
        }
        // The affected member is looked up by memberId and named by full name for users.
        Object p2 = profiles.getItemsById().get(memberId);
        String p2Name = "";
        if (p2 instanceof UserProfile) {
            p2Name = ((UserProfile) p2).getFullName();
        } else if (p2 instanceof Group) {
            p2Name = ((Group) p2).getName();
        }

        // Service messages are marked read once they are worded.
        read = true;

        switch (actionType) {
            case "chat_create":
                body = String.format(App.getInstance().getString(R.string.x_created_chat_y), p1Name, actionText);
                break;
            case "chat_invite_user":
                // When the inviter is the member, the event is worded as the user joining.
                // Likewise, a self-kick below is worded as the user leaving.
                if (fromId != memberId) {
                    body = String.format(App.getInstance().getString(R.string.x_invided_y), p1Name, p2Name);
                } else {
                    body = String.format(App.getInstance().getString(R.string.user_join_chat), p2Name);
                }
                break;
            case "chat_kick_user":
                if (fromId != memberId) {
                    body = String.format(App.getInstance().getString(R.string.x_kicked_y), p1Name, p2Name);
                } else {
                    body = String.format(App.getInstance().getString(R.string.user_left_chat), p2Name);
                }
                break;
            case "chat_title_update":
                // A rename also updates the stored chat title, and a photo removal below clears
                // photo.
                title = actionText;
                body = String.format(App.getInstance().getString(R.string.x_renamed_chat_to), p1Name, actionText);
                break;
            case "chat_photo_update":
                body = String.format(App.getInstance().getString(R.string.x_updated_chat_photo), p1Name);
                break;
            case "chat_photo_remove":
                body = String.format(App.getInstance().getString(R.string.x_removed_chat_photo), p1Name);
                photo = null;
                break;
        }

        // This is cached for every action type, including unknown ones whose body was left
        // unchanged.
        cachedAction = body;
    }

    public static final Creator<Message2> CREATOR = new Creator<Message2>() {
        public Message2 createFromParcel(Parcel in) {
            return new Message2(in);
        }

        public Message2[] newArray(int size) {
            return new Message2[size];
        }
    };

    public void collectIds(List<Long> users, List<Long> groups) {
        if (users == null)
            users = new ArrayList<>();
        if (groups == null)
            groups = new ArrayList<>();

        // Adds the peer, sender, admin and member ids. Any of these that are 0 land in users as 0,
        // because addIds treats 0 as a user id.
        addIds(users, groups, getPeerId(), getFromId(), getAdminId(), getMemberId());
        // Recurses through the forwarded messages so their ids are collected into the same lists.
        // The cast expects every element to be a Message2, which is what parseJson puts there.
        if (forwardedMessages != null)
            for (Message2 fwdMsg : (ArrayList<Message2>) (ArrayList) forwardedMessages)
                fwdMsg.collectIds(users, groups);
    }

    public void setCachedAction(String cachedAction) {
        this.cachedAction = cachedAction;
    }

    public void setAdminId(long adminId) {
        this.adminId = adminId;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    public String getActionType() {
        return actionType;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setImportant(boolean important) {
        this.important = important;
    }

    public long getAdminId() {
        return adminId;
    }

    public void setAttachments(AttachmentInfo attachments) {
        this.attachments = attachments;
    }

    public void setFlags(int flags) {
        this.flags2 = flags;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setForwardedMessages(ArrayList<Attachment> forwardedMessages) {
        this.forwardedMessages = forwardedMessages;
    }

    public void onChanged(boolean global) {

    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public static Message2 fromJson(JSONObject json) throws JSONException {
        return parse(json);
    }

    public boolean isOut() {
        return isOutgoing();
    }

    public void setOut(boolean out) {
        setOutgoing(out);
    }

    /**
     * The chat's own number, the peer's local_id.
     */
    public long getLocalId() {
        return getChatId();
    }

    public void setLocalId(long localId) {
        setChatId(localId);
    }

    /**
     * The profile (user or group) that wrote this message.
     */
    public Attachment getSender() {
        return sender;
    }

    public void setSender(Attachment sender) {
        this.sender = sender;
    }

    /**
     * The id whose profile must be known besides the sender; 0 when there is none.
     */
    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    /**
     * Set on list rows that are not messages, such as "date" separators.
     */
    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * A chat service message (someone joined, left, renamed the chat...).
     */
    public boolean isService() {
        return actionType != null;
    }

    /**
     * Date separators show their date as a header.
     */
    public boolean isHeaderVisible() {
        // Any other serviceType, or null, leaves the header hidden.
        return "date".equals(serviceType);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setProfiles(ProfileList profiles) {
        this.profiles = profiles;
    }

    /**
     * Takes the peer and sender profiles from the list and words a chat action with it.
     */
    public void resolveProfiles(ProfileList profiles) {
        // The list is stored even when null. owner and sender are replaced only when the list has
        // a profile for the id, so earlier values survive a partial list.
        setProfiles(profiles);
        if (profiles == null)
            return;
        Attachment peer = (Attachment) profiles.getItemsById().get(peerId);
        if (peer != null)
            owner = peer;
        Attachment from = (Attachment) profiles.getItemsById().get(fromId);
        if (from != null)
            sender = from;
        formatAction(profiles);
    }

    /**
     * A message that could not be sent, kept for a retry.
     */
    public boolean isUnsent() {
        return unsent;
    }

    public void setUnsent(boolean unsent) {
        this.unsent = unsent;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * Chat messages show the sender's avatar.
     */
    public boolean hasAvatar() {
        return isChat();
    }

    public int getUploadProgress() {
        return uploadProgress;
    }

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public int getStickerId() {
        return stickerId;
    }

    public void setStickerId(int stickerId) {
        this.stickerId = stickerId;
    }

    public GeoAttachment getGeo() {
        return geo;
    }

    /**
     * A message shown inside another one (forwarded or replied to).
     */
    public boolean isForwarded() {
        return forwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    /**
     * Comma-separated ids of the messages to forward with this one.
     */
    public String getForwardMessageIds() {
        return forwardMessageIds;
    }

    public void setForwardMessageIds(String forwardMessageIds) {
        this.forwardMessageIds = forwardMessageIds;
    }

    /**
     * Communities write with negative ids.
     */
    public boolean isFromGroup() {
        // For example, fromId -15 is a community and 15 is a user; 0 counts as not from a group.
        return fromId < 0;
    }

    /**
     * The peer id of the chat: 2000000000 plus the chat's number.
     */
    public long getChatPeerId() {
        // chatId 5 gives 2000000005. Because of Math.abs, chatId -5 gives the same value.
        return 2000000000 + Math.abs(chatId);
    }
}
