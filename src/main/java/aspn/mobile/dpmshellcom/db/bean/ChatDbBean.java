/*
 * Mutable holder for one chat message, filled and read by ChatController and RoomController.
 * roomId ties the message to its room and userId to its sender.
 */
package aspn.mobile.dpmshellcom.db.bean;

/**
 * 채팅 메시지 정보가 들어갈 곳.
 *
 */
public class ChatDbBean {

	private String chatId;
	private String packetId;
	private String roomId;
	private String userId;
	private String msg;
	private String thumbnailUri;
	private String fullImageUri;
	/**
	 * Stays 0 until setReadCount is called.
	 */
	private int readCount;
	/**
	 * A boxed Long, so it is null until setMsgDate runs; the setter takes a primitive long, so
	 * once set it cannot be cleared through it. ChatController compares it with the room's last
	 * update and RoomController formats it, and both unbox it.
	 */
	private Long msgDate;

	public String getChatId() {
		return chatId;
	}
	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public String getPacketId() {
		return packetId;
	}
	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public String getRoomId() {
		return roomId;
	}
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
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

	public int getReadCount() {
		return readCount;
	}
	public void setReadCount(int readCount) {
		this.readCount = readCount;
	}

	public Long getMsgDate() {
		return msgDate;
	}
	public void setMsgDate(long msgDate) {
		this.msgDate = msgDate;
	}
}
