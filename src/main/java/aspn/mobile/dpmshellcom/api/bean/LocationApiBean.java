/*
 * Carries only an int result code and message, implementing ReturnApiBeanInterface, for responses
 * with no payload beyond that result.
 */
package aspn.mobile.dpmshellcom.api.bean;

public class LocationApiBean implements ReturnApiBeanInterface{


	// 생성자
	public LocationApiBean(){}


	private int retCd;
	private String retMsg;


	// toString
	@Override
	public String toString() {
		return "LocationApiBean [retCd=" + retCd + ", retMsg=" + retMsg + "]";
	}


	// getter & setter
	@Override
	public int getRetCd() {
		return retCd;
	}

	@Override
	public String getRetMsg() {
		return retMsg;
	}

	@Override
	public void setRetCd(int retCd) {
		this.retCd = retCd;
	}

	@Override
	public void setRetMsg(String retMsg) {
		this.retMsg = retMsg;
	}

}
