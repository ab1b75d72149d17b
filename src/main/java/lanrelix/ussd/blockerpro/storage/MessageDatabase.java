/*
 * Stores captured messages in the SQLite database USSDMessages, in the table Messages, where each
 * row has an auto-increment id, a time string and the message text. Rows are passed around as
 * string maps keyed by KEY_ID, KEY_TIME and KEY_MESSAGE. insertMessage reads the time and message
 * from such a map, getMessages returns one map per row, and deleteMessage uses the id found in a
 * map that getMessages returned.
 */
package lanrelix.ussd.blockerpro.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageDatabase extends SQLiteOpenHelper {

    public static String KEY_ID = "id";
    public static String KEY_TIME = "time";
    public static String KEY_MESSAGE = "message";

    public MessageDatabase(Context context) {
        super(context, "USSDMessages", null, 1);
    }

    public ArrayList<HashMap<String, String>> getMessages() {
        ArrayList<HashMap<String, String>> messages = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Largest id first, which with autoincrement means newest message first; an empty table
        // gives an empty list.
        Cursor cursor = db.rawQuery("SELECT  * FROM Messages ORDER BY id DESC",null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> message = new HashMap<>();
                message.put(KEY_ID, cursor.getString(cursor.getColumnIndex("id")));
                message.put(KEY_TIME, cursor.getString(cursor.getColumnIndex("time")));
                message.put(KEY_MESSAGE, cursor.getString(cursor.getColumnIndex("message")));
                messages.add(message);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return  messages;
    }

    public void insertMessage(HashMap<String, String> message) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Column names here are literals while the map keys are the constants, so the two match
        // only while the constants hold these same strings. Any KEY_ID in the map is ignored, and
        // SQLite assigns the id.
        values.put("message", message.get(KEY_MESSAGE));
        values.put("time", message.get(KEY_TIME));
        db.insert("Messages", null, values);
        db.close();
    }

    public void clearMessages() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from Messages");
    }

    public void deleteMessage(HashMap<String, String> message) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Messages", "id = ?", new String[] { String.valueOf(message.get(KEY_ID)) });
        db.close();
    }

    public int getMessageCount() {
        String countQuery = "SELECT  * FROM Messages";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // The count comes from fetching every row and counting the cursor.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Any version change drops all stored messages and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS Messages");
        onCreate(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Messages(id INTEGER PRIMARY KEY AUTOINCREMENT,time TEXT,message TEXT)");
    }
}
