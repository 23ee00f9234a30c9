/*
 * Carries a chat message list response: int result code and message via ReturnApiBeanInterface, a
 * chat type, a message count and a list of MsgInfoBean entries.
 */
package aspn.mobile.dpmshellcom.api.bean;

import java.util.ArrayList;

public class MsgApiBean  implements ReturnApiBeanInterface{
	 // 필드
	private int retCd;
	private String retMsg;

	private String chatType;
	/**
	 * Set on its own and 0 by default; not tied to chatArray's size.
	 */
	private int chatCnt;
	private ArrayList<MsgInfoBean> chatArray;

	public MsgApiBean(){

	}

	//toString
	@Override
	public String toString() {
		// The list prints through MsgInfoBean.toString, which leaves out cntsType and messageId,
		// so those never appear here; an unset list prints null.
		return "MsgApiBean [retCd=" + retCd + ", retMsg=" + retMsg + ", chatType=" + chatType + ", chatCnt=" + chatCnt + ", chatArray=" + chatArray + "]";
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

	public String getChatType() {
		return chatType;
	}

	public void setChatType(String chatType) {
		this.chatType = chatType;
	}

	public int getChatCnt() {
		return chatCnt;
	}

	public void setChatCnt(int chatCnt) {
		this.chatCnt = chatCnt;
	}

	public ArrayList<MsgInfoBean> getChatArray() {
		return chatArray;
	}

	public void setChatArray(ArrayList<MsgInfoBean> chatArray) {
		this.chatArray = chatArray;
	}
}
