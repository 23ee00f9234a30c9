/*
 * Shows a reference board page in a WebView and turns two specific file links on it into system
 * downloads. When the device is online, init attaches WebClient, enables JavaScript and zoom, and
 * loads Const.Url.referenceUrl(); when offline it shows a toast and loads nothing. The WebView is
 * kept in the public static referenceWebView, which WebClient reads to learn which page a link was
 * tapped on. The Back key leaves a board detail page for the board list and otherwise closes the
 * activity.
 */
package aspn.mobile.dpmshellcom.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.utils.AspnToast;
import aspn.mobile.dpmshellcom.utils.Func;

public class ReferenceActivity extends AspnActionBarActivity {
	public static WebView referenceWebView;
	private static final String TAG = "ReferenceActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reference);
		
		init();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from a page whose original URL contains "boardDetail" reloads the board list
		// instead of leaving. A null original URL, as when nothing was loaded while offline, falls
		// through to finish.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			String originalUrl = referenceWebView.getOriginalUrl();
			if(originalUrl != null && originalUrl.indexOf("boardDetail") > -1) {
				referenceWebView.loadUrl(Const.Url.referenceUrl());
			} else {
				this.finish();
			}
		}
		return false;
	}
	
	@Override
	protected void onPause() {
		preActivity = this.getClass().getSimpleName();
		super.onPause();
	}
	
	private void init() {
		ctx = this;
		preActivity = this.getClass().getSimpleName();
		actionBar.setTitle(R.string.str_reference);
		
		referenceWebView = (WebView)findViewById(R.id.referenceWebView);
		
		if(Func.isOnline(ctx)) {
			referenceWebView.setWebViewClient(new WebClient());
			
			WebSettings set = referenceWebView.getSettings();
	        set.setJavaScriptEnabled(true);
	        set.setBuiltInZoomControls(true);
	        
	        referenceWebView.loadUrl(Const.Url.referenceUrl());
			Log.i(TAG, "init Url Check : " + Const.Url.referenceUrl());
		} else {
			new AspnToast(ctx).showToast(R.string.isNetwork);
		}
	}
	
	/**
	 * Keeps all navigation inside this WebView and routes links containing "download" to
	 * DownloadManager instead of the page.
	 */
	class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			Log.i(TAG, "Url Check : " + url);
			// A link containing "download" is never loaded in the WebView. Only the two cases
			// below enqueue a file; any other download link does nothing.
			if(url.indexOf("download") > -1) {
				// Both cases need the current page URL to contain "boardNo=1". For example, a link
				// containing "download" and "fileNo=2" tapped on such a page takes the second
				// branch and saves the .doc file.
				if(referenceWebView.getOriginalUrl().indexOf("boardNo=1") > -1 && url.indexOf("fileNo=1") > -1) { //인사기록카드
					new Thread(new Runnable() {
						@Override
						public void run() {
							Uri source = Uri.parse(url);
							DownloadManager.Request request = new DownloadManager.Request(source);
							// Media scanning and the completion notification are only set on
							// HONEYCOMB or later.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								request.allowScanningByMediaScanner();
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							}
							request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "인사기록카드_.xls");
							DownloadManager manager = (DownloadManager) ReferenceActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
							manager.enqueue(request);
						}
					}).start();
				} else if(referenceWebView.getOriginalUrl().indexOf("boardNo=1") > -1 && url.indexOf("fileNo=2") > -1) { //입사서류리스트
					new Thread(new Runnable() {
						@Override
						public void run() {
							Uri source = Uri.parse(url);
							DownloadManager.Request request = new DownloadManager.Request(source);
							request.setDescription("Description for the DownloadManager Bar");
							request.setTitle("입사서류list_.doc");
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								request.allowScanningByMediaScanner();
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
							}
							request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "입사서류list_.doc");
							DownloadManager manager = (DownloadManager) ReferenceActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
							manager.enqueue(request);
						}
					}).start();
				}
			} else {
				view.loadUrl(url);
			}
			
			// Returning true stops the WebView from handling the URL itself, which is why the
			// non-download branch calls loadUrl explicitly.
			return true;
		}
	}
}
