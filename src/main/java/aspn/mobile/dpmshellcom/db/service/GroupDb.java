/*
 * Keeps user groups in the team table and records membership on the user table, where each user's
 * userGrpNo column holds a comma-separated list of group numbers. insertGroup upserts group rows
 * by number, updateGroup appends a group number to the listed users, and queryGroupList reads each
 * group together with the users whose list contains that number. Every method opens its own
 * writable database, and all but the two delete methods wrap their work in a transaction that they
 * commit before closing. Deleting a group removes only its team row, not the numbers stored on
 * users.
 */
package aspn.mobile.dpmshellcom.db.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;

import java.util.ArrayList;

/**
 * <pre>
 * 파일명 : GroupDb.java
 * </pre>
 */
public class GroupDb extends DbHelper {
	private static final String TAG = "GroupDb";
	/**
	 * Group table and its columns; the userGrpNo value here is the same number that is stored
	 * inside users' comma-separated userGrpNo lists.
	 */
	public static final String TABLE_NAME = "team";
	public static final String FIELD_USER_GRP_NO = "userGrpNo";
	public static final String FIELD_USER_GRP_NM = "userGrpNm";
	public static final String FIELD_USER_ID = "userId";
	public static final String FIELD_USER_GRP_ORD = "userGrpOrd";
	public static final String FIELD_GRP_UPD_DT = "updDt";
	public static final String FIELD_GRP_REG_DT = "regDt";
	
	
    public GroupDb(Context context) {
		super(context);
	}

    //그룹 추가
    public void insertGroup(GroupDbBean groupBean) {
    	
    	SQLiteDatabase db = this.getWritableDatabase();
      	db.beginTransaction();

	    ContentValues values = new ContentValues();
	    values.put(GroupDb.FIELD_USER_GRP_NO, groupBean.getUserGrpNo());
	    values.put(GroupDb.FIELD_USER_GRP_NM, groupBean.getUserGrpNm());
	    values.put(GroupDb.FIELD_USER_ID, groupBean.getUserId());
	    values.put(GroupDb.FIELD_USER_GRP_ORD, groupBean.getUserGrpOrd());
	    values.put(GroupDb.FIELD_GRP_UPD_DT, groupBean.getUpdDt());
	    values.put(GroupDb.FIELD_GRP_REG_DT, groupBean.getRegDt());
      	
	    
	    // Upsert by lookup: if a row with the same userGrpNo exists it is updated in place,
	    // otherwise a new row is inserted, all inside the transaction opened above.
	    Cursor grpCursor = db.query(GroupDb.TABLE_NAME, null, FIELD_USER_GRP_NO+"=?", new String[]{groupBean.getUserGrpNo()}, null, null, null);
	    if(grpCursor.moveToNext()){ //update
	    	db.update(GroupDb.TABLE_NAME, values, FIELD_USER_GRP_NO+"=?", new String[] {groupBean.getUserGrpNo()});
	    } else{ //insert
	    	db.insert(GroupDb.TABLE_NAME, null, values);
	    }
	    grpCursor.close();
	    
	    db.setTransactionSuccessful();
	    db.endTransaction();
	    db.close();
    }
    
