/*
 * Holds one user's certificate record: the login id, a stored password hash, employment status, a
 * user key, the last connection time, an XMPP domain and port, an API server and port, and a group
 * chat service value. It is a plain Serializable holder with paired getters and setters, and its
 * only logic is toString.
 */
package aspn.mobile.dpmshellcom.db.bean;

import java.io.Serializable;

/**
 * 인증서 정보를 갖고 있는 클랙스
 * 
 * 
 */
public class CertDbBean implements Serializable{
	
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable as long as the field
	 * set stays compatible.
	 */
	private static final long serialVersionUID = 8347391788291598088L;
	
	private String userId;
	private String pwMd5;
	private String empSts;
	private String userKey;
	private String lastConnDt;
	private String xmppDomain;
	/**
	 * xmppPort is an int while apiPort is a String, so the two ports are set and read with
	 * different types.
	 */
	private int xmppPort;
	private String apiServer;
	private String apiPort;
	private String groupChatService;
	
	@Override
	public String toString() {
		// pwMd5 is left out of the printed text, so logging this bean does not show the password
		// hash field.
		return "CertDbBean [userId=" + userId + ", empSts=" + empSts
				+ ", userKey=" + userKey + ", lastConnDt=" + lastConnDt
				+ ", xmppDomain=" + xmppDomain + ", xmppPort=" + xmppPort
				+ ", apiServer=" + apiServer + ", apiPort=" + apiPort
				+ ", groupChatService=" + groupChatService + "]";
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getPwMd5() {
		return pwMd5;
	}
	public void setPwMd5(String pwMd5) {
		this.pwMd5 = pwMd5;
	}
	public String getEmpSts() {
		return empSts;
	}
	public void setEmpSts(String empSts) {
		this.empSts = empSts;
	}
	public String getUserKey() {
		return userKey;
	}
	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
	public String getLastConnDt() {
		return lastConnDt;
	}
	public void setLastConnDt(String lastConnDt) {
		this.lastConnDt = lastConnDt;
	}
	public String getXmppDomain() {
		return xmppDomain;
	}
	public void setXmppDomain(String xmppDomain) {
		this.xmppDomain = xmppDomain;
	}
	public int getXmppPort() {
		return xmppPort;
	}
	public void setXmppPort(int xmppPort) {
		this.xmppPort = xmppPort;
	}
	public String getApiServer() {
		return apiServer;
	}
	public void setApiServer(String apiServer) {
		this.apiServer = apiServer;
	}
	public String getApiPort() {
		return apiPort;
	}
	public void setApiPort(String apiPort) {
		this.apiPort = apiPort;
	}
	public String getGroupChatService() {
		return groupChatService;
	}
	public void setGroupChatService(String groupChatService) {
		this.groupChatService = groupChatService;
	}
	
	
	
	
}
