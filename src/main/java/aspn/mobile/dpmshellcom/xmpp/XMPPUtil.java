/*
 * Static helpers that dump Smack XMPP packets, group-chat state and profile cards to the Android
 * log, one overload per type, so callers can trace traffic while debugging. Each overload writes
 * an info header, then one debug line per field. Nested structures such as message extensions,
 * properties, roster items and room members are walked and printed entry by entry. Only the
 * Message and MultiUserChat dumps catch exceptions. The others let a null argument or a failing
 * getter throw back to the caller. No state is shared except the log tag.
 */
package aspn.mobile.dpmshellcom.xmpp;

import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.ping.packet.Ping;

public class XMPPUtil {
    
    /**
     * Every line from these helpers uses this tag, so one logcat tag filter shows all the packet
     * dumps together.
     */
    private static final String TAG = "XMPPUtil";
    private static final boolean DEBUG = true;
    
    /**
     * Dumps the header fields first, then extensions, properties, a group-chat invitation and the
     * MUC user extension, each in its own block. A failure in any block skips the rest, but the
     * closing marker is still logged because it sits after the catch.
     */
    public static void log(Message message)
    {
        Log.i(TAG, "Message Packet ===");
        try {
            Log.d(TAG, "body: " + message.getBody());
            Log.d(TAG, "from: " + message.getFrom());
            Log.d(TAG, "language: " + message.getLanguage());
            Log.d(TAG, "packet id: " + message.getPacketID());
            Log.d(TAG, "subject: " + message.getSubject());
            Log.d(TAG, "thread: " + message.getThread());
            Log.d(TAG, "to: " + message.getTo());
            Log.d(TAG, "xmlns: " + message.getXmlns());
            Log.d(TAG, "type: " + message.getType());

            {
                Collection<PacketExtension> exList = message.getExtensions();
                Log.i(TAG, "Packet Extension");
                // Prints each extension as element name plus namespace, for example
                // "x[jabber:x:conference]", which shows what the two lookups below can find.
                for (PacketExtension ex : exList) {
                    Log.d(TAG, ex.getElementName() + "[" + ex.getNamespace() + "]");
                }
            }

            {
                Collection<String> keys = message.getPropertyNames();
                Log.i(TAG, "Propertys");
                for (String key : keys) {
                    Log.d(TAG, key + ": " + message.getProperty(key));
                }
            }

            {
                Log.i(TAG, "Invitation");
                // The extension is looked up by namespace and cast. If the object found is not a
                // GroupChatInvitation, the cast throws and the catch below ends the dump.
                GroupChatInvitation invitation = (GroupChatInvitation) message.getExtension("jabber:x:conference");
                Log.d(TAG, "invitation: " + invitation);
                // The invitation is optional, so when it is absent only the "invitation: null"
                // line above is written.
                if (invitation != null) {
                    Log.d(TAG, invitation.getElementName() + "[" + invitation.getNamespace() + "]");
                    Log.d(TAG, "room address: " + invitation.getRoomAddress());
                    Log.d(TAG, "xml: " + invitation.toXML());
                    Log.d(TAG, "str: " + invitation.toString());
                }
            }

            {
                Log.i(TAG, "MUC User");
                MUCUser mucUser = (MUCUser) message.getExtension("http://jabber.org/protocol/muc#user");
                Log.d(TAG, "mucUser: " + mucUser);
                if (mucUser != null) {
                    // The invite is read before the other fields but logged last, under its own
                    // "Invite" header.
                    MUCUser.Invite inv = mucUser.getInvite();
                    Log.d(TAG, "element name: " + mucUser.getElementName());
                    Log.d(TAG, "namespace: " + mucUser.getNamespace());
                    // Only whether a password exists is logged: "****" when one is set and "null"
                    // otherwise. The password text never reaches the log.
                    Log.d(TAG, "password: " + (mucUser.getPassword() != null ? "****" : null));
                    Log.d(TAG, "decline: " + mucUser.getDecline());
                    Log.d(TAG, "destroy: " + mucUser.getDestroy());
                    Log.d(TAG, "item: " + mucUser.getItem());
                    Log.d(TAG, "status: " + mucUser.getStatus());
                    Log.i(TAG, "Invite");
                    Log.d(TAG, "inv: " + inv);
                    if (inv != null) {
                        inv.getFrom();
                        Log.d(TAG, "from: " + inv.getFrom());
                        Log.d(TAG, "reason: " + inv.getReason());
                        Log.d(TAG, "to: " + inv.getTo());
                    }
                }
            }
        }catch(Exception ex)
        {
            // Only the exception message is logged here, without a stack trace. The MultiUserChat
            // dump below passes the throwable as well.
            Log.w(TAG, "Message 내용 출력 중 오류 발생[" + ex.getMessage() + "]");
        }
        Log.i(TAG, "// Message Packet ===");
    }
    
