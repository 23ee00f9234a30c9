package aspn.mobile.dpmshellcom.controller;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import aspn.mobile.android.util.AndroidUtil;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.SplashActivity;
import aspn.mobile.dpmshellcom.api.bean.DeptApiBean;
import aspn.mobile.dpmshellcom.api.bean.GroupApiBean;
import aspn.mobile.dpmshellcom.api.bean.InitConnApiBean;
import aspn.mobile.dpmshellcom.api.bean.UserApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.db.service.DeptDb;
import aspn.mobile.dpmshellcom.db.service.GroupDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.utils.InitConnUtils;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bugsense.trace.BugSenseHandler;

/**
 * @file SplashActivityController.java
 * @brief 스플래쉬 화면 컨트롤러
 */
public class SplashActivityController {
	private Context mContext;
	private RequestQueue mQueue; 
	private static final String TAG = "SplashActivityController";
	
	public SplashActivityController(Context context, RequestQueue queue){
		mContext = context;
		mQueue = queue;
	}
	
	/**
	 * @brief 초기 전송 데이터 요청, 분실 단말이 아니면 이어서 업데이트 처리 요청
	 */
	public void requestInitConnData(final String searchData, final Handler onComplete){
		String url = Const.Url.getInitConn();
		GsonRequest<InitConnApiBean> request = new GsonRequest<InitConnApiBean>(
			Method.GET, url, InitConnApiBean.class, null,
			new Response.Listener<InitConnApiBean>() {
				@Override
				public void onResponse(InitConnApiBean bean) {
					// Only retCd "0" saves the connection info and only "2004" triggers the device
					// reset, which stops the start. Any other code goes on to the download.
					if("0".equalsIgnoreCase(bean.getRetCd())){
						saveInitConn(bean);
					}else if("2004".equalsIgnoreCase(bean.getRetCd())){
						lossDeviceAction(mContext);
						return;
					}
					requestInitData(searchData, onComplete);
				}
			}, new NetworkError(mContext, url, onComplete));
		mQueue.add(request);
	}
	
