/*
 * Settings screen for the lock password, guide, location service, profile, version, help and a
 * bulk data download. onResume copies the stored ConfigUtils flags into the checkboxes and closes
 * the screen if the login is empty or belongs to a different user than the one seen in init. A
 * data download calls downAll, which starts three controller downloads that share mQueue and the
 * three list fields. Handler h, which is handed to the controller, counts SUCCESS messages. After
 * the third one, a background thread writes all three lists through InsertDB, and message 3 then
 * restores the update icon. downFlag blocks a second download while one is running.
 */
package aspn.mobile.dpmshellcom.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.login.ModifyProfileActivity;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.controller.SettingActivityController;
import aspn.mobile.dpmshellcom.db.InsertDB;
import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;
import aspn.mobile.dpmshellcom.db.bean.GroupDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.location.LocationService;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;
import aspn.mobile.dpmshellcom.utils.Func;

import java.util.ArrayList;

public class SettingActivity extends AspnActionBarActivity implements View.OnClickListener {
	
	private SettingActivityController controller;
	private ConfigUtils cu;
	private String userId;
	
	private CheckBox cb_pwd;
	private CheckBox cb_guide;
	private CheckBox cb_location;
	private ImageView iv_update;
	private ProgressBar pb;
	
	/**
	 * Filled by the three controller downloads and passed together to InsertDB.insertAll once all
	 * three have succeeded.
	 */
	private ArrayList<UserDbBean> userList;
	private ArrayList<GroupDbBean> groupList;
	private ArrayList<DeptDbBean> deptList;

