/*
 * Holds one chat message as Strings: body, sender id, chat time, content type and message id, each
 * stored exactly as given with no parsing of the time or type.
 */
package aspn.mobile.dpmshellcom.api.bean;

public class MsgInfoBean {


	// 필드
	private String body;
	private String fromUserId;
	private String chatTime;
	private String cntsType ;
	private String messageId;

	public MsgInfoBean(){

	}

	// toString
	@Override
	public String toString() {
		// Prints only body, fromUserId and chatTime; cntsType and messageId are left out, which
		// also shapes MsgApiBean's printed output.
		return "MsgInfoBean [body=" + body + ", fromUserId=" + fromUserId + ", chatTime=" + chatTime + "]";
	}
	// getters & setters
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public String getFromUserId() {
		return fromUserId;
	}
	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}
	public String getChatTime() {
		return chatTime;
	}
	public void setChatTime(String chatTime) {
		this.chatTime = chatTime;
	}

	public String getCntsType() {
		return cntsType;
	}

	public void setCntsType(String cntsType) {
		this.cntsType = cntsType;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
}
