/*
 * Carries a department list response: a String result code and message, a count kept as a String,
 * and a list of DeptDbBean rows. Because retCd is a String, it cannot implement the int-based
 * ReturnApiBeanInterface.
 */
package aspn.mobile.dpmshellcom.api.bean;

import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;

import java.util.ArrayList;

public class DeptApiBean {
// 필드
	private String retCd;
	private String retMsg;

	/**
	 * Set on its own; nothing here keeps it equal to deptArray's size.
	 */
	private String deptCnt;
	private ArrayList<DeptDbBean> deptArray;
	
	public String getDeptCnt() {
		return deptCnt;
	}
	public void setDeptCnt(String deptCnt) {
		this.deptCnt = deptCnt;
	}
	public String getRetMsg() {
		return retMsg;
	}
	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}
	public ArrayList<DeptDbBean> getDeptArray() {
		return deptArray;
	}
	/**
	 * Stores the caller's list reference, so later changes to that list show through this bean.
	 */
	public void setDeptArray(ArrayList<DeptDbBean> deptArray) {
		this.deptArray = deptArray;
	}
	public String getRetCd() {
		return retCd;
	}
	public void setRetCd(String retCd) {
		this.retCd = retCd;
	}
	

}
