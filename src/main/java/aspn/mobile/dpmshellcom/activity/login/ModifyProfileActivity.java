/*
 * Shows and edits the signed-in user's profile: name, rank and department are read-only, while
 * mobile, email, phone and keyword each unlock through their button or the keyboard Done action
 * and are saved one at a time through ModifyProfileController. The profile bean loaded in setInit
 * is the shared state: displayProfile renders it, setEditMode writes one field into it before
 * sending it, and ProfileChangeCallback redisplays it when the controller's handler reports back.
 * The photo flow runs a chooser dialog, then camera or album, then a square crop, then saves a PNG
 * and uploads it with AsyncHttpClient. Logout clears the login flag, leaves every chat room over
 * XMPP and waits for the controller's logout message before returning to the splash screen.
 */
package aspn.mobile.dpmshellcom.activity.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import aspn.mobile.android.util.KeyboardUtil;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.SplashActivity;
import aspn.mobile.dpmshellcom.api.bean.PhotoApiBean;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.controller.login.ModifyProfileController;
import aspn.mobile.dpmshellcom.controller.messenger.RoomController;
import aspn.mobile.dpmshellcom.db.bean.RoomDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.RoomDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.location.LocationService;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.utils.AspnToast;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;
import aspn.mobile.dpmshellcom.utils.RoundedAvatarDrawable;
import aspn.mobile.dpmshellcom.xmpp.XMPPApi;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * @화면명 개인정보 수정
 * @파일명 ModifyProfileActivity.java
 */
public class ModifyProfileActivity extends AspnActionBarActivity implements View.OnClickListener, TextView.OnEditorActionListener {
	private static final String	TAG	= "ModifyProfileActivity";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
	 * camera capture, an album pick and a finished crop apart.
	 */
	private static final int PICK_FROM_CAMERA = 0;
	private static final int PICK_FROM_ALBUM = 1;
	private static final int CROP_FROM_CAMERA = 2;
	
	// Message(Receiver) - HelloCompany 로그아웃
	private static final int LOGOUT_SUCCESS = 4;

	private ActionBar mActionBar;
	private ImageButton mBtnModifyMobile;
	private ImageButton mBtnModifyEmail;
	private ImageButton mBtnModifyPhone;
	private ImageButton mBtnModifyKeyword;
	
	private ImageView mProfileImage;
	private TextView mTxtName;
	private TextView mTxtRank;
	private TextView mTxtDepartment;
	private EditText mEdtMobile;
	private EditText mEdtEmail;
	private EditText mEdtphone;
	private EditText mEdtKeyword;
	private EditText mEdtPort;
	private RelativeLayout mAreaCameraStart;
	
	/** Image 관련 변수 */
	private Uri mImageCaptureUri;
	/** true when mImageCaptureUri is the user's album picture, not a capture to delete */
	private boolean mFromAlbum;

	/**
	 * Profile being shown and edited; null until the controller returns one, and every display and
	 * save path checks it first.
	 */
	private UserDbBean mProfileDbBean;
	private UserDbBean mUserDbBean;
	
	private ModifyProfileController mController;
	
	private ConfigUtils cu;
	private RoomController mRoomController;

	/**
	 * Order matters: ctx must be set before ConfigUtils and the controller use it, and setInit
	 * must load the profile before setDisplay decides whether to render it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_profile);

		ctx = this;
		cu = new ConfigUtils(ctx);
		setInit();
		setActionBar();
		setDisplay();
	}

	/**
	 * 해당 변수 및 객체 초기화하는 함수
	 */
	private void setInit() {
		// The Handler is created on the UI thread here, so controller replies reach
		// ProfileChangeCallback on that thread and may touch views directly.
		mController = new ModifyProfileController(this, mQueue, new Handler(new ProfileChangeCallback()));
		
		// Local DB에서 가져오기
		mProfileDbBean = mController.getProfile();
		
		UserDb userDb = new UserDb(this);
		mUserDbBean = userDb.get(g.userId);
	}

	/**
	 * 해당 ActionBar 설정하는 함수
	 */
	private void setActionBar() {
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setTitle("개인정보 수정");
		mActionBar.setIcon(R.drawable.ic_hello);
	}

