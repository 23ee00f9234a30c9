/*
 * Keeps user records in a local SQLite table, using the readable and writable database handles
 * that DbHelper supplies. Rows are written in two ways: insOrUpd runs a hand-built INSERT OR
 * REPLACE statement, for one bean or for a batch in one transaction, while insertUser queries
 * first and then updates or inserts. Reads map cursor rows into UserDbBean objects, either by
 * column name through cursorToBean or by position in the list queries. Each method opens its own
 * handle and closes it before returning, so no connection state lasts between calls.
 * getQueryForCreateTable gives the schema that all the queries assume.
 */
package aspn.mobile.dpmshellcom.db.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import aspn.mobile.android.util.DateUtil;
import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;

import java.util.ArrayList;

/**
 * Every column is TEXT and userId is the primary key, so callers pass and receive all values as
 * strings.
 */
public class UserDb extends DbHelper {

    private static final String TAG = UserDb.class.getSimpleName();

    /**
     * The table name and the userId column also appear as literals in queryBookmarkCount, insertUser,
     * updateUser and queryUserListById, so a rename here must be repeated there.
     */
    public static final String TABLE_NAME = "user";

    /**
     * These column names are what cursorToBean looks up by name, while the list queries read by
     * position and depend on the order of their own projections instead.
     */
    public static final String FIELD_USER_ID = "userId";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_COMPANY_ID = "companyId";
    public static final String FIELD_DEPT_ID = "deptId";
    public static final String FIELD_DEPT_NM = "deptNm";
    public static final String FIELD_PHONE_NO = "phoneNo";
    public static final String FIELD_MOBILE_NO = "mobileNo";
    public static final String FIELD_FAX_NO = "faxNo";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_BIRTH_DATE = "birthDate";
    public static final String FIELD_LUNAR_YN = "lunarYn";
    public static final String FIELD_OCCPGRD = "occpgrd";
    public static final String FIELD_OCCPGRD_DESC = "occpgrdDesc";
    public static final String FIELD_DUTY = "duty";
    public static final String FIELD_DUTY_DESC = "dutyDesc";
    public static final String FIELD_EMP_STS = "empSts";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_PHOTO_URL = "photoUrl";
    public static final String FIELD_KEYWORD = "keyword";
    public static final String FIELD_BOOKMARK_YN = "bookmarkYn";
    public static final String FIELD_MEMO = "memo";
    public static final String FIELD_USER_GRP_NO = "userGrpNo";
    public static final String FIELD_MESSENGER_ID = "messengerId";
    public static final String FIELD_UPD_DT = "updDt";

    public UserDb(Context context) {
        super(context);
    }

    public ArrayList<UserDbBean> get() {
        return null;
    }

