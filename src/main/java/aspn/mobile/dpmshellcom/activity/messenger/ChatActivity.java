/*
 * Runs one chat room screen: it reads a room id or a participant list from the launching intent,
 * then joins, invites into or creates the XMPP room. It fetches messages after the room's last
 * stored chat, stores them through ChatController and rebuilds the list from the database.
 * onCreate must call init, setActionBar, initXmpp, setDisplay and requestNewMessage in that order,
 * because each later step reads roomName, xmppIdList, the controllers or the handler set by an
 * earlier one. The static viewList backs the ChatAdapter; the stored-chat load, addChatList and
 * the leave and empty-room notices append to it before the adapter is refreshed. Photos pass
 * through camera or gallery, a crop step, EXIF rotation and an HTTP upload, and the returned URLs
 * are sent to the room as a JSON message.
 */
package aspn.mobile.dpmshellcom.activity.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import aspn.mobile.android.util.DateUtil;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.ChoiceActivity;
import aspn.mobile.dpmshellcom.api.bean.InviteApiBean;
import aspn.mobile.dpmshellcom.api.bean.MsgApiBean;
import aspn.mobile.dpmshellcom.api.bean.MsgInfoBean;
import aspn.mobile.dpmshellcom.api.bean.PhotoApiBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.controller.messenger.ChatController;
import aspn.mobile.dpmshellcom.controller.messenger.RoomController;
import aspn.mobile.dpmshellcom.db.bean.ChatDbBean;
import aspn.mobile.dpmshellcom.db.bean.RoomUserDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.ChatDb;
import aspn.mobile.dpmshellcom.db.service.RoomUserDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.file.FileCacheAlreadyExistException;
import aspn.mobile.dpmshellcom.file.FileCacheFactory;
import aspn.mobile.dpmshellcom.file.FileCacheNotFoundException;
import aspn.mobile.dpmshellcom.image.ImageCacheAlreadyExistException;
import aspn.mobile.dpmshellcom.image.ImageCacheFactory;
import aspn.mobile.dpmshellcom.property.Const;
import aspn.mobile.dpmshellcom.service.MsgService;
import aspn.mobile.dpmshellcom.utils.Func;
import aspn.mobile.dpmshellcom.utils.IntentUtil;
import aspn.mobile.dpmshellcom.view.adapter.ChatAdapter;
import aspn.mobile.dpmshellcom.view.adapter.bean.ChatAdapterBean;
import aspn.mobile.dpmshellcom.xmpp.XMPPApi;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bugsense.trace.BugSenseHandler;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import org.jivesoftware.smack.XMPPException;

/**
 * The activity is itself the click listener for its send and attach buttons and for its two
 * action-bar items, so events are routed by view id or menu item id.
 */
