/*
 * Runs MsgService against a live XMPP server as leejy, with a second Smack connection (peer)
 * playing kangsm, and checks what the service stores and shows. The tests cover invitations
 * joining rooms, stored chats and unread counts, notifications, roster and presence, ping replies,
 * rejoining stored rooms, and login retries after a refused password or a dropped connection. The
 * Before/After hook tears down the peer, the shared XMPPApi connection and the connection counter,
 * so each test starts without a live login. Smack delivers on its own threads, so results are
 * polled with TestSupport.waitFor, and the retry delays run on the main looper's clock, which the
 * tests move forward.
 */
package aspn.mobile.dpmshellcom.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.activity.messenger.ChatActivity;
import aspn.mobile.dpmshellcom.activity.messenger.ChatActivityTest;
import aspn.mobile.dpmshellcom.db.bean.CertDbBean;
import aspn.mobile.dpmshellcom.db.bean.ChatDbBean;
import aspn.mobile.dpmshellcom.db.bean.RoomDbBean;
import aspn.mobile.dpmshellcom.db.bean.RoomUserDbBean;
import aspn.mobile.dpmshellcom.db.bean.RosterDbBean;
import aspn.mobile.dpmshellcom.db.service.CertDb;
import aspn.mobile.dpmshellcom.db.service.ChatDb;
import aspn.mobile.dpmshellcom.db.service.RoomDb;
import aspn.mobile.dpmshellcom.db.service.RoomUserDb;
import aspn.mobile.dpmshellcom.db.service.RosterDb;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.xmpp.XMPPApi;

