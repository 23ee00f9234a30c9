/*
 * Receives every XMPP packet from the Smack connection and routes it by type: presence and roster
 * packets update the local roster table, pings notify an optional handler, and messages split into
 * chat-state logging, group-chat invitations and group-chat content. Group-chat content is stored
 * through ChatController and announced to the optional chat handler and to the open RoomActivity.
 * An invitation joins the room through XMPPApi, then fires two Volley GET requests whose callbacks
 * backfill the room's chats and members into local databases. Both handlers are set after
 * construction and read only when packets arrive, so packets handled before they are set are not
 * forwarded.
 */
package aspn.mobile.dpmshellcom.xmpp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import aspn.mobile.android.util.DateUtil;
import aspn.mobile.dpmshellcom.activity.messenger.RoomActivity;
import aspn.mobile.dpmshellcom.api.bean.InviteApiBean;
import aspn.mobile.dpmshellcom.api.bean.InviteInfoBean;
import aspn.mobile.dpmshellcom.api.bean.MsgApiBean;
import aspn.mobile.dpmshellcom.api.bean.MsgInfoBean;
import aspn.mobile.dpmshellcom.api.request.GsonRequest;
import aspn.mobile.dpmshellcom.controller.messenger.ChatController;
import aspn.mobile.dpmshellcom.controller.messenger.RoomController;
import aspn.mobile.dpmshellcom.db.bean.ChatDbBean;
import aspn.mobile.dpmshellcom.db.bean.RoomDbBean;
import aspn.mobile.dpmshellcom.db.bean.RoomUserDbBean;
import aspn.mobile.dpmshellcom.db.bean.RosterDbBean;
import aspn.mobile.dpmshellcom.db.bean.UserDbBean;
import aspn.mobile.dpmshellcom.db.service.ChatDb;
import aspn.mobile.dpmshellcom.db.service.RoomDb;
import aspn.mobile.dpmshellcom.db.service.RoomUserDb;
import aspn.mobile.dpmshellcom.db.service.RosterDb;
import aspn.mobile.dpmshellcom.db.service.UserDb;
import aspn.mobile.dpmshellcom.property.Globals;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.bugsense.trace.BugSenseHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.ping.packet.Ping;

public class OnReceivePacketListener implements PacketListener
{

    private static final String TAG = "OnReceivePacketListener";
    /**
     * Optional target notified with an empty message (what = 0) each time a ping packet arrives;
     * while null, pings are only logged.
     */
    private Handler pingReplyHandler;
    /**
     * Optional target of android.os.Message bundles describing group-chat messages and exit
     * notices; while null, those are stored but not forwarded.
     */
    private Handler receiveChatHandler;
    /**
     * Used to open every database, controller and Volley queue this listener creates.
     */
    private Context mContext;

    public OnReceivePacketListener(Context ctx) {
        mContext = ctx;
    }

    @Override
    public void processPacket(Packet packet)
    {
        // Packet types are tested in this order; a packet matching none of them is only logged
        // with its class name.
        if (packet instanceof Presence) {
            Log.i(TAG, "This is presence packet!!");

            Presence presence = (Presence) packet;
            processPresencePacket(presence);
        } else if (packet instanceof Message) {
            Log.i(TAG, "This is message packet!!");
            Message m = (Message) packet;
            processMessage(m);
        } else if (packet instanceof RosterPacket) {
            Log.i(TAG, "This is roster packet!!");
            RosterPacket r = (RosterPacket) packet;
            processRosterPacket(r);
        } else if (packet instanceof Ping) {
            Ping p = (Ping) packet;
            XMPPUtil.log(p);
            if (pingReplyHandler != null) {
                pingReplyHandler.sendEmptyMessage(0);
            }
        } else {
            Log.d(TAG, "processPacket[" + packet.getClass().getName() + "]");
        }

    }

