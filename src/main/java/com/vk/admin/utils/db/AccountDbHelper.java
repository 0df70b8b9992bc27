/*
 * Keeps one signed-in account's profile in SQLite so it can be restored later. All accounts share
 * the database file accounts_db2, and each user id gets its own table named u plus the id.
 * saveUser replaces that table's contents with a single row built from AccountManager's current
 * user and token, loadUser turns the row back into a UserProfile, and clearUser empties the table.
 * Each of these methods closes the helper when done, so the next call reopens the database.
 */
package com.vk.admin.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vk.admin.AccountManager;
import com.vk.admin.model.Counters;
import com.vk.admin.model.UserProfile;

public class AccountDbHelper extends SQLiteOpenHelper {

    public String tableName;

    Context context;

    /**
     * tableName must be set before getWritableDatabase, because onCreate builds its SQL from it;
     * for uid 12345 the table is u12345. The explicit onCreate call is needed because the shared
     * file may already exist for another account, and then the helper would not run onCreate for
     * this table. Failures are printed and swallowed.
     */
    public AccountDbHelper(Context context, Long uid) {
        super(context, "accounts_db2", null, 2);
        try{
            tableName = "u"+uid;
            this.context = context;
            onCreate(this.getWritableDatabase());
        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public void clearUser(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName,null,null);
        this.close();
    }

    /**
     * Every row overwrites the same UserProfile, so the last row wins, and an empty table yields a
     * blank profile. One photo string fills all four photo sizes, and the counters are rebuilt
     * from the text that saveUser wrote.
     */
    public UserProfile loadUser(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(tableName,null,null,null,null,null,null);
        UserProfile user = new UserProfile();
        if (cursor.moveToFirst()){
            int idColIndex = cursor.getColumnIndex("id");
            int tokenColIndex = cursor.getColumnIndex("token");
            int f_nameColIndex = cursor.getColumnIndex("first_name");
            int l_nameColIndex = cursor.getColumnIndex("last_name");
            int photoColIndex = cursor.getColumnIndex("photo");


            do{
                user.setId(cursor.getLong(idColIndex));
                user.setAccessToken(cursor.getString(tokenColIndex));
                user.setFirstName(cursor.getString(f_nameColIndex));
                user.setLastName(cursor.getString(l_nameColIndex));
                user.setDisplayName(user.getFullName());
                user.setPhotoUrls(cursor.getString(photoColIndex),cursor.getString(photoColIndex),
                        cursor.getString(photoColIndex),cursor.getString(photoColIndex));
                user.setCounters(Counters.parse(cursor.getString(cursor.getColumnIndex("counters"))));
            } while(cursor.moveToNext());
        }
        cursor.close();
        this.close();
        return user;
    }


    /**
     * Needs a current user in AccountManager; deleting first keeps the table at one row.
     */
    public void saveUser(){
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(tableName,null,null);
        cv.put("id",AccountManager.getCurrentUser().getId());

        cv.put("token",AccountManager.getAccessToken());
        cv.put("first_name",AccountManager.getCurrentUser().getFirstName());
        cv.put("last_name",AccountManager.getCurrentUser().getLastName());
        cv.put("photo",AccountManager.getCurrentUser().getPhoto());
        cv.put("counters",AccountManager.getCurrentUser().getCounters().toString());
        long rowID = db.insert(tableName,null,cv);
        this.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " ("
                    + "id INTEGER,"
                    + "token TEXT,"
                    + "first_name TEXT,"
                    + "last_name TEXT,"
                    + "photo TEXT,"
                    + "counters TEXT);");

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Any version increase deletes the whole file and then recreates only this account's table on
     * the given handle.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            context.deleteDatabase("accounts_db2");
            onCreate(db);
        }
    }
}
