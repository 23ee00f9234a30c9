/*
 * Holds the app's single XMPP client: one process-wide instance owns the connection, the login
 * credentials and a pool of multi-user chat rooms keyed by room JID. The first getInstance call
 * registers the packet parsers and fixes the host and port. login then builds the connection, and
 * most other methods send or listen through it, so they need a prior login. Group operations look
 * rooms up in the pool, and several act on currentRoomId, which createRoom, inviteMsgSend and
 * joinRoom set. Control messages carry the subject read, image or exit so receivers can tell them
 * from chat text.
 */
package aspn.mobile.dpmshellcom.xmpp;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import aspn.mobile.dpmshellcom.BuildConfig;
import aspn.mobile.dpmshellcom.db.bean.RoomUserDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.RoomUserDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Globals;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.UUID;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.jivesoftware.smackx.provider.MUCAdminProvider;
import org.jivesoftware.smackx.provider.MUCOwnerProvider;
import org.jivesoftware.smackx.provider.MUCUserProvider;
import org.jivesoftware.smackx.provider.VCardProvider;

public class XMPPApi extends Activity{

	private static final String TAG = "XMPPApi";
	/**
	 * Created by the first getInstance(host, port, who) call; null until then.
	 */
	private static XMPPApi instance = null;
	
	public static final String SUBJECT_READ_PACKET = "read";
	public static final String SUBJECT_IMAGE_PACKET = "image";
	public static final String SUBJECT_EXIT_PACKET = "exit";
	
	private String mHost;
	private int mPort;
	
	/**
	 * Rooms created or joined on the current connection, keyed by room JID; login clears it and
	 * leaveMUC removes entries.
	 */
	private HashMap<String, MultiUserChat> roomPool;
	/**
	 * Target room for invite, sendImageUrl and the two-argument sendGroupMessage; set to null when
	 * createRoom fails.
	 */
	private String currentRoomId;
	private String userId;
	private String password;
	private VCard myVCard;

	private XMPPConnection connection;
	/**
	 * Config of the current connection, kept so logout can turn off reconnection on it.
	 */
	private ConnectionConfiguration connectionConfig;
	
