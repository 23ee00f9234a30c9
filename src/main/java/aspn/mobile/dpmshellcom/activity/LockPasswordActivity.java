/*
 * Reads a four-character lock code from four single-character boxes and acts on it according to
 * the KEY_MODE extra. afterTextChanged, shared by all boxes, moves focus to the first empty box
 * and, once all are filled, joins them and checks them against compareKey. MODE_INPUT returns
 * result 1 on a match. MODE_CONFIRM either collects a new code twice or re-checks an existing one,
 * and then saves it with the flag on. MODE_DISABLE clears the stored code and flag. The home
 * button and the back key finish with result 2.
 */
package aspn.mobile.dpmshellcom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import aspn.mobile.android.util.KeyboardUtil;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;

public class LockPasswordActivity extends ActionBarActivity implements TextWatcher, View.OnKeyListener {
	private EditText txtPasswd1;
	private EditText txtPasswd2;
	private EditText txtPasswd3;
	private EditText txtPasswd4;
	
	private TextView lblPasswordHint;
	private Context ctx;
	private ConfigUtils cu;
	
	/**
	 * Intent extra name whose value is one of the MODE_ constants; a missing extra falls back to
	 * MODE_INPUT.
	 */
	public static final String KEY_MODE = "KEY_MODE";
	
	public static final int MODE_INPUT = 0;
	public static final int MODE_CONFIRM = 1;
	public static final int MODE_DISABLE = 2;
	public static final String PASSWORD = "PASSWORD";
	
