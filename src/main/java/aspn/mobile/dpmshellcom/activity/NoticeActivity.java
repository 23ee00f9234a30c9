/*
 * Shows one notice in a full-screen WebView without a title bar. The URL and notice number come
 * from the noticeUrl and noticeNo extras, or, when both are absent, from the last entry of the
 * returnList list. The close button marks that notice as read in NoticeDb, records this class in
 * the shared preActivity field and finishes. The back key is swallowed, so the close button is the
 * way out.
 */
package aspn.mobile.dpmshellcom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.db.bean.NoticeDbBean;
import aspn.mobile.dpmshellcom.db.service.NoticeDb;

import java.util.ArrayList;

public class NoticeActivity extends Activity implements View.OnClickListener {
	
	public static final String TAG = NoticeActivity.class.getSimpleName();
	private ArrayList<NoticeDbBean> list;
	private String receiveNoticeNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_notice);
		
		init();
	}

	private void init() {
		
		Intent intent = getIntent();
		list = (ArrayList<NoticeDbBean>) intent.getSerializableExtra("returnList");
		
		String noticeNo = intent.getExtras().getString("noticeNo");
		String noticeUrl = intent.getExtras().getString("noticeUrl");
		
		Button closeNoticeButton = (Button) findViewById(R.id.closeNoticeButton);
		closeNoticeButton.setOnClickListener(this);
		
		WebView noticeWebView = (WebView) findViewById(R.id.noticeWebView);

		// The fallback needs a non-empty returnList and uses its last element; for a list of 3
		// that is index 2.
		if (noticeUrl == null & noticeNo == null) {			
			noticeWebView.loadUrl(list.get(list.size() - 1).getNoticeUrl());
			receiveNoticeNo = list.get(list.size() - 1).getNoticeNo();
		}else{
			noticeWebView.loadUrl(noticeUrl);
			receiveNoticeNo = noticeNo;
		}
	}

	/**
	 * @param v
	 * @return void
	 * @function 뒤로가기
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.closeNoticeButton:
			NoticeDb noticeDb = new NoticeDb(NoticeActivity.this);
			// Uses the number chosen in init, so the read mark always matches the notice that was
			// shown.
			noticeDb.updateReadYN(receiveNoticeNo);
			AspnActionBarActivity.preActivity = NoticeActivity.this.getClass().getSimpleName();
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				// Returning true consumes the back key, so the screen cannot be left without
				// marking the notice as read.
				return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
