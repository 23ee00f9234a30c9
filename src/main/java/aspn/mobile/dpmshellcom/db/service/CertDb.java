/*
 * Keeps one row of login and server settings in the Cert table. The static methods build SQL for
 * creating the table and for inserting a row of empty strings. get() reads that row into a
 * CertDbBean, set() overwrites it, and delete() empties the table and writes a fresh blank row
 * through the same insert text. Because set() only updates, a row must already exist for it to
 * have any effect, and delete() keeps one there by re-inserting after it clears the table.
 */
package aspn.mobile.dpmshellcom.db.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.bean.CertDbBean;

public class CertDb extends DbHelper {

    private static final String TAG = "CertDb";

	public static final String TABLE_NAME = "Cert";
	
	/**
	 * Column names shared by the create, insert, query and update statements below.
	 */
	public static final String FIELD_USER_ID 				= "userId";
	public static final String FIELD_PW_MD5 				= "pwMd5";
	public static final String FIELD_EMP_STS 				= "empSts";
	public static final String FIELD_USER_KEY 				= "userKey";
	public static final String FIELD_LAST_CONN_DT 			= "lastConnDt";
	public static final String FIELD_XMPP_DOMAIN 			= "xmppDomain";
	public static final String FIELD_XMPP_PORT	 			= "xmppPort";
	public static final String FIELD_API_SERVER		 		= "apiServer";
	public static final String FIELD_API_PORT	 			= "apiPort";
	public static final String FIELD_GROUP_CHAT_SERVICE 	= "groupChatService";

    public CertDb(Context context) {
        super(context);
    }
	
	/**
	 * Every column is TEXT with no key or constraint, so nothing stops a second row; get() reads
	 * only the first row the query returns.
	 */
	public static final String getQueryForCreateTable() {
		return "CREATE TABLE " + TABLE_NAME + "(" 
			+ FIELD_USER_ID				+ " TEXT, "
			+ FIELD_PW_MD5				+ " TEXT, "
			+ FIELD_EMP_STS				+ " TEXT, "
			+ FIELD_USER_KEY 			+ " TEXT, "
			+ FIELD_LAST_CONN_DT 		+ " TEXT, "
			+ FIELD_XMPP_DOMAIN 		+ " TEXT, "
			+ FIELD_XMPP_PORT		 	+ " TEXT, "
			+ FIELD_API_SERVER		 	+ " TEXT, "
			+ FIELD_API_PORT		 	+ " TEXT, "
			+ FIELD_GROUP_CHAT_SERVICE  + " TEXT"
			+ " )";
	}

    /**
     * Inserts one row with all ten columns set to the empty string, which gives set() a row to
     * update.
     */
    public static final String getQueryForDefaultValue() {
        return "INSERT INTO " + TABLE_NAME
                + "(" + FIELD_USER_ID + ", " + FIELD_PW_MD5 + ", " + FIELD_EMP_STS + ", " + FIELD_USER_KEY + ", "
                + FIELD_LAST_CONN_DT + ", " + FIELD_XMPP_DOMAIN + ", " + FIELD_XMPP_PORT + ", " + FIELD_API_SERVER + ", "
                + FIELD_API_PORT + ", " + FIELD_GROUP_CHAT_SERVICE + ") VALUES ('', '', '', '', '', '', '', '', '', '') ";
    }
	
	/**
	 * Returns null when the table has no rows. An exception is caught and logged, and the finally
	 * block still ends the transaction and closes the database. An exception thrown after ret is
	 * created returns a partly filled bean.
	 */
	public CertDbBean get() {
        CertDbBean ret = null;
        SQLiteDatabase db = this.getReadableDatabase();
        db.beginTransaction();

        try {
            Cursor cursor = db.query(TABLE_NAME, new String[] {
                            FIELD_USER_ID, FIELD_PW_MD5, FIELD_EMP_STS, FIELD_USER_KEY, FIELD_LAST_CONN_DT,
                            FIELD_XMPP_DOMAIN, FIELD_XMPP_PORT, FIELD_API_SERVER, FIELD_API_PORT, FIELD_GROUP_CHAT_SERVICE }
                            , null, null, null, null, null);
            if (cursor.moveToFirst()) {
                ret = new CertDbBean();
                ret.setUserId(cursor.getString(cursor.getColumnIndex(FIELD_USER_ID)));
                ret.setPwMd5(cursor.getString(cursor.getColumnIndex(FIELD_PW_MD5)));
                ret.setEmpSts(cursor.getString(cursor.getColumnIndex(FIELD_EMP_STS)));
                ret.setUserKey(cursor.getString(cursor.getColumnIndex(FIELD_USER_KEY)));
                ret.setLastConnDt(cursor.getString(cursor.getColumnIndex(FIELD_LAST_CONN_DT)));
                ret.setXmppDomain(cursor.getString(cursor.getColumnIndex(FIELD_XMPP_DOMAIN)));
                // xmppPort is stored as TEXT but read with getInt, so SQLite converts it: '1234'
                // becomes 1234, and the empty text from the default row becomes 0.
                ret.setXmppPort(cursor.getInt(cursor.getColumnIndex(FIELD_XMPP_PORT)));
                ret.setApiServer(cursor.getString(cursor.getColumnIndex(FIELD_API_SERVER)));
                ret.setApiPort(cursor.getString(cursor.getColumnIndex(FIELD_API_PORT)));
                ret.setGroupChatService(cursor.getString(cursor.getColumnIndex(FIELD_GROUP_CHAT_SERVICE)));
            }
            cursor.close();
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
        finally {
            if (db != null) {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }

        return ret;
	}

    /**
     * The update has no where clause, so every field of certBean is written over every row, which
     * is the single row that delete() leaves. An empty table is left unchanged. A null certBean
     * throws inside the try block and is only logged.
     */
    public void set(CertDbBean certBean) {
        Log.d(TAG, "set CertDbBean");
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();

            values.put(FIELD_USER_ID, certBean.getUserId());
            values.put(FIELD_PW_MD5, certBean.getPwMd5());
            values.put(FIELD_EMP_STS, certBean.getEmpSts());
            values.put(FIELD_USER_KEY, certBean.getUserKey());
            values.put(FIELD_LAST_CONN_DT, certBean.getLastConnDt());
            values.put(FIELD_XMPP_DOMAIN, certBean.getXmppDomain());
            values.put(FIELD_XMPP_PORT, certBean.getXmppPort());
            values.put(FIELD_API_SERVER, certBean.getApiServer());
            values.put(FIELD_API_PORT, certBean.getApiPort());
            values.put(FIELD_GROUP_CHAT_SERVICE, certBean.getGroupChatService());

            db.update(TABLE_NAME, values, null, null);
        }
        catch (Exception e) {
            Log.e(TAG, "", e);
        }
        finally {
            if (db != null) {
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Removes every row and then inserts the blank default row, so the table ends with exactly one
     * row of empty strings. No transaction wraps the two steps, so a failing insert leaves the
     * table empty; the exception is logged, not thrown.
     */
    public void delete(String userId) {
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // A null where clause and null arguments match all rows.
            db.delete(TABLE_NAME, null, null);
            db.execSQL(getQueryForDefaultValue());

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
}
