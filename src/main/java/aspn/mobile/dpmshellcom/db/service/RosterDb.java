/*
 * Keeps a roster of messenger contacts in a SQLite table keyed by messenger ID, and reads, upserts
 * and deletes its rows. Each public method opens the database, runs its statements and closes it
 * in a finally block. Exceptions are logged and swallowed, so callers see null, false, a list or a
 * silent no-op instead of an error. Reads turn rows into beans through cursorToBean, and writes
 * build INSERT OR REPLACE text through getQueryForInsertOrReplace.
 */
package aspn.mobile.dpmshellcom.db.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.bean.RosterDbBean;

import java.util.ArrayList;

public class RosterDb extends DbHelper{

	private static final String TAG = RosterDb.class.getSimpleName();

	public static final String TABLE_NAME = "roster";

	/**
	 * The queries and cursorToBean use these column names, and they must match the literal column
	 * list in getQueryForCreateTable, which does not use these constants.
	 */
	public static final String FIELD_MESSENGER_ID			= "messengerId";
	public static final String FIELD_USER_NAME				= "userName";
	public static final String FIELD_GROUP_NAME				= "groupName";
	public static final String FIELD_ITEM_STATUS			= "itemStstus";
	public static final String FIELD_ITEM_TYPE				= "itemtype";
	public static final String FIELD_PRESENCE_TYPE			= "presenceType";

	/** オンライン状態のプレゼンスタイプ */
	private static final String ONLINE_PRESENCE_TYPE = ":available:";

	public RosterDb(Context context) {
		super(context);
	}


	/* ************************************************************************
	 * 削除処理
     * ************************************************************************
     */

	public void remove(String[] presenceIds){
		// Deletes the rows matching the given IDs inside one transaction, so either all the
		// deletes commit or none do. A null array runs no deletes, and an ID with no row deletes
		// nothing.
		SQLiteDatabase db = null;

		try{
			db = getWritableDatabase();
			db.beginTransaction();
			for(int inx = 0 ; presenceIds != null && inx < presenceIds.length ; inx ++ ){
				db.delete(TABLE_NAME
						, FIELD_MESSENGER_ID + " = ? "
						, new String[]{presenceIds[inx]});
			}
			db.setTransactionSuccessful();

		}catch (Exception e) {
			Log.e(TAG,"",e);
		}finally{
			// Ended here also when a delete throws, so the database never closes with the
			// transaction open; without setTransactionSuccessful it rolls back.
			db.endTransaction();
			db.close();
		}

	}

	/* ************************************************************************
	 * 選択処理
     * ************************************************************************
     */

