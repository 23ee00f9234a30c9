/*
 * Volley request that decodes the response body as text and maps it with Gson onto the class given
 * at construction. The resulting bean goes to the listener. Decoding failures go to the error
 * listener as ParseError.
 */
package aspn.mobile.dpmshellcom.api.request;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 서버의 JSON 응답을 Gson 으로 bean 에 담아 돌려주는 Volley 요청.
 * 응답은 UTF-8 로 읽는다 (한글).
 */
public class GsonRequest<T> extends Request<T> {
	private final Gson gson = new Gson();
	private final Class<T> clazz;
	private final Map<String, String> headers;
	private final Response.Listener<T> listener;

	public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this.clazz = clazz;
		this.headers = headers;
		this.listener = listener;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A null headers map falls back to Volley's default headers.
		return headers != null ? headers : super.getHeaders();
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// The body is always read as UTF-8, whatever charset the response headers name.
			String json = new String(response.data, "UTF-8");
			// An empty body makes Gson return null, which is delivered to the listener as a
			// successful null response. The response's cache headers decide how Volley caches it.
			return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonParseException e) {
			// Both failures become ParseError, so only the error listener sees them.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}
}
