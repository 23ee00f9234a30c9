/*
 * Drives the chat screen end to end under Robolectric against a live XMPP server and the REST API.
 * Each test first brings the app's user online through the start flow and MsgService, while a
 * separate Smack connection acts as the other member. A test reaches a room either through the
 * detail screen's chat action or with a room name in the intent, acts on the views, and then
 * checks what the peer receives, what the list shows and what ChatDb stores. The static helpers
 * online, open, shownMessages and get are reused by RoomActivityTest, so their waits and order
 * matter to both files. Teardown drops the peer, logs the app out and detaches the chat activity
 * from MsgService, so each test starts with no session.
 */
package aspn.mobile.dpmshellcom.activity.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.TestSupport;
import aspn.mobile.dpmshellcom.activity.ChoiceActivity;
import aspn.mobile.dpmshellcom.activity.DetailActivity;
import aspn.mobile.dpmshellcom.db.service.ChatDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.service.MsgService;
import aspn.mobile.dpmshellcom.view.adapter.bean.ChatAdapterBean;
import aspn.mobile.dpmshellcom.xmpp.XMPPApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCUser;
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

/**
 * The chat screen between the app's user choiyj and jungdh, played by a Smack client (kimms is the
 * member added later): the app runs from a login with MsgService logged in to the XMPP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	/**
	 * ME is a bare user id used in REST paths, while PEER is a full JID compared against invite
	 * lists and the USER_LIST extra.
	 */
	static final String ME = "choiyj", PEER = "jungdh@localhost";
	/**
	 * The peer's own Smack connection, opened fresh for each test and disconnected in tearDown.
	 */
	private XMPPConnection peer;
	/**
	 * Collects every groupchat packet the peer receives from setUp on, so messages that arrive
	 * before a test reads them are not lost; nextChat and the photo test drain it.
	 */
	private PacketCollector peerChat;

	@Before
	public void setUp() throws Exception {
		// The app must be logged in before any screen opens, because rooms are created through the
		// app's XMPP session.
		online(ME);
		peer = TestSupport.peer("jungdh");
		peerChat = peer.createPacketCollector(new MessageTypeFilter(Message.Type.groupchat));
	}

	@After
	public void tearDown() throws Exception {
		// Null when setUp failed before the peer connected.
		if (peer != null) peer.disconnect();
		XMPPApi.getInstance("test").logout();
		// Clears the activity that MsgService hands incoming chat to, so a screen from this test
		// is not still registered in the next one.
		MsgService.OnReceiveChat.removeActivity();
	}

	@Test
	public void startCreatesRoomInvitesAndReusesIt() throws Exception {
		// Filtered on the MUC user extension so that only invitations are collected, not chat. It
		// must exist before the room opens, or the invite could arrive first.
		PacketCollector invites = peer.createPacketCollector(new PacketExtensionFilter("x", "http://jabber.org/protocol/muc#user"));
		Intent start = chatIntentFromDetail();
		// Opening from the detail screen creates a room on the conference service and invites the
		// peer.
		String room = open(start).get().getRoomName();

		assertTrue(room.endsWith("@conference.localhost"));
		// An invitation comes from the room's address, so its sender must equal the room name.
		Message invite = (Message) invites.nextResult(20000);
		assertEquals(room, invite.getFrom());
		assertNotNull(((MUCUser) invite.getExtension("x", "http://jabber.org/protocol/muc#user")).getInvite());
		new MultiUserChat(peer, room).join("jungdh"); // a configured room lets the invited member in
		// The server's invite record for the room lists the peer's full JID.
		assertTrue(get("mesg/" + ME + "/invite?roomId=" + room).contains(PEER));
		// Opening the same start intent again must find the existing room with the peer rather
		// than create a second one.
		assertEquals(room, open(start).get().getRoomName());
	}

	@Test
	public void aRoomTheServerCouldNotCreateIsNotUsed() throws Exception {
		Intent start = chatIntentFromDetail();
		Globals.getInstance().xmppDomain = "nowhere.localhost"; // 그런 대화방 서버가 없다
		ChatActivity chat = open(start).get();
		XMPPApi.getInstance("test").sendImageUrl(new JsonObject()); // 사진을 올린 뒤처럼: 보낼 방이 없다
		assertEquals("", chat.getRoomName());
	}

	@Test
	public void sendTextReachesPeerAndComesBackIntoTheList() throws Exception {
		ChatActivity chat = openJoinedChat();
		// An empty text must send nothing. If it did, nextChat would return it first and the
		// ChatDb count below would be two.
		send(chat, "");
		send(chat, "안녕하세요");

		// nextChat skips body-less groupchat packets such as room notices, so this is the first
		// real text.
		Message got = nextChat();
		assertEquals("안녕하세요", got.getBody());
		assertTrue(TestSupport.waitFor(() -> shownMessages(chat).contains("안녕하세요")));
		// Only one message is stored, which confirms the empty one never reached the database.
		assertEquals(1, new ChatDb(chat).getListByRoomId(chat.getRoomName()).size());
	}

	@Test
	public void photoFromAlbumIsUploadedSentAndOpensFullSize() throws Exception {
		ChatActivity chat = openJoinedChat();
		// btnAddFile opens a source chooser, and item 1 picks from the album.
		chat.findViewById(R.id.btnAddFile).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // 앨범
		// A 40x30 blue JPEG in the cache directory serves as the album photo.
		File picked = image("picked.jpg");
		Intent pick = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning the picked file makes the screen start a crop activity that writes to the
		// output Uri it names.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(chat).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Uri out = crop.getParcelableExtra("output");
		Files.copy(picked.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING); // the crop app
		// An empty result intent is enough, because the screen reads the cropped image from its
		// own output file.
		shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, new Intent());

		// A one-element array lets the lambda hand back the packet it matched.
		final Message[] image = new Message[1];
		// Polling skips other groupchat packets until one with subject image arrives. Its body is
		// JSON holding thumb and photo URLs.
		assertTrue(TestSupport.waitFor(() -> (image[0] = (Message) peerChat.pollResult()) != null
				&& "image".equals(image[0].getSubject())));
		JsonObject urls = JsonParser.parseString(image[0].getBody()).getAsJsonObject();
		// The thumbnail URL must serve at least one byte once the user key is appended; read()
		// returns -1 only on an empty stream.
		assertTrue(new URL(urls.get("thumb").getAsString() + "?userKey=" + Globals.getInstance().userKey).openStream().read() >= 0);

		// the peer sends it back: the app stores and shows the thumbnail, a tap opens it full size
		Message back = new Message(chat.getRoomName(), Message.Type.groupchat);
		back.setSubject("image");
		back.setBody(image[0].getBody());
		peer.sendPacket(back);
		// Waits for the first row of type SPEECH_USER, which the peer's echoed image produces.
		assertTrue(TestSupport.waitFor(() -> rowOf(chat, ChatAdapterBean.ChatType.SPEECH_USER) != null));
		View row = rowOf(chat, ChatAdapterBean.ChatType.SPEECH_USER);
		assertEquals(View.VISIBLE, row.findViewById(R.id.chatUserPicture).getVisibility());
		row.findViewById(R.id.chatUserPicture).performClick();
		// The click's work runs through the main looper, so the looper is drained before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent full = shadowOf(chat).getNextStartedActivity();
		// The viewer is given the full-size photo URL, not the thumbnail.
		assertEquals(urls.get("photo").getAsString(), full.getStringExtra("bitmapUri"));

		// Built from the captured intent so the viewer sees the same extras.
		FullImageActivity viewer = Robolectric.buildActivity(FullImageActivity.class, full).setup().get();
		assertEquals("정대현", viewer.getSupportActionBar().getTitle());
		assertTrue(TestSupport.waitFor(() -> ((ImageView) viewer.findViewById(R.id.fullImage)).getDrawable() != null));
		// Downloads are saved in the HelloChatImage folder under external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "HelloChatImage");
		viewer.onMenuItemClick(new RoboMenuItem(R.id.action_download));
		// One download leaves exactly one jpg in the folder.
		assertEquals(1, saved.list((dir, n) -> n.endsWith(".jpg")).length);
		assertEquals("사진이 저장되었습니다.", ShadowToast.getTextOfLatestToast());
		// a file where the folder goes: nothing is saved, and the screen does not say it was
		for (File f : saved.listFiles()) f.delete();
		// A plain file with the folder's name makes the next save fail.
		assertTrue(saved.delete() && saved.createNewFile());
		viewer.onMenuItemClick(new RoboMenuItem(R.id.action_download));
		// The failure toast replaces the success one.
		assertEquals("사진을 저장하지 못했습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCroppedPhotoThatIsGoneIsNotSent() throws Exception {
		ChatActivity chat = openJoinedChat();
		chat.findViewById(R.id.btnAddFile).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // 앨범
		Intent pick = shadowOf(chat).getNextStartedActivity();
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("picked.jpg"))));
		Intent crop = shadowOf(chat).getNextStartedActivity();
		new File(((Uri) crop.getParcelableExtra("output")).getPath()).delete(); // the crop app kept no file
		shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertEquals("이미지 전송에 실패했습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTextThatCannotBeSentStaysInTheInput() throws Exception {
		ChatActivity chat = openJoinedChat();
		XMPPApi.getInstance("test").logout(); // the connection drops
		send(chat, "안녕하세요");
		// The unsent text stays in the input so the user can try again.
		assertEquals("안녕하세요", ((EditText) chat.findViewById(R.id.edtSend)).getText().toString());
		assertEquals("메시지를 전송하지 못했습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openingARoomFetchesMissedMessagesWithoutDuplicates() throws Exception {
		ActivityController<ChatActivity> first = open(chatIntentFromDetail());
		String room = first.get().getRoomName();
		MultiUserChat muc = new MultiUserChat(peer, room);
		muc.join("jungdh");
		muc.sendMessage("하나");
		assertTrue(TestSupport.waitFor(() -> shownMessages(first.get()).contains("하나")));
		// The first screen is fully destroyed, so the later open is a fresh activity that loads
		// the stored message and fetches the missed ones.
		first.pause().stop().destroy();

		XMPPApi.getInstance("test").logout(); // offline while jungdh writes on
		muc.sendMessage("둘");
		muc.sendMessage("셋");
		// Start id 2 brings MsgService back online, and the test waits for the login before
		// opening the room.
		Robolectric.buildService(MsgService.class).create().startCommand(0, 2);
		assertTrue(TestSupport.waitFor(() -> XMPPApi.getInstance("test").isLogin()));

		// Reopened by room name alone, the same way the room list opens it.
		ChatActivity chat = open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra(ChatActivity.ROOM_NAME, room)).get();
		// Three rows means the stored message plus the two missed ones, with none doubled.
		assertTrue(TestSupport.waitFor(() -> shownMessages(chat).size() == 3));
		muc.sendMessage("넷");
		assertTrue(TestSupport.waitFor(() -> shownMessages(chat).size() == 4));
		assertEquals(Arrays.asList("하나", "둘", "셋", "넷"), shownMessages(chat));
		// ChatDb also holds each message once.
		assertEquals(4, new ChatDb(chat).getListByRoomId(room).size());
		// The title is the display name of the room's other member.
		assertEquals("정대현", chat.getSupportActionBar().getTitle());
	}

	@Test
	public void fetchedMessagesOfASenderNotInTheLocalDirectoryAreShown() throws Exception {
		ActivityController<ChatActivity> first = open(chatIntentFromDetail());
		String room = first.get().getRoomName();
		MultiUserChat muc = new MultiUserChat(peer, room);
		muc.join("jungdh");
		first.pause().stop().destroy();
		XMPPApi.getInstance("test").logout(); // offline while jungdh writes and leaves
		muc.sendMessage("하나");
		// An exit message carries the room name in its body, in the same form the room list sends
		// when leaving.
		Message exit = muc.createMessage();
		exit.setSubject("exit");
		exit.setBody(room);
		muc.sendMessage(exit);
		Robolectric.buildService(MsgService.class).create().startCommand(0, 2);
		assertTrue(TestSupport.waitFor(() -> XMPPApi.getInstance("test").isLogin()));
		Application app = RuntimeEnvironment.getApplication();
		// Removing the peer's row from the user table leaves the fetched messages with no display
		// name to look up.
		new UserDb(app).getWritableDatabase().delete("user", "userId = ?", new String[] { "jungdh" });

		ChatActivity chat = open(new Intent(app, ChatActivity.class).putExtra(ChatActivity.ROOM_NAME, room)).get();
		// Two rows: the text, and the exit notice built with the unknown-sender label.
		assertTrue(TestSupport.waitFor(() -> shownMessages(chat).size() == 2));
		assertTrue(shownMessages(chat).containsAll(Arrays.asList("하나", "알 수 없음님이 대화방을 나갔습니다.")));
	}

	@Test
	public void mailsTheChatAndAddsMembersIntoTheSameRoom() throws Exception {
		ChatActivity chat = openJoinedChat();
		send(chat, "회의는 3시");
		assertTrue(TestSupport.waitFor(() -> shownMessages(chat).contains("회의는 3시")));

		// action_send starts a chooser. Its EXTRA_INTENT is the mail intent, which carries the log
		// file as EXTRA_STREAM.
		chat.onMenuItemClick(new RoboMenuItem(R.id.action_send));
		Intent mail = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The log file is named after the peer's display name plus a fixed suffix.
		assertEquals("정대현_대화내용.txt", log.getName());
		// Each log line is the sender's display name, a spaced colon, then the text.
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("최유진 : 회의는 3시"));

		// Adding a user opens the choice screen with the current members already chosen.
		chat.onMenuItemClick(new RoboMenuItem(R.id.action_add_user));
		Intent choose = shadowOf(chat).getNextStartedActivity();
		ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class, choose).setup().get();
		View locked = choice.findViewById(R.id.imag_listView).findViewWithTag("jungdh");
		// The existing member's delete mark is hidden, so that member cannot be removed.
		assertEquals(View.GONE, locked.findViewById(R.id.img_delete).getVisibility());
		// The third colleague is picked by search.
		Intent picked = RoomActivityTest.pick(choice, "김민수");
		shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, picked);

		// The result makes the screen start a new chat screen and finish itself, and the new
		// screen keeps the same room.
		ChatActivity merged = open(shadowOf(chat).getNextStartedActivity()).get();
		assertTrue(chat.isFinishing());
		assertEquals(chat.getRoomName(), merged.getRoomName());
		// The room's invite list on the server gains the new member's JID, showing they were
		// invited into the existing room.
		assertTrue(TestSupport.waitFor(() -> get("mesg/" + ME + "/invite?roomId=" + merged.getRoomName()).contains("kimms@localhost")));
	}

	// ---- helpers shared with RoomActivityTest ----

	/** Logs in as id from the app's start and runs MsgService until it is logged in to the XMPP server. */
	static void online(String id) throws Exception {
		// An IllegalAccessException from logout is ignored, so a first test with nothing to log
		// out still proceeds.
		try {
			XMPPApi.getInstance("test").logout(); // a session another test left
		} catch (IllegalAccessException none) {
		}
		Application app = RuntimeEnvironment.getApplication();
		TestSupport.start(id);
		// TestSupport.start leaves MsgService as the next started service. Building it from that
		// intent and running startCommand with start id 1 performs the XMPP login.
		Robolectric.buildService(MsgService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(TestSupport.waitFor(() -> XMPPApi.getInstance("test").isLogin()));
	}
	/** Opens the chat screen and waits until it has shown the room's stored and fetched messages. */
	public static ActivityController<ChatActivity> open(Intent intent) throws Exception {
		final ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		// The adapter is set only after the screen has loaded its messages, so a non-null adapter
		// marks the load as done.
		assertTrue(TestSupport.waitFor(() -> c.get().findViewById(R.id.listChat) != null
				&& ((ListView) c.get().findViewById(R.id.listChat)).getAdapter() != null));
		return c;
	}

	/** What a user sees in the chat list, oldest first. */
	public static List<String> shownMessages(ChatActivity chat) {
		List<String> res = new ArrayList<String>();
		// The list has header views, so item positions start after the header count.
		HeaderViewListAdapter a = (HeaderViewListAdapter) ((ListView) chat.findViewById(R.id.listChat)).getAdapter();
		for (int i = a.getHeadersCount(); a != null && i < a.getCount(); i++) res.add(((ChatAdapterBean) a.getItem(i)).getMsg());
		return res;
	}

	static String get(String path) throws Exception {
		Globals g = Globals.getInstance();
		// Adds the user key with ? or &, depending on whether the path already has a query. For
		// example, mesg/ME/invite?roomId=r becomes
		// apiPrefix/rest/mesg/ME/invite?roomId=r&userKey=k.
		String url = g.apiPrefix + "/rest/" + path + (path.contains("?") ? "&" : "?") + "userKey=" + g.userKey;
		return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
	}

	/**
	 * Opens the peer's detail screen and triggers its chat action, returning the intent it started
	 * without running it.
	 */
	private Intent chatIntentFromDetail() {
		Application app = RuntimeEnvironment.getApplication();
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class,
				new Intent(app, DetailActivity.class).putExtra("userId", "jungdh")).setup().get();
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_chat));
		return shadowOf(detail).getNextStartedActivity();
	}

	private ChatActivity openJoinedChat() throws Exception {
		ChatActivity chat = open(chatIntentFromDetail()).get();
		// The peer joins after the screen has created the room, so it receives the app's later
		// groupchat messages.
		new MultiUserChat(peer, chat.getRoomName()).join("jungdh");
		return chat;
	}

	private void send(ChatActivity chat, String text) {
		((EditText) chat.findViewById(R.id.edtSend)).setText(text);
		chat.findViewById(R.id.btnSend).performClick();
	}

	/**
	 * Waits up to 20 seconds for each packet and returns null on a timeout.
	 */
	private Message nextChat() {
		Message m;
		do {
			m = (Message) peerChat.nextResult(20000);
		} while (m != null && m.getBody() == null);
		return m;
	}

	/**
	 * Builds the view of the first row of the given type through the adapter, or returns null if
	 * there is none.
	 */
	private View rowOf(ChatActivity chat, ChatAdapterBean.ChatType type) {
		ListView list = (ListView) chat.findViewById(R.id.listChat);
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		for (int i = a.getHeadersCount(); i < a.getCount(); i++)
			if (((ChatAdapterBean) a.getItem(i)).getChatType() == type) return a.getView(i, null, list);
		return null;
	}

	/**
	 * Writes a small solid-blue JPEG at quality 90 into the cache directory, to stand as a user's
	 * photo.
	 */
	private File image(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}
}