	/**
	 * The registrations go into the process-wide ProviderManager, so they apply to every
	 * connection built later; the singleton makes them run once.
	 */
	private XMPPApi(String host, int port){
		Log.i(TAG, "XMPPApi Init!" + "[" + this.hashCode() + "]");
		// XMPP 기본 속성 초기화
		// XEP-0054 vCard IQ Provider 등록
		ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp",	new VCardProvider());
		
		//Chat State Notifications 
		ProviderManager.getInstance().addExtensionProvider(
				"active", "http://jabber.org/protocol/chatstates",
				new ChatStateExtension.Provider());
		ProviderManager.getInstance().addExtensionProvider(
				"composing", "http://jabber.org/protocol/chatstates",
				new ChatStateExtension.Provider());
		ProviderManager.getInstance().addExtensionProvider(
				"paused", "http://jabber.org/protocol/chatstates",
				new ChatStateExtension.Provider());
		ProviderManager.getInstance().addExtensionProvider(
				"inactive", "http://jabber.org/protocol/chatstates",
				new ChatStateExtension.Provider());
		ProviderManager.getInstance().addExtensionProvider(
				"gone", "http://jabber.org/protocol/chatstates",
				new ChatStateExtension.Provider());
		//Group Chat
		ProviderManager.getInstance().addExtensionProvider(
				"x", "jabber:x:conference",	new GroupChatInvitation.Provider());
		ProviderManager.getInstance().addExtensionProvider(
				"x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
		ProviderManager.getInstance().addIQProvider("query",
				"http://jabber.org/protocol/muc#admin",	new MUCAdminProvider());
		ProviderManager.getInstance().addIQProvider("query",
				"http://jabber.org/protocol/muc#owner",	new MUCOwnerProvider());
		
		// Packet Reply Time 설정
		SmackConfiguration.setPacketReplyTimeout(40000);
		// The 40000 ms reply timeout set above is global and covers every later request until
		// getMyVCard raises it.
		SmackConfiguration.setLocalSocks5ProxyEnabled(true);
		SmackConfiguration.setLocalSocks5ProxyPort(-7777);
		
		mHost = host;
		mPort = port;
		roomPool = new HashMap<String, MultiUserChat>();
	}
	
	/**
	 * Host and port count only on the first call, when the instance is built; later calls return
	 * the same instance and ignore them. The who argument is only logged.
	 */
	public  static synchronized XMPPApi getInstance(String host, int port, String who) {
		Log.i(TAG, "getInstance" + "[" + host + ", " + port + "] - [" + who + "]");
		if(instance == null) instance = new XMPPApi(host, port);
		return instance;
	}

	/**
	 * For callers that run after initialisation; it throws rather than build an instance without a
	 * host.
	 */
	public  static synchronized XMPPApi getInstance(String who) throws IllegalAccessException {
		Log.i(TAG, "getInstance" + "[] - [" + who + "]");
		if(instance == null) throw new IllegalAccessException("초기화 되지 않음.");
			return instance;
	}

	/**
	 * userId is set at the start of login, before the connection is made, so this returns the id
	 * even after a failed login.
	 */
	public String myId() throws NullPointerException {
		if(userId == null) {
			throw new NullPointerException("로그인 되지 않았습니다.");
		}
		return userId;
	}
	
	public String myPw() {
		return password;
	}
	
	public void setAvailableMyStatus() {
		// Sent on the current connection with priority 42 and mode available, so login must have
		// run first.
		Presence p = new Presence(Presence.Type.available, "Available", 42, Presence.Mode.available);
		connection.sendPacket(p);
	}
	
	public void changePassword(String pw) throws Exception {
		try {
			// The stored password changes only after the server accepts the change; any failure is
			// rethrown as a plain Exception without its cause.
			AccountManager accountMgr = new AccountManager(connection);
			accountMgr.changePassword(pw);
			password = pw;
		} catch (Exception e) {
			throw new Exception();
		}
	}
	
	/**
	 * PacketListener를 추가합니다
	 * 필터에 맞는 패킷을 받을 수 있습니다.
	 * @param listener Invoked for each matching Packet
	 * @param filter Predicate that determines which packets are delivered to the listener.
	 */
	public void addPacketListener(PacketListener listener, PacketFilter filter) {
		// These listener methods delegate to the current connection, so they throw
		// NullPointerException before the first login.
		connection.addPacketListener(listener, filter);
	}
	
	public void addConnectionListener(ConnectionListener listener) {
		connection.addConnectionListener(listener);
	}
	
	public void removePacketListener(PacketListener listener) {
		connection.removePacketListener(listener);
	}
	
	public void removeConnectionListener(ConnectionListener listener) {
		connection.removeConnectionListener(listener);
	}

	/**
	 * Builds a new connection on every call and replaces the previous one, which is closed first,
	 * so listeners added earlier stay on the old connection.
	 */
	public void login(String id, String pw) throws XMPPException {
		Log.d(TAG, "login" + "[" + id + "]");
		Globals g = Globals.getInstance();
		userId = id;
		password = pw;
		Log.i(TAG, "XMPPApi mHost : " + mHost + " mPort : " + mPort);
		// A missing host or port 0 means the singleton was built without a server, so Globals
		// supplies them; getInstance(null, 0, who) then connects to g.xmppDomain on g.xmppPort.
		if(mHost == null || mPort == 0) {
			mHost = g.xmppDomain;
			mPort = g.xmppPort;
			Log.i(TAG, "refresh mHost : " + mHost + " mPort : " + mPort);
		}
		AndroidConnectionConfiguration config = new AndroidConnectionConfiguration(mHost, mPort);
		// 디버그 빌드에서만 패킷을 디버거 콘솔 출력 (송신, 수신 둘다)
		config.setDebuggerEnabled(BuildConfig.DEBUG);
		// 연결이 끊기면 재접속 허용
		config.setReconnectionAllowed(true);
		config.setSendPresence(true);
		config.setCompressionEnabled(false);
		// 인증 정보는 TLS 연결 위에서만 전송
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		//안드로이드 버전체크
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// for 4.0
			config.setTruststoreType("AndroidCAStore");
			config.setTruststorePassword(null);
			config.setTruststorePath(null);
		} else {
			// 시스템 속성이 없을 때만 기본 cacerts.bks 경로 지정
			config.setTruststoreType("BKS");
			// The BKS path is built only when this property is unset; with java.home "/system" it
			// becomes "/system/etc/security/cacerts.bks".
			String path = System.getProperty("javax.net.ssl.trustStore");
			if(path == null) {
				path = System.getProperty("java.home") + File.separator + "etc" + File.separator + "security"
						+ File.separator + "cacerts.bks";
				config.setTruststorePath(path);
			}
		}
		// Runs while connectionConfig still points at the old config, so reconnection is turned
		// off on the connection being closed.
		logout();
		// The pooled rooms belong to the closed connection; they are joined again on the new one.
		roomPool.clear();
		// Stored next to the connection so the next logout reaches this config.
		connectionConfig = config;
		connection = new XMPPConnection(config);
		// A newly built connection is not authenticated yet, so this normally goes on to connect
		// and log in.
		if(!isLogin()) {
			connection.connect();
			if(!connection.isConnected()) {
				throw new XMPPException();
			}
			// Puts PLAIN first in Smack's global SASL preference list.
			SASLAuthentication.supportSASLMechanism("PLAIN", 0);
			try {
				connection.login(id, pw);
			} catch (IllegalStateException ex) {
				Log.w(TAG, "", ex);
				throw new XMPPException();
			}
		}
	}
	
