/*
 * Copies organisation-chart data into the local tables in one write transaction: users,
 * departments and small groups, each given as a list of beans. The constructor opens a writable
 * database through DbHelper and keeps it in a field. insertAll upserts each list in turn: it looks
 * up every bean by its key, updates the row if one is found and inserts it otherwise, then commits
 * and closes the database. Because insertAll closes the connection opened at construction, each
 * InsertDB object can serve only one insertAll call.
 */
package aspn.mobile.dpmshellcom.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.DeptDb;
import aspn.mobile.dpmshellcom.db.service.GroupDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;

import java.util.ArrayList;

/**
 * 임직원 DB자료를 DB에 insert해주는 클래스
 *
 */
public class InsertDB{
	
	/**
	 * Both references are set once in the constructor and shared by insertAll. db is closed at the
	 * end of that call.
	 */
	private SQLiteOpenHelper helper;
	private SQLiteDatabase db;
	
	
	/**
	 * 생성자
	 * @param context
	 */
	public InsertDB(Context context){
		helper = new DbHelper(context);
		// Opening here can run DbHelper.onCreate or onUpgrade, because getWritableDatabase
		// triggers them the first time it opens the file or when the version changes.
		db = helper.getWritableDatabase(); //쓰기 모드로 DATABASE OPEN
	}
	
	/**
	 * DB에 insert하는 함수
	 * 조직도 DB의 사용자, 부서, 소그룹에 대한 정보를 DB에 넣어 줌.
	 * @param userList
	 * @param deptList
	 * @param groupList
	 */
	public void insertAll(ArrayList<UserDbBean> userList, ArrayList<DeptDbBean> deptList, ArrayList<GroupDbBean> groupList){
		
		// All three loops run inside this one transaction, so the many single-row writes are
		// committed together and not one by one.
		db.beginTransaction();
		UserDbBean userBean = null;
		
		//DB의 사용자 정보를 갱신하는 부분
		for(int i=0; i<userList.size(); ++i){
			userBean = userList.get(i);
			
			// Every user column is put, so an update overwrites all fields with the bean's values.
			// A null getter result writes NULL into its column.
			ContentValues cv = new ContentValues();
			cv.put("userId", userBean.getUserId());
			cv.put("name", userBean.getName());
			cv.put("companyId", userBean.getCompanyId());
			cv.put("deptNm", userBean.getDeptNm());
			cv.put("deptId", userBean.getDeptId());
			cv.put("phoneNo", userBean.getPhoneNo());
			cv.put("mobileNo", userBean.getMobileNo());
			cv.put("faxNo", userBean.getFaxNo());
			cv.put("email", userBean.getEmail());
			cv.put("birthDate", userBean.getBirthDate());
			cv.put("lunarYn", userBean.getLunarYn());
			cv.put("occpgrd", userBean.getOccpgrd());
			cv.put("occpgrdDesc", userBean.getOccpgrdDesc());
			cv.put("duty", userBean.getDuty());
			cv.put("dutyDesc", userBean.getDutyDesc());
			cv.put("messengerId", userBean.getMessengerId());
			cv.put("empSts", userBean.getEmpSts());
			cv.put("gender", userBean.getGender());
			cv.put("photoUrl", userBean.getPhotoUrl());
			cv.put("keyword", userBean.getKeyword());
			cv.put("bookmarkYn", userBean.getBookmarkYn());
			cv.put("memo", userBean.getMemo());
			cv.put("userGrpNo", userBean.getUserGrpNo());
			cv.put("updDt", userBean.getUpdDt());
			
			// 자료가 있다면
			Cursor cursor = db.query(UserDb.TABLE_NAME, null, "userId=?", new String[]{userBean.getUserId()}, null, null, null);
			// The query exists only to test whether the key is present. For example, a bean with
			// user id U1 updates the existing U1 row, while an id that is not stored yet falls
			// through to insert.
			if(cursor.moveToNext()){
				db.update(UserDb.TABLE_NAME, cv, "userId=?", new String[]{userBean.getUserId()});
			}else{
				db.insert(UserDb.TABLE_NAME, null, cv);
			}
			// The cursor is closed on each pass, so a long user list does not leave one open
			// cursor per user.
			cursor.close();
		}
		
		DeptDbBean deptBean = null;
		// Departments use the same look-up-then-write upsert keyed on deptId. The bean's regDt,
		// check flag and user list are not written.
		for(int i=0; i<deptList.size(); ++i){
			deptBean = deptList.get(i);
			
			ContentValues cv = new ContentValues();
			cv.put("deptId", deptBean.getDeptId());
			cv.put("deptNm", deptBean.getDeptNm());
			cv.put("upperDeptId", deptBean.getUpperDeptId());
			cv.put("deptOrd", deptBean.getDeptOrd());
			cv.put("updDt", deptBean.getUpdDt());

			// 자료가 있다면
			Cursor cursor = db.query(DeptDb.TABLE_NAME, null, "deptId=?", new String[]{deptBean.getDeptId()}, null, null, null);
			if(cursor.moveToNext()){
				db.update(DeptDb.TABLE_NAME, cv, "deptId=?", new String[]{deptBean.getDeptId()});
			}else{
				db.insert(DeptDb.TABLE_NAME, null, cv);
			}
			cursor.close();
		}
		
		GroupDbBean groupBean = null;
		// Groups are keyed on userGrpNo alone. Two beans with the same number but different userId
		// values end up as one row that holds the later bean's values.
		for(int i=0; i<groupList.size(); ++i){
			groupBean = groupList.get(i);
			
			ContentValues cv = new ContentValues();
			cv.put("userGrpNo", groupBean.getUserGrpNo());
			cv.put("userGrpNm", groupBean.getUserGrpNm());
			cv.put("userId", groupBean.getUserId());
			cv.put("userGrpOrd", groupBean.getUserGrpOrd());
			cv.put("updDt", groupBean.getUpdDt());
			cv.put("regDt", groupBean.getRegDt());

			// 자료가 있다면
			Cursor cursor = db.query(GroupDb.TABLE_NAME, null, "userGrpNo=?", new String[]{groupBean.getUserGrpNo()}, null, null, null);
			if(cursor.moveToNext()){
				db.update(GroupDb.TABLE_NAME, cv, "userGrpNo=?", new String[]{groupBean.getUserGrpNo()});
			}else{
				db.insert(GroupDb.TABLE_NAME, null, cv);
			}
			cursor.close();
		}
		
		//트랜잭션 성공!
		db.setTransactionSuccessful();
		// endTransaction commits only because the success flag was set just before it. Without
		// that flag, every write since beginTransaction would be rolled back.
		db.endTransaction();
		// After this close the object cannot run another insertAll. A new InsertDB must be
		// created, which opens the database again.
		db.close();
	}
	
}