	/**
	 * 해당 Activity의 View 객체들을 설정하는 함수
	 */
	private void setDisplay() {
		mAreaCameraStart = (RelativeLayout) findViewById(R.id.areaCameraStart);
		
		mBtnModifyMobile = (ImageButton) findViewById(R.id.btnModifyMobile);
		mBtnModifyEmail = (ImageButton) findViewById(R.id.btnModifyEmail);
		mBtnModifyPhone = (ImageButton) findViewById(R.id.btnModifyphone);
		mBtnModifyKeyword = (ImageButton) findViewById(R.id.btnModifyKeyword);
		
		mProfileImage = (ImageView) findViewById(R.id.profileImage);

		mTxtName = (TextView) findViewById(R.id.txtName);
		mTxtRank = (TextView) findViewById(R.id.txtRank);
		mTxtDepartment = (TextView) findViewById(R.id.txtDepartment);
		mEdtMobile = (EditText) findViewById(R.id.edtMobile);
		mEdtEmail = (EditText) findViewById(R.id.edtEmail);
		mEdtphone = (EditText) findViewById(R.id.edtphone);
		mEdtKeyword = (EditText) findViewById(R.id.edtKeyword);

		mAreaCameraStart.setOnClickListener(this);
		mEdtMobile.setOnEditorActionListener(this);
		mEdtEmail.setOnEditorActionListener(this);
		mEdtphone.setOnEditorActionListener(this);
		mEdtKeyword.setOnEditorActionListener(this);

		// Reformats the mobile number as the user types, matching the formatNumber output used
		// when the field is filled.
		mEdtMobile.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		
		/**프로파일 이미지 */
		Bitmap profileDefault = BitmapFactory.decodeResource(getResources(), R.drawable.img_profile_none);
		// The default avatar is drawn first so the screen never shows an empty frame while the
		// profile or its photo is missing.
		RoundedAvatarDrawable drawableProfile = new RoundedAvatarDrawable(profileDefault);	
		mProfileImage.setImageDrawable(drawableProfile);
			

		if (mProfileDbBean != null) {
			/** 프로파일 정보 반영 */
			displayProfile();
		}

	}
	
