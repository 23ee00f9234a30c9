/*
 * Shows the FAQ list in an expandable list. When online it sends a GET to Const.Url.getFAQ()
 * through mQueue. A reply whose retMsg matches the success string is saved to FaqDb and shown. Any
 * other reply, or a network error, shows what FaqDb.queryFaqList puts into an empty list. When
 * offline only a toast is shown and no adapter is set.
 */
package aspn.mobile.dpmshellcom.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.ExpandableListView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.api.bean.FaqApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.db.bean.FaqDbBean;
import aspn.mobile.dpmshellcom.db.service.FaqDb;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.utils.AspnToast;
import aspn.mobile.dpmshellcom.utils.Func;
import aspn.mobile.dpmshellcom.view.adapter.SettingsExpandableAdapter;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

public class SettingHelpActivity extends AspnActionBarActivity {
	private ExpandableListView listExpandable;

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
		actionBar.setTitle(R.string.str_help);
		ctx = this;
		listExpandable = (ExpandableListView) findViewById(R.id.listExpandable);
		
		if(Func.isOnline(ctx)) {
			sendRequest();
		} else {
			new AspnToast(ctx).showToast(R.string.isNetwork);
		}
	}
	
	private void sendRequest() {
		String url = Const.Url.getFAQ();
		
		GsonRequest<FaqApiBean> jsonRequest = new GsonRequest<FaqApiBean>(Request.Method.GET, url, FaqApiBean.class, null, 
			new Response.Listener<FaqApiBean>() {
				@Override
				public void onResponse(FaqApiBean apiBean) {
					ArrayList<FaqDbBean> apiList = new ArrayList<FaqDbBean>();
					
					// Success is recognised by comparing retMsg with the app's R.string.success
					// text.
					if(ctx.getString(R.string.success).equals(apiBean.getRetMsg())) {
						apiList.addAll(apiBean.getFaqArray());
						// The fetched FAQs are written with insOrUpd so the fallback paths can
						// show them later.
						new FaqDb(ctx).insOrUpd(apiList);
					} else {
						// Starts from an empty list, and whatever FaqDb.queryFaqList leaves in it is
						// displayed.
						new FaqDb(ctx).queryFaqList(apiList);
					}
					
					setAdapter(apiList);
				}
			}, new NetworkError(ctx));
		
		mQueue.add(jsonRequest);
	}

	private void setAdapter(ArrayList<FaqDbBean> apiList) {
		SettingsExpandableAdapter adapter = new SettingsExpandableAdapter(apiList,ctx);
		listExpandable.setAdapter(adapter);
	}

	/**
	 * Error listener for the FAQ request that shows the FAQs stored in FaqDb. It is an inner
	 * class, so setAdapter acts on this activity's list.
	 */
	private class NetworkError implements Response.ErrorListener {
		private Context ctx;
		
		public NetworkError(Context ctx) {
			this.ctx = ctx;
		}
		
		@Override
		public void onErrorResponse(VolleyError error) {
			ArrayList<FaqDbBean> apiList = new ArrayList<FaqDbBean>();
			
			new FaqDb(ctx).queryFaqList(apiList);
			
			setAdapter(apiList);
		}
	}
}
