/*
 * Checks that chats stored through ChatController, with unread counts raised through
 * RoomController, appear in RoomActivity's room list under Robolectric with the app's database. It
 * also checks that chats with a null packet id and null image URIs are all stored. Both tests
 * build their chats with the chat helper and override fields where the case needs it.
 */
package aspn.mobile.dpmshellcom.controller.messenger;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.messenger.RoomActivity;
import aspn.mobile.dpmshellcom.db.bean.ChatDbBean;
import aspn.mobile.dpmshellcom.property.Globals;
import aspn.mobile.dpmshellcom.view.adapter.bean.RoomAdapterBean;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatControllerTest {

	@Test
	public void storedChatListsItsRoomWithLastMessageAndUnreadCount() {
		Context ctx = RuntimeEnvironment.getApplication();
		Globals.getInstance().userId = "me";
		ChatController chats = new ChatController(ctx);
		RoomController rooms = new RoomController(ctx);
		// 받은 메시지 처리와 같은 순서: 저장 후 안읽음 증가
		chats.insertChat(chat("1", "room@conference.localhost", "안녕하세요", 1000L));
		rooms.addUnreadCount("room@conference.localhost");
		chats.insertChat(chat("2", "room@conference.localhost", "회의는 3시", 2000L));
		rooms.addUnreadCount("room@conference.localhost");

		// The activity is built only after both chats are stored, so the list it loads at setup
		// already holds the room; item 0 is that room because it is the only one this test stores.
		RoomActivity activity = Robolectric.buildActivity(RoomActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listRoom);
		RoomAdapterBean row = (RoomAdapterBean) list.getAdapter().getItem(0);
		assertEquals("room@conference.localhost", row.getRoomId());
		// The last message is the second chat, which is both the later insert and the later
		// msgDate (2000 against 1000).
		assertEquals("회의는 3시", row.getLastMsg());
		assertEquals(2, row.getUnReadCount());
	}

	@Test
	public void messagesWithoutPacketIdOrImagesAreAllKept() {
		ChatController chats = new ChatController(RuntimeEnvironment.getApplication());
		for (String id : new String[] { "1", "2" }) {
			// The dates come from the id times 1000, so "1" gets 1000 and "2" gets 2000.
			ChatDbBean chat = chat(id, "room@conference.localhost", "메시지 " + id, 1000L * Integer.parseInt(id));
			// Both inserts must still be kept with the packet id and image URIs null, and the
			// image URIs are expected to read back as empty strings rather than null.
			chat.setPacketId(null);
			chat.setThumbnailUri(null);
			chat.setFullImageUri(null);
			chats.insertChat(chat);
		}
		ArrayList<ChatDbBean> list = chats.getChatList("room@conference.localhost");
		assertEquals(2, list.size());
		assertEquals("", list.get(0).getThumbnailUri());
		assertEquals("", list.get(1).getFullImageUri());
	}

	/**
	 * Builds a chat with packet id "p" plus the id, sender u1 and empty image URIs.
	 */
	private ChatDbBean chat(String id, String roomId, String msg, long date) {
		ChatDbBean chat = new ChatDbBean();
		chat.setChatId(id);
		chat.setPacketId("p" + id);
		chat.setRoomId(roomId);
		chat.setUserId("u1");
		chat.setMsg(msg);
		chat.setMsgDate(date);
		chat.setThumbnailUri("");
		chat.setFullImageUri("");
		return chat;
	}
}