    private void processPresencePacket(Presence presence)
    {
        Globals g = Globals.getInstance();

        // Overwrites the incoming presence's packet id with the device id and the current
        // milliseconds before logging, e.g. deviceId "d1" at 12345 ms gives "d1_12345".
        presence.setPacketID(g.deviceId + "_" + System.currentTimeMillis());

        XMPPUtil.log(presence);

        MUCUser mucUser = getMUCUserExtension(presence);

        // Presences carrying the muc#user extension come from a room occupant; this branch reads
        // the item's role but stores nothing.
        if (mucUser != null) {
            Log.d(TAG, "not null!");
            MUCUser.Item item = mucUser.getItem();
            item.getRole();
        } else {
            // The resource is stripped, so "user@host/phone" matches the roster row keyed by
            // "user@host"; only users already in the roster get a new presence type, and unknown
            // senders are logged and skipped.
            String userId = StringUtils.parseBareAddress(presence.getFrom());
            RosterDb rosterDb = new RosterDb(mContext);
            RosterDbBean bean = rosterDb.getByMessengerId(userId);

            if (bean != null) {
                bean.setMessengerId(userId);
                bean.setPresenceType(presence.getType().toString());
                rosterDb.insOrUpd(bean);
            } else {
                Log.i(TAG, "Not found user[" + userId + "]");
            }

            Log.d(TAG, "bean : " + bean);
            // Called for every non-room presence, even when the sender was not found; it does its
            // own lookup and write.
            broadcastPresenceChanged(presence);
        }
    }

    /**
     * Gets the MUCUser packet extension.
     *
     * @param packet
     *            the packet that is going to be associated with the MUCUser
     *            extension packet.
     * @return the MUCUser Extension.
     */
    private MUCUser getMUCUserExtension(Packet packet)
    {
        if (packet != null) {
            // Returns null when the packet has no extension with element x in the muc#user
            // namespace.
            return (MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user");
        }
        return null;
    }

    private void processRosterPacket(RosterPacket r)
    {
        Log.i(TAG, "processRosterPacket[" + r + "]");
        // The iterator and database are taken on the calling thread and handed to a background
        // thread, so this method returns before anything is written.
        final Iterator<RosterPacket.Item> rosterIt = r.getRosterItems().iterator();
        final RosterDb rosterDb = new RosterDb(mContext);

        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run() {
                ArrayList<RosterDbBean> rosterList = new ArrayList<RosterDbBean>();
                while (rosterIt.hasNext()) {
                    RosterPacket.Item item = rosterIt.next();

                    // Only the first group name is kept; an item with no groups or no status
                    // stores an empty string.
                    Iterator<String> groupNames = item.getGroupNames().iterator();
                    String groupName = "";
                    if (groupNames.hasNext()) {
                        groupName = groupNames.next();
                    }
                    String itemStatus = "";
                    if (item.getItemStatus() != null) {
                        itemStatus = item.getItemStatus().toString();
                    }

                    // An existing row is reused so columns not set here, such as the presence
                    // type, keep their values; a new user gets a fresh bean keyed by its JID.
                    RosterDbBean bean = rosterDb.getByMessengerId(item.getUser());
                    if (bean == null) {
                        bean = new RosterDbBean();
                        bean.setMessengerId(item.getUser());
                    }
                    bean.setUserName(item.getName());
                    bean.setGroupName(groupName);
                    bean.setItemStatus(itemStatus);
                    bean.setItemType(item.getItemType().toString());

                    rosterList.add(bean);
                }
                // All items are written in one batch after the loop, so an exception inside the
                // loop writes none of them.
                rosterDb.insOrUpd(rosterList);
            }
        });