	/**
	 * Also closes a connection that dropped on an error, and stops its reconnection, which would
	 * otherwise log it in again.
	 */
	public void logout() {
		if(connection != null) {
			// login always assigns connectionConfig right before connection, so it is non-null
			// here.
			connectionConfig.setReconnectionAllowed(false);
			connection.disconnect();
		}
	}

	public boolean isLogin() {
		// The field is read once so all three checks look at the same connection even if login
		// replaces it meanwhile.
		XMPPConnection c = connection;
		return (c != null && c.isAuthenticated() && c.isConnected());
	}
	
	@SuppressWarnings("deprecation")
	public VCard getMyVCard() {
		// Loaded once and cached; if loading fails the empty VCard stays cached and later calls
		// return it without retrying.
		if(myVCard == null) {
			myVCard = new VCard();
			// This timeout is global, so it stays in force for every later request.
			SmackConfiguration.setPacketReplyTimeout(300000);
			ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
			try {
				myVCard.load(connection);
				Log.d(TAG, myVCard.toXML());
				
			} catch (XMPPException e) {
				Log.w(TAG, "자신의 VCard 정보를 가져오는데 실패했습니다.", e);
			} catch (Exception ex) {
				Log.w(TAG, "자신의 VCard 정보를 가져오는데 실패했습니다.", ex);
			}
		}
		return myVCard;
	}
	
	public void saveVCard(VCard vcard) throws XMPPException {
		vcard.save(connection);
	}
	
	public String getName(String id) {
		String name = "";
		// Matches the exact roster JID and returns the entry's stored name, or an empty string
		// when no entry matches.
		Roster roster = connection.getRoster();
		Collection<RosterEntry> entries = roster.getEntries();
		for (RosterEntry r : entries) {
			if (id.equals(r.getUser())) {
				name = r.getName();
				Log.e(TAG, "name = " + name);
				break;
			}
		}
		return name;
	}
	
	public boolean isOnline(String userId) {
		boolean isOnline = false;
		// Without a connection the user counts as offline.
		if(connection != null) {
			Roster roster = connection.getRoster();
			Presence availability = roster.getPresence(userId);
			isOnline = availability.isAvailable();
		}
		return isOnline;
	}
	
	public String getRoomId() {
		return currentRoomId;
	}
	
	public String createRoom(Context ctx, ArrayList<String> inviteUserIdList, String serviceName) throws IllegalStateException, IllegalArgumentException {
		@SuppressWarnings("unused")
		Globals g = Globals.getInstance();
		// A random UUID keeps the room JID unique: serviceName "conference.host" gives
		// "aspn_chat-<uuid>@conference.host".
		String roomName = "aspn_chat-" + UUID.randomUUID() + "@" + serviceName;
		
		Log.d(TAG, "roomName: " + roomName);
		
		MultiUserChat muc = new MultiUserChat(connection, roomName);
		
		if(!muc.isJoined()) {
			try {
				// The nickname is the part of userId before '@', so "user1@host" gives "user1"; an
				// id without '@' makes substring throw.
				String nickname = userId.substring(0, userId.indexOf("@"));
				muc.join(nickname);
				Form submitForm = null;
				
				// A failure to fetch the server's form is only logged, and the fallback form below
				// is used instead.
				try {
					submitForm = muc.getConfigurationForm();
				} catch (Exception ex) {
					Log.w(TAG, "", ex);
				}
				
				if(submitForm != null) {
					submitForm = submitForm.createAnswerForm();
				} else {
					// Declares the two fields answered below, because setAnswer rejects a field
					// the form lacks.
					submitForm = new Form(Form.TYPE_SUBMIT);
					FormField field = new FormField("muc#roomconfig_publicroom");
					field.setType("boolean");
					submitForm.addField(field);
					
					field = new FormField("muc#roomconfig_roomname");
					field.setType("text-single");
					submitForm.addField(field);
				}
				submitForm.setAnswer("muc#roomconfig_publicroom", false);
				submitForm.setAnswer("muc#roomconfig_roomname", "aspn-test-room");
				muc.sendConfigurationForm(submitForm);
				// The room is pooled and made current only after configuration succeeds; on a
				// failure no room is current and no invitations are sent.
				currentRoomId  = roomName;
				roomPool.put(roomName, muc);
			} catch (XMPPException ex) {
				Log.e(TAG, "룸 생성 실패[" + roomName +"]", ex);
				currentRoomId = null;
				throw new IllegalStateException("룸 생성 실패[" + roomName +"]", ex);
			}
		}
		// Reached only after the room was configured; inviteMsgSend makes the room current again
		// and stores the invitees.
		inviteMsgSend(ctx,inviteUserIdList,roomName); //상대방에게 초대메시지 보내기
		
		return roomName;
	}
	
