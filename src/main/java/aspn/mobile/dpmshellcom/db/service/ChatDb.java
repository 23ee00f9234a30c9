/*
 * Stores chat messages in the chat table and maps rows to ChatDbBean objects. Writes go through
 * insOrUpd, which executes the text built by getQueryForInsertOrReplace, and through remove, which
 * deletes by one chosen column. Reads fetch one message by chatId, the newest message of a room,
 * or a room's full history, each ordered by msgDate, and each row is turned into a bean by
 * cursorToBean. The methods that touch the database open it themselves, close it before returning,
 * and catch and log exceptions, so callers get null or an empty or partial list instead of an
 * error.
 */
package aspn.mobile.dpmshellcom.db.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.bean.ChatDbBean;

import java.util.ArrayList;

public class ChatDb extends DbHelper {
    private static final String TAG = "ChatDb";

    public static final String TABLE_NAME = "chat";

    public static final String FIELD_CHAT_ID 			= "chatId";
    public static final String FIELD_PACKET_ID 			= "packetId";
    public static final String FIELD_ROOM_ID 			= "roomId";
    public static final String FIELD_USER_ID 			= "userId";
    public static final String FIELD_MSG 				= "msg";
    public static final String FIELD_MSG_DATE			= "msgDate";
    public static final String FIELD_THUMBNAIL_URI		= "thumbnailUri";
    public static final String FIELD_FULL_IMAGE_URI		= "fullImageUri";
    public static final String FIELD_READ_COUNT			= "readCount";

    public ChatDb(Context context) {
        super(context);
    }

