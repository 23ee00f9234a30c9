/*
 * Carries only an int result code and message, without implementing ReturnApiBeanInterface.
 */
package aspn.mobile.dpmshellcom.api.bean;

public class RetApiBean {

	// 필드
	private int retCd;
	private String retMsg;


	// toString
	@Override
	public String toString() {
		// Labelled RetBean rather than the class name, so searching logs for RetApiBean will miss
		// it.
		return "RetBean [retCd=" + retCd + ", retMsg=" + retMsg + "]";
	}



// getter & setter
	public int getRetCd() {
		return retCd;
	}
	public String getRetMsg() {
		return retMsg;
	}

	public void setRetCd(int retCd) {
		this.retCd = retCd;
	}
	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}

}
