/*
 * Stores chat messages and keeps the room list in step with them, delegating all storage to ChatDb
 * and RoomDb. Each call creates new db helpers on the stored context.
 */
package aspn.mobile.dpmshellcom.controller.messenger;

import android.content.Context;

import aspn.mobile.dpmshellcom.db.bean.ChatDbBean;
import aspn.mobile.dpmshellcom.db.bean.RoomDbBean;
import aspn.mobile.dpmshellcom.db.service.ChatDb;
import aspn.mobile.dpmshellcom.db.service.RoomDb;

import java.util.ArrayList;

/**
 * 대화 내용 컨트롤러 (ChatDb, RoomDb 사용)
 */
public class ChatController {
	private Context mContext;

	public ChatController(Context context) {
		mContext = context;
	}

	/**
	 * 대화를 저장하고 대화방 목록에 그 방을 등록(또는 최종 갱신시각 변경)한다.
	 */
	public void insertChat(ChatDbBean chat) {
		new ChatDb(mContext).insOrUpd(chat);

		RoomDb roomDb = new RoomDb(mContext);
		// A message for an unknown room creates a room row with only its id set.
		RoomDbBean room = roomDb.getRoomInfo(chat.getRoomId());
		if (room == null) {
			room = new RoomDbBean();
			room.setRoomId(chat.getRoomId());
		}
		// The later time wins, so an older message arriving late never moves the room back: with
		// lastUpdate 500 and msgDate 300 the room keeps 500.
		room.setLastUpdate(Math.max(room.getLastUpdate(), chat.getMsgDate()));
		roomDb.insOrUpd(room);
	}

	public ChatDbBean getChatInfo(String chatId) {
		return new ChatDb(mContext).getByChatId(chatId);
	}

	public ArrayList<ChatDbBean> getChatList(String roomId) {
		return new ChatDb(mContext).getListByRoomId(roomId);
	}
}
