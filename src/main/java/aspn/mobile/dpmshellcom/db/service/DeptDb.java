/*
 * Stores departments in the dept table and builds department-to-member trees by joining it with
 * the user table. insertDept upserts a batch of departments in one transaction. queryTeamList and
 * searchDeptList run the same seventeen-column join, ordered so that all rows of one department
 * come together, and fold those rows into DeptDbBean objects that each carry a list of UserDbBean
 * members. searchDeptList also narrows the rows to names matching a search text and leaves out one
 * user id. Both fill a list passed in by the caller rather than returning one.
 */
package aspn.mobile.dpmshellcom.db.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;

import java.util.ArrayList;

public class DeptDb extends DbHelper {
    private static final String TAG = "DeptDB";

    public static final String TABLE_NAME = "dept";

    public static final String FIELD_DEPT_ID = "deptId";
    public static final String FIELD_DEPT_NM = "deptNm";
    public static final String FIELD_UPPER_DEPT_ID = "upperDeptId";
    public static final String FIELD_DEPT_ORD = "deptOrd";
    public static final String FIELD_DEPT_UPD_DT = "updDt";

    public DeptDb(Context context){
        super(context);
    }

    public static final String getQueryForCreateTable() {
        return "CREATE TABLE " + TABLE_NAME + "("
                + FIELD_DEPT_ID				+ " TEXT PRIMARY KEY, "
                + FIELD_DEPT_NM				+ " TEXT, "
                + FIELD_UPPER_DEPT_ID		+ " TEXT, "
                + FIELD_DEPT_ORD			+ " TEXT, "
                + FIELD_DEPT_UPD_DT			+ " TEXT"
                + " )";
    }

