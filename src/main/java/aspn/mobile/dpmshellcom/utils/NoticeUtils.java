/*
 * Fetches notices for the logged-in user, stores those newer than the saved ones, and tells the
 * caller when any new notices exist. getNewNotice builds a GET URL from the Globals credentials
 * and sends it through a fresh Volley queue. The response handler merges the notices into NoticeDb
 * and then queries it for new ones. Results reach the caller only as a Handler message. When the
 * device is offline, no request is sent and a toast is shown.
 */
package aspn.mobile.dpmshellcom.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.api.bean.NoticeApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.db.bean.NoticeDbBean;
import aspn.mobile.dpmshellcom.db.service.NoticeDb;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.property.Globals;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

public class NoticeUtils {
	static final String TAG = "NoticeUtils"; 
	
	 /**
     * 최신 공지사항 유무조회
     */
    public static void getNewNotice(final Context ctx, final Handler existNewNoticeHandler) {
	Globals g = Globals.getInstance();
	StringBuffer url = new StringBuffer();
	// The query string takes the form "notice?appNo=1&userId=...&userKey=..." using the current
	// Globals values.
	url.append(Const.Url.baseUrl()).append("notice?").append("appNo=");
	url.append("1").append("&userId=");
	url.append(g.userId).append("&userKey=");
	url.append(g.userKey);
	
	if(Func.isOnline(ctx)) {
	    RequestQueue requestQueue = Volley.newRequestQueue(ctx);
    	    GsonRequest<NoticeApiBean> jsonRequest = new GsonRequest<NoticeApiBean>(Request.Method.GET, url.toString(),
    		    NoticeApiBean.class, null, 
    		    new Response.Listener<NoticeApiBean>() {
    	    	
    			@Override
    			public void onResponse(NoticeApiBean apiBean) {
    			    ArrayList<NoticeDbBean> baseNoticeList = new ArrayList<NoticeDbBean>();
    			    ArrayList<NoticeDbBean> compareToBaseNoticeList = new ArrayList<NoticeDbBean>();
    			    //success
    				if (ctx.getString(R.string.success).equals(apiBean.getRetMsg())) {
    					new NoticeDb(ctx).queryNoticeList(baseNoticeList);   //NoticeNo 를 기준으로 받기 때문에 기존 공지사항 조회
    					// 가져온 공지사항과 db비교하여 갯수가 다를때 db공지사항과 비교하여 삽입 또는 업데이트
    					if (apiBean.getNoticeArray() != null
    						&& baseNoticeList.size() < apiBean.getNoticeArray().size()) {
    					    //기존 공지사항의 가장 큰 번호 찾기( 마지막 번호 )
    					    int maxNotiNo = -1;
    					    if(baseNoticeList.size() > 0) {
    						// The last stored entry is taken as the highest number, which relies
    						// on queryNoticeList filling the list in ascending NoticeNo order. The
    						// value -1 for an empty list lets every fetched notice through. A
    						// non-numeric number makes parseInt throw out of onResponse.
    						maxNotiNo = Integer.parseInt(baseNoticeList.get(baseNoticeList.size()-1).getNoticeNo());
    				    	                }
    					    
    					    //가져온 공지사항 중에 게시번호가 현재 공지사항번호보다 큰 목록만 따로 추리기
    					    for (int inx = 0; inx < apiBean.getNoticeArray().size(); inx++) {
    						NoticeDbBean noticeBean = apiBean.getNoticeArray().get(inx);
    						int notiNo = Integer.parseInt(noticeBean.getNoticeNo());
    						
    						// For example, with a stored maximum of 12 and fetched numbers 11, 12,
    						// 13 and 14, only 13 and 14 are kept for insOrUpd.
    						if(maxNotiNo < notiNo) {
    						    compareToBaseNoticeList.add(noticeBean);
    						}
					        }
    					    new NoticeDb(ctx).insOrUpd(compareToBaseNoticeList);
    				    }	
    					// The same list is reused for queryNewNoticeResult, so the stored notices
    					// loaded earlier must be cleared first, or they would be sent along with
    					// the new ones.
    					baseNoticeList.clear();
    					new NoticeDb(ctx).queryNewNoticeResult(baseNoticeList);
    					if(baseNoticeList.size() > 0 && existNewNoticeHandler != null) {
    					    Message msg = new Message();
    				    	    Bundle b = new Bundle();
    				    	    // The list is sent as a Serializable under the key "getList",
    				    	    // which the receiver must use to read it back.
    				    	    b.putSerializable("getList", baseNoticeList);
    				    	    msg.setData(b);
    				    	    existNewNoticeHandler.sendMessage(msg);
    					}
    				}
    			}
    		    },
    		    new Response.ErrorListener() {	
    			@Override
    			public void onErrorResponse(VolleyError error) {
    				Log.e(TAG, "NoticeResponse on error [" + error.getMessage() + "]");
    				error.printStackTrace();
    			}
    		    }
    	    );
    	    requestQueue.add(jsonRequest);
	    
	} else {
	    //network connection error
	    new AspnToast(ctx).showToast(R.string.isNetwork);
	}
    	
    	
    }
}
