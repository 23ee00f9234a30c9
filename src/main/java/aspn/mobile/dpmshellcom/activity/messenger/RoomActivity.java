/*
 * Lists the user's chat rooms with the other members' names and the last message and its time, and
 * opens a room when it is tapped. RoomController supplies the room rows, and
 * convertFromDbBeanToViewBean turns them into RoomAdapterBean rows. setDisplay builds the adapter,
 * and listRefresh re-reads the rooms on every resume and whenever refreshHandler gets a message. A
 * long press offers to email the conversation as a file or to leave the room. The add menu opens
 * ChoiceActivity, and the ids it returns start a new ChatActivity.
 */
package aspn.mobile.dpmshellcom.activity.messenger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import aspn.mobile.android.util.DateUtil;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.ChoiceActivity;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.controller.messenger.RoomController;
import aspn.mobile.dpmshellcom.db.bean.ChatDbBean;
import aspn.mobile.dpmshellcom.db.bean.RoomDbBean;
import aspn.mobile.dpmshellcom.db.bean.RoomUserDbBean;
import aspn.mobile.dpmshellcom.utils.Func;
import aspn.mobile.dpmshellcom.utils.IntentUtil;
import aspn.mobile.dpmshellcom.view.adapter.RoomAdapter;
import aspn.mobile.dpmshellcom.view.adapter.bean.RoomAdapterBean;
import aspn.mobile.dpmshellcom.xmpp.XMPPApi;

import java.io.File;
import java.util.ArrayList;

public class RoomActivity extends AspnActionBarActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		MenuItem.OnMenuItemClickListener {
	private static final String TAG = "RoomActivity";
	private static final int REQUEST_NEW_ROOM = 99;

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
	 */
	public static RoomActivity roomActivity;
	/**
	 * 대화방 리스트
	 */
	private ListView listRoom;
	private LinearLayout areaEmpty;
	/**
	 * The raw database rows; mViewList holds the rows the adapter shows.
	 */
	private ArrayList<RoomDbBean> mRoomList;
	private ArrayList<RoomAdapterBean> mViewList;
	private RoomAdapter mAdapter;

	private RoomController mController;

