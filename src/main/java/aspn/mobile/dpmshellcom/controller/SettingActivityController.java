package aspn.mobile.dpmshellcom.controller;

import android.content.Context;
import android.os.Handler;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.SettingActivity;
import aspn.mobile.dpmshellcom.api.bean.DeptApiBean;
import aspn.mobile.dpmshellcom.api.bean.GroupApiBean;
import aspn.mobile.dpmshellcom.api.bean.UserApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.property.Const;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

public class SettingActivityController {
	public SettingActivity activity;
	public static SettingActivityController instance;
	private final int SUCCESS = 1;
	private final int FAULT = 2;
	private Handler h;
	
	public SettingActivityController(){}
	
	/**
	 * The instance is shared, and each call replaces the activity and handler. Responses still
	 * pending from an earlier screen report to the newest handler.
	 */
	public static SettingActivityController getInstance(SettingActivity activity, Handler h){
		if(instance == null){
			instance = new SettingActivityController();
		}
		instance.activity = activity;
		instance.h = h;
		return instance;
	}
	
	/**
	 * @brief 사용자 서버로부터 다운로드
	 * @param userId : 사용자 ID
	 * @param userKey : 사용자 키
	 * @param queue : 네트워크 요청 큐
	 * @param list : 결과 배열
	 * @param updDt : 갱신 일자
	 */
	public void downUserList(String userId, String userKey, RequestQueue queue, final ArrayList<UserDbBean> list, final String updDt){
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("user?userId=");
		buf.append(userId);
		buf.append("&userKey="); 
		buf.append(userKey);
		buf.append("&search=");
		GsonRequest<UserApiBean> request = new GsonRequest<UserApiBean>(
				Method.GET,
				buf.toString(), UserApiBean.class,
				null, new Response.Listener<UserApiBean>() {
					@Override
					public void onResponse(UserApiBean bean) {
						// Success needs both the success message and a non-zero count. An empty
						// result is reported as FAULT, the same as a server error.
						if(activity.getString(R.string.success).equals(bean.getRetMsg()) 
								&& bean.getUserCnt() != 0){
							// Results are appended to the list rather than replacing it, so
							// callers must pass an empty list to avoid duplicates.
							list.addAll(bean.getUserArray());
							h.sendEmptyMessage(SUCCESS);
						}else{
							h.sendEmptyMessage(FAULT);
						}
					}
				}, new NetworkError(activity)); 
		queue.add(request);
	}
	/**
	 * @brief 부서 다운로드 
	 * @param userId : 사용자 ID
	 * @param userKey : 사용자 키
	 * @param queue : 네트워크 요청용
	 * @param list : 결과 리스트
	 * @param updDt : 갱신 날짜
	 */
	public void downDeptList(String userId, String userKey, RequestQueue queue, final ArrayList<DeptDbBean> list, final String updDt){
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("dept");
		buf.append("?userId=").append(userId);
		buf.append("&userKey=").append(userKey);
		buf.append("&search=");
		GsonRequest<DeptApiBean> request_dept = new GsonRequest<DeptApiBean>(
				Method.GET,
				buf.toString(), DeptApiBean.class,
				null, new Response.Listener<DeptApiBean>() {
					@Override
					public void onResponse(DeptApiBean bean) {
						// Here the count arrives as a string, so zero is tested as "0".
						if(activity.getString(R.string.success).equals(bean.getRetMsg()) 
								&& !"0".equals(bean.getDeptCnt())){
							list.addAll(bean.getDeptArray());
							h.sendEmptyMessage(SUCCESS);
						}else{
							h.sendEmptyMessage(FAULT);
						}
					}
				}, new NetworkError(activity)); 
		queue.add(request_dept);
	}
	
	/**
	 * @brief 그룹 다운로드
	 * @param userId : 사용자 ID
	 * @param userKey : 사용자 키
	 * @param queue : 네트워크 요청용
	 * @param list : 결과 리스트
	 */
	public void downGroupList(String userId, String userKey, RequestQueue queue, final ArrayList<GroupDbBean> list){
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("user/").append(userId); 
		buf.append("/group");
		buf.append("?userId=").append(userId);
		buf.append("&userKey="); buf.append(userKey); 
		GsonRequest<GroupApiBean> request = new GsonRequest<GroupApiBean>(
				Method.GET,
				buf.toString(), GroupApiBean.class,
				null, new Response.Listener<GroupApiBean>() {
					@Override
					public void onResponse(GroupApiBean bean) {
						// Unlike the user and dept calls, this one checks retCd "0" rather than
						// retMsg. A user may own no group, so an empty or null group array still
						// counts as SUCCESS and just adds nothing.
						if(("0").equals(bean.getRetCd())){
							if(bean.getUserGrpArray() != null) list.addAll(bean.getUserGrpArray());
							h.sendEmptyMessage(SUCCESS);
						}else{
							h.sendEmptyMessage(FAULT);
						}
					}
				}, new NetworkError(activity)); 
		queue.add(request);
	}
	
	/**
	 * @class NetworkError
	 * @brief 네트워크 오류 시 에러 메세지 및 에러 정보 취득
	 */
	private class NetworkError implements  Response.ErrorListener{
		/**
		 * The context is ignored. Any Volley error sends FAULT, so callers cannot tell a network
		 * failure from an empty or rejected result.
		 */
		public NetworkError(Context ctx){}
		@Override
		public void onErrorResponse(VolleyError error) {
			h.sendEmptyMessage(FAULT);
		}
	}//:~
	
}//EOC