    //그룹 추가 
    public void insertGroup(ArrayList<GroupDbBean> groupList) {
    	
    	SQLiteDatabase db = this.getWritableDatabase();
      	db.beginTransaction();
      	
      	// A null list is treated as empty: the loop is skipped and an empty transaction is
      	// committed.
      	for(int i=0; groupList != null && i<groupList.size(); i++){
      		GroupDbBean groupBean = groupList.get(i);
      		
      	    ContentValues values = new ContentValues();
      	    values.put(GroupDb.FIELD_USER_GRP_NO, groupBean.getUserGrpNo());
      	    values.put(GroupDb.FIELD_USER_GRP_NM, groupBean.getUserGrpNm());
      	    values.put(GroupDb.FIELD_USER_ID, groupBean.getUserId());
      	    values.put(GroupDb.FIELD_USER_GRP_ORD, groupBean.getUserGrpOrd());
      	    values.put(GroupDb.FIELD_GRP_UPD_DT, groupBean.getUpdDt());
      	    values.put(GroupDb.FIELD_GRP_REG_DT, groupBean.getRegDt());
            
            
      	    // Each element is looked up and upserted in turn, so a number that appears twice in
      	    // the list ends with the values of its last occurrence.
      	    Cursor grpCursor = db.query(GroupDb.TABLE_NAME, null, FIELD_USER_GRP_NO+"=?", new String[]{groupBean.getUserGrpNo()}, null, null, null);
      	    if(grpCursor.moveToNext()){ //update
      	    	db.update(GroupDb.TABLE_NAME, values, FIELD_USER_GRP_NO+"=?", new String[] {groupBean.getUserGrpNo()});
      	    } else{ //insert
      	    	db.insert(GroupDb.TABLE_NAME, null, values);
      	    }
      	    grpCursor.close();
	    }
	    
	    db.setTransactionSuccessful();
	    db.endTransaction();
	    db.close();
    }
    
    
    //그룹 리스트 불러오기
    public void queryGroupList(ArrayList<GroupDbBean> groupList) {
		SQLiteDatabase db = this.getWritableDatabase();
      	db.beginTransaction();
      	GroupDbBean groupBean;
      	UserDbBean userBean;
      	
      	// Columns are read by position, so the indexes below follow this projection. For each
      	// group a second query on the user table fills its member list before the group is
      	// appended to the caller's list, which is not cleared.
      	Cursor grpCursor = db.query(GroupDb.TABLE_NAME, new String[] {GroupDb.FIELD_USER_GRP_NO,
      			GroupDb.FIELD_USER_GRP_NM, GroupDb.FIELD_USER_ID, GroupDb.FIELD_USER_GRP_ORD,
      			GroupDb.FIELD_GRP_UPD_DT, GroupDb.FIELD_GRP_REG_DT}, null, null, null, null, null);
      	while (grpCursor.moveToNext()) {
      		ArrayList<UserDbBean> userList;
      		groupBean = new GroupDbBean();

      		groupBean.setUserGrpNo(grpCursor.getString(0));
      		groupBean.setUserGrpNm(grpCursor.getString(1));
      		groupBean.setUserId(grpCursor.getString(2));
      		groupBean.setUserGrpOrd(grpCursor.getString(3));
      		groupBean.setUpdDt(grpCursor.getString(4));
      		groupBean.setRegDt(grpCursor.getString(5));
      		
      		userList = new ArrayList<UserDbBean>();
      		// A user's userGrpNo holds comma-separated group numbers built by updateGroup, so
      		// membership is matched by pattern rather than equality, with commas around both
      		// sides so that group 3 does not match 13.
      		Cursor userCursor = db.query("user", new String[] {"userId", "name", 
      				"companyId", "deptNm", "deptId",
      				"bookmarkYn", "occpgrdDesc", "phoneNo", 
          			"mobileNo", "email", 
          			"photoUrl", "userGrpNo"}, "',' || userGrpNo || ','" + " like ?", new String[] {"%,"+groupBean.getUserGrpNo()+",%"}, null, null, null);
      		
      		// Indexes 0 to 11 follow the user projection above, ending with the user's own
      		// comma-separated group list.
      		while (userCursor.moveToNext()) {
      			userBean = new UserDbBean();
      			
      			userBean.setUserId(userCursor.getString(0));
      			userBean.setName(userCursor.getString(1));
      			userBean.setCompanyId(userCursor.getString(2));
      			userBean.setDeptNm(userCursor.getString(3));
      			userBean.setDeptId(userCursor.getString(4));
      			userBean.setBookmarkYn(userCursor.getString(5));
      			userBean.setOccpgrdDesc(userCursor.getString(6));
      			userBean.setPhoneNo(userCursor.getString(7));
      			userBean.setMobileNo(userCursor.getString(8));
      			userBean.setEmail(userCursor.getString(9));
      			userBean.setPhotoUrl(userCursor.getString(10));
      			userBean.setUserGrpNo(userCursor.getString(11));
      			
      			userList.add(userBean);
      		}
      		userCursor.close();
      		groupBean.setUserList(userList);
      		groupList.add(groupBean);
      	}
      	grpCursor.close();
  	    
  	    db.setTransactionSuccessful();
  	    db.endTransaction();
  	    db.close();
	}
	
    
  //그룹 리스트 불러와 저장하기 
    public void queryGroup(ArrayList<GroupDbBean> groupList) {
		SQLiteDatabase db = this.getWritableDatabase();
      	db.beginTransaction();
      	GroupDbBean groupBean;
      	
      	// Same group read as queryGroupList but without the member lookup, so setUserList is never
      	// called on these beans.
      	Cursor grpCursor = db.query(GroupDb.TABLE_NAME, new String[] {GroupDb.FIELD_USER_GRP_NO,
      			GroupDb.FIELD_USER_GRP_NM, GroupDb.FIELD_USER_ID, GroupDb.FIELD_USER_GRP_ORD,
      			GroupDb.FIELD_GRP_UPD_DT, GroupDb.FIELD_GRP_REG_DT}, null, null, null, null, null);
	    while(grpCursor.moveToNext()) {
	    	groupBean = new GroupDbBean();
	    	
	    	groupBean.setUserGrpNo(grpCursor.getString(0));
	    	groupBean.setUserGrpNm(grpCursor.getString(1));
	    	groupBean.setUserId(grpCursor.getString(2));
	    	groupBean.setUserGrpOrd(grpCursor.getString(3));
	    	groupBean.setUpdDt(grpCursor.getString(4));
	    	groupBean.setRegDt(grpCursor.getString(5));
	    	
	    	groupList.add(groupBean);
	    }
	    grpCursor.close();
	    
	    db.setTransactionSuccessful();
	    db.endTransaction();
	    db.close();
	}

    
    //그룹번호로 그룹이름 가지고 오기
	public void queryGroupNm(String groupNo, ArrayList<GroupDbBean> groupList) {
    	// An empty groupNo reads nothing and opens no database.
    	if(!"".equals(groupNo)) {
	    	SQLiteDatabase db = this.getWritableDatabase();
	      	db.beginTransaction();
	      	
	      	GroupDbBean groupBean;
	      	String[] tmpArr;
	      	
	      	// groupNo is a comma-separated list, as stored on a user; one placeholder is added per
	      	// element. For "3,7" the query ends with where userGrpNo=? or userGrpNo=? and the
	      	// arguments "3" and "7".
	      	tmpArr = groupNo.split(",");
	      	StringBuffer query = new StringBuffer();
			query.append("select ");
			query.append(GroupDb.FIELD_USER_GRP_NM).append(",").append(GroupDb.FIELD_USER_GRP_NO);
			query.append(" from ").append(GroupDb.TABLE_NAME);
			query.append(" where ").append(GroupDb.FIELD_USER_GRP_NO).append("=?");
			for (int i=1; i<tmpArr.length; i++) {
				query.append(" or ").append(GroupDb.FIELD_USER_GRP_NO).append("=?");
			}
			// Rows come back in table order rather than the order inside groupNo, and a number
			// with no team row adds no entry.
			Cursor grpCursor = db.rawQuery(query.toString(), tmpArr);
		    while(grpCursor.moveToNext()) {
		    	groupBean = new GroupDbBean();
		    	
		    	groupBean.setUserGrpNm(grpCursor.getString(0));
		    	groupBean.setUserGrpNo(grpCursor.getString(1));
		    	
		    	groupList.add(groupBean);
		    }
		    grpCursor.close();
		    
		    db.setTransactionSuccessful();
		    db.endTransaction();
		    db.close();
    	}
    }
    