    /**
     * Matches the given value against either userId or messengerId, so an id found in both columns
     * of different rows yields whichever row the cursor returns first. It returns null when
     * nothing matches or when the query throws, because exceptions are logged and not rethrown.
     */
    public UserDbBean get(String userId) {
        UserDbBean res = null;

        SQLiteDatabase db = null;

        try {
            db = this.getReadableDatabase();
            // The transaction wraps only a read, and finally ends it and closes the handle whether
            // or not the query threw; setTransactionSuccessful is reached only on the non-throwing
            // path.
            db.beginTransaction();

            Cursor c = db.query(UserDb.TABLE_NAME, new String[] {
                    FIELD_USER_ID
                    , FIELD_NAME
                    , FIELD_COMPANY_ID
                    , FIELD_DEPT_ID
                    , FIELD_DEPT_NM
                    , FIELD_PHONE_NO
                    , FIELD_MOBILE_NO
                    , FIELD_FAX_NO
                    , FIELD_EMAIL
                    , FIELD_BIRTH_DATE
                    , FIELD_LUNAR_YN
                    , FIELD_OCCPGRD
                    , FIELD_OCCPGRD_DESC
                    , FIELD_DUTY
                    , FIELD_DUTY_DESC
                    , FIELD_EMP_STS
                    , FIELD_GENDER
                    , FIELD_PHOTO_URL
                    , FIELD_KEYWORD
                    , FIELD_BOOKMARK_YN
                    , FIELD_MEMO
                    , FIELD_USER_GRP_NO
                    , FIELD_MESSENGER_ID
                    , FIELD_UPD_DT
            }, FIELD_USER_ID + " = ? OR " + FIELD_MESSENGER_ID + " = ?", new String[]{userId, userId} , null, null, null);

            // An empty result makes moveToFirst return false, leaving res null.
            if(c.moveToFirst()) {
                res = cursorToBean(c);
            }
            c.close();

            db.setTransactionSuccessful();
        } catch(Exception e) {
            Log.e(TAG, "", e);
        } finally {
            // db is still null if opening the database threw, and then there is no transaction to
            // end or handle to close.
            if(db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return res;
    }

    /**
     * Matches userId only; because userId is the primary key, at most one row can match, and null
     * again means not found or failed.
     */
    public UserDbBean getByUserId(String userId) {
        UserDbBean res = null;

        SQLiteDatabase db = null;

        try {
            db = this.getReadableDatabase();
            db.beginTransaction();

            Cursor c = db.query(UserDb.TABLE_NAME, new String[] {
                    FIELD_USER_ID
                    , FIELD_NAME
                    , FIELD_COMPANY_ID
                    , FIELD_DEPT_ID
                    , FIELD_DEPT_NM
                    , FIELD_PHONE_NO
                    , FIELD_MOBILE_NO
                    , FIELD_FAX_NO
                    , FIELD_EMAIL
                    , FIELD_BIRTH_DATE
                    , FIELD_LUNAR_YN
                    , FIELD_OCCPGRD
                    , FIELD_OCCPGRD_DESC
                    , FIELD_DUTY
                    , FIELD_DUTY_DESC
                    , FIELD_EMP_STS
                    , FIELD_GENDER
                    , FIELD_PHOTO_URL
                    , FIELD_KEYWORD
                    , FIELD_BOOKMARK_YN
                    , FIELD_MEMO
                    , FIELD_USER_GRP_NO
                    , FIELD_MESSENGER_ID
                    , FIELD_UPD_DT
            }, FIELD_USER_ID + " = ?", new String[]{userId} , null, null, null);

            if(c.moveToFirst()) {
                res = cursorToBean(c);
            }
            c.close();

            db.setTransactionSuccessful();
        } catch(Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if(db != null) {
                db.endTransaction();
                db.close();
            }
        }
        return res;
    }

    /**
     * Runs a single statement with no explicit transaction. Failures are only logged, so the
     * caller cannot tell whether the write happened. A null bean throws from the log line before
     * the try, so that case does reach the caller.
     */
    public void insOrUpd(UserDbBean bean) {
    	Log.d(TAG, "insOrUpd : " + bean.toString());
    	
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.execSQL(getQueryForInsertOrReplace(bean));
        } catch(Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * All statements share one transaction: if any throws, setTransactionSuccessful is skipped and
     * endTransaction rolls back the whole batch. For example, with three beans where the second
     * fails, none of the three is kept. An empty list commits with no changes.
     */
    public void insOrUpd(ArrayList<UserDbBean> list) {
        SQLiteDatabase db = null;

        try {
            db = this.getWritableDatabase();
            db.beginTransaction();

            for(UserDbBean f : list) {
                db.execSQL(getQueryForInsertOrReplace(f));
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            if(db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Requires the cursor to sit on a row whose projection holds all 24 columns, because each
     * value is found by name. getColumnIndex gives -1 for a column missing from the projection,
     * and reading that index fails. It is static so that cursors opened elsewhere can be mapped
     * the same way.
     */
    public static UserDbBean cursorToBean(Cursor c) {
        UserDbBean res = new UserDbBean();
        res.setUserId(c.getString(c.getColumnIndex(FIELD_USER_ID)));
        res.setName(c.getString(c.getColumnIndex(FIELD_NAME)));
        res.setCompanyId(c.getString(c.getColumnIndex(FIELD_COMPANY_ID)));
        res.setDeptId(c.getString(c.getColumnIndex(FIELD_DEPT_ID)));
        res.setDeptNm(c.getString(c.getColumnIndex(FIELD_DEPT_NM)));
        res.setPhoneNo(c.getString(c.getColumnIndex(FIELD_PHONE_NO)));
        res.setMobileNo(c.getString(c.getColumnIndex(FIELD_MOBILE_NO)));
        res.setFaxNo(c.getString(c.getColumnIndex(FIELD_FAX_NO)));
        res.setEmail(c.getString(c.getColumnIndex(FIELD_EMAIL)));
        res.setBirthDate(c.getString(c.getColumnIndex(FIELD_BIRTH_DATE)));
        res.setLunarYn(c.getString(c.getColumnIndex(FIELD_LUNAR_YN)));
        res.setOccpgrd(c.getString(c.getColumnIndex(FIELD_OCCPGRD)));
        res.setOccpgrdDesc(c.getString(c.getColumnIndex(FIELD_OCCPGRD_DESC)));
        res.setDuty(c.getString(c.getColumnIndex(FIELD_DUTY)));
        res.setDutyDesc(c.getString(c.getColumnIndex(FIELD_DUTY_DESC)));
        res.setEmpSts(c.getString(c.getColumnIndex(FIELD_EMP_STS)));
        res.setGender(c.getString(c.getColumnIndex(FIELD_GENDER)));
        res.setPhotoUrl(c.getString(c.getColumnIndex(FIELD_PHOTO_URL)));
        res.setKeyword(c.getString(c.getColumnIndex(FIELD_KEYWORD)));
        res.setBookmarkYn(c.getString(c.getColumnIndex(FIELD_BOOKMARK_YN)));
        res.setMemo(c.getString(c.getColumnIndex(FIELD_MEMO)));
        res.setUserGrpNo(c.getString(c.getColumnIndex(FIELD_USER_GRP_NO)));
        res.setMessengerId(c.getString(c.getColumnIndex(FIELD_MESSENGER_ID)));
        res.setUpdDt(c.getString(c.getColumnIndex(FIELD_UPD_DT)));

        return res;
    }

    /**
     * The userId primary key is what lets INSERT OR REPLACE replace an existing row that has the
     * same userId instead of adding a second one.
     */
    public static final String getQueryForCreateTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_NAME).append("(").append(FIELD_USER_ID)
                .append(" TEXT PRIMARY KEY, ").append(FIELD_NAME).append(" TEXT, ").append(FIELD_COMPANY_ID)
                .append(" TEXT, ").append(FIELD_DEPT_ID).append(" TEXT, ").append(FIELD_DEPT_NM)
                .append(" TEXT, ").append(FIELD_PHONE_NO).append(" TEXT, ").append(FIELD_MOBILE_NO)
                .append(" TEXT, ").append(FIELD_FAX_NO).append(" TEXT, ").append(FIELD_EMAIL)
                .append(" TEXT, ").append(FIELD_BIRTH_DATE).append(" TEXT, ").append(FIELD_LUNAR_YN)
                .append(" TEXT, ").append(FIELD_OCCPGRD).append(" TEXT, ").append(FIELD_OCCPGRD_DESC)
                .append(" TEXT, ").append(FIELD_DUTY).append(" TEXT, ").append(FIELD_DUTY_DESC)
                .append(" TEXT, ").append(FIELD_EMP_STS).append(" TEXT, ").append(FIELD_GENDER)
                .append(" TEXT, ").append(FIELD_PHOTO_URL).append(" TEXT, ").append(FIELD_KEYWORD)
                .append(" TEXT, ").append(FIELD_BOOKMARK_YN).append(" TEXT, ").append(FIELD_MEMO)
                .append(" TEXT, ").append(FIELD_USER_GRP_NO).append(" TEXT, ").append(FIELD_MESSENGER_ID)
                .append(" TEXT, ").append(FIELD_UPD_DT).append(" TEXT ").append(")");

        return sb.toString();
    }

    // Doubles single quotes so a value cannot end the SQL string literal
    private static String escapeSql(Object value) {
        // A null field is stored as the empty text, not as the four-letter text null.
        return value == null ? "" : String.valueOf(value).replace("'", "''");
    }

    /**
     * Builds a literal SQL statement with every value quoted and passed through escapeSql. On a
     * userId conflict, SQLite deletes the old row and inserts this one, so all 24 columns are
     * overwritten and none keep their earlier values. updDt is taken from DateUtil.getNowStr()
     * rather than from the bean's getUpdDt, so the stored value is the time of writing.
     */
    public static final String getQueryForInsertOrReplace(UserDbBean obj) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT OR REPLACE INTO ").append(TABLE_NAME).append("(").append(FIELD_USER_ID)
                .append(", ").append(FIELD_NAME).append(", ").append(FIELD_COMPANY_ID)
                .append(", ").append(FIELD_DEPT_ID).append(", ").append(FIELD_DEPT_NM)
                .append(", ").append(FIELD_PHONE_NO).append(", ").append(FIELD_MOBILE_NO)
                .append(", ").append(FIELD_FAX_NO).append(", ").append(FIELD_EMAIL)
                .append(", ").append(FIELD_BIRTH_DATE).append(", ").append(FIELD_LUNAR_YN)
                .append(", ").append(FIELD_OCCPGRD).append(", ").append(FIELD_OCCPGRD_DESC)
                .append(", ").append(FIELD_DUTY).append(", ").append(FIELD_DUTY_DESC)
                .append(", ").append(FIELD_EMP_STS).append(", ").append(FIELD_GENDER)
                .append(", ").append(FIELD_PHOTO_URL).append(", ").append(FIELD_KEYWORD)
                .append(", ").append(FIELD_BOOKMARK_YN).append(", ").append(FIELD_MEMO)
                .append(", ").append(FIELD_USER_GRP_NO).append(", ").append(FIELD_MESSENGER_ID)
                .append(", ").append(FIELD_UPD_DT)
                .append(" ) VALUES (")
                .append("'").append(escapeSql(obj.getUserId()))
                .append("', '").append(escapeSql(obj.getName()))
                .append("', '").append(escapeSql(obj.getCompanyId()))
                .append("', '").append(escapeSql(obj.getDeptId()))
                .append("', '").append(escapeSql(obj.getDeptNm()))
                .append("', '").append(escapeSql(obj.getPhoneNo()))
                .append("', '").append(escapeSql(obj.getMobileNo()))
                .append("', '").append(escapeSql(obj.getFaxNo()))
                .append("', '").append(escapeSql(obj.getEmail()))
                .append("', '").append(escapeSql(obj.getBirthDate()))
                .append("', '").append(escapeSql(obj.getLunarYn()))
                .append("', '").append(escapeSql(obj.getOccpgrd()))
                .append("', '").append(escapeSql(obj.getOccpgrdDesc()))
                .append("', '").append(escapeSql(obj.getDuty()))
                .append("', '").append(escapeSql(obj.getDutyDesc()))
                .append("', '").append(escapeSql(obj.getEmpSts()))
                .append("', '").append(escapeSql(obj.getGender()))
                .append("', '").append(escapeSql(obj.getPhotoUrl()))
                .append("', '").append(escapeSql(obj.getKeyword()))
                .append("', '").append(escapeSql(obj.getBookmarkYn()))
                .append("', '").append(escapeSql(obj.getMemo()))
                .append("', '").append(escapeSql(obj.getUserGrpNo()))
                .append("', '").append(escapeSql(obj.getMessengerId()))
                .append("', '").append(DateUtil.getNowStr())
                .append("' )");

        Log.d(TAG, "sql : " + sb.toString());

        return sb.toString();
    }
    
    
    /**
     * Checks for an existing row and then updates or inserts inside one transaction, using
     * ContentValues so the values are bound rather than spliced into SQL and need no quoting.
     * Unlike insOrUpd, updDt comes from the bean, and null getters are stored as SQL NULL rather
     * than empty text. Exceptions are not caught here.
     */
    public void insertUser(UserDbBean user) {
    	SQLiteDatabase db = getWritableDatabase();
    	db.beginTransaction();
    	ContentValues values = new ContentValues();
    	values.put(UserDb.FIELD_USER_ID, user.getUserId());
    	values.put(UserDb.FIELD_COMPANY_ID, user.getCompanyId());
    	values.put(UserDb.FIELD_NAME, user.getName());
    	values.put(UserDb.FIELD_DEPT_NM, user.getDeptNm());
    	values.put(UserDb.FIELD_DEPT_ID, user.getDeptId());
    	values.put(UserDb.FIELD_PHONE_NO, user.getPhoneNo());
		values.put(UserDb.FIELD_MOBILE_NO, user.getMobileNo());
		values.put(UserDb.FIELD_FAX_NO, user.getFaxNo());
		values.put(UserDb.FIELD_EMAIL, user.getEmail());
		values.put(UserDb.FIELD_BIRTH_DATE, user.getBirthDate());
		values.put(UserDb.FIELD_LUNAR_YN, user.getLunarYn());
		values.put(UserDb.FIELD_OCCPGRD, user.getOccpgrd());
		values.put(UserDb.FIELD_OCCPGRD_DESC, user.getOccpgrdDesc());
		values.put(UserDb.FIELD_DUTY, user.getDuty());
		values.put(UserDb.FIELD_DUTY_DESC, user.getDutyDesc());
		values.put(UserDb.FIELD_EMP_STS, user.getEmpSts());
		values.put(UserDb.FIELD_GENDER, user.getGender());
		values.put(UserDb.FIELD_PHOTO_URL, user.getPhotoUrl());
		values.put(UserDb.FIELD_KEYWORD, user.getKeyword());
		values.put(UserDb.FIELD_BOOKMARK_YN, user.getBookmarkYn());
		values.put(UserDb.FIELD_MESSENGER_ID, user.getMessengerId());
		values.put(UserDb.FIELD_MEMO, user.getMemo());
		values.put(UserDb.FIELD_USER_GRP_NO, user.getUserGrpNo());
		values.put(UserDb.FIELD_UPD_DT, user.getUpdDt());
		Cursor cursor = db.query(TABLE_NAME, null, "userId=?", 
				new String[]{user.getUserId()}, null, null, null);
		// On a fresh cursor, moveToNext moves to the first row and is true only when a row with
		// this userId already exists.
		if (cursor.moveToNext()) {
			db.update(TABLE_NAME, values, "userId=?", 
					new String[]{user.getUserId()});
		} else {
			db.insert(TABLE_NAME, null, values);
		}
		cursor.close();
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
    }
    
    /**
     * Changes one column of an existing row. column is used as a column name, so it should be one
     * of the FIELD_ constants. If no row has this userId, nothing is changed and nothing is
     * inserted.
     */
    public void updateUser(String userId, String column, String value) {
    	SQLiteDatabase db = getWritableDatabase();
    	ContentValues values = new ContentValues();
		values.put(column, value);
		db.update(TABLE_NAME, values, "userId=?", 
				new String[]{userId});
		db.close();
    }

	/**
	 * Matches messengerId only.
	 */
	public UserDbBean getByMessengerId(String messengerId) {
		UserDbBean res = null;
		SQLiteDatabase db = null;
		// The database is opened before the try, so a failure to open it reaches the caller
		// instead of being logged as in get. Because messengerId is not a key, several rows may
		// match, and the first one is returned.
		db = this.getReadableDatabase();
		db.beginTransaction();
		try {
			Cursor c = db.query(UserDb.TABLE_NAME, new String[] { FIELD_USER_ID,
					FIELD_NAME, FIELD_COMPANY_ID, FIELD_DEPT_ID, FIELD_DEPT_NM,
					FIELD_PHONE_NO, FIELD_MOBILE_NO, FIELD_FAX_NO, FIELD_EMAIL,
					FIELD_BIRTH_DATE, FIELD_LUNAR_YN, FIELD_OCCPGRD,
					FIELD_OCCPGRD_DESC, FIELD_DUTY, FIELD_DUTY_DESC,
					FIELD_EMP_STS, FIELD_GENDER, FIELD_PHOTO_URL, FIELD_KEYWORD,
					FIELD_BOOKMARK_YN, FIELD_MEMO, FIELD_USER_GRP_NO,
					FIELD_MESSENGER_ID, FIELD_UPD_DT }, FIELD_MESSENGER_ID
					+ " = ?", new String[] { messengerId }, null, null, null);

			if (c.moveToFirst()) {
				res = cursorToBean(c);
			}
			c.close();

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
		return res;
	}
	
	/**
	 *  根据userId查询到user表中每条记录并封装成UserDbBean加入ArrayList<UserDbBean> 
	 * @param userId: userId集合
	 * @param list : 将user表数据封装进去后得到的集合
	 * 
	 */
		public  void queryUserListById(ArrayList<UserDbBean> list, ArrayList<String> userId){
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			
			StringBuffer buf = new StringBuffer(); 
			buf.append("select userId,name,companyId,deptNm,deptId,bookmarkYn,")
			   .append("phoneNo,mobileNo,faxNo,email,birthDate,lunarYn,occpgrd,occpgrdDesc,")
			   .append("duty,dutyDesc,empSts,gender,photoUrl,keyword,memo,")
			   .append("userGrpNo,updDt");
			  
			buf.append(" from ").append(TABLE_NAME);
			
			
			// One placeholder is added per id. For example, ids ["a","b","c"] give "where userId=?
			// or userId=? or userId=?" with three bound arguments. Ids without a row simply add
			// nothing to list.
			buf.append(" where userId=?");
			for (int i=1; i<userId.size(); i++) {
				buf.append(" or ").append("userId=?");
			}
			
			Cursor c = db.rawQuery(buf.toString(), userId.toArray(new String[0]));
			
			// Reads columns by position, so the indexes must follow the select list above; for
			// example, deptNm is index 3 ahead of deptId at 4. messengerId is not selected and
			// stays unset on each bean. Results are appended to list without clearing it.
			while(c.moveToNext()){
				UserDbBean u = new UserDbBean();
				u.setUserId(c.getString(0));
				u.setName(c.getString(1));
				u.setCompanyId(c.getString(2));
				u.setDeptNm(c.getString(3));
				u.setDeptId(c.getString(4));
				u.setBookmarkYn(c.getString(5));
				u.setPhoneNo(c.getString(6));
				u.setMobileNo(c.getString(7));
				u.setFaxNo(c.getString(8));
				u.setEmail(c.getString(9));
				u.setBirthDate(c.getString(10));
				u.setLunarYn(c.getString(11));
				u.setOccpgrd(c.getString(12));
				u.setOccpgrdDesc(c.getString(13));
				u.setDuty(c.getString(14));
				u.setDutyDesc(c.getString(15));
				u.setEmpSts(c.getString(16));
				u.setGender(c.getString(17));
				u.setPhotoUrl(c.getString(18));
				u.setKeyword(c.getString(19));
				u.setMemo(c.getString(20));
				u.setUserGrpNo(c.getString(21));
				u.setUpdDt(c.getString(22));
				list.add(u);
			}			
			
			c.close();
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
		}
		
	/**
	 * Finds names containing keyword anywhere, sorted by name. For example, keyword "an" matches
	 * both "Dan" and "Anna", because SQLite's LIKE ignores ASCII case. A % or _ inside keyword
	 * also acts as a wildcard. Results are appended to list without clearing it.
	 */
	public void queryUserByNm(ArrayList<UserDbBean> list, String keyword, String userId) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c;
		db.beginTransaction();
		c = db.query(TABLE_NAME,	new String[] { FIELD_USER_ID, FIELD_NAME, FIELD_COMPANY_ID,
				FIELD_DEPT_NM, FIELD_DEPT_ID, FIELD_BOOKMARK_YN, FIELD_OCCPGRD_DESC, FIELD_PHONE_NO,
				FIELD_MOBILE_NO, FIELD_EMAIL, FIELD_PHOTO_URL },
				 FIELD_NAME + "  like ?",  new String[] { "%"+keyword+"%" }, null, null, FIELD_NAME);
		// The indexes follow the 11-column projection above, and bean fields outside it are left
		// unset.
		while (c.moveToNext()) {
			UserDbBean u = new UserDbBean();
			
			u.setUserId(c.getString(0));
			u.setName(c.getString(1));
			u.setCompanyId(c.getString(2));
			u.setDeptNm(c.getString(3));
			u.setDeptId(c.getString(4));
			u.setBookmarkYn(c.getString(5));
			u.setOccpgrdDesc(c.getString(6));
			u.setPhoneNo(c.getString(7));
			u.setMobileNo(c.getString(8));
			u.setEmail(c.getString(9));
			u.setPhotoUrl(c.getString(10));
			
			list.add(u);
		}
		c.close();
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
		
	/**
	 * 根据条件查询到user表中每条记录并封装成UserDbBean加入ArrayList<UserDbBean> 
	 * @param list : 将user表数据封装进去后得到的集合
	 * @param selection: 查询条件
	 * @param args : 查询值
	 * @param loginId:登录用户id
	 */
	public void queryUserList(ArrayList<UserDbBean> list, String selection, String args, String loginId){
		SQLiteDatabase db = getWritableDatabase();
		Cursor c ;
		db.beginTransaction();
		// There are three cases. "ganada" returns every row ordered by name. Any other non-empty
		// selection is used as a column name compared with args. An empty selection returns every
		// row in no set order.
		if ("ganada".equals(selection)) {
			c = db.query(TABLE_NAME,	new String[] { FIELD_USER_ID, FIELD_NAME, FIELD_COMPANY_ID,
					FIELD_DEPT_NM, FIELD_DEPT_ID, FIELD_BOOKMARK_YN, FIELD_OCCPGRD, FIELD_OCCPGRD_DESC, 
					FIELD_PHONE_NO, FIELD_MOBILE_NO, FIELD_EMAIL, FIELD_PHOTO_URL },
					null, null, null, null,FIELD_NAME);
		} else if(!"".equals(selection)) {
			// selection is spliced in as a column name while args is bound. For example, selection
			// "deptId" with args "D01" runs "deptId=?" bound to D01.
			c = db.query(TABLE_NAME,	new String[] { FIELD_USER_ID, FIELD_NAME, FIELD_COMPANY_ID,
					FIELD_DEPT_NM, FIELD_DEPT_ID, FIELD_BOOKMARK_YN, FIELD_OCCPGRD, FIELD_OCCPGRD_DESC, 
					FIELD_PHONE_NO, FIELD_MOBILE_NO, FIELD_EMAIL, FIELD_PHOTO_URL },
					selection+"=?",  new String[] { args }, null, null, null);
		} else {
			c = db.query(TABLE_NAME,	new String[] { FIELD_USER_ID, FIELD_NAME, FIELD_COMPANY_ID,
					FIELD_DEPT_NM, FIELD_DEPT_ID, FIELD_BOOKMARK_YN, FIELD_OCCPGRD, FIELD_OCCPGRD_DESC, 
					FIELD_PHONE_NO, FIELD_MOBILE_NO, FIELD_EMAIL, FIELD_PHOTO_URL },
					null,  null, null, null, null);
		}
		
		// Unlike the other list queries, this one clears list first, so list holds only this
		// query's rows afterwards.
		list.clear();
		
		while (c.moveToNext()) {
			UserDbBean u = new UserDbBean();
			
			u.setUserId(c.getString(0));
			u.setName(c.getString(1));
			u.setCompanyId(c.getString(2));
			u.setDeptNm(c.getString(3));
			u.setDeptId(c.getString(4));
			u.setBookmarkYn(c.getString(5));
			u.setOccpgrd(c.getString(6));
			u.setOccpgrdDesc(c.getString(7));
			u.setPhoneNo(c.getString(8));
			u.setMobileNo(c.getString(9));
			u.setEmail(c.getString(10));
			u.setPhotoUrl(c.getString(11));
			
			list.add(u);
		}
		
		c.close();
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		
	}
	
	/**
	 * Counts rows whose bookmarkYn is exactly the uppercase text Y. The count query always returns
	 * one row, so the value 0 set here stays only if reading fails to move to that row.
	 */
	public int queryBookmarkCount(){
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select count(userId) from user where bookmarkYn='Y'";
		Cursor c = null;
		int bookmarkCount = 0;
		try {
			c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				bookmarkCount = c.getInt(0);
			}
		} finally {
			if(c!=null){
				c.close();
			}
			db.close();
		}
		return bookmarkCount;
	}

	/**
	 *  根据userId集合查询对应的messengerId
	 * @param list : userId集合
	 * @return messengerId集合
	 */
		public  ArrayList<String> queryMessengerId(ArrayList<String> list){
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			
			StringBuffer buf = new StringBuffer(); 
			buf.append("select ").append(FIELD_MESSENGER_ID).append(" from ").append(TABLE_NAME)
			.append(" where ").append(FIELD_USER_ID).append("=?");
			// Placeholders are built the same way as in queryUserListById: one "userId=?" per
			// element, joined with or.
			for (int i=1; i<list.size(); i++) {
				buf.append(" or ").append(FIELD_USER_ID).append("=?");
			}
			Cursor c = db.rawQuery(buf.toString(), list.toArray(new String[0]));
			ArrayList<String> idList = new ArrayList<String>();
			
			// Adds one entry per matching row, so the result is shorter than the input when some
			// ids have no row. A row whose messengerId is NULL adds a null entry, and the order is
			// whatever SQLite returns.
			while(c.moveToNext()){
				idList.add(c.getString(0));
			}
			System.out.println("idList---"+idList.size());
			c.close();
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			return idList;
		}
		
		/**
		 * This is the reverse of queryMessengerId: it maps messengerIds to userIds. The same ordering
		 * and length rules apply.
		 */
		public  ArrayList<String> queryIdByMessengerId(ArrayList<String> list){
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			
			StringBuffer buf = new StringBuffer(); 
			// messengerId is not a key column, so one messengerId shared by several rows returns
			// several userIds.
			buf.append("select ").append(FIELD_USER_ID).append(" from ").append(TABLE_NAME)
			.append(" where ").append(FIELD_MESSENGER_ID).append("=?");
			for (int i=1; i<list.size(); i++) {
				buf.append(" or ").append(FIELD_MESSENGER_ID).append("=?");
			}
			Cursor c = db.rawQuery(buf.toString(), list.toArray(new String[0]));
			ArrayList<String> idList = new ArrayList<String>();
			
			while(c.moveToNext()){
				idList.add(c.getString(0));
			}
			c.close();
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			return idList;
		}
}
