/*
 * Sends PUT, POST and DELETE requests whose parameters ride in the URL and returns the body as a
 * UTF-8 string, or downloads and decodes an image. Every call opens its connection through open()
 * and disconnects it in finally, whatever the outcome.
 */
package aspn.mobile.dpmshellcom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import aspn.mobile.dpmshellcom.file.IOUtils;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * 동기식 HTTP 요청. UI 스레드가 아닌 곳에서 호출한다.
 * 실패하면 본문 대신 "" (이미지는 null)을 돌려준다.
 */
public class HttpUtils {
	private static final String TAG = "HttpUtils";

	public String putRequest(String url) {
		return request("PUT", url);
	}

	public String postRequest(String url) {
		return request("POST", url);
	}

	public String deleteRequest(String url) {
		return request("DELETE", url);
	}

	public Bitmap getBitmap(Context ctx, String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			return BitmapFactory.decodeStream(conn.getInputStream());
		} catch (Exception e) {
			Log.w(TAG, "getBitmap", e);
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private String request(String method, String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setRequestMethod(method);
			// 파라메터는 모두 URL에 있으므로 본문은 비어 있다.
			if (!"DELETE".equals(method)) {
				conn.setDoOutput(true);
				// Opening the output stream and closing it at once sends an empty body for PUT and
				// POST.
				conn.getOutputStream().close();
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOUtils.copy(conn.getInputStream(), out);
			return out.toString("UTF-8");
		} catch (Exception e) {
			// userKey가 로그에 남지 않도록 URL은 남기지 않는다.
			Log.w(TAG, method, e);
			return "";
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	// 경로는 URL에 쓸 수 없는 문자만 인코딩한다. 쿼리의 값은 호출하는 쪽에서 인코딩해 오므로
	// (Const.Url.encode) 그대로 쓴다: 다시 인코딩하면 %가 %25가 된다.
	private HttpURLConnection open(String url) throws Exception {
		URL u = new URL(url);
		// The multi-argument URI constructor percent-encodes characters the path may not hold, so
		// a space becomes %20. The query is left out here and appended unchanged on the next line.
		URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), null, null);
		return (HttpURLConnection) new URL(uri.toASCIIString() + (u.getQuery() == null ? "" : "?" + u.getQuery())).openConnection();
	}
}
