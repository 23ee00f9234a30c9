/*
 * Keeps login and app settings as key-value pairs in the private "config" SharedPreferences file.
 * Each typed getter and setter pair reads or writes one fixed key, while the generic
 * getBoolean/getString pairs take the key from the caller. Setters write through commit, so the
 * value is on disk when the call returns. Getters fall back to "", 0 or false when a key was never
 * written.
 */
package aspn.mobile.dpmshellcom.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigUtils {
	// 업데이트 정보
	private String UPDATE = "upDate";
	private String USERID = "userId";
	private String PWD = "passWord";
	private String PWDFLAG = "pwdFlag";
	private String GUIDE = "guide";
	private String LOCATION = "location";
	private String XMPP_DOMAIN = "xmppDomain";
	private String XMPP_PORT = "xmppPort";

	private SharedPreferences sp;

	public ConfigUtils(Context context) {
		// Every instance opened with the same file name shares one preferences store, so a value
		// set through one ConfigUtils is seen by any other.
		sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	// xmpp Domain
	public String getXmppDomain() {
		return sp.getString(XMPP_DOMAIN, "");
	}

	public void setXmppDomain(String xmppDomain) {
		sp.edit().putString(XMPP_DOMAIN, xmppDomain).commit();
	}

	// xmpp port
	public int getXmppPort() {
		return sp.getInt(XMPP_PORT, 0);
	}

	public void setXmppPort(int xmppPort) {
		sp.edit().putInt(XMPP_PORT, xmppPort).commit();
	}

	// 업데이트 정보
	public String getUpDate() {
		return sp.getString(UPDATE, "");
	}

	public void setUpDate(String upDate) {
		sp.edit().putString(UPDATE, upDate).commit();
	}

	// 사용자ID
	public String getUserId() {
		return sp.getString(USERID, "");
	}

	public void setUserId(String userId) {
		sp.edit().putString(USERID, userId).commit();
	}

	// 패스워드
	public String getPwd() {
		return sp.getString(PWD, "");
	}

	public void setPwd(String pwd) {
		sp.edit().putString(PWD, pwd).commit();
	}

	// 패스워드 설정 플래그
	public boolean getPwdFlag() {
		return sp.getBoolean(PWDFLAG, false);
	}

	public void setPwdFlag(boolean pwdFlag) {
		sp.edit().putBoolean(PWDFLAG, pwdFlag).commit();
	}

	// 가이드 설정 플래그
	public boolean getGuide() {
		return sp.getBoolean(GUIDE, false);
	}

	public void setGuide(boolean guide) {
		sp.edit().putBoolean(GUIDE, guide).commit();
	}
	
	//일반
	public boolean getBoolean(String name) {
		return sp.getBoolean(name, false);
	}

	public void setBoolean(String name, boolean value) {
		sp.edit().putBoolean(name, value).commit();
	}
	
	//String
	public String getString(String name) {
		return sp.getString(name, "");
	}
	
	public void setString(String name, String value) {
		sp.edit().putString(name, value).commit();
	}
	
	// 위치서비스 설정 플래그
	public void setLocationService(boolean location){
		sp.edit().putBoolean(LOCATION, location).commit();
	}
	
	public boolean getLocationService(){
		return sp.getBoolean(LOCATION, false);
	}
}
