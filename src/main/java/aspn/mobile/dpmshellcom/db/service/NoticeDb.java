/*
 * Caches notices in a local notice table and tracks whether each has been read through its readYN
 * column. Batches arrive either through insOrUpd, which replaces whole rows and marks them unread,
 * or through insertNotice, which updates or inserts without touching readYN. updateReadYN and
 * checkReadYN set and read that flag, and queryNewNoticeResult picks the newest unread notice
 * whose posting window covers the current time. Methods open the database themselves rather than
 * sharing a connection.
 */
package aspn.mobile.dpmshellcom.db.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.bean.NoticeDbBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * <pre>
 * 파일명 : NoticeDb.java
 * </pre>
 */
public class NoticeDb extends DbHelper {
  private static final String TAG = "NoticeDb";
  /**
   * Table and column names shared by the schema, both write paths and the reads; readYN holds 'Y'
   * once a notice has been opened.
   */
  public static final String TABLE_NAME                  = "notice";
  public static final String FIELD_NOTICE_NO              = "noticeNo";
  public static final String FIELD_STR_DT              ="strDt";
  public static final String FIELD_ENDDT              ="endDt";
  public static final String FIELD_NOTICE_DT             = "noticeDt";
  public static final String FIELD_NOTICE_URL 	       = "noticeUrl";
  public static final String FIELD_NOTICE_TITLE       = "noticeTitle";
  public static final String FIELD_NOTICE_TYPE       = "noticeType";
  public static final String FIELD_READYN       = "readYN";

	
  public NoticeDb(Context context) {
    super(context);
  }
  
