/*
 * Stores values from the app's initial connection in the private "InitConn" SharedPreferences
 * file, kept apart from ConfigUtils' "config" file: app version, app URL, required-update flag,
 * notice number and notice URL. All values are strings, and each getter returns "" for a key never
 * written. Each setter commits synchronously, so a following getter on any instance sees the new
 * value.
 */
package aspn.mobile.dpmshellcom.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class InitConnUtils {
	
	private String APPVER = "appVer"; //AppVer
	private String APPURL = "appUrl"; //AppUrl
	private String UPDNCSSYN = "updNcssYn"; //업데이트 필수여부
	private String NOTICENO = "noticeNo"; //공지사항 번호
	private String NOTICEURL = "noticeUrl"; //공지사항 주소
	
	private SharedPreferences sp;

	public InitConnUtils(Context context) {
		sp = context.getSharedPreferences("InitConn", Context.MODE_PRIVATE);
	}
	
	
	/**
	 * 버전정보
	 * @return
	 */
	public String getAppVer() {
		return sp.getString(APPVER, "");
	}
	
	public void setAppVer(String appVer) {
		sp.edit().putString(APPVER, appVer).commit();
	}
	
	/**
	 * 앱 URL
	 * @return
	 */
	public String getAppUrl() {
		return sp.getString(APPURL, "");
	}
	
	public void setAppUrl(String appUrl) {
		sp.edit().putString(APPURL, appUrl).commit();
	}
	
	/**
	 * 업데이트필수
	 * @return
	 */
	public String getUpdNcssYn() {
		// The required-update flag is stored as text, so callers compare strings rather than
		// booleans, and an unset flag reads as "".
		return sp.getString(UPDNCSSYN, "");
	}
	
	public void setUpdNcssYn(String updNcssYn) {
		sp.edit().putString(UPDNCSSYN, updNcssYn).commit();
	}
	
	/**
	 * 공지사항번호
	 * @return
	 */
	public String getNoticeNo() {
		return sp.getString(NOTICENO, "");
	}
	
	public void setNoticeNo(String noticeNo) {
		sp.edit().putString(NOTICENO, noticeNo).commit();
	}
	
	
	/**
	 * 공지사항 주소
	 * @return
	 */
	public String getNoticeUrl() {
		return sp.getString(NOTICEURL, "");
	}
	
	public void setNoticeUrl(String noticeUrl) {
		sp.edit().putString(NOTICEURL, noticeUrl).commit();
	}
	
}
