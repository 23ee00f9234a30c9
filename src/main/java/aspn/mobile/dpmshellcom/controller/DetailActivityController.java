/*
 * Sends bookmark and user-group membership changes for the signed-in user to the server, and
 * reports each outcome to a caller's Handler as a message code. Each public method builds a URL
 * from the base address, the login id and key held in Globals, and its own query values. It then
 * queues a Volley request that parses a BookmarkApiBean and compares the returned message with the
 * app's success string. On success, the group calls also edit the user bean's comma-separated
 * group list in memory; deletions do this through removeGrpNo. One shared instance holds the
 * context and queue from the latest getInstance call, and any request's network error ends in
 * NO_NETWORK.
 */
package aspn.mobile.dpmshellcom.controller;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import aspn.mobile.android.util.DateUtil;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.api.bean.BookmarkApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.base.AspnApplication;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.property.Globals;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

/**
 * @file DetailActivityController.java
 * @brief 상세 화면 Controller
 */
public class DetailActivityController {
	/**
	 * Single shared instance; response listeners read its ctx and mQueue fields when a response
	 * arrives, not when the request was made.
	 */
	private static DetailActivityController instance;
	private RequestQueue mQueue;
	private Context ctx;
	private AspnApplication app;
	private static final String TAG = "DetailActivityController";
	
	// final int
	private final int BOOKMARK_ADD_SUCCESS = 3;
	private final int BOOKMARK_ADD_FAILURE = 4;
	private final int BOOKMARK_DELE_SUCCESS = 5;
	private final int BOOKMARK_DELE_FAILURE = 6;
	private final int ADD_COUNT = 7;
	private final int DELE_COUNT = 8;
	/**
	 * FAIL and LIST_DELE_NOTIFY reuse the values 3 and 4 of the bookmark-add codes, so a handler
	 * tells them apart only by which call it made.
	 */
	private final int FAIL = 3;
	private final int LIST_DELE_NOTIFY = 4;
	/**
	 * Sent by NetworkError for any Volley error, in place of the method's own result code.
	 */
	private final int NO_NETWORK = 99;
	// global
	private final Globals g = Globals.getInstance();
	
	private DetailActivityController(){}
	
	/**
	 * Lazily creates the instance, then overwrites ctx and mQueue on every call, so requests
	 * already queued answer through whichever context and queue were set last.
	 */
	public static DetailActivityController getInstance(Context ctx, RequestQueue mQueue){
		if(instance == null){ 
			instance = new DetailActivityController();
		}
		instance.ctx = ctx;
		instance.mQueue = mQueue;
		return instance;
	}
	
	/**
	 * @brief 즐겨찾기 등록
	 */
	public void postBookmark(final String bookmarkUserId, String bookmarkCompanyId, final Handler h, final String updDt){
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("user/");
		buf.append(g.userId);	//로그인시 받은 사번
		buf.append("/bookmark");
		buf.append("?userKey=");
		buf.append(g.userKey);	//로그인시 받은 키
		buf.append("&bookmarkCompanyId=").append(bookmarkCompanyId);
		buf.append("&bookmarkUserId=").append(bookmarkUserId);
		buf.append("&updDt=").append(updDt);
		GsonRequest<BookmarkApiBean> request_dept = new GsonRequest<BookmarkApiBean>(
				Method.POST,
				buf.toString(), BookmarkApiBean.class,
				null, new Response.Listener<BookmarkApiBean>() {
					@Override
					public void onResponse(BookmarkApiBean bean) {
						// Success means retMsg equals the success string resource; any other
						// message, including null, sends the failure code.
						if(ctx.getString(R.string.success).equals(bean.getRetMsg())){
							h.sendEmptyMessage(BOOKMARK_ADD_SUCCESS);
						}else{
							h.sendEmptyMessage(BOOKMARK_ADD_FAILURE);
						}
					}
				}, new NetworkError(ctx, h));
		mQueue.add(request_dept);
	}
	
