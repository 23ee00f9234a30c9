/*
 * Shows notices in an expandable list, using the same activity_help layout as the help screen,
 * which supplies listExpandable. init builds the notice URL from the base URL and the global user
 * id and key, then sends one GET when online. A successful reply is shown directly. A failed reply
 * or a network error shows what NoticeDb.queryNoticeList loads into an empty list. When offline
 * only a toast is shown.
 */
package aspn.mobile.dpmshellcom.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.ExpandableListView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.api.bean.NoticeApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.db.bean.NoticeDbBean;
import aspn.mobile.dpmshellcom.db.service.NoticeDb;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.utils.AspnToast;
import aspn.mobile.dpmshellcom.utils.Func;
import aspn.mobile.dpmshellcom.view.adapter.SettingNoticeAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

public class SettingNoticeActivity extends AspnActionBarActivity {
	
	private ExpandableListView listExpandable;
	private StringBuffer url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		init();
	}
	
	@Override
	protected void onPause() {
		preActivity = this.getClass().getSimpleName();
		super.onPause();
	}
	
	private void init() {
		ctx = this;
		
		actionBar.setTitle(R.string.str_notice);
		
		// Builds baseUrl + "notice?appNo=1&userId=" + g.userId + "&userKey=" + g.userKey. For
		// example, user "kim" with key "k1" gives "...notice?appNo=1&userId=kim&userKey=k1".
		url = new StringBuffer();
		url.append(Const.Url.baseUrl()).append("notice?appNo=");
		url.append("1").append("&userId=");
		url.append(g.userId).append("&userKey=");
		url.append(g.userKey);
		
		listExpandable = (ExpandableListView) findViewById(R.id.listExpandable);
		
		if(Func.isOnline(ctx)) {
			sendRequest();
		} else {
			new AspnToast(ctx).showToast(R.string.isNetwork);
		}
	}
	
	private void sendRequest() {
		GsonRequest<NoticeApiBean> jsonRequest = new GsonRequest<NoticeApiBean>(Request.Method.GET, url.toString(), NoticeApiBean.class, null, 
			new Response.Listener<NoticeApiBean>() {
				@Override
				public void onResponse(NoticeApiBean apiBean) {
					ArrayList<NoticeDbBean> list = new ArrayList<NoticeDbBean>();
					
					if(ctx.getString(R.string.success).equals(apiBean.getRetMsg())) {
						// Notices from the server are shown but not written to NoticeDb here, so
						// the fallback shows only what was stored by other code.
						list.addAll(apiBean.getNoticeArray());
					} else {
						// Starts from an empty list filled by NoticeDb.queryNoticeList before display.
						new NoticeDb(ctx).queryNoticeList(list);
					}
					
					setAdapter(list);
				}
			}, new NetworkError(ctx));
		
		mQueue.add(jsonRequest);
	}
	
	private void setAdapter(ArrayList<NoticeDbBean> list) {
		SettingNoticeAdapter adapter = new SettingNoticeAdapter(ctx, list);
		listExpandable.setAdapter(adapter);
	}
	
	/**
	 * Error listener for the notice request that falls back to the notices stored in NoticeDb and
	 * shows them.
	 */
	private class NetworkError implements Response.ErrorListener {
		private Context ctx;
		
		public NetworkError(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
			ArrayList<NoticeDbBean> list = new ArrayList<NoticeDbBean>();
			
			new NoticeDb(ctx).queryNoticeList(list);
			
			setAdapter(list);
		}
	}
}
