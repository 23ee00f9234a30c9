/*
 * Manages the signed-in user's profile and logout against the server and the local user and
 * certificate tables. getProfile returns the local row at once and starts a background fetch. That
 * fetch overwrites the row only when the server copy has a later update value, then notifies the
 * profile handler with MODE_UPDATE. setProfile writes the edited row locally first, then sends a
 * PUT and reports with MODE_SET, so both results share one handler and are told apart by the MODE
 * key. setLogout deletes the server certificate and, on success, wipes local storage and Globals.
 * All user lookups are keyed by g.userId.
 */
package aspn.mobile.dpmshellcom.controller.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import aspn.mobile.android.util.AndroidUtil;
import aspn.mobile.dpmshellcom.api.bean.RetApiBean;
import aspn.mobile.dpmshellcom.api.bean.UserApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.api.response.CommonErrorListener;
import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.CertDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.property.Globals;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class ModifyProfileController {
	private static final String TAG = "ModifyProfileController";
	private Globals g;
	private Handler mProfileChangeHandler;
	private Context mContext;
	private RequestQueue mQueue;
	/**
	 * Values of the MODE bundle key, which let the single profile handler tell a save result from
	 * a sync result.
	 */
	public static final String MODE_SET = "MODE_SET";
	public static final String MODE_UPDATE = "MODE_UPDATE";
	/** 로그아웃 성공시 */
	private final static int LOGOUT_SUCCESS = 4;

	public ModifyProfileController(Context context, RequestQueue queue, Handler profileChangeHandler) {
		mProfileChangeHandler = profileChangeHandler;
		mContext = context;
		mQueue = queue;
		g = Globals.getInstance();
	}

	/**
	 * 사용자 정보 반환하고 서버의 정보도 동기화
	 */
	public UserDbBean getProfile() {
		UserDb userDb = new UserDb(mContext);
		
		// The fetch is asynchronous, so the row returned below is the local copy before any server
		// update. A newer copy, if any, arrives later through the handler.
		syncProfile();
		
		return userDb.get(g.userId);
	}
	
	/**
	 * 인증서 삭제 (로그아웃)
	 */
	public void setLogout(final Handler logoutHandler) {
		String url = Const.Url.deleteCert();
		Log.d(TAG, "url: " + url);

		GsonRequest<RetApiBean> jsonRequest = new GsonRequest<RetApiBean>(
				Request.Method.GET, url, RetApiBean.class, null,
				new Response.Listener<RetApiBean>() {
					@Override
					public void onResponse(RetApiBean apiBean) {
						Log.d(TAG, "apiBean : " + apiBean.toString());
						
						if (apiBean.getRetCd() == 0) {
							CertDb certDb = new CertDb(mContext);
							// The certificate is deleted before deleteLocalData clears Globals,
							// since this delete is keyed by g.userId.
							certDb.delete(g.userId);
							
							// 환경설정에 저장된 값을 비롯하여 캐쉬 등의 모든 정보를 삭제한다.
							deleteLocalData();
							
							// logoutHandler is called without a null check, so callers must supply
							// one. On a non-zero code or a network error nothing local is removed
							// and only a toast is shown.
							logoutHandler.sendEmptyMessage(LOGOUT_SUCCESS);
						} else {
							Toast.makeText(mContext, "잠시후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(mContext, "잠시후 다시 시도해주세요.", Toast.LENGTH_SHORT).show();
					}
				});
		mQueue.add(jsonRequest);
	}
	
	/**
	 * 환경설정에 저장된 값을 비롯하여 캐쉬 등의 모든 정보를 삭제한다.
	 */
	private void deleteLocalData() {
		// 환경설정, 데이터베이스 보관 정보 삭제
		AndroidUtil.clearAppData(mContext, DbHelper.DB_NAME, "config");

		// 시스템이 기동되면서 생성된 전역변수 유지하고 있는 경우 초기화
		g.clear();
	}
	
	/**
	 * 사용자 정보 전송
	 * @param bean - 수정할 사용자 정보
	 */
	public void setProfile(UserDbBean bean, String updDt) {
		String url = Const.Url.setProfile();
		Log.d(TAG, "url : " + url);
		
		// Final so the anonymous request below can return it from getParams. The fields travel
		// with the request, not in the URL.
		final Map<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("userKey", g.userKey);
		paramMap.put("mobileNo", bean.getMobileNo());
		paramMap.put("email", bean.getEmail());
		paramMap.put("phoneNo", bean.getPhoneNo());
		paramMap.put("mobileNo", bean.getMobileNo());	
		paramMap.put("keyword", bean.getKeyword());
		
		// The caller's update value is sent under the key udpDt.
		paramMap.put("udpDt", updDt);		
				
		// DB정보를 업데이트 한다.
		update(bean);
		
		// The local row was already written above, so it keeps the edit even if the server rejects
		// it or the request fails. The handler receives MODE_SET with the server's code and
		// message.
		GsonRequest<RetApiBean> jsonRequest = new GsonRequest<RetApiBean>(
				Request.Method.PUT, url, RetApiBean.class, null,
				new Response.Listener<RetApiBean>() {
					@Override
					public void onResponse(RetApiBean apiBean) {
						Log.d(TAG, "" + apiBean.toString());
						
						int retCode = apiBean.getRetCd();
						String retMsg = apiBean.getRetMsg();

						if (mProfileChangeHandler != null) {
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putString("MODE", MODE_SET);
							b.putInt("RETURN_CODE", retCode);
							b.putString("RETURN_MSG", retMsg);
							msg.setData(b);
							mProfileChangeHandler.sendMessage(msg);
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "ModifyProfile on error[" + error.getMessage() + "]");
						
						if (mProfileChangeHandler != null) {
							// Failures send what 10000 with no bundle, so the handler gets no MODE
							// to tell which operation failed.
							mProfileChangeHandler.sendEmptyMessage(10000);
						}
					}
				}) {
			// Hands the prepared field map to Volley through getParams.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return paramMap;
			}
		};
		mQueue.add(jsonRequest);
	}
	
	/**
	 * 사용자 정보 update
	 * @param bean - 수정할 사용자 정보
	 */
	public void update(UserDbBean bean) {
		UserDb userDb = new UserDb(mContext);
		userDb.insOrUpd(bean);
	}
	
	public void updatePhotoUrl(String photoUrl) {
		UserDb userDb = new UserDb(mContext);
		
		// Reads the current row for g.userId, changes only the photo URL and writes the row back.
		// It then mirrors the value into Globals so the two stay in step.
		UserDbBean bean = userDb.get(g.userId);
		bean.setPhotoUrl(photoUrl);
		
		userDb.insOrUpd(bean);
		g.photoUrl = photoUrl;
	}

	/**
	 * 서버와 로컬디비의 사용자 정보를 동기화한다
	 */
	private void syncProfile() {
		String url = Const.Url.getProfile();
		Log.d(TAG, "url: " + url);

		GsonRequest<UserApiBean> jsonRequest = new GsonRequest<UserApiBean>(
				Request.Method.GET, url, UserApiBean.class, null,
				new Response.Listener<UserApiBean>() {
					@Override
					public void onResponse(UserApiBean apiBean) {
						Log.d(TAG, "" + apiBean.toString());

						// 1. 로컬 디비의 유저 바이너리 데이터와 서버 API에서 반환된 유저 바이너리 데이터의 updateDate를 비교한다.
						boolean isNew = ModifyProfileController.this.isNew(apiBean);
						
						// When the server copy is not newer, nothing is written and the handler is
						// not called, so callers hear from a sync only when the local row changes.
						if (isNew) {
							// 2. 서버 API의 데이터를 로컬 디비의 유저 행에 업데이트 한다.				
							UserDbBean dbBean = null;
							if (apiBean.getUserArray() != null) {
								// Only the first element of the returned user array is stored.
								dbBean = apiBean.getUserArray().get(0);
							}
							update(dbBean);
							
							if (mProfileChangeHandler != null) {
								Message msg = new Message();
								Bundle b = new Bundle();
								b.putString("MODE", MODE_UPDATE);
								b.putInt("RETURN_CODE", apiBean.getRetCd());
								b.putString("RETURN_MSG", apiBean.getRetMsg());
								b.putSerializable("USER", dbBean);
								msg.setData(b);
								mProfileChangeHandler.sendMessage(msg);
							}
						}
					}
				}, 
				new CommonErrorListener(mContext));
		mQueue.add(jsonRequest);
	}

	/**
	 * 로컬 디비와 서버의 사용자 바이너리 정보의 최종 업데이트일시를 비교한다. 서버의 것이 최신이면 true
	 * 
	 * @return 서버의 것이 최신이면 true, 그렇지 않으면 false
	 */
	private boolean isNew(UserApiBean apiBean) {
		// Both values default to 0, so a missing or unparsable value on either side counts as 0.
		// For example, local "120" and server "150" give 120 < 150, which is true. Local "abc" and
		// server "150" give 0 < 150, also true. With no server user array the server value stays
		// 0, which returns false for any non-negative local value.
		UserDb userDb = new UserDb(mContext);
		UserDbBean bean = userDb.get(g.userId);

		// 로컬 디비의 데이터에 대한 최종 업데이트 일시값
		long dbUpdDt = 0L;
		// 서버 API로부터 반환된 바이너리 데이터에 대한 최종 업데이트 일시값
		long serverUpdDt = 0L;

		if (bean != null && bean.getUpdDt() != null) {
			try {
				dbUpdDt = Long.parseLong(bean.getUpdDt());
			} catch (NumberFormatException e) {
				dbUpdDt = 0L;

				Log.w(TAG, "로컬 데이터의 최종 업데이트 일시값의 형태가 올바르지 않습니다.[" + e.getMessage() + "]");
			}
		}
		if (apiBean.getUserArray() != null && apiBean.getUserArray().size() > 0) {
			try {
				serverUpdDt = Long.parseLong(apiBean.getUserArray().get(0).getUpdDt());
			} catch (NumberFormatException e) {
				Log.w(TAG, "서버 데이터의 최종 업데이트 일시값의 형태가 올바르지 않습니다.[" + e.getMessage() + "]");
			}
		}

		Log.d(TAG, "dbUpdDt=" + dbUpdDt + ", serverUpdDt=" + serverUpdDt);
		// 서버의 것이 최신이면 true
		return (dbUpdDt < serverUpdDt);
	}

}
