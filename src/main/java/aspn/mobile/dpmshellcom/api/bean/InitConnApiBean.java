/*
 * Holds an initial connection response with all fields as Strings: app URL and version, notice
 * number and URL, an update-needed flag, and result code and message. It is a plain bean with no
 * toString, and its String retCd keeps it outside ReturnApiBeanInterface.
 */
package aspn.mobile.dpmshellcom.api.bean;

public class InitConnApiBean {
	private String appUrl;
	private String appVer;
	private String noticeNo;
	private String retMsg;
	private String noticeUrl;
	private String retCd;
	/**
	 * Stored as given; the bean does not restrict it to any set of values.
	 */
	private String updNessYn ;

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public String getNoticeNo() {
		return noticeNo;
	}

	public void setNoticeNo(String noticeNo) {
		this.noticeNo = noticeNo;
	}

	public String getAppVer() {
		return appVer;
	}

	public void setAppVer(String appVer) {
		this.appVer = appVer;
	}

	public String getRetMsg() {
		return retMsg;
	}

	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}

	public String getNoticeUrl() {
		return noticeUrl;
	}

	public void setNoticeUrl(String noticeUrl) {
		this.noticeUrl = noticeUrl;
	}

	public String getRetCd() {
		return retCd;
	}

	public void setRetCd(String retCd) {
		this.retCd = retCd;
	}

	public String getUpdNessYn() {
		return updNessYn;
	}

	public void setUpdNessYn(String updNessYn) {
		this.updNessYn = updNessYn;
	}

}
