/*
 * Holds the folder for user photos and builds every REST URL from the server prefix and the
 * session values kept in Globals. Each builder reads Globals when it is called, so URLs follow the
 * current login. Only values the user typed pass through encode.
 */
package aspn.mobile.dpmshellcom.property;

import android.os.Environment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 앱에서 사용하는 상수와 API 주소.
 *
 */
public class Const {

	// 사용자 사진을 저장하는 폴더
	public static String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/HelloCompany/";

	/**
	 * API 주소. 서버는 로그인 화면에서 입력한 apiPrefix 이다.
	 */
	public static class Url {

		/**
		 * apiPrefix is read on every call, so a prefix changed at login applies to the next URL.
		 */
		public static String baseUrl() {
			return Globals.getInstance().apiPrefix + "/rest/";
		}

		// 사용자가 입력한 값은 쿼리에 넣기 전에 인코딩한다.
		public static String encode(String value) {
			try {
				// UTF-8 is always available, so the exception branch is not reached in practice.
				// Spaces become "+" and "&" becomes "%26": "a b&c" gives "a+b%26c".
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}

		// 로그인 (인증서 발급)
		public static String getCert(String id, String pw) {
			Globals g = Globals.getInstance();
			// deviceId and appCode are appended unencoded.
			return baseUrl() + "cert?userId=" + encode(id) + "&password=" + encode(pw) + "&deviceId=" + g.deviceId + "&appCode=" + g.appCode;
		}

		// 로그아웃 (인증서 삭제)
		public static String deleteCert() {
			Globals g = Globals.getInstance();
			return baseUrl() + "cert/delete?userId=" + g.userId + "&userKey=" + g.userKey + "&deviceId=" + g.deviceId;
		}

		public static String changePassword(String oldPassword, String newPassword) {
			Globals g = Globals.getInstance();
			return baseUrl() + "user/" + g.userId + "/password?userKey=" + g.userKey + "&oldPassword=" + encode(oldPassword) + "&newPassword=" + encode(newPassword);
		}

		// 버전, 공지, 분실단말 확인
		public static String getInitConn() {
			Globals g = Globals.getInstance();
			return baseUrl() + "init?appCode=" + g.appCode + "&userId=" + g.userId + "&userKey=" + g.userKey + "&deviceId=" + g.deviceId;
		}

		public static String getProfile() {
			Globals g = Globals.getInstance();
			return baseUrl() + "user/" + g.userId + "/profile?userKey=" + g.userKey;
		}

		// 파라미터는 form 으로 보낸다.
		public static String setProfile() {
			// Only userId goes in the path; the other values travel in the request body.
			return baseUrl() + "user/" + Globals.getInstance().userId + "/profile";
		}

		public static String uploadProfilePhoto() {
			return baseUrl() + "user/" + Globals.getInstance().userId + "/photo";
		}

		// 채팅 사진
		public static String uploadPhoto() {
			return baseUrl() + "mesg/" + Globals.getInstance().userId + "/photo";
		}

		// 호출하는 곳에서 갱신일자를 붙인다.
		public static String getUser() {
			Globals g = Globals.getInstance();
			// search is sent empty, and updDt is left open at the end for the caller's date.
			return baseUrl() + "user?userId=" + g.userId + "&userKey=" + g.userKey + "&search=&updDt=";
		}

		// 호출하는 곳에서 갱신일자를 붙인다.
		public static String getDept() {
			Globals g = Globals.getInstance();
			// Same shape as getUser: the caller appends the update date.
			return baseUrl() + "dept?userId=" + g.userId + "&userKey=" + g.userKey + "&search=&updDt=";
		}

		public static String getGroup() {
			Globals g = Globals.getInstance();
			// userId appears both in the path and as a query value.
			return baseUrl() + "user/" + g.userId + "/group?userId=" + g.userId + "&userKey=" + g.userKey;
		}

		public static String getFAQ() {
			Globals g = Globals.getInstance();
			return baseUrl() + "faq?appNo=1&userId=" + g.userId + "&userKey=" + g.userKey;
		}

		// 자료실
		public static String referenceUrl() {
			Globals g = Globals.getInstance();
			return baseUrl() + "board/list?userId=" + g.userId + "&userKey=" + g.userKey;
		}
	}
}