    //그룹에 사람 추가하기
	public void updateGroup(ArrayList<String> idList, String groupNo) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	StringBuffer query = new StringBuffer();
    	db.beginTransaction();
    	
    	// idList must hold at least one id, since args[0] is filled unconditionally; one
    	// placeholder per id keeps the ids bound rather than written into the SQL text.
    	String[] args = new String[idList.size()];
		query.append("select ");
		query.append(UserDb.FIELD_USER_ID).append(",").append(UserDb.FIELD_USER_GRP_NO);
		query.append(" from ").append(UserDb.TABLE_NAME);
		query.append(" where ").append(UserDb.FIELD_USER_ID).append("=?");
		args[0] = String.valueOf(idList.get(0));
		for (int i=1; i<idList.size(); i++) {
			query.append(" or ").append(UserDb.FIELD_USER_ID).append("=?");
			args[i] = String.valueOf(idList.get(i));
		}
		Cursor userCursor = db.rawQuery(query.toString(), args);
		while (userCursor.moveToNext()) {
    		String id = userCursor.getString(0);
    		String userGrpNo = userCursor.getString(1);
    		
      	    ContentValues values = new ContentValues();
    		// Membership is tested with commas around both sides, matching the pattern in
    		// queryGroupList. Example with groupNo 1: an empty list becomes "1", "3,13" becomes
    		// "3,13,1", and "1,3" stays as it is because ",1,3," already contains ",1,".
    		if ("".equals(userGrpNo)) {
      	    	values.put(UserDb.FIELD_USER_GRP_NO, groupNo);
			} else {
				if(("," + userGrpNo + ",").contains("," + groupNo + ",")) {
					values.put(UserDb.FIELD_USER_GRP_NO, userGrpNo);
				} else {
					userGrpNo += "," + groupNo;
					values.put(UserDb.FIELD_USER_GRP_NO, userGrpNo);
				}
			}
      	    
      	    // Every selected user is rewritten, even when its list was left unchanged.
      	    db.update(UserDb.TABLE_NAME, values, UserDb.FIELD_USER_ID+"=?", new String[] {id});
    	}
    	
