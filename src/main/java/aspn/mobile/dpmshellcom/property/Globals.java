/*
 * Keeps the signed-in user's session values and profile in one process-wide object whose public
 * fields any code reads and writes directly. clear() nulls every string and zeros both ints, so a
 * later login starts from an empty state.
 */
package aspn.mobile.dpmshellcom.property;

/**
 * 앱 전역에서 사용하는 로그인/사용자 정보.
 *
 */
public class Globals {

	private static Globals instance;

	// 로그인 정보
	public String userId;
	public String userKey;
	public String pwMd5;
	public String apiPrefix;
	public String xmppDomain;
	public int xmppPort;
	public String deviceId;
	public int appCode;

	// 사용자 정보
	public String messengerId;
	public String photoUrl;
	public String name;
	public String duty;
	public String occpgrd;
	public String deptNm;
	public String email;

	private Globals() {
	}

	/**
	 * Synchronized so that two threads asking for the object at the same moment cannot create two
	 * instances.
	 */
	public static synchronized Globals getInstance() {
		if (instance == null) {
			instance = new Globals();
		}
		return instance;
	}

	/**
	 * 로그아웃시 모든 정보를 지운다.
	 */
	public void clear() {
		userId = userKey = pwMd5 = apiPrefix = xmppDomain = deviceId = null;
		messengerId = photoUrl = name = duty = occpgrd = deptNm = email = null;
		xmppPort = appCode = 0;
	}
}