  /**
   * 데이터 유무에 따라 db데이터를 insert or update
   * @param noticeList
   */
  public void insOrUpd(ArrayList<NoticeDbBean> noticeList) {
    SQLiteDatabase db = null;
    try {
      db = getWritableDatabase();
      db.beginTransaction();
      // One transaction covers the batch: a failing statement skips setTransactionSuccessful, so
      // endTransaction rolls back every notice in it.
      for (NoticeDbBean bean : noticeList) {
        db.execSQL(NoticeDb.getQueryForInsertOrReplace(bean));
      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      Log.e(TAG, "", e);
    } finally {
      if(db != null){
          db.endTransaction();
          db.close();
        }
    }
  }

  /**
   * db데이터를 조회하여 목록에 담는다.
   * @param noticeList
   */
  public void queryNoticeList(ArrayList<NoticeDbBean> noticeList) {
    final SQLiteDatabase db;
    db = getWritableDatabase();
    db.beginTransaction();
    try {
      // Column indexes below follow this projection, and rows are appended to the caller's list
      // without clearing it.
      Cursor noticeCursor = db.query(NoticeDb.TABLE_NAME, new String[] {
              NoticeDb.FIELD_NOTICE_NO, NoticeDb.FIELD_STR_DT, NoticeDb.FIELD_ENDDT, NoticeDb.FIELD_NOTICE_DT,
              NoticeDb.FIELD_NOTICE_URL, NoticeDb.FIELD_NOTICE_TITLE, NoticeDb.FIELD_NOTICE_TYPE, NoticeDb.FIELD_READYN }, null, null, null, null, null);
      while (noticeCursor.moveToNext()) {
        NoticeDbBean bean = new NoticeDbBean();
        bean.setNoticeNo(noticeCursor.getString(0));
        bean.setStrDt(noticeCursor.getString(1));
        bean.setEndDt(noticeCursor.getString(2));
        bean.setNoticeDt(noticeCursor.getString(3));
        bean.setNoticeUrl(noticeCursor.getString(4));
        bean.setNoticeTitle(noticeCursor.getString(5));
        bean.setNoticeType(noticeCursor.getString(6));
        bean.setReadYN(noticeCursor.getString(7));
        noticeList.add(bean);
      }
      noticeCursor.close();
    } catch (Exception e) {
      Log.e(TAG, "", e);
    } finally {
      // The transaction only surrounds reads, so it is ended here whether or not the query
      // succeeded.
      if (db != null) {
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
      }
    }
  }
  
  //공지사항 추가하기
  public void insertNotice(ArrayList<NoticeDbBean> noticeList) {
  	SQLiteDatabase db = this.getWritableDatabase();
  	db.beginTransaction();
  	
  	for (int i=0; i<noticeList.size(); i++) {
  		NoticeDbBean bean = noticeList.get(i);
  		ContentValues values = new ContentValues();
  		
  		// readYN is not put, so a new row gets the column default 'N' and an existing row keeps
  		// its current read state.
  		values.put(NoticeDb.FIELD_NOTICE_NO, bean.getNoticeNo());
  		values.put(NoticeDb.FIELD_NOTICE_DT, bean.getNoticeDt());
  		values.put(NoticeDb.FIELD_NOTICE_URL, bean.getNoticeUrl());
  		values.put(NoticeDb.FIELD_NOTICE_TITLE, bean.getNoticeTitle());
  		values.put(NoticeDb.FIELD_NOTICE_TYPE, bean.getNoticeType());
  		values.put(NoticeDb.FIELD_STR_DT, bean.getStrDt());
      values.put(NoticeDb.FIELD_ENDDT, bean.getEndDt());
  		
  		// Upsert by lookup: an existing noticeNo is updated in place, otherwise a new row is
  		// inserted.
  		Cursor notiCursor = db.query(NoticeDb.TABLE_NAME, null, NoticeDb.FIELD_NOTICE_NO + "=?", new String[]{bean.getNoticeNo()}, null, null, null);
  		if (notiCursor.moveToNext()) {
  			db.update(NoticeDb.TABLE_NAME, values, NoticeDb.FIELD_NOTICE_NO +"=?", new String[]{bean.getNoticeNo()});
			} else {
				db.insert(NoticeDb.TABLE_NAME, null, values);
			}
  		notiCursor.close();
		}

  	db.setTransactionSuccessful();
    db.endTransaction();
    db.close();
  }
  
	public static final String getQueryForInsertOrReplace(NoticeDbBean bean) {
		StringBuffer query = new StringBuffer();
		
		query.append("INSERT OR REPLACE INTO ").append(NoticeDb.TABLE_NAME).append("(");
		
		query.append(NoticeDb.FIELD_NOTICE_NO).append(", ");
		query.append(NoticeDb.FIELD_STR_DT).append(", ");
    query.append(NoticeDb.FIELD_ENDDT).append(", ");
		query.append(NoticeDb.FIELD_NOTICE_DT).append(", ");
		query.append(NoticeDb.FIELD_NOTICE_URL).append(", ");
		query.append(NoticeDb.FIELD_NOTICE_TITLE).append(", ");
		query.append(NoticeDb.FIELD_NOTICE_TYPE).append(", ");
		query.append(NoticeDb.FIELD_READYN).append(") VALUES (").append("'");
		
		query.append(escape(bean.getNoticeNo())).append("', '");
		query.append(escape(bean.getStrDt())).append("', '");
    query.append(escape(bean.getEndDt())).append("', '");
		query.append(escape(bean.getNoticeDt())).append("', '");
		query.append(escape(bean.getNoticeUrl())).append("', '");
		query.append(escape(bean.getNoticeTitle())).append("', '");
		query.append(escape(bean.getNoticeType())).append("', '");
		// readYN is always written as 'N', so replacing an existing notice with the same noticeNo
		// also marks it unread again.
		query.append("N").append("'");
		query.append(")");

		
		Log.i(TAG, "sql : "+query.toString());
		
		return query.toString();
	}

	// SQL 문자열 리터럴에 넣을 값의 작은따옴표를 이스케이프한다.
	private static String escape(Object value) {
		// Doubling each quote keeps the value inside its literal; a null value becomes the text
		// null through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}
  
	
  public static final String getQueryForCreateTable() {
	  
    StringBuffer sbQuery = new StringBuffer();
    sbQuery.append("CREATE TABLE ").append(NoticeDb.TABLE_NAME).append("(");

    sbQuery.append(NoticeDb.FIELD_NOTICE_NO).append(" INTEGER PRIMARY KEY, ");
    sbQuery.append(NoticeDb.FIELD_STR_DT).append(" TEXT, ");
    sbQuery.append(NoticeDb.FIELD_ENDDT).append(" TEXT, ");
    
    sbQuery.append(NoticeDb.FIELD_NOTICE_DT).append(" TEXT, ");
    sbQuery.append(NoticeDb.FIELD_NOTICE_URL).append(" TEXT, ");
    sbQuery.append(NoticeDb.FIELD_NOTICE_TITLE).append(" TEXT, ");
    sbQuery.append(NoticeDb.FIELD_NOTICE_TYPE).append(" TEXT, ");
    // The default 'N' is what marks rows inserted without a readYN value, such as those from
    // insertNotice, as unread.
    sbQuery.append(NoticeDb.FIELD_READYN).append(" TEXT DEFAULT 'N'").append(")");
    return sbQuery.toString();
  }
  
  //공지사항 상세보기 확인 
  public void updateReadYN(String noticeNo){
  	SQLiteDatabase db = this.getWritableDatabase();
  	// The notice number is bound as an argument; a number with no row changes nothing.
  	db.execSQL("UPDATE notice SET readYN = 'Y' WHERE noticeNo = ?", new Object[]{noticeNo});
  	db.close();
  }
  
 //readYN 확인
  public String checkReadYN(String noticeNo) {
	  String readYN = null;
	  final SQLiteDatabase db;
	  db = getWritableDatabase();
	  db.beginTransaction();
	  try {
		  // noticeNo is the primary key, so at most one row matches; null is returned when none
		  // does or when the query throws.
		  Cursor readYN_check = db.rawQuery("select readYN from notice where noticeNo = ?", new String[]{String.valueOf(noticeNo)});
		  while(readYN_check.moveToNext()) {
			  readYN = readYN_check.getString(0);
		  }
		  readYN_check.close();
		  db.setTransactionSuccessful();
		  db.endTransaction();
		  db.close();
	  } catch (Exception e) {
		  Log.e(TAG, "", e);
	  }
	return readYN;
  }
  
//게시 기간 내의 읽지 않은 최신 공지사항 조회
public void queryNewNoticeResult(ArrayList<NoticeDbBean> noticeList) {
	final SQLiteDatabase db;
  	db = getWritableDatabase();
  	db.beginTransaction();
  	
  	//yyyyMMddHHmmss 형식의 현재 시각을 strDt, endDt 값과 비교한다.
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	// The formatted time is pasted into the SQL unquoted and contains only digits. strDt and endDt
	// are TEXT columns, so SQLite compares it as text; with both sides 14 digits long, text order
	// matches time order, and both bounds are inclusive.
	String format_now = sdf.format(new Date());

  		try {
  			//디비로 넘어가는 쿼리. 
  			Cursor c = db.rawQuery("select * from notice where " + format_now + " >= strDt and " + format_now + " <= endDt and readYN != 'Y' order by noticeDt desc limit 1", null);
  			while (c.moveToNext()) {
				NoticeDbBean bean = new NoticeDbBean();
				// select * yields columns in the table order of getQueryForCreateTable: noticeNo,
				// strDt, endDt, noticeDt, noticeUrl, noticeTitle, noticeType, readYN, which these
				// indexes follow.
				bean.setNoticeNo(c.getString(0));
				bean.setStrDt(c.getString(1));
        bean.setEndDt(c.getString(2));
				bean.setNoticeDt(c.getString(3));
				bean.setNoticeUrl(c.getString(4));
				bean.setNoticeTitle(c.getString(5));
				bean.setNoticeType(c.getString(6));
				bean.setReadYN(c.getString(7));
				noticeList.add(bean);
			}
  			c.close();
  		} catch(Exception e) {
  			Log.e(TAG, "", e);
  		} finally {
  			if (db != null) {
  				db.setTransactionSuccessful();
  				db.endTransaction();
  				db.close();
  			}
  		}
}
}
