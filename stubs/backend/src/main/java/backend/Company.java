/*
 * Stand-in for the company backend (state part): the company read from stubs/seed.json (departments,
 * colleagues with their API passwords, groups, notices, FAQ, board) and, in memory only, what the app
 * changes (favourites, memos, groups and members, profiles, photos, passwords, issued userKeys and devices).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

class Company {
	static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	static final String[] USER_FIELDS = { "userId", "name", "companyId", "deptId", "deptNm", "phoneNo", "mobileNo",
			"faxNo", "email", "birthDate", "lunarYn", "occpgrd", "occpgrdDesc", "duty", "dutyDesc", "empSts", "gender",
			"photoUrl", "keyword", "bookmarkYn", "memo", "userGrpNo", "messengerId", "updDt" };
	static final String[] DEPT_FIELDS = { "deptId", "deptNm", "upperDeptId", "deptOrd", "updDt", "regDt" };

	final Path root;
	final JsonObject seed, settings;
	final String host, xmppDomain, groupChatService, base;
	final int port, xmppPort;
	final File files;
	final Map<String, Map<String, String>> users = new LinkedHashMap<>(); // userId -> fields, password, lastConnDt
	final Map<String, Set<String>> lost = new HashMap<>(), bookmarks = new HashMap<>(); // userId -> deviceIds / userIds
	final List<Map<String, String>> depts = new ArrayList<>();
	final Map<Long, Map<String, String>> groups = new LinkedHashMap<>();
	final Map<Long, Set<String>> members = new HashMap<>();
	// "viewer/target" -> memo, and the last change of the viewer's own view of the target (bookmark, memo, groups)
	final Map<String, String> memos = new HashMap<>(), touched = new HashMap<>();
	final Map<String, String[]> keys = new HashMap<>(); // userKey -> { userId, deviceId }
	final Map<String, Map<String, String>> locations = new HashMap<>();
	final Set<String> pushReceipts = new HashSet<>();

	Company(Path root, Path seedFile, File files) throws Exception {
		this.root = root;
		this.files = files;
		files.mkdirs();
		seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
		settings = seed.getAsJsonObject("settings");
		host = s("httpHost", "127.0.0.1");
		port = Integer.parseInt(env("BACKEND_PORT", s("httpPort", "18080")));
		xmppPort = Integer.parseInt(env("XMPP_PORT", s("xmppPort", "15222")));
		xmppDomain = s("xmppDomain", "localhost");
		groupChatService = s("groupChatService", "conference." + xmppDomain);
		base = "http://" + host + ":" + port + "/rest/";
		for (JsonElement e : seed.getAsJsonArray("depts")) depts.add(strings(e.getAsJsonObject()));
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			Map<String, String> u = strings(o);
			String id = u.get("userId");
			u.putIfAbsent("lastConnDt", "");
			u.put("photoUrl", o.has("photoColor") ? image(id + ".png", Color.decode(u.get("photoColor"))) : "");
			users.put(id, u);
			lost.put(id, set(o.get("lostDevices")));
			bookmarks.put(id, set(o.get("bookmarks")));
			if (o.has("memos")) for (String t : o.getAsJsonObject("memos").keySet())
				memos.put(id + "/" + t, o.getAsJsonObject("memos").get(t).getAsString());
		}
		for (JsonElement e : seed.getAsJsonArray("groups")) {
			long no = e.getAsJsonObject().get("userGrpNo").getAsLong();
			groups.put(no, strings(e.getAsJsonObject()));
			members.put(no, set(e.getAsJsonObject().get("members")));
		}
	}

	String s(String k, String def) {
		return settings.has(k) ? settings.get(k).getAsString() : def;
	}

	static String env(String k, String def) {
		String v = System.getenv(k);
		return v == null || v.isEmpty() ? def : v;
	}

	static String now() {
		return LocalDateTime.now().format(DT);
	}

	/** The plain (string, number) values of a seed object, as strings. */
	static Map<String, String> strings(JsonObject o) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String k : o.keySet()) if (o.get(k).isJsonPrimitive()) m.put(k, o.get(k).getAsString());
		return m;
	}

	static Set<String> set(JsonElement a) {
		Set<String> s = new LinkedHashSet<>();
		if (a != null) for (JsonElement e : (JsonArray) a) s.add(e.getAsString());
		return s;
	}

	static String md5hex(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, d));
	}

	String url(String file) {
		return base + "files/" + file;
	}

	/** A small solid-colour PNG under files/, as a photo of a seeded colleague. */
	String image(String name, Color color) throws Exception {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 96, 96);
		g.dispose();
		ImageIO.write(img, "png", new File(files, name));
		return url(name);
	}

	/** Stores an upload under files/; returns its name and the name of its thumbnail (the same file if no image). */
	String[] store(String prefix, String fileName, byte[] data) throws Exception {
		String ext = fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
		String name = prefix + "_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ext;
		File f = new File(files, name);
		Files.write(f.toPath(), data);
		BufferedImage img = ImageIO.read(f);
		if (img == null) return new String[] { name, name };
		double k = Math.min(1.0, 160.0 / Math.max(img.getWidth(), img.getHeight()));
		int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
		BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = t.createGraphics();
		g.drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();
		ImageIO.write(t, "png", new File(files, name + "_t.png"));
		return new String[] { name, name + "_t.png" };
	}

	String issue(String userId, String deviceId) {
		String key = UUID.randomUUID().toString().replace("-", "");
		keys.put(key, new String[] { userId, deviceId });
		return key;
	}

	boolean isLost(String userId, String deviceId) {
		Set<String> l = lost.get(userId);
		return l.contains("*") || l.contains(deviceId);
	}

	void touch(String viewer, String target) {
		touched.put(viewer + "/" + target, now());
	}

	/** When the viewer's view of this colleague last changed. */
	String changed(String viewer, Map<String, String> u) {
		String a = u.getOrDefault("updDt", ""), b = touched.getOrDefault(viewer + "/" + u.get("userId"), "");
		return a.compareTo(b) > 0 ? a : b;
	}

	/** A colleague as the viewer sees them: the viewer's favourite flag, memo and groups. */
	Map<String, Object> view(String viewer, Map<String, String> u) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (String f : USER_FIELDS) r.put(f, u.getOrDefault(f, ""));
		String t = u.get("userId");
		r.put("bookmarkYn", bookmarks.get(viewer).contains(t) ? "Y" : "N");
		r.put("memo", memos.getOrDefault(viewer + "/" + t, ""));
		StringBuilder g = new StringBuilder();
		for (Long no : groups.keySet())
			if (viewer.equals(groups.get(no).get("userId")) && members.get(no).contains(t)) g.append(g.length() > 0 ? "," : "").append(no);
		r.put("userGrpNo", g.toString());
		return r;
	}

	/** The messengerId of the colleague whose XMPP node is this room nickname. */
	String messengerIdOfNick(String nick) {
		for (Map<String, String> u : users.values())
			if (u.get("messengerId").toLowerCase().startsWith(nick.toLowerCase() + "@")) return u.get("messengerId");
		return nick + "@" + xmppDomain;
	}

	/** Sets the colleague's XMPP password to md5hex(password) where this machine's XMPP server is set up. */
	String setXmppPassword(Map<String, String> u, String password) throws Exception {
		File cfg = root.resolve(s("prosodyConfig", "stubs/run/xmpp/prosody.cfg.lua")).toFile();
		if (!cfg.exists()) return null;
		String node = u.get("messengerId").substring(0, u.get("messengerId").indexOf('@'));
		Process p = new ProcessBuilder("prosodyctl", "--config", cfg.getPath(), "register", node, xmppDomain, md5hex(password))
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		return p.waitFor() == 0 ? null : "메신저 비밀번호를 바꾸지 못했습니다. " + out;
	}
}