	/**
	 * @brief 즐겨찾기 삭제
	 */
	public void deleteBookmark(String bookmarkUserId, String bookmarkCompanyId, final Handler h, final String updDt){
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("user/");
		buf.append(g.userId);	//로그인시 받은 사번
		buf.append("/bookmark/").append(bookmarkUserId);
		buf.append("?userKey=").append(g.userKey);	//로그인시 받은 키
		buf.append("&bookmarkCompanyId=").append(bookmarkCompanyId);
		buf.append("&updDt=").append(updDt);
		GsonRequest<BookmarkApiBean> request_dept = new GsonRequest<BookmarkApiBean>(
				Method.DELETE,
				buf.toString(), BookmarkApiBean.class,
				null, new Response.Listener<BookmarkApiBean>() {
					@Override
					public void onResponse(BookmarkApiBean bean) {
						if(ctx.getString(R.string.success).equals(bean.getRetMsg())){
							h.sendEmptyMessage(BOOKMARK_DELE_SUCCESS);
						}else{
							h.sendEmptyMessage(BOOKMARK_DELE_FAILURE);
						}
					}
				}, new NetworkError(ctx, h));
		mQueue.add(request_dept);
	}
	
	/**
	 * @brief 특정 사용자에 대한 사용자 그룹 등록
	 * @param group : 등록하고자하는 그룹
	 * @param h : 카운트 핸들러
	 * @param user : 등록한 사용자
	 */
	public void postUserGroup(final GroupDbBean group, final Handler h, final UserDbBean user){
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("user/").append(g.userId);
		buf.append("/group/").append(group.getUserGrpNo());
		buf.append("/member");
		buf.append("?userKey=").append(g.userKey);
		buf.append("&grpCompanyId=").append(user.getCompanyId());
		buf.append("&grpUserId=").append(user.getUserId());
		buf.append("&regDt=").append(DateUtil.getNowStr());
		Log.i(TAG, "postUserGroup grpNo=" + group.getUserGrpNo() + ", grpUserId=" + user.getUserId());
		GsonRequest<BookmarkApiBean> request_dept = new GsonRequest<BookmarkApiBean>(
			Method.POST,
			buf.toString(), BookmarkApiBean.class,
			null, new Response.Listener<BookmarkApiBean>() {
				@Override
				public void onResponse(BookmarkApiBean bean) {
					if(ctx.getString(R.string.success).equals(bean.getRetMsg())){
						// The first group becomes the whole list, and later groups are appended
						// after a comma; for example, "7" plus group 12 gives "7,12".
						if("".equals(user.getUserGrpNo())){
							user.setUserGrpNo(group.getUserGrpNo());
						}else{
							String grpNo = user.getUserGrpNo();
							user.setUserGrpNo(grpNo + "," + group.getUserGrpNo());
						}
					}
					// ADD_COUNT is sent whether or not the server accepted, so the handler can
					// count finished requests; only a network error replaces it, with NO_NETWORK.
					h.sendEmptyMessage(ADD_COUNT);
				}
			}, new NetworkError(ctx, h));
		mQueue.add(request_dept);
	}
	
	/**
	 * @brief 사용자 그룹 삭제 
	 * @param groupNo : 그룹 코드 
	 * @param user : 사용자 정보 
	 * @param h : 카운트 핸들러
	 */
	public void deleteUserGroup(final String groupNo, final UserDbBean user, final Handler h){
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("user/").append(g.userId);
		buf.append("/group/").append(groupNo);
		buf.append("/member/").append(user.getUserId());
		buf.append("?userKey=").append(g.userKey);
		buf.append("&grpCompanyId=").append(user.getCompanyId());
		buf.append("&grpUserId=").append(user.getUserId());
		buf.append("&regDt=").append(DateUtil.getNowStr());
		GsonRequest<BookmarkApiBean> request_dept = new GsonRequest<BookmarkApiBean>(
			Method.DELETE,
			buf.toString(), BookmarkApiBean.class,
			null, new Response.Listener<BookmarkApiBean>() {
				@Override
				public void onResponse(BookmarkApiBean bean) {
					if(ctx.getString(R.string.success).equals(bean.getRetMsg())){
						/* 그룹 사용자 등록 정보 삭제 */
						removeGrpNo(user, groupNo);
					}
					// As in postUserGroup, DELE_COUNT marks a finished request rather than a
					// successful one; the user bean changes only on success.
					h.sendEmptyMessage(DELE_COUNT);
				}
			}, new NetworkError(ctx, h));
		mQueue.add(request_dept);
	}
	
