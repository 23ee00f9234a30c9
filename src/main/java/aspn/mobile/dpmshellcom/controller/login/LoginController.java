/*
 * Logs a user in by fetching a certificate from the server for an id and password. On return code
 * 0 the response fills the shared Globals with the user key, id, messenger domain and port. It is
 * also turned into a certificate row, which gets the encrypted password and the API server and
 * port and is saved to the local database. Every response is reported to the login handler whether
 * or not it succeeded, and transport errors send an empty message instead.
 */
package aspn.mobile.dpmshellcom.controller.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import aspn.mobile.dpmshellcom.api.bean.CertApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.db.bean.CertDbBean;
import aspn.mobile.dpmshellcom.db.service.CertDb;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.SecurityUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class LoginController {
	private static final String TAG = "LoginController";
	private Globals g;
	private Handler mLoginChangeHandler;
	private Context mContext;
	private RequestQueue mQueue;

	public LoginController(Context context, RequestQueue queue, Handler loginChangeHandler) {
		mLoginChangeHandler = loginChangeHandler;
		mContext = context;
		mQueue = queue;
		g = Globals.getInstance();
	}

	/**
	 * apiServer and apiPort are not part of the request; they are only stored in the saved
	 * certificate row after a successful login.
	 */
	public void login(final String id, final String pw, final String apiServer, final String apiPort) {
		// URL은 비밀번호를 포함하므로 로그에 남기지 않는다.
		String url = Const.Url.getCert(id, pw);
		Log.d(TAG, "login request");

		GsonRequest<CertApiBean> jsonRequest = new GsonRequest<CertApiBean>(
				Request.Method.GET, url, CertApiBean.class, null,
				new Response.Listener<CertApiBean>() {
					@Override
					public void onResponse(CertApiBean apiBean) {
						Log.d(TAG, "" + apiBean.toString());

						// 로그인 실패 응답(retCd != 0)은 전역값과 인증서를 바꾸지 않는다.
						CertDbBean dbBean = null;
						if (apiBean.getRetCd() == 0) {
							g.userKey = apiBean.getUserKey();
							// g.userId must be assigned before apiBeanToDbBean runs, because that
							// method copies the id from Globals rather than from the response.
							g.userId = id;
							g.xmppDomain = apiBean.getMessengerDomain();
							g.xmppPort = apiBean.getMessengerPort();
							
							dbBean = apiBeanToDbBean(apiBean);
							dbBean.setPwMd5(SecurityUtil.getEncryptedPw(pw));
							
							dbBean.setApiServer(apiServer);
							dbBean.setApiPort(apiPort);
							
							updateCertDb(dbBean);
						}

						if (mLoginChangeHandler != null) {
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putInt("RETURN_CODE", apiBean.getRetCd());
							b.putString("RETURN_MSG", apiBean.getRetMsg());
							// DB_BEAN is null whenever retCd is not 0, so the receiver gets a
							// saved certificate only on success.
							b.putSerializable("DB_BEAN", dbBean);
							msg.setData(b);
							mLoginChangeHandler.sendMessage(msg);
						}
						
						Log.i(TAG, "sync profile");
					}
				}, 
				new Response.ErrorListener() {		
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "error.msg = " + error.getMessage());
						Log.e(TAG, "error.toString = " + error.toString());
						
						if (mLoginChangeHandler != null) {
							// Transport failures send what 10000 with no bundle, unlike the server
							// responses above, which always carry RETURN_CODE.
							mLoginChangeHandler.sendEmptyMessage(10000);
						}
					}
				});
		mQueue.add(jsonRequest);
	}

	/**
	 * 생성된 인증서 정보를 저장
	 * @param bean - 인증서 BEAN
	 */
	public void updateCertDb(CertDbBean bean) {
		CertDb certDb = new CertDb(mContext);
		certDb.set(bean);

		// Reads the row back after writing it, so the log shows what was actually stored.
		Log.d(TAG, "certDB : " + certDb.get().toString());
	}

	/**
	 * 서버로 부터 받아온 API ITEM을 DBITEM으로 변환한다.
	 */
	private CertDbBean apiBeanToDbBean(CertApiBean apiBean) {
		CertDbBean bean = new CertDbBean();
		// Depends on login having already assigned g.userId. If it were called earlier, the row
		// would carry whatever id Globals held before.
		bean.setUserId(g.userId);
		bean.setEmpSts(apiBean.getEmpSts());
		bean.setUserKey(apiBean.getUserKey());
		bean.setLastConnDt(apiBean.getLastConnDt());		
		bean.setXmppDomain(apiBean.getMessengerDomain());
		bean.setXmppPort(apiBean.getMessengerPort());
		bean.setGroupChatService(apiBean.getGroupChatService());
		
		return bean;
	}
}
