/*
 * Reads and writes the room table, where each chat room has an owner, a last-update time and an
 * unread count, and keeps room ids in step with the chat and room-user tables. A room id change or
 * a room removal touches all three tables inside one transaction, so the tables change together or
 * not at all. A room can also be found from its exact set of members: the caller's user ids are
 * sorted and joined with commas, then compared against each room's sorted member list built in
 * SQL. Each method opens its own connection and closes it before returning. Errors are logged
 * rather than thrown, so callers get null, an empty list or "" instead.
 */
package aspn.mobile.dpmshellcom.db.service;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.bean.RoomDbBean;
import aspn.mobile.dpmshellcom.db.bean.RoomUserDbBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RoomDb extends DbHelper {
	private static final String TAG = RoomDb.class.getSimpleName();
	public static final String TABLE_NAME = "room";
	/** RoomId */
	public static final String FIELD_ROOM_ID = "roomId";
	/** オーナーのRoomUserId */
	public static final String FIELD_OWNER_ID = "ownerUserId";
	/** 最終更新日時(ミリ) */
	public static final String FIELD_LAST_UPDATE = "lastUpdate";
	/** 未読件数 */
	public static final String FIELD_UNREAD_COUNT = "unReadCount";

	/**
	 * Kept so that remove can build a RoomUserDb on the same context.
	 */
	private Context mContext;

	public RoomDb(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * RoomId変更
	 */
	public void updateRoomId(String nowRoomId, String newRoomId) {

		SQLiteDatabase db = null;

		// The chat, room-user and room updates share one transaction, so a failure in any of them
		// leaves all three tables with the old id.
		try {
			// DB接続
			db = getWritableDatabase();

			// トランザクション開始
			db.beginTransaction();

			// RoomID変更（トーク履歴）
			StringBuilder sql = new StringBuilder();
			sql.append("UPDATE ").append(ChatDb.TABLE_NAME)
					.append(" SET ").append(ChatDb.FIELD_ROOM_ID).append(" = ?").append(" WHERE ")
					.append(ChatDb.FIELD_ROOM_ID).append(" = ?");
			db.execSQL(sql.toString(), new String[] { newRoomId, nowRoomId });

			// RoomID変更（トークルームユーザ）
			sql = new StringBuilder();
			sql.append("UPDATE ").append(RoomUserDb.TABLE_NAME)
					.append(" SET ").append(RoomUserDb.FIELD_ROOM_ID).append(" = ?").append(" WHERE ")
					.append(RoomUserDb.FIELD_ROOM_ID).append(" = ?");
			db.execSQL(sql.toString(), new String[] { newRoomId, nowRoomId });

			// RoomID変更（トークルーム）
			sql = new StringBuilder();
			sql.append("UPDATE ").append(RoomDb.TABLE_NAME)
					.append(" SET ").append(RoomDb.FIELD_ROOM_ID).append(" = ?").append(" WHERE ")
					.append(RoomDb.FIELD_ROOM_ID).append(" = ?");
			// roomId is this table's primary key, so if newRoomId already names a room, this
			// update fails and the earlier updates are rolled back with it.
			db.execSQL(sql.toString(), new String[] { newRoomId, nowRoomId });

			// コミット
			db.setTransactionSuccessful();

		} catch (Exception e) {
			// Reaching here skips setTransactionSuccessful, so endTransaction rolls back and the
			// caller gets no signal beyond the log.
			Log.e(TAG, "", e);
		} finally {
			// トランザクション終了
			db.endTransaction();

			// DB切断
			if (db != null) db.close();
		}
	}

	/**
	 * 指定したRoomIdのチャットルーム情報・ルームユーザ・チャットログを削除.
	 *
	 * @param roomId
	 * @return RoomIdに紐づくルームユーザ
	 */
	public ArrayList<RoomUserDbBean> remove(String roomId) {
		ArrayList<RoomUserDbBean> users = null;
		SQLiteDatabase db = null;

		// ルームユーザ情報取得
		RoomUserDb roomUserDb = new RoomUserDb(mContext);
		// The members are read through a separate connection before anything is deleted, so the
		// returned list shows who was in the room.
		users = roomUserDb.getListByRoomId(roomId);

		try {
			// Deletes chat rows, then member rows, then the room row in one transaction; if any
			// delete throws, none of them are kept, but the member list read earlier is still
			// returned.
			db = this.getWritableDatabase();
			// トランザクション開始
			db.beginTransaction();

			// トークログ（チャットログ)からの削除
			db.delete(ChatDb.TABLE_NAME,
					ChatDb.FIELD_ROOM_ID + " = ? ",
					new String[] { roomId });

			// トークルームユーザからの削除
			db.delete(RoomUserDb.TABLE_NAME,
					RoomUserDb.FIELD_ROOM_ID + " = ? ",
					new String[] { roomId });

			// トークルーム（ルーム情報)からの削除
			db.delete(RoomDb.TABLE_NAME,
					RoomDb.FIELD_ROOM_ID + " = ? ",
					new String[] { roomId });

			// コミット
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			// トランザクション終了
			db.endTransaction();

			// DB切断
			if (db != null) db.close();
		}

		return users;
	}

	/**
	 * RoomIdのトークルーム情報を取得.
	 *
	 * @param roomId
	 */
	public RoomDbBean getRoomInfo(String roomId) {
		RoomDbBean info = null;
		SQLiteDatabase db = null;

		try {
			db = this.getReadableDatabase();
			// roomId is the primary key, so at most one row matches; info stays null when there is
			// none or the query fails.
			Cursor cur = db.query(TABLE_NAME, new String[] { FIELD_ROOM_ID, FIELD_OWNER_ID, FIELD_LAST_UPDATE, FIELD_UNREAD_COUNT },
					FIELD_ROOM_ID + " = ?",
					new String[] { roomId },
					null, null, null);
			if (cur.moveToFirst()) {
				info = cursorToBean(cur);
			}

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			if (db != null) db.close();
		}
		return info;
	}

	/**
	 * 全トークルーム情報を取得.
	 */
	public ArrayList<RoomDbBean> getList() {
		ArrayList<RoomDbBean> list = null;

		SQLiteDatabase db = null;
		try {
			list = new ArrayList<RoomDbBean>();
			db = this.getReadableDatabase();
			// Sorted by lastUpdate descending, so the most recently updated room comes first.
			Cursor cur = db.query(TABLE_NAME, new String[] { FIELD_ROOM_ID, FIELD_OWNER_ID, FIELD_LAST_UPDATE, FIELD_UNREAD_COUNT },
					null,
					null,
					null, null, FIELD_LAST_UPDATE + " DESC");
			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
				list.add(cursorToBean(cur));
			}

		} catch (Exception e) {
			// The list is created before the query, so an empty table or an early failure returns
			// an empty or partial list rather than null.
			Log.e(TAG, "", e);
		} finally {
			db.close();
		}
		return list;
	}

	/**
	 * RoomIdのトークルーム情報を取得.
	 *
	 * @param roomId
	 */
	public RoomDbBean getRoomInfoById(String roomId) {
		RoomDbBean info = null;

		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
			Cursor cur = db.query(TABLE_NAME, new String[] { FIELD_ROOM_ID, FIELD_OWNER_ID, FIELD_LAST_UPDATE, FIELD_UNREAD_COUNT },
					FIELD_ROOM_ID + " = ?",
					new String[] { roomId },
					null, null, null);
			if (cur.moveToFirst()) {
				info = cursorToBean(cur);
			}

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			if (db != null) db.close();
		}
		return info;
	}

	/**
	 * userIdに合致するトークルームを取得
	 *
	 * @param userIds
	 */
	public String getGroupBySameUser(ArrayList<String> userIds) {

		Log.i(TAG, "UserIdList = " + userIds.toString());
		String userIdList = "";
		// 文字列結合
		Collections.sort(userIds);
		// The caller's list is sorted in place, then joined; for example ["u2","u1"] becomes
		// "u1,u2", matching the order the SQL uses when it joins each room's members.
		for (String userId : userIds) {
			userIdList += userIdList.length() > 0 ? "," : "";
			userIdList += userId;
		}
		// DB問い合わせ
		return getGroupBySameUser(userIds.size(), userIdList);
	}

	/**
	 * userIdに合致するトークルームを取得
	 *
	 * @param userIds
	 */
	public String getGroupBySameUser(String[] userIds) {

		String userIdList = "";
		// 文字列結合
		Arrays.sort(userIds);
		// Same joining as the list version; the caller's array is reordered by Arrays.sort.
		for (String userId : userIds) {
			userIdList += userIdList.length() > 0 ? "," : "";
			userIdList += userId;
		}
		// DB問い合わせ
		return getGroupBySameUser(userIds.length, userIdList);
	}

	/**
	 * userIdに合致するトークルームを取得
	 *
	 * @param userCnt
	 * @param userIdList カンマ区切り
	 */
	public String getGroupBySameUser(int userCnt, String userIdList) {

		Log.i(TAG, "getGroupBySameUser[" + userCnt + ", " + userIdList + "]");
		String roomId = "";
		String query = null;
		SQLiteDatabase db = null;
		Cursor cur = null;

		// Innermost query: every member row ordered by room and then by user id, so each room's
		// ids reach GROUP_CONCAT already sorted.
		query = "SELECT * FROM " + RoomUserDb.TABLE_NAME + " ORDER BY " + RoomUserDb.FIELD_ROOM_ID + ", " + RoomUserDb.FIELD_USER_ID;
		// Per room, counts the members and joins their user ids with commas, e.g. a room with u1
		// and u2 yields cnt 2 and idComma "u1,u2".
		query = "SELECT " + RoomUserDb.FIELD_ROOM_ID
				+ ", COUNT(" + RoomUserDb.FIELD_USER_ID + ") AS cnt"
				+ ", GROUP_CONCAT(" + RoomUserDb.FIELD_USER_ID + ") AS idComma"
				+ " FROM (" + query + ")"
				+ " GROUP BY " + RoomUserDb.FIELD_ROOM_ID + " ";
		// Keeps only rooms whose member count and joined id text both equal the input, so a room
		// with extra or missing members is skipped; userCnt is put into the SQL as a number and
		// the id list is bound as a parameter.
		query = "SELECT " + RoomUserDb.FIELD_ROOM_ID
				+ " FROM (" + query + ")"
				+ " WHERE cnt = " + userCnt + " AND idComma = ?";

		try {
			// DB接続
			db = getReadableDatabase();
			// SQLで取り出し
			cur = db.rawQuery(query, new String[] { userIdList });

			// Cursor位置設定
			if (cur.moveToFirst()) {
				// RoomId設定
				roomId = cur.getString(0);
			}

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			// DB切断
			db.close();
		}

		// "" means no room has exactly these members, or the query failed; if several rooms match,
		// only the first row's id is returned.
		return roomId;
	}

	/**
	 * RoomInfoの登録or置換.
	 */
	public void insOrUpd(RoomDbBean roomBean) {
		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();
			// INSERT OR REPLACE on the primary key roomId replaces any existing row with that id
			// as a whole.
			db.execSQL(getQueryForInsertOrReplace(roomBean));

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			if (db != null) db.close();
		}
	}

	/**
	 * RoomInfoの複数登録or置換.
	 */
	public void insOrUpd(ArrayList<RoomDbBean> list) {
		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();
			// トランザクション開始
			db.beginTransaction();

			// All rows are written in one transaction; one failing statement rolls back the whole
			// batch.
			for (RoomDbBean bean : list) {
				db.execSQL(getQueryForInsertOrReplace(bean));
			}
			// コミット
			db.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			if (db != null) {
				// トランザクション終了
				db.endTransaction();

				// DB切断
				db.close();
			}
		}
	}

	/*
	 * --静的な共通関数群-----------------------------------------------------------
	 */

	/**カーソルをBeanに.*/
	public static RoomDbBean cursorToBean(Cursor cur) {
		RoomDbBean info = new RoomDbBean();
		// Columns are looked up by name, so the cursor must include all four room columns.
		info.setRoomId(cur.getString(cur.getColumnIndex(FIELD_ROOM_ID)));
		info.setOwnerUserId(cur.getString(cur.getColumnIndex(FIELD_OWNER_ID)));
		info.setLastUpdate(cur.getLong(cur.getColumnIndex(FIELD_LAST_UPDATE)));
		info.setUnReadCount(cur.getInt(cur.getColumnIndex(FIELD_UNREAD_COUNT)));

		return info;
	}

	/**テーブル作成のsql文字列を生成.*/
	public static final String getQueryForCreateTable() {
		StringBuilder sql = new StringBuilder();
		// unReadCount defaults to 0 when a row is inserted without it.
		sql.append("CREATE TABLE ").append(TABLE_NAME).append("(")
				.append(FIELD_ROOM_ID).append(" TEXT PRIMARY KEY,")
				.append(FIELD_OWNER_ID).append(" TEXT ,")
				.append(FIELD_LAST_UPDATE).append(" LONG ,")
				.append(FIELD_UNREAD_COUNT).append(" INTEGER DEFAULT 0")
				.append(")");

		return sql.toString();
	}

	/**insertかreplaceをするsql文字列を生成.*/
	public static final String getQueryForInsertOrReplace(RoomDbBean roomBean) {
		StringBuilder sql = new StringBuilder();
		// The two ids are escaped and quoted by sqlEscapeString (e.g. it's becomes 'it''s'); the
		// two numbers are written as quoted text, which SQLite converts according to each column's
		// declared type.
		sql.append("INSERT OR REPLACE INTO ").append(TABLE_NAME).append(" (")
				.append(FIELD_OWNER_ID).append(", ")
				.append(FIELD_ROOM_ID).append(", ")
				.append(FIELD_LAST_UPDATE).append(", ")
				.append(FIELD_UNREAD_COUNT).append(" ")
				.append(") VALUES (")
				// 文字列値はエスケープして埋め込む
				.append(DatabaseUtils.sqlEscapeString(String.valueOf(roomBean.getOwnerUserId()))).append(", ")
				.append(DatabaseUtils.sqlEscapeString(String.valueOf(roomBean.getRoomId()))).append(", '")
				.append(roomBean.getLastUpdate()).append("', '")
				.append(roomBean.getUnReadCount()).append("' ")
				.append(")");

		Log.d(TAG, "sql : " + sql.toString());

		return sql.toString();
	}
}
