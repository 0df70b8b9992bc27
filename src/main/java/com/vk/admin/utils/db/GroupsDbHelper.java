/*
 * Base class for caching one owner's groups in the groups_v5 database, in a table named by joining
 * getTablePrefix() and getOwnerId(), so subclasses that supply different prefixes or owners keep
 * separate tables in one file. loadGroups reads synchronously and first checks sqlite_master so
 * that a missing table gives an empty result. saveGroups creates the table if needed and replaces
 * its rows on a background thread, then reports completion on the UI thread. When nothing remains
 * to save, saveGroups also clears the remembered group for that owner.
 */
package com.vk.admin.utils.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.vk.admin.App;
import com.vk.admin.activities.MainActivity;
import com.vk.admin.model.Attachment;
import com.vk.admin.data.model.group.Group;
import com.vk.admin.utils.AdminLog;

import java.util.ArrayList;

public abstract class GroupsDbHelper extends SQLiteOpenHelper {
    /**
     * Used by saveGroups to reach the default SharedPreferences and, when it is an Activity, to
     * post the callback to the UI thread.
     */
    protected Context context;

    public GroupsDbHelper(Context context) {
        // The constructor does not create a table; loadGroups checks that the table exists and
        // saveGroups calls onCreate before writing.
        super(context, "groups_v5", null, 7);
        this.context = context;
    }

    /**
     * Together with getTablePrefix this forms the table name; for example, a prefix "groups" and
     * owner 42 give "groups42".
     */
    abstract long getOwnerId();

    abstract String getTablePrefix();

    /**
     * Selects the literal 1 from sqlite_master for a table with that name, so a found table gives
     * count 1; a null name, a null or closed database, or no matching row gives false.
     */
    private boolean tableExists(SQLiteDatabase db, String tableName) {
        boolean result = false;
        if (tableName == null || db == null || !db.isOpen())
            return false;
        Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = ? AND name = ?",
                new String[]{"table", tableName});
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        int count = cursor.getInt(0);
        cursor.close();
        if (count > 0)
            result = true;
        return result;
    }

    /**
     * Never returns null: a missing table, an empty table or an exception all give a list, which
     * holds whatever rows were read before any failure.
     */
    protected ArrayList<Attachment> loadGroups() {
        ArrayList<Attachment> groups = new ArrayList<>();
        try {
            String tableName = getTablePrefix() + getOwnerId();

            SQLiteDatabase db = getReadableDatabase();
            if (tableExists(db, tableName)) {
                Cursor cursor = db.query(tableName, null, null, null,
                        null, null, null);
                if (cursor.moveToFirst()) {
                    final int id_index = cursor.getColumnIndex("id");
                    final int name_index = cursor.getColumnIndex("name");
                    final int photo_index = cursor.getColumnIndex("photo");
                    final int type_index = cursor.getColumnIndex("type");
                    final int adminLevelIndex = cursor.getColumnIndex("admin_level");
                    final int isAdminIndex = cursor.getColumnIndex("is_admin");
                    final int startDateIndex = cursor.getColumnIndex("start_date");
                    final int membersIndex = cursor.getColumnIndex("members_count");
                    final int channelIndex = cursor.getColumnIndex("channel_id");
                    do {
                        Group group = new Group();
                        group.setId(cursor.getLong(id_index));
                        group.setName(cursor.getString(name_index));
                        // The single stored photo fills all three photo slots.
                        group.setPhotos(cursor.getString(photo_index), cursor.getString(photo_index),
                                cursor.getString(photo_index));
                        group.setType(cursor.getString(type_index));
                        group.setAdminLevel(cursor.getInt(adminLevelIndex));
                        group.setAdmin(cursor.getInt(isAdminIndex) == 1);
                        group.setStartDate(cursor.getLong(startDateIndex));
                        group.setMembersCount(cursor.getInt(membersIndex));
                        // channel_id is read with getInt and then widened, so only values within
                        // int range come back exactly as saveGroups wrote them.
                        group.setPeerId((long) cursor.getInt(channelIndex));
                        groups.add(group);
                    } while (cursor.moveToNext());
                    AdminLog.logInfo("Groups loaded");
                }
                cursor.close();
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groups;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CREATE TABLE needs write access, so a read-only handle is swapped for the writable one.
        if (db.isReadOnly())
            db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + getTablePrefix() + getOwnerId() + "(id" + " INTEGER,name TEXT," +
                "photo TEXT,type TEXT," +
                "admin_level INTEGER,is_admin INTEGER,start_date INTEGER,members_count INTEGER,channel_id INTEGER" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // On an upgrade it deletes the whole groups_v5 file through App and then recreates this
        // subclass's table on the given handle.
        if (i1 > i) {
            App.getInstance().deleteDatabase("groups_v5");
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * Deletes every row of the owner's table and then inserts each Group, all on a new thread. A
     * null list throws after the delete and is caught, so the table stays empty and the callback
     * is not called.
     */
    public void saveGroups(final ArrayList<Attachment> groups, final GroupsCallback callback) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                try {
                    db = getWritableDatabase();
                    // Creating the table first lets the delete and inserts work even when
                    // loadGroups has never seen the table.
                    onCreate(db);
                    ContentValues column = new ContentValues();
                    db.delete(getTablePrefix() + getOwnerId(), null, null);
                    for (int i = 0; i < groups.size(); i++) {
                        Attachment a = groups.get(i);
                        // Items that are not Group are skipped, so the saved row count can be
                        // smaller than groups.size().
                        if (!(a instanceof Group))
                            continue;
                        Group group = (Group) a;
                        column.put("id", group.getId());
                        column.put("name", group.getName());
                        column.put("photo", group.getPhoto());
                        column.put("type", group.getType());
                        column.put("admin_level", group.getAdminLevel());
                        column.put("is_admin", group.isAdmin() ? 1 : 0);
                        column.put("start_date", group.getStartDate());
                        column.put("members_count", group.getMembersCount());
                        column.put("channel_id", group.getPeerId());
                        db.insert(getTablePrefix() + getOwnerId(), null, column);
                    }
                    AdminLog.logInfo("Groups saved");
                    // no groups left: forget the last selected one
                    if (groups.size() == 0) {
                        // commit writes the removal synchronously on this background thread, and
                        // the flag asks MainActivity to rebuild itself on its next resume.
                        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("last_gr_" + getOwnerId()).commit();
                        MainActivity.recreateOnResume = true;
                    }
                    if (callback != null) {
                        // The callback is posted only when context is an Activity; with any other
                        // context, or when an exception occurred earlier, it never runs.
                        if (context instanceof Activity) {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSaved();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // db stays null when getWritableDatabase threw, so there is nothing to close.
                if (db != null)
                    db.close();
            }
        })).start();
    }

    /**
     * Called on the UI thread after saveGroups has written all rows.
     */
    public interface GroupsCallback {
        void onSaved();
    }
}
