/*
 * Holds a response's int result code and message together with employee status, user key, last
 * connection date, and messenger domain, port and group chat service. It is a plain mutable bean:
 * each setter stores its argument unchecked, and toString prints all eight fields in declaration
 * order. It has the same retCd/retMsg accessors as ReturnApiBeanInterface but does not declare
 * that interface, so it cannot be passed where the interface type is required.
 */
package aspn.mobile.dpmshellcom.api.bean;

public class CertApiBean {

	// 필드
	private int retCd;
	private String retMsg;

	private String empSts;		// 임직원 여부
	private String userKey;		// 사용자 Key
	private String lastConnDt;	// 최종 접속 일자
	private String messengerDomain;
	/**
	 * Also a primitive, so an unset port reads 0, not null.
	 */
	private int messengerPort;
	private String groupChatService;

	// toString
	@Override
	public String toString() {
		// String fields that were never set print as "null".
		return "CertApiBean [retCd=" + retCd + ", retMsg=" + retMsg + ", empSts=" + empSts
				+ ", userKey=" + userKey + ", lastConnDt=" + lastConnDt
				+ ", messengerDomain=" + messengerDomain + ", messengerPort=" + messengerPort
				+ ", groupChatService=" + groupChatService + "]";
	}

	// getter & setter
	public int getRetCd() {
		return retCd;
	}
	public void setRetCd(int retCd) {
		this.retCd = retCd;
	}
	public String getRetMsg() {
		return retMsg;
	}
	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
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
	public String getMessengerDomain() {
		return messengerDomain;
	}
	public void setMessengerDomain(String messengerDomain) {
		this.messengerDomain = messengerDomain;
	}
	public int getMessengerPort() {
		return messengerPort;
	}
	public void setMessengerPort(int messengerPort) {
		this.messengerPort = messengerPort;
	}
	public String getGroupChatService() {
		return groupChatService;
	}
	public void setGroupChatService(String groupChatService) {
		this.groupChatService = groupChatService;
	}
}
