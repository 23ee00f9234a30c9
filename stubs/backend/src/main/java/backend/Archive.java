/*
 * Stand-in for the company backend (message part): reads room history and room members from the XMPP
 * server's own store (Prosody's SQLite file: MUC archive and room affiliations), read-only, never writing.
 */
package backend;

import org.sqlite.SQLiteConfig;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.*;

class Archive {
	final Company c;
	final String db;

	Archive(Company c) {
		this.c = c;
		db = c.root.resolve(c.s("prosodyDb", "stubs/run/xmpp/prosody.sqlite")).toString();
	}

	Connection open() throws Exception {
		SQLiteConfig cfg = new SQLiteConfig();
		cfg.setReadOnly(true);
		cfg.setBusyTimeout(3000);
		return cfg.createConnection("jdbc:sqlite:" + db);
	}

	/** "room@service" -> { host, node } as the store keeps them. */
	String[] room(String roomId) {
		int at = roomId.indexOf('@');
		return at < 0 ? new String[] { c.groupChatService, roomId } : new String[] { roomId.substring(at + 1), roomId.substring(0, at) };
	}

	static String child(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(((Element) n).getTagName())) return n.getTextContent();
		return null;
	}

	/**
	 * The room's messages after the one with this packet id, oldest first; when that id is not in the room,
	 * those sent from updDt (yyyyMMddHHmmss, local time) on, or all when updDt is empty.
	 */
	List<Map<String, Object>> chat(String roomId, String messageId, String updDt) throws Exception {
		List<Map<String, Object>> all = new ArrayList<>();
		List<Long> when = new ArrayList<>();
		int after = -1;
		String[] r = room(roomId);
		try (Connection k = open(); PreparedStatement st = k.prepareStatement("select \"when\", value from prosodyarchive"
				+ " where host=? and user=? and store='muc_log' and \"with\"='message<groupchat' order by sort_id")) {
			st.setString(1, r[0]);
			st.setString(2, r[1]);
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				Element m = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(rs.getString(2).getBytes(StandardCharsets.UTF_8))).getDocumentElement();
				String body = child(m, "body"), subject = child(m, "subject"), from = m.getAttribute("from");
				if (body != null) {
					Map<String, Object> o = new LinkedHashMap<>();
					o.put("body", body);
					o.put("fromUserId", c.messengerIdOfNick(from.substring(from.indexOf('/') + 1)));
					o.put("chatTime", LocalDateTime.ofInstant(Instant.ofEpochSecond(rs.getLong(1)), ZoneId.systemDefault()).format(Company.DT));
					o.put("cntsType", "image".equals(subject) || "exit".equals(subject) ? subject : "text");
					o.put("messageId", m.getAttribute("id"));
					all.add(o);
					when.add(rs.getLong(1));
				}
				if (!messageId.isEmpty() && m.getAttribute("id").equals(messageId)) after = all.size();
			}
		}
		if (after >= 0) return new ArrayList<>(all.subList(after, all.size()));
		if (updDt.isEmpty()) return all;
		long since = LocalDateTime.parse(updDt, Company.DT).atZone(ZoneId.systemDefault()).toEpochSecond();
		List<Map<String, Object>> res = new ArrayList<>();
		for (int i = 0; i < all.size(); i++) if (when.get(i) >= since) res.add(all.get(i));
		return res;
	}

	/** The room's members (owner included): their bare JIDs, i.e. messengerIds. */
	List<Map<String, Object>> members(String roomId) throws Exception {
		List<Map<String, Object>> res = new ArrayList<>();
		String[] r = room(roomId);
		try (Connection k = open(); PreparedStatement st = k.prepareStatement("select key from prosody where host=? and user=?"
				+ " and store='config' and value in ('owner','admin','member') and key like '%@%'")) {
			st.setString(1, r[0]);
			st.setString(2, r[1]);
			ResultSet rs = st.executeQuery();
			while (rs.next()) res.add(new LinkedHashMap<>(Map.of("userId", rs.getString(1))));
		}
		return res;
	}
}