    /**
     * Prints the roster packet's header fields, then each roster item's name, user, groups, status
     * and type. Nothing is caught, so a null packet or item throws to the caller.
     */
    public static void log(RosterPacket r)
    {
        Log.i(TAG, "RosterPacket");
        Log.d(TAG, "getChildElementXML: " + r.getChildElementXML());
        Log.d(TAG, "getFrom : " + r.getFrom());
        Log.d(TAG, "getPacketID : " + r.getPacketID());
        Log.d(TAG, "getRosterItemCount : " + r.getRosterItemCount());
        Log.d(TAG, "getTo : " +  r.getTo());
        Log.d(TAG, "getXmlns : " +  r.getXmlns());
        Log.d(TAG, "getType : " + r.getType());
        Log.i(TAG, "Roster List");
        Iterator<RosterPacket.Item> rosterList = r.getRosterItems().iterator();
        while(rosterList.hasNext())
        {
            // The separator line comes before each item, so an empty roster leaves just the
            // "Roster List" header.
            Log.d(TAG, "==============================");
            RosterPacket.Item item = rosterList.next();
            Log.d(TAG, "getName: " + item.getName());
            Log.d(TAG, "getUser: " + item.getUser());
            Log.d(TAG, "getGroupNames: " + item.getGroupNames());
            Log.d(TAG, "getItemStatus: " + item.getItemStatus());
            Log.d(TAG, "getItemType: " + item.getItemType());
        }
    }
    
    /**
     * Prints the room's nickname, occupant count, room and subject, then each member affiliation.
     * Lines already written stay in the log if a later call throws.
     */
    public static void log(MultiUserChat muc)
    {
        try
        {
            Log.i(TAG, "MultiUserChat Info[" + muc  + "]");
            Log.d(TAG, "nickname: " + muc.getNickname());
            Log.d(TAG, "occupants count: " + muc.getOccupantsCount());
            Log.d(TAG, "room: " + muc.getRoom());
            Log.d(TAG, "subject: " + muc.getSubject());
            {
                Collection<Affiliate> members = muc.getMembers();
                Log.i(TAG, "members");
                for(Affiliate affiliate : members)
                {
                    Log.d(TAG, "affiliation: " + affiliate.getAffiliation());
                    Log.d(TAG, "jid: " + affiliate.getJid());
                    Log.d(TAG, "nick: " + affiliate.getNick());
                    Log.d(TAG, "role: " + affiliate.getRole());
                }
            }
        }catch(Exception ex)
        {
            // Passing the exception as the last argument makes Log.w print its stack trace too.
            Log.w(TAG, "MultiUserCaht 내용 출력 중 오류 발생[" + ex.getMessage() + "]", ex);
        }
        
    }
    
    /**
     * Prints each vCard field on its own line. The avatar comes last because it can be long.
     */
    public static void log(VCard vcard)
    {
        Log.i(TAG, "VCard");
        Log.d(TAG, "getAvatarHash: " + vcard.getAvatarHash());
        Log.d(TAG, "getChildElementXML: " + vcard.getChildElementXML());
        Log.d(TAG, "getEmailHome: " + vcard.getEmailHome());
        Log.d(TAG, "getEmailWork: " + vcard.getEmailWork());
        Log.d(TAG, "getFirstName: " + vcard.getFirstName());
        Log.d(TAG, "getFrom: " +vcard.getFrom());
        Log.d(TAG, "getJabberId: " + vcard.getJabberId());
        Log.d(TAG, "getLastName: " + vcard.getLastName());
        Log.d(TAG, "getMiddleName: " + vcard.getMiddleName());
        Log.d(TAG, "getNickName: " + vcard.getNickName());
        Log.d(TAG, "getOrganization: " + vcard.getOrganization());
        Log.d(TAG, "getOrganizationUnit: " + vcard.getOrganizationUnit());
        Log.d(TAG, "getPacketID: " + vcard.getPacketID());
        Log.d(TAG, "getTo: " + vcard.getTo());
        Log.d(TAG, "getXmlns: " + vcard.getXmlns());
        Log.d(TAG, "getType: " + vcard.getType());
        // Arrays.toString renders the avatar bytes as a bracketed list such as "[1, 2, 3]", or
        // "null" when there is no avatar, instead of an array reference.
        Log.d(TAG, "getAvatar: " + Arrays.toString(vcard.getAvatar()));
    }
    
