/*
 * Caches user profiles, with id, first and last name and one photo URL, in the users table of
 * vk_users_db2. saveUsers replaces all rows synchronously, loadUsers reads them all back, and an
 * upgrade removes this file along with accounts_db2.
 */
package com.vk.admin.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;

import com.vk.admin.App;
import com.vk.admin.model.UserProfile;

import java.util.ArrayList;

public class UsersDbHelper extends SQLiteOpenHelper {
    public UsersDbHelper(Context context) {
        // The table is created eagerly on construction, and errors are swallowed so that
        // construction does not fail.
        super(context, "vk_users_db2", null, 334);
        try {
            onCreate(getWritableDatabase());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when there are no rows and null only on SQLiteDatabaseLockedException;
     * any other exception reaches the caller.
     */
    public ArrayList<UserProfile> loadUsers() {
        try {
            ContentValues column = new ContentValues();
            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.query("users", null, null, null,
                    null, null, null);
            ArrayList<UserProfile> users = new ArrayList<>();
            if (cursor.moveToFirst()) {
                int uid_index = cursor.getColumnIndex("uid");
                int first_name_index = cursor.getColumnIndex("first_name");
                int last_name_index = cursor.getColumnIndex("last_name");
                int photo_index = cursor.getColumnIndex("photo");
                do {
                    UserProfile user = new UserProfile();
                    user.setId(cursor.getLong(uid_index));
                    user.setFirstName(cursor.getString(first_name_index));
                    user.setLastName(cursor.getString(last_name_index));
                    // The single stored photo fills all four photo slots.
                    user.setPhotos(cursor.getString(photo_index), cursor.getString(photo_index),
                            cursor.getString(photo_index), cursor.getString(photo_index));
                    users.add(user);
                } while (cursor.moveToNext());
            }
            cursor.close();
            close();
            return users;
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS users (" +
                    "uid INTEGER" +
                    ", first_name TEXT" +
                    ", last_name TEXT" +
                    ", photo TEXT" +
                    ");");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        App.getInstance().deleteDatabase("accounts_db2");
        App.getInstance().deleteDatabase("vk_users_db2");
        onCreate(sqLiteDatabase);
    }

    /**
     * A null users list throws after the delete and is caught, leaving the table empty; close runs
     * outside the try, so it happens on failure too.
     */
    public void saveUsers(ArrayList<UserProfile> users) {
        try {
            ContentValues column = new ContentValues();
            SQLiteDatabase db = getWritableDatabase();
            db.delete("users", null, null);
            for (int i = 0; i < users.size(); i++) {
                column.put("uid", users.get(i).getId());
                column.put("first_name", users.get(i).getFirstName());
                column.put("last_name", users.get(i).getLastName());
                column.put("photo", users.get(i).getPhoto());
                db.insert("users", null, column);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        close();
    }
}