    	db.setTransactionSuccessful();
	    db.endTransaction();
	    userCursor.close();
	    db.close();
    }
    
	public void deleteGroup(GroupDbBean group) {
		SQLiteDatabase db = this.getWritableDatabase();

	    // Only the team row is removed; the number stays in users' userGrpNo lists, but
	    // queryGroupList no longer shows it because it starts from team rows.
	    db.delete(GroupDb.TABLE_NAME, FIELD_USER_GRP_NO+"=?", new String[]{group.getUserGrpNo()});
	    
	    db.close();
    }
	
	public void deleteAllGroup() {
		SQLiteDatabase db = this.getWritableDatabase();

	    // Empties the team table without a transaction; user membership lists are left as they
	    // are.
	    db.delete(GroupDb.TABLE_NAME, null, null);
	    
	    db.close();
    }
	
	
	
    public static final String getQueryForCreateTable() {

        StringBuffer sbQuery = new StringBuffer();
        sbQuery.append("CREATE TABLE ").append(GroupDb.TABLE_NAME).append("(");

        // When a row is inserted without a userGrpNo, AUTOINCREMENT makes SQLite assign a number
        // larger than any used before, so numbers of deleted groups are not handed out again.
        sbQuery.append(GroupDb.FIELD_USER_GRP_NO).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sbQuery.append(GroupDb.FIELD_USER_GRP_NM).append(" TEXT, ");
        sbQuery.append(GroupDb.FIELD_USER_ID).append(" TEXT, ");
        sbQuery.append(GroupDb.FIELD_USER_GRP_ORD).append(" TEXT, ");
        sbQuery.append(GroupDb.FIELD_GRP_UPD_DT).append(" TEXT, ");
        sbQuery.append(GroupDb.FIELD_GRP_REG_DT).append(" TEXT )");
    
        return sbQuery.toString();
    }
    
  
}
