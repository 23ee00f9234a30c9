/*
 * Keeps an XMPP messaging connection running as an Android service. Each start command checks the
 * network, resets the retry count and calls initXmpp. initXmpp gets the XMPPApi instance, wires a
 * packet listener with ping and chat handlers, and logs in if stored user info exists; on login
 * success the service rejoins every room in the local room database. Foreground mode is entered
 * through reflection, using startForeground/stopForeground when present and setForeground
 * otherwise. onDestroy schedules a repeating alarm broadcast to MsgReceiver and onCreate cancels
 * that same alarm, while OnReceiveChat routes incoming chats to an open ChatActivity or to a
 * notification.
 */
package aspn.mobile.dpmshellcom.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.messenger.ChatActivity;
import aspn.mobile.dpmshellcom.db.bean.ChatDbBean;
import aspn.mobile.dpmshellcom.db.bean.RoomDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.ChatDb;
import aspn.mobile.dpmshellcom.db.service.RoomDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.receiver.MsgReceiver;
import aspn.mobile.dpmshellcom.utils.ConfigUtils;
import aspn.mobile.dpmshellcom.utils.Func;
import aspn.mobile.dpmshellcom.utils.HellcomUtil;
import aspn.mobile.dpmshellcom.utils.IntentUtil;
import aspn.mobile.dpmshellcom.xmpp.OnReceivePacketListener;
import aspn.mobile.dpmshellcom.xmpp.XMPPApi;
import aspn.mobile.dpmshellcom.xmpp.XMPPLogin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPException;

public class MsgService extends Service {

	private static final String TAG = "MsgService";

	/**
	 * Static, so it is shared by every instance of the service; each initXmpp call replaces it,
	 * and the listeners created there read it at call time.
	 */
	protected static XMPPApi mXmpp = null;

	private NotificationManager mNM;
	/**
	 * Set in onCreate: either the startForeground/stopForeground pair or, when that pair is
	 * missing, setForeground; the compat methods branch on which one is non-null.
	 */
	private Method mSetForeground;
	private Method mStartForeground;
	private Method mStopForeground;
	private static final Class<?>[] mSetForegroundSignature = new Class[] { boolean.class };
	private static final Class<?>[] mStartForegroundSignature = new Class[] { int.class, Notification.class };
	private static final Class<?>[] mStopForegroundSignature = new Class[] { boolean.class };

	/**
	 * Reused on every reflective call, so each call overwrites the values left by the previous
	 * one.
	 */
	private Object[] mSetForegroundArgs = new Object[1];
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	private PacketListener mReceivePacketListener;
	private XMPPLogin.OnLoginCompleteListener mLoginCompleteListener;
	private Globals g;

	/**
	 * Id of the foreground notification, passed to startForeground and cancelled when foreground
	 * mode ends.
	 */
	private static final int PROCESS_ID = 1;
	private static final int MAX_LOGIN_RETRIES = 5;
	// Retries of a failed login since the last start of the service or the last login.
	private int loginRetries;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Start MsgService!!");

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The intent here must match the one built in registerRestartAlarm (same receiver, action
		// and request code 0), or cancel would not find the pending alarm.
		unregisterRestartAlarm();

		g = Globals.getInstance();

		try {
			// getMethod finds public methods inherited from Service; the return below skips the
			// setForeground lookup once both are found.
			mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
			Log.i(TAG, "mStartForeground : " + mStartForeground);
			Log.i(TAG, "mStopForeground : " + mStopForeground);
			return;
		} catch (NoSuchMethodException e) {
			mStartForeground = mStopForeground = null;
		}

		// Only without startForeground: this lookup must then succeed, otherwise creation fails
		// with IllegalStateException.
		try {
			mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
			Log.i(TAG, "mSetForeground : " + mSetForeground);
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
		}
	}

