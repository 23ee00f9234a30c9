/*
 * Shows one colleague's detail screen and lets the user start a chat with them or toggle them as a
 * bookmark. The user id, company id and current bookmark flag come from intent extras read in
 * init. The chat item maps the user id to a messenger id through the local UserDb and opens
 * ChatActivity. The bookmark item passes handler h to the controller, and h later receives the
 * result as a message code and updates the flag, the local row and the menu icon. The menu must
 * already be created before a success code arrives, because h changes item_chk's icon.
 */
package aspn.mobile.dpmshellcom.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.messenger.ChatActivity;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.controller.DetailActivityController;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;
import aspn.mobile.dpmshellcom.utils.Func;

import java.util.ArrayList;

public class DetailActivity extends AspnActionBarActivity{

	private final static String TAG = DetailActivity.class.getSimpleName();
	
	private ProgressDialog pd;
	/**
	 * Message codes that handler h matches against msg.what. They must stay distinct, or two
	 * outcomes would fall into the same switch case.
	 */
	private final int SHOW_DIALOG = 0x1;
	private final int DISMISS_DIALOG = 0x50;
	private final int BOOKMARK_ADD_SUCCESS = 0x3;
	private final int BOOKMARK_ADD_FAILURE = 0x4;
	private final int BOOKMARK_DELE_SUCCESS = 0x5;
	private final int BOOKMARK_DELE_FAILURE = 0x6;
	private final int NO_NETWORK = 99;
	private String userId;
	private String companyId;
	/**
	 * "Y" means bookmarked. Any other value, including null when the extra is missing, is treated
	 * as not bookmarked, because every check compares with "Y".equals.
	 */
	private String bookmarkYn;
	
	private UserDb db;
	private Intent in;
	private MenuItem item_chk;
	private MenuItem item_group;
	
	public int receiveY; 	
	
	private DetailActivityController controller;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		
		init();
	}

	@Override
	protected void onPause() {
		// Records this screen's name in the shared static preActivity field before pausing, so the
		// next activity can tell where the user came from.
		preActivity = getClass().getSimpleName();
		super.onPause();
	}
	
	private void init() {
		ctx = this;
		actionBar.setTitle(R.string.strMyName);
		in = getIntent();
		userId = in.getStringExtra("userId");
		companyId = in.getStringExtra("companyId");
		bookmarkYn = in.getStringExtra("bookmarkYn");
	
		db = new UserDb(ctx);
		// The controller comes from getInstance with this context and the inherited request queue
		// mQueue.
		controller = DetailActivityController.getInstance(ctx, mQueue);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		item_chk = menu.findItem(R.id.action_chk);
		item_group = menu.findItem(R.id.action_group);
		// The group action is hidden on this screen; only chat and bookmark are used here.
		item_group.setVisible(false);
		
		if("Y".equals(bookmarkYn)){
			item_chk.setIcon(R.drawable.bt_header_like_on);
		}else{
			item_chk.setIcon(R.drawable.bt_header_like);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
		switch(item.getItemId()){
			case R.id.action_chat:
				// When offline, only a toast is shown and the switch breaks before any intent is
				// built.
				if (Func.isOnline(ctx) == false) {
					Toast.makeText(ctx, "네트워크 상태를 확인 해 주세요.", Toast.LENGTH_SHORT).show();
					break;
				}
				Intent intentTalk = new Intent(ctx, ChatActivity.class);
				
				ArrayList<String> userList = new ArrayList<String>();
				userList.add(userId);						
				// The single user id is wrapped in a list because queryMessengerId takes a list;
				// its result is what ChatActivity receives under USER_LIST.
				intentTalk.putExtra(ChatActivity.USER_LIST, db.queryMessengerId(userList));
				
				startActivity(intentTalk);	
				
				break;				
			case R.id.action_chk:	// 즐겨찾기 종료//즐겨찾기 등록
				ConfigUtils cu = new ConfigUtils(ctx);
				// The toggle only sends the request and does not change bookmarkYn here. The flag
				// flips only when h receives ADD or DELE success, so a failed call leaves the icon
				// and the stored value unchanged.
				if("Y".equals(bookmarkYn)){
					controller.deleteBookmark(userId, companyId, h, cu.getUpDate());
				}else{
					controller.postBookmark(userId, companyId, h, cu.getUpDate());
				}
				break;
			default:
				returnVal = super.onOptionsItemSelected(item);
				break;
		}
		return returnVal;
	}
	
	@SuppressLint("HandlerLeak") 	
	Handler h = new Handler() {
				
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case SHOW_DIALOG:
				pd = ProgressDialog.show(DetailActivity.this, null, getResources().getString(R.string.loading), true, false);
				break;
				
			case BOOKMARK_ADD_FAILURE:
				toast.showToast(R.string.bookmarkYn_add_fail);
				break;
			case BOOKMARK_ADD_SUCCESS:
				// On success the in-memory flag, the UserDb row and the icon are updated together,
				// so a later tap sends the opposite request.
				bookmarkYn = "Y";						
				db.updateUser(userId, UserDb.FIELD_BOOKMARK_YN, bookmarkYn);
				item_chk.setIcon(R.drawable.bt_header_like_on);
				toast.showToast(R.string.bookmarkYn_add_success);
				break;
			case BOOKMARK_DELE_FAILURE:
				toast.showToast(R.string.bookmarkYn_dele_fail);
				break;
			case BOOKMARK_DELE_SUCCESS:
				bookmarkYn = "N";
				db.updateUser(userId, UserDb.FIELD_BOOKMARK_YN, bookmarkYn);
				item_chk.setIcon(R.drawable.bt_header_like);
				toast.showToast(R.string.bookmarkYn_dele_success);
				break;
			case NO_NETWORK:
				toast.showToast(R.string.isNetwork);
				break;
			}
		}
	};
}
