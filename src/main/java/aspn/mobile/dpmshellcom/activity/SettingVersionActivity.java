/*
 * Shows the installed app version and, when the server reports a newer one, that newer version
 * too. If the device is online, onCreate asks the server's init endpoint for the latest version
 * with a Volley request. The parsed reply goes to showVersions, which compares the two dotted
 * version strings part by part and fills the two labels. When offline, or when the reply is not
 * newer, the second label shows a fixed string resource instead; a request error only shows a
 * toast.
 */
package aspn.mobile.dpmshellcom.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.api.bean.InitConnApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.utils.Func;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class SettingVersionActivity extends AspnActionBarActivity {
	

	private TextView lblCurrent, lblLast;
	private StringBuffer url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_versoin);
		
		init();
	}
	
	@Override
	protected void onPause() {
		// Stores this screen's simple class name in the inherited preActivity field before the
		// base pause runs.
		preActivity = this.getClass().getSimpleName();
		super.onPause();
	}
	
	private void init() {
		// ctx must be set before the online check and the request, because both use it.
		ctx = SettingVersionActivity.this;
		actionBar.setTitle(R.string.str_version);
		
		lblCurrent = (TextView) findViewById(R.id.setDescCurrent);
		lblLast = (TextView) findViewById(R.id.setDescLast);
		
		// API 호출
		String url = Const.Url.getInitConn();

		//네트워크가 가능할때만
		if(Func.isOnline(ctx)){
			GsonRequest<InitConnApiBean> request = new GsonRequest<InitConnApiBean>(Request.Method.GET, url, InitConnApiBean.class, null, 
					new Response.Listener<InitConnApiBean>(){
						
						@Override
						public void onResponse(InitConnApiBean response) {
							showVersions(response);
						}

					}, 
					new NetworkError(ctx));

			// The request goes on the inherited Volley queue, and Volley delivers the parsed bean
			// to the listener on the main thread, so showVersions may touch the labels.
			mQueue.add(request);			
		} else {
			showVersionsOffline();
			toast.showToast(R.string.isNetwork);
		}
		
	}
	
	private void showVersions(InitConnApiBean api) {
		Log.e("TAG", api.getNoticeNo()+"   "+api.getAppVer() );
		
		String currentVer = getCurrentVersion(ctx);
		// With no version in the reply, lastVer equals currentVer, so the comparison below ends at
		// 0 and the second label shows the fixed string.
		String lastVer = api.getAppVer()!=null?api.getAppVer():currentVer;

		// Compared part by part as numbers, e.g. "1.10" is newer than "1.9"; in each part only the
		// leading digits count ("0-beta" is 0), and a missing part is 0.
		String[] current = currentVer.split("\\.");
		String[] last = lastVer.split("\\.");
		int cmp = 0;
		// The loop stops at the first part that differs. For example, current "1.2" and last
		// "1.2.1" match on 1 and 2, then compare 0 with 1, so cmp is negative and the newer
		// version is shown.
		for (int k = 0; cmp == 0 && k < Math.max(current.length, last.length); k++) {
			cmp = Long.compare(k < current.length ? versionPart(current[k]) : 0, k < last.length ? versionPart(last[k]) : 0);
		}
		
		lblCurrent.setText(ctx.getString(R.string.ver)+currentVer);
		
		if(cmp < 0) {
			lblLast.setText(ctx.getString(R.string.ver)+lastVer);
		} else {
			lblLast.setText(R.string.version);
		}
		
	}
	
	private static long versionPart(String part) {
		String digits = part.replaceAll("^(\\d*).*$", "$1");
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}
	
	private void showVersionsOffline() {
		lblCurrent.setText(ctx.getString(R.string.ver)+getCurrentVersion(ctx));
		lblLast.setText(R.string.version);
	}
	
	
	/**
	 * Reads versionName for this app's own package and returns "" if the package lookup fails.
	 */
	public String getCurrentVersion(Context ctx) {
		String version = "";

		PackageInfo i;

		try {
			i = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			version = i.versionName;
		} catch (PackageManager.NameNotFoundException e) {}

		return version;
	}

	
	/**
	 * On a request failure only the toast appears; showVersions is never called, so the labels
	 * keep whatever the layout gave them.
	 */
	private class NetworkError implements Response.ErrorListener {
		public NetworkError(Context ctx){
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			toast.showToast(R.string.networkbug);
		}
	}
	
}
