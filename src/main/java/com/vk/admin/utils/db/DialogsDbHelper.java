/*
 * Caches an account's dialog list, and the users and groups it refers to, in SQLite. The database
 * file is named dialogsls_ plus the owner id, where owner id 0 stands for the current user.
 * saveCachedDialogs takes the lists held in ItemCache and hands them to saveDialogsAsync, which
 * rewrites the dialogs and users tables on a background thread. loadDialogs and loadUsers read
 * those tables back into Dialog and Message2 objects and into UserProfile and Group objects. Users
 * and groups share the users table, with groups stored under negated ids, and both loaders rely on
 * the column names and encodings that the saver writes.
 */
package com.vk.admin.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vk.admin.App;
import com.vk.admin.AccountManager;
import com.vk.admin.cache.ItemCache;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Dialog;
import com.vk.admin.model.Message2;
import com.vk.admin.model.UserProfile;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.ads.details.ProfileList;
import com.vk.admin.fragments.DialogsListFragment;
import com.vk.admin.utils.AdminLog;

import java.util.ArrayList;

public class DialogsDbHelper extends SQLiteOpenHelper {

    private long ownerId;

    /**
     * With owner id 0 and current user 777, the file is dialogsls_777 at version 14. onCreate is
     * called explicitly so the tables exist even when the file already did; its statements use IF
     * NOT EXISTS, so running it after the helper's own call does no harm. The ownerId field is
     * assigned only after getWritableDatabase, so an onUpgrade triggered by that call still sees
     * the field as 0.
     */
    public DialogsDbHelper(Context context, long ownerId) {
        super(context, "dialogsls_"+(ownerId==0?AccountManager.getCurrentUser().getId():ownerId) , null, 14);
        try{
             onCreate(this.getWritableDatabase());
        } catch (Exception ex){
            ex.printStackTrace();
        }
        this.ownerId = ownerId == 0?AccountManager.getCurrentUser().getId():ownerId;
    }


