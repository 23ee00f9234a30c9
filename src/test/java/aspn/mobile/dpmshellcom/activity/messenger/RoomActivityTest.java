/*
 * Exercises the room list and the colleague-choice screen, using the chat tests' login setup and a
 * Smack connection for the peer. Rooms are seeded by chatWithPeer, which opens a chat screen with
 * the peer in USER_LIST, sends one message and destroys the screen, so RoomActivity reads rooms
 * from storage. The choice-screen helpers walk the expandable adapter by group and child index,
 * and pick is also used by ChatActivityTest to add a member. Teardown matches the chat tests, so
 * no session or registered activity carries over.
 */
package aspn.mobile.dpmshellcom.activity.messenger;

import static aspn.mobile.dpmshellcom.activity.messenger.ChatActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.activity.ChoiceActivity;
import aspn.mobile.dpmshellcom.controller.messenger.RoomController;
import aspn.mobile.dpmshellcom.db.bean.DeptDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.service.MsgService;
import aspn.mobile.dpmshellcom.view.adapter.UserListAdapter;
import aspn.mobile.dpmshellcom.xmpp.XMPPApi;

import com.android.volley.RequestQueue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The room list of choiyj, with jungdh played by a Smack client. */
@RunWith(RobolectricTestRunner.class)
public class RoomActivityTest {
	private XMPPConnection peer;

	@Before
	public void setUp() throws Exception {
		// Shares ChatActivityTest's login path and user id.
		ChatActivityTest.online(ChatActivityTest.ME);
		peer = TestSupport.peer("jungdh");
	}

	@After
	public void tearDown() throws Exception {
		if (peer != null) peer.disconnect();
		XMPPApi.getInstance("test").logout();
		MsgService.OnReceiveChat.removeActivity();
	}

	@Test
	public void listsRoomsOpensMailsAndLeaves() throws Exception {
		RoomActivity rooms = Robolectric.buildActivity(RoomActivity.class).setup().get();
		// With no rooms, the empty placeholder is shown.
		assertEquals(View.VISIBLE, rooms.findViewById(R.id.listEmpty).getVisibility());
		MultiUserChat muc = chatWithPeer("첫 인사");
		// Created after the first message, so only later groupchat traffic, including the exit, is
		// collected.
		PacketCollector exits = peer.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
		muc.sendMessage("답장");

		ListView list = (ListView) rooms.findViewById(R.id.listRoom);
		// The list is shown only once a room exists, and its last message must be the peer's
		// reply.
		assertTrue(TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && "답장".equals(text(list, R.id.roomLastMsg))));
		assertEquals(View.GONE, rooms.findViewById(R.id.listEmpty).getVisibility());
		assertEquals("정대현", text(list, R.id.roomUserName));
		assertFalse(text(list, R.id.roomLastTime).isEmpty());
		// The unread badge shows N rather than a number.
		assertEquals("N", text(list, R.id.roomUnreadCount));

		// Tapping a row starts the chat screen for that room.
		list.performItemClick(null, 0, 0);
		assertEquals(muc.getRoom(), shadowOf(rooms).getNextStartedActivity().getStringExtra(ChatActivity.ROOM_NAME));

