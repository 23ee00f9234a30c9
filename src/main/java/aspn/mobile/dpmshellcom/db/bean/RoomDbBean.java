/*
 * Holds one chat room's state: the multi-user room id, the owner's user id used when inviting, a
 * last-update value used to order the room list, and a count of unread messages.
 */
package aspn.mobile.dpmshellcom.db.bean;

/**
 * 채팅방 정보가 들어갈 곳.
 *
 */
public class RoomDbBean {
	
	//멀티유저채팅에서 사용할 roomid
	private String roomId;
	
	//multi_user chatting에서 초대평션에서 사용할 변수.
	private String ownerUserId;
	
	//room리스트에서 순서를 나열할 변수.
	private long lastUpdate;
	
	/**
	 * unReadCount defaults to 0 and has no bounds here. setUnReadCount stores any int, negative
	 * values included.
	 */
	private int unReadCount;

	
	@Override
	public String toString() {
		return "RoomDbBean [roomId=" + roomId + ", ownerUserId=" + ownerUserId
				+ ", lastUpdate=" + lastUpdate + ", unReadCount=" + unReadCount
				+ "]";
	}


	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}


	public String getOwnerUserId() {
		return ownerUserId;
	}

	public void setOwnerUserId(String ownerUserId) {
		this.ownerUserId = ownerUserId;
	}


	public long getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * lastUpdate is a long, so ordering rooms by it is numeric and not textual.
	 */
	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}


	public int getUnReadCount() {
		return unReadCount;
	}


	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}	
}