    /**
     * Returns an empty list when the table has no rows and null when anything throws, so callers
     * must handle both. On success the database is closed before returning.
     */
    public ProfileList loadUsers(){
        ProfileList users = new ProfileList();
        try {
            ContentValues cv = new ContentValues();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("users", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                int idColIndex = cursor.getColumnIndex("uid");
                int f_nameColIndex = cursor.getColumnIndex("first_name");
                int l_nameColIndex = cursor.getColumnIndex("last_name");
                int photoColIndex = cursor.getColumnIndex("photo");
                int onlineColIndex = cursor.getColumnIndex("online");
                int onlineMobileColIndex = cursor.getColumnIndex("online_mobile");


                do {
                    long uid = cursor.getLong(idColIndex);
                    // A positive uid is a user; zero or below is a group whose id is the negation,
                    // so a stored -42 becomes group 42. Groups keep their name in first_name, and
                    // one photo fills all sizes.
                    if(uid> 0) {
                        UserProfile user = new UserProfile();
                        user.setId(uid);
                        user.setFirstName(cursor.getString(f_nameColIndex));
                        user.setLastName(cursor.getString(l_nameColIndex));
                        user.setPhotoUrls(cursor.getString(photoColIndex), cursor.getString(photoColIndex), cursor.getString(photoColIndex), cursor.getString(photoColIndex));
                        user.setOnline(cursor.getInt(onlineColIndex) == 1);
                        user.setOnlineMobile(cursor.getLong(onlineMobileColIndex));
                        users.addItem(user);
                    } else {
                        Group group = new Group();
                        group.setId(-uid);
                        group.setName(cursor.getString(f_nameColIndex));
                        group.setPhotoUrls(cursor.getString(photoColIndex), cursor.getString(photoColIndex), cursor.getString(photoColIndex));
                        users.addItem(group);
                    }
                } while (cursor.moveToNext());
                AdminLog.logInfo("DialogsDBHelper: " + " Users and groups loaded for " + ownerId);
                cursor.close();
            } else {
                cursor.close();
            }
            db.close();
            return users;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The dialogs list lives under dialogs_ plus the dialogs mode and the owner id, and the
     * matching users and groups live under the same key with ug appended. Only the first key is
     * checked, so a missing ug entry reaches saveDialogsAsync as null; the users table is then
     * emptied and the users step fails after the dialogs have been written.
     */
    public void saveCachedDialogs() {
        if(ItemCache.getInstance().getItemCache().containsKey("dialogs_"+ DialogsListFragment.getDialogsMode(ownerId)+ownerId)) {
            ItemList dialogs = (ItemList) ItemCache.getInstance().getItemCache().get("dialogs_" + DialogsListFragment.getDialogsMode(ownerId) + ownerId);
            ProfileList ur = (ProfileList) ItemCache.getInstance().getItemCache().get("dialogs_" + DialogsListFragment.getDialogsMode(ownerId) + ownerId + "ug");
            saveDialogsAsync(dialogs.getItems(), ur);
        }
    }

    /**
     * The helper may pass in a read-only database, in which case a writable one is fetched before
     * the tables are created. In dialogs, p0, p1 and p2 hold a message's three display parts, with
     * p0 and p2 stored as 1 or 0.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        if(db.isReadOnly()) db = getWritableDatabase();

        db.execSQL("CREATE TABLE IF NOT EXISTS users("
                + "uid INTEGER,"
                + "first_name TEXT,"
                + "last_name TEXT,"
                + "photo TEXT,"
                + "online INTEGER,"
                + "online_mobile INTEGER"
                + ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS dialogs("
                + "id INTEGER,"
                + "userid INTEGER,"
                + "fromid INTEGER,"
                + "date INTEGER,"
                + "chatid INTEGER,"
                + "adminid INTEGER,"
                + "is_read INTEGER,"
                + "is_out INTEGER,"
                + "body TEXT,"
                + "title TEXT,"
                + "chat_avatar TEXT,"
                + "actionmid INTEGER,"
                + "source_text INTEGER,"
                + "unread_count INTEGER,"
                + "important INTEGER,"
                + "p0 INTEGER,"
                + "p1 TEXT,"
                + "p2 INTEGER,"
                + "members_count INTEGER,"
                + "disabled_forever INTEGER,"
                + "disabled_until INTEGER,"
                + "no_sound INTEGER"
                + ");");

    }

    /**
     * Any version increase discards the cached data instead of migrating it; the next save fills
     * the new tables again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            AdminLog.logInfo("DialogsDBHelper: Dropping dialogs database for " + (ownerId==0?AccountManager.getCurrentUser().getId():ownerId));
            recreate(db);
        }
    }

    /**
     * Dropping and recreating both tables on the given handle resets the schema while that handle
     * stays open; with a null handle only the file deletion runs.
     */
    public void recreate(SQLiteDatabase db) {
        App context = App.getInstance();
        context.deleteDatabase("dialogs_l_"+ownerId);
        if(db != null) {
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS dialogs");
            onCreate(db);
        }
    }

    /**
     * Rows come back in whatever order the query yields, since it sets no ordering. Flags stored
     * as 1 or 0 become booleans, and members_count becomes the badge count. On any exception the
     * dialogs read so far are returned rather than null.
     */
    public ArrayList<Attachment> loadDialogs(){
        ArrayList<Attachment> dialogs = new ArrayList<>();
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("dialogs", null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                int idColIndex = cursor.getColumnIndex("id");
                int userIdColIndex = cursor.getColumnIndex("userid");
                int fromIdColIndex = cursor.getColumnIndex("fromid");
                int dateColIndex = cursor.getColumnIndex("date");
                int chatIdColIndex = cursor.getColumnIndex("chatid");
                int adminIdColIndex = cursor.getColumnIndex("adminid");
                int isReadColIndex = cursor.getColumnIndex("is_read");
                int isOutColIndex = cursor.getColumnIndex("is_out");
                int bodyColIndex = cursor.getColumnIndex("body");
                int titleColIndex = cursor.getColumnIndex("title");
                int chatAvatarColIndex = cursor.getColumnIndex("chat_avatar");
                int actionMidColIndex = cursor.getColumnIndex("actionmid");
                int sourceTextColIndex = cursor.getColumnIndex("source_text");
                int unreadCountColIndex = cursor.getColumnIndex("unread_count");
                int isActiveCountColIndex = cursor.getColumnIndex("chat_active");
                int isImportantColIndex = cursor.getColumnIndex("important");
                int p0ColIndex = cursor.getColumnIndex("p0");
                int p1ColIndex = cursor.getColumnIndex("p1");
                int p2ColIndex = cursor.getColumnIndex("p2");
                int  membersColIndex= cursor.getColumnIndex("members_count");
                int disabledForeverColIndex = cursor.getColumnIndex("disabled_forever");
                int disabledUntilColIndex = cursor.getColumnIndex("disabled_until");
                int noSoundIndex = cursor.getColumnIndex("no_sound");

                do {
                    Message2 message = new Message2();
                    message.setId(cursor.getLong(idColIndex));
                    message.setPeerId(cursor.getLong(userIdColIndex));
                    message.setFromId(cursor.getLong(fromIdColIndex));
                    message.setDate(cursor.getLong(dateColIndex));
                    message.setChatId(cursor.getLong(chatIdColIndex));
                    message.setAdminId(cursor.getLong(adminIdColIndex));
                    message.setRead(cursor.getInt(isReadColIndex) == 1);
                    message.setOut(cursor.getInt(isOutColIndex) == 1);
                    message.setBody(cursor.getString(bodyColIndex));
                    message.setTitle(cursor.getString(titleColIndex));
                    message.setPhoto(cursor.getString(chatAvatarColIndex));
                    message.setMemberId(cursor.getLong(actionMidColIndex));
                    message.setActionText(cursor.getString(sourceTextColIndex));
                    // The array order (first flag, text, second flag) mirrors the p0, p1, p2
                    // layout that saveDialogsAsync writes from buildDisplayParts.
                    message.setDisplayParts(new Object[]{cursor.getInt(p0ColIndex) == 1, cursor.getString(p1ColIndex), cursor.getInt(p2ColIndex) == 1});
                    Dialog dialog = new Dialog();
                    dialog.setUnreadCount(cursor.getInt(unreadCountColIndex));
                    dialog.setMessage(message);
                    dialog.setImportant(cursor.getInt(isImportantColIndex) == 1);
                    dialog.setBadgeCount(cursor.getInt(membersColIndex));
                    dialog.setPushDisabledForever(cursor.getInt(disabledForeverColIndex) == 1);
                    dialog.setPushDisabledUntil((long) cursor.getInt(disabledUntilColIndex));
                    dialog.setNoSound(cursor.getInt(noSoundIndex) == 1);
                    dialogs.add(dialog);
                } while (cursor.moveToNext());
                AdminLog.logInfo("DialogsDBHelper: Dialogs loaded for " + ownerId);
                cursor.close();
            } else
                cursor.close();
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dialogs;
    }

    /**
     * Runs on a new thread and returns at once, so callers cannot tell when or whether the save
     * finished. Each table is emptied and then refilled with one insert per row, with no
     * transaction around them.
     */
    public void saveDialogsAsync(ArrayList<Attachment> dialogs, ProfileList users){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long startSave = System.currentTimeMillis();
                    SQLiteDatabase db2 = getWritableDatabase();
                    ContentValues cv = new ContentValues();

                    // Clearing first makes the table hold exactly what this call writes.
                    db2.delete("dialogs", null, null);

                    // сохраняются не более 30 диалогов
                    for (int i = 0; (i < dialogs.size()) && (i!=30); i++) {
                        try {
                            // The loop stops when i reaches 30, so of 45 items only indices 0 to
                            // 29 are looked at; items that are not a Dialog are skipped but still
                            // use up one of those 30 slots.
                            if (dialogs.get(i) instanceof Dialog) {
                                Dialog dialog = (Dialog) dialogs.get(i);
                                // The same ContentValues is reused for every row, and each
                                // completed row puts every column again, so nothing carries over
                                // from the previous dialog.
                                cv.put("id", dialog.getMessage().getId());
                                cv.put("userid", dialog.getMessage().getPeerId());
                                cv.put("fromid", dialog.getMessage().getFromId());
                                cv.put("date", dialog.getMessage().getDate());
                                cv.put("chatid", dialog.getMessage().getChatId());
                                cv.put("adminid", dialog.getMessage().getAdminId());
                                cv.put("is_read", dialog.getMessage().isRead() ? 1 : 0);
                                cv.put("is_out", dialog.getMessage().isOut() ? 1 : 0);
                                cv.put("body", dialog.getMessage().getBody());
                                cv.put("title", dialog.getMessage().getTitle());
                                cv.put("chat_avatar", dialog.getMessage().getPhoto());
                                cv.put("actionmid", dialog.getMessage().getMemberId());
                                cv.put("source_text", dialog.getMessage().getActionText());
                                cv.put("unread_count", dialog.getUnreadCount());
                                cv.put("important", dialog.isImportant() ? 1 : 0);
                                cv.put("members_count", dialog.getBadgeCount());
                                cv.put("disabled_forever", dialog.isPushDisabledForever() ? 1 : 0);
                                cv.put("disabled_until", dialog.getPushDisabledUntil());
                                cv.put("no_sound",dialog.isNoSound() ? 1 : 0);

                                // When buildDisplayParts returns null, the body takes the text
                                // slot and both flags are 0, so loadDialogs still gets plain text.
                                if (dialog.getMessage().buildDisplayParts() != null) {
                                    cv.put("p0", (boolean) dialog.getMessage().buildDisplayParts()[0] ? 1 : 0);
                                    cv.put("p2", (boolean) dialog.getMessage().buildDisplayParts()[2] ? 1 : 0);
                                    cv.put("p1", (String) dialog.getMessage().buildDisplayParts()[1]);
                                } else {
                                    cv.put("p0", 0);
                                    cv.put("p1", dialog.getMessage().getBody());
                                    cv.put("p2", 0);
                                }
                                db2.insert("dialogs", null, cv);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // при ошибке сбрасываем ContentValues
                            cv = new ContentValues();
                        }
                    }

                    ContentValues cv2 = new ContentValues();

                    db2.delete("users", null, null);

                    // Unlike dialogs, every user and group in the list is written, with no limit.
                    for (int i = 0; i < users.getItems().size(); i++) {
                        try {
                            // Each item is a UserProfile or a Group, told apart so the row can be
                            // written in the shape loadUsers expects.
                            Attachment item = (Attachment) users.getItems().get(i);
                            if(item instanceof UserProfile) {
                                UserProfile user = (UserProfile) item;
                                cv2.put("uid", user.getId());
                                cv2.put("first_name", user.getFirstName());
                                cv2.put("last_name", user.getLastName());
                                cv2.put("photo", user.getPhoto());
                                cv2.put("online", user.isOnline() ? 1 : 0);
                                cv2.put("online_mobile", user.getOnlineMobile());
                            } else if (item instanceof Group) {
                                Group group = (Group) item;
                                cv2.put("uid", -group.getId());
                                cv2.put("first_name", group.getName());
                                cv2.put("last_name", "");
                                cv2.put("photo", group.getPhoto100());
                                cv2.put("online", 0);
                                cv2.put("online_mobile", 0);
                            }
                            // An item that is neither type leaves cv2 holding the previous row's
                            // values, so that row is inserted again.
                            db2.insert("users", null, cv2);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // при ошибке сбрасываем ContentValues
                            cv2 = new ContentValues();
                        }
                    }

                    // The elapsed time covers both tables. The database is closed only when no
                    // step outside the per-row catches has failed.
                    AdminLog.logInfo("DialogsDBHelper: Dialogs for " + ownerId + " saved in " + (System.currentTimeMillis() - startSave) + "ms");
                    db2.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }).start();
    }

}