public class ChatActivity extends AspnActionBarActivity implements
		View.OnClickListener, MenuItem.OnMenuItemClickListener {

	/**
	 * Keys for packets and intent extras; USER_LIST and ROOM_NAME are the extras that init reads
	 * and that this screen writes when it relaunches itself or opens ChoiceActivity.
	 */
	public static final String PACKET_USER_MSG = "PACKET_USER_MSG";
	public static final String PACKET_ROOM_ID = "PACKET_ROOM_ID";
	public static final String PACKET_MSG_ID = "PACKET_USER_ID";
	public static final String PACKET_CHAT_TYPE = "PACKET_CHAT_TYPE";
	public static final String MSG_ID = "MSG_ID";
	public static final String USER_LIST = "USER_ID_LIST";
	public static final String ROOM_NAME = "ROOM_NAME";
	public static final String CHAT_TYPE_SINGLE = "CHAT_TYPE_SINGLE";
	public static final String CHAT_TYPE_GROUP = "CHAT_TYPE_GROUP";

	public static final int NOTIFICATION_ID = 1;
	/**
	 * Request code for ChoiceActivity; its result relaunches this screen with the enlarged user
	 * list.
	 */
	public static final int REQUEST_ADD_USER = 98;
	private static final int REQUEST_SUCCESS = 5;

	/**
	 * PICK_FROM_CAMERA and PICK_FROM_ALBUM are also the item indexes of the attach dialog (0
	 * camera, 1 album) and the request codes for the crop results. The two CROP codes receive the
	 * raw camera or gallery result.
	 */
	private static final int PICK_FROM_CAMERA = 0;
	private static final int PICK_FROM_ALBUM = 1;
	private static final int PICK_CROP_CAMERA = 2;
	private static final int PICK_CROP_ALBUM = 3;

	/**
	 * Folder on external storage where getTempFile puts crop output files.
	 */
	private String csSaveDir = Environment.getExternalStorageDirectory()
			+ "/HelloChatImage/";

	AlertDialog.Builder addFileDialog;
	private Handler handler;

	private String roomName;

	private String userName;

	private EditText edtInput;
	private ListView listChat;
	private ChatAdapter chatAdapter;
	private ArrayList<ChatDbBean> chatDataList;
	/**
	 * Static, so it is reachable from outside this instance; init assigns a new empty list on
	 * every onCreate, and chatContentLookUp only appends to it.
	 */
	public static ArrayList<ChatAdapterBean> viewList;

	/**
	 * Messenger ids of the other participants, deduplicated and without g.messengerId; null when
	 * the intent gave only a room.
	 */
	private ArrayList<String> xmppIdList;
	/**
	 * Participants handed to ChoiceActivity; the REQUEST_ADD_USER result appends the picked ids to
	 * this same list, so the add-user menu must have set it first.
	 */
	private ArrayList<String> sendAddUserList;
	/**
	 * File URI of the current crop output; it is set before the crop intent starts and read back
	 * when the crop result arrives.
	 */
	private Uri mImageCaptureUri;
	private ChatController mChatController;
	private String successMsg;
	private RoomController mRoomController;
	/**
	 * Points at the most recently created instance, set in onCreate.
	 */
	public static Activity chatActivity;

	private static final String TAG = "ChatActivity";
	private XMPPApi xmpp;
	/**
	 * Photo being uploaded; it is set just before uploadChatPhoto and cleared in the upload's
	 * success callback.
	 */
	public static File chatImgFileImage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		ctx = this;
		chatActivity = this;

		// When offline, the screen closes before any XMPP or HTTP work starts; checkOnline repeats
		// the same check on every resume.
		if (!Func.isOnline(ctx)) {
			Toast.makeText(ctx, "네트워크 상태를 확인 해 주세요.", Toast.LENGTH_SHORT)
					.show();
			finish();

		} else {
			init();
			setActionBar();
			initXmpp();
			setDisplay();
			requestNewMessage();
		}
	}

	/**
	 * Starts MsgService when there is no logged-in XMPPApi; onResume performs the same check
	 * inline.
	 */
	private void connectToMsgServer() {
		if (null == xmpp || !xmpp.isLogin()) {
			Intent startMsgService = new Intent(ctx, MsgService.class);
			startService(startMsgService);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both action-bar items are wired to onMenuItemClick, which dispatches on the item id.
		getMenuInflater().inflate(R.menu.chat, menu);

		MenuItem actionChat = menu.findItem(R.id.action_add_user);
		MenuItem actionSend = menu.findItem(R.id.action_send);
		actionChat.setOnMenuItemClickListener(this);
		actionSend.setOnMenuItemClickListener(this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		checkOnline();
		try {
			// xmpp is fetched again on each resume because MsgService may have logged in since
			// onCreate. If it is still not logged in, the service is started and initXmpp is
			// retried, and initXmpp returns at once while xmpp is null.
			xmpp = XMPPApi.getInstance("ChatActivity startMsgService");

		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		if (null == xmpp || !xmpp.isLogin()) {
			Intent startMsgService = new Intent(ctx, MsgService.class);
			startService(startMsgService);
			initXmpp();
		}
		super.onResume();
		// Registering here and removing in onPause means live chat delivery reaches this screen
		// only while it is in front.
		MsgService.OnReceiveChat.setChatActivity(this);
	}

	@Override
	protected void onPause() {
		// 대화가 끝나면 unreadCount를 초기화 한다.
		if (null != roomName && roomName.length() > 0) {
			Log.i(TAG, "resetUnreadCount[" + roomName + "]");
			mRoomController.resetUnreadCount(roomName);
		}

		MsgService.OnReceiveChat.removeActivity();
		// Records this screen's simple class name in the inherited preActivity field.
		preActivity = this.getClass().getSimpleName();
		super.onPause();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_MENU == keyCode) {
			Log.d(TAG, "roomName: " + roomName);
		}

		return super.onKeyUp(keyCode, event);
	}

	private void checkOnline() {
		if (!Func.isOnline(ctx)) {
			Toast.makeText(ctx, "네트워크 상태를 확인 해 주세요.", Toast.LENGTH_SHORT)
					.show();
			finish();
		}
	}

	private void init() {

		try {
			// A missing login raises IllegalAccessException; xmpp then stays null until onResume
			// fetches it again.
			xmpp = XMPPApi.getInstance("ChatActivity init");

		} catch (IllegalAccessException e) {
			BugSenseHandler.sendExceptionMessage(TAG,
					"XMPPApi에 로그인 정보가 설정되지 않음.", e);
		}

		mChatController = new ChatController(ctx);
		mRoomController = new RoomController(ctx);

		edtInput = (EditText) findViewById(R.id.edtSend);

		Intent intent = getIntent();
		ArrayList<String> getIntentList = intent
				.getStringArrayListExtra(ChatActivity.USER_LIST);
		// The HashSet drops duplicate ids, for example [a, b, a] becomes two entries, but in no
		// fixed order, so the first three names in the title can vary.
		if (null != getIntentList) {
			xmppIdList = new ArrayList<String>(new HashSet<String>(getIntentList));
		}
		roomName = intent.getStringExtra(ROOM_NAME);

		Log.i(TAG, "==== PARAMETERs ===============");
		Log.d(TAG, "xmppIdList: " + xmppIdList);
		Log.d(TAG, "roomName: " + roomName);
		// Removes every occurrence of g.messengerId; after the HashSet step there is at most one,
		// so the loop runs at most twice.
		while (null != xmppIdList) {
			if (xmppIdList.indexOf(g.messengerId) > -1) {
				Log.i(TAG, "Remove xmppIdList");
				xmppIdList.remove(xmppIdList.indexOf(g.messengerId));
			} else {
				break;
			}
		}

		// With neither a room nor participants there is nothing to open. finish only schedules the
		// close, so the rest of init and onCreate still run.
		if ((null == roomName || roomName.length() == 0)
				&& (null == xmppIdList || xmppIdList.size() == 0)) {
			Log.i(TAG, "roomName = " + roomName + " xmppIdList ="
					+ xmppIdList);
			Toast.makeText(ctx, "채팅을 사용 할 수 없습니다.", Toast.LENGTH_LONG)
					.show();
			
			BugSenseHandler.sendEvent("대화방 이름과 대화상대 목록이 없습니다.");
			finish();
		}

		// A new list replaces the static reference on each onCreate rather than clearing the old
		// one.
		viewList = new ArrayList<ChatAdapterBean>();

		try {
			// Both caches are named THUMB_CACHE; on a later onCreate the AlreadyExist exceptions
			// are caught and the caches created earlier are reused.
			FileCacheFactory.initialize(this);
			FileCacheFactory fileCacheFactory = FileCacheFactory.getInstance();
			fileCacheFactory.create(
					"THUMB_CACHE",
					10240);

			ImageCacheFactory imageCacheFactory = ImageCacheFactory
					.getInstance();
			imageCacheFactory.createTwoLevelCache("THUMB_CACHE",
					100);
		} catch (ImageCacheAlreadyExistException e) {
			Log.w(TAG,
					"이전에 이미 생성한 캐시이므로 이전에 생성된 캐시를 그대로 사용한다. "
							+ "이경우 이전 캐시내용이 clear하지 않았을 경우 캐싱된 내용이 표시 될 수 있다.", e);
		} catch (FileCacheNotFoundException e) {
			Log.w(TAG, "파일캐시가 초기화 돼지 않음.", e);

		} catch (FileCacheAlreadyExistException e) {
			Log.w(TAG, "파일캐시가 이미 생성됨.", e);
		}
	}

	private void setActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// The title comes from getChatTitle, which can also disable input for a room that has no
		// other users.
		actionBar.setTitle(getChatTitle());
	}

	private void initXmpp() {
		// Until MsgService has made the messenger instance there is no room to join; the next
		// onResume looks it up again.
		if (null == xmpp) return;
		Log.i(TAG, "XMPP Login Condition : " + xmpp.isLogin());
		Log.d(TAG, "xmppIdList : " + xmppIdList + " roomName: " + roomName);

		// A room together with participants, as after the REQUEST_ADD_USER relaunch, means
		// inviting those users into that room. A room alone means rejoining it, and participants
		// alone mean finding or creating a room.
		if (null != xmppIdList && 0 < xmppIdList.size()
				&& null != roomName && 0 < roomName.length()) {
			xmpp.inviteMsgSend(ctx, xmppIdList, roomName);
		} else if (null != roomName && 0 < roomName.length()) {
			joinRoom();
		} else if (null != xmppIdList && 0 < xmppIdList.size()) {
			// 새로운 방을 만들때만
			createRoom();
		}
	}

	private void requestNewMessage() {

		// Passes the formatted date and packet id of the room's last stored chat as updDt and
		// messageId. With no stored chat, updDt is empty and the null packetId is concatenated as
		// the text null.
		ChatDb chatDb = new ChatDb(ctx);
		String lastUpdDb = "";
		String packetId = null;
		ChatDbBean chatBean = chatDb.getLastChat(roomName);
		if (null != chatBean) {
			lastUpdDb = DateUtil.getDateStr(chatBean.getMsgDate());
			packetId = chatBean.getPacketId();
		}

		String url = g.apiPrefix + "/rest/mesg/" + g.userId + "/chat"
				+ "?userKey=" + g.userKey + "&roomId=" + roomName + "&updDt="
				+ lastUpdDb + "&messageId=" + packetId;
		Log.i(TAG, "requestNewMessage: " + url);
		try {
			GsonRequest<MsgApiBean> request = new GsonRequest<MsgApiBean>(
					Method.GET, url, MsgApiBean.class, null,
					new Response.Listener<MsgApiBean>() {

						@Override
						public void onResponse(MsgApiBean bean) {
							// Three outcomes: a positive count stores each message, refreshes the
							// list and then requests room users; zero only refreshes; a negative
							// count skips both refresh steps and only requests room users.
							if (bean.getChatCnt() > 0) {
								ArrayList<MsgInfoBean> msgList = bean
										.getChatArray();
								UserDb userDb = new UserDb(ctx);
								for (int inx = 0; null != msgList
										&& inx < msgList.size(); inx++) {
									MsgInfoBean msgBean = msgList.get(inx);
									long msgTime = 0;
									String messageId = "";
									// When the chat time cannot be parsed, the message is logged
									// and still stored, with time 0 and an empty messageId,
									// because messageId is read only after a successful parse.
									try {
										msgTime = DateUtil.parseDate(
												msgBean.getChatTime()).getTime();
										Log.i(TAG, "requestNewMessage msgTime : " + msgTime);
										messageId = msgBean.getMessageId();
									} catch (ParseException e) {
										Log.w(TAG, "" + msgBean.getChatTime(), e);
										BugSenseHandler.sendExceptionMessage(TAG, "", e);
									}
									UserDbBean userBean = userDb
											.getByMessengerId(msgBean.getFromUserId());
									// A sender missing from the local user table is stored without
									// a user id, as MsgService stores such a received message.
									String fromUserId = null != userBean ? userBean.getUserId() : "";
									// Exit messages become a notice row whose packetId starts with
									// exitPacket. Image messages carry a JSON body with photo and
									// thumb keys, as built in uploadChatPhoto.
									if(msgBean.getCntsType().equalsIgnoreCase("exit")){
										quitRoomUserDup(msgBean.getFromUserId(),msgBean.getChatTime());
									}else if(msgBean.getCntsType().equalsIgnoreCase("image")){
										
										JsonParser jsonParser = new JsonParser();
										JsonObject jsonObject = jsonParser.parse(msgBean.getBody()).getAsJsonObject();
										
										ChatDbBean chat = new ChatDbBean();
										// chatId is the server chat time with the message id, so
										// messages of one second stay apart; chatContentLookUp
										// orders rows by this text.
										chat.setChatId(msgBean.getChatTime() + "_" + messageId);
										chat.setPacketId(messageId);
										chat.setMsg("사진");
										chat.setMsgDate(msgTime);
										chat.setRoomId(roomName);
										chat.setUserId(fromUserId);
										chat.setFullImageUri(jsonObject.get("photo").getAsString());
										chat.setThumbnailUri(jsonObject.get("thumb").getAsString());
										
										mChatController.insertChat(chat);
									}else{
										
										ChatDbBean chat = new ChatDbBean();
										chat.setChatId(msgBean.getChatTime() + "_" + messageId);
										chat.setPacketId(messageId);
										chat.setMsg(msgBean.getBody());
										chat.setMsgDate(msgTime);
										chat.setRoomId(roomName);
										chat.setUserId(fromUserId);
										chat.setFullImageUri("");
										chat.setThumbnailUri("");
										
										mChatController.insertChat(chat);
									}
									
								}
								// checkEnableRoom runs first, so its empty-room notice is already
								// in viewList when chatContentLookUp appends the stored rows and
								// sorts everything by chatId.
								checkEnableRoom();
								chatContentLookUp();
							} else if (bean.getChatCnt() == 0) {
								checkEnableRoom();
								chatContentLookUp();
								return;
							}

							requestRoomUserList();
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError err) {
							Log.w(TAG, "requestNewMessage", err.getCause());
						}
					});

			mQueue.add(request);
		} catch (NullPointerException ex) {
			BugSenseHandler.sendExceptionMessage(TAG, "", ex);
		}
	}

	/**
	 * Fetches the room's invite list; the response is only logged, and nothing is stored or shown.
	 */
	public void requestRoomUserList() {
		String url = g.apiPrefix + "/rest/mesg/" + g.userId + "/invite"
				+ "?userKey=" + g.userKey + "&roomId=" + roomName;

		Log.i(TAG, "requestRoomUserList: " + url);

		GsonRequest<InviteApiBean> request = new GsonRequest<InviteApiBean>(
				Method.GET, url, InviteApiBean.class, null,
				new Response.Listener<InviteApiBean>() {

					@Override
					public void onResponse(InviteApiBean bean) {
						Log.d(TAG, "requestRoomUserList: " + bean.toString());
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError err) {
						Log.w(TAG, "requestRoomUserList", err.getCause());
					}
				});

		mQueue.add(request);
	}

	private void joinRoom() {

		try {
			Log.i(TAG, "Join room[" + roomName + "]");
			xmpp.joinRoom(roomName, true);
			Log.i(TAG, "Success join");
		} catch (XMPPException ex) {
			Log.w(TAG, "", ex);
			new AlertDialog.Builder(ctx)
					.setTitle("알림")
					.setMessage(
							"서버에서 삭제된 대화목록 입니다. 대화자를 다시 선택해서 대화를 시작 해 주세요.")
					.setPositiveButton("확인",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									dialogInterface.dismiss();
									finish();
								}
							}).show();

		} catch (IllegalArgumentException ex) {
			Log.w(TAG, "", ex);
		} catch (IllegalStateException ex) {
			Log.w(TAG, "", ex);
		} catch (NullPointerException ex) {
			Log.w(TAG, "", ex);
		}
	}

	private void createRoom() {
		Log.i(TAG, "createRoom");
		Log.i(TAG, "xmppIdList = " + xmppIdList);
		// Asks RoomController for a room id for this participant list; a non-empty id is joined
		// instead of creating a new room.
		roomName = mRoomController.getRoomId(xmppIdList);

		if (roomName.length() > 0) {
			joinRoom();
		} else {
			// Otherwise a room is created on the conference subdomain of g.xmppDomain and its
			// returned name becomes roomName. On failure, roomName keeps the empty lookup result.
			try {
				roomName = xmpp.createRoom(ctx, xmppIdList,
						"conference." + g.xmppDomain);
			} catch (Exception ex) {
				Log.w(TAG, "", ex);
			}
		}
	}

	private void setDisplay() {
		Log.i(TAG, "setDisplay");
		// This adapter is replaced in chatContentLookUp; creating it here lets checkEnableRoom
		// call notifyDataSetChanged before that replacement happens.
		chatAdapter = new ChatAdapter();

		ImageButton btnAddFile = (ImageButton) findViewById(R.id.btnAddFile);
		Button btnSend = (Button) findViewById(R.id.btnSend);

		btnAddFile.setOnClickListener(this);
		btnSend.setOnClickListener(this);

		// 이미지 항목을 누르면 원본 이미지 화면을 띄운다.
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// The adapter posts the tapped row under the key values. The sender and full image
				// URI are read from the stored chat found by its chatId, not from the view row.
				ChatAdapterBean data = (ChatAdapterBean) msg.getData()
						.getSerializable("values");
				if (data != null) {
					ChatDbBean bean = mChatController.getChatInfo(data.getChatId());
					Intent intent = new Intent();
					intent.setClass(ctx, FullImageActivity.class);
					intent.putExtra("sendUser", bean.getUserId());
					intent.putExtra("bitmapUri", bean.getFullImageUri());
					startActivity(intent);
				}
				return false;
			}
		});
	}

	private void chatContentLookUp() {
		Log.i(TAG, "viewList Check : " + viewList);
		// Appends every stored chat of the room to viewList, sorts, then builds a new adapter and
		// a header naming the people in the chat.
		chatDataList = mChatController.getChatList(roomName);
		Log.i(TAG, "chatDataList : " + chatDataList);
		refreshDbListToViewList(chatDataList);

		// Lists with zero or one row need no sorting.
		if (viewList.size() >= 0 && viewList.size() < 2) {
			Log.i(TAG, "viewList size less than 2 So not compare reason");
		} else if (viewList.size() >= 2) {
			// Sorting compares chatId text and ignores case. Rows whose chatId is the chat time
			// plus an underscore and the message id sort by that text, and rows with equal times
			// sort by the message id.
			Collections.sort(viewList, new Comparator<ChatAdapterBean>() {

				@Override
				public int compare(ChatAdapterBean contact, ChatAdapterBean another) {
					return contact.getChatId().compareToIgnoreCase(
							another.getChatId());
				}
			});
		}

		listChat = (ListView) findViewById(R.id.listChat);

		chatAdapter = new ChatAdapter(ctx, viewList, handler, mQueue);
		View header = getLayoutInflater().inflate(R.layout.item_chat_header, null, false);
		TextView headerContent = (TextView)header.findViewById(R.id.userIncome);
		String incomeMsg = getIncomeMsg();
		// The header line is hidden when getIncomeMsg finds nobody to name.
		if(null != incomeMsg && incomeMsg.length() > 0){
			headerContent.setVisibility(View.VISIBLE);
			headerContent.setText(incomeMsg);
		}else{
			headerContent.setVisibility(View.GONE);
		}
		listChat.addHeaderView(header);
		listChat.setAdapter(chatAdapter);
		listRefresh();
	}

	/**
	 * Names at most three participants, joined by commas, and appends the remaining count; for
	 * example, five users give A,B,C 외 2명. Participants missing from UserDb show as Unknown.
	 */
	private String getChatTitle() {
		String chatTitle = "";

		// 새로운 유저를 초대 할경우
		Log.i(TAG, "getChatTitle");
		Log.d(TAG, "xmppIdList: " + xmppIdList);

		if (null != xmppIdList && 0 < xmppIdList.size()) {

			for (int inx = 0; inx < xmppIdList.size(); inx++) {
				if (inx > 2) {
					break;
				}
				UserDb db = new UserDb(ctx);
				UserDbBean bean = db.getByMessengerId(xmppIdList.get(inx));
				String userName = "Unknown";
				if (null != bean) {
					userName = bean.getName();
				}
				chatTitle = chatTitle + (chatTitle.length() > 0 ? "," : "")
						+ userName;
			}
			if (xmppIdList.size() > 3) {
				chatTitle = chatTitle + " 외 " + (xmppIdList.size() - 3) + "명";
			}

			// 기존에 대화방인 경우
		} else if (null != roomName && roomName.length() > 0) {
			RoomUserDb db = new RoomUserDb(ctx);
			ArrayList<RoomUserDbBean> list = db.getListByRoomIdWithoutUser(
					roomName, g.userId);

			if (null != list && list.size() > 0) {

				for (int inx = 0; inx < list.size(); inx++) {
					if (inx > 2) {
						break;
					}
					RoomUserDbBean userBean = list.get(inx);
					chatTitle = chatTitle
							+ (chatTitle.length() > 0 ? "," : "")
							+ userBean.getUserName();
				}
				if (list.size() > 3) {
					chatTitle = chatTitle + " 외 " + (list.size() - 3) + "명";
				}
			} else {
				chatTitle = "만료된 대화방";
				disableRoom();
			}

		}

		return chatTitle;
	}

	/**
	 * Unlike the title, this lists every participant, separated by a comma and a space, and shows
	 * the user_empty string for anyone missing from UserDb.
	 */
	private String getIncomeMsg() {
		String incomeMsg = "";
		
		if (null != xmppIdList && 0 < xmppIdList.size()) {
			UserDb db = new UserDb(ctx);
			for (int inx = 0; inx < xmppIdList.size(); inx++) {
				UserDbBean bean = db.getByMessengerId(xmppIdList.get(inx));
				String userName = getResources().getString(
						R.string.user_empty);
				if (null != bean) {
					userName = bean.getName();
				}
				incomeMsg = incomeMsg + (incomeMsg.length() > 0 ? ", " : "")
						+ userName;
			}
		} else if (null != roomName && roomName.length() > 0) {
			RoomUserDb roomUserDb = new RoomUserDb(ctx);
			ArrayList<RoomUserDbBean> userList = roomUserDb.getListByRoomIdWithoutUser(roomName, g.userId);
			for(int inx = 0 ; inx < userList.size(); inx++){
				RoomUserDbBean roomUserBean = userList.get(inx);
				
				incomeMsg = incomeMsg + (incomeMsg.length() > 0 ? ", " : "")
						+ roomUserBean.getUserName();
			}
			
		}
		
		if(incomeMsg.length() > 0){
			incomeMsg = incomeMsg + "님과 대화를 시작합니다.";
		}
		return incomeMsg;
	}

	/**
	 * DB 데이터를 View 객체로 변환한다.
	 * 
	 * @param data
	 *            - ChatDbBean : DB 데이터 객체
	 * @return bean - ChatAdapterBean : View 객체
	 */
	private ChatAdapterBean convertFromDbBeanToViewBean(ChatDbBean data) {
		Log.i(TAG, "convertFromDbBeanToViewBean");

		Log.d(TAG, "data.: " + data.toString());
		
		ChatAdapterBean bean = new ChatAdapterBean();
		UserDb db = new UserDb(ctx);
		String userName = ctx.getResources().getString(
				R.string.user_empty);
		String userPhotoUrl = "";
		// SYSTEM rows get the system display name without a user lookup.
		if (data.getUserId().equals("SYSTEM")) {
			userName = ctx.getResources().getString(
					R.string.user_xmpp_system);
		} else {
			UserDbBean user = db.get(data.getUserId());
			
			if (null != user) {
				userName = user.getName();
				userPhotoUrl = user.getPhotoUrl();
			}
		}

		
		ChatAdapterBean.ChatType type;
		// Rows whose user id equals g.userId are drawn as the user's own speech. A packetId
		// containing exitPacket overrides either type and draws the row as a notice, which is how
		// quitRoomUserDup rows appear.
		if (data.getUserId().equals(g.userId)) {
			type = ChatAdapterBean.ChatType.SPEECH_ME;
		} else {
			type = ChatAdapterBean.ChatType.SPEECH_USER;
		}
		if(data.getPacketId() != null && data.getPacketId().indexOf("exitPacket") > -1){
			type = ChatAdapterBean.ChatType.USER_INCOME;
		}
		
		bean.setProfileUri(userPhotoUrl);
		bean.setThumbnailUri(data.getThumbnailUri());
		bean.setFullImageUri(data.getFullImageUri());
		bean.setChatId(data.getChatId());
		bean.setPacketId(data.getPacketId());
		bean.setChatType(type);
		bean.setUserName(userName);
		bean.setMsg(data.getMsg());
		// The time is formatted as 12-hour time with an AM/PM marker.
		bean.setMsgTime(DateUtil
				.getDateStr(data.getMsgDate(), "a hh:mm"));
		bean.setReadCount(data.getReadCount());
		Log.d(TAG, "result bean: " + bean.toString());

		return bean;
	}

	private void refreshDbListToViewList(ArrayList<ChatDbBean> dataList) {
		// Appends without clearing, so each call adds all the given rows again.
		for (int idx = 0; idx < dataList.size(); idx++) {
			viewList.add(convertFromDbBeanToViewBean(dataList.get(idx)));
		}
	}

	/**
	 * 채팅 목록에 변경된 데이터 반영을 하고 마지막 항목으로 이동한다.
	 */
	public void listRefresh() {
		Log.i(TAG, "listRefresh");

		if (null != chatAdapter) {
			chatAdapter.notifyDataSetChanged();
		} else {
			Log.i(TAG, "chatAdapter is null");
		}
		// Position viewList.size() is the last chat because the header occupies position 0; with 3
		// chats, positions 1 to 3 are chats and position 3 is selected. listChat must already have
		// been set by chatContentLookUp.
		listChat.setSelectionFromTop(viewList.size(), 0);

	}
	
	public void addChatList(ChatDbBean bean){
		Log.i(TAG, "addChatList: " + bean.toString());
		// Until the first lookup builds the list, the stored row is shown by that lookup.
		if (null == listChat) return;
		// The new row is appended at the end without sorting, unlike the initial load.
		viewList.add(convertFromDbBeanToViewBean(bean));
		listRefresh();
	}
	
	/**
	 * Shows a leave notice only in the view; nothing is stored, so the notice is absent after the
	 * next full load. chatAdapter must already exist.
	 */
	public void quitRoomUser(String messengerId, String chatId){
			
		UserDb userDb = new UserDb(ctx);
		ChatAdapterBean chatBean = new ChatAdapterBean();
		UserDbBean userBean = userDb.get(messengerId);
		if (null == userBean) {
			userBean = new UserDbBean();
			userBean.setName(getString(R.string.user_empty));
		}
		chatBean.setChatId(chatId);
		chatBean.setChatType(ChatAdapterBean.ChatType.USER_INCOME);
		chatBean.setMsg(userBean.getName() + "님이 대화방을 나갔습니다.");

		viewList.add(chatBean);
		chatAdapter.notifyDataSetChanged();
	}

	/**
	 * Stores a leave notice for an exit message from the server fetch. Its chatId is the raw chat
	 * time, without the message id suffix.
	 */
	public void quitRoomUserDup(String messengerId, String chatId){
		
		UserDb userDb = new UserDb(ctx);
		ChatDbBean chatBean = new ChatDbBean();
		UserDbBean userBean = userDb.get(messengerId);
		if (null == userBean) {
			userBean = new UserDbBean();
			userBean.setName(getString(R.string.user_empty));
		}
		try {
			// The exitPacket prefix is what convertFromDbBeanToViewBean checks to draw this row as
			// a notice.
			chatBean.setPacketId("exitPacket_" + System.currentTimeMillis());
			// If the chat time cannot be parsed, the notice is not stored.
			chatBean.setMsgDate(DateUtil.parseDate(chatId).getTime());
			chatBean.setChatId(chatId);
			chatBean.setMsg(userBean.getName() + "님이 대화방을 나갔습니다.");
			chatBean.setUserId(userBean.getUserId());
			chatBean.setRoomId(roomName);
			chatBean.setFullImageUri("");
			chatBean.setThumbnailUri("");
			mChatController.insertChat(chatBean);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When the room has no other users, adds a view-only notice whose chatId is the current time
	 * string and disables input. In every case that reaches the end, the adapter is notified.
	 */
	public void checkEnableRoom(){
		RoomUserDb roomUserDb = new RoomUserDb(ctx);
		ArrayList<RoomUserDbBean> roomUserList = roomUserDb.getListByRoomIdWithoutUser(roomName, g.userId);
		Log.i(TAG, "roomUserList : " + roomUserList.toString() + " roomName : " + roomName);
		
		if(roomUserList == null || roomUserList.size() ==0){
			ChatAdapterBean chatBean = new ChatAdapterBean();
			chatBean.setChatId(""
					+ DateUtil.getDateStr(System.currentTimeMillis()));
			chatBean.setChatType(ChatAdapterBean.ChatType.USER_INCOME);
			chatBean.setMsg("대화상대가 없는 대화방 입니다.");
			viewList.add(chatBean);
			disableRoom();
		}
		
		chatAdapter.notifyDataSetChanged();
	}
	
	private void disableRoom(){
		// Only the input field is disabled and greyed.
		edtInput.setEnabled(false);
		edtInput.setBackgroundColor(Color.GRAY);
	}
	
	public String getRoomName(){
		return roomName;
	}
	

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_send:
			// getChatTitle runs again here to build the file and mail names, repeating its
			// database lookups.
			String chatUserNames = getChatTitle();
			String fileName = chatUserNames+getResources().getString(R.string.attach_file_name);
			String mailSubject = chatUserNames+getResources().getString(R.string.attach_subject);
			String mailContent = chatUserNames+getResources().getString(R.string.attach_contents);

			// The file that RoomController returns for this room's chat is attached to an email
			// intent with the subject and body built above.
			File file = mRoomController.getChatToTxtFilePath(fileName, roomName);
			IntentUtil.intentEmail(ctx, "text/html", null, mailSubject, mailContent,
					getResources().getString(R.string.attach_poplist_title), file);
			break;

		case R.id.action_add_user:

			sendAddUserList = new ArrayList<String>();

			// For a new chat, the current participant list itself is passed on; for an existing
			// room, each room user is mapped to a messenger id through UserDb.
			if (null != xmppIdList && 0 < xmppIdList.size()) {
				sendAddUserList = xmppIdList;
			} else if (null != roomName && 0 < roomName.length()) {
				ArrayList<RoomUserDbBean> userList = mRoomController
						.getRoomUserList(roomName);
				for (int idx = 0; idx < userList.size(); idx++) {
					RoomUserDbBean user = userList.get(idx);
					UserDb db = new UserDb(ctx);
					UserDbBean userInfo = db.get(user.getUserId());
					sendAddUserList.add(userInfo.getMessengerId());

				}
			}
			// When no participants are found, ChoiceActivity does not open.
			if (null != sendAddUserList && 0 < sendAddUserList.size()) {
				Intent intent = new Intent(ctx, ChoiceActivity.class);

				intent.putExtra(ChatActivity.ROOM_NAME, roomName);
				intent.putExtra(ChatActivity.USER_LIST, sendAddUserList);
				startActivityForResult(intent, REQUEST_ADD_USER);
			}
			break;

		default:
			break;
		}

		// Returning false leaves the item open to the normal menu handling as well.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is dropped, including a cancelled crop.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		// Crop result for a gallery pick. The cropped file at mImageCaptureUri is processed;
		// data.getData() is only logged when it is null and is never used as the path.
		case PICK_FROM_ALBUM: {
			int orientation = 0;
			// Inside this case requestCode is PICK_FROM_ALBUM, so this block always runs.
			if (requestCode != PICK_FROM_CAMERA) {
				// 저장된 경로 가져오기
				if(data.getData() == null){
					Log.i(TAG, "리턴된 값이 없습니다");
				}
				String realPath = getRealPathFromURI(mImageCaptureUri);
				// 실제 경로에 해당하는 파일 객체
				File myCaptureFile = new File(realPath);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize 2 halves width and height; for example, a 3000 by 2000 image
				// decodes to 1500 by 1000, a quarter of the pixels.
				options.inSampleSize = 2;

				Bitmap src = BitmapFactory.decodeFile(realPath, options);
				ExifInterface exif = null;
				try {
					exif = new ExifInterface(realPath);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(ctx, "이미지 전송에 실패했습니다.", Toast.LENGTH_SHORT).show();
					break;
				}
				// Orientation defaults to 1 when the tag is absent. Only the 90, 180 and 270
				// values rotate; any other value leaves rotate at 0.
				orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, 1);
				int rotate = 0;

				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				}

				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				// createBitmap with the rotation matrix gives the upright image; for 90 or 270
				// degrees, width and height swap.
				Bitmap resizedBitmap = Bitmap.createBitmap(src, 0, 0,
						src.getWidth(), src.getHeight(), matrix, true);

				try {
					// The rotated JPEG, at quality 100, overwrites the cropped file. The upload
					// starts from the finally block, so it runs whether or not this write
					// succeeded.
					FileOutputStream fos = new FileOutputStream(myCaptureFile);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					baos.writeTo(fos);
					fos.close();
					baos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (myCaptureFile != null) {
						ChatActivity.chatImgFileImage = myCaptureFile;
						uploadChatPhoto(chatImgFileImage);
					} else {
						Log.i(TAG, "파일이 존재하지 않습니다.");
					}
				}
			}

			break;
		}
		// Crop result for a camera shot, handled the same way as the gallery case.
		case PICK_FROM_CAMERA: {
			String realPath = getRealPathFromURI(mImageCaptureUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2; // 이미지 사이즈를 줄여서 메모리 사용량을 줄인다.

			File myCaptureFile = new File(realPath);

			Bitmap photoPicture = BitmapFactory.decodeFile(realPath, options);
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(realPath);
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(ctx, "이미지 전송에 실패했습니다.", Toast.LENGTH_SHORT).show();
				break;
			}
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, 1);
			int rotate = 0;

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}

			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			Bitmap resizedBitmap = Bitmap.createBitmap(photoPicture, 0, 0,
					photoPicture.getWidth(), photoPicture.getHeight(), matrix,
					true);
			try {
				FileOutputStream fos = new FileOutputStream(myCaptureFile);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				baos.writeTo(fos);
				fos.close();
				baos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (myCaptureFile != null) {
					ChatActivity.chatImgFileImage = myCaptureFile;
					uploadChatPhoto(chatImgFileImage);
				} else {
					Log.i(TAG, "파일이 존재하지 않습니다.");
				}
			}
			break;
		}
		case REQUEST_ADD_USER:
			// Relaunches this screen with the previous and picked participants plus the room, then
			// closes this one. The new instance's init removes duplicates, and its initXmpp
			// invites the list into the room.
			ArrayList<String> getList = (ArrayList<String>) data.getExtras()
					.getSerializable(ChatActivity.USER_LIST);
			roomName = data.getStringExtra(ChatActivity.ROOM_NAME);
			xmppIdList = new ArrayList<String>(new HashSet<String>(getList));

			// sendAddUserList is the list set by the add-user menu, so the picked ids are appended
			// to it.
			sendAddUserList.addAll(xmppIdList);
			Intent chatIntent = new Intent(ctx, ChatActivity.class);
			
			chatIntent.putExtra(ChatActivity.USER_LIST, sendAddUserList);
			chatIntent.putExtra(ChatActivity.ROOM_NAME, roomName);
			startActivity(chatIntent);
			
			finish();
			break;
		case PICK_CROP_CAMERA: {
			// Raw camera result: the last image row in MediaStore is taken as the shot, and a new
			// temp file becomes the crop output. The crop returns as PICK_FROM_CAMERA.
			Uri justTakenPictureUri = getJustTakenPictureUri();
			mImageCaptureUri = Uri.fromFile(getTempFile());
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(justTakenPictureUri, "image/*");
			// Equal aspect values request a square crop.
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("output", mImageCaptureUri);
			startActivityForResult(intent, PICK_FROM_CAMERA);
			break;
		}
		case PICK_CROP_ALBUM: {
			// Raw gallery result: the picked content URI is cropped into a new temp file, and the
			// result returns as PICK_FROM_ALBUM.
			Uri justTakenPictureUri = data.getData();
			mImageCaptureUri = Uri.fromFile(getTempFile());
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(justTakenPictureUri, "image/*");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("output", mImageCaptureUri);
			startActivityForResult(intent, PICK_FROM_ALBUM);
			break;
		}
		}

	}

	/**
	 * Returns the DATA column of the first row. When the resolver gives no cursor, the URI's own
	 * path is used, which for a file URI such as the crop output is the file's path.
	 */
	private String getRealPathFromURI(Uri contentURI) {
		String result;
		Cursor cursor = getContentResolver().query(contentURI, null, null,
				null, null);
		if (cursor == null) { // 조회 결과가 없으면 URI 경로를 그대로 사용한다.
			result = contentURI.getPath();
		} else {
			cursor.moveToFirst();
			int idx = cursor
					.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			result = cursor.getString(idx);
			cursor.close();
		}
		return result;
	}

	/**
	 * Takes the DATA path of the last row from an unsorted query over external images; the result
	 * is null when there are no rows or the path is empty.
	 */
	private Uri getJustTakenPictureUri() {
		Uri uri = null;
		Cursor cursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				null);
		if (cursor != null) {
			String fileName = null;
			if (cursor.moveToLast()) {
				fileName = cursor.getString(0);
			}
			cursor.close();
			if (!TextUtils.isEmpty(fileName)) {
				uri = Uri.fromFile(new File(fileName));
			}
		}
		return uri;
	}

	private File getTempFile() {
		// crop 이미지를 저장할 임시 파일을 생성
		File file = new File(csSaveDir, System.currentTimeMillis() + ".jpeg");
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
		} catch (Exception e) {
			Log.e(TAG, "fileCreation fail");
		}
		return file;
	}

	protected String convertMediaUriToFilePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);

		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();

		return "file://" + path;
	}

	/**
	 * 카메라 촬영을 요청한다. 촬영 결과는 onActivityResult에서 crop 요청으로 이어진다.
	 */
	private void doTakePhotoAction() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		startActivityForResult(intent, PICK_CROP_CAMERA);
	}

	/**
	 * 갤러리에서 사진 선택을 요청한다. 선택 결과는 onActivityResult에서 crop 요청으로 이어진다.
	 */
	private void doTakeAlbumAction() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(intent, PICK_CROP_ALBUM);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAddFile: {
			addFileDialog = new AlertDialog.Builder(this);
			addFileDialog
					.setTitle(R.string.dialog_camera)
					.setItems(R.array.item_camera,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// which is the index of the tapped item, compared against the
									// request-code constants 0 and 1 that share those values.
									switch (which) {
									case PICK_FROM_CAMERA:
										doTakePhotoAction();
										break;
									case PICK_FROM_ALBUM:
										doTakeAlbumAction();
									default:
										break;
									}
								}

							}).show();
			break;
		}
		case R.id.btnSend: {
			Log.i(TAG, "=== Clicked Send button!! =====");
			String sendStr = edtInput.getText().toString();
			// The packet id is the current time in milliseconds, an underscore and g.deviceId, so
			// two devices sending in the same millisecond still get different ids.
			String packetId = System.currentTimeMillis() + "_" + g.deviceId;
			ArrayList<UserDbBean> userInfoList = new ArrayList<UserDbBean>();
			ArrayList<String> userIdList = new ArrayList<String>();
			Log.d(TAG, "xmppIdList: " + xmppIdList);
			userIdList = xmppIdList;
			Log.d(TAG, "userIdList: " + userIdList);
			for (int idx = 0; null != userIdList && idx < userIdList.size(); idx++) {
				UserDb db = new UserDb(ctx);
				UserDbBean user = db.getByMessengerId(userIdList.get(idx));
				userInfoList.add(user);
			}

			// Empty input sends nothing and returns focus to the box. The box is cleared before
			// sending, and sendMessage puts the text back if sending fails.
			if (sendStr.length() > 0) {
				edtInput.setText("");
				sendMessage(sendStr, packetId);
			} else {
				edtInput.requestFocus();
			}
			break;
		}
		default:
			break;
		}
	}

	private void sendMessage(String msg, String packetId) {
		try {

			xmpp.sendGroupMessage(msg, roomName, packetId);
		} catch (XMPPException | IllegalStateException e) {
			// IllegalStateException: 서버 연결이 끊긴 경우
			Log.w(TAG, "Can't sent message[" + msg + "]", e);
			edtInput.setText(msg);
			Toast.makeText(ctx, "메시지를 전송하지 못했습니다.", Toast.LENGTH_SHORT).show();
		} catch (NullPointerException e) {
			Log.w(TAG, "", e);
			Toast.makeText(ctx, "사용할 수 없는 대화목록 입니다.", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * Posts the photo with userKey and userId as multipart form data. A return code of 0 sends the
	 * file and thumbnail URLs to the room as JSON under the photo and thumb keys, the same keys
	 * requestNewMessage reads back.
	 */
	private void uploadChatPhoto(File photoFile){
		
		AsyncHttpClient client = new AsyncHttpClient();
		
		String url = Const.Url.uploadPhoto();
		RequestParams params = new RequestParams();
		
		Log.d(TAG, "photoFile : " + photoFile.getAbsolutePath());
		Log.d(TAG, "exists : " + photoFile.exists());
		
		try {
			params.put("file", photoFile);
			params.put("userKey", g.userKey);
			params.put("userId", g.userId);
			
			client.post(url, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(String response) {
					
					Gson gson = new Gson();
					PhotoApiBean bean = gson.fromJson(response, PhotoApiBean.class);
					Log.d(TAG, "[onSuccess] bean: " + bean);
					// Any other return code only shows the failure toast; nothing is sent to the
					// room.
					if(bean.getRetCd() == 0){
						JsonObject jsonObject = new JsonObject();
						jsonObject.addProperty("photo", bean.getFileURL());
						jsonObject.addProperty("thumb", bean.getThumbnailURL());
						
						Log.i(TAG, "Property FileUrl : " + bean.getFileURL());
						Log.i(TAG, "Property ThumbnailUrl : " + bean.getThumbnailURL());
						xmpp.sendImageUrl(jsonObject);
						
						int sendUserCnt = 0;
						
						if (null != xmppIdList && 0 < xmppIdList.size()) {
							sendUserCnt = xmppIdList.size();
							
						} else {

							RoomUserDb roomUserDb = new RoomUserDb(ctx);
							sendUserCnt = roomUserDb
									.getUserCntByRoomId(roomName);
						}
					}else{
						Toast.makeText(ctx, "이미지 전송에 실패했습니다.", Toast.LENGTH_SHORT).show();
					}
					// Cleared on every success callback, whether or not the server accepted the
					// photo.
					ChatActivity.chatImgFileImage = null;
				}
			});
		} catch (FileNotFoundException e) {
			Log.e(TAG, "", e);
		}
	}

}
