/*
 * Carries one department as received from the API: its id, name, parent id, display order and
 * timestamps, plus two fields kept only in memory. InsertDB writes deptId, deptNm, upperDeptId,
 * deptOrd and updDt. regDt, the check flag and the attached user list are not part of that write.
 */
package aspn.mobile.dpmshellcom.db.bean;

import java.util.ArrayList;

/**
 * 부서정보 api응답 bean
 *
 */
public class DeptDbBean {
	
	private String deptId;
	private String deptNm;
	private String upperDeptId;
	private String deptOrd;
	
	private String updDt;
	private String regDt;
	
	/**
	 * Boxed Boolean that starts at false, so getIs_check returns false instead of null until a
	 * caller sets another value, null included.
	 */
	private Boolean is_check = false;
	
	//DB에 넣은 값이 아니다.
	private ArrayList<UserDbBean> userList;
	
	public String getDeptId() {
		return deptId;
	}
	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}
	public String getDeptNm() {
		return deptNm;
	}
	public void setDeptNm(String deptNm) {
		this.deptNm = deptNm;
	}
	public String getUpperDeptId() {
		return upperDeptId;
	}
	public void setUpperDeptId(String upperDeptId) {
		this.upperDeptId = upperDeptId;
	}
	public String getDeptOrd() {
		return deptOrd;
	}
	public void setDeptOrd(String deptOrd) {
		this.deptOrd = deptOrd;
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
	
	/**
	 * Returns null until setUserList is called. The setter keeps the caller's list by reference.
	 */
	public ArrayList<UserDbBean> getUserList() {
		return userList;
	}
	public void setUserList(ArrayList<UserDbBean> userList) {
		this.userList = userList;
	}
	public Boolean getIs_check() {
		return is_check;
	}
	public void setIs_check(Boolean is_check) {
		this.is_check = is_check;
	}
	

}