    /**
     * For each bean, looks up its deptId and updates that row if it is found, otherwise inserts a
     * new one. Departments missing from the list stay as they are. A deptId repeated in the list
     * ends with the later bean's values, because the earlier insert is visible to the later lookup
     * inside the same transaction. An exception thrown in the loop propagates to the caller.
     */
    public void insertDept(ArrayList<DeptDbBean> dept) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        for(int i=0; i< dept.size(); i++)
        {
            DeptDbBean bean = dept.get(i);
            ContentValues values = new ContentValues();
            values.put(FIELD_DEPT_ID, bean.getDeptId());
            values.put(FIELD_DEPT_NM, bean.getDeptNm());
            values.put(FIELD_UPPER_DEPT_ID, bean.getUpperDeptId());
            values.put(FIELD_DEPT_ORD, bean.getDeptOrd());
            values.put(FIELD_DEPT_UPD_DT, bean.getUpdDt());

            Cursor cursor = db.query(TABLE_NAME, null,
                    FIELD_DEPT_ID+"=?",
                    new String[] { bean.getDeptId() },
                    null, null, null);

            // moveToNext on a fresh cursor moves to its first row, so it returns true exactly when
            // a row with this deptId exists.
            if(cursor.moveToNext())
                db.update(TABLE_NAME, values, FIELD_DEPT_ID+"=?", new String[] { bean.getDeptId() });
            else
                db.insert(TABLE_NAME, null, values);

            cursor.close();
        }

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Appends one DeptDbBean, holding its users, for each department that has at least one user,
     * after whatever teamList already contains. The inner join drops departments without users.
     * The user table's columns are named here as plain text, so they must match that table's
     * schema.
     */
    public void queryTeamList(ArrayList<DeptDbBean> teamList, String loginId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        StringBuffer buf = new StringBuffer();
        // Positions 0 to 4 are the dept columns and 5 to 16 are the user columns. The getString
        // indices below depend on this order, so adding or moving a column means renumbering them.
        buf.append("select ");
        buf.append(DeptDb.TABLE_NAME+"."+DeptDb.FIELD_DEPT_ID+",");
        buf.append(DeptDb.TABLE_NAME+"."+DeptDb.FIELD_DEPT_NM+",");
        buf.append(DeptDb.TABLE_NAME+"."+DeptDb.FIELD_UPPER_DEPT_ID+",");
        buf.append(" "+DeptDb.TABLE_NAME+"."+DeptDb.FIELD_DEPT_ORD+",");
        buf.append(DeptDb.TABLE_NAME+"."+DeptDb.FIELD_DEPT_UPD_DT+",");
        buf.append("user.userId,");
        buf.append("user.name,");
        buf.append("user.companyId,");
        buf.append("user.deptNm,");
        buf.append("user.deptId,");
        buf.append("user.bookmarkYn,");
        buf.append("user.occpgrd,");
        buf.append("user.occpgrdDesc,");
        buf.append("user.phoneNo,");
        buf.append("user.mobileNo,");
        buf.append("user.email,");
        buf.append("user.photoUrl");
        buf.append(" from "+DeptDb.TABLE_NAME+" inner join user on user.deptId = "+DeptDb.TABLE_NAME+"."+DeptDb.FIELD_DEPT_ID);
        // Sorting by deptId first keeps each department's rows together; within a department,
        // users are ordered by duty, occpgrd and name.
        buf.append(" order by "+DeptDb.TABLE_NAME+"."+DeptDb.FIELD_DEPT_ID+" , user.duty , user.occpgrd , user.name asc");

        Cursor cursor = db.rawQuery(buf.toString(), null);

        // Each id sits at the same position as its bean among the beans added here, which start
        // at position first of teamList.
        ArrayList<String> deptId = new ArrayList<String>();
        // Example: with two beans already in teamList, first is 2, so the first department found
        // here lands at index 2 and the second at index 3.
        int first = teamList.size();
        while(cursor.moveToNext())
        {
            // A department not seen before starts a new bean holding the current row's user; later
            // rows of the same department only add a user.
            if(-1 == deptId.indexOf(cursor.getString(0)))
            {
                deptId.add(cursor.getString(0));

                DeptDbBean bean = new DeptDbBean();

                bean.setDeptId(cursor.getString(0));
                bean.setDeptNm(cursor.getString(1));
                bean.setUpperDeptId(cursor.getString(2));
                bean.setDeptOrd(cursor.getString(3));
                bean.setUpdDt(cursor.getString(4));
                bean.setUserList(new ArrayList<UserDbBean>());

                UserDbBean userBean = new UserDbBean();

                userBean.setUserId(cursor.getString(5));
                userBean.setName(cursor.getString(6));
                userBean.setCompanyId(cursor.getString(7));
                userBean.setDeptNm(cursor.getString(8));
                userBean.setDeptId(cursor.getString(9));
                userBean.setBookmarkYn(cursor.getString(10));
                userBean.setOccpgrd(cursor.getString(11));
                userBean.setOccpgrdDesc(cursor.getString(12));
                userBean.setPhoneNo(cursor.getString(13));
                userBean.setMobileNo(cursor.getString(14));
                userBean.setEmail(cursor.getString(15));
                userBean.setPhotoUrl(cursor.getString(16));

                bean.getUserList().add(userBean);

                teamList.add(bean);
            }
            else
            {
                UserDbBean userBean = new UserDbBean();
                userBean.setUserId(cursor.getString(5));
                userBean.setName(cursor.getString(6));
                userBean.setCompanyId(cursor.getString(7));
                userBean.setDeptNm(cursor.getString(8));
                userBean.setDeptId(cursor.getString(9));
                userBean.setBookmarkYn(cursor.getString(10));
                userBean.setOccpgrd(cursor.getString(11));
                userBean.setOccpgrdDesc(cursor.getString(12));
                userBean.setPhoneNo(cursor.getString(13));
                userBean.setMobileNo(cursor.getString(14));
                userBean.setEmail(cursor.getString(15));
                userBean.setPhotoUrl(cursor.getString(16));

                // Finds the department by the user's deptId in column 9 rather than column 0; the
                // join condition makes the two equal, so the same bean is found. Example: rows
                // (D1, u1), (D1, u2), (D2, u3) give D1 holding u1 and u2, and D2 holding u3.
                teamList.get(first + deptId.indexOf(cursor.getString(9))).getUserList().add(userBean);
            }
        }
        cursor.close();

        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
    /**
     * Clears deptList and refills it with the departments that have at least one user whose name
     * contains the search text. Each department holds only its matching users, and the user whose
     * userId equals loginId is left out.
     */
    public void searchDeptList(ArrayList<DeptDbBean> deptList, String name,String loginId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();

        deptList.clear();
        StringBuffer buf = new StringBuffer();
        buf.append("select ");
        buf.append(DeptDb.TABLE_NAME+"."+DeptDb.FIELD_DEPT_ID+",");
        buf.append(DeptDb.TABLE_NAME+"."+DeptDb.FIELD_DEPT_NM+",");
        buf.append(DeptDb.TABLE_NAME+"."+DeptDb.FIELD_UPPER_DEPT_ID+",");
        buf.append(" "+DeptDb.TABLE_NAME+"."+DeptDb.FIELD_DEPT_ORD+",");
        buf.append(DeptDb.TABLE_NAME+"."+DeptDb.FIELD_DEPT_UPD_DT+",");
        buf.append("user.userId,");
        buf.append("user.name,");
        buf.append("user.companyId,");
        buf.append("user.deptNm,");
        buf.append("user.deptId,");
        buf.append("user.bookmarkYn,");
        buf.append("user.occpgrd,");
        buf.append("user.occpgrdDesc,");
        buf.append("user.phoneNo,");
        buf.append("user.mobileNo,");
        buf.append("user.email,");
        buf.append("user.photoUrl");
        buf.append(" from "+DeptDb.TABLE_NAME+" inner join user on user.deptId = "+DeptDb.TABLE_NAME+"."+DeptDb.FIELD_DEPT_ID);
        // LIKE matches the search text anywhere in the name, ignoring case for ASCII letters; a %
        // or _ in the search text acts as a wildcard.
        buf.append(" where user.name like ?");
        // userId exists only in the user table, so this unqualified name refers to user.userId.
        buf.append(" and userId!=?");
        buf.append(" order by "+DeptDb.TABLE_NAME+"."+DeptDb.FIELD_DEPT_ID+" , user.duty , user.occpgrd , user.name asc");

        // String concatenation and String.valueOf turn a null name or a null loginId into the text
        // null.
        Cursor cursor = db.rawQuery(buf.toString(), new String[] { "%" + name + "%", String.valueOf(loginId) });

        ArrayList<String> deptId = new ArrayList<String>();

        while(cursor.moveToNext())
        {
            if(-1 == deptId.indexOf(cursor.getString(0)))
            {
                deptId.add(cursor.getString(0));

                DeptDbBean bean = new DeptDbBean();

                bean.setDeptId(cursor.getString(0));
                bean.setDeptNm(cursor.getString(1));
                bean.setUpperDeptId(cursor.getString(2));
                bean.setDeptOrd(cursor.getString(3));
                bean.setUpdDt(cursor.getString(4));
                bean.setUserList(new ArrayList<UserDbBean>());

                UserDbBean userBean = new UserDbBean();

                userBean.setUserId(cursor.getString(5));
                userBean.setName(cursor.getString(6));
                userBean.setCompanyId(cursor.getString(7));
                userBean.setDeptNm(cursor.getString(8));
                userBean.setDeptId(cursor.getString(9));
                userBean.setBookmarkYn(cursor.getString(10));
                userBean.setOccpgrd(cursor.getString(11));
                userBean.setOccpgrdDesc(cursor.getString(12));
                userBean.setPhoneNo(cursor.getString(13));
                userBean.setMobileNo(cursor.getString(14));
                userBean.setEmail(cursor.getString(15));
                userBean.setPhotoUrl(cursor.getString(16));
                userBean.setIs_check(false);
                bean.getUserList().add(userBean);

                deptList.add(bean);
            }
            else
            {
                UserDbBean userBean = new UserDbBean();
                userBean.setUserId(cursor.getString(5));
                userBean.setName(cursor.getString(6));
                userBean.setCompanyId(cursor.getString(7));
                userBean.setDeptNm(cursor.getString(8));
                userBean.setDeptId(cursor.getString(9));
                userBean.setBookmarkYn(cursor.getString(10));
                userBean.setOccpgrd(cursor.getString(11));
                userBean.setOccpgrdDesc(cursor.getString(12));
                userBean.setPhoneNo(cursor.getString(13));
                userBean.setMobileNo(cursor.getString(14));
                userBean.setEmail(cursor.getString(15));
                userBean.setPhotoUrl(cursor.getString(16));
                userBean.setIs_check(false);
                // deptList was cleared at the start, so a department's index in deptId is its
                // position in deptList, with no offset like the one queryTeamList needs.
                deptList.get(deptId.indexOf(cursor.getString(9))).getUserList().add(userBean);
            }
        }
        cursor.close();
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
}
