/*
 * Stores room membership: each row links a user, with a display name and photo URI, to one room,
 * keyed by the pair of room-user id and room id. The methods look up, count, list and delete
 * members by room, by user, or both, and write rows through INSERT OR REPLACE statements built
 * with escaped values. Each method opens its own connection and closes it in finally. Exceptions
 * are logged and turned into defaults (false, 0, empty list or null) rather than passed to the
 * caller.
 */
package aspn.mobile.dpmshellcom.db.service;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.bean.RoomUserDbBean;

import java.util.ArrayList;

public class RoomUserDb extends DbHelper {
	private static final String TAG = RoomUserDb.class.getSimpleName();
	public static final String TABLE_NAME = "roomUser";
	public static final String FIELD_ROOM_USER_ID = "roomUserId";
	public static final String FIELD_USER_ID = "userId";
	public static final String FIELD_ROOM_ID = "roomId";
	public static final String FIELD_USER_NAME = "userName";
	public static final String FIELD_PHOTO_URI = "photoUri";

	public RoomUserDb(Context context) {
		super(context);
	}

	/**
	 * 指定されたRoomIdに指定されたユーザが参加しているかチェック.
	 *
	 * @param roomId
	 * @return true:存在する,false:存在しない
	 */
	public boolean isUserOfRoomExist(String roomId, String userId) {
		int num = 0;
		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
			// The first argument is compared with the roomId column. Returns true if any row
			// matches, and false if none match or the query fails.
			Cursor cur = db.query(TABLE_NAME,
					new String[] { FIELD_ROOM_USER_ID, FIELD_ROOM_ID, FIELD_USER_ID, FIELD_USER_NAME, FIELD_PHOTO_URI },
					FIELD_ROOM_ID + " = ? AND " + FIELD_USER_ID + " = ? ",
					new String[] { roomId, userId },
					null, null, null);

			// Only the number of matching rows is used; the selected columns are not read.
			num = cur.getCount();
			if (num > 0) {
				return true;
			}

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			// DB切断
			db.close();
		}

