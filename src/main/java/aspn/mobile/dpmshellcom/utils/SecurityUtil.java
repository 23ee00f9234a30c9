/*
 * Hashes strings with MD5 for password handling, and getEncryptedPw simply delegates to
 * getMD5Hash. The class has only static methods and a private constructor.
 */
package aspn.mobile.dpmshellcom.utils;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil {
	private static final String TAG = "SecurityUtil";
	
    private SecurityUtil() {}

    public static String getEncryptedPw(String pw) {
        return getMD5Hash(pw);
    }

	/**
	 * MD5 알고리즘으로 문자열을 Hash값으로 바꾼다.
	 * @param str
	 * @return
	 */
	public static String getMD5Hash(String str) {
		MessageDigest m = null;
		String hash = null;
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(str.getBytes("UTF-8"));
			// Signum 1 keeps the number positive. Because BigInteger drops leading zeros, the loop
			// left-pads to 32 hex digits, so a 31-digit result gains one "0". The method returns
			// null if either exception occurs.
			hash = new BigInteger(1, m.digest()).toString(16);
			
			while(hash.length() < 32) hash = "0" + hash;
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "", e);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "", e);
		}
		
		return hash;
	}    
}