	/**
	 * @brief 사용자 그룹 삭제 (리스트에서 삭제 버튼을 누른경우)
	 * @param addGrp : 선택된 그룹
	 * @param group : 리스트중 선택된 인덱스
	 * @param user : 사용자 정보 
	 * @param h : 카운트 (리스너로 알리는 용도) 핸들러 
	 */
	public void listDeleUserGroup(final ArrayList<GroupDbBean> addGrp, final int group, final UserDbBean user, final Handler h){
		StringBuffer buf = new StringBuffer();
		buf.append(Const.Url.baseUrl()).append("user/").append(g.userId);
		// group is an index into addGrp, and the listener reads addGrp.get(group) again when the
		// response arrives, so it uses whatever element is at that index then.
		buf.append("/group/").append(addGrp.get(group).getUserGrpNo());
		buf.append("/member/").append(user.getUserId());
		buf.append("?userKey=").append(g.userKey);
		buf.append("&grpCompanyId=").append(user.getCompanyId());
		buf.append("&grpUserId=").append(user.getUserId());
		buf.append("&regDt=").append(DateUtil.getNowStr());
		GsonRequest<BookmarkApiBean> request_dept = new GsonRequest<BookmarkApiBean>(
				Method.DELETE,
				buf.toString(), BookmarkApiBean.class,
				null, new Response.Listener<BookmarkApiBean>() {
					@Override
					public void onResponse(BookmarkApiBean bean) {
						if(ctx.getString(R.string.success).equals(bean.getRetMsg())){
							removeGrpNo(user, addGrp.get(group).getUserGrpNo());
							// Unlike deleteUserGroup, this reports success and failure as separate
							// codes instead of a count code.
							h.sendEmptyMessage(LIST_DELE_NOTIFY);
						}else{
							h.sendEmptyMessage(FAIL);
						}
					}
				}, new NetworkError(ctx, h));
		mQueue.add(request_dept);
	}
	/**
	 * @brief 그룹 삭제시 사용자에 그룹 정보를 업데이트 한다.
	 * @param u : 사용자 
	 * @param deletGrpNo : 삭제 그룹 번호
	 */
	private void removeGrpNo(UserDbBean u, final String deletGrpNo){
		// Rebuilds the list without any entry equal to deletGrpNo; for example, "10,20,30" minus
		// "20" gives "10,30", and removing the only entry "20" leaves "".
		String[] grpNo = u.getUserGrpNo().split(",");
		ArrayList<String> newNo = new ArrayList<String>();
		for(int i = 0; i < grpNo.length; i++){
			if(!grpNo[i].equals(deletGrpNo)){ 
				newNo.add(grpNo[i]);
			}
		}
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < newNo.size(); i++){
			buf.append(newNo.get(i)).append(",");
		}
		if(newNo.size() > 0) {
			// Drops the trailing comma left after the last kept entry: "10,30," becomes "10,30".
			u.setUserGrpNo(buf.toString().substring(0, buf.length() - 1));
		}else{
			u.setUserGrpNo("");
		}
		
	}
	/**
	 * @class NetworkError
	 * @brief 네트워크 오류 시 에러 메세지 및 에러 정보 취득
	 */
	private class NetworkError implements  Response.ErrorListener{
		/**
		 * These hold the context and handler passed when the request was built, while the response
		 * listeners read the outer ctx field at response time.
		 */
		private Context ctx ;
		private Handler h;
		
		public NetworkError(Context ctx, Handler h){
			this.ctx = ctx;
			this.h = h;
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
			// Cancels requests in the current shared queue that are tagged with this context, then
			// reports NO_NETWORK to the handler.
			mQueue.cancelAll(ctx);
			h.sendEmptyMessage(NO_NETWORK);
		} 
		
	}//:~
}//EOC
