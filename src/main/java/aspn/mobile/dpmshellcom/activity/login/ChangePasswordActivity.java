/*
 * Lets the signed-in user set a new password. A normal mode also requires the old password; a
 * first-change mode does not, and the mode comes from an int extra read in onCreate. The save menu
 * item runs checkPassword, which checks the three fields in order, shows the first problem in an
 * error label and focuses that field. Only when every check passes does it send the old and new
 * passwords to the controller. The controller's reply arrives as a Message in
 * ChangePasswordCallback, which shows a toast and closes the screen on return code 0, or otherwise
 * shows the server's message in red.
 */
package aspn.mobile.dpmshellcom.activity.login;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import aspn.mobile.android.util.KeyboardUtil;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.controller.login.ChangePasswordController;
import aspn.mobile.dpmshellcom.utils.AspnToast;

public class ChangePasswordActivity extends AspnActionBarActivity implements TextView.OnEditorActionListener {
	
	private static final String TAG = "ChangePasswordActivity";
	/**
	 * Intent extra key whose int value is MODE_NORMAL_CHANGE or MODE_FIRST_CHANGE.
	 */
	public static final String ACTIVITY_MODE = "ACTIVITY_MODE";
	public static final int MODE_NORMAL_CHANGE = 0;
	public static final int MODE_FIRST_CHANGE = 1;
	
	private Context mContext;
	private ChangePasswordController mController;
	
	private ActionBar mActionBar;
	private EditText mEdtOld;
	private EditText mEdtNew;
	private EditText mEdtConfirm;
	private TextView mLogError;
	private TextView mTxtUserId;
	
	/** 설정모드
	 * 0 : 비밀번호 변경(default) - 이전 비밀번호 입력 체크
	 * 1 : 초회비밀번호 변경, 최근 접속일자가 없으면 초회 변경
	 */
	private int mMode;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		
		mContext = this;
		
		setInit();
		setDisplay();
		setActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_only, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch(item.getItemId()) 
		{
			// The keyboard is hidden before validation so that the error label and the focused
			// field can be seen.
			case R.id.action_save : 
				KeyboardUtil.hideKeyboard(mContext, mEdtConfirm);
				checkPassword();
				break;
				
			default : 
				// Every other item, including the home/up button enabled in setActionBar, is left
				// to the base class.
				result = super.onOptionsItemSelected(item);
				break;
		}
		
		return result;
	}
	
	private void setInit() {
		// Without the extra, the screen runs in normal mode and demands the old password.
		mMode = getIntent().getIntExtra(ACTIVITY_MODE, MODE_NORMAL_CHANGE);
		// The Handler is built on the UI thread in onCreate, so ChangePasswordCallback runs there
		// and may update views and finish.
		mController = new ChangePasswordController(mContext, mQueue, new Handler(new ChangePasswordCallback()));
	}
	
	private void setDisplay() {
		mEdtOld = (EditText)findViewById(R.id.edtPasswordOld);
		mEdtNew = (EditText)findViewById(R.id.edtPasswordNew);
		mEdtConfirm = (EditText)findViewById(R.id.edtPasswordConfirm);
		mLogError = (TextView)findViewById(R.id.logPasswordError);
		mTxtUserId = (TextView)findViewById(R.id.txtUserId);
		mEdtConfirm.setOnEditorActionListener(this);
		// The user id comes from the shared g object inherited from the base activity.
		mTxtUserId.setText(g.userId);
	}
	
	private void setActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setTitle(R.string.change_password);
		mActionBar.setIcon(R.drawable.ic_hello);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		
		switch(v.getId()) {
			case R.id.edtPasswordConfirm : 
				// Done on the confirm field only hides the keyboard and consumes the action;
				// saving still needs the menu item.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					KeyboardUtil.hideKeyboard(mContext, mEdtConfirm);
					result = true;
				}
				break;
		}
		
		return result;
	}
	
	private boolean checkPassword() {
		String oldStr = mEdtOld.getText().toString();
		String newStr = mEdtNew.getText().toString();
		String confirmStr = mEdtConfirm.getText().toString();
		
		// In first-change mode the old field is not checked, and its text, possibly empty, is
		// still passed to changePassword.
		if(mMode == MODE_NORMAL_CHANGE && oldStr.length() == 0) {
			mLogError.setText(R.string.alt_fail_password_validation);
			mLogError.setTextColor(mContext.getResources().getColor(R.color.c_font_danger));
			mEdtOld.requestFocus();
		} else if(newStr.length() == 0) {
			mLogError.setText(R.string.alt_fail_password_validation);
			mLogError.setTextColor(mContext.getResources().getColor(R.color.c_font_danger));
			mEdtNew.requestFocus();
		} else if(confirmStr.length() == 0) {
			mLogError.setText(R.string.alt_fail_password_validation);
			mLogError.setTextColor(mContext.getResources().getColor(R.color.c_font_danger));
			mEdtConfirm.requestFocus();
		} else if(!newStr.equals(confirmStr)) {
			mLogError.setText(R.string.alt_fail_password_confirm);
			mLogError.setTextColor(mContext.getResources().getColor(R.color.c_font_danger));
			mEdtConfirm.requestFocus();
		} else {
			/** 비밀번호 저장 */
			mController.changePassword(oldStr, newStr);
		}
		
		// The result is always true whatever the outcome; onOptionsItemSelected does not read it.
		return true;
	}
	
	@Override
	protected void onPause() {
		preActivity = this.getClass().getSimpleName();
		super.onPause();
	}

	private class ChangePasswordCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			
			//서버 에러 표시
			int retCode = msg.getData().getInt("RETURN_CODE");
			// Bundle.getInt returns 0 when RETURN_CODE is absent, so a message without that key
			// takes the success branch below.
			String retMsg = msg.getData().getString("RETURN_MSG");
			
			AspnToast toast = new AspnToast(mContext);
			
			// what 10000 is reported only as a server-error toast, and the error label is left as
			// it was.
			if(msg.what == 10000) {
				toast.showToast(R.string.toast_server_error);
			} else {
				
				if(retCode == 0) {
					toast.showToast(R.string.toast_pwd_change_success);
					finish();
				} else {
					mLogError.setTextColor(mContext.getResources().getColor(R.color.c_font_danger));
					mLogError.setText(retMsg);
				}
			}
			
			// Returning false lets the Handler's own handleMessage run afterwards; a plain Handler
			// does nothing there.
			return false;
		}
	}

}
