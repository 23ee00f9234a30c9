/*
 * Stand-in for the app's company backend (no such server can be had here): a small HTTP/1.1 server on loopback
 * answering the app's REST calls under /rest/ from the company state (Company) and the XMPP server's message
 * store (Archive). Its own request parsing, because the app sends query values unencoded (Korean, spaces).
 * Usage: java backend.Backend REPO_ROOT [SEED_JSON]; started by stubs/backend/start.sh.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
	static final String OK = "성공"; // the app's R.string.success
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	final Company c;
	final Archive archive;

	Backend(Company c) {
		this.c = c;
		archive = new Archive(c);
	}

	public static void main(String[] a) throws Exception {
		Path root = Path.of(a[0]).toAbsolutePath();
		Company c = new Company(root, a.length > 1 ? Path.of(a[1]) : root.resolve("stubs/seed.json"), root.resolve("stubs/run/backend/files").toFile());
		Backend b = new Backend(c);
		ServerSocket ss = new ServerSocket(c.port, 50, InetAddress.getByName(c.host));
		System.out.println("backend on " + c.base);
		var pool = Executors.newCachedThreadPool();
		while (true) {
			Socket s = ss.accept();
			pool.execute(() -> b.serve(s));
		}
	}

	static class Req {
		final String method;
		final String[] p; // path segments after /rest/
		final Map<String, String> q = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> fileNames = new HashMap<>();

		Req(String method, String target, String type, byte[] body) {
			this.method = method;
			int qm = target.indexOf('?');
			String path = dec(qm < 0 ? target : target.substring(0, qm), false).replaceFirst("^/rest/?", "");
			p = path.isEmpty() ? new String[0] : path.split("/");
			if (qm >= 0) form(target.substring(qm + 1), true);
			if (type.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.ISO_8859_1), true);
			if (type.startsWith("multipart/form-data")) multipart(type, body);
		}

		String arg(String k) {
			return q.getOrDefault(k, "");
		}

		void form(String raw, boolean plus) {
			for (String kv : raw.split("&")) {
				int e = kv.indexOf('=');
				if (!kv.isEmpty()) q.put(dec(e < 0 ? kv : kv.substring(0, e), plus), e < 0 ? "" : dec(kv.substring(e + 1), plus));
			}
		}

		void multipart(String type, byte[] body) {
			Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (!bm.find()) return;
			byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
			for (int pos = indexOf(body, delim, 0), next; pos >= 0; pos = next) {
				int start = pos + delim.length, head = indexOf(body, "\r\n\r\n".getBytes(), start);
				next = indexOf(body, delim, start);
				if (next < 0 || head < 0 || head > next) break;
				String h = new String(body, start, head - start, StandardCharsets.UTF_8);
				Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(h), f = Pattern.compile("filename=\"([^\"]*)\"").matcher(h);
				if (!n.find()) continue;
				byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
				if (f.find()) {
					files.put(n.group(1), data);
					fileNames.put(n.group(1), f.group(1));
				} else q.put(n.group(1), new String(data, StandardCharsets.UTF_8));
			}
		}
	}

	static int indexOf(byte[] b, byte[] d, int from) {
		outer: for (int i = from; i <= b.length - d.length; i++) {
			for (int j = 0; j < d.length; j++) if (b[i + j] != d[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** Percent-decodes leniently: raw UTF-8 bytes and stray '%' are kept as they are. */
	static String dec(String raw, boolean plus) {
		byte[] b = raw.getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < b.length; i++) {
			int h1 = i + 2 < b.length ? Character.digit(b[i + 1], 16) : -1, h2 = h1 < 0 ? -1 : Character.digit(b[i + 2], 16);
			if (b[i] == '%' && h2 >= 0) {
				o.write(h1 * 16 + h2);
				i += 2;
			} else o.write(plus && b[i] == '+' ? ' ' : b[i]);
		}
		return o.toString(StandardCharsets.UTF_8);
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) >= 0 && ch != '\n') if (ch != '\r') o.write(ch);
		return ch < 0 && o.size() == 0 ? null : o.toString(StandardCharsets.ISO_8859_1);
	}

	void serve(Socket s) {
		try (s; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
			s.setSoTimeout(30000);
			String first = line(in), h;
			if (first == null || first.indexOf(' ') < 0) return;
			Map<String, String> head = new HashMap<>();
			while ((h = line(in)) != null && !h.isEmpty())
				if (h.indexOf(':') > 0) head.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			if ("100-continue".equalsIgnoreCase(head.get("expect"))) out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes());
			byte[] body = in.readNBytes(Integer.parseInt(head.getOrDefault("content-length", "0")));
			int sp = first.indexOf(' '), end = first.lastIndexOf(" HTTP/");
			Req r = new Req(first.substring(0, sp), first.substring(sp + 1, end > sp ? end : first.length()), head.getOrDefault("content-type", ""), body);
			Object[] res; // { status, content type, body bytes, file name or null }
			try {
				synchronized (c) {
					res = route(r);
				}
			} catch (Exception e) {
				e.printStackTrace();
				res = json(err(5000, "서버 오류입니다. " + e));
			}
			System.out.println(Company.now() + " " + r.method + " /rest/" + String.join("/", r.p) + " -> " + res[0]);
			byte[] b = (byte[]) res[2];
			out.write(("HTTP/1.1 " + res[0] + (res[0].equals(200) ? " OK" : " Error") + "\r\nContent-Type: " + res[1] + "\r\nContent-Length: " + b.length
					+ (res[3] == null ? "" : "\r\nContent-Disposition: attachment; filename*=UTF-8''" + java.net.URLEncoder.encode((String) res[3], "UTF-8").replace("+", "%20"))
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(b);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("retCd", 0);
		m.put("retMsg", OK);
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> err(int cd, String msg) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("retCd", cd);
		m.put("retMsg", msg);
		return m;
	}

	static Object[] json(Map<String, Object> m) {
		return new Object[] { 200, "application/json; charset=UTF-8", GSON.toJson(m).getBytes(StandardCharsets.UTF_8), null };
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static Object[] html(int status, String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
		return new Object[] { status, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8), null };
	}

	Object[] route(Req r) throws Exception {
		String[] p = r.p;
		String a = p.length > 0 ? p[0] : "";
		if (p.length == 0) return json(ok());
		if (a.equals("page") && p.length >= 2) return page(p[1], p.length > 2 ? p[2] : "");
		if (r.method.equals("GET") && p.length == 1 && a.equals("cert")) return login(r);
		// everything else needs an issued userKey, of the user named in the path or in userId
		String[] key = c.keys.get(r.arg("userKey"));
		String id = p.length > 1 && a.matches("user|mesg|push") ? p[1] : r.arg("userId");
		if (key == null || !id.isEmpty() && !id.equals(key[0]))
			return a.equals("files") || a.equals("board") ? html(403, "인증 오류", "<p>인증키가 올바르지 않습니다.</p>") : json(err(1002, "인증키가 올바르지 않습니다. 다시 로그인하세요."));
		String who = key[0];
		Map<String, String> me = c.users.get(who);
		if (a.equals("files") && p.length == 2 && r.method.equals("GET")) return file(p[1]);
		StringBuilder shape = new StringBuilder(r.method + " " + a);
		for (int i = 1; i < p.length; i++) shape.append('/').append(i == 1 && a.matches("user|mesg|push") || i == 3 && a.equals("user") || i == 5 ? "*" : p[i]);
		switch (shape.toString()) {
		case "GET cert/delete":
			c.keys.remove(r.arg("userKey"));
			return json(ok());
		case "GET init": {
			if (c.isLost(who, r.arg("deviceId"))) return json(err(2004, "분실 신고된 단말입니다. 저장된 정보를 지웁니다."));
			JsonObject n = null; // the newest notice in force
			String now = Company.now();
			for (JsonElement e : c.seed.getAsJsonArray("notices")) {
				JsonObject o = e.getAsJsonObject();
				if (o.get("strDt").getAsString().compareTo(now) <= 0 && o.get("endDt").getAsString().compareTo(now) >= 0
						&& (n == null || o.get("noticeNo").getAsLong() > n.get("noticeNo").getAsLong())) n = o;
			}
			return json(ok("appVer", c.s("appVer", "1.0"), "appUrl", c.base + "page/app", "updNessYn", c.s("updNessYn", "N"),
					"noticeNo", n == null ? "" : n.get("noticeNo").getAsString(), "noticeUrl", n == null ? "" : c.base + "page/notice/" + n.get("noticeNo").getAsString()));
		}
		case "GET user": {
			List<Object> list = new ArrayList<>();
			String search = r.arg("search");
			for (Map<String, String> u : c.users.values())
				if (c.changed(who, u).compareTo(r.arg("updDt")) > 0 && (search.isEmpty() || (u.get("name") + " " + u.get("deptNm") + " " + u.get("keyword")).contains(search)))
					list.add(c.view(who, u));
			return json(ok("userCnt", list.size(), "userArray", list));
		}
		case "GET dept": {
			List<Object> list = new ArrayList<>();
			for (Map<String, String> d : c.depts)
				if (d.get("updDt").compareTo(r.arg("updDt")) > 0 && d.get("deptNm").contains(r.arg("search"))) list.add(pick(d, Company.DEPT_FIELDS));
			return json(ok("deptCnt", list.size(), "deptArray", list));
		}
		case "GET notice": {
			List<Object> list = new ArrayList<>();
			for (JsonElement e : c.seed.getAsJsonArray("notices")) {
				Map<String, Object> n = pick(Company.strings(e.getAsJsonObject()), "noticeNo", "noticeTitle", "noticeDt", "strDt", "endDt", "noticeType");
				n.put("noticeNo", Long.parseLong((String) n.get("noticeNo")));
				n.put("noticeUrl", c.base + "page/notice/" + n.get("noticeNo"));
				list.add(n);
			}
			list.sort(Comparator.comparing(n -> (Long) ((Map<?, ?>) n).get("noticeNo")));
			return json(ok("noticeCnt", list.size(), "noticeArray", list));
		}
		case "GET faq": {
			List<Object> list = new ArrayList<>();
			for (JsonElement e : c.seed.getAsJsonArray("faqs")) {
				Map<String, Object> f = pick(Company.strings(e.getAsJsonObject()), "faqNo", "question", "faqUrl", "regDt");
				f.put("faqNo", Integer.parseInt((String) f.get("faqNo")));
				f.put("faqUrl", c.base + "page/faq/" + f.get("faqNo"));
				list.add(f);
			}
			return json(ok("faqCnt", list.size(), "faqArray", list));
		}
		case "GET board/list":
		case "GET board/boardDetail":
		case "GET board/download":
			return board(p[1], r);
		case "PUT user/*/password": {
			String old = r.arg("oldPassword"), nw = r.arg("newPassword");
			if (!old.equals(me.get("password")) && !(old.isEmpty() && me.get("lastConnDt").isEmpty()))
				return json(err(1005, "현재 비밀번호가 일치하지 않습니다."));
			if (nw.isEmpty()) return json(err(1006, "새 비밀번호를 입력하세요."));
			String fail = c.setXmppPassword(me, nw);
			if (fail != null) return json(err(5001, fail));
			me.put("password", nw);
			me.put("lastConnDt", Company.now());
			return json(ok());
		}
		case "GET user/*/profile":
			return json(ok("userCnt", 1, "userArray", List.of(c.view(who, me))));
		case "PUT user/*/profile":
			for (String f : new String[] { "mobileNo", "email", "phoneNo", "keyword" }) if (r.q.containsKey(f)) me.put(f, r.arg(f));
			me.put("updDt", Company.now());
			return json(ok());
		case "POST user/*/photo":
		case "POST mesg/*/photo": {
			if (!r.files.containsKey("file")) return json(err(1006, "사진 파일이 없습니다."));
			String[] f = c.store(a.equals("user") ? who : "chat_" + who, r.fileNames.get("file"), r.files.get("file"));
			if (a.equals("user")) {
				me.put("photoUrl", c.url(f[0]));
				me.put("updDt", Company.now());
			}
			return json(ok("fileURL", c.url(f[0]), "thumbnailURL", c.url(f[1])));
		}
		case "POST user/*/bookmark":
		case "DELETE user/*/bookmark/*": {
			String t = p.length > 3 ? p[3] : r.arg("bookmarkUserId");
			if (!c.users.containsKey(t)) return json(err(1003, "없는 사용자입니다."));
			if (r.method.equals("POST")) c.bookmarks.get(who).add(t);
			else c.bookmarks.get(who).remove(t);
			c.touch(who, t);
			return json(ok());
		}
		case "PUT user/*/memo/*":
			if (!c.users.containsKey(p[3])) return json(err(1003, "없는 사용자입니다."));
			c.memos.put(who + "/" + p[3], r.arg("memo"));
			c.touch(who, p[3]);
			return json(ok());
		case "GET user/*/group": {
			List<Object> list = new ArrayList<>();
			for (Long no : c.groups.keySet()) if (who.equals(c.groups.get(no).get("userId"))) list.add(group(no));
			return json(ok("userGrpCnt", list.size(), "userGrpArray", list));
		}
		case "POST user/*/group": {
			if (!r.arg("userGrpNo").matches("\\d{1,18}") || r.arg("userGrpNm").isEmpty()) return json(err(1006, "그룹 번호와 이름이 필요합니다."));
			long no = Long.parseLong(r.arg("userGrpNo"));
			if (c.groups.containsKey(no)) return json(err(2001, "INVALID_DATA: 이미 있는 그룹 번호입니다."));
			int n = 1;
			for (Map<String, String> g : c.groups.values()) if (who.equals(g.get("userId"))) n++;
			c.groups.put(no, new HashMap<>(Map.of("userGrpNm", r.arg("userGrpNm"), "userId", who, "userGrpOrd", "" + n,
					"regDt", r.arg("regDt").isEmpty() ? Company.now() : r.arg("regDt"), "updDt", Company.now())));
			c.members.put(no, new LinkedHashSet<>());
			return json(ok());
		}
		}
		// the rest work on one of the viewer's own groups
		Long no = p.length > 3 && a.equals("user") && p[2].equals("group") && p[3].matches("\\d{1,18}") ? Long.valueOf(p[3]) : null;
		Map<String, String> g = no == null ? null : c.groups.get(no);
		if (g != null && !who.equals(g.get("userId"))) g = null;
		switch (shape.toString()) {
		case "PUT user/*/group/*":
			if (g == null) return json(err(1004, "없는 그룹입니다."));
			if (r.arg("userGrpNm").isEmpty()) return json(err(1006, "그룹 이름이 필요합니다."));
			g.put("userGrpNm", r.arg("userGrpNm"));
			g.put("updDt", Company.now());
			return json(ok());
		case "DELETE user/*/group/*":
			if (g == null) return json(err(1004, "없는 그룹입니다."));
			for (String t : c.members.remove(no)) c.touch(who, t);
			c.groups.remove(no);
			return json(ok());
		case "POST user/*/group/*/member": {
			if (g == null) return json(err(1004, "없는 그룹입니다."));
			List<String> ids = Arrays.asList(r.arg("grpUserId").split(","));
			for (String t : ids) {
				if (!c.users.containsKey(t)) return json(err(1003, "없는 사용자입니다: " + t));
				if (c.members.get(no).contains(t)) return json(err(2001, "INVALID_DATA: 이미 그룹에 있는 사용자입니다: " + t));
			}
			for (String t : ids) c.touch(who, t);
			c.members.get(no).addAll(ids);
			g.put("updDt", Company.now());
			return json(ok());
		}
		case "DELETE user/*/group/*/member/*":
			if (g == null) return json(err(1004, "없는 그룹입니다."));
			if (!c.members.get(no).remove(p[5])) return json(err(1004, "그룹에 없는 사용자입니다."));
			c.touch(who, p[5]);
			g.put("updDt", Company.now());
			return json(ok());
		case "PUT user/*/location": {
			Map<String, String> loc = new HashMap<>(r.q);
			loc.remove("userKey");
			loc.put("regDt", Company.now());
			c.locations.put(who, loc);
			return json(ok());
		}
		case "PUT push/*/receive":
			if (r.arg("pushSeqId").isEmpty()) return json(err(1006, "pushSeqId가 필요합니다."));
			c.pushReceipts.add(who + "/" + r.arg("pushSeqId"));
			return json(ok());
		case "GET push/*/receive": { // the receipts this user reported, as the push sender sees them
			List<String> seq = new ArrayList<>();
			for (String k : c.pushReceipts) if (k.startsWith(who + "/")) seq.add(k.substring(who.length() + 1));
			return json(ok("pushSeqIds", seq));
		}
		case "GET mesg/*/chat":
		case "GET mesg/*/invite": {
			String room = r.arg("roomId");
			if (room.isEmpty()) return json(err(1006, "roomId가 필요합니다."));
			if (p[2].equals("invite")) {
				List<Map<String, Object>> list = archive.members(room);
				return json(ok("roomId", room, "inviteCnt", list.size(), "inviteArray", list));
			}
			List<Map<String, Object>> list = archive.chat(room, r.arg("messageId"), r.arg("updDt"));
			return json(ok("chatType", "groupchat", "chatCnt", list.size(), "chatArray", list));
		}
		}
		return json(err(404, "알 수 없는 요청입니다: " + shape));
	}

	/** Login: checks the API password, issues a userKey for this device, tells where the XMPP server is. */
	Object[] login(Req r) {
		Map<String, String> u = c.users.get(r.arg("userId"));
		if (u == null || !u.get("password").equals(r.arg("password"))) return json(err(1001, "아이디 또는 비밀번호가 일치하지 않습니다."));
		String last = u.get("lastConnDt");
		if (!last.isEmpty()) u.put("lastConnDt", Company.now());
		return json(ok("empSts", u.getOrDefault("empSts", ""), "userKey", c.issue(u.get("userId"), r.arg("deviceId")), "lastConnDt", last,
				"messengerDomain", c.xmppDomain, "messengerPort", c.xmppPort, "groupChatService", c.groupChatService));
	}

	static Map<String, Object> pick(Map<String, String> m, String... fields) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (String f : fields) r.put(f, m.getOrDefault(f, ""));
		return r;
	}

	Map<String, Object> group(long no) {
		Map<String, Object> r = pick(c.groups.get(no), "userGrpNo", "userGrpNm", "userId", "userGrpOrd", "updDt", "regDt");
		r.put("userGrpNo", no);
		return r;
	}

	Object[] file(String name) throws IOException {
		File f = new File(c.files, name);
		if (!f.isFile()) return new Object[] { 404, "text/plain; charset=UTF-8", "no such file".getBytes(), null };
		String n = name.toLowerCase(), type = n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif"
				: n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
		return new Object[] { 200, type, Files.readAllBytes(f.toPath()), null };
	}

	/** Notice, FAQ answer and app pages: public HTML the app shows in web views. */
	Object[] page(String kind, String no) {
		if (kind.equals("app")) return html(200, "최신 버전 " + c.s("appVer", "1.0"), "<p>사내 배포 페이지에서 설치하세요.</p>");
		String list = kind.equals("notice") ? "notices" : kind.equals("faq") ? "faqs" : null;
		for (JsonElement e : list == null ? List.<JsonElement>of() : c.seed.getAsJsonArray(list)) {
			JsonObject o = e.getAsJsonObject();
			if (o.get(kind + "No").getAsString().equals(no))
				return html(200, o.get(kind.equals("notice") ? "noticeTitle" : "question").getAsString(), o.get(kind.equals("notice") ? "content" : "answer").getAsString());
		}
		return html(404, "페이지 없음", "<p>없는 페이지입니다.</p>");
	}

	/** The reference board: list, detail pages (URLs with boardDetail) and file downloads. */
	Object[] board(String what, Req r) {
		String auth = "userId=" + r.arg("userId") + "&userKey=" + r.arg("userKey");
		StringBuilder b = new StringBuilder("<ul>");
		for (JsonElement e : c.seed.getAsJsonArray("board")) {
			JsonObject o = e.getAsJsonObject();
			String no = o.get("boardNo").getAsString(), title = o.get("title").getAsString();
			if (what.equals("list")) b.append("<li><a href=\"boardDetail?boardNo=").append(no).append('&').append(auth).append("\">")
					.append(esc(title)).append("</a> ").append(o.get("regDt").getAsString(), 0, 8).append("</li>");
			else if (no.equals(r.arg("boardNo"))) {
				StringBuilder d = new StringBuilder(o.get("content").getAsString()).append("<ul>");
				for (JsonElement fe : o.getAsJsonArray("files")) {
					JsonObject f = fe.getAsJsonObject();
					if (what.equals("download") && f.get("fileNo").getAsString().equals(r.arg("fileNo")))
						return new Object[] { 200, "application/octet-stream", f.get("content").getAsString().getBytes(StandardCharsets.UTF_8), f.get("name").getAsString() };
					d.append("<li><a href=\"download?boardNo=").append(no).append("&fileNo=").append(f.get("fileNo").getAsString())
							.append('&').append(auth).append("\">").append(esc(f.get("name").getAsString())).append("</a></li>");
				}
				if (what.equals("boardDetail")) return html(200, title, d + "</ul><p><a href=\"list?" + auth + "\">목록</a></p>");
			}
		}
		return what.equals("list") ? html(200, "자료실", b + "</ul>") : html(404, "자료 없음", "<p>없는 자료입니다.</p>");
	}
}
