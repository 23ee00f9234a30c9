/*
 * Plain mutable holder for one roster entry, identified by messengerId and carrying a display name
 * and group. Item status, item type and presence type are all kept as Strings, so whatever fills
 * this bean turns them into text first, and readers compare text.
 */
package aspn.mobile.dpmshellcom.db.bean;

/**
 * XMPP 로스터(친구목록) 정보가 들어갈 곳.
 *
 */
public class RosterDbBean {

	private String messengerId;
	private String userName;
	private String groupName;
	private String itemStatus;
	private String itemType;
	private String presenceType;

	public String getMessengerId() {
		return messengerId;
	}
	public void setMessengerId(String messengerId) {
		this.messengerId = messengerId;
	}

	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getItemStatus() {
		return itemStatus;
	}
	public void setItemStatus(String itemStatus) {
		this.itemStatus = itemStatus;
	}

	public String getItemType() {
		return itemType;
	}
	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public String getPresenceType() {
		return presenceType;
	}
	public void setPresenceType(String presenceType) {
		this.presenceType = presenceType;
	}
}