	public ArrayList<RosterDbBean> getList(){
		// The list is created before the query, so an empty table gives an empty list, and a
		// failure partway through gives the rows read so far rather than null.
		ArrayList<RosterDbBean> list = null;
		SQLiteDatabase db = null;

		try{
			list = new ArrayList<RosterDbBean>();

			db = getReadableDatabase();
			Cursor cursor = db.query(
					TABLE_NAME,
					new String[] {
							FIELD_MESSENGER_ID,
							FIELD_USER_NAME,
							FIELD_GROUP_NAME,
							FIELD_ITEM_STATUS,
							FIELD_ITEM_TYPE,
							FIELD_PRESENCE_TYPE
					},
				       null,
				       null,
				       null,
				       null,
				       null
				   );

			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				list.add(cursorToBean(cursor));
				cursor.moveToNext();
			}
			cursor.close();

		}catch (Exception e) {
			Log.e(TAG,"",e);
		}finally{
			db.close();
		}
		return list;
	}


	/**
	 * messengerId is the primary key, so at most one row matches; null is returned when none does
	 * or the query fails.
	 */
	public RosterDbBean getByMessengerId(String messengerId){
		RosterDbBean bean = null;
		SQLiteDatabase db = null;

		try{
			db = getReadableDatabase();
				Cursor cursor = db.query(
					       TABLE_NAME,
					       new String[] {
					   			FIELD_MESSENGER_ID,
					   			FIELD_USER_NAME,
					   			FIELD_GROUP_NAME,
					   			FIELD_ITEM_STATUS,
					   			FIELD_ITEM_TYPE,
					   			FIELD_PRESENCE_TYPE
					       },
						    FIELD_MESSENGER_ID + " = ?",
					       new String[] {messengerId},
					       null,
					       null,
					       null
					   );
			if ( cursor.moveToFirst()){
				bean = cursorToBean(cursor);
			}
			cursor.close();
		}catch (Exception e) {
			Log.e(TAG,"",e);
		}finally{
			if (db != null){
				db.close();
			}
		}
		return bean;
	}

	/**
	 * プレゼンスタイプを元にオンライン判定を行う。
	 * @param presenceId プレゼンスID
	 * @return boolean　true:オンライン、false:オフライン
	 */
	public boolean isOnline(String presenceId) {
		boolean isOnline = false;
		SQLiteDatabase db = null;

		try {
			db = getReadableDatabase();

			Cursor cursor = db.query(TABLE_NAME, new String[] { FIELD_PRESENCE_TYPE }, FIELD_MESSENGER_ID
					+ " = ?", new String[] { presenceId }, null, null, null);

			if (cursor.moveToFirst()) {
				// 取得出来た場合はオンラインかチェックする
				String presenceType = cursor.getString(cursor.getColumnIndex(FIELD_PRESENCE_TYPE));
				Log.d(TAG, "[" + presenceId + "-" + presenceType + "]");
				// Wrapping the stored type in colons makes this a whole-entry match. For example,
				// "available" gives ":available:", which is found, so the result is true; "avail"
				// gives ":avail:", which is not found. A null type gives ":null:", and an unknown
				// ID never reaches here, so both leave false.
				if (ONLINE_PRESENCE_TYPE.indexOf(":" + presenceType + ":") > -1) {
					isOnline = true;
				}
			}
			cursor.close();

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			if (db != null)	db.close();
		}

		return isOnline;
	}

	/* ************************************************************************
	 * 登録・更新処理
     * ************************************************************************
     */

	public void insOrUpd(RosterDbBean bean){
		SQLiteDatabase db = null;

		try{
			db = getWritableDatabase();
			// Because messengerId is the primary key, INSERT OR REPLACE overwrites an existing row
			// with the same ID instead of failing, so this one call serves as both insert and
			// update.
			db.execSQL(getQueryForInsertOrReplace(bean));

		}catch (Exception e) {
			Log.e(TAG,"",e);
		}finally{
			if (db != null){
				db.close();
			}
		}
	}

	/**
	 * If any statement throws, setTransactionSuccessful is skipped and endTransaction rolls back
	 * the whole batch, so the table never holds only part of the list.
	 */
	public void insOrUpd(ArrayList<RosterDbBean> list){
		Log.d(TAG, "========== Start RosterDb : " + list.size());
		SQLiteDatabase db = null;

		try{
			db = getWritableDatabase();
			db.beginTransaction();
			for ( RosterDbBean bean : list){
				db.execSQL(getQueryForInsertOrReplace(bean));
			}
			db.setTransactionSuccessful();

		}catch (Exception e) {
			Log.e(TAG,"",e);
		}finally{
			if (db != null){
				db.endTransaction();
				db.close();
			}
			Log.d(TAG, "========== End RosterDb");
		}
	}

	/* ************************************************************************
	 * Cursor⇒Bean変換
     * ************************************************************************
     */
	public static RosterDbBean cursorToBean(Cursor cursor ){
		// Columns are read by name, so the cursor must include all six fields, as getList and
		// getByMessengerId do. isOnline fetches only presenceType, so it reads that column itself.
		RosterDbBean bean = new RosterDbBean();
		bean.setMessengerId(cursor.getString(cursor.getColumnIndex(FIELD_MESSENGER_ID)));
		bean.setUserName(cursor.getString(cursor.getColumnIndex(FIELD_USER_NAME)));
		bean.setGroupName(cursor.getString(cursor.getColumnIndex(FIELD_GROUP_NAME)));
		bean.setItemStatus(cursor.getString(cursor.getColumnIndex(FIELD_ITEM_STATUS)));
		bean.setItemType(cursor.getString(cursor.getColumnIndex(FIELD_ITEM_TYPE)));
		bean.setPresenceType(cursor.getString(cursor.getColumnIndex(FIELD_PRESENCE_TYPE)));
		return bean;
	}
	/* ************************************************************************
	 * 各種クエリ文字列の取得
     * ************************************************************************
     */
	public static final String getQueryForCreateTable() {
		// All columns are TEXT. The PRIMARY KEY on messengerId is what lets INSERT OR REPLACE swap
		// a row instead of adding a duplicate.
		StringBuilder sql = new StringBuilder();
		sql.append("CREATE TABLE ");
		sql.append(TABLE_NAME);
		sql.append("(messengerId TEXT PRIMARY KEY,userName TEXT ,groupName TEXT ,itemStstus TEXT ,itemtype TEXT ,presenceType TEXT )");
		return sql.toString();
	}

	/**
	 * Values are inlined as quoted literals rather than bound parameters, so each value passes
	 * through escapeLiteral first; for example, it's becomes 'it''s'.
	 */
	public static final String getQueryForInsertOrReplace(RosterDbBean bean){
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT OR REPLACE INTO ");
		sql.append(TABLE_NAME);
		sql.append(" (");
		sql.append(FIELD_MESSENGER_ID);
		sql.append(", ");
		sql.append(FIELD_USER_NAME);
		sql.append(", ");
		sql.append(FIELD_GROUP_NAME);
		sql.append(", ");
		sql.append(FIELD_ITEM_STATUS);
		sql.append(", ");
		sql.append(FIELD_ITEM_TYPE);
		sql.append(", ");
		sql.append(FIELD_PRESENCE_TYPE);
		sql.append(") VALUES ('");
		sql.append(escapeLiteral(bean.getMessengerId()));
		sql.append("', '");
		sql.append(escapeLiteral(bean.getUserName()));
		sql.append("', '");
		sql.append(escapeLiteral(bean.getGroupName()));
		sql.append("', '");
		sql.append(escapeLiteral(bean.getItemStatus()));
		sql.append("', '");
		sql.append(escapeLiteral(bean.getItemType()));
		sql.append("', '");
		sql.append(escapeLiteral(bean.getPresenceType()));
		sql.append("' )");

		return sql.toString();
	}

	/** SQL文字列リテラル用にシングルクォートをエスケープする */
	private static String escapeLiteral(String value){
		// String.valueOf turns a null field into the text null, so a missing value is stored as
		// that string rather than as SQL NULL.
		return String.valueOf(value).replace("'", "''");
	}
}