	/**
	 * The Handler is bound to the thread that creates the activity, so listRefresh runs there; the
	 * message content is ignored.
	 */
	public Handler refreshHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			listRefresh();
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room);

		roomActivity = this;
		ctx = this;
		// finish() does not end onCreate, so setInit and setActionBar still run when the device is
		// offline.
		checkOnline();
		setInit();
		setActionBar();
	}

	@Override
	protected void onPause() {
		// Records this screen's class name in the base class field when the user leaves it.
		preActivity = this.getClass().getSimpleName();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.room, menu);

		MenuItem actionAdd = menu.findItem(R.id.action_add_room);
		actionAdd.setOnMenuItemClickListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		// Refreshes on every return to this screen, so changes made while another screen was on
		// top show up.
		listRefresh();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		roomActivity = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * 온라인 체크
	 * 
	 */
	private void checkOnline() {
		if (!Func.isOnline(ctx)) {
			Toast.makeText(ctx, "네트워크 상태를 확인 해 주세요.",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * 초기화
	 * 
	 */
	private void setInit() {
		mController = new RoomController(ctx);
		mViewList = new ArrayList<RoomAdapterBean>();
		setDisplay();
	}

	private void setActionBar() {
		ActionBar actionbar = getSupportActionBar();
		actionbar.setTitle(R.string.chat);
	}

	/**
	 * The adapter and click listeners are set only when rooms exist; with none, mAdapter stays
	 * null, and listRefresh uses that to know setDisplay is still needed.
	 */
	private void setDisplay() {
		mRoomList = mController.getRoomList();

		listRoom = (ListView) findViewById(R.id.listRoom);
		areaEmpty = (LinearLayout) findViewById(R.id.listEmpty);

		if (mRoomList.size() == 0) {
			areaEmpty.setVisibility(View.VISIBLE);
			listRoom.setVisibility(View.GONE);
		} else {
			areaEmpty.setVisibility(View.GONE);
			listRoom.setVisibility(View.VISIBLE);
			mViewList = convertFromDbBeanToViewBean(mRoomList);
			mAdapter = new RoomAdapter(this, mQueue, mViewList);
			listRoom.setAdapter(mAdapter);
			listRoom.setOnItemClickListener(this);
			listRoom.setOnItemLongClickListener(this);
		}
	}

	/**
	 * 리스트 갱신하기
	 */
	public void listRefresh() {
		mRoomList = mController.getRoomList();
		Log.d(TAG, "mRoomList : " + mRoomList.toString());
		if (mRoomList.size() == 0) {
			areaEmpty.setVisibility(View.VISIBLE);
			listRoom.setVisibility(View.GONE);
		} else {
			areaEmpty.setVisibility(View.GONE);
			listRoom.setVisibility(View.VISIBLE);
			mViewList = convertFromDbBeanToViewBean(mRoomList);
			// When the first room appears after an empty start, setDisplay re-reads the rooms and
			// builds the adapter before the notify below.
			if (mAdapter == null)
				setDisplay();

			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds one view row for each room that has a non-empty id and at least one chat message, and
	 * skips every other room.
	 */
	private ArrayList<RoomAdapterBean> convertFromDbBeanToViewBean(
			ArrayList<RoomDbBean> dataList) {
		// The same mViewList object is cleared and refilled, so the list handed to RoomAdapter in
		// setDisplay is the one that changes.
		mViewList.clear();
		for (int idx = 0; idx < dataList.size(); idx++) {
			RoomAdapterBean roomBean = new RoomAdapterBean();

			RoomDbBean data = dataList.get(idx);
			String photoUrl;
			String lastTime = "";
			String chatRoomName = "";
			ChatDbBean lastBean;
			if ((data != null) && (data.getRoomId().length() > 0)) {
				ArrayList<RoomUserDbBean> userList = mController
						.getRoomUserListWithoutUser(data.getRoomId(), g.userId);
				lastBean = mController.getLastChat(data.getRoomId());

				// A room with no last chat is left out of the list entirely.
				if (lastBean != null) {
					lastTime = DateUtil.getDateStr(lastBean.getMsgDate().longValue(),
							"a hh:mm");
					roomBean.setLastMsg(lastBean.getMsg());
					roomBean.setLastTime(lastTime);

					if (userList.size() > 0) {

						RoomUserDbBean bean;
						// At most three names are joined with commas; with members A, B, C, D and
						// E the name becomes "A,B,C" followed by the suffix and 2.
						for (int inx = 0; (inx < userList.size()) && (inx < 3); inx++) {
							bean = userList.get(inx);
							Log.d(TAG, "bean : " + bean.toString());

							chatRoomName += ((chatRoomName.length() > 0) ? "," : "");
							chatRoomName += bean.getUserName();
						}

						if (userList.size() > 3) {
							chatRoomName += "외 " + (userList.size() - 3);
						}
					} else {
						// This label is used when no other member remains in the room.
						chatRoomName = "만료된 대화방";
					}

					// Only a room with exactly one other member gets a photo; group rooms get
					// null.
					if (userList.size() == 1) {
						photoUrl = userList.get(0).getPhotoUri();
					} else {
						photoUrl = null;
					}

					roomBean.setUnReadCount(data.getUnReadCount());
					roomBean.setRoomId(data.getRoomId());
					roomBean.setUserName(chatRoomName);
					roomBean.setPhotoUrl(photoUrl);
					// The +1 counts the current user, who was excluded by passing g.userId to
					// getRoomUserListWithoutUser.
					roomBean.setUserCount(userList.size() + 1);

					mViewList.add(roomBean);
				}
			}
		}

		return mViewList;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position,
			long id) {
		RoomAdapterBean item = (RoomAdapterBean) adapter
				.getItemAtPosition(position);

		Intent intent = new Intent();
		intent.setClass(ctx, ChatActivity.class);
		// The room id travels as the ROOM_NAME extra.
		intent.putExtra(ChatActivity.ROOM_NAME, item.getRoomId());

		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View v,
			final int position, long id) {

		final RoomAdapterBean data = (RoomAdapterBean) adapter
				.getItemAtPosition(position);
		String[] item = ctx.getResources().getStringArray(R.array.chat_action);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(data.getUserName());
		dialog.setItems(item, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// The displayed room name is the prefix for the file name, the subject and the
				// body; the controller writes the chat to that file, which is attached to an email
				// intent.
				case 0: // 대화내용 이메일로 보내기
					String chatUserNames = data.getUserName();
					String fileName = chatUserNames
							+ getResources().getString(
									R.string.attach_file_name);
					String mailSubject = chatUserNames
							+ getResources().getString(R.string.attach_subject);
					String mailContent = chatUserNames
							+ getResources().getString(
									R.string.attach_contents);

					File file = mController.getChatToTxtFilePath(fileName,
							data.getRoomId());
					IntentUtil.intentEmail(ctx, "text/html", null, mailSubject,
							mailContent, getResources().getString(
									R.string.attach_poplist_title), file);
					break;
				case 1: // 나가기
					// The XMPP instance is fetched first, so an IllegalAccessException there
					// leaves the room untouched. Local removal comes before the quit message and
					// leaving the MUC.
					try {
						XMPPApi xmpp = XMPPApi.getInstance(TAG
								+ " onClick");
						String roomName = data.getRoomId();
						Log.i(TAG, "Remove room: " + roomName);
						mController.removeRoom(roomName);
						xmpp.sendQuitMsg(roomName);
						xmpp.leaveMUC(roomName);
						listRefresh(); // 리스트 갱신;
					} catch (IllegalAccessException e) {
						Log.w(TAG, e.getMessage());
					} catch (NullPointerException e) {
						Log.w(TAG, e.getMessage());
					}
					break;
				}
			}
		});
		dialog.show();

		// Returning true consumes the long press, so the item click does not fire as well.
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.action_add_room) {
			Intent intent = new Intent(ctx, ChoiceActivity.class);
			// REQUEST_NEW_ROOM marks this result for onActivityResult.
			startActivityForResult(intent, REQUEST_NEW_ROOM);
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case REQUEST_NEW_ROOM:
			Log.d(TAG, "REQUEST_NEW_ROOM");
			// Only an OK result carries the chosen id list and opens a chat; any other result does
			// nothing.
			if (resultCode == RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<String> xmppIdList = (ArrayList<String>) intent
						.getExtras().getSerializable(ChatActivity.USER_LIST);
				Intent chatIntent = new Intent(ctx, ChatActivity.class);
				chatIntent.putExtra(ChatActivity.USER_LIST, xmppIdList);
				startActivity(chatIntent);
			}
			break;
		}
	}
}
