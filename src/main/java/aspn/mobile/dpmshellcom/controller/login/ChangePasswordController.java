/*
 * Sends a password change to the server and, when it answers with return code 0, writes the new
 * password's encrypted form into the locally stored certificate row. changePassword queues a PUT
 * on the shared Volley queue. The caller learns the outcome only through the completion handler. A
 * server response arrives as a bundle with RETURN_CODE and RETURN_MSG, and a transport failure
 * arrives as an empty message.
 */
package aspn.mobile.dpmshellcom.controller.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import aspn.mobile.dpmshellcom.api.bean.RetApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.db.bean.CertDbBean;
import aspn.mobile.dpmshellcom.db.service.CertDb;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.SecurityUtil;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ChangePasswordController {
	private static final String TAG = "ChangePasswordController";
	private Globals g;
	private Handler mCompleteHandler;
	private Context mContext;
	private RequestQueue mQueue;

	public ChangePasswordController(Context context, RequestQueue queue, Handler completeHandler) {
		mCompleteHandler = completeHandler;
		mContext = context;
		mQueue = queue;
		g = Globals.getInstance();
	}

	/**
	 * Returns at once, and the result arrives later on mCompleteHandler. newPassword is final so
	 * the response listener can store it after a successful change.
	 */
	public void changePassword(String oldPassword, final String newPassword) {
		// URL은 비밀번호를 포함하므로 로그에 남기지 않는다.
		String url = Const.Url.changePassword(oldPassword, newPassword);
		Log.d(TAG, "changePassword request");
		
		GsonRequest<RetApiBean> jsonRequest = new GsonRequest<RetApiBean>(
				Request.Method.PUT, url, RetApiBean.class, null,
				new Response.Listener<RetApiBean>() {
					@Override
					public void onResponse(RetApiBean apiBean) {
						Log.d(TAG, "" + apiBean.toString());

						// The local password update sits inside this check, so it runs only when a
						// completion handler was supplied.
						if (mCompleteHandler != null) {
							// 변경된 비밀번호 update
							if (apiBean.getRetCd() == 0) updatePassword(newPassword);
							
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putInt("RETURN_CODE", apiBean.getRetCd());
							b.putString("RETURN_MSG", apiBean.getRetMsg());
							msg.setData(b);
							mCompleteHandler.sendMessage(msg);
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "changePassword on error[" + error.getMessage() + "]");
						
						if (mCompleteHandler != null) {
							// Network or parse failures send an empty message whose what is 10000
							// and which has no bundle, so the handler must check what before
							// reading RETURN_CODE.
							mCompleteHandler.sendEmptyMessage(10000);
						}
					}
				});
		// A 5000 ms timeout with zero retries and no backoff means a PUT that times out is not
		// sent again.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0F));
		mQueue.add(jsonRequest);
	}

	/**
	 * 변경된 비밀번호를 localDB에 업데이트
	 */
	private void updatePassword(String pwd){
		String pwdMd5 = SecurityUtil.getEncryptedPw(pwd);
		
		// Reads the single certificate row, replaces only its stored password value and writes the
		// whole row back, leaving the other certificate fields unchanged.
		CertDb db = new CertDb(mContext);
		CertDbBean bean = db.get();
		bean.setPwMd5(pwdMd5);

		db.set(bean);
	}
}
