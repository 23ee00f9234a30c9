/*
 * Mutable holder for one participant of a chat room; RoomController.getRoomUserList returns lists
 * of these. roomId ties the participant to the room, and the display name and photo are carried
 * alongside the ids.
 */
package aspn.mobile.dpmshellcom.db.bean;

/**
 * 채팅방 참여자 정보가 들어갈 곳.
 *
 */
public class RoomUserDbBean {

	private String roomId;
	private String roomUserId;
	private String userId;
	private String userName;
	private String photoUri;

	public String getRoomId() {
		return roomId;
	}
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getRoomUserId() {
		return roomUserId;
	}
	public void setRoomUserId(String roomUserId) {
		this.roomUserId = roomUserId;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhotoUri() {
		return photoUri;
	}
	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}
}