    /**
     * Prints presence fields. The extensions and property names appear as whole collections
     * through their toString, not one entry per line.
     */
    public static void log(Presence p)
    {
        Log.i(TAG, "Presence[" + p + "]");
        Log.d(TAG, "getFrom: " +  p.getFrom());
        Log.d(TAG, "getPacketID: " +  p.getPacketID());
        Log.d(TAG, "getPriority: " +  p.getPriority());
        Log.d(TAG, "getStatus: " +  p.getStatus());
        Log.d(TAG, "getTo: " +  p.getTo());
        Log.d(TAG, "getXmlns: " +  p.getXmlns());
        Log.d(TAG, "getError: " +  p.getError());
        Log.d(TAG, "getExtensions: " +  p.getExtensions());
        Log.d(TAG, "getMode: " +  p.getMode());
        Log.d(TAG, "getType: " +  p.getType());
        Log.d(TAG, "getPropertyNames: " +  p.getPropertyNames());
    }
    
    /**
     * Dumps the MUC user extension, then its item's details when it has an item.
     */
    public static void log(MUCUser mucUser)
    {
        Log.i(TAG, "MUCUser[" + mucUser + "]");
        Log.d(TAG, "getElementName: " +  mucUser.getElementName());
        Log.d(TAG, "getNamespace: " +  mucUser.getNamespace());
        // Masked the same way as in the Message dump, so the password itself is never written.
        Log.d(TAG, "getPassword: " +  (mucUser.getPassword() != null ? "****" : null));
        Log.d(TAG, "getDecline: " +  mucUser.getDecline());
        Log.d(TAG, "getDestroy: " +  mucUser.getDestroy());
        Log.d(TAG, "getInvite: " +  mucUser.getInvite());
        Log.d(TAG, "getItem: " +  mucUser.getItem());
        Log.d(TAG, "getStatus: " +  mucUser.getStatus());
        MUCUser.Item item = mucUser.getItem();
        // The item header is written even when the item is null, so the log shows
        // "MUCUser.Item[null]" and the early return skips the detail lines.
        Log.i(TAG, "MUCUser.Item[" + item + "]");
        if (item == null) return;
        Log.d(TAG, "getActor: " +  item.getActor());
        Log.d(TAG, "getAffiliation: " +  item.getAffiliation());
        Log.d(TAG, "getJid: " +  item.getJid());
        Log.d(TAG, "getNick: " +  item.getNick());
        Log.d(TAG, "getReason: " +  item.getReason());
        Log.d(TAG, "getRole: " +  item.getRole());
    }
    
    /**
     * Prints the ping's header fields, then each packet property as "name: value". With no
     * properties, the dump ends after the type line.
     */
    public static void log(Ping p)
    {
        Log.i(TAG, "Ping[" + p + "]");
        Log.d(TAG, "getChildElementXML: " +  p.getChildElementXML());
        Log.d(TAG, "getFrom: " +  p.getFrom());
        Log.d(TAG, "getTygetPacketIDpe: " +  p.getPacketID());
        Log.d(TAG, "getTo: " +  p.getTo());
        Log.d(TAG, "getXmlns: " +  p.getXmlns());
        Log.d(TAG, "getType: " +  p.getType());
        
        Collection<String> keySet = p.getPropertyNames();
        for(Iterator<String> keys = keySet.iterator(); keys.hasNext();)
        {
            String key = keys.next();
            Log.d(TAG, key + ": " + p.getProperty(key) );
        }
    }
    
    /**
     * Writes a single info line. A null mode is logged as "Mode[null]" because string
     * concatenation turns null into "null".
     */
    public static void log(Presence.Mode mode)
    {
        Log.i(TAG, "Mode[" + mode + "]");
    }
}