	public void inviteMsgSend(Context ctx, ArrayList<String> inviteUserIdList, String roomName) {
		Globals g = Globals.getInstance();
		// Set before sending, so the room is current even if the loop below returns early.
		currentRoomId  = roomName;
		for(String userId : inviteUserIdList) {
			Message message = new Message();
			// Each invitation is addressed to the room and names the invitee in the MUC user
			// extension, so the room passes it on.
			message.setTo(currentRoomId);
			// The ID is milliseconds plus the device id, e.g. "1000_dev1"; invitations built in
			// the same millisecond share an ID.
			message.setPacketID(String.valueOf(System.currentTimeMillis()) + "_" + g.deviceId);
			MUCUser mucUser = new MUCUser();
			MUCUser.Invite invite = new MUCUser.Invite();
			invite.setTo(userId);
			invite.setReason("ASPN GROUP CHAT");
			mucUser.setInvite(invite);
			message.addExtension(mucUser);
			Log.i(TAG, "INVITE CONFIRM :" + message.toString());
			if(isLogin() && connection.isConnected()) {
				connection.sendPacket(message);
			}else{
				// A lost login stops the loop and skips the database write; invitations already
				// sent stay sent.
				return;
			}
		}
		Log.d(TAG, "roomName: " + roomName);
		UserDb userDb = new UserDb(ctx);
		RoomUserDb roomUserDb = new RoomUserDb(ctx);
		ArrayList<RoomUserDbBean> userList = new ArrayList<RoomUserDbBean>();
		// Each invitee is stored as a room member, with the name and photo found for its messenger
		// id in the user table.
		for(int inx = 0; inviteUserIdList != null && inx < inviteUserIdList.size(); inx++) {
			RoomUserDbBean roomUserBean = new RoomUserDbBean();
			String userId = inviteUserIdList.get(inx);
			UserDbBean userBean = userDb.getByMessengerId(userId);
			
			roomUserBean.setRoomId(roomName);
			roomUserBean.setRoomUserId(userBean.getUserId());
			roomUserBean.setUserId(userBean.getUserId());
			roomUserBean.setUserName(userBean.getName());
			roomUserBean.setPhotoUri(userBean.getPhotoUrl());
			userList.add(roomUserBean);
		}
		// One batch call writes or updates every member row for the room.
		roomUserDb.insOrUpd(userList);
	}
	
	public void invite(String userId) {
		// Works on the current room only and does nothing when that room is not pooled.
		MultiUserChat muc = roomPool.get(currentRoomId);
		if(muc != null)
			muc.invite(userId, "ASPN GROUP CHAT");
	}
	
