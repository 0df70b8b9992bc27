/*
 * Stores id and name pairs of ad entities in SQLite tables whose names the caller picks. A
 * SuggestionWriter opens a table, which creates the table if needed and empties it, and then adds
 * rows with insertRow; a SuggestionReader opens the same table and looks rows up by id with
 * findById. Both come from static fields, so every helper instance hands out the same reader and
 * writer, bound to the helper that first created them.
 */
package com.vk.admin.utils.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vk.admin.App;
import com.vk.admin.ads.model.AdsEntity;

public class AdsSuggestionsDbHelper extends SQLiteOpenHelper {

    private static SuggestionWriter writer;
    private static SuggestionReader reader;

    public AdsSuggestionsDbHelper() {
        super(App.getInstance(), "ads_suggestions_test", null, 1);
        App context = App.getInstance();
    }

    public SuggestionReader getReader() {
        if(reader == null) reader = new SuggestionReader();
        return reader;
    }

    public SuggestionWriter getWriter() {
        if(writer == null) writer = new SuggestionWriter();
        return writer;
    }

    /**
     * Tables are created on demand because their names are only known at open time, which is also
     * why onCreate does nothing. A read-only or closed database gets no table.
     */
    private void createTable(String tableName, SQLiteDatabase db) {
        if(!db.isReadOnly() && db.isOpen())
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName +"("
            + "id INTEGER,"
            + "name TEXT);");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            App context = App.getInstance();
            context.deleteDatabase("ads_suggestions_test");
            onCreate(db);
        }
    }

    public class SuggestionReader {
        private SQLiteDatabase db;
        Cursor cursor;
        String tableName;

        public void open(String tableName) {
            if(db == null)
            db = getReadableDatabase();
            this.tableName = tableName;
            createTable(tableName, db);
            if(cursor != null)
            cursor.close();
        }

        /**
         * Returns the first row with that id, or null when there is none; the cursor stays in the
         * field and is closed by the next open or by close.
         */
        public AdsEntity findById(int id) {
            cursor = db.query(tableName,null,"id=?",new String[] { String.valueOf(id) },null,null,null);
            if(cursor.moveToFirst()){
                AdsEntity item = new AdsEntity();
                item.setId(cursor.getInt(cursor.getColumnIndex("id")));
                item.setName(cursor.getString(cursor.getColumnIndex("name")));
                return item;
            } else {
                return null;
            }
        }

        public void close() {
            if(db != null) {
                db.close();
                db = null;
            }
            if(cursor != null)
                cursor.close();
        }
    }

    public class SuggestionWriter {
        private SQLiteDatabase db;
        ContentValues cv;
        String tableName;

        public void open(String tableName) {
            if(db == null)
            db = getWritableDatabase();
            this.tableName = tableName;
            cv = new ContentValues();
            createTable(tableName, db);
            // Clearing here means each open starts from an empty table, so a reader sees only rows
            // written since the last writer open.
            db.delete(tableName,null,null);
        }

        /**
         * The ContentValues is reused, and both keys are overwritten on every call, so no value
         * carries over between rows.
         */
        public long insertRow(int id, String name) {
            cv.put("id", id);
            cv.put("name",name);
            long rowID = db.insert(tableName,null,cv);
            return rowID;
        }

        /**
         * Must follow open, since db is used here without a null check.
         */
        public void close() {
            db.close();
            db = null;
            cv = null;
        }
    }
}
