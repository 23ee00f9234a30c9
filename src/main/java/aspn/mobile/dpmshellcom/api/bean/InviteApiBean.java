/*
 * Carries an invitation response: int result code and message through ReturnApiBeanInterface, a
 * room id, an invite count and a list of InviteInfoBean entries.
 */
package aspn.mobile.dpmshellcom.api.bean;

import java.util.ArrayList;

public class InviteApiBean  implements ReturnApiBeanInterface{
	 // 필드
	private int retCd;
	private String retMsg;

	private String roomId;
	/**
	 * Set on its own and 0 by default; it is not derived from inviteArray.
	 */
	private int inviteCnt;

	private ArrayList<InviteInfoBean> inviteArray;
	/**
	 * Leaves every field at its default: 0 for the ints, null for the rest.
	 */
	public InviteApiBean(){

	}

	//toString
	@Override
	public String toString() {
		// The list is concatenated directly, so ArrayList's toString renders it as [a, b] using
		// each entry's toString, or null when unset.
		return "InviteApiBean [retCd=" + retCd + ", retMsg=" + retMsg + ", roomId=" + roomId + ", inviteCnt=" + inviteCnt + ", inviteArray=" + inviteArray + "]";
	}


	// getter and setter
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


	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public int getInviteCnt() {
		return inviteCnt;
	}

	public void setInviteCnt(int inviteCnt) {
		this.inviteCnt = inviteCnt;
	}

	public ArrayList<InviteInfoBean> getInviteArray() {
		return inviteArray;
	}

	public void setInviteArray(ArrayList<InviteInfoBean> inviteArray) {
		this.inviteArray = inviteArray;
	}
}
