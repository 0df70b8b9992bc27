/*
 * Caches the current account's friends and friend lists in a local SQLite database, using two
 * tables whose names end in the account id taken from AccountManager, so each account keeps its
 * own rows in the same file. loadAll reads both tables on a background thread and hands them to
 * the caller's callback through a Handler in one Pair. saveFriends replaces the contents of both
 * tables on its own thread. The two load methods and the save thread lock on the helper instance,
 * so a load never runs while a save is writing. Each load and each save closes the database when
 * it finishes.
 */
package com.vk.admin.utils.db;

import android.support.v4.util.Pair;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;

import com.vk.admin.AccountManager;
import com.vk.admin.App;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.FriendList;
import com.vk.admin.model.UserProfile;
import com.vk.admin.api.model.audio.ItemList;
import com.vk.admin.utils.AdminLog;

import java.util.ArrayList;
import java.util.Arrays;

public class FriendsDbHelper extends SQLiteOpenHelper {
    public FriendsDbHelper(Context context) {
        // Passing version 5 makes the framework call onUpgrade when it opens a file created with a
        // lower version.
        super(context, "friends_v2", null, 5);
        try {
            // The framework runs onCreate only when the file is first created, so calling it here
            // creates the tables for whichever account is current even when the file already
            // exists; any failure is printed and swallowed, so construction still succeeds.
            onCreate(getWritableDatabase());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadAll(final FriendsCallback callback) {
        // A Handler built without a Looper argument binds to the calling thread's Looper, so
        // loadAll must be called on a thread that has one, and onLoaded runs back on that thread.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    if (callback != null) {
                        //noinspection unchecked
                        Pair<ArrayList<Attachment>, ArrayList<Attachment>> pair = (Pair<ArrayList<Attachment>, ArrayList<Attachment>>)
                                msg.obj;
                        // pair.first holds the friends and pair.second holds the lists; either can
                        // be null when its load threw, and it is passed on unchanged.
                        callback.onLoaded(pair.first, pair.second);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Each load takes the instance lock separately, so a save can run between the two
                // reads.
                ArrayList<Attachment> friendss = loadFriends();
                ArrayList<Attachment> listss = loadFriendLists();
                if (callback != null) {
                    Message msg = new Message();
                    msg.obj = new Pair<ArrayList<Attachment>, ArrayList<Attachment>>(friendss, listss);
                    handler.sendMessage(msg);
                }
            }
        })).start();
    }

    /**
     * Maps every row of friends_lists<account id> to a FriendList with an id and a title; returns
     * an empty list when the table has no rows and null when the query or a read throws, for
     * example when the table is missing.
     */
    public synchronized ArrayList<Attachment> loadFriendLists() {
        try {
            ContentValues column = new ContentValues();
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("friends_lists" + AccountManager.getCurrentUser().getId(), null, null, null,
                    null, null, null);
            ArrayList<Attachment> lists = new ArrayList<>();
            // Column indexes are looked up only when at least one row exists, and once per query
            // rather than once per row.
            if (cursor.moveToFirst()) {
                int id_index = cursor.getColumnIndex("id");
                int title_index = cursor.getColumnIndex("title");
                do {
                    FriendList list = new FriendList();
                    list.setId(cursor.getInt(id_index));
                    list.setName(cursor.getString(title_index));
                    lists.add(list);
                } while (cursor.moveToNext());
                AdminLog.logInfo("Friends lists loaded");
            }
            cursor.close();
            // Closing here means the next call reopens the database.
            db.close();
            return lists;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CREATE TABLE needs write access, so a read-only handle is swapped for the writable one.
        if (db.isReadOnly())
            db = getWritableDatabase();
        // IF NOT EXISTS makes repeated calls harmless, which matters because both the constructor
        // and onUpgrade call this method directly.
        db.execSQL("CREATE TABLE IF NOT EXISTS friends" + AccountManager.getCurrentUser().getId() + "(uid" + " " +
                "INTEGER,first_name TEXT,last_name TEXT,photo TEXT,online INTEGER,online_mobile INTEGER," +
                "lists TEXT" + ");");
        db.execSQL("CREATE TABLE IF NOT EXISTS friends_lists" + AccountManager.getCurrentUser().getId() + "(id INTEGER," +
                "title TEXT" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Runs only when the new version is higher; it deletes the whole friends_v2 file through
        // App and then recreates the tables on the handle the framework passed in.
        if (i1 > i) {
            App.getInstance().deleteDatabase("friends_v2");
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * Maps every row of friends<account id> to a UserProfile; returns an empty list when the table
     * has no rows and null when the query or a read throws.
     */
    public synchronized ArrayList<Attachment> loadFriends() {
        ArrayList<Attachment> users = new ArrayList<>();
        try {
            ContentValues column = new ContentValues();
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query("friends" + AccountManager.getCurrentUser().getId(), null, null, null,
                    null, null, null);
            if (cursor.moveToFirst()) {
                int uid_index = cursor.getColumnIndex("uid");
                int first_name_index = cursor.getColumnIndex("first_name");
                int last_name_index = cursor.getColumnIndex("last_name");
                int photo_index = cursor.getColumnIndex("photo");
                int online_index = cursor.getColumnIndex("online");
                int online_mobile_index = cursor.getColumnIndex("online_mobile");
                int lists_index = cursor.getColumnIndex("lists");
                do {
                    UserProfile user = new UserProfile();
                    user.setId(cursor.getLong(uid_index));
                    user.setFirstName(cursor.getString(first_name_index));
                    user.setLastName(cursor.getString(last_name_index));
                    // Only one photo URL is stored, the value saveFriends takes from getPhoto, so
                    // it fills all four photo slots.
                    user.setPhotos(cursor.getString(photo_index), cursor.getString(photo_index),
                            cursor.getString(photo_index), cursor.getString(photo_index));
                    // online is stored as 1 or 0, and only the value 1 reads back as true.
                    user.setOnline(cursor.getInt(online_index) == 1);
                    user.setOnlineMobile(cursor.getLong(online_mobile_index));
                    // list ids are stored as a comma-separated string
                    String list = cursor.getString(lists_index);
                    if (list != null) {
                        // Entries that fail to parse print a trace and stay 0: the text "3,7,x"
                        // gives [3, 7, 0], and the empty string that saveFriends writes for a user
                        // without lists splits to one empty entry, so it reads back as [0].
                        String[] ids = list.split(",");
                        int[] listss = new int[ids.length];
                        for (int i = 0; i < ids.length; i++) {
                            try {
                                listss[i] = Integer.parseInt(ids[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        user.setLists(listss);
                    }
                    users.add(user);
                } while (cursor.moveToNext());
                AdminLog.logInfo("Friends loaded");
            }
            cursor.close();
            db.close();
            return users;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns at once and gives no completion signal; the write happens on a new thread. All users
     * must be UserProfile and all list items FriendList, because a failed cast is caught and stops
     * that table's loop, which keeps only the rows inserted before it.
     */
    public void saveFriends(final ArrayList<Attachment> users, final ItemList lists) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // This is the same monitor used by the synchronized load methods, so a read never
                // sees a table half rewritten by this thread.
                synchronized (FriendsDbHelper.this) {
                SQLiteDatabase db = getWritableDatabase();
                // When lists is null, the lists table keeps its old rows, but the friends table
                // below is still replaced.
                if (lists != null) {
                    ArrayList<Attachment> listss = lists.getItems();
                    try {
                        // One ContentValues is reused for every row; each row puts the same keys
                        // again, so no value carries over from the previous row.
                        ContentValues column = new ContentValues();
                        db.delete("friends_lists" + AccountManager.getCurrentUser().getId(), null, null);
                        for (int i = 0; i < listss.size(); i++) {
                            FriendList list = (FriendList) listss.get(i);
                            column.put("id", list.getId());
                            column.put("title", list.getName());
                            db.insert("friends_lists" + AccountManager.getCurrentUser().getId(), null, column);
                        }
                        AdminLog.logInfo("Friends lists saved");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    ContentValues column = new ContentValues();
                    // The delete runs before users is touched, so a null users list throws after
                    // the table is already cleared and leaves it empty.
                    db.delete("friends" + AccountManager.getCurrentUser().getId(), null, null);
                    for (int i = 0; i < users.size(); i++) {
                        UserProfile user = (UserProfile) users.get(i);
                        column.put("uid", user.getId());
                        column.put("first_name", user.getFirstName());
                        column.put("last_name", user.getLastName());
                        column.put("photo", user.getPhoto());
                        column.put("online", user.isOnline() ? 1 : 0);
                        column.put("online_mobile", user.getOnlineMobile());
                        if (user.getLists() != null) {
                            // "[1, 2, 3]" -> "1,2,3"
                            String listss = Arrays.toString(user.getLists()).replace("[", "").replace("]", "");
                            listss = listss.replace(" ", "").trim();
                            column.put("lists", listss);
                        } else
                            column.put("lists", "");
                        db.insert("friends" + AccountManager.getCurrentUser().getId(), null, column);
                    }
                    AdminLog.logInfo("Friends saved");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                db.close();
                }
            }
        })).start();
    }

    /**
     * Receives the results of loadAll on the Handler's thread; either list can be null when its
     * load failed.
     */
    public interface FriendsCallback {
        void onLoaded(ArrayList<Attachment> users, ArrayList<Attachment> lists);
    }
}