	/**
	 * Removes the notification with this id first, then leaves foreground mode through whichever
	 * method onCreate resolved.
	 */
	void stopForegroundCompat(int id) {
		mNM.cancel(id);

		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);

		} else {
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}

	/**
	 * Passes a blank Notification together with the id to startForeground; the fallback path only
	 * sets the flag and shows no notification.
	 */
	void startForegroundCompat(int id) {
		Log.i(TAG, "startForegroundCompat in!");
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = id;
			mStartForegroundArgs[1] = new Notification();

			invokeMethod(mStartForeground, mStartForegroundArgs);

		} else {
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}

	/**
	 * Failures from the call or its access check are only logged, so callers continue whether or
	 * not the foreground state changed.
	 */
	void invokeMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
		} catch (InvocationTargetException e) {
			Log.w(TAG, "Unable to invoke method", e);
		} catch (IllegalAccessException e) {
			Log.w(TAG, "Unable to invoke method", e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("RestartService", "onBindonBindonBindonBindonBindonBindonBind");
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.i(TAG, "MsgService onstartCommand");

		// Offline: only a toast appears, no connection is attempted and loginRetries keeps its old
		// value.
		if (!Func.isOnline(this)) {
			Toast.makeText(this, "네트워크 상태를 확인 해 주세요.", Toast.LENGTH_SHORT).show();
		} else {
			loginRetries = 0;
			initXmpp();
		}

		// Asks the system to restart the service after it is killed and deliver the last intent
		// again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "MsgService Destroy");

		stopForegroundCompat(PROCESS_ID);

		registerRestartAlarm();

		super.onDestroy();

	}

	private void loginSuccessProcess() {
		// Enters foreground and waits one second before the notification below replaces and
		// removes it.
		startForegroundCompat(PROCESS_ID);

		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(0, "hello", System.currentTimeMillis());
		notification.setLatestEventInfo(this, "title", "text", null);
		// notify replaces the foreground notification, and cancel removes it.
		nm.notify(PROCESS_ID, notification);
		nm.cancel(PROCESS_ID);
	}

	private void initXmpp() {
		ConfigUtils cu = new ConfigUtils(this);

		Log.d(TAG, "initXmpp");

		Log.i(TAG, "g.xmppDomain : " + g.xmppDomain + " g.xmppPort : " + g.xmppPort);

		// Called on every initXmpp run, including the delayed retries, before any XMPPApi instance
		// is requested.
		SmackAndroid.init(this);
		// Both unset: settings come from ConfigUtils. Both set: they come from Globals. A mix logs
		// and takes Globals too; login then reads both from Globals again.
		if (g.xmppDomain == null && g.xmppPort == 0) {
			Log.i(TAG, "getXmpp_Domain : " + cu.getXmppDomain() + " getXmpp_Port : " + cu.getXmppPort());
			mXmpp = XMPPApi.getInstance(cu.getXmppDomain(), cu.getXmppPort(), "MsgService initXmpp");
			Log.i(TAG, "First condition => mXpp instance : " + mXmpp.toString());
		} else if (g.xmppDomain != null && g.xmppPort != 0) {
			mXmpp = XMPPApi.getInstance(g.xmppDomain, g.xmppPort, "MsgService initXmpp");
			Log.i(TAG, "Second condition => mXpp instance : " + mXmpp.toString());
		} else {
			Log.e(TAG, "XMPPDOMAIN is Null & XMPPPORT is 0");
			mXmpp = XMPPApi.getInstance(g.xmppDomain, g.xmppPort, "MsgService initXmpp");
		}

		// Both listeners are built again on each call, so every retry hands a new listener to the
		// XMPPLogin that loginMsgServer creates.
		mLoginCompleteListener = new XMPPLogin.OnLoginCompleteListener() {

			@Override
			public void onLoginSuccess() {
				Log.i(TAG, "LoginComplete Success");
				loginRetries = 0;
				// Packets are handed to the listener only after a successful login, since this is
				// where it is registered.
				mXmpp.addPacketListener(mReceivePacketListener, null);
				// The roster came with the login, before the listener: ask again so it is stored.
				mXmpp.getConnection().getRoster().reload();

				loginSuccessProcess();

				Log.i(TAG, "XMPP Login Condition : " + mXmpp.isLogin());
				if (mXmpp.isLogin() == true)
					restartServerJoinRoom();
			}

			@Override
			public void onLoginFail(XMPPException ex) {
				Log.w(TAG, "LoginFail", ex);
				// Retries by running the whole initialization again, 10 s later and then twice as
				// long each time; after MAX_LOGIN_RETRIES the next start of the service tries again.
				if (loginRetries == MAX_LOGIN_RETRIES) return;
				// The post-increment shifts by the old count, so failures with loginRetries at 0
				// to 4 wait 10, 20, 40, 80 and 160 s; once the count reaches 5, later failures
				// schedule nothing.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						initXmpp();
					}
				}, (10 * 1000) << loginRetries++);
			}

		};

		// The listener gets two handlers: one answers ping requests only while logged in, the
		// other is OnReceiveChat.
		mReceivePacketListener = new OnReceivePacketListener(this);
		((OnReceivePacketListener) mReceivePacketListener).setPingReplyHandler(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.i(TAG, "send ping!");

				try {
					if (mXmpp.isLogin() == false)
						Log.i(TAG, "Xmpp does not Login cause not try send ping to xmpp server");
					else if (mXmpp.isLogin())
						mXmpp.ping();
				} catch (IllegalStateException ex) {

					// A failed ping is only logged, so the handler keeps serving later ping
					// requests.
					Log.w(TAG, "", ex);
				}
			}
		});
		((OnReceivePacketListener) mReceivePacketListener).setReceiveChatHandler(new OnReceiveChat(this));

		// Login is attempted only with a stored API login and both messenger id and MD5 password
		// present; when the connection is already logged in, rooms are rejoined straight away.
		if (HellcomUtil.wasLogin(this)) {
			HellcomUtil.applyUserInfo(this);
			if (g.messengerId != null && g.pwMd5 != null) {
				if (mXmpp.isLogin() == false) {
					Log.d(TAG, "isLogin: false");
					loginMsgServer();
				} else {
					Log.d(TAG, "isLogin: true");
					restartServerJoinRoom();
				}
			} else
				Log.w(TAG, "메신저 정보를 확인 할 수 없음.");
		} else
			Log.w(TAG, "API 서버에 로그인 되지 않음.");
	}

	private void loginMsgServer() {
		Log.d(TAG, "loginMsgServer");
		Log.d(TAG, "id: " + g.messengerId);
		// A new XMPPLogin is made for each attempt; its result comes back through onLoginSuccess
		// or onLoginFail above.
		XMPPLogin mXMPPLogin = new XMPPLogin(g.messengerId, g.pwMd5, mXmpp);
		mXMPPLogin.setOnLoginCompleteListener(mLoginCompleteListener);
		mXMPPLogin.execute(null, null, null);
	}

	/**
	 * Joins each room stored locally; a failure on one room is logged and the loop goes on with
	 * the next.
	 */
	private void restartServerJoinRoom() {
		RoomDb roomDb = new RoomDb(this);
		ArrayList<RoomDbBean> mDBList = new ArrayList<RoomDbBean>();

		mDBList = roomDb.getList();

		if (mDBList.size() > 0) {
			Log.i(TAG, "대화중인 방이 존재하므로 Join을 시도 한다");

			for (int i = 0; i < mDBList.size(); i++) {
				try {
					mXmpp.joinRoom(mDBList.get(i).getRoomId(), false);

				} catch (IllegalArgumentException e) {
					e.printStackTrace();

				} catch (IllegalStateException e) {
					e.printStackTrace();

				} catch (XMPPException e) {
					Log.i(TAG, "대화중인 Room에 Join하지 못하였습니다");
					e.printStackTrace();

				}
			}
		} else
			Log.i(TAG, "대화중인 방이 없으므로 다음으로 진행");
	}

	/**
	 * The first broadcast fires 10 s after this call and repeats every 10 s. For example, with
	 * elapsedRealtime at 500000 ms the alarms fire at 510000, 520000 and so on, until
	 * unregisterRestartAlarm cancels them.
	 */
	public void registerRestartAlarm() {
		Log.d(TAG, "registerRestartAlarm");

		Intent intent = new Intent(this, MsgReceiver.class);
		intent.setAction("ACTION.DestroyService.MsgService");

		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		long firstTime = SystemClock.elapsedRealtime();
		firstTime += 10 * 1000;

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 10 * 1000, sender);
	}

	public void unregisterRestartAlarm() {
		Log.d("PersistentService", "unregisterRestartAlarm");

		Intent intent = new Intent(this, MsgReceiver.class);
		intent.setAction("ACTION.DestroyService.MsgService");

		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * The activity field is static, so every instance shares the one chat screen set by
	 * setChatActivity and cleared by removeActivity.
	 */
	public static class OnReceiveChat extends Handler {
		private Context ctx;
		private static ChatActivity activity;

		public OnReceiveChat(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle b = msg.getData();
			if (b != null) {
				String chatId = b.getString("KEY_CHAT_ID");
				b.getString("KEY_PACKET_ID");
				String messengerId = b.getString("KEY_MSNGER_ID");
				b.getString("KEY_USER_MSG");
				String roomId = b.getString("KEY_ROOM_ID");

				boolean isExitMsg = b.getBoolean("KEY_IS_EXIT");
				ChatDbBean cBean = null;
				ChatDb chatDb = new ChatDb(ctx);

				// A null or empty chat id leaves cBean null. The notification then shows an empty
				// name and message, and addChatList receives null.
				if (chatId != null && chatId.length() > 0) {
					cBean = chatDb.getByChatId(chatId);
				}

				// The open screen is updated only when its room name equals the incoming room id.
				// Otherwise chat messages become a notification, and exit messages for other rooms
				// do nothing.
				if (activity != null && activity.getRoomName().equals(roomId)) {

					if (isExitMsg) {
						activity.quitRoomUser(messengerId, chatId);
						// 방나가고 실시간 중복된 내용제거(방2번 1대 -1 -1)
						activity.quitRoomUserDup(messengerId, chatId);
						activity.checkEnableRoom();
					} else
						activity.addChatList(cBean);

				} else {
					// TODO i don't think activity is showing chatRoom
					if (!isExitMsg) {
						UserDb userDb = new UserDb(ctx);
						// Without a stored chat the name stays empty; with one, it falls back to
						// the messenger id when UserDb has no matching user.
						String nickName = "";
						if (cBean != null) {
							UserDbBean uBean = userDb.get(cBean.getUserId());
							if (uBean != null)
								nickName = uBean.getName();
							else
								nickName = messengerId;
						}

						// NEW_TASK lets the activity start from the service context, and CLEAR_TOP
						// reuses a ChatActivity already in the stack.
						Intent intent = new Intent(ctx, ChatActivity.class);
						intent.putExtra(ChatActivity.ROOM_NAME, roomId);

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						IntentUtil.showNotification(ctx, 5115, intent, nickName,
								cBean != null ? cBean.getMsg() : "", R.drawable.ic_notifications);
					}
				}
			}
		}

		public static void setChatActivity(ChatActivity _activity) {
			activity = _activity;
		}

		public static void removeActivity() {
			activity = null;
		}

	}

}