	private void displayProfile(){
		if (mProfileDbBean == null) {
			
			Log.w(TAG, "Local DB is Null!!");
			Toast.makeText(getApplicationContext(), "Local DB is NULL!!", 
				Toast.LENGTH_SHORT).show();
			
		}else{
			Log.i(TAG, "===== Display profile =====");
			Log.d(TAG, "getName: " + mProfileDbBean.getName());
			Log.d(TAG, "getDuty: " + mProfileDbBean.getDuty());
			Log.d(TAG, "getDeptNm: " + mProfileDbBean.getDeptNm());
			Log.d(TAG, "getMobileNo: " + mProfileDbBean.getMobileNo());
			Log.d(TAG, "getEmail: " + mProfileDbBean.getEmail());
			Log.d(TAG, "getPhoneNo: " + mProfileDbBean.getPhoneNo());
			Log.d(TAG, "getKeyword: " + mProfileDbBean.getKeyword());
			
			mTxtName.setText(mProfileDbBean.getName());
			// Rank comes from the profile bean, the user table row for g.userId (or the server's
			// copy of it when no row was stored).
			mTxtRank.setText(mProfileDbBean.getOccpgrdDesc());
			mTxtDepartment.setText(mProfileDbBean.getDeptNm());
			mEdtEmail.setText(mProfileDbBean.getEmail());
			mEdtMobile.setText(PhoneNumberUtils.formatNumber(mProfileDbBean.getMobileNo()));
			mEdtphone.setText(PhoneNumberUtils.formatNumber(mProfileDbBean.getPhoneNo()));
			mEdtKeyword.setText(mProfileDbBean.getKeyword());
			
			/**프로파일 이미지 다운로드 */
			if (mProfileDbBean.getPhotoUrl() != null && mProfileDbBean.getPhotoUrl().length() > 0) {
				// The server image URL needs the user's key as a query parameter; only the bare
				// URL is kept in photoUrl for logging.
				String imageUrl = mProfileDbBean.getPhotoUrl() + "?userKey=" + g.userKey;
				// 로그에는 userKey 를 제외한 URL 만 남긴다
				final String photoUrl = mProfileDbBean.getPhotoUrl();
				
				try {
					Log.d(TAG, "Photo: " + photoUrl);

					// 초기화
					mProfileImage.setImageBitmap(null);

					// Runs on the main thread once Volley decodes the bitmap, replacing the
					// cleared image with a rounded avatar.
					Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {

						@Override
						public void onResponse(Bitmap bitmap) {
							RoundedAvatarDrawable avatarDrawable = new RoundedAvatarDrawable(bitmap);
							mProfileImage.setImageDrawable(avatarDrawable);

						}
					};

					// On any download failure the user is told and the default avatar is restored,
					// so the view is not left blank after the reset above.
					Response.ErrorListener errorListener = new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG, "Image download faile![" + photoUrl + "]");
							
							AspnToast toast = new AspnToast(ModifyProfileActivity.this);
							toast.showToast("프로필 이미지를 다운로드 할 수 없습니다.");
							
							Bitmap profileDefault = BitmapFactory.decodeResource(getResources(), R.drawable.img_profile_none);
							RoundedAvatarDrawable drawableProfile = new RoundedAvatarDrawable(profileDefault);
							mProfileImage.setImageDrawable(drawableProfile);
						}
					};

					// Max width and height of 0 ask Volley not to scale the decoded image;
					// ARGB_8888 keeps full colour for the rounded drawable.
					ImageRequest imageRequest = new ImageRequest(imageUrl, listener, 0, 0, Bitmap.Config.ARGB_8888, errorListener);

					mQueue.add(imageRequest); 

				} catch (Exception e) {
					Log.e(TAG, "프로필 이미지 다운로드/표시 실패 [URL: " + photoUrl + "]", e);
					Bitmap profileDefault = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.img_profile_none);
					RoundedAvatarDrawable drawableProfile = new RoundedAvatarDrawable(profileDefault);
					mProfileImage.setImageDrawable(drawableProfile);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Opens the chooser whose labels come from array_camera_action; startCamera maps their
			// positions to actions.
			case R.id.areaCameraStart:
				String[] option = ctx.getResources().getStringArray(R.array.array_camera_action);
				startCamera(option);
				break;
			case R.id.btnModifyphone:
				setEditMode(mEdtphone, mBtnModifyPhone, true);
				break;
			case R.id.btnModifyMobile:
				setEditMode(mEdtMobile, mBtnModifyMobile, true);
				break;
			case R.id.btnModifyEmail:
				setEditMode(mEdtEmail, mBtnModifyEmail, true);
				break;
			case R.id.btnModifyKeyword:
				setEditMode(mEdtKeyword, mBtnModifyKeyword, true);
				break;
			case R.id.btnChangePassword:
				startActivity(new Intent(ctx, ChangePasswordActivity.class));
				break;
			// The login flag is committed synchronously before any network teardown, so the app
			// treats the user as logged out even if a later step fails.
			case R.id.btnLogout:            
                // Login Check 설정값 false로 변경
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("isLogin", false);
                editor.commit();
                
                try {
                	XMPPApi xmpp = XMPPApi.getInstance(TAG + " - logout");
                    mRoomController = new RoomController(this);
					RoomDb roomDb = new RoomDb(this);
					ArrayList<RoomDbBean> roomList = roomDb.getList();
					// With an open room, each one is removed locally, sent a quit message and left
					// as a group chat, in that order; with none, the loop is skipped and only the
					// XMPP logout runs.
					if(roomList.size() > 0){
						Log.i(TAG, "대화중인 방이 존재하므로 각 방마다 Exit를 시도 한다");
						for(int i=0;i < roomList.size();i++){
							Log.i(TAG, "Remove room: " + roomList.get(i).getRoomId());
							mRoomController.removeRoom(roomList.get(i).getRoomId());
							xmpp.sendQuitMsg(roomList.get(i).getRoomId());
							xmpp.leaveMUC(roomList.get(i).getRoomId());
						}
					}else{
						Log.i(TAG, "대화중인 방이 없으므로 exit 메시지를 보내지 않고 종료!");
					}
					
                	// Any IllegalAccessException from the block is only printed; the controller
                	// logout and location disconnect below still run.
                	xmpp.logout();
                } catch (IllegalAccessException e) {
                	e.printStackTrace();
                }
                
				// The screen does not close here. It finishes only when helloCompanyLogoutHandler
				// receives LOGOUT_SUCCESS.
				mController.setLogout(helloCompanyLogoutHandler);
				
				// 위치 서비스 연결 해제 요청
				LocationService.requestDisconnect();
				