    /**
     * chatId is the primary key and packetId is unique. The image URI columns default to the empty
     * string when an insert omits them, though the insert statement below always supplies them.
     */
    public static final String getQueryForCreateTable() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + FIELD_CHAT_ID				+ " TEXT PRIMARY KEY, "
                + FIELD_PACKET_ID			+ " TEXT UNIQUE, "
                + FIELD_ROOM_ID				+ " TEXT, "
                + FIELD_USER_ID 			+ " TEXT, "
                + FIELD_MSG					+ " TEXT, "
                + FIELD_MSG_DATE 			+ " LONG, "
                + FIELD_THUMBNAIL_URI 		+ " TEXT DEFAULT '', "
                + FIELD_FULL_IMAGE_URI		+ " TEXT DEFAULT '', "
                + FIELD_READ_COUNT			+ " INTEGER"
                + " )";
    }

    /**
     * Builds the statement as text instead of binding values, so every string passes through
     * quote(). On a clash with an existing chatId or packetId, SQLite deletes the clashing row or
     * rows and inserts this one. A message with a known packetId but a new chatId therefore
     * replaces the earlier message. A null packetId is written as SQL NULL, which clashes with no
     * row. msgDate and readCount are written inside quotes, e.g. '1700'.
     * The column affinities (NUMERIC for LONG, INTEGER for readCount) turn them back into the
     * number 1700.
     */
    public static final String getQueryForInsertOrReplace(ChatDbBean chatBean) {
         String value = "INSERT OR REPLACE INTO " + TABLE_NAME
                        + " (" + FIELD_CHAT_ID + ", " + FIELD_PACKET_ID + ", " + FIELD_ROOM_ID + ", "
                        + FIELD_USER_ID + ", " + FIELD_MSG + ", " + FIELD_MSG_DATE + ", " + FIELD_THUMBNAIL_URI + ", "
                        + FIELD_FULL_IMAGE_URI + ", " + FIELD_READ_COUNT + " ) "
                        + "VALUES ('"
                        + quote(chatBean.getChatId())			+ "', "
                        + (chatBean.getPacketId() == null ? "NULL" : "'" + quote(chatBean.getPacketId()) + "'") + ", '"
                        + quote(chatBean.getRoomId())			+ "', '"
                        + quote(chatBean.getUserId())			+ "', '"
                        + quote(chatBean.getMsg())				+ "', '"
                        + chatBean.getMsgDate()			+ "', '"
                        + quote(chatBean.getThumbnailUri())	+ "', '"
                        + quote(chatBean.getFullImageUri()) 	+ "', '"
                        + chatBean.getReadCount()		+ "' )";
        Log.d(TAG, "sql : " + value);
        return value;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String quote(Object value) {
        // A null value becomes the empty text, not the four-letter text null.
        return value == null ? "" : String.valueOf(value).replace("'", "''");
    }

    /**
     * chatId is the primary key, so at most one row matches and the ASC order has no effect.
     * Returns null when no row matches or after a logged exception.
     */
    public ChatDbBean getByChatId(String chatId) {
        SQLiteDatabase db = null;
        ChatDbBean chatBean = null;

        try {
            db = this.getReadableDatabase();

            Cursor cursor = db.query(TABLE_NAME, new String[] { FIELD_CHAT_ID, FIELD_PACKET_ID, FIELD_ROOM_ID,
                            FIELD_USER_ID, FIELD_MSG, FIELD_MSG_DATE, FIELD_THUMBNAIL_URI, FIELD_FULL_IMAGE_URI,
                            FIELD_READ_COUNT },
                            FIELD_CHAT_ID + " = ?",
                            new String[] { chatId },
                            null, null, FIELD_MSG_DATE + " ASC");

            if (cursor.moveToFirst()) {
                chatBean = cursorToBean(cursor);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return chatBean;
    }

    /**
     * The room's rows come sorted oldest to newest by msgDate, so moveToLast lands on the newest
     * message. Rows with equal msgDate have no defined order among themselves, so which of them is
     * returned is not fixed. Returns null for an empty room.
     */
    public ChatDbBean getLastChat(String roomId) {
        SQLiteDatabase db = null;
        ChatDbBean chatDbBean = null;
        try {
            db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, new String[] { FIELD_CHAT_ID, FIELD_PACKET_ID, FIELD_ROOM_ID,
                    FIELD_USER_ID, FIELD_MSG, FIELD_MSG_DATE, FIELD_THUMBNAIL_URI, FIELD_FULL_IMAGE_URI,
                    FIELD_READ_COUNT },
                    FIELD_ROOM_ID + " = ?",
                    new String[] { roomId },
                    null, null, FIELD_MSG_DATE + " ASC");

            if (cursor.moveToLast()) {
                chatDbBean = cursorToBean(cursor);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
        finally {
            if (db != null) {
                db.close();
            }
        }
        return chatDbBean;
    }

    /**
     * Returns the room's messages oldest first. The list is created before the database is opened,
     * so an empty room yields an empty list and a caught exception yields whatever was added
     * before it, never null.
     */
    public ArrayList<ChatDbBean> getListByRoomId(String roomId) {
        ArrayList<ChatDbBean> ret = null;
        SQLiteDatabase db = null;

        try {
            ret = new ArrayList<ChatDbBean>();

            db = this.getReadableDatabase();
            Cursor cursor = db.query(TABLE_NAME, new String[] { FIELD_CHAT_ID, FIELD_PACKET_ID, FIELD_ROOM_ID, FIELD_USER_ID,
                            FIELD_MSG, FIELD_MSG_DATE, FIELD_THUMBNAIL_URI,  FIELD_FULL_IMAGE_URI, FIELD_READ_COUNT },
                            FIELD_ROOM_ID + " = ?",
                            new String[] { roomId },
                            null, null, FIELD_MSG_DATE + " ASC", null);

            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ret.add(cursorToBean(cursor));

                cursor.moveToNext();
            }
            Log.d(TAG, "get : " + ret.size());
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
        finally {
            if (db != null) {
                db.close();
            }
        }

        return ret;
    }


    /**
     * Inserts a new message or replaces the row that clashes on chatId or packetId. A failing
     * statement is logged and the message is not saved.
     */
    public void insOrUpd(ChatDbBean chatBean) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();

            db.execSQL(getQueryForInsertOrReplace(chatBean));
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
        finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * key is joined into the where clause as a column name, so it must be one of the FIELD_
     * constants. paramValues supplies the value for its single placeholder; for example,
     * remove(FIELD_ROOM_ID, new String[] { roomId }) deletes every message of that room.
     */
    public void remove(String key, String[] paramValues) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.delete(TABLE_NAME, key + " = ? ", paramValues);

        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Needs a cursor that is positioned on a row and holds all nine columns by name, because
     * getColumnIndex returns -1 for a missing column and the getter then fails. A NULL msgDate or
     * readCount comes back as 0 from getLong and getInt.
     */
    public static ChatDbBean cursorToBean(Cursor cursor) {
        ChatDbBean chatDbBean = new ChatDbBean();
        chatDbBean.setChatId(cursor.getString(cursor.getColumnIndex(FIELD_CHAT_ID)));
        chatDbBean.setPacketId(cursor.getString(cursor.getColumnIndex(FIELD_PACKET_ID)));
        chatDbBean.setUserId(cursor.getString(cursor.getColumnIndex(FIELD_USER_ID)));
        chatDbBean.setRoomId(cursor.getString(cursor.getColumnIndex(FIELD_ROOM_ID)));
        chatDbBean.setMsg(cursor.getString(cursor.getColumnIndex(FIELD_MSG)));
        chatDbBean.setMsgDate(cursor.getLong(cursor.getColumnIndex(FIELD_MSG_DATE)));
        chatDbBean.setThumbnailUri(cursor.getString(cursor.getColumnIndex(FIELD_THUMBNAIL_URI)));
        chatDbBean.setFullImageUri(cursor.getString(cursor.getColumnIndex(FIELD_FULL_IMAGE_URI)));
        chatDbBean.setReadCount(cursor.getInt(cursor.getColumnIndex(FIELD_READ_COUNT)));

        return chatDbBean;
    }
}
