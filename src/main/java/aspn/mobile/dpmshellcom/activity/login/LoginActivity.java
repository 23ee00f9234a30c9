/*
 * Collects email, password, server address and port, builds an API prefix from the server and
 * port, and hands the credentials to LoginController. doLogin runs from onClick with the login
 * button's id or from Done on the port field. It checks that no field is empty, checks that the
 * prefix parses as a URL and stores it in the shared g.apiPrefix, then shows a non-cancelable
 * progress dialog and calls the controller. The reply returns on a UI-thread Handler to
 * LoginCallback. On success it records an isLogin preference, opens the password change screen in
 * first-change mode when no last connection date exists, and closes this screen. Pressing back
 * twice within two seconds closes this screen and the splash screen.
 */
package aspn.mobile.dpmshellcom.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import aspn.mobile.android.util.KeyboardUtil;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.SplashActivity;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.controller.login.LoginController;
import aspn.mobile.dpmshellcom.db.bean.CertDbBean;
import aspn.mobile.dpmshellcom.utils.AspnToast;
import aspn.mobile.dpmshellcom.utils.IntentUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class LoginActivity extends AspnActionBarActivity implements View.OnClickListener, TextView.OnEditorActionListener {

	private static final String TAG = "LoginActivity";

	private LoginController mController;

	private ActionBar mActionBar;
	private EditText mEdtLoginEmail;
	private EditText mEdtLoginPassword;
	private EditText mEdtLoginServer;
	private EditText mEdtLoginPort;
	private TextView mLogError;
	
	private ProgressDialog mProgressDialog;
	
	private long back;

	/**
	 * Starts at 0, so the first back press gives an interval equal to the current epoch millis,
	 * far above the limit, and only shows the toast.
	 */
	private long backPressedTime = 0;
	/**
	 * Double-back window in milliseconds; onKeyDown compares it inclusively.
	 */
	private final long FINISH_INTERVAL_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ctx = this;

		setInit();
		setActionBar();
		setDisplay();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_only, menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void setInit() {
		// The Handler is built here on the UI thread, so LoginCallback may change views, close the
		// dialog and finish.
		mController = new LoginController(ctx, mQueue, new Handler(new LoginCallback()));
	}

	private void setActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.hide();
	}

	private void setDisplay() {
		mEdtLoginEmail = (EditText) findViewById(R.id.edtLoginEmail);
		mEdtLoginPassword = (EditText) findViewById(R.id.edtLoginPassword);
		mEdtLoginServer = (EditText) findViewById(R.id.edtLoginServer);
		mEdtLoginPort = (EditText) findViewById(R.id.edtLoginPort);
		mLogError = (TextView) findViewById(R.id.logLoginError);
		TextView linkMailMaster = (TextView) findViewById(R.id.linkMailMaster);
		
		// The server field starts with a default address that the user can edit before logging in.
		mEdtLoginServer.setText("http://api-server.example");
		
		mEdtLoginPort.setOnEditorActionListener(this);
		// ORs in the underline flag so that the link keeps its existing paint flags.
		linkMailMaster.setPaintFlags(linkMailMaster.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		linkMailMaster.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			doLogin();
			break;

		case R.id.linkMailMaster:
			// Passes the inquiry address, title and chooser-title strings from resources, with an
			// empty string, to IntentUtil.intentEmail.
			IntentUtil.intentEmail(ctx, "plain/text", ctx.getString(R.string.inquiry_address),
					ctx.getString(R.string.inquiry_title),
					 "",
					getResources().getString(R.string.inquiry_mail_choice_title));
			break;
		}
	}

	/**
	 * Checks email, password, server and port in that order; the first empty one gets its message
	 * and focus. The label is hidden only when all four have text. Text is not trimmed here, so a
	 * port of "  " passes and is then dropped in getApiPrefix.
	 */
	private boolean checkEdtValidation() {
		boolean valid = false;
		String emailStr = mEdtLoginEmail.getText().toString();
		String passwordStr = mEdtLoginPassword.getText().toString();
		String serverStr = mEdtLoginServer.getText().toString();
		String portStr = mEdtLoginPort.getText().toString();

		if (emailStr.length() == 0) {
			setLogError(R.string.alt_fail_email_validation);
			mEdtLoginEmail.requestFocus();
		} else if (passwordStr.length() == 0) {
			setLogError(R.string.alt_fail_password_validation);
			mEdtLoginPassword.requestFocus();
		} else if (serverStr.length() == 0) {
			setLogError(R.string.alt_fail_server_validation);
			mEdtLoginServer.requestFocus();
		} else if (portStr.length() == 0) {
			setLogError(R.string.alt_fail_port_validation);
			mEdtLoginPort.requestFocus();
		} else {
			mLogError.setVisibility(View.INVISIBLE);
			valid = true;
		}

		return valid;
	}

	/**
	 * Resolves the resource id to its string so that both overloads show the label the same way.
	 */
	private void setLogError(int msg) {
		setLogError(ctx.getString(msg));
	}

	private void setLogError(String msg) {
		mLogError.setText(msg);
		mLogError.setVisibility(View.VISIBLE);
	}

	/**
	 * An existing dialog is reused with its first message; only closeProgress, by nulling the
	 * field, makes the next call build one with a new message.
	 */
	private void openProgress(String message) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(message);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.show();
	}

	private void closeProgress() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Keyboard first, then validation. When getApiPrefix returns null it has already shown the
	 * alert, and g.apiPrefix is left null with no request sent. The controller receives the raw
	 * server and port texts, not the built prefix.
	 */
	private void doLogin() {
		KeyboardUtil.hideKeyboard(ctx, mEdtLoginPort);
		if (checkEdtValidation()) {
			g.apiPrefix = getApiPrefix();

			if (g.apiPrefix != null) {
				openProgress(ctx.getString(R.string.alt_login_wait));
				mController.login(mEdtLoginEmail.getText().toString(), mEdtLoginPassword
						.getText().toString(), mEdtLoginServer.getText().toString(), mEdtLoginPort
						.getText().toString());
			}
		}
	}

	private void alertInvalidUri() {
		new AlertDialog.Builder(ctx)
		.setTitle("API 서버 체크 실패")
		.setMessage("API 서버주소가 올바르지 않습니다. 서버주소는 \"http://api.example\"의 형태로 입력해 주세요.")
		.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mEdtLoginServer.requestFocus();
			}
		}).show();
	}

	/**
	 * 서버주소와 포트로 API 접두어를 생성한다.
	 * 
	 * @return API 서버 주소 접두어, 유효하지 않으면 null
	 */
	private String getApiPrefix() {
		Log.i(TAG, "getApiPrefix");
		String serverName = mEdtLoginServer.getText().toString().trim();
		String portStr = mEdtLoginPort.getText().toString().trim();
		String apiPrefix;

		apiPrefix = serverName + (portStr.length() > 0 ? (":" + portStr) : "");

		/* API URI 유효성 체크 */
		Log.d(TAG, "before check: " + apiPrefix);
		
		// java.net.URL throws MalformedURLException when there is no protocol, as for "host:8080"
		// or "api.example", so such input reaches the alert in the catch.
		try {
			URL apiUrl = new URL(apiPrefix);
			Log.d(TAG, "getAuthority: " + apiUrl.getAuthority());
			Log.d(TAG, "getDefaultPort: " + apiUrl.getDefaultPort());
			Log.d(TAG, "getFile: " + apiUrl.getFile());
			Log.d(TAG, "getHost: " + apiUrl.getHost());
			Log.d(TAG, "getPath: " + apiUrl.getPath());
			Log.d(TAG, "getPort: " + apiUrl.getPort());
			Log.d(TAG, "getProtocol: " + apiUrl.getProtocol());
			Log.d(TAG, "getQuery: " + apiUrl.getQuery());
			Log.d(TAG, "getRef: " + apiUrl.getRef());
			Log.d(TAG, "getUserInfo: " + apiUrl.getUserInfo());

			// An empty protocol is also turned into the alert and a null result.
			if (apiUrl.getProtocol().length() == 0) {
				this.alertInvalidUri();
				apiPrefix = null;
			} else {
				// On success the prefix becomes the URL's external form, which later requests
				// build on through g.apiPrefix.
				apiPrefix = apiUrl.toString();
				Log.d(TAG, "after check: " + apiPrefix);
			}
		} catch (MalformedURLException e) {
			Log.w(TAG, "API URI 파싱 실패", e);
			this.alertInvalidUri();
			apiPrefix = null;
		}

		return apiPrefix;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;

		switch (v.getId()) {
		case R.id.edtLoginPort:
			// Done on the port field starts the login and consumes the action; other actions are
			// not consumed.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				doLogin();
				result = true;
			}
			break;
		}

		return result;
	}

	@Override
	protected void onPause() {
		// Stores this screen's simple class name in the inherited preActivity field before the
		// base pause runs.
		preActivity = this.getClass().getSimpleName();
		super.onPause();
	}

	private class LoginCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {

			// A missing RETURN_CODE reads as 0 and so counts as success.
			int retCode = msg.getData().getInt("RETURN_CODE");
			String retMsg = msg.getData().getString("RETURN_MSG");
			// The bean is read only on the success path, where its last connection date decides
			// whether the first password change follows.
			CertDbBean bean = (CertDbBean)msg.getData().getSerializable("DB_BEAN");

			AspnToast toast = new AspnToast(ctx);
			
			// 서버 에러
			if (msg.what == 10000) {
				toast.showToast(R.string.toast_server_error);
			} else {
				if (retCode == 0) {
					// commit writes the flag synchronously before the next screen starts.
					PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("isLogin", true).commit();
					// A null or empty last connection date opens ChangePasswordActivity in
					// first-change mode. This screen finishes right after, so leaving that screen
					// does not come back to login.
					if(bean.getLastConnDt() == null || bean.getLastConnDt().length() == 0) {
						Intent intent = new Intent(ctx, ChangePasswordActivity.class);
						intent.putExtra(ChangePasswordActivity.ACTIVITY_MODE, ChangePasswordActivity.MODE_FIRST_CHANGE);
						startActivity(intent);
					}
					
					finish();
				} else {
					setLogError(retMsg);
				}
			}
			
			// The progress dialog is closed on every reply, including the server-error and failure
			// branches.
			closeProgress();

			return false;
		}

	}
	
	/*
	 * @name onKeyDown
	 * @desc 백버튼을 두번 눌렀을 때 로그인 화면과 Splash 화면을 닫는다.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: presses at 10,000 ms and 11,500 ms give 1,500, which closes both screens; a
			// second press at 13,000 ms gives 3,000, which resets the time and shows the toast
			// again. A negative interval, as after a clock change, counts as a first press.
			long tempTime = System.currentTimeMillis();
			long intervalTime = tempTime - backPressedTime;

			if (0 <= intervalTime
					&& FINISH_INTERVAL_TIME >= intervalTime) {
				// duplicateActivity is the static reference set in SplashActivity.init, so the
				// splash screen closes together with this one.
				Activity sa = SplashActivity.duplicateActivity;
				
				finish();
				sa.finish();
			} else {
				backPressedTime = tempTime;
				toast.showToast(R.string.again);
			}
		}
		return false;
	}

}