        t.start();

    }

    private void processMessage(Message message)
    {
        Log.d(TAG, "processMessage[" + message + "]");
        // Chat messages with a body are only logged; those without one are treated as chat-state
        // notifications.
        if (Message.Type.chat.equals(message.getType())) {
            if (message.getBody() != null) {
                Log.i(TAG, "This is chat!!");
            } else if (message.getType().equals(Message.Type.chat) && message.getBody() == null) {
                Log.i(TAG, "This is chat state!!");
                broadcastChatSt(message);
            }
        } else if (Message.Type.normal.equals(message.getType())) {
            Log.i(TAG, "This is normal!!");
            processNormalMessage(message);
        } else if (Message.Type.groupchat.equals(message.getType())) {
            Log.i(TAG, "This is groupchat!!");
            Log.d(TAG, "message.getBody() : " + message.getBody());

            if (message.getBody() != null) {
                // Group-chat messages without a body, and room notices whose body is exactly this
                // text, are dropped before storage.
                if (!message.getBody().equals("This room is not anonymous.")) {
                    broadcastChatMsg(message);
                }
            }
        } else {
            Log.i(TAG, "This is nuknown type!! [" + message.getType() + "]");
        }

        // Every message is logged here after handling, whatever its type.
        XMPPUtil.log(message);
    }

    public void setPingReplyHandler(Handler h)
    {
        pingReplyHandler = h;
    }

    public void setReceiveChatHandler(Handler h)
    {
        receiveChatHandler = h;
    }

    private void broadcastPresenceChanged(Presence presence)
    {
        Log.d(TAG, "broadcastPresenceChanged[" + presence + "]");
        // Looks the sender up by bare JID and stores the presence type, such as available or
        // unavailable, on the roster row; nothing happens for unknown senders.
        String from = StringUtils.parseBareAddress(presence.getFrom());
        RosterDb db = new RosterDb(mContext);
        RosterDbBean bean = db.getByMessengerId(from);

        if (bean != null) {
            bean.setPresenceType(presence.getType().toString());
            db.insOrUpd(bean);
        }
    }

    /**
     * 대화내용을 처리한다.
     *
     * @param message
     */
    private void broadcastChatMsg(Message message)
    {
        // A message with a jabber:x:delay extension skips the whole body of this method, so it is
        // neither stored nor forwarded.
        PacketExtension xPacket = message.getExtension("jabber:x:delay");
        Log.d(TAG, "Message's xPacket: " + xPacket);

        ChatController chatController = new ChatController(mContext);
        RoomController roomController = new RoomController(mContext);

        // delayed messages are not processed here
        if (xPacket == null) {
            String fromUserId = "";
            // chatId joins the current time, formatted by DateUtil, with the packet id.
            String chatId = DateUtil.getDateStr(System.currentTimeMillis()) + "_" + message.getPacketID();
            String roomId = StringUtils.parseBareAddress((message.getFrom()));
            String messengerId = StringUtils.parseResource(message.getFrom());
            String packetId = message.getPacketID();

            // A message sent by the room itself has no resource and returns here before any
            // lookup.
            if (messengerId.length() == 0) {
                return;
            }
            messengerId += "@" + Globals.getInstance().xmppDomain;

            if (messengerId == null || messengerId.length() == 0) {
                Log.w(TAG, "messengerId is blank!![from: " + message.getFrom() + "]");
                return;
            }
            UserDb db = new UserDb(mContext);
            // A sender missing from the user table leaves fromUserId empty; the message is still
            // stored under that empty id.
            UserDbBean fromUser = db.getByMessengerId(messengerId);
            if (fromUser != null) {
                fromUserId = fromUser.getUserId();
            } else {
                Log.w(TAG, "fromUser is blank!!");
            }

            String subjectType = message.getSubject();

            boolean isExit = false;

            // A non-empty subject marks a control or media packet, matched against the XMPPApi
            // subject constants; a missing or empty subject means plain text.
            if (subjectType != null && subjectType.length() > 0) {
                //------------------------------------
                // image msg
                if (XMPPApi.SUBJECT_IMAGE_PACKET.equals(subjectType)) {
                    JsonParser jsonParser = new JsonParser();
                    // The body must be a JSON object whose photo and thumb fields hold the full
                    // image and thumbnail URIs; any other body throws out of this method before
                    // anything is stored.
                    JsonObject jsonObject = jsonParser.parse(message.getBody()).getAsJsonObject();

                    ChatDbBean chat = new ChatDbBean();
                    chat.setChatId(chatId);
                    chat.setPacketId(packetId);
                    // The text column gets a fixed label instead of the JSON, and image messages
                    // do not raise the unread count.
                    chat.setMsg("사진");
                    chat.setMsgDate(System.currentTimeMillis());
                    chat.setRoomId(roomId);
                    chat.setUserId(fromUserId);
                    chat.setFullImageUri(jsonObject.get("photo").getAsString());
                    chat.setThumbnailUri(jsonObject.get("thumb").getAsString());

                    chatController.insertChat(chat);

                    //------------------------------------
                    // read msg
                } else if (XMPPApi.SUBJECT_READ_PACKET.equals(subjectType)) {

                    //------------------------------------
                    // exit msg
                } else if (XMPPApi.SUBJECT_EXIT_PACKET.equals(subjectType)) {
                    RoomUserDb roomUserDb = new RoomUserDb(mContext);
                    // The sender's member row for this room is removed, and the handler is told
                    // through KEY_IS_EXIT.
                    roomUserDb.remove(roomId, fromUserId);

                    isExit = true;
                    //------------------------------------
                    // 정의 되지 않은 형태.
                } else {
                    // Unrecognised subjects are logged, stored nowhere, and still forwarded below.
                    Log.i(TAG, "정의된 형태의 Subject가 아닙니다.");
                }

            } else {
                ChatDbBean chat = new ChatDbBean();
                chat.setChatId(chatId);
                chat.setPacketId(packetId);
                chat.setMsg(message.getBody());
                chat.setMsgDate(System.currentTimeMillis());
                chat.setRoomId(roomId);
                chat.setUserId(fromUserId);
                chat.setFullImageUri("");
                chat.setThumbnailUri("");

                chatController.insertChat(chat);

                // Only plain-text messages increase the room's unread count.
                roomController.addUnreadCount(roomId);
            }


            // Every message that got this far, including read, exit and unknown subjects, reaches
            // the handler with its raw body; KEY_MSNGER_ID carries the rebuilt full JID, not the
            // room nickname.
            if (receiveChatHandler != null) {
                Log.d(TAG, "roomId: " + roomId + ", messengerId: " + messengerId + ", body: " + message.getBody() + ", chatId: " + chatId);
                Bundle b = new Bundle();
                b.putString("KEY_ROOM_ID", roomId);
                b.putString("KEY_MSNGER_ID", messengerId);
                b.putString("KEY_USER_MSG", message.getBody());
                b.putString("KEY_CHAT_ID", chatId);
                b.putString("KEY_PACKET_ID", packetId);
                b.putBoolean("KEY_IS_EXIT", isExit);

                android.os.Message msg = new android.os.Message();
                msg.setData(b);

                receiveChatHandler.sendMessage(msg);
            } else {
                Log.w(TAG, "receiveChatHandler is null!!");
            }

            // RoomActivity exposes a static instance; when one exists, its refreshHandler receives
            // an empty message after every handled message.
            if (RoomActivity.roomActivity != null) {
                RoomActivity.roomActivity.refreshHandler.sendEmptyMessage(0);
            }
        }
    }

    private void broadcastChatSt(Message message)
    {
        // The state is the element name of the chatstates extension, e.g. composing or paused, or
        // null without the extension; it is only logged.
        ChatStateExtension chatSt = (ChatStateExtension) message.getExtension("http://jabber.org/protocol/chatstates");

        String st = chatSt != null ? chatSt.getElementName() : null;
        String from = message.getFrom();

        Log.d(TAG, "broadcastChatSt: [" + st + ", " + from + "]");
    }


    /**
     * Joins the room of a received group chat invitation and loads its chats and users.
     *
     * @param message
     *            Messsage containing the invitation received
     */
    private void processNormalMessage(Message message)
    {
        // Check for invitation via Multi-User Chat
        GroupChatInvitation invitation = (GroupChatInvitation) message.getExtension("jabber:x:conference");

        Log.d(TAG, "invitation: " + invitation);
        // Normal messages without a jabber:x:conference invitation are ignored.
        if (invitation != null) {
            Log.i(TAG, "Invitation");
            Log.d(TAG, "room address: " + invitation.getRoomAddress());

            try {
                XMPPApi xmpp = XMPPApi.getInstance("OnReceivePacketListener processNormalMessage");
                // The room is joined first; if getInstance or joinRoom throws, neither backfill
                // request is sent. The two requests use separate queues, so chats and members may
                // be written in either order.
                xmpp.joinRoom(invitation.getRoomAddress(), false);
                requestRoomChat(invitation.getRoomAddress());
                requestRoomUser(invitation.getRoomAddress(), message.getFrom());
            } catch (IllegalAccessException e) {
                Log.w(TAG, "", e);
            } catch (XMPPException e) {
                Log.w(TAG, "", e);
            }

        }

    }

    /**
     * 이미 생성 되어있는 대화방에 초대 요청 조회
     *
     * @param roomId
     */
    private void requestRoomUser(String roomId, final String from)
    {
        Log.i(TAG, "requestRoomUser");
        Globals g = Globals.getInstance();

        // Only roomId is URL-encoded; userId and userKey are appended exactly as they are held in
        // Globals.
        String url = g.apiPrefix + "/rest/mesg/" + g.userId + "/invite" +
                "?userKey=" + g.userKey +
                "&roomId=" + encodeQueryValue(roomId);

        Log.d(TAG, url);

        // Each call builds its own Volley queue, and both callbacks stop it, so the queue serves
        // this one request.
        final RequestQueue queue = Volley.newRequestQueue(mContext);
        GsonRequest<InviteApiBean> request = new GsonRequest<InviteApiBean>(
                Request.Method.GET, url,
                InviteApiBean.class, null,
                new Response.Listener<InviteApiBean>()
                {
                    @Override
                    public void onResponse(InviteApiBean inviteApiBean) {
                        queue.stop();
                        Log.d(TAG, "" + inviteApiBean);
                        // retCd 0 is the success code; any other code, or a null response, is only
                        // logged.
                        if (inviteApiBean != null && inviteApiBean.getRetCd() == 0) {
                            ArrayList<InviteInfoBean> inviteUserList = inviteApiBean.getInviteArray();
                            ArrayList<RoomUserDbBean> roomUserList = new ArrayList<RoomUserDbBean>();

                            UserDb userDb = new UserDb(mContext);
                            RoomUserDb roomUserDb = new RoomUserDb(mContext);
                            RoomDbBean roomBean = new RoomDbBean();
                            RoomDb roomDb = new RoomDb(mContext);

                            for (int inx = 0; inx < inviteUserList.size(); inx++) {
                                InviteInfoBean inviteBean = inviteUserList.get(inx);

                                RoomUserDbBean roomUserBean = new RoomUserDbBean();
                                // Invitees are matched by messenger id against the local user
                                // table; anyone not found there is left out of the member rows.
                                UserDbBean userBean = userDb.getByMessengerId(inviteBean.getUserId());
                                if (userBean == null) {
                                    continue;
                                }

                                // Rows use the room id from the response, not the roomId argument.
                                roomUserBean.setRoomId(inviteApiBean.getRoomId());
                                roomUserBean.setRoomUserId(userBean.getUserId());
                                roomUserBean.setUserId(userBean.getUserId());
                                roomUserBean.setUserName(userBean.getName());
                                roomUserBean.setPhotoUri(userBean.getPhotoUrl());

                                roomUserList.add(roomUserBean);
                            }
                            roomUserDb.insOrUpd(roomUserList);

                            roomBean.setRoomId(inviteApiBean.getRoomId());
                            // The room row is written with zero unread messages and the current
                            // time as its last update.
                            roomBean.setUnReadCount(0);
                            roomBean.setLastUpdate(System.currentTimeMillis());
                            roomDb.insOrUpd(roomBean);

                        } else if (inviteApiBean == null) {
                            Log.w(TAG, "Invite list is null [null response]");
                        } else {
                            Log.w(TAG, "Invite list is null [" + inviteApiBean.getRetCd() + ", " + inviteApiBean.getRetMsg() + "]");
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        queue.stop();
                        // Failures are logged only; nothing retries the request.
                        Log.w(TAG, "VolleyError: " + volleyError.getLocalizedMessage(), volleyError.getCause());
                    }
                });

        queue.add(request);
    }

    private static String encodeQueryValue(String value)
    {
        try {
            // String.valueOf turns null into "null", so a null value is sent as that literal text;
            // UTF-8 is always supported on Java, so the catch is not expected to run.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void requestRoomChat(final String roomId)
    {
        Log.i(TAG, "requestRoomChat");
        Globals g = Globals.getInstance();

        ChatDb chatDb = new ChatDb(mContext);

        // With no stored chat for the room, the server is asked for chats since now with messageId
        // "null"; otherwise since the newest stored chat's time, with its packet id.
        String lastUpdDb = DateUtil.getDateStr(System.currentTimeMillis());
        String packetId = null;
        ChatDbBean chatBean = chatDb.getLastChat(roomId);
        if (chatBean != null) {
            lastUpdDb = DateUtil.getDateStr(chatBean.getMsgDate());
            packetId = chatBean.getPacketId();
        }

        // updDt is appended unencoded, in whatever form DateUtil produces.
        String url = g.apiPrefix + "/rest/mesg/" + g.userId + "/chat" +
                "?userKey=" + g.userKey +
                "&roomId=" + encodeQueryValue(roomId)
                + "&updDt=" + lastUpdDb
                + "&messageId=" + encodeQueryValue(String.valueOf(packetId));

        Log.d(TAG, url);

        final RequestQueue queue = Volley.newRequestQueue(mContext);

        try {
            GsonRequest<MsgApiBean> request = new GsonRequest<MsgApiBean>(
                    Request.Method.GET, url,
                    MsgApiBean.class, null,
                    new Response.Listener<MsgApiBean>()
                    {
                        @Override
                        public void onResponse(MsgApiBean bean)
                        {
                            queue.stop();
                            // With chatCnt above zero but a null chat array, nothing is stored.
                            if (bean.getChatCnt() > 0) {
                                ArrayList<MsgInfoBean> msgList = bean.getChatArray();

                                UserDb userDb = new UserDb(mContext);
                                ChatController chatController = new ChatController(mContext);

                                for (int inx = 0; msgList != null && inx < msgList.size(); inx++) {
                                    MsgInfoBean msgBean = msgList.get(inx);

                                    // If the server time cannot be parsed, the message keeps the
                                    // current time and an empty messageId, because messageId is
                                    // only set after a successful parse; the failure is also
                                    // reported to BugSense.
                                    long msgTime = System.currentTimeMillis();
                                    String messageId = "";
                                    try {
                                        msgTime = DateUtil.parseDate(msgBean.getChatTime()).getTime();
                                        messageId = msgBean.getMessageId();
                                    } catch (ParseException e) {
                                        Log.w(TAG, "" + msgBean.getChatTime(), e);
                                        BugSenseHandler.sendExceptionMessage(TAG, "", e);

                                    }

                                    // A sender missing from the user table is stored with an empty
                                    // user id.
                                    UserDbBean userBean = userDb.getByMessengerId(msgBean.getFromUserId());

                                    // Exit entries are not stored; they go only to the chat
                                    // handler, with the server chat time as KEY_CHAT_ID and the
                                    // server's sender id as KEY_MSNGER_ID.
                                    if (msgBean.getCntsType().equalsIgnoreCase("exit")) {
                                        android.os.Message msg = new android.os.Message();

                                        Bundle b = new Bundle();
                                        b.putBoolean("KEY_IS_EXIT", true);
                                        b.putString("KEY_MSNGER_ID", msgBean.getFromUserId());
                                        b.putString("KEY_ROOM_ID", roomId);
                                        b.putString("KEY_CHAT_ID", msgBean.getChatTime());
                                        Log.i(TAG, "Exit Msg Time : " + msgBean.getChatTime());
                                        msg.setData(b);

                                        if (receiveChatHandler != null) {
                                            receiveChatHandler.sendMessage(msg);
                                        }

                                    } else if (msgBean.getCntsType().equalsIgnoreCase("image")) {
                                        JsonParser jsonParser = new JsonParser();
                                        // Same JSON shape as live image messages: photo and thumb
                                        // fields; any other body throws out of this callback.
                                        JsonObject jsonObject = jsonParser.parse(msgBean.getBody()).getAsJsonObject();

                                        ChatDbBean chat = new ChatDbBean();
                                        // Here chatId is server chat time plus message id, e.g.
                                        // time T and id m1 give "T_m1", unlike the live path,
                                        // which uses local time and the packet id.
                                        chat.setChatId(msgBean.getChatTime() + "_" + messageId);
                                        chat.setPacketId(messageId);
                                        chat.setMsg("사진");
                                        chat.setMsgDate(msgTime);
                                        chat.setRoomId(roomId);
                                        chat.setUserId(userBean != null ? userBean.getUserId() : "");
                                        chat.setFullImageUri(jsonObject.get("photo").getAsString());
                                        chat.setThumbnailUri(jsonObject.get("thumb").getAsString());

                                        chatController.insertChat(chat);

                                    } else {
                                        // Every other content type is stored as plain text with
                                        // empty image URIs.
                                        ChatDbBean chat = new ChatDbBean();
                                        chat.setChatId(msgBean.getChatTime() + "_" + messageId);
                                        chat.setPacketId(messageId);
                                        chat.setMsg(msgBean.getBody());
                                        chat.setMsgDate(msgTime);
                                        chat.setRoomId(roomId);
                                        chat.setUserId(userBean != null ? userBean.getUserId() : "");
                                        chat.setFullImageUri("");
                                        chat.setThumbnailUri("");

                                        chatController.insertChat(chat);
                                    }

                                }

                            } else if (bean.getChatCnt() == 0) {
                                // 새로운 메시지가 필요 없다
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError err)
                        {
                            // Failures are logged only; nothing retries the request.
                            queue.stop();
                            Log.w(TAG, "requestNewMessage", err.getCause());

                        }

                    });
            queue.add(request);
        } catch (NullPointerException ex) {
            // Only a NullPointerException raised while building or queuing the request lands here;
            // it is reported to BugSense and nothing is fetched.
            BugSenseHandler.sendExceptionMessage(TAG, "", ex);
        }
    }

}
