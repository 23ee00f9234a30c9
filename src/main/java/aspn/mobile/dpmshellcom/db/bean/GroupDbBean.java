/*
 * Describes one small group from the API: its number, name, owning user id, order and timestamps,
 * which InsertDB upserts keyed on userGrpNo. It also carries in-memory state that InsertDB never
 * writes: a member list and two per-instance boolean flags, back_flag and is_check. Both flags
 * start as false.
 */
package aspn.mobile.dpmshellcom.db.bean;

import java.util.ArrayList;

/**
 * 소그룹정보 api응답 bean
 *
 */
public class GroupDbBean{

	//소그룹 변수 
	private String userGrpNo;
	private String userGrpNm;
	/**
	 * userId is stored as a column of the group row. Since the upsert keys only on userGrpNo, each
	 * stored group keeps a single userId.
	 */
	private String userId;
	private String userGrpOrd;
	private String updDt;
	private String regDt;
	
	//group userlist가 담길 곳.
	private ArrayList<UserDbBean> userList;
	
	//사람마다 가질 back_flag.
	private boolean back_flag;

	//사람마다 가질 is_check.
	private boolean is_check;
	
	/**
	 * Returns null until setUserList has been called. The list is held by reference.
	 */
	public ArrayList<UserDbBean> getUserList() {
		return userList;
	}

	public void setUserList(ArrayList<UserDbBean> userList) {
		this.userList = userList;
	}

	public String getUserGrpNo() {
		return userGrpNo;
	}

	public void setUserGrpNo(String userGrpNo) {
		this.userGrpNo = userGrpNo;
	}

	public String getUserGrpNm() {
		return userGrpNm;
	}

	public void setUserGrpNm(String userGrpNm) {
		this.userGrpNm = userGrpNm;
	}

	public String getUpdDt() {
		return updDt;
	}

	public void setUpdDt(String updDt) {
		this.updDt = updDt;
	}

	public String getRegDt() {
		return regDt;
	}

	public void setRegDt(String regDt) {
		this.regDt = regDt;
	}
	
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}	
	
	public String getUserGrpOrd() {
		return userGrpOrd;
	}

	public void setUserGrpOrd(String userGrpOrd) {
		this.userGrpOrd = userGrpOrd;
	}
	
	/**
	 * These flags are primitive booleans, unlike the boxed is_check in DeptDbBean, so they can
	 * never be null.
	 */
	public boolean getBack_flag() {	
		return back_flag;
	}	
	
	public void setBack_flag(boolean back_flag) {
		this.back_flag = back_flag;
	}

	public boolean getIs_check() {		
		return is_check;
	}

	public void setIs_check(boolean is_check) {
		this.is_check = is_check;
	}
}
