/*
 * Calls GsonRequest's parsing of Volley network responses directly, without a queue. A UTF-8 JSON
 * body with no charset header must become a RetApiBean, and a non-JSON body must give an error
 * response whose error reaches the error listener as a ParseError.
 */
package aspn.mobile.dpmshellcom.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aspn.mobile.dpmshellcom.api.bean.RetApiBean;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GsonRequestTest {
	/**
	 * Set by the error listener so the test can inspect what deliverError passed.
	 */
	private VolleyError error;

	private GsonRequest<RetApiBean> request() {
		// The two nulls are not reached by these tests, which only parse and deliver errors.
		return new GsonRequest<RetApiBean>(Request.Method.GET, "http://localhost/rest/faq", RetApiBean.class, null,
				null, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						error = e;
					}
				});
	}

	@Test
	public void parsesKoreanUtf8AnswerIntoBean() throws Exception {
		// 응답 헤더에 charset 이 없어도 UTF-8 로 읽어야 한다.
		Response<RetApiBean> response = request().parseNetworkResponse(
				new NetworkResponse("{\"retCd\":0,\"retMsg\":\"정상 처리되었습니다\"}".getBytes("UTF-8")));
		assertTrue(response.isSuccess());
		assertEquals(0, response.result.getRetCd());
		assertEquals("정상 처리되었습니다", response.result.getRetMsg());
	}

	@Test
	public void nonJsonAnswerGoesToErrorListener() throws Exception {
		GsonRequest<RetApiBean> request = request();
		Response<RetApiBean> response = request.parseNetworkResponse(
				new NetworkResponse("<html>서버 오류</html>".getBytes("UTF-8")));
		assertFalse(response.isSuccess());
		// deliverError is called by hand because no queue delivers the error here.
		request.deliverError(response.error);
		assertTrue(error instanceof ParseError);
	}
}
