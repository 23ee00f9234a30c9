/*
 * Declares the result code and message accessors, letting callers use any implementing bean alike.
 */
package aspn.mobile.dpmshellcom.api.bean;

public interface ReturnApiBeanInterface {
	public int getRetCd();
	public String getRetMsg();

	public void setRetCd(int retCd);
	public void setRetMsg(String retMsg);
}
