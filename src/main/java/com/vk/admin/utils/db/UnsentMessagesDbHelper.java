/*
 * Keeps messages that could not be sent, in a separate database for each user holding one messages
 * table. Each row stores the message's random id, the peer id as text, and the whole message
 * serialized to JSON by Gson with ProfileGsonAdapter registered for Attachment. Rows are added one
 * by one, removed by random id or by peer, and read back per peer. Every method closes the helper
 * after its work.
 */
package com.vk.admin.utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.GsonBuilder;
import com.vk.admin.model.Attachment;
import com.vk.admin.model.Message2;
import com.vk.admin.model.ProfileGsonAdapter;
import com.vk.admin.utils.AdminLog;

import java.util.ArrayList;

public class UnsentMessagesDbHelper extends SQLiteOpenHelper {
    public UnsentMessagesDbHelper(Context context, Long userId) {
        // Putting userId in the file name gives each user a separate database, so peers and random
        // ids from different users never share a table.
        super(context, "msgs_unsent_" + userId, null, 1);
    }

    /**
     * Inserts without checking for an existing row, so saving the same random id twice gives two
     * rows, which a single deleteUnsent call then removes together.
     */
    public void saveUnsent(Message2 message, long peerId) {
        ContentValues cv = new ContentValues();
        SQLiteDatabase db = getWritableDatabase();
        GsonBuilder gsonBuilder = new GsonBuilder();
        // loadUnsent registers the same adapter, so saved JSON parses back with the same
        // Attachment handling.
        gsonBuilder.registerTypeAdapter(Attachment.class, new ProfileGsonAdapter());
        String json = gsonBuilder.create().toJson(message);
        cv.put("randomID", message.getRandomId());
        cv.put("json", json);
        // peerID is stored as decimal text, matching the String.valueOf(peerId) argument that
        // loadUnsent compares against.
        cv.put("peerID", String.valueOf(peerId));
        db.insert("messages", null, cv);
        close();
        AdminLog.logInfo("Message saved as unsent");
    }

    /**
     * Returns true when at least one row with that random id was removed.
     */
    public boolean deleteUnsent(long randomId) {
        SQLiteDatabase db = getWritableDatabase();
        int deletedCount = db.delete("messages", "randomID=?", new String[]{String.valueOf(randomId)});
        close();
        return deletedCount > 0;
    }

    /**
     * Returns null when no row matches the peer or the query throws; if a row fails to parse, the
     * rows parsed before it are returned.
     */
    public ArrayList<Message2> loadUnsent(long peerId) {
        try {
            String table = "messages";
            String selection = "peerID=?";
            String[] selectionArgs = {String.valueOf(peerId)};
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(table, null, selection, selectionArgs,
                    null, null, null);
            cursor.moveToFirst();
            ArrayList<Message2> messages = null;
            if (cursor.moveToFirst()) {
                final int json_index = cursor.getColumnIndex("json");
                try {
                    messages = new ArrayList<>();
                    do {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.registerTypeAdapter(Attachment.class, new ProfileGsonAdapter());
                        String json = cursor.getString(json_index);
                        Message2 message = gsonBuilder.create().fromJson(json, Message2.class);
                        messages.add(message);
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
            close();
            return messages;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (randomID INTEGER,peerID TEXT,json TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // An upgrade only re-runs the CREATE, so existing messages survive.
        onCreate(sqLiteDatabase);
    }

    /**
     * Removes every unsent message for the peer; any failure is printed and ignored.
     */
    public void deleteByPeerId(long peerId) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete("messages", "peerID = " + peerId, null);
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
