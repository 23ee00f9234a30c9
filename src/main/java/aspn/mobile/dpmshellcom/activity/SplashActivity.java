package aspn.mobile.dpmshellcom.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import aspn.mobile.android.util.DateUtil;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.login.LoginActivity;
import aspn.mobile.dpmshellcom.base.AspnActivity;
import aspn.mobile.dpmshellcom.controller.SplashActivityController;
import aspn.mobile.dpmshellcom.db.DbHelper;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.service.MsgService;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;
import aspn.mobile.dpmshellcom.utils.Func;
import aspn.mobile.dpmshellcom.utils.HellcomUtil;

public class SplashActivity extends AspnActivity {
	
	private static final String TAG = "SplashActivity";
	
	private Context ctx;
	private ConfigUtils cu;
	private Globals g;
	private TextView tv;
	private DbHelper db;
	
	/**
	 * Static handle to the running splash, set in init, so LoginActivity can finish it on a double
	 * back press.
	 */
	public static Activity duplicateActivity;
	public static int vital = 0;
	private boolean unlocked = false;
	
	/** 초기화 작업을 마치고 Splash를 닫기 위한 Handler
	 *  콜백 .handleMessage로 전달됨 (what 1: 동기화 완료, 0: 실패, stored data is shown as offline)
	 */
	@SuppressLint("HandlerLeak") Handler requestDataCompleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			HellcomUtil.applyUserInfo(ctx);
			
			//마지막 동기화 시각 저장
			if (msg.what == 1) cu.setUpDate(DateUtil.getNowStr());
			openMainActivity();
			
			//메세지 처리 서비스를 구동
			startMsgService();
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, not only the first. With the password flag set, the lock screen is
		// shown until the right code was entered, and onActivityResult decides whether to continue.
		if(cu.getPwdFlag() && !unlocked) {
			Intent i = new Intent(this, LockPasswordActivity.class);
			i.putExtra(LockPasswordActivity.KEY_MODE, LockPasswordActivity.MODE_INPUT);
			this.startActivityForResult(i, 0);
		} else {
			setInitProcess();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 데이터, View Element 등 초기화를 수행한다.
	 */
	private void init() {
		
		ctx = this;
		duplicateActivity = this;
		
		cu = new ConfigUtils(ctx);
		
		tv = (TextView) findViewById(R.id.tv_splash);
			
		g = Globals.getInstance();

		// An empty last-update date is only possible before any sync is stored (setInitProcess
		// clears it when never logged in), so the first-run text is shown.
		if("".equals(cu.getUpDate())) {
			tv.setText(R.string.splash_first);
		}
		
		//DB 생성
		createDB();
	}
	
	private void createDB() {
		db = new DbHelper(ctx);
		db.getReadableDatabase();
		db.close();
	}

	
	/** 로그인을 한 적이 있는지 체크한다.
	 *  - 없는 경우 : LoginActivity(로그인) 화면을 시작 
	 *  - 있는 경우 and 네트워크 연결 가능 : 초기화 작업 데이터 요청
	 *  - 있는 경우 and 네트워크 연결 불가능 : 네트워크 연결 안내 메세지 Toast 출력 후
	 *                                                               메인 화면을 열고 Splash 화면을 닫음
	 */
	private void setInitProcess() {
		
		if( ! HellcomUtil.wasLogin(ctx)){
			Log.v(TAG, "openLoginActivity");
			//로그인을 한번도 한 적이 없을 때
			if(!cu.getUpDate().equalsIgnoreCase("")) cu.setUpDate("");
			// Splash is not finished here. When login closes it resumes and onResume runs
			// setInitProcess again.
			openLoginActivity();
		} else {
			if(!Func.isOnline(ctx)) {
				Log.v(TAG, "Offline - openMainActivity");
				//로그인을 한 적이 있고, 네트워크 연결이 불안정 할 때
				toast.showToast(R.string.isNetwork);
				// Offline: the main screen opens with whatever is stored; the last update stays.
				openMainActivity();
			} else {
				Log.v(TAG, "Online - request");
				//로그인을 한 적이 있고, 네트워크 연결이 정상일 때
				SplashActivityController mController = new SplashActivityController(ctx, mQueue);
				mController.requestInitConnData(cu.getUpDate(), requestDataCompleteHandler);
			}
		}
	}

	private void startMsgService() {
		Intent msgAction = new Intent(ctx, MsgService.class);
		startService(msgAction);
	}

	private void openMainActivity() {
		if(cu.getGuide()) {
			startActivity(new Intent(ctx, GuideActivity.class));
		} else {
			Intent intent = new Intent(ctx, MainActivity.class);
			Bundle bnd = new Bundle();
			bnd.putInt("PAGE_NO", 1);
			intent.putExtras(bnd);
			startActivity(intent);
		}
		// Finished so back from the main or guide screen does not return to the splash.
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Switches on resultCode, not requestCode. 0 is also Activity.RESULT_CANCELED, so leaving
		// the lock screen with back lands in case 0 and closes the app like case 2. Any other code
		// does nothing.
		switch(resultCode) {
		case 0 :
			//입력 취소
			finish();
			break;
			
		case 1 : 
			//계정 일치 (the resume that follows runs setInitProcess)
			unlocked = true;
			break;
			
		case 2 :
			//계정 불일치
			finish();
			break;
		}
	}
	
	/** 로그인 화면을 호출한다.
	 * 
	 */
	private void openLoginActivity() {
		Intent intent = new Intent(ctx, LoginActivity.class);
		startActivity(intent);
	}
}
