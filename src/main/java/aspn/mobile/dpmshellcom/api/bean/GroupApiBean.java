/*
 * Carries a user group list response: a String result code and message, a group count string and a
 * list of GroupDbBean rows. It has no toString and does not implement ReturnApiBeanInterface.
 */
package aspn.mobile.dpmshellcom.api.bean;

import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;

import java.util.ArrayList;

public class GroupApiBean {
	private String retCd;
	private String retMsg;

	private String userGrpCnt;
	/**
	 * Package access, so other classes in this package can read or replace the list without the
	 * setter.
	 */
	ArrayList<GroupDbBean> userGrpArray;

	public String getRetMsg() {
		return retMsg;
	}

	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}

	public String getUserGrpCnt() {
		return userGrpCnt;
	}

	public void setUserGrpCnt(String userGrpCnt) {
		this.userGrpCnt = userGrpCnt;
	}

	public String getRetCd() {
		return retCd;
	}

	public void setRetCd(String retCd) {
		this.retCd = retCd;
	}

	public ArrayList<GroupDbBean> getUserGrpArray() {
		return userGrpArray;
	}

	public void setUserGrpArray(ArrayList<GroupDbBean> userGrpArray) {
		this.userGrpArray = userGrpArray;
	}

}
