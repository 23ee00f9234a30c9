/*
 * Gson fills the participant's userId; toString prints just that id.
 */
package aspn.mobile.dpmshellcom.api.bean;

/**
 * 채팅방 참여자 한 명 (InviteApiBean.inviteArray)
 *
 */
public class InviteInfoBean {

	// 참여자의 messengerId
	private String userId;

	@Override
	public String toString() {
		return "InviteInfoBean [userId=" + userId + "]";
	}

	public String getUserId() {
		return userId;
	}
}
