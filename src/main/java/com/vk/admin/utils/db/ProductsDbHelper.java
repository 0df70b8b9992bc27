/*
 * Stores one owner's products as raw JSON strings in the "products" database, in a table named "u"
 * plus the owner id. saveProducts replaces all rows synchronously, and loadProducts parses each
 * row back with StickerSet.fromJson, dropping rows that fail to parse.
 */
package com.vk.admin.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vk.admin.model.Attachment;
import com.vk.admin.model.StickerSet;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductsDbHelper extends SQLiteOpenHelper {
    /**
     * Set once in the constructor; owner 15 gives "u15", and a null owner id gives "unull".
     */
    public String tableName;

    public ProductsDbHelper(Context context, Long ownerId) {
        super(context, "products", null, 1);
        tableName = "u" + ownerId;
        // This must come after tableName is set, because onCreate builds its SQL from it.
        onCreate(getWritableDatabase());
    }

    /**
     * Each item must be a StickerSet; a null list just clears the table, and the helper is closed
     * at the end even if the database was not open.
     */
    public void saveProducts(ArrayList<Attachment> products) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = getWritableDatabase();
        if (db.isOpen()) {
            db.delete(tableName, null, null);
            if (products != null) {
                for (int i = 0; i < products.size(); i++) {
                    StickerSet product = (StickerSet) products.get(i);
                    cv.put("json", product.getJson());
                    db.insert(tableName, null, cv);
                }
            }
        }
        close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + "json" + " TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // An upgrade only makes sure the current owner's table exists; no rows are dropped.
        onCreate(sqLiteDatabase);
    }

    /**
     * Returns null when the table has no rows or the query throws; otherwise it returns a list
     * that holds only the rows whose JSON parsed, which can leave it empty.
     */
    public ArrayList<Attachment> loadProducts() {
        ArrayList<Attachment> albums = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(tableName, null, null, null,
                    null, null, null);
            if (cursor.moveToFirst()) {
                final int json_col = cursor.getColumnIndex("json");
                albums = new ArrayList<>();
                do {
                    try {
                        StickerSet product = StickerSet.fromJson(new JSONObject(cursor.getString(json_col)));
                        albums.add(product);
                    } catch (Exception e) {
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            close();
            return albums;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return albums;
    }
}
