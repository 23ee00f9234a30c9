/*
 * Loads stored login and user records into the shared Globals singleton, which other code reads
 * for credentials and profile data. applyLoginInfo copies the certificate record and builds the
 * API prefix, and wasLogin calls it before checking the refreshed globals. applyUserInfo looks the
 * user up by g.userId, so it depends on that id having been set first, normally by applyLoginInfo.
 */
package aspn.mobile.dpmshellcom.utils;

import android.content.Context;
import android.util.Log;

import aspn.mobile.android.util.AndroidUtil;
import aspn.mobile.dpmshellcom.db.bean.CertDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.CertDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Globals;

import java.net.MalformedURLException;
import java.net.URL;

public class HellcomUtil {
    private static final String TAG = "HellcomUtil";
   
    public static boolean wasLogin(Context ctx) {
        applyLoginInfo(ctx);
        Globals g = Globals.getInstance();
        // When no certificate record exists, applyLoginInfo changes nothing, so this result
        // reflects whatever userKey and userId the globals already held.
        return (g.userKey != null && g.userKey.length() > 0 && g.userId != null && g.userId.length() > 0);
    }
    
    public static void applyLoginInfo(Context ctx) {
        Globals g = Globals.getInstance();
        CertDb db = new CertDb(ctx);
        CertDbBean bean = db.get();
  		Log.i(TAG, " " + (bean != null ? bean.getUserId() : null));
        if (bean != null) {
            g.userId = bean.getUserId();
            g.userKey = bean.getUserKey();
            g.pwMd5 = bean.getPwMd5();
            // apiPrefix ends up null when the stored server and port do not parse as a URL with a
            // protocol.
            g.apiPrefix = HellcomUtil.getApiPrefix(bean.getApiServer(), bean.getApiPort());
            g.xmppDomain = bean.getXmppDomain();
            g.xmppPort = bean.getXmppPort();
            // appCode is always set to 1, whatever the stored record holds.
            g.appCode = 1;
            g.deviceId = AndroidUtil.getDeviceId(ctx);
    		Log.i(TAG, " " + g.userId);
    		Log.i(TAG, " " + bean.getUserId());
        }
    }
    
    public static void applyUserInfo(Context ctx) {
        Globals g = Globals.getInstance();
        
        UserDb db = new UserDb(ctx);
        UserDbBean bean = db.get(g.userId);
        if (bean != null) {
            g.name = bean.getName();
            g.duty = bean.getDutyDesc();
            g.occpgrd = bean.getOccpgrdDesc();
            g.deptNm = bean.getDeptNm();
            g.email = bean.getEmail();
            g.photoUrl = bean.getPhotoUrl();
            g.messengerId = bean.getMessengerId();
        }
    }
    
    private static String getApiPrefix(final String serverName, final String portStr) {
        Log.i(TAG, "getApiPrefix");
        // host & port to uri
        String apiPrefix = new StringBuilder(String.valueOf(serverName))
        .append((portStr != null && portStr.length() > 0) ? ":" + portStr : "").toString();
        
        Log.d(TAG, "before check: " + apiPrefix);
        // uri check
        try {
            URL apiUrl = new URL(apiPrefix);
            Log.d(TAG, "getAuthority: " + apiUrl.getAuthority());
            Log.d(TAG, "getDefaultPort: " + apiUrl.getDefaultPort());
            Log.d(TAG, "getFile: " + apiUrl.getFile());
            Log.d(TAG, "getFile: " + apiUrl.getHost());
            Log.d(TAG, "getPath: " + apiUrl.getPath());
            Log.d(TAG, "getPort: " + apiUrl.getPort());
            Log.d(TAG, "getProtocol: " + apiUrl.getProtocol());
            Log.d(TAG, "getQuery: " + apiUrl.getQuery());
            Log.d(TAG, "getRef: " + apiUrl.getRef());
            Log.d(TAG, "getUserInfo: " + apiUrl.getUserInfo());
            if (apiUrl.getProtocol().length() == 0) {
                apiPrefix = null;
            } else {
                apiPrefix = apiUrl.toString();
                Log.d(TAG, "after check: " + apiPrefix);
            }
        } catch (MalformedURLException e) {
            Log.w(TAG, "API URI 파싱 실패", e);
            apiPrefix = null;
        }
        
        return apiPrefix;
    }
}
