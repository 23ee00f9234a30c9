/*
 * Gives screens access to rooms, their participants and their messages through RoomDb, RoomUserDb,
 * ChatDb and UserDb, creating a new db helper for each call. Unread counts are changed by reading
 * the room, adjusting the count and writing the whole room back. It also resolves a set of
 * messenger ids to an existing room and writes a room's messages to a text file.
 */
package aspn.mobile.dpmshellcom.controller.messenger;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import aspn.mobile.android.util.DateUtil;
import aspn.mobile.dpmshellcom.db.bean.ChatDbBean;
import aspn.mobile.dpmshellcom.db.bean.RoomDbBean;
import aspn.mobile.dpmshellcom.db.bean.RoomUserDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.ChatDb;
import aspn.mobile.dpmshellcom.db.service.RoomDb;
import aspn.mobile.dpmshellcom.db.service.RoomUserDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * 대화방 컨트롤러 (RoomDb, RoomUserDb, ChatDb 사용)
 */
public class RoomController {
	private static final String TAG = "RoomController";
	private Context mContext;

	public RoomController(Context context) {
		mContext = context;
	}

	public ArrayList<RoomDbBean> getRoomList() {
		return new RoomDb(mContext).getList();
	}

	public ArrayList<RoomUserDbBean> getRoomUserList(String roomId) {
		return new RoomUserDb(mContext).getListByRoomId(roomId);
	}

	public ArrayList<RoomUserDbBean> getRoomUserListWithoutUser(String roomId, String userId) {
		return new RoomUserDb(mContext).getListByRoomIdWithoutUser(roomId, userId);
	}

	public ChatDbBean getLastChat(String roomId) {
		return new ChatDb(mContext).getLastChat(roomId);
	}

	public void removeRoom(String roomId) {
		new RoomDb(mContext).remove(roomId);
	}

	public void resetUnreadCount(String roomId) {
		updateUnreadCount(roomId, true);
	}

	public void addUnreadCount(String roomId) {
		updateUnreadCount(roomId, false);
	}

	// reset 이면 0으로, 아니면 1 더한다.
	private void updateUnreadCount(String roomId, boolean reset) {
		RoomDb roomDb = new RoomDb(mContext);
		RoomDbBean room = roomDb.getRoomInfo(roomId);
		if (room != null) {
			room.setUnReadCount(reset ? 0 : room.getUnReadCount() + 1);
			roomDb.insOrUpd(room);
		}
	}

	/**
	 * 대화상대(messengerId) 목록과 참여자가 똑같은 대화방의 RoomId. 없으면 "".
	 */
	public String getRoomId(ArrayList<String> messengerIds) {
		// Rooms are matched by user ids, so the messenger ids are first translated through the
		// user table.
		ArrayList<String> userIds = new UserDb(mContext).queryIdByMessengerId(messengerIds);
		return new RoomDb(mContext).getGroupBySameUser(userIds);
	}

	/**
	 * 대화방의 대화 내용을 메일에 첨부할 수 있는 텍스트 파일로 저장한다.
	 */
	public File getChatToTxtFilePath(String fileName, String roomId) {
		// The file is written at the root of external storage; an existing file with that name is
		// overwritten.
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		UserDb userDb = new UserDb(mContext);
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			// Lines come out in the order ChatDb returns them.
			for (ChatDbBean chat : new ChatDb(mContext).getListByRoomId(roomId)) {
				// When the sender is not in the user table, the raw userId is printed instead of a
				// name.
				UserDbBean user = userDb.get(chat.getUserId());
				// Each line has the form "[yyyy-MM-dd HH:mm] name : message" and ends with CRLF.
				out.write("[" + DateUtil.getDateStr(chat.getMsgDate(), "yyyy-MM-dd HH:mm") + "] "
						+ (user != null ? user.getName() : chat.getUserId()) + " : " + chat.getMsg() + "\r\n");
			}
		} catch (IOException e) {
			// Write errors are only logged; the file is still returned, possibly empty or partly
			// written.
			Log.e(TAG, "", e);
		} finally {
			try {
				// Closing also flushes the writer, so text still buffered in it reaches the file
				// here.
				if (out != null) out.close();
			} catch (IOException e) {
				Log.e(TAG, "", e);
			}
		}
		return file;
	}
}