	/**
	 * Message codes handled by h. Code 3, handled there as a literal, signals that the database
	 * insert has finished.
	 */
	private final int SUCCESS = 1;
	private final int FAULT = 2;
	/**
	 * Number of SUCCESS messages in the current download run. It reaches 3 when the user, group
	 * and dept downloads have all reported success.
	 */
	private int flag = 0;
	/**
	 * Set to 1 while a download run is in progress so repeated taps on the download row are
	 * ignored. It goes back to 0 on FAULT or after the insert.
	 */
	private int downFlag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		init();
	}
	
	@Override
	protected void onPause() {
		preActivity = this.getClass().getSimpleName();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-read on every resume so the checkbox reflects changes made elsewhere, such as in
		// LockPasswordActivity, which the password checkbox opens.
		if(cu.getPwdFlag()) {
			cb_pwd.setChecked(true);
		} else {
			cb_pwd.setChecked(false);
		}

		if(cu.getGuide()) {
			cb_guide.setChecked(true);
		} else {
			cb_guide.setChecked(false);
		}

		if(cu.getLocationService()) {
			cb_location.setChecked(true);
		} else {
			cb_location.setChecked(false);
		}
		
		 // userId was captured in init. If the global key is empty or another user id is now
		 // logged in, this screen closes instead of showing that user's settings.
		 if(g.userKey == null || g.userKey.length() == 0 || !userId.equals(g.userId)) this.finish();
	}

	/**
	 * Runs handleMessage on the main thread, so it may update the views. The background insert
	 * thread posts message 3 back here.
	 */
	@SuppressLint("HandlerLeak")
	Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch (msg.what) {
			case SUCCESS:
				// Example: three SUCCESS messages take flag to 1, 2 and 3, and only the third
				// starts the insert. A FAULT after one success resets flag to 0, so the next run
				// counts from zero.
				flag++;
				if(3 == flag) {
					// The insert runs off the main thread. The counters are reset and message 3 is
					// sent in finally, so the progress bar is hidden and the next tap can start over
					// even when the insert throws.
					new Thread() {
						public void run() {
							try {
								new InsertDB(ctx).insertAll(userList, deptList, groupList);
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								flag = 0;
								downFlag = 0;
								h.sendEmptyMessage(3);
							}
						}
					}.start();
				}
				break;
			case FAULT:
				// Cancels pending requests in mQueue tagged with ctx, so the remaining downloads
				// of a failed run do not report later. Both counters are then reset so a new tap
				// can start over.
				mQueue.cancelAll(ctx);
				flag = 0;
				downFlag = 0;
				toast.showToast(R.string.fail);
				pb.setVisibility(View.GONE);
				iv_update.setVisibility(View.VISIBLE);
				toast.showToast(R.string.str_update_fail);
				break;
				
			// Sent from the insert thread's finally block after the counters have been reset.
			case 3:
				pb.setVisibility(View.GONE);
				iv_update.setVisibility(View.VISIBLE);
				toast.showToast(R.string.str_update_success);
				break;
				
			default:
				break;
			}
		}
	};
	

	private void init() {
		ctx = this;
		actionBar.setTitle(R.string.str_setting);
		
		// The controller is obtained through getInstance with this activity and h, which it can
		// use to report download results.
		controller = SettingActivityController.getInstance(this, h);
		cu = new ConfigUtils(this);
		// Remembered here so onResume can detect a change of logged-in user.
		userId = g.userId;

		RelativeLayout rl_profile = (RelativeLayout) findViewById(R.id.rl_set_profile);
		RelativeLayout rl_version = (RelativeLayout) findViewById(R.id.rl_set_version);
		RelativeLayout rl_help = (RelativeLayout) findViewById(R.id.rl_set_help);
		RelativeLayout rl_down = (RelativeLayout) findViewById(R.id.rl_set_dataDown);
		TextView tv_version = (TextView) findViewById(R.id.tv_set_version);
		
		rl_profile.setOnClickListener(this);
		rl_version.setOnClickListener(this);
		rl_help.setOnClickListener(this);
		rl_down.setOnClickListener(this);
		// Shows the package versionName after "| ver ", or nothing after it if the package lookup
		// fails.
		tv_version.setText("| ver "+getCurrentVersion(ctx));
		
		cb_pwd = (CheckBox) findViewById(R.id.checkBox_set_pwd);
		cb_guide = (CheckBox) findViewById(R.id.checkBox_set_guide);
		cb_location = (CheckBox) findViewById(R.id.checkBox_set_location);
		iv_update = (ImageView) findViewById(R.id.imageView_set_update);
		pb = (ProgressBar) findViewById(R.id.progressBar_set);
		
		cb_guide.setOnClickListener(this);
		cb_pwd.setOnClickListener(this);
		cb_location.setOnClickListener(this);
		
		userList = new ArrayList<UserDbBean>();
		groupList = new ArrayList<GroupDbBean>();
		deptList = new ArrayList<DeptDbBean>();
	}
	
	/**
	 * Shows the progress bar, then starts the three downloads into the list fields. The user and
	 * dept downloads also receive the stored update date from cu.getUpDate().
	 */
	private void downAll() {
		pb.setVisibility(View.VISIBLE);
		iv_update.setVisibility(View.GONE);
		
		controller.downUserList(g.userId, g.userKey, mQueue, userList, cu.getUpDate());
		controller.downGroupList(g.userId, g.userKey, mQueue, groupList);
		controller.downDeptList(g.userId, g.userKey, mQueue, deptList, cu.getUpDate());
	}

	/**
	 * Returns the app's versionName, or an empty string when PackageManager throws
	 * NameNotFoundException.
	 */
	private String getCurrentVersion(Context context) {
		String version = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The tap does not change the password flag here. It opens LockPasswordActivity in disable
		// mode when a password is set and in confirm mode otherwise, and onResume later re-syncs
		// the checkbox.
		case R.id.checkBox_set_pwd:
			Intent in = new Intent(ctx, LockPasswordActivity.class);
			if(cu.getPwdFlag()) {
				in.putExtra(LockPasswordActivity.KEY_MODE, LockPasswordActivity.MODE_DISABLE);
			} else {
				in.putExtra(LockPasswordActivity.KEY_MODE, LockPasswordActivity.MODE_CONFIRM);
			}
			startActivity(in);
			
			break;
			
		case R.id.checkBox_set_guide:
			// Stores the opposite of the current guide flag. The checkbox has already toggled
			// itself on the click.
			if(cu.getGuide()) {
				cu.setGuide(false);
			} else {
				cu.setGuide(true);
			}
			break;
			
		case R.id.checkBox_set_location:
			// Turning location off or on needs confirmation in a dialog that cannot be cancelled
			// by other means. Choosing cancel puts the checkbox back, because the tap has already
			// toggled it.
			if(cu.getLocationService()) {
				AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
				ab.setTitle(R.string.alert_location_title);
				ab.setMessage(R.string.alert_location_no_contents).setCancelable(false).
				setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cu.setLocationService(false);
						// requestDisconnect is only called when
						// LocationServiceActivity.locationService is not null.
						if(LocationServiceActivity.locationService != null) LocationService.requestDisconnect();
						dialog.dismiss();
					}
				}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cb_location.setChecked(true);
						dialog.dismiss();
					}
				}).show();
			} else {
				AlertDialog.Builder ab = new AlertDialog.Builder(ctx);
				ab.setTitle(R.string.alert_location_title);
				ab.setMessage(R.string.alert_location_contents).setCancelable(false).
				setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cu.setLocationService(true);
						// Starts the service through a LocationServiceActivity built with ctx
						// rather than through an Intent.
						LocationServiceActivity locationServiceActivity = new LocationServiceActivity(ctx);
						locationServiceActivity.startLocationService();
						dialog.dismiss();
					}
				}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cb_location.setChecked(false);
						dialog.dismiss();
					}
				}).show();
			}
			break;
			
		case R.id.rl_set_profile:
			Intent profileIntent = new Intent(ctx, ModifyProfileActivity.class);
			startActivity(profileIntent);
			break;
			
		case R.id.rl_set_version:
			Intent intent = new Intent(ctx, SettingVersionActivity.class);
			startActivity(intent);
			break;
			
		case R.id.rl_set_dataDown:
			if(Func.isOnline(ctx)) {
				// Starts a run only when none is active, that is when downFlag is 0.
				if(downFlag == 0) {
					downFlag = 1;
					downAll();
				}
			} else {
				toast.showToast(R.string.isNetwork);
			}
			break;
			
		case R.id.rl_set_help:
			// Reuses the intent variable declared in the rl_set_version case, since all cases of a
			// switch share one scope.
			intent = new Intent(ctx, SettingHelpActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
