/*
 * Stores FAQ entries in a local SQLite table and reads them back as FaqDbBean objects.
 * getQueryForCreateTable gives the schema keyed on faqNo. insOrUpd writes a batch by running one
 * INSERT OR REPLACE statement per bean inside a single transaction. get and queryFaqList read
 * every row, get mapping columns by name through cursorToBean and queryFaqList by position.
 * Methods open the database themselves rather than sharing a connection, and they log errors
 * instead of rethrowing them.
 */
package aspn.mobile.dpmshellcom.db.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.bean.FaqDbBean;

import java.util.ArrayList;

/**
 * <pre>
 * 파일명 : FaqDb.java
 * </pre>
 */
public class FaqDb extends DbHelper {

  private static final String TAG = "FaqDb";
  /**
   * Table and column names used by the schema, the writes and the reads alike, so renaming one
   * changes all three together.
   */
  public static final String TABLE_NAME = "Faq";
  public static final String FIELD_FAQ_NO = "faqNo";
  public static final String FIELD_QUESTION = "question";
  public static final String FIELD_FAQ_URL = "faqUrl";
  public static final String FIELD_REG_DT = "regDt";

  public FaqDb(Context context) {
    super(context);
  }

  /**
   * FAQ 목록정보를 전달한다.
   * @return
   */
  public ArrayList<FaqDbBean> get() {
    SQLiteDatabase db = null;
    Cursor c = null;
    // Stays null if reading fails before the list is created, so callers can get null as well as
    // an empty list.
    ArrayList<FaqDbBean> faqList = null;

    try {
      db = this.getReadableDatabase();
      c = db.query(TABLE_NAME, new String[] {
          FaqDb.FIELD_FAQ_NO, FaqDb.FIELD_REG_DT, FaqDb.FIELD_QUESTION, FaqDb.FIELD_FAQ_URL}, null, null, null, null, null);
      // On an empty cursor isAfterLast is already true, so the loop below runs zero times and an
      // empty list is returned.
      c.moveToFirst();

      faqList = new ArrayList<FaqDbBean>();
      while (!c.isAfterLast()) {
        faqList.add(cursorToBean(c));
        c.moveToNext();
      }
    } catch (Exception e) {
      Log.d(TAG, "", e);
    } finally {
      db.close();
      c.close();
    }

    return faqList;
  }

  /**
   * FAQ에 대한 db 데이터에 대한 커서를 java 객체에 대한 전달한다.
   * @param c
   * @return
   */
  public static FaqDbBean cursorToBean(Cursor c) {
    FaqDbBean faq = new FaqDbBean();

    // Columns are found by name, so this works for any projection that includes these four
    // columns, in any order.
    faq.setFaqNo(c.getInt(c.getColumnIndex(FIELD_FAQ_NO)));
    faq.setFaqUrl(c.getString(c.getColumnIndex(FIELD_FAQ_URL)));
    faq.setQuestion(c.getString(c.getColumnIndex(FIELD_QUESTION)));
    faq.setRegDt(c.getString(c.getColumnIndex(FIELD_REG_DT)));

    return faq;
  }

  /**
   * 데이터 유무에 따라 db데이터를 insert or update
   * @param faqList
   */
  public void insOrUpd(ArrayList<FaqDbBean> faqList) {
    SQLiteDatabase db = null;
    try {
      db = getWritableDatabase();
      // One transaction covers the whole list: if any statement throws, setTransactionSuccessful
      // is skipped and endTransaction rolls back every row of the batch.
      db.beginTransaction();
      for (FaqDbBean faq : faqList) {
        db.execSQL(FaqDb.getQueryForInsertOrReplace(faq));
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
   * @param faqList
   */
  public void queryFaqList(ArrayList<FaqDbBean> faqList) {
    SQLiteDatabase db = null;
    try {
      db = getWritableDatabase();
      Cursor faqCursor = db.query(FaqDb.TABLE_NAME, new String[] {
    		  FaqDb.FIELD_FAQ_NO, FaqDb.FIELD_QUESTION, FaqDb.FIELD_FAQ_URL, FaqDb.FIELD_REG_DT}, null, null, null, null, null);
      // Reads by position, so the indexes below must follow this projection's order, which differs
      // from the one in get(). Rows are appended to the caller's list without clearing it.
      while (faqCursor.moveToNext()) {
        FaqDbBean bean = new FaqDbBean();
        bean.setFaqNo(faqCursor.getInt(0));
        bean.setQuestion(faqCursor.getString(1));
        bean.setFaqUrl(faqCursor.getString(2));
        bean.setRegDt(faqCursor.getString(3));
        faqList.add(bean);
      }
      faqCursor.close();
    } catch (Exception e) {
      Log.e(TAG, "", e);
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  public static final String getQueryForCreateTable() {

    StringBuffer sbQuery = new StringBuffer();
    sbQuery.append("CREATE TABLE ").append(FaqDb.TABLE_NAME).append("(");

    // faqNo is the primary key, so INSERT OR REPLACE with an existing faqNo replaces that row
    // instead of adding a second one.
    sbQuery.append(FaqDb.FIELD_FAQ_NO).append(" INTEGER PRIMARY KEY, ");
    sbQuery.append(FaqDb.FIELD_FAQ_URL).append(" TEXT, ");
    sbQuery.append(FaqDb.FIELD_QUESTION).append(" TEXT, ");
    sbQuery.append(FaqDb.FIELD_REG_DT).append(" TEXT )");

    return sbQuery.toString();
  }

  public static final String getQueryForInsertOrReplace(FaqDbBean faqBean) {
    StringBuffer query = new StringBuffer();
    query.append("INSERT OR REPLACE INTO ").append(FaqDb.TABLE_NAME).append("(");

    query.append(FaqDb.FIELD_FAQ_NO).append(", ");
    query.append(FaqDb.FIELD_FAQ_URL).append(", ");
    query.append(FaqDb.FIELD_QUESTION).append(", ");
    query.append(FaqDb.FIELD_REG_DT).append(" ) VALUES ('");

    // Every value, faqNo included, is written as a quoted literal; the key column's INTEGER
    // affinity turns numeric text such as '12' back into the integer 12.
    query.append(escape(faqBean.getFaqNo())).append("', '");
    query.append(escape(faqBean.getFaqUrl())).append("', '");
    query.append(escape(faqBean.getQuestion())).append("', '");
    query.append(escape(faqBean.getRegDt())).append("' )");

    Log.d(TAG, "sql : " + query.toString());
    return query.toString();
  }

  // SQL 문자열 리터럴에 넣을 값의 작은따옴표를 이스케이프한다.
  private static String escape(Object value) {
    // Doubling each quote keeps the value inside its literal, so it's becomes it''s. A null value
    // is rendered as the text null by String.valueOf.
    return String.valueOf(value).replace("'", "''");
  }
}