		longPressAndChoose(list, 0); // 대화내용 메일 보내기
		Intent mail = shadowOf(rooms).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The mailed log attachment is not empty.
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		longPressAndChoose(list, 1); // 나가기
		Message exit;
		// Skips other groupchat traffic until the exit notice arrives; its body names the room
		// that was left.
		do {
			exit = (Message) exits.nextResult(20000);
		} while (exit != null && !"exit".equals(exit.getSubject()));
		assertEquals(muc.getRoom(), exit.getBody());
		// Leaving removes the room from storage and brings the placeholder back.
		assertTrue(new RoomController(rooms).getRoomList().isEmpty());
		assertEquals(View.VISIBLE, rooms.findViewById(R.id.listEmpty).getVisibility());
	}

	@Test
	public void newRoomThroughChoiceNeedsASelection() throws Exception {
		RoomActivity rooms = Robolectric.buildActivity(RoomActivity.class).setup().get();
		rooms.onMenuItemClick(new RoboMenuItem(R.id.action_add_room));
		Intent choose = shadowOf(rooms).getNextStartedActivity();
		ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class, choose).setup().get();

		choice.onOptionsItemSelected(new RoboMenuItem(R.id.action_talk));
		// The screen stays open and shows a custom toast whose text sits in toastMsg.
		assertFalse(choice.isFinishing());
		assertEquals("대화할 동료를 선택해 주세요.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMsg)).getText());

		ExpandableListView depts = (ExpandableListView) choice.findViewById(R.id.expand_user);
		View dept = depts.getExpandableListAdapter().getGroupView(0, false, null, depts); // 경영지원팀: jungdh
		dept.findViewById(R.id.chk_char).performClick();
		// The check box's effect is posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		choice.onOptionsItemSelected(new RoboMenuItem(R.id.action_talk));
		// The choice screen's result is handed back to the room list as its activity result.
		shadowOf(rooms).receiveResult(choose, Activity.RESULT_OK, shadowOf(choice).getResultIntent());

		Intent start = shadowOf(rooms).getNextStartedActivity();
		// USER_LIST carries the peer's full JID.
		assertEquals(Arrays.asList(ChatActivityTest.PEER), start.getStringArrayListExtra(ChatActivity.USER_LIST));
		assertEquals("정대현", open(start).get().getSupportActionBar().getTitle());

		// the choice screen opened again stops the queue of the adapter it replaces
		RequestQueue first = UserListAdapter.queue;
		Robolectric.buildActivity(ChoiceActivity.class, choose).setup();
		// Volley keeps its cache dispatcher thread in a private field, and that thread ends once
		// the queue is stopped.
		Field cache = RequestQueue.class.getDeclaredField("mCacheDispatcher");
		cache.setAccessible(true);
		Thread dispatcher = (Thread) cache.get(first);
		assertTrue(TestSupport.waitFor(() -> !dispatcher.isAlive()));
	}

	@Test
	public void choiceHoldsEachColleagueOnceThroughTapsDepartmentsAndSearch() throws Exception {
		ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class).setup().get();
		ViewGroup chosen = (ViewGroup) choice.findViewById(R.id.imag_listView); // an empty photo, then one per colleague
		tap(choice, "김민수");
		checkDept(choice, "개발팀"); // adds 이지영 and 박성호 to 김민수
		// Four children: the empty photo plus three colleagues.
		assertEquals(4, chosen.getChildCount());
		tap(choice, "이지영");
		checkDept(choice, "개발팀"); // takes 이지영 back
		// Checking the department again brings back the one tapped off without adding a second
		// copy of anyone.
		assertEquals(4, chosen.getChildCount());
		tap(choice, "정대현"); // the one colleague of 경영지원팀
		((EditText) choice.findViewById(R.id.edit_shearch)).setText("정");
		// With its only member tapped, the department counts as checked.
		assertTrue(((DeptDbBean) expandable(choice).getGroup(dept(choice, "경영지원팀"))).getIs_check());
		choice.onOptionsItemSelected(new RoboMenuItem(R.id.action_talk));
		// The result holds the three developers plus the one other colleague, each once.
		assertEquals(4, shadowOf(choice).getResultIntent().getStringArrayListExtra("USER_ID_LIST").size());
	}

	@Test
	public void roomLeftByTheOtherIsExpired() throws Exception {
		MultiUserChat muc = chatWithPeer("안녕");
		Message exit = new Message(muc.getRoom(), Message.Type.groupchat);
		exit.setSubject("exit");
		exit.setBody(muc.getRoom());
		peer.sendPacket(exit);
		RoomController rc = new RoomController(RuntimeEnvironment.getApplication());
		// Waits until MsgService has processed the exit and the room has no member besides the
		// user.
		assertTrue(TestSupport.waitFor(() -> rc.getRoomUserListWithoutUser(muc.getRoom(), ChatActivityTest.ME).isEmpty()));

		RoomActivity rooms = Robolectric.buildActivity(RoomActivity.class).setup().get();
		ListView list = (ListView) rooms.findViewById(R.id.listRoom);
		assertEquals("만료된 대화방", text(list, R.id.roomUserName));
		list.performItemClick(null, 0, 0);
		ChatActivity chat = open(shadowOf(rooms).getNextStartedActivity()).get();
		assertEquals("만료된 대화방", chat.getSupportActionBar().getTitle());
		assertFalse(chat.findViewById(R.id.edtSend).isEnabled());
		assertTrue(ChatActivityTest.shownMessages(chat).contains("대화상대가 없는 대화방 입니다."));
	}

	/** Picks the colleague with this name by search on the choice screen and confirms; returns its result. */
	static Intent pick(ChoiceActivity choice, String name) {
		((EditText) choice.findViewById(R.id.edit_shearch)).setText(name);
		// Searching first narrows the list, so tap finds the name among fewer children.
		tap(choice, name);
		choice.onOptionsItemSelected(new RoboMenuItem(R.id.action_talk));
		return shadowOf(choice).getResultIntent();
	}

	/** Taps the colleague of that name in the choice list. */
	private static void tap(ChoiceActivity choice, String name) {
		// Calls onChildClick for every child with that name, and each click toggles that child
		// once.
		ExpandableListAdapter a = expandable(choice);
		for (int g = 0; g < a.getGroupCount(); g++)
			for (int c = 0; c < a.getChildrenCount(g); c++)
				if (name.equals(((UserDbBean) a.getChild(g, c)).getName()))
					choice.onChildClick((ExpandableListView) choice.findViewById(R.id.expand_user), null, g, c, 0);
	}

	/** Taps the check box of the department of that name in the choice list. */
	private static void checkDept(ChoiceActivity choice, String name) {
		ExpandableListView list = (ExpandableListView) choice.findViewById(R.id.expand_user);
		expandable(choice).getGroupView(dept(choice, name), false, null, list).findViewById(R.id.chk_char).performClick();
		// Drained because the check box's update is posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the index of the group with that department name, or throws AssertionError naming it
	 * when it is absent.
	 */
	private static int dept(ChoiceActivity choice, String name) {
		for (int g = 0; g < expandable(choice).getGroupCount(); g++)
			if (name.equals(((DeptDbBean) expandable(choice).getGroup(g)).getDeptNm())) return g;
		throw new AssertionError("no department " + name);
	}

	private static ExpandableListAdapter expandable(ChoiceActivity choice) {
		return ((ExpandableListView) choice.findViewById(R.id.expand_user)).getExpandableListAdapter();
	}

	/** A room with jungdh started from a chat screen, one message sent by the app, the screen closed. */
	private MultiUserChat chatWithPeer(String text) throws Exception {
		// An ArrayList holding the full JID, because USER_LIST is read as a string array list.
		ArrayList<String> ids = new ArrayList<String>(Arrays.asList(ChatActivityTest.PEER));
		ActivityController<ChatActivity> c = open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra(ChatActivity.USER_LIST, ids));
		MultiUserChat muc = new MultiUserChat(peer, c.get().getRoomName());
		// The peer joins before the send, so it is in the room to reply later.
		muc.join("jungdh");
		((EditText) c.get().findViewById(R.id.edtSend)).setText(text);
		c.get().findViewById(R.id.btnSend).performClick();
		assertTrue(TestSupport.waitFor(() -> ChatActivityTest.shownMessages(c.get()).contains(text)));
		// Destroying the screen leaves the room only in storage for RoomActivity to read.
		c.pause().stop().destroy();
		return muc;
	}

	private static String text(ListView list, int id) {
		// Returns null when there is no first row, so waitFor predicates that compare text just
		// stay false.
		if (list.getAdapter() == null || list.getAdapter().getCount() == 0) return null;
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	private static void longPressAndChoose(ListView list, int which) {
		// Calls the long-press listener directly. The dialog it opens lists mail at position 0 and
		// leave at position 1.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, which, which);
	}
}