				break;
			default:
				break;
		}
	}
	
	private void startCamera(String[] option){
		AlertDialog.Builder optionDlg = new AlertDialog.Builder(this);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ctx, android.R.layout.select_dialog_item, option);
		
		optionDlg.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Position 0 takes a photo, 1 picks from the album, and any other position only
				// resets the avatar locally without notifying the server.
				if (item == 0)
					doTakePhotoAction(); // 카메라로 바로가기
				else if (item == 1)
					doTakeAlbumAction(); // 앨범=> 가기
				else {
					/** Default이미지 적용 */
					Bitmap profileDefault = BitmapFactory.decodeResource(getResources(), R.drawable.img_profile_none);
					RoundedAvatarDrawable drawableProfile = new RoundedAvatarDrawable(profileDefault);
					mProfileImage.setImageDrawable(drawableProfile);
				}
			}
		});
		AlertDialog alert = optionDlg.create();
		alert.show();
	}
	
	private void doTakePhotoAction() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The capture file is named tmp_ plus the current time in milliseconds, so repeated
		// captures do not overwrite one another.
		String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
		mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
		// Marks the URI as a throwaway capture so the crop branch deletes it afterwards.
		mFromAlbum = false;

		intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		intent.putExtra("return-data", true);
		// The result arrives in onActivityResult as PICK_FROM_CAMERA, which passes
		// mImageCaptureUri on to the crop step.
		startActivityForResult(intent, PICK_FROM_CAMERA);
	}

	private void doTakeAlbumAction() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(intent, PICK_FROM_ALBUM);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result ends the flow here, before any crop, upload or cleanup.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
			case PICK_FROM_ALBUM:
				// An album result has no break, so it falls into the camera case and the picked
				// image goes through the same crop.
				mImageCaptureUri = data.getData();
				mFromAlbum = true;

			case PICK_FROM_CAMERA:
				Intent intent2 = new Intent("com.android.camera.action.CROP");
				intent2.setDataAndType(mImageCaptureUri, "image/*");

				// Asks the crop activity for a 300 by 300 square with a 1:1 aspect, returned as a
				// bitmap in the result extras under data.
				intent2.putExtra("outputX", 300);
				intent2.putExtra("outputY", 300);
				intent2.putExtra("aspectX", 1);
				intent2.putExtra("aspectY", 1);
				intent2.putExtra("scale", true);
				intent2.putExtra("return-data", true);

				startActivityForResult(intent2, CROP_FROM_CAMERA);
				break;

			case CROP_FROM_CAMERA: {

				final Bundle extras = data.getExtras();
				// Without extras nothing is shown or uploaded, but the temporary capture is still
				// removed below.
				if (extras != null) {

					Bitmap photo = extras.getParcelable("data");
					/** 이미지 적용 */
					RoundedAvatarDrawable roundPhoto = new RoundedAvatarDrawable(photo);
					mProfileImage.setImageDrawable(roundPhoto);

					FileOutputStream out = null;
					try {
						File storage = getFilesDir();
						// The file is named from the user id inside app-private storage, so each
						// new photo replaces the previous one.
						String fileName = g.userId + ".png";
						File tempFile = new File(storage, fileName);

						out = new FileOutputStream(tempFile);
						// PNG is lossless, so the quality value of 100 has no effect on the
						// output.
						photo.compress(Bitmap.CompressFormat.PNG, 100, out);
						// Flushing before the upload call ensures the bytes are on disk when the
						// request reads the file; the stream is closed in finally after the upload
						// is queued.
						out.flush();

						/** 프로파일 사진 서버에 업로드 */
						uploadProfilePhoto(tempFile);

					} catch (FileNotFoundException e) {
						Log.e(TAG, "", e);
					} catch (IOException e) {
						Log.e(TAG, "", e);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								Log.e(TAG, "", e);
							}
						}
					}
				}

				// 임시 파일 삭제
				// This runs whether or not the crop returned data, and only for the camera's
				// capture: an album pick is the user's own picture and stays.
				if (!mFromAlbum) {
					File f = new File(mImageCaptureUri.getPath());
					if (f.delete()) {
						Log.v(TAG, "임시파일 삭제 성공.");
					} else {
						Log.w(TAG, "임시파일 삭제 실패.");
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Reports whether the package manager lists a camera feature on this device.
	 */
	private boolean isDeviceSupportCamera() {
		if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
			return true;
		else
			return false;
	}
	
	/**
	 * Description	:	Editor 가 활성화 되었을때 기능을 설정하는 함수 
	 * @param	:	view, actionId, event
	 * @return	:	boolean, 기능지정
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning true consumes the Done action; false leaves any other action to the default
		// behaviour.
		boolean result = true;

		// Done on an enabled field calls setEditMode with save requested, which sends that single
		// field and locks the field again.
		if (v.getId() == R.id.edtMobile && actionId == EditorInfo.IME_ACTION_DONE) {
			setEditMode(mEdtMobile, mBtnModifyMobile, true);
		} else if (v.getId() == R.id.edtEmail && actionId == EditorInfo.IME_ACTION_DONE) {
			setEditMode(mEdtEmail, mBtnModifyEmail, true);
		} else if (v.getId() == R.id.edtphone && actionId == EditorInfo.IME_ACTION_DONE) {
			setEditMode(mEdtphone, mBtnModifyPhone, true);
		} else if (v.getId() == R.id.edtKeyword && actionId == EditorInfo.IME_ACTION_DONE) {
			setEditMode(mEdtKeyword, mBtnModifyKeyword, true);
		} else {
			result = false;
		}

		return result;
	}
	
	/**
	 * Description			:	원하는 수정버튼 클릭시(save display 포함), 및 Edit 모션 변경 함수 
	 * 						(한개의 Edit text 설정시 나머지 entity 는 edit 비활성화)
	 * @param	edtView		:	변경 유무를 확인하는 수정 Edit Text에 file id를 사용한다.
	 * @param	sideButton	:	해당edittext 오른쪽 수정 or 저장 및 해제 버튼을 Dynamic으로 활용하기 위해 Eittext와 link를 걸어 놓음.
	 * @param	isModify	:	수정 or 저장 모션 여부를 지정하는 파리미터(true - save display)
	 */
	private void setEditMode(EditText edtView, ImageButton sideButton, boolean isModify) {
		// A locked field is unlocked: the cursor is placed after the last character, the keyboard
		// opens and the side button becomes a save icon.
		if (!edtView.isEnabled()) {
			int pos = edtView.getText().length();
			edtView.setEnabled(true);
			edtView.setSelection(pos);
			edtView.requestFocus();
			KeyboardUtil.showKeyboard(ctx);
			sideButton.setImageResource(R.drawable.btn_settings_save);

		} else {
			// Each save sends the whole profile bean with only this one field changed, plus the
			// update date from ConfigUtils. Before a profile is loaded there is nothing to save
			// or restore, and the field is only locked again.
			if (isModify && mProfileDbBean != null) {

				/** --- 변경된 값을 반영 --- */
				switch (edtView.getId()) {
					case R.id.edtphone:
						mProfileDbBean.setPhoneNo(mEdtphone.getText().toString());
						/** --- 개인정보 수정 API 조회(단건) --- */
						mController.setProfile(mProfileDbBean, cu.getUpDate());
						break;
					case R.id.edtMobile:
						mProfileDbBean.setMobileNo(mEdtMobile.getText().toString());
						/** --- 개인정보 수정 API 조회(단건) --- */
						mController.setProfile(mProfileDbBean,cu.getUpDate());
						break;
					case R.id.edtEmail:
						mProfileDbBean.setEmail(mEdtEmail.getText().toString());
						/** --- 개인정보 수정 API 조회(단건) --- */
						mController.setProfile(mProfileDbBean,cu.getUpDate());
						break;
					case R.id.edtKeyword:
						mProfileDbBean.setKeyword(mEdtKeyword.getText().toString());
						/** --- 개인정보 수정 API 조회(단건) --- */
						mController.setProfile(mProfileDbBean,cu.getUpDate());
						break;
				}
				
			} else if (mProfileDbBean != null) {
				// Cancel path, reached from the back key: all four fields are reset to the stored
				// values, so an unsaved edit in any of them is discarded.
				mEdtMobile.setText(mProfileDbBean.getMobileNo());
				mEdtEmail.setText(mProfileDbBean.getEmail());
				mEdtphone.setText(mProfileDbBean.getPhoneNo());
				mEdtKeyword.setText(mProfileDbBean.getKeyword());
			}
			
			// Every second press, whether saved or cancelled, ends with the field locked, the
			// keyboard hidden and the edit icon restored.
			edtView.setEnabled(false);
			edtView.clearFocus();
			KeyboardUtil.hideKeyboard(ctx, edtView);
			sideButton.setImageResource(R.drawable.ic_setting_modify_default);
		}
	}
	
	/**
	 * Acivity 하단에 back 버튼을 눌렀을때 저장모드일때 버튼의 처리
	 */
	@Override
	public void onBackPressed() {
		// Back first cancels the edit of the first enabled field in the order mobile, email,
		// phone, keyword; only when none is enabled does the screen close.
		if (mEdtMobile.isEnabled()) {
			setEditMode(mEdtMobile, mBtnModifyMobile, false);
		} else if (mEdtEmail.isEnabled()) {
			setEditMode(mEdtEmail, mBtnModifyEmail, false);
		} else if (mEdtphone.isEnabled()) {
			setEditMode(mEdtphone, mBtnModifyPhone, false);
		} else if (mEdtKeyword.isEnabled()) {
			setEditMode(mEdtKeyword, mBtnModifyKeyword, false);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Description		:	업로드를 하기 위해 이미지를 저장하면서 동시에 호출하는 함수, url 받아오기 
	 * @param	f	:	내부에 저장한 파일
	 */
	private void uploadProfilePhoto(File f) {
		/** --- 통신 요청 메소드 선언 --- */
		AsyncHttpClient client = new AsyncHttpClient();
		/** --- URL 지정 --- */
		String url = Const.Url.uploadProfilePhoto();
		/** --- RequestParam 셋팅 --- */
		RequestParams params = new RequestParams();
		
		try {
			/** --- 첨부파일 설정 --- */
			params.put("file", f);
			params.put("userKey", g.userKey);
			params.put("updDt", cu.getUpDate());

			/** --- (AsyncHttpClient) 통신 요청 --- */
			client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					/** --- API 로그 출력 --- */
					Log.d(TAG, "" + response);

					Gson gson = new Gson();
					// The reply is parsed as JSON into PhotoApiBean, and its file URL is handed to
					// the controller as the new profile photo URL.
					PhotoApiBean bean = gson.fromJson(response, PhotoApiBean.class);
					
					/** --- PhotoApiBean 로그 출력 --- */
					Log.d(TAG, "bean: " + bean);
					
					/** --- 서버에게 전달받은 사진 URL로 프로파일 사진 URL 업데이트 --- */
					mController.updatePhotoUrl(bean.getFileURL());
				}
			});
		} catch (FileNotFoundException e) {
			Log.e(TAG, "", e);
		}
	}
	
	/**
	 * Receives the controller's logout result; on LOGOUT_SUCCESS it closes this screen and
	 * restarts at SplashActivity.
	 */
	private Handler helloCompanyLogoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case LOGOUT_SUCCESS:
					finish();
					Intent intent = new Intent(ctx, SplashActivity.class);
					// CLEAR_TASK with NEW_TASK discards the whole back stack, so Back from the
					// splash screen cannot return to a logged-in screen.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					
					break;
			}
			return false;
		}
	});
	
	/**
	 * @클래스명 ProfileChangeCallback
	 * @설명 개인정보 수정 Callback 클래스
	 */
	private class ProfileChangeCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			Bundle data = msg.getData();
			String mode = data.getString("MODE");

			int retCode = msg.getData().getInt("RETURN_CODE");
			String retMsg = msg.getData().getString("RETURN_MSG");

			AspnToast toast = new AspnToast(ctx);
			
			// What 10000 marks a server failure and is handled before the mode is read; otherwise
			// the mode string selects between an update and a set reply.
			if (msg.what == 10000) {
				
				toast.showToast(R.string.toast_server_error);
				
			} else if (mode.equals(ModifyProfileController.MODE_UPDATE)) {
				
				// After an update the bean returned by the server replaces the local one and is
				// redisplayed, but only when the return code is 0.
				UserDbBean bean = (UserDbBean) data.getSerializable("USER");

				if (retCode == 0) {
					
					/** --- 개인정보 수정 성공 시 프로파일 정보 반영 --- */
					toast.showToast(ctx.getString(R.string.toast_update_success));
					mProfileDbBean = bean;
					displayProfile();
					
				} else {
					toast.showToast(retMsg);
				}
					
			} else if (mode.equals(ModifyProfileController.MODE_SET)) {
				
				// A set reply carries no bean: the local bean already holds the edited field from
				// setEditMode and is simply redisplayed on success.
				if (retCode == 0) {
					
					toast.showToast(ctx.getString(R.string.toast_set_success));
					displayProfile();
					
				} else {
					toast.showToast(retMsg);
				}
			}

			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	}
	
}