	private int currentMode;
	/**
	 * Starts as the stored code from ConfigUtils. In MODE_CONFIRM with no stored code, it holds
	 * the first entry in memory until the second entry is checked.
	 */
	private String compareKey;
	private String inputPassword;
	private ActionBar actionBar;
	private final String TAG = LockPasswordActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);
		
		ctx = this;
		cu = new ConfigUtils(ctx);
		currentMode = getIntent().getIntExtra(KEY_MODE, MODE_INPUT);
		compareKey = cu.getPwd();
		
		setInit();
		setDisplay();
		setActionBar();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		KeyboardUtil.showKeyboard(ctx);
	}
	
	private void setDisplay() {
		lblPasswordHint = (TextView) findViewById(R.id.lblPasswordHint);
		
		if (currentMode == MODE_CONFIRM) { // 비밀번호 최초 입력 처리
			// An empty stored code means a brand-new code is being set, so the hint asks for a new
			// entry. Otherwise it asks for the existing code.
			if ("".equals(compareKey)) {
				lblPasswordHint.setText(R.string.set_pwd_new_input);
			} else {
				lblPasswordHint.setText(R.string.set_pwd_confirm_input);
			}
		} else {
			lblPasswordHint.setText(R.string.set_pwd_input);
		}
	}

	private void setInit() {
		txtPasswd1 = (EditText) findViewById(R.id.edtPassword1);
		txtPasswd2 = (EditText) findViewById(R.id.edtPassword2);
		txtPasswd3 = (EditText) findViewById(R.id.edtPassword3);
		txtPasswd4 = (EditText) findViewById(R.id.edtPassword4);		
		
		txtPasswd1.addTextChangedListener(this);
		txtPasswd2.addTextChangedListener(this);
		txtPasswd3.addTextChangedListener(this);
		txtPasswd4.addTextChangedListener(this);
		
		txtPasswd1.setOnKeyListener(this);
		txtPasswd2.setOnKeyListener(this);
		txtPasswd3.setOnKeyListener(this);
		txtPasswd4.setOnKeyListener(this);
		
		txtPasswd1.requestFocus();
	}
	
	private void setActionBar() {
		actionBar = getSupportActionBar(); 
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setLogo(R.drawable.logo_hello);
		if (currentMode == MODE_INPUT) {
			actionBar.setTitle(R.string.str_input_pwd);
		} else {
			actionBar.setTitle(R.string.str_lock);
		}
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_actionbar));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch(item.getItemId()) {
		case android.R.id.home:
			Intent in = new Intent();
			// Result code 2 is used both here and on the back key, versus 1 for a successful
			// MODE_INPUT match.
			setResult(2, in);
			finish();
			KeyboardUtil.hideKeyboard(ctx, txtPasswd4);
			break;
		default:
			returnValue = super.onOptionsItemSelected(item); 
			break;
		}
		
		return returnValue;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK:
				Intent in = new Intent();
				setResult(2, in);
				finish();
				KeyboardUtil.hideKeyboard(ctx, txtPasswd4);
				break;
		}
		
		// Returns false for every key, including after back has already finished the screen.
		return false;
	}
	
	/**
	 * Each setText("") calls afterTextChanged again, but box 1 is then empty, so that call only
	 * refocuses box 1 and never reaches the mode logic.
	 */
	private void clearPassword() {
		txtPasswd1.setText("");
		txtPasswd2.setText("");
		txtPasswd3.setText("");
		txtPasswd4.setText("");
		
		txtPasswd1.requestFocus();
	}
		
	@Override
	public void afterTextChanged(Editable s) {
		String pw1 = txtPasswd1.getText().toString().trim();
		String pw2 = txtPasswd2.getText().toString().trim();
		String pw3 = txtPasswd3.getText().toString().trim();
		String pw4 = txtPasswd4.getText().toString().trim();		
		
		// Runs after a change in any box, so typing in box 1 moves focus to box 2. For example,
		// "1" in box 1 with the rest empty focuses box 2, and a full set goes on to the check.
		if (pw1.length() == 0) {
			txtPasswd1.requestFocus();
		} else if (pw2.length() == 0) {
			txtPasswd2.requestFocus();
		} else if (pw3.length() == 0) {
			txtPasswd3.requestFocus();
		} else if (pw4.length() == 0) {
			txtPasswd4.requestFocus();
		} else {
			// Boxes holding "1","2","3","4" give "1234", after each box value is trimmed.
			inputPassword = pw1 + pw2 + pw3 + pw4;
			
			switch (currentMode) {
			case MODE_INPUT:
				if(compareKey.equals(inputPassword)) {
					Intent in = new Intent();
					setResult(1, in);
										
					KeyboardUtil.hideKeyboard(ctx, txtPasswd4);
					
					finish();
				} else {
					lblPasswordHint.setText(R.string.set_pwd_miss_match);
					lblPasswordHint.setTextColor(ctx.getResources().getColor(R.color.c_font_danger));
					clearPassword();
				}	
				
				break;	
			case MODE_CONFIRM: // 비밀번호 최초 입력 처리
				if ("".equals(compareKey)) {
					// The first entry is kept only in memory; the boxes are cleared and the hint
					// asks for the same code again.
					compareKey = inputPassword;
					
					clearPassword();
					lblPasswordHint.setText(R.string.set_pwd_confirm_input);
				} else {
					if (compareKey.equals(inputPassword)) {
						// Second entry matched, so the code is persisted and the lock flag set.
						cu.setPwd(compareKey);
						cu.setPwdFlag(true);
						
						KeyboardUtil.hideKeyboard(ctx, txtPasswd4);
						finish();
					} else {
						// On a mismatch the first entry is discarded, so the next full entry is
						// treated as a new first entry.
						compareKey = "";
						lblPasswordHint.setText(R.string.set_pwd_miss_match);
						lblPasswordHint.setTextColor(ctx.getResources().getColor(R.color.c_font_danger));
						clearPassword();
					}					
				}
				break;
			case MODE_DISABLE:
				if(compareKey.equals(inputPassword)) {
					// The stored code is set back to empty, which is what setDisplay and
					// MODE_CONFIRM read as "no code set".
					cu.setPwd("");
					cu.setPwdFlag(false);
					
					KeyboardUtil.hideKeyboard(ctx, txtPasswd4);
					finish();
				} else {
					lblPasswordHint.setText(R.string.set_pwd_miss_match);
					lblPasswordHint.setTextColor(ctx.getResources().getColor(R.color.c_font_danger));
					clearPassword();
				}	
				break;
			}
			
			if (currentMode == MODE_INPUT) {
				
			} else if (currentMode == MODE_CONFIRM) { // 비밀번호 최초 입력 처리
				
			} else { // 비밀번호 해제
				
			}
		} 
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Acts only on the ACTION_UP of the delete key and consumes it. In box 3 or 4 it clears
		// the previous box and focuses it; in boxes 1 and 2 it clears box 1. Other keys return
		// false and go on to normal handling.
		if (KeyEvent.KEYCODE_DEL == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
			switch (v.getId()) {
			case R.id.edtPassword1:
				txtPasswd1.setText("");
				txtPasswd1.requestFocus();
				break;
			case R.id.edtPassword2:
				txtPasswd1.setText("");
				txtPasswd1.requestFocus();
				break;
			case R.id.edtPassword3:
				txtPasswd2.setText("");
				txtPasswd2.requestFocus();
				break;
			case R.id.edtPassword4:
				txtPasswd3.setText("");
				txtPasswd3.requestFocus();
				break;
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
	}
}