	public void joinRoom(String roomId, boolean wantOpen) throws XMPPException, IllegalArgumentException, IllegalStateException {
		Log.i(TAG, " XMPPApi Join roomId : " + roomId );
		// The room is pooled before joining and stays pooled even if the join below fails; the
		// server's refusal (e.g. a room gone) goes to the caller.
		MultiUserChat muc= roomPool.get(roomId);
		if(muc == null) {
			muc = new MultiUserChat(connection, roomId);
			roomPool.put(roomId, muc);
		}
		// Same nickname rule as createRoom: the part of userId before '@'.
		String nickname = userId.substring(0, userId.indexOf("@"));
		try{
			muc.join(nickname);
		}catch(XMPPException ex){
			Log.i(TAG, "MultiUserChat join fail.. maybe Timout guess");
			throw ex;
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// With wantOpen false the room is joined without changing where sends to the current room
		// go.
		if(wantOpen) {
			currentRoomId = roomId;
		}
	}
	
	public void leaveMUC(String roomId) {
		Log.d(TAG, "leave[" + roomId +"]");
		
		MultiUserChat muc= roomPool.get(roomId);
		try {
			if(muc != null) {
				muc.leave();
				// Removed only after leave returns; if leave throws, the room stays pooled.
				roomPool.remove(roomId);
			}else if(muc == null)
				Log.i(TAG, "muc is null , 확인 후 다시 시도해 주십시오"); 
		}catch(Exception e) {
			e.printStackTrace();
		}finally{
			Log.i(TAG, "MUC leave complete & roomPool target roomId was remove");
		}
	}
	
	public void sendGroupMessage(String msg, String packetId) throws XMPPException, NullPointerException {
		// Uses currentRoomId, so NullPointerException follows when the current room is not pooled.
		sendGroupMessage(msg, currentRoomId, packetId);
	}
	
	public void sendGroupMessage(String msg, String roomId, String packetId) throws XMPPException, NullPointerException {
		MultiUserChat muc = roomPool.get(roomId);
		if(muc == null) {
			throw new NullPointerException("MUC is null!!");
		}
		// The pool check only guards the send; the packet goes out on the raw connection with the
		// caller's packetId.
		Message message = new Message(roomId, Message.Type.groupchat);
		message.setPacketID(packetId);
		message.setBody(msg);
		connection.sendPacket(message);
	}
	
	public void sendMessage(String to, String msg) {
		Message message = new Message(to, Message.Type.chat);
		message.setBody(msg);
		connection.sendPacket(message);
	}
	
	// XMPP Server 의 Connection 정상 유무 확인 용
	public void ping() throws IllegalStateException {
		// Only sends the ping; nothing here waits for the reply.
		Ping ping = new Ping(userId, mHost);
		connection.sendPacket(ping);

	}
	
	public XMPPConnection getConnection() {
		return connection;
	}

	
	/**
	 * Does nothing but log when the current room is not pooled; the "image" subject tells
	 * receivers that the body is JSON.
	 */
	public void sendImageUrl(JsonObject jsonObject) {
		Globals g = Globals.getInstance();
		MultiUserChat muc = roomPool.get(currentRoomId);
		if(muc == null) {
			Log.i(TAG, "muc is null , 확인 후 다시 시도해 주십시오");
			return;
		}
		Message message = new Message();
		message.setType(Message.Type.groupchat);
		// Same ID scheme as inviteMsgSend: milliseconds, '_' and the device id.
		message.setPacketID(String.valueOf(System.currentTimeMillis()) + "_" + g.deviceId);
		message.setBody(jsonObject.toString());
		message.setSubject(SUBJECT_IMAGE_PACKET);
		try {
			// Addressed to the pooled room's JID and sent through the room object rather than the
			// raw connection.
			message.setTo(muc.getRoom());
			muc.sendMessage(message);
		} catch (XMPPException e) {
			Log.w(TAG, "", e);
		}
	}
	
	public void sendReadMsg(String to, String packetId) {
		
		Message message = new Message();
		// Type normal plus subject "read" mark a receipt: the body carries the packetId of the
		// message read, and the receipt gets its own ID from getPacketId.
		message.setType(Message.Type.normal);
		message.setPacketID(getPacketId());
		message.setBody(packetId);
		message.setSubject(SUBJECT_READ_PACKET);
		message.setTo(to);

		connection.sendPacket(message);
		
		
	}
	
	public void sendQuitMsg(String roomId) {

	Globals g = Globals.getInstance();
	// The exit notice goes only to a pooled room and does not leave it; leaveMUC does that. The
	// finally log runs whether or not anything was sent.
	MultiUserChat muc= roomPool.get(roomId);
	try {
		if(muc != null) {
			Message message = new Message(roomId, Message.Type.groupchat);
			message.setBody(roomId);
			message.setPacketID(String.valueOf(System.currentTimeMillis()) + "_" + g.deviceId);
			message.setSubject(SUBJECT_EXIT_PACKET);
			connection.sendPacket(message);
		}else if(muc == null)
			Log.i(TAG, "muc is null , 확인 후 다시 시도해 주십시오"); 
	}catch(Exception e) {
		e.printStackTrace();
	}finally{
		Log.i(TAG, "QUIT 메시지 전송 완료");
	}

    }
	
	public String getPacketId() {
		Globals g = Globals.getInstance();
		// messengerId 7 at 1000 ms gives "7#1000"; two calls in the same millisecond return the
		// same ID.
		Long packetNo = System.currentTimeMillis();
		return String.valueOf(g.messengerId) + "#" + packetNo;
	}
}
