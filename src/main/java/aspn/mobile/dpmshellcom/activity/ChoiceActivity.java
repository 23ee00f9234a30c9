/*
 * Screen for picking users from an expandable list grouped by department, returning the chosen ids
 * and a room name to the caller. Ids passed in by the caller are converted through UserDb and kept
 * twice: as the editable selection and as a locked copy that can't be deselected. A user is picked
 * by tapping a list child, by the department check box (a message from the adapter to Handler h)
 * or removed by tapping their view in the top strip. The selection list, the checked-user list and
 * map_List of top views must stay in step. The talk menu action converts ids back and finishes
 * with RESULT_OK.
 */
package aspn.mobile.dpmshellcom.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.messenger.ChatActivity;
import aspn.mobile.dpmshellcom.api.VolleyTool;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.controller.ChoiceActivityController;
import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.utils.AspnToast;
import aspn.mobile.dpmshellcom.utils.Func;
import aspn.mobile.dpmshellcom.view.adapter.UserListAdapter;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class ChoiceActivity extends AspnActionBarActivity implements
		ExpandableListView.OnChildClickListener {
	/**
	 * Same key for reading the room name from the starting intent and writing it into the result
	 * intent.
	 */
	private String ROOM_NAME = "ROOM_NAME";
	private ArrayList<String> selectIdList;
	// users already in the room; they cannot be deselected
	private ArrayList<String> cloneSelectIdList;
	private String roomName;
	/**
	 * Kept free of duplicates by addCheckedUser; holds every user chosen by tap or by department
	 * check.
	 */
	private ArrayList<String> checkedUserIdList = new ArrayList<String>();

	private ChoiceActivityController controller;
	private UserDb db;
	// user id -> view in the top list of selected users
	private HashMap<String, View> map_List;
	/**
	 * Passed to the controller's toggleUser and delete_TopList, which manage its contents.
	 */
	private ArrayList<UserDbBean> deleteList;
	private EditText edit_search;

	private LinearLayout imag_listView;

	private ExpandableListView expand_user;
	private UserListAdapter userAdapter;

	private ArrayList<DeptDbBean> deptList;

	@SuppressLint("HandlerLeak")
	Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// a department check box changed: check or uncheck all its users
				int deptPosition = msg.arg1;
				ArrayList<UserDbBean> userList = deptList.get(deptPosition).getUserList();
				for (int i = 0; i < userList.size(); i++) {
					UserDbBean userBean = userList.get(i);
					String userId_del = userBean.getUserId();
					// Locked users already in the room are skipped, so a department toggle never
					// changes them.
					if (cloneSelectIdList.indexOf(userId_del) == -1) {
						if (deptList.get(deptPosition).getIs_check()) {
							// checkedUserIdList holds every chosen user, tapped or checked with the
							// department, so the isCheckedUser guard stops a chosen user from being
							// added to selectIdList twice or getting a second top view.
							if (!isCheckedUser(userId_del)) {
								selectIdList.add(userId_del);
								addTopImageView(userList.get(i));
							}
							addCheckedUser(userId_del);
							userBean.setIs_check(true);
						} else {
							removeCheckedUser(userId_del);
							userBean.setIs_check(false);
							// map_List has no entry for a user without a top view, and
							// delete_Choice then does nothing.
							delete_Choice(map_List.get(userId_del), userId_del);
						}
					}
				}

				// One refresh after the loop redraws every user check mark of the department.
				userAdapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice);
		// Set before init, which builds UserDb and the controller with it.
		ctx = this;
		init();

	}

	private void init() {

		db = new UserDb(ctx);
		actionBar.setTitle(R.string.str_talk_pick);

		selectIdList = new ArrayList<String>();

		cloneSelectIdList = new ArrayList<String>();

		map_List = new HashMap<String, View>();

		deleteList = new ArrayList<UserDbBean>();

		controller = ChoiceActivityController.getInstance(this);

		Intent intent = getIntent();
		// getStringArrayListExtra gives null when the extra is absent; the else branch below then
		// makes an empty list, so later code can use selectIdList without a null check.
		selectIdList = intent.getStringArrayListExtra(ChatActivity.USER_LIST);
		roomName = intent.getStringExtra(ROOM_NAME);

		if(selectIdList != null && selectIdList.size() != 0){
			// The ids from the intent are mapped with queryIdByMessengerId. The result seeds both the
			// selection and the locked copy.
			selectIdList = db.queryIdByMessengerId(selectIdList);
			cloneSelectIdList.addAll(selectIdList);
			System.out.println(selectIdList.size());
		}else{
			selectIdList = new ArrayList<String>();
		}
		
		expand_user = (ExpandableListView) findViewById(R.id.expand_user);
		edit_search = (EditText) findViewById(R.id.edit_shearch);
		imag_listView = (LinearLayout) findViewById(R.id.imag_listView);
		NetworkImageView img_View = new NetworkImageView(this);
		imag_listView.addView(img_View);

		setDownList();

		expand_user.setOnChildClickListener(this);

		edit_search.addTextChangedListener(new SearchTextWatcher());
	}

	/**
	 * Fills the department list and the top list of selected users
	 */
	private void setDownList() {

		ArrayList<UserDbBean> userList = new ArrayList<UserDbBean>();
		if (selectIdList != null && selectIdList.size() > 0) {
			// Loads the beans of the preselected users so each one gets a view in the top strip
			// below.
			db.queryUserListById(userList, selectIdList);
		}

		deptList = new ArrayList<DeptDbBean>();
		// Empty search text fills deptList with the full department list; the selection is passed
		// so the controller can take it into account.
		controller.searchDeptList(deptList, "", selectIdList, g.userId);

		// The adapter keeps deptList and h, so later refills of the same list and department check
		// messages reach this screen.
		userAdapter = new UserListAdapter(ctx, deptList, h);
		// Null removes the default expand arrow from the group rows.
		expand_user.setGroupIndicator(null);

		expand_user.setAdapter(userAdapter);

		for (int i = 0; i < userList.size(); i++) {
			addTopImageView(userList.get(i));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_choicel, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_talk:
			AspnToast toast = new AspnToast(ctx);
			// Offline is checked first and shows a message without leaving; an empty selection
			// shows R.string.talk and also stays.
			if (!Func.isOnline(ctx)) {
				Toast.makeText(ctx, "\ufffd\ufffd\u01ae\ufffd\ufffd\u0169 \ufffd\ufffd\ufffd\u00b8\ufffd \u022e\ufffd\ufffd \ufffd\ufffd \ufffd\u05bc\ufffd\ufffd\ufffd.",
						Toast.LENGTH_SHORT).show();
			} else if (selectIdList.size() == 0) {
				toast.showToast(R.string.talk);
			} else {
				Intent intent = new Intent(ctx, ChatActivity.class);
				// The selection is mapped back with queryMessengerId before it goes to the caller,
				// together with the room name.
				intent.putExtra(ChatActivity.USER_LIST, db.queryMessengerId(selectIdList));
				intent.putExtra(ROOM_NAME, roomName);
				// The caller gets the converted ids and roomName back, and finish closes this
				// screen.
				setResult(RESULT_OK, intent);
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Cancels requests tagged with this activity on the adapter's shared queue so they don't
		// finish after the screen is paused.
		UserListAdapter.queue.cancelAll(this);
		preActivity = this.getClass().getSimpleName();
		super.onPause();
	}

	private class SearchTextWatcher implements TextWatcher {

		/**
		 * Filters the department list by the search text
		 */
		@Override
		public void afterTextChanged(Editable arg0) {
			// Refills the same deptList instance the adapter holds, so notifyDataSetChanged shows
			// the filtered departments.
			controller.searchDeptList(deptList, edit_search.getText().toString(),
					selectIdList, g.userId);
			userAdapter.notifyDataSetChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Adds the user to the top list of selected users
	 * 
	 * @param luserBean
	 */
	private void addTopImageView(final UserDbBean luserBean) {

		// Inflated with no parent, then added to the strip below.
		View inflate = LayoutInflater.from(ctx).inflate(R.layout.item_delete,
				null);
		NetworkImageView imageView = (NetworkImageView) inflate.findViewById(
				R.id.img_photo);
		ImageView img_delete = (ImageView) inflate.findViewById(
				R.id.img_delete);

		// The tag holds the user id that delete_Choice reads back to tell the controller which
		// user to drop.
		inflate.setTag(luserBean.getUserId());

		TextView text = (TextView) inflate.findViewById(R.id.txtName);

		imag_listView.addView(inflate);

		String photo_url = luserBean.getPhotoUrl();
		// A null or empty URL becomes null so the image view gets no URL; otherwise userKey is
		// appended as a query parameter.
		if (photo_url == null || photo_url.equals("")) {
			photo_url = null;
		} else {
			photo_url += "?userKey=" + g.userKey;
		}

		// users already in the room show no delete icon
		if (cloneSelectIdList.indexOf(luserBean.getUserId()) > -1) {
			img_delete.setVisibility(View.GONE);
			imageView.setImageUrl(photo_url, VolleyTool.getInstance(ctx)
					.getImageLoader());
			imageView.setOnClickListener(null);
		} else {
			imageView.setImageUrl(photo_url, VolleyTool.getInstance(ctx)
					.getImageLoader());
		}

		text.setText(luserBean.getName().toString());

		// Tapping anywhere on the item removes the user through delete_Choice.
		inflate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete_Choice(v, luserBean.getUserId());
			}
		});
		// An entry here marks the user as shown in the strip; onChildClick and delete_Choice use
		// it to decide select versus deselect.
		map_List.put(luserBean.getUserId(), inflate);

	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		DeptDbBean deptBean = deptList.get(groupPosition);
		ArrayList<UserDbBean> luserList = deptBean.getUserList();
		UserDbBean luserBean = luserList.get(childPosition);
		// Clicks on locked users change nothing.
		if (cloneSelectIdList.indexOf(luserBean.getUserId()) == -1) {
			// No top view means the user is not selected yet, so this click selects them.
			if (map_List.get(luserBean.getUserId()) == null) {
				// Counts checked users in the department; when all but one are already checked,
				// this click completes it, for example 2 checked of 3 gives flag 2 == 3 - 1, so
				// the department is marked checked.
				int flag = 0;
				for (int i = 0; i < luserList.size(); i++) {
					if (isCheckedUser(luserList.get(i).getUserId()))
						flag++;
				}
				if (flag == luserList.size() - 1)
					deptList.get(groupPosition).setIs_check(true);
				addTopImageView(luserBean);
				addCheckedUser(luserBean.getUserId());
			} else {
				// Deselecting any single user clears the department check.
				deptList.get(groupPosition).setIs_check(false);
				removeCheckedUser(luserBean.getUserId());
				imag_listView.removeView(map_List.get(luserBean.getUserId()));
				map_List.remove(luserBean.getUserId());
			}

			// The controller updates selectIdList and deleteList for both the select and deselect
			// branches above.
			controller.toggleUser(luserBean, deleteList, selectIdList);
			userAdapter.notifyDataSetChanged();
		}

		// Returning false leaves the click unconsumed.
		return false;
	}

	/**
	 * Acts only while the user still has a map_List entry, so a second call for the same user does
	 * nothing.
	 */
	private void delete_Choice(View v, String user_Id) {

		if (map_List.get(user_Id) != null) {
			map_List.remove(user_Id);
			removeCheckedUser(user_Id);
			// The user id is read from the view's tag, set in addTopImageView.
			controller.delete_TopList((String) v.getTag(), deptList, deleteList,
					selectIdList);
			userAdapter.notifyDataSetChanged();
			imag_listView.removeView(v);
		}
	}

	private boolean isCheckedUser(String userId) {
		// Linear search; the list is small.
		return checkedUserIdList.indexOf(userId) > -1;
	}

	private void addCheckedUser(String userId) {
		if (!isCheckedUser(userId))
			checkedUserIdList.add(userId);
	}

	private void removeCheckedUser(String userId) {
		// Removes by index; addCheckedUser keeps at most one copy, so one removal clears the id.
		if (isCheckedUser(userId))
			checkedUserIdList.remove(checkedUserIdList.indexOf(userId));
	}

}
