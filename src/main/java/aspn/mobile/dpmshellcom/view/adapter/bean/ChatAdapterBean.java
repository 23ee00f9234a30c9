/*
 * Carries one row of the chat list for the adapter. It holds the sender, the message text and
 * time, profile, thumbnail and full image addresses, the packet identifier, a read count and a
 * ChatType for the bubble kind. Each field is private and is read and written through plain
 * getters and setters with no checks.
 */
package aspn.mobile.dpmshellcom.view.adapter.bean;

import java.io.Serializable;

/**
 * 채팅화면 리스트 한 줄의 정보.
 *
 */
public class ChatAdapterBean implements Serializable {

	/**
	 * Implementing Serializable lets whole rows be stored or passed as a Serializable extra. The
	 * fixed version keeps those forms readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Strings start null and readCount starts at 0 until a setter runs.
	 */
	private String chatId;
	private String profileUri;
	private String thumbnailUri;
	private String fullImageUri;
	private String packetId;
	private String userName;
	private String msg;
	private String msgTime;
	private String dayChange;
	private int readCount;
	/**
	 * Null until setChatType is called, so a switch on it throws NullPointerException before then.
	 */
	private ChatType chatType;

	// 말풍선 종류
	public enum ChatType {
		SPEECH_ME, SPEECH_USER, USER_INCOME, DAY_CHANGE
	}

	public String getChatId() {
		return chatId;
	}
	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getProfileUri() {
		return profileUri;
	}
	public void setProfileUri(String profileUri) {
		this.profileUri = profileUri;
	}

	public String getThumbnailUri() {
		return thumbnailUri;
	}
	public void setThumbnailUri(String thumbnailUri) {
		this.thumbnailUri = thumbnailUri;
	}

	public String getFullImageUri() {
		return fullImageUri;
	}
	public void setFullImageUri(String fullImageUri) {
		this.fullImageUri = fullImageUri;
	}

	public String getPacketId() {
		return packetId;
	}
	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsgTime() {
		return msgTime;
	}
	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}

	public String getDayChange() {
		return dayChange;
	}

	public int getReadCount() {
		return readCount;
	}
	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public ChatType getChatType() {
		return chatType;
	}
	public void setChatType(ChatType chatType) {
		this.chatType = chatType;
	}
}