import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.IQTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.ping.packet.Ping;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * MsgService receiving in the background as leejy, with kangsm played by a Smack client against
 * Prosody (stubs/xmpp); room history and members come from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgServiceTest {
	/**
	 * The service's own bare JID, the address the peer invites.
	 */
	private static final String ME = "leejy@localhost";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * kangsm's connection; it stays null until a test calls TestSupport.peer, which is why
	 * disconnect checks it.
	 */
	private XMPPConnection peer;
	/** The connections made, once startWithARefusedPassword has begun counting them. */
	private final List<Connection> tries = new CopyOnWriteArrayList<Connection>();
	/**
	 * Registered only by startWithARefusedPassword and removed in disconnect, so connections made
	 * in other tests are not counted.
	 */
	private final ConnectionCreationListener counter = connection -> tries.add(connection);

	/**
	 * Runs both before and after each test, so a test that failed part way leaves no peer, login,
	 * listener or registered activity for the next one.
	 */
	@Before
	@After
	public void disconnect() throws Exception {
		if (peer != null) peer.disconnect();
		try {
			// The caught exception means no XMPPApi instance exists yet, so there is nothing to
			// log out.
			XMPPApi.getInstance("MsgServiceTest").logout();
		} catch (IllegalAccessException e) {
			// 아직 만들어지지 않음
		}
		MsgService.OnReceiveChat.removeActivity();
		Connection.removeConnectionCreationListener(counter);
	}

	@Test
	public void invitationJoinsRoomThenStoresChatsMissedOnesFromTheArchiveAndExit() throws Exception {
		startLoggedIn();
		peer = TestSupport.peer("kangsm");
		// A random room name keeps rooms left on the server by earlier runs apart from this one.
		final String room = "aspn_chat-" + UUID.randomUUID() + "@conference.localhost";
		// kangsm creates and configures the room before inviting, the same steps createRoom below
		// follows.
		final MultiUserChat muc = createRoom(room);
		muc.invite(ME, "ASPN GROUP CHAT");
		// Two stored members and two occupants show that the service accepted the invitation,
		// joined the room and stored both members.
		assertTrue(TestSupport.waitFor(() -> members(room).size() == 2 && muc.getOccupantsCount() == 2));

		muc.sendMessage("안녕하세요");
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The checks that follow read the database right away, so they rely on the chat and unread
		// count being stored by the time the notification appears.
		assertTrue(TestSupport.waitFor(() -> shadowOf(nm).getNotification(5115) != null));
		// The stored sender is kangsm; in the test with a nick that is not in the directory, the
		// sender stays empty instead.
		assertEquals("kangsm", chats(room).get(0).getUserId());
		assertEquals(1, new RoomDb(app).getRoomInfo(room).getUnReadCount());
		Notification n = shadowOf(nm).getNotification(5115);
		assertEquals("안녕하세요", shadowOf(n).getContentText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(room, open.getStringExtra("ROOM_NAME"));

		// An exit packet is a groupchat message with subject SUBJECT_EXIT_PACKET and the room id
		// as body; on receiving it, the service drops the leaving member from the stored room,
		// which leaves only leejy.
		Message exit = new Message(room, Message.Type.groupchat);
		exit.setSubject(XMPPApi.SUBJECT_EXIT_PACKET);
		exit.setBody(room);
		peer.sendPacket(exit);
		assertTrue(TestSupport.waitFor(() -> members(room).size() == 1));
		assertEquals("leejy", members(room).get(0).getUserId());

		// 연결이 끊긴 사이의 말: 서비스가 다시 로그인해 방에 들어가고, 다시 온 초대(같은 상대와 대화를 다시 열 때)에 보관함에서 받는다
		XMPPApi.getInstance("MsgServiceTest").logout();
		assertTrue(TestSupport.waitFor(() -> muc.getOccupantsCount() == 1));
		muc.sendMessage("회의는 3시");
		// Starting the service again logs in and rejoins the stored room, which brings the
		// occupant count back to 2.
		startService(new Intent(app, MsgService.class));
		assertTrue(TestSupport.waitFor(() -> muc.getOccupantsCount() == 2));
		// The repeated invitation makes the service fetch the missed message; a count of exactly 2
		// stored chats shows that neither message was stored twice.
		muc.invite(ME, "ASPN GROUP CHAT");
		assertTrue(TestSupport.waitFor(() -> said(room).contains("회의는 3시")));
		assertEquals(2, chats(room).size());
		// the room lists the fetched message after the earlier one
		List<String> shown = ChatActivityTest.shownMessages(ChatActivityTest.open(open).get());
		assertTrue(0 <= shown.indexOf("안녕하세요") && shown.indexOf("안녕하세요") < shown.indexOf("회의는 3시"));
	}

	@Test
	public void rosterAndPresenceAreStoredAndPingIsAnswered() throws Exception {
		startLoggedIn();
		// The roster arrives after login on another thread, so the test waits for kangsm's row
		// before reading it.
		assertTrue(TestSupport.waitFor(() -> new RosterDb(app).getByMessengerId("kangsm@localhost") != null));
		RosterDbBean kang = new RosterDb(app).getByMessengerId("kangsm@localhost");
		assertEquals("강수민", kang.getUserName());
		peer = TestSupport.peer("kangsm");
		// kangsm's presence becomes available only once the peer connection is logged in.
		assertTrue(TestSupport.waitFor(() -> "available".equals(new RosterDb(app).getByMessengerId("kangsm@localhost").getPresenceType())));

		// 받은 ping 에는 서버로 ping 을 보내 연결을 확인한다: 서버의 응답이 온다
		final PacketCollector pong = XMPPApi.getInstance("MsgServiceTest").getConnection().createPacketCollector(
				new AndFilter(new IQTypeFilter(IQ.Type.RESULT), new FromMatchesFilter("localhost")));
		// The ping is addressed to leejy's full JID with the resource Smack.
		peer.sendPacket(new Ping(null, ME + "/Smack"));
		assertTrue(TestSupport.waitFor(() -> pong.pollResult() != null));
	}

	@Test
	public void invitationIntoARoomWithAColleagueNotInTheDirectoryStoresTheRoomAndItsHistory() throws Exception {
		startLoggedIn();
		peer = TestSupport.peer("kangsm");
		final String room = "aspn_chat-" + UUID.randomUUID() + "@conference.localhost";
		MultiUserChat muc = new MultiUserChat(peer, room);
		// The peer joins under the nick newbie, which is not in the directory, so the stored chat
		// gets an empty userId.
		muc.join("newbie"); // 주소록에 아직 없는 사람으로 말한다
		muc.sendConfigurationForm(muc.getConfigurationForm().createAnswerForm());
		muc.grantMembership("newbie@localhost");
		// The message is sent before leejy is invited, so the service can only get it from the
		// room's history.
		muc.sendMessage("처음 뵙겠습니다");
		muc.invite(ME, "ASPN GROUP CHAT");
		assertTrue(TestSupport.waitFor(() -> said(room).contains("처음 뵙겠습니다") && members(room).size() == 2));
		// A sender nick that is not in the directory gives an empty userId, yet the room itself is
		// still stored.
		assertEquals("", chats(room).get(0).getUserId());
		assertEquals(room, new RoomDb(app).getRoomInfo(room).getRoomId());
	}

	@Test
	public void firstStartWithOnlyTheDomainInGlobalsLogsIn() throws Exception {
		TestSupport.start("leejy");
		// Clearing the static mXmpp and the port leaves only the domain in Globals, as on a first
		// start; startService asserts that the login succeeds, and that is the whole check.
		MsgService.mXmpp = null; // 이 프로세스에서 처음 뜨는 서비스
		Globals.getInstance().xmppPort = 0;
		startService(shadowOf(app).getNextStartedService());
	}

	@Test
	public void storedRoomsAreRejoinedPastAGoneOne() throws Exception {
		peer = TestSupport.peer("kangsm");
		String gone = "aspn_chat-" + UUID.randomUUID() + "@conference.localhost";
		// A room created and then destroyed on the server, so it no longer exists when the service
		// tries to rejoin it.
		createRoom(gone).destroy("test", null);
		final String room = "aspn_chat-" + UUID.randomUUID() + "@conference.localhost";
		final MultiUserChat muc = createRoom(room);
		// Membership lets leejy rejoin this room at start without being invited.
		muc.grantMembership(ME);
		TestSupport.start("leejy");
		storeRoom(room, 1);
		// The gone room has the later lastUpdate (2 against 1); the live room must still be joined
		// after the attempt on the gone room fails.
		storeRoom(gone, 2); // 먼저 시도된다
		startService(shadowOf(app).getNextStartedService());
		assertTrue(TestSupport.waitFor(() -> muc.getOccupantsCount() == 2));
		muc.sendMessage("다시 왔어요");
		// A single stored chat shows that the rejoined room delivers messages to the service.
		assertTrue(TestSupport.waitFor(() -> chats(room).size() == 1));

		// 없어진 방을 열면 알린다
		Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra(ChatActivity.ROOM_NAME, gone)).setup();
		assertEquals("서버에서 삭제된 대화목록 입니다. 대화자를 다시 선택해서 대화를 시작 해 주세요.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void refusedLoginIsRetriedUntilTheUserLogsInAgain() throws Exception {
		startWithARefusedPassword();
		Robolectric.buildService(MsgService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The first connection attempt is refused.
		assertTrue(TestSupport.waitFor(() -> tries.size() >= 1));
		// 곧바로 다시 시도하지 않는다: 10초 뒤에 한다
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Only the first attempt has been made so far.
		assertEquals(1, tries.size());
		// waitLater moves the looper clock forward, so the delays come due and at least two more
		// attempts are made, all of them refused.
		assertTrue(waitLater(() -> tries.size() >= 3));
		assertFalse(XMPPApi.getInstance("MsgServiceTest").isLogin());
		// 다시 로그인하면 새 비밀번호로 재시도가 성공한다
		TestSupport.login("leejy", TestSupport.PASSWORD);
		assertTrue(waitLater(() -> XMPPApi.getInstance("MsgServiceTest").isLogin()));
		// 거절된 연결은 모두 닫혔다
		for (int i = 0; i < tries.size() - 1; i++) assertFalse(tries.get(i).isConnected());
	}

	@Test
	public void refusedLoginStopsRetryingUntilTheServiceStartsAgain() throws Exception {
		startWithARefusedPassword();
		ServiceController<MsgService> service = Robolectric.buildService(MsgService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// 10, 20, 40, 80, 160초 뒤에 다섯 번 다시 시도하고 그친다
		assertTrue(waitLater(() -> tries.size() == 6));
		// 100 steps of 10 s each (1000 s of looper time) must not produce a seventh attempt,
		// because the retries have stopped.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			Thread.sleep(30);
		}
		assertEquals(6, tries.size());
		// 서비스가 다시 시작되면 (네트워크 복구 등) 다시 시도한다
		service.startCommand(0, 2);
		assertTrue(TestSupport.waitFor(() -> tries.size() == 7));
	}

	@Test
	public void loginAfterADroppedConnectionClosesItAndStopsItsReconnection() throws Exception {
		TestSupport.start("leejy");
		ServiceController<MsgService> service = Robolectric.buildService(MsgService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		final XMPPApi xmpp = XMPPApi.getInstance("MsgServiceTest");
		assertTrue(TestSupport.waitFor(() -> xmpp.isLogin()));
		final XMPPConnection dropped = xmpp.getConnection();
		final AtomicInteger reconnecting = new AtomicInteger();
		// Counts reconnectingIn calls, which are how Smack's own reconnection on the dropped
		// connection shows itself.
		dropped.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void reconnectingIn(int seconds) {
				reconnecting.incrementAndGet();
			}
		});
		// 네트워크가 끊긴다
		Field socket = XMPPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(dropped)).close();
		assertTrue(TestSupport.waitFor(() -> !dropped.isConnected() && reconnecting.get() > 0));

		// 네트워크가 돌아와 서비스가 다시 시작되면 새 연결로 로그인한다
		service.startCommand(0, 2);
		assertTrue(TestSupport.waitFor(() -> xmpp.isLogin() && xmpp.getConnection() != dropped));
		int seen = reconnecting.get();
		// No further reconnectingIn calls during 2.5 s show that the old connection's reconnection
		// was stopped, and the old connection stays disconnected.
		Thread.sleep(2500);
		assertEquals(seen, reconnecting.get());
		assertFalse(dropped.isConnected());
	}

	/** Starts as leejy with a wrong password stored for the messenger, and counts the connections from here. */
	private void startWithARefusedPassword() throws Exception {
		TestSupport.start("leejy");
		CertDb certDb = new CertDb(app);
		CertDbBean cert = certDb.get();
		// The stored password hash is replaced so that the server refuses the login, and the login
		// row is written back with set.
		cert.setPwMd5("00000000000000000000000000000000");
		certDb.set(cert);
		// Counting starts after TestSupport.start, so only the connections the service makes are
		// counted.
		Connection.addConnectionCreationListener(counter);
	}

	/** Waits for done while the main looper's clock runs a second ahead each time, for what comes 10 s later. */
	private static boolean waitLater(Callable<Boolean> done) throws Exception {
		// Each poll moves the main looper's clock forward 1 s before checking, so delayed retries
		// come due while waiting.
		return TestSupport.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return done.call();
		});
	}

	private void startLoggedIn() throws Exception {
		TestSupport.start("leejy");
		startService(shadowOf(app).getNextStartedService());
	}

	private void startService(Intent intent) throws Exception {
		// Creates the service, delivers one start command, and then polls until XMPPApi reports a
		// login.
		Robolectric.buildService(MsgService.class, intent).create().startCommand(0, 1);
		assertTrue(TestSupport.waitFor(() -> XMPPApi.getInstance("MsgServiceTest").isLogin()));
	}

	private void storeRoom(String roomId, long lastUpdate) {
		// Stores a room row with only its id and lastUpdate, as a room the service rejoins when it
		// starts.
		RoomDbBean bean = new RoomDbBean();
		bean.setRoomId(roomId);
		bean.setLastUpdate(lastUpdate);
		new RoomDb(app).insOrUpd(bean);
	}

	private ArrayList<ChatDbBean> chats(String room) {
		return new ChatDb(app).getListByRoomId(room);
	}

	private ArrayList<String> said(String room) {
		ArrayList<String> said = new ArrayList<String>();
		for (ChatDbBean chat : chats(room)) said.add(chat.getMsg());
		return said;
	}

	private ArrayList<RoomUserDbBean> members(String room) {
		return new RoomUserDb(app).getListByRoomId(room);
	}

	/** The room as XMPPApi.createRoom makes it: join, then answer the configuration form. */
	private MultiUserChat createRoom(String room) throws Exception {
		// peer must already be connected; the nick kangsm is the one the room is joined under.
		MultiUserChat muc = new MultiUserChat(peer, room);
		muc.join("kangsm");
		muc.sendConfigurationForm(muc.getConfigurationForm().createAnswerForm());
		return muc;
	}
}