		return false;
	}

	/**
	 * 指定されたRoomIdに参加しているすべてのユーザを削除.
	 *
	 * @param roomId
	 */
	public void removeByRoomId(String roomId) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			// Deletes every member row of the room; when the room has no members, nothing changes.
			db.delete(TABLE_NAME,
					FIELD_ROOM_ID + " = ?",
					new String[] { roomId });

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			// DB切断
			db.close();
		}
	}

	/**
	 * 指定されたRoomIdに指定されたユーザを削除.
	 *
	 * @param roomId
	 * @param userId
	 */
	public void remove(String roomId, String userId) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			// Both conditions must hold, so the same user stays in their other rooms.
			db.delete(TABLE_NAME,
					FIELD_ROOM_ID + " = ? AND " + FIELD_USER_ID + " = ?",
					new String[] { roomId, userId });

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			// DB切断
			db.close();
		}
	}

	/**
	 * 指定したRoomIdのルームに参加しているユーザ数を取得
	 *
	 * @param roomId
	 */
	public int getUserCntByRoomId(String roomId) {
		String query = "";
		SQLiteDatabase db = null;
		Cursor cur = null;
		int userCnt = 0;

		// COUNT(*) always returns exactly one row, so a room with no members gives 0, the same
		// value returned when the query fails.
		query = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE " + FIELD_ROOM_ID + " = ? ";

		try {
			// DB接続
			db = getReadableDatabase();
			// SQLで取り出し
			cur = db.rawQuery(query, new String[] { roomId });

			// Cursor位置設定
			if (cur.moveToNext()) {
				// データ設定
				userCnt = cur.getInt(0);
			}

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			// DB切断
			db.close();
		}

		return userCnt;
	}

	/**
	 * 指定したRoomIdを持つ参加者リストを取得
	 *
	 * @param roomId
	 */
	public ArrayList<RoomUserDbBean> getListByRoomId(String roomId) {

		ArrayList<RoomUserDbBean> list = null;

		SQLiteDatabase db = null;
		try {
			list = new ArrayList<RoomUserDbBean>();
			db = this.getReadableDatabase();

			// There is no ORDER BY, so members come back in whatever order SQLite returns; an
			// unknown room gives an empty list.
			Cursor cur = db.query(TABLE_NAME,
					new String[] { FIELD_ROOM_USER_ID, FIELD_ROOM_ID, FIELD_USER_ID, FIELD_USER_NAME, FIELD_PHOTO_URI },
					FIELD_ROOM_ID + " = ?",
					new String[] { roomId },
					null, null, null);

			while (cur.moveToNext()) {
				list.add(cursorToBean(cur));
			}

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			db.close();
		}
		return list;
	}

	/**
	 * 特定のユーザーを除いた指定したRoomIdを持つ参加者リストを取得
	 *
	 * @param roomId,userId
	 */
	public ArrayList<RoomUserDbBean> getListByRoomIdWithoutUser(String roomId, String withOutUser) {

		ArrayList<RoomUserDbBean> list = null;

		SQLiteDatabase db = null;
		try {
			list = new ArrayList<RoomUserDbBean>();
			db = this.getReadableDatabase();

			// In SQL, NULL != x is not true, so members with a NULL userId are also left out.
			Cursor cur = db.query(TABLE_NAME,
					new String[] { FIELD_ROOM_USER_ID, FIELD_ROOM_ID, FIELD_USER_ID, FIELD_USER_NAME, FIELD_PHOTO_URI },
					FIELD_ROOM_ID + " = ? AND " + FIELD_USER_ID + " != ?",
					new String[] { roomId, withOutUser },
					null, null, null);

			while (cur.moveToNext()) {
				list.add(cursorToBean(cur));
			}

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			db.close();
		}
		return list;
	}

	/**
	 * 指定したUserIdを持つユーザ情報を取得
	 *
	 * @param userId
	 */
	public RoomUserDbBean getUserById(String userId) {
		RoomUserDbBean userInfo = null;

		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
			// A user can be in several rooms, so several rows may match; only the first is
			// returned, and with no ORDER BY which room's row that is is not fixed.
			Cursor cur = db.query(TABLE_NAME,
					new String[] { FIELD_ROOM_USER_ID, FIELD_ROOM_ID, FIELD_USER_ID, FIELD_USER_NAME, FIELD_PHOTO_URI },
					FIELD_USER_ID + " = ?",
					new String[] { userId },
					null, null, null);
			if (cur.moveToFirst()) {
				userInfo = cursorToBean(cur);
			}

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			if (db != null) db.close();
		}
		return userInfo;
	}

	/* ---------------------------------------------------------------------- */
	/* CRUDの共通 */

	/**
	 * RoomUserInfoの登録or置換.
	 */
	public void insOrUpd(RoomUserDbBean userBean) {
		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();
			// A row replaces an existing one only when both roomUserId and roomId match, since
			// together they form the primary key.
			db.execSQL(getQueryForInsertOrReplace(userBean));

		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			if (db != null) db.close();
		}
	}

	/**
	 * RoomUserInfoの複数登録or置換.
	 */
	public void insOrUpd(ArrayList<RoomUserDbBean> list) {
		SQLiteDatabase db = null;

		try {
			db = getWritableDatabase();
			// トランザクション開始
			db.beginTransaction();

			// All rows go in one transaction; if any statement throws, none are committed, and an
			// empty list commits nothing.
			for (RoomUserDbBean bean : list) {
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

	/* ---------------------------------------------------------------------- */
	/* 静的な共通関数群 */

	/**
	 * カーソル → Bean
	 */
	public static RoomUserDbBean cursorToBean(Cursor cur) {
		RoomUserDbBean info = new RoomUserDbBean();
		// Columns are looked up by name, so the cursor must include all five columns.
		info.setRoomUserId(cur.getString(cur.getColumnIndex(FIELD_ROOM_USER_ID)));
		info.setUserId(cur.getString(cur.getColumnIndex(FIELD_USER_ID)));
		info.setUserName(cur.getString(cur.getColumnIndex(FIELD_USER_NAME)));
		info.setRoomId(cur.getString(cur.getColumnIndex(FIELD_ROOM_ID)));
		info.setPhotoUri(cur.getString(cur.getColumnIndex(FIELD_PHOTO_URI)));

		return info;
	}

	/**
	 * テーブル作成のsql文字列を生成.
	 */
	public static final String getQueryForCreateTable() {
		StringBuilder sql = new StringBuilder();
		// The key is (roomUserId, roomId), so the same roomUserId can appear in many rooms; userId
		// is not part of the key.
		sql.append("CREATE TABLE ").append(TABLE_NAME).append("(")
				.append(FIELD_ROOM_USER_ID).append(" TEXT,")
				.append(FIELD_USER_ID).append(" TEXT, ")
				.append(FIELD_USER_NAME).append(" TEXT, ")
				.append(FIELD_ROOM_ID).append(" TEXT, ")
				.append(FIELD_PHOTO_URI).append(" TEXT, ")
				.append("PRIMARY KEY (").append(FIELD_ROOM_USER_ID).append(", ").append(FIELD_ROOM_ID).append(")")
				.append(")");

		return sql.toString();
	}

	/**
	 * insertかreplaceをするsql文字列を生成.
	 */
	public static final String getQueryForInsertOrReplace(RoomUserDbBean userBean) {
		StringBuilder sql = new StringBuilder();
		// Every value is escaped and quoted by sqlEscapeString, which doubles single quotes
		// inside, e.g. it's becomes 'it''s'.
		sql.append("INSERT OR REPLACE INTO ").append(TABLE_NAME).append(" (")
				.append(FIELD_ROOM_USER_ID).append(", ")
				.append(FIELD_USER_ID).append(", ")
				.append(FIELD_USER_NAME).append(", ")
				.append(FIELD_ROOM_ID).append(", ")
				.append(FIELD_PHOTO_URI).append(" ")
				.append(") VALUES (")
				// 文字列値はエスケープして埋め込む
				.append(DatabaseUtils.sqlEscapeString(String.valueOf(userBean.getRoomUserId()))).append(", ")
				.append(DatabaseUtils.sqlEscapeString(String.valueOf(userBean.getUserId()))).append(", ")
				.append(DatabaseUtils.sqlEscapeString(String.valueOf(userBean.getUserName()))).append(", ")
				.append(DatabaseUtils.sqlEscapeString(String.valueOf(userBean.getRoomId()))).append(", ")
				.append(DatabaseUtils.sqlEscapeString(String.valueOf(userBean.getPhotoUri()))).append(" ")
				.append(")");

		Log.d(TAG, "sql : " + sql.toString());

		return sql.toString();
	}
}
