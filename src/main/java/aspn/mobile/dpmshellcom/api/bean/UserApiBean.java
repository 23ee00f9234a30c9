/*
 * Carries a user list response: int result code and message via ReturnApiBeanInterface, an int
 * user count and a list of UserDbBean rows. It has no toString, so printing it shows only Object's
 * default form.
 */
package aspn.mobile.dpmshellcom.api.bean;

import aspn.mobile.dpmshellcom.db.bean.UserDbBean;

import java.util.ArrayList;

public class UserApiBean implements ReturnApiBeanInterface{

	public UserApiBean(){
		
	}
	
	private int retCd;
	private String retMsg;

	/**
	 * Starts at 0 and is set independently of userArray's size.
	 */
	private int userCnt;
	private ArrayList<UserDbBean> userArray ;

	// getter & setter
	@Override
	public int getRetCd() {
		return retCd;
	}

	@Override
	public String getRetMsg() {
		return retMsg;
	}

	@Override
	public void setRetCd(int retCd) {
		this.retCd = retCd;
	}

	@Override
	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}

	public int getUserCnt() {
		return userCnt;
	}

	public void setUserCnt(int userCnt) {
		this.userCnt = userCnt;
	}

	public ArrayList<UserDbBean> getUserArray() {
		return userArray;
	}

	public void setUserArray(ArrayList<UserDbBean> userArray) {
		this.userArray = userArray;
	}
}
