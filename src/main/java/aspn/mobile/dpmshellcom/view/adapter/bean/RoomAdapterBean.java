/*
 * Plain data holder for one row of the chat room list: the room identifier, a name and photo
 * address to show, the last message with its time, and two counters. Unlike ChatAdapterBean it is
 * not Serializable, so it cannot travel in an Intent or Bundle as a Serializable extra.
 */
package aspn.mobile.dpmshellcom.view.adapter.bean;

/**
 * 채팅방 리스트 한 줄의 정보.
 *
 */
public class RoomAdapterBean {

	private String roomId;
	private String userName;
	private String photoUrl;
	private String lastMsg;
	private String lastTime;
	/**
	 * Both counters stay 0 until their setters are called.
	 */
	private int unReadCount;
	private int userCount;

	public String getRoomId() {
		return roomId;
	}
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}
	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getLastMsg() {
		return lastMsg;
	}
	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}

	public String getLastTime() {
		return lastTime;
	}
	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public int getUnReadCount() {
		return unReadCount;
	}
	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public int getUserCount() {
		return userCount;
	}
	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}
}