	/**
	 * @brief 기기 변경시 리스트 초기화
	 */
	public void lossDeviceAction(Context context){
		// Wipes the local database and config before showing the dialog, so the data is already
		// cleared even if the user never taps the button.
		AndroidUtil.clearAppData(context, DbHelper.DB_NAME, "config");
		Globals.getInstance().clear();
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle(R.string.alt_loss_device_title);
		ab.setMessage(R.string.alt_loss_device_message)
		.setCancelable(false)
		.setNegativeButton("종료", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Closes the splash screen through its static reference rather than the passed
				// context.
				SplashActivity.duplicateActivity.finish();
				dialog.dismiss();
			}
		}).show();
	}
	/**
	 * @brief 초기 접속 정보 저장
	 * @param bean
	 */
	public void saveInitConn(InitConnApiBean bean){
		InitConnUtils ic = new InitConnUtils(mContext);
		ic.setAppVer(bean.getAppVer());
		ic.setAppUrl(bean.getAppUrl());
		ic.setUpdNcssYn(bean.getUpdNessYn());
		ic.setNoticeNo(bean.getNoticeNo());
		ic.setNoticeUrl(bean.getNoticeUrl());
	}
	
	/**
	 * @brief 업데이트 처리 요청
	 */
	public void requestInitData(final String searchData, final Handler onComplete){
		// Downloads run one after another: users, then departments, then groups, then onComplete.
		// Each step's handler fires after any server response (what 1); a failure (NetworkError,
		// what 0) skips the remaining steps and goes to onComplete with 0. These Handlers bind to
		// the calling thread's Looper, so this must run on a thread that has one.
		final Handler onCompleteDownDeptList = new Handler() {
			@Override 
			public void handleMessage(Message msg) {
				if (msg.what == 0) onComplete.sendEmptyMessage(0);
				else downGroupList(searchData, onComplete);
			}
		};
		final Handler onCompleteDownUserList = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) onComplete.sendEmptyMessage(0);
				else downDeptList(searchData, onCompleteDownDeptList);
			}
		};
		downUserList(searchData, onCompleteDownUserList);
	}
	/**
	 * @brief 사용자 서버로부터 다운로드
	 * @param date : 갱신 일자
	 * @param h : 완료 핸들러
	 */
	public void downUserList(final String date, final Handler h){
		String url = Const.Url.getUser();
		// The date goes straight onto the end of the URL, so it must already be in the form the
		// server expects.
		url += date;
		GsonRequest<UserApiBean> request = new GsonRequest<UserApiBean>(
			Method.GET,
			url, UserApiBean.class,
			null, new Response.Listener<UserApiBean>() {
				@Override
				public void onResponse(UserApiBean bean) {
					Log.d(TAG, "onResponse: " + bean.getRetMsg() + ", " + bean.getUserCnt());
					if("0".equalsIgnoreCase(String.valueOf(bean.getRetCd()))){
						new UserDb(mContext).insOrUpd(bean.getUserArray());
					}
					// Signals completion even on a non-zero retCd so the chain moves on. The
					// value 1 tells it from a failure's 0.
					h.sendEmptyMessage(1);
				}
			}, new NetworkError(mContext, url, h)); 
			mQueue.add(request);
	}
	/**
	 * @brief 부서 다운로드 
	 * @param date : 갱신 날짜
	 * @param h : 완료 핸들러
	 */
	public void downDeptList(final String date, final Handler h){
		String url = Const.Url.getDept();
		url += date;
		GsonRequest<DeptApiBean> request_dept = new GsonRequest<DeptApiBean>(
				Method.GET,
				url, DeptApiBean.class,
				null, new Response.Listener<DeptApiBean>() {
					@Override
					public void onResponse(DeptApiBean bean) {
						// Departments are stored only when the call succeeded and reported a count
						// other than "0".
						if("0".equalsIgnoreCase(bean.getRetCd()) && !"0".equals(bean.getDeptCnt())){
							new DeptDb(mContext).insertDept(bean.getDeptArray());
						}
						h.sendEmptyMessage(1);
					}
				}, new NetworkError(mContext, url, h)); 
		mQueue.add(request_dept);
	}
	
	/**
	 * @brief 그룹 다운로드
	 * @param date : 갱신 일자 (사용하지 않음)
	 * @param h : 완료 핸들러
	 */
	public void downGroupList(final String date, final Handler h){
		String url = Const.Url.getGroup();
		GsonRequest<GroupApiBean> request = new GsonRequest<GroupApiBean>(
				Method.GET,
				url, GroupApiBean.class,
				null, new Response.Listener<GroupApiBean>() {
					@Override
					public void onResponse(GroupApiBean bean) {
						if("0".equalsIgnoreCase(bean.getRetCd()) && !"0".equals(bean.getUserGrpCnt())){
							new GroupDb(mContext).insertGroup(bean.getUserGrpArray());
						}
						h.sendEmptyMessage(1);
					}
				}, new NetworkError(mContext, url, h)); 
		mQueue.add(request);
	}
	
	
	private class NetworkError implements  Response.ErrorListener{
		private Context ctx;
		private String url;
		private Handler h;
		public NetworkError(Context ctx, String url, Handler h){
			this.ctx= ctx;
			this.url=url;
			this.h = h;
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
			// Logs the failure, reports it to BugSense with the URL and tells the waiting handler
			// with what 0.
			Log.e(TAG, "onErrorResponse" + error.getMessage(), error.getCause());
	        Exception ex=new Exception(url+"["+error.getMessage()+"]") ;
	        BugSenseHandler.sendExceptionMessage(TAG, "", ex);
			h.sendEmptyMessage(0);
		}
		
	}

}//EOC
