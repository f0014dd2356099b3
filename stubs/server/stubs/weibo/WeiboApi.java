// Stands in for the weibo client's server: the data it keeps in memory, how records are written in the XML the
// client's SAX handlers (com.bravatro.weibo.parser) read, routing, and the seed data. Not part of the program.
package stubs.weibo;

import com.bravatro.weibo.service.ConstService;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

public class WeiboApi {
	static final String RV = ConstService.ELE_RET_VALUE, RD = ConstService.ELE_RET_DES;
	static final int FRIEND_MAX = 50;
	static final long HOUR = 3600000L, DAY = 24 * HOUR;
	static class Fail extends RuntimeException {
		final String code;
		final X extra = new X();
		Fail(String code, String des) { super(des); this.code = code; }
	}
	static class User {
		long id;
		String name, pw, email, phone, img, imei, content = "", birthday = "", province, city, crop = "", school = "", tag = "", frameId,
				pendingPhone, code, resetCode, rewardNotice, rewardDoc, square;
		int sex, cfid, vbean = 100, cat, rewardAudit, friendMax = FRIEND_MAX;
		boolean guest;
		final Map<String, String> priv = new HashMap<>();
		final Set<Long> follows = new LinkedHashSet<>(), blacks = new LinkedHashSet<>(), friends = new LinkedHashSet<>(), likes = new LinkedHashSet<>(),
				favs = new LinkedHashSet<>(), signs = new HashSet<>();
		final Map<Integer, String> binds = new TreeMap<>();
		final Map<Integer, Long> read = new HashMap<>();
		final Map<String, Integer> cards = new HashMap<>();
		final Set<String> phones = new HashSet<>(), items = new HashSet<>(), chosen = new LinkedHashSet<>(), rewarded = new HashSet<>();
		final List<String> frames = new ArrayList<>(), bill = new ArrayList<>();
	}
	static class Blog {
		long id, uid, src, at, linkId;
		String des, url, splash, lbs, outUrl, client, toUsers, cat;
		int vis, len, plays;
		boolean recom, elite;
		final Set<Long> likers = new LinkedHashSet<>();
	}
	/** A comment (to = blog, ref = replied comment), a letter (to = user), a chat line or library event (to = library), a notice or a friend request (ref = request). */
	static class Msg {
		long id, from, to, at, ref;
		int type;
		String text, post, param;
		boolean once, played;
	}
	static class LibVideo {
		long blog, at;
		int state, gene; // state 0 pending, 1 passed, 2 not accepted; gene 2 elite, 4 top
		String note;
	}
	static class Lib {
		long id, uid;
		String name, tag, des, accept, capture, rule, logoId, game;
		int splashDef = -1;
		boolean stopped, deleted = true;
		final Set<Long> fans = new LinkedHashSet<>(), admins = new LinkedHashSet<>();
		final Map<Long, LibVideo> videos = new LinkedHashMap<>();
		final List<Msg> chat = new ArrayList<>(), events = new ArrayList<>();
	}
	static class Post {
		String id, md5, cover;
		long uid, size, blog;
		int len;
		boolean done;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}
	static class Link {
		long id, uid;
		String text, android, web, ios, iosBreak;
	}
	/** Tiny XML writer: o/c open and close, e writes an element (skipped when the value is null). */
	static class X {
		final StringBuilder b = new StringBuilder();
		X o(String t) { b.append('<').append(t).append('>'); return this; }
		X c(String t) { b.append("</").append(t).append('>'); return this; }
		X e(String t, Object v) {
			if (v != null) o(t).b.append(String.valueOf(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			return v == null ? this : c(t);
		}
		X m(String t, Map<String, String> m) { o(t); m.forEach(this::e); return c(t); }
	}
	/** The URL key: fixed, as the client keeps the one handed out for a day (its ServerConst cache) and for its whole run. */
	final String salt = "3f9a6c2e7d1b8054";
	String base;
	final SecureRandom rnd = new SecureRandom();
	long seq = 10000;
	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<String, Long> tokens = new HashMap<>();
	final Map<Long, Blog> blogs = new LinkedHashMap<>();
	final Map<Long, Msg> comments = new LinkedHashMap<>();
	final Map<Long, Lib> libs = new LinkedHashMap<>();
	final Map<String, Post> posts = new HashMap<>();
	final Map<String, byte[]> images = new HashMap<>();
	final Map<Long, Link> links = new LinkedHashMap<>();
	final Map<String, List<long[]>> tops = new HashMap<>();
	final List<Msg> letters = new ArrayList<>(), notices = new ArrayList<>(), reqs = new ArrayList<>(), acts = new ArrayList<>();
	final List<Map<String, String>> cats = new ArrayList<>(), topics = new ArrayList<>(), ads = new ArrayList<>(), tasks = new ArrayList<>(),
			badges = new ArrayList<>(), effects = new ArrayList<>(), activities = new ArrayList<>(), pushes = new ArrayList<>(), events = new ArrayList<>();
	final Map<String, String> version = new LinkedHashMap<>();
	final List<String> searches = new ArrayList<>(), outbox = new ArrayList<>(), logs = new ArrayList<>();
	static final Map<Integer, String> PLATFORMS = new LinkedHashMap<>();
	static {
		String[] p = { "22", "新浪微博", "23", "人人网", "25", "QQ空间", "29", "腾讯微博", "30", "豆瓣", "40", "微信" };
		for (int i = 0; i < p.length; i += 2) PLATFORMS.put(Integer.parseInt(p[i]), p[i + 1]);
	}
	static Map<String, String> rec(Object... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1] == null ? null : String.valueOf(kv[i + 1]));
		return m;
	}
	static String ok(X x) { return "<ret><" + RV + ">ok</" + RV + ">" + x.b + "</ret>"; }
	static String fail(Fail f) { return "<ret>" + new X().e(RV, f.code).e(RD, f.getMessage()).b + f.extra.b + "</ret>"; }

	// ------------------------------------------------------------ lookups and rules
	long now() { return System.currentTimeMillis(); }
	Msg msg(List<Msg> to, long from, long target, int type, String text, long ref, String param) {
		Msg m = new Msg();
		m.id = ++seq; m.from = from; m.to = target; m.type = type; m.text = text; m.ref = ref; m.param = param; m.at = now();
		to.add(m);
		return m;
	}
	User me(WeiboServer.Req r) {
		if (r.me == null) throw new Fail("40024", "登录已失效,请重新登录");
		return r.me;
	}
	User user(long id) {
		User u = users.get(id);
		if (u == null) throw new Fail("40021", "用户不存在");
		return u;
	}
	User byName(String n) {
		return n == null ? null
				: users.values().stream().filter(u -> n.equals(u.name) || n.equalsIgnoreCase(u.email) || n.equals(u.phone)).findFirst().orElse(null);
	}
	Blog blog(long id, User v) {
		Blog b = blogs.get(id);
		if (b == null || b.vis == 4) throw new Fail("40201", "视频已删除");
		if (!sees(b, v)) {
			Fail f = new Fail("40200", "视频仅好友可见");
			f.extra.e("nick_name", users.get(b.uid).name).e("user_id", b.uid);
			throw f;
		}
		return b;
	}
	boolean sees(Blog b, User v) {
		User o = users.get(b.uid);
		if (b.vis == 4 || v != o && b.vis != 0 && v == null) return false;
		return v == o || b.vis == 0 || b.vis == 1 && o.friends.contains(v.id)
				|| b.vis == 3 && b.toUsers != null && Arrays.asList(b.toUsers.split(",")).contains(String.valueOf(v.id));
	}
	Lib lib(long id) {
		Lib l = libs.get(id);
		if (l == null || l.deleted) throw new Fail(ConstService.ERR_CODE_LIB_DELED, "视频盒子已删除");
		return l;
	}
	Lib manage(WeiboServer.Req r) {
		Lib l = lib(r.l("library_id"));
		if (l.uid != me(r).id && !l.admins.contains(r.me.id)) throw new Fail("40402", "没有管理权限");
		return l;
	}
	int rel(User v, User u) {
		if (v == null || v == u) return 0;
		boolean b1 = v.blacks.contains(u.id), b2 = u.blacks.contains(v.id), f1 = v.follows.contains(u.id), f2 = u.follows.contains(v.id);
		return b1 && b2 ? 7 : b1 ? 6 : b2 ? 5 : v.friends.contains(u.id) ? 4 : f1 && f2 ? 3 : f1 ? 1 : f2 ? 2 : 0;
	}
	/** Whether v falls in the owner's privacy scope for key ("all","follow","fans","friend","none"). */
	boolean inScope(User o, String key, User v) {
		if (v == o) return true;
		if (v == null || o.blacks.contains(v.id)) return false;
		switch (o.priv.getOrDefault(key, "all")) {
		case "follow": return o.follows.contains(v.id);
		case "fans": return v.follows.contains(o.id);
		case "friend": return o.friends.contains(v.id);
		default: return !"none".equals(o.priv.get(key));
		}
	}
	List<User> fans(User u) { return users.values().stream().filter(x -> x.follows.contains(u.id)).collect(Collectors.toList()); }
	List<Blog> blogsOf(User u, User v) { return sorted(b -> b.uid == u.id && sees(b, v)); }
	/** Blogs matching f, newest first. */
	List<Blog> sorted(Predicate<Blog> f) { return rev(blogs.values(), f); }
	static <T> List<T> rev(Collection<T> c, Predicate<T> f) {
		List<T> l = c.stream().filter(f).collect(Collectors.toList());
		Collections.reverse(l);
		return l;
	}
	long comments(Blog b) { return comments.values().stream().filter(c -> c.to == b.id).count(); }
	String img(String id) { return id == null ? null : base + "down/pic/" + id + ".jpg"; }
	String saveImg(byte[] data) { images.put("i" + (++seq), data); return "i" + seq; }
	String code() { return String.valueOf(100000 + rnd.nextInt(900000)); }
	long read(User u, int type) { return u.read.getOrDefault(type, 0L); }
	void bean(User u, int n, String why) {
		u.vbean += n; u.bill.add(new Date(now()) + " " + why + " " + (n > 0 ? "+" : "") + n);
	}
	static <T> List<T> page(List<T> l, WeiboServer.Req r) {
		int count = r.i("count") > 0 ? r.i("count") : 20, from = r.i("page") > 1 ? (r.i("page") - 1) * count : 0;
		return from >= l.size() ? Collections.emptyList() : l.subList(from, Math.min(l.size(), from + count));
	}
	List<Blog> maxId(List<Blog> l, WeiboServer.Req r) { return r.l("max_id") > 0 ? l.stream().filter(b -> b.id < r.l("max_id")).collect(Collectors.toList()) : l; }
	static String level(User u) { return String.valueOf(1 + u.bill.size() / 10 + u.signs.size() / 5); }

	// ------------------------------------------------------------ records as the client's handlers read them
	X user(X x, User u, User v) {
		List<Blog> bl = blogsOf(u, null);
		return x.o("user").e("user_id", u.id).e("screen_name", u.name).e("user_image", img(u.img)).e("user_des", u.content).e("sex", u.sex)
				.e("relation", rel(v, u)).e("level", level(u)).e("video_count", blogsOf(u, v).size()).e("friend_count", u.friends.size())
				.e("fellow_count", u.follows.size()).e("fans_count", fans(u).size()).e("play_all", bl.stream().mapToInt(b -> b.plays).sum())
				.e("prise_all", bl.stream().mapToInt(b -> b.likers.size()).sum());
	}
	String users(Collection<User> l, User v, WeiboServer.Req r) {
		X x = new X();
		for (User u : page(new ArrayList<>(l), r)) user(x, u, v).c("user");
		return ok(x);
	}
	X video(X x, Blog b, User v, String tag, LibVideo lv, String attach) {
		User u = users.get(b.uid);
		Link k = links.get(b.linkId);
		x.o(tag).e("user_id", u.id).e("screen_name", u.name).e("user_image", img(u.img)).e("level", level(u)).e("videoblog_id", b.id)
				.e("videoblog_url", b.url).e("content", b.des).e("note", lv == null ? null : lv.note).e("visibility", b.vis).e("audit", 2)
				.e("client_des", b.client).e("created_at", b.at).e("videoblog_len", b.len).e("splash", b.splash).e("comment", comments(b))
				.e("playback", b.plays).e("praise", b.likers.size()).e("lbs_text", b.lbs).e("link_txt", k == null ? null : k.text)
				.e("link_href", k == null ? null : k.web).e("gene", (b.recom || b.elite ? 1 : 0) | (lv == null ? 0 : lv.gene) | (v != null && b.likers.contains(v.id) ? 32 : 0))
				.e("share", b.vis == 0 ? 1 : 0).e("comment_text", attach);
		Blog s = blogs.get(b.src);
		if (s != null) video(x, s, v, "video_source", null, null);
		return x.c(tag);
	}
	String videos(List<Blog> l, User v, WeiboServer.Req r) {
		X x = new X();
		for (Blog b : page(maxId(l, r), r)) video(x, b, v, "video", null, null);
		return ok(x);
	}
	X lib(X x, Lib l, User v, long blog) {
		User o = users.get(l.uid);
		List<LibVideo> ok = l.videos.values().stream().filter(lv -> lv.state == 1).collect(Collectors.toList());
		return x.o("library").e("user_id", l.uid).e("library_id", l.id).e("screen_name", o.name).e("user_image", img(o.img))
				.e("admin", l.admins.stream().map(String::valueOf).collect(Collectors.joining(","))).e("library_name", l.name).e("library_des", l.des)
				.e("library_splash", img(l.logoId)).e("library_splash_id", l.logoId).e("enable", l.stopped ? 0 : 1)
				.e("commit", blog > 0 ? String.valueOf(l.videos.containsKey(blog)) : null).e("library_tag", l.tag).e("library_accept", l.accept)
				.e("library_capture", l.capture).e("library_capture_rule", l.rule).e("game_apk", l.game).e("library_splash_default", l.splashDef)
				.e("fans_count", l.fans.size()).e("library_count", ok.size()).e("hot_count", ok.stream().mapToInt(lv -> blogs.get(lv.blog).plays).sum())
				.e("elite_count", ok.stream().filter(lv -> (lv.gene & 2) != 0).count())
				.e("relation", v == null ? 0 : v.id == l.uid || l.admins.contains(v.id) ? 2 : l.fans.contains(v.id) ? 1 : 0).c("library");
	}
	X comment(X x, Msg c, String time) {
		User u = users.get(c.from);
		Blog b = blogs.get(c.to);
		return x.o("comment").e("blog_id", c.to).e("user_id", u.id).e("screen_name", u.name).e("user_image", img(u.img)).e(time, c.at)
				.e("comment_id", c.id).e("text", c.text).e("type", c.ref > 0 ? 1 : 0).e("source_text", b.des).c("comment");
	}
	X chat(X x, Msg m, int type) {
		User u = users.get(m.from);
		return x.o("message").e("user_id", u.id).e("user_image", img(u.img)).e("screen_name", u.name).e("message_type", type).e("message_id", m.id)
				.e("create_at", m.at).e("text", m.text).c("message");
	}
	String cats(int type) {
		X x = new X();
		for (Map<String, String> c : cats)
			if (c.get("type").equals(String.valueOf(type))) x.o("category").e("id", c.get("id")).e("name", c.get("name")).e("icon", c.get("icon")).c("category");
		return ok(x);
	}

	// ------------------------------------------------------------ files: uploaded videos and pictures
	synchronized byte[] file(String path, boolean whole) {
		int i = path.lastIndexOf('/'), j = path.lastIndexOf('.');
		if (j < i || !path.contains("/down/video/") && !path.contains("/down/pic/") && !path.contains("/down/apk/") && !path.startsWith("/video/"))
			return null;
		String id = path.substring(i + 1, j);
		if (path.startsWith("/video/")) return images.get("music/" + id); // the media host's background music (CameraEffectAct)
		if (!path.contains("/down/video/")) return images.get(id);
		Post po = posts.get(id);
		if (po == null || !po.done)
			return null;
		if (blogs.containsKey(po.blog) && whole) blogs.get(po.blog).plays++;
		return po.data.toByteArray();
	}

	// ------------------------------------------------------------ routing
	synchronized String call(WeiboServer.Req r) {
		Long uid = tokens.get(r.p.get("user_tocken"));
		r.me = uid == null ? null : users.get(uid);
		String a = r.action.endsWith(".do") ? r.action.substring(0, r.action.length() - 3) : r.action;
		a = a.substring(a.indexOf('!') + 1);
		if (r.path.contains("/zanSdk/")) return award(r);
		if (!r.path.contains("/EApp/") && !r.path.contains("/servlet/") && !r.action.endsWith(".do")) return mall(r);
		String out = AccountApi.route(this, a, r);
		if (out == null) out = SocialApi.route(this, a, r);
		if (out == null) out = ContentApi.route(this, a, r);
		if (out == null) throw new Fail("40400", "接口不存在: " + r.action);
		return out;
	}
	/** Seed calls go through the same endpoints as the client's requests. */
	String call(String action, String token, Object... kv) {
		WeiboServer.Req r = new WeiboServer.Req();
		r.action = action; r.path = (action.endsWith(".do") ? "/EApp/" : "/down/servlet/") + action; r.host = base.substring(7, base.length() - 1);
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i].equals("$body"))
				r.bytes = (byte[]) kv[i + 1];
			else
				r.p.put((String) kv[i], String.valueOf(kv[i + 1]));
		r.body = new String(r.bytes, StandardCharsets.UTF_8);
		if (token != null) r.p.put("user_tocken", token);
		try {
			return call(r);
		} catch (Fail f) {
			throw new IllegalStateException(action + ": " + f.code + " " + f.getMessage());
		}
	}

	// ------------------------------------------------------------ the mall's pages and the reward prepare
	String mall(WeiboServer.Req r) {
		User u = me(r);
		String p = r.path.replaceAll("/+$", ""), body;
		if (p.endsWith("/sign")) {
			if (u.signs.add(now() / DAY)) bean(u, 5, "每日签到");
			body = "<h1>签到</h1><p>已签到 " + u.signs.size() + " 天</p>";
		} else if (p.endsWith("/vdou/log"))
			body = "<h1>V豆流水</h1><ul><li>" + String.join("</li><li>", u.bill) + "</li></ul>";
		else if (p.endsWith("/fund") || p.endsWith("/fund/profitDetail"))
			body = "<h1>基金</h1><p>V豆余额 " + u.vbean + "</p><p>收支记录 " + u.bill.size() + " 条</p>";
		else if (p.endsWith("/static/expAsk"))
			body = "<h1>等级说明</h1><p>当前等级 " + level(u) + "：每10笔V豆收支或每签到5天升一级</p>";
		else if (p.endsWith("/static/mediaAsk"))
			body = "<h1>如何获得徽章</h1><ul><li>" + badges.stream().map(b -> b.get("name") + "：" + b.get("desc")).collect(Collectors.joining("</li><li>")) + "</li></ul>";
		else
			body = "<h1>商城</h1><p>V豆 " + u.vbean + "</p><ul><li>"
					+ effects.stream().map(e -> e.get("effect_text") + " " + e.get("vbean") + "V豆").collect(Collectors.joining("</li><li>")) + "</li></ul>";
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
	}
	String award(WeiboServer.Req r) {
		String sgn = r.s("shangUid") + "&" + r.s("shangOid") + "&" + r.s("token") + "&" + r.s("bid") + "&" + r.s("v");
		if (!WeiboServer.md5(sgn.getBytes(StandardCharsets.UTF_8)).equals(r.s("sgn")) || !tokens.containsKey(r.s("token"))) throw new Fail("40010", "签名错误");
		blog(r.l("bid"), users.get(tokens.get(r.s("token"))));
		String pay = "appid=wx-stand-in&noncestr=" + code() + "&package=Sign=WXPay&partnerid=mall&prepayid=o" + (++seq) + "&timestamp=" + now() / 1000;
		Map<String, String> m = new LinkedHashMap<>();
		for (String kv : pay.split("&")) m.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		m.put("sign", WeiboServer.md5((pay + "&key=" + salt).getBytes(StandardCharsets.UTF_8)).toUpperCase()); // the pay request is signed as WeChat pay wants
		return "{" + m.entrySet().stream().map(e -> "\"" + e.getKey() + "\":\"" + e.getValue() + "\"").collect(Collectors.joining(",")) + ",\"total_fee\":" + r.i("v") + ",\"paid\":0}";
	}

	// ------------------------------------------------------------ seed data
	synchronized void seed(String base) {
		this.base = base;
		String[] cat = { "0", "1", "搞笑", "0", "2", "游戏", "0", "3", "萌宠", "0", "4", "生活", "1", "1", "达人", "1", "2", "新人", "2", "1", "播放排行", "2", "2", "喜欢排行" };
		for (int i = 0; i < cat.length; i += 3) cats.add(rec("type", cat[i], "id", cat[i + 1], "name", cat[i + 2], "icon", null));
		byte[] jpg = picture();
		images.put("ad1", jpg);
		for (String m : new String[] { "fuwa", "fengxin", "gongti", "jiale", "haixing", "yuanshan" })
			images.put("music/" + m, ("seed music " + m + " ").repeat(256).getBytes(StandardCharsets.UTF_8));
		AccountApi.BANNERS.forEach(b -> images.put(b, jpg));
		images.put("weibo_5.1.0", "weibo client upgrade package 5.1.0".getBytes(StandardCharsets.UTF_8));
		version.putAll(rec("update_ver", "5.1.0", "update_url", base + "down/apk/weibo_5.1.0.apk", "update_des", "新版本：视频盒子支持群聊"));
		ads.add(rec("ad_id", 1, "delaylen", 5, "pos", "1,2,3", "url", img("ad1"), "adurl", "http://www.videoapp.example/act"));
		activities.add(rec("id", 1, "title", "晒萌宠赢V豆", "des", "发布带#萌宠#话题的视频", "url", "http://www.videoapp.example/act", "topic", "萌宠", "topic_id", null, "logo", img("ad1")));
		String[] task = { "1", "publish", "发布第一个视频", "10", "2", "follow", "关注一位用户", "5", "3", "comment", "评论一个视频", "5", "4", "phone", "绑定手机", "10", "5", "sign",
				"每日签到", "5" };
		for (int i = 0; i < task.length; i += 4) tasks.add(rec("task_id", task[i], "type", task[i + 1], "title", task[i + 2], "vbean", task[i + 3], "exp", task[i + 3]));
		badges.add(rec("badge_id", "publish", "name", "视频新星", "desc", "发布第一个视频", "link", base + "static/mediaAsk", "small_icon", img("ad1"), "large_icon", img("ad1")));
		badges.add(rec("badge_id", "follow", "name", "社交达人", "desc", "关注一位用户", "link", base + "static/mediaAsk", "small_icon", img("ad1"), "large_icon", img("ad1")));
		String[][] fx = { { "1", "经典相框", "0", "#ffffff" }, { "2", "金色相框", "20", "#ffd700" } };
		for (String[] f : fx) {
			String style = "<style><screem_name><color>" + f[3] + "</color><font>sans</font><pos>10,10</pos><size>14</size><length>12</length><align>left</align>"
					+ "<shadow>1</shadow></screem_name><time><color>" + f[3] + "</color><pos>10,30</pos><size>12</size></time><lbs><color>" + f[3]
					+ "</color><pos>10,50</pos><size>12</size></lbs></style>";
			images.put("style" + f[0], style.getBytes(StandardCharsets.UTF_8));
			effects.add(rec("effect_id", f[0], "effect_text", f[1], "item_id", "effect:" + f[0], "vbean", f[2], "style", base + "down/pic/style" + f[0] + ".xml", "icon",
					img("ad1"), "time", now()));
		}
		String[][] us = { { "小明", "xiaoming@videoapp.example", "13800000001", "1" }, { "小红", "xiaohong@videoapp.example", "13800000002", "2" },
				{ "阿强", "aqiang@videoapp.example", "13800000003", "1" } };
		String[] tok = new String[us.length];
		for (int i = 0; i < us.length; i++) {
			call("oRegistAction!registUser2.do", null, "screen_name", us[i][0], "password", "123456", "sex", us[i][3], "email", us[i][1], "phone", us[i][2]);
			tok[i] = tag(call("userLogin.do", null, "email", us[i][1], "password", "123456"), ConstService.ELE_USER_TOKEN);
			byName(us[i][0]).cat = i < 2 ? 1 : 2;
		}
		String[][] bl = { { "0", "今天的#萌宠#太可爱了 @小红" }, { "1", "#搞笑#日常，周末快乐" }, { "2", "第一次打游戏通关 #游戏#" }, { "0", "#生活#随手拍的街景" } };
		long[] ids = new long[bl.length];
		for (int i = 0; i < bl.length; i++) {
			String t = tok[Integer.parseInt(bl[i][0])];
			byte[] video = ("seed video " + i + " ").repeat(64).getBytes(StandardCharsets.UTF_8);
			String post = tag(call("VideoSetupService", t, "$body", ("<payloads><md5>" + WeiboServer.md5(video) + "</md5><size>" + video.length
					+ "</size><length>" + (8 + i) * 1000 + "</length></payloads>").getBytes(StandardCharsets.UTF_8)), "post_id");
			call("VideoPostService", null, "post_id", post, "startindex", 0, "$body", video);
			call("VideoFinishService", t, "post_id", post);
			call("CoverUploadM", t, "post_id", post, "$body", jpg);
			ids[i] = Long.parseLong(tag(call("oVideoAction!videoPublish.do", t, "visibility", 0, "des", bl[i][1], "post_id", post, "clientType", "seed"), "blog_id"));
		}
		call("followingAdd.do", tok[0], "user_id", byName("小红").id);
		call("followingAdd.do", tok[1], "user_id", byName("小明").id);
		call("followingAdd.do", tok[2], "user_id", byName("小明").id);
		call("commentVideo.do", tok[1], "videoblog_id", ids[0], "text", "好萌啊！");
		call("addPraise.do", tok[2], "videoblog_id", ids[0]);
		String lib = tag(call("oVideoboxAction!createLibraryId.do", tok[0]), "library_id");
		call("oVideoboxAction!createLibrary.do", tok[0], "library_id", lib, "library_name", "萌宠集合", "library_tag", "mengchong", "library_des", "收集各种萌宠视频",
				"library_accept", "auto", "library_capture", "man");
		call("oVideoboxAction!commitLibraryVideo.do", tok[0], "library_id", lib, "blog_id_str", ids[0]);
		pushes.add(rec("id", 1, "type", "vlook_ad", "desc", "晒萌宠赢V豆", "param",
				topics.stream().filter(t -> t.get("name").equals("萌宠")).findFirst().get().get("topic_id") + ";萌宠;http://www.videoapp.example/act"));
		for (String t : tok) call("userLogout.do", t);
	}
	/** A real 64x64 JPEG: the client's image loader drops downloads under 500 bytes. */
	static byte[] picture() {
		java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++) im.setRGB(x, y, x * 4 << 16 | y * 4 << 8 | 160);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try { javax.imageio.ImageIO.write(im, "jpg", o); } catch (java.io.IOException e) { throw new IllegalStateException(e); }
		return o.toByteArray();
	}
	static String tag(String xml, String tag) {
		int a = xml.indexOf("<" + tag + ">"), b = xml.indexOf("</" + tag + ">");
		return a < 0 || b < a ? null : xml.substring(a + tag.length() + 2, b);
	}
	/** PublishUploader's CRC32 check: 6 samples of crcs bytes every crci bytes, or one CRC over the whole part. */
	static boolean crcOk(byte[] d, WeiboServer.Req r) {
		if (r.s("crcv") == null) return true;
		int n = r.i("crcs"), step = r.i("crci");
		CRC32 c = new CRC32();
		if (n == d.length && step == d.length) {
			c.update(d, 0, d.length);
			return Long.toHexString(c.getValue()).equalsIgnoreCase(r.s("crcv"));
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6 && i * step + n <= d.length; i++) {
			c.reset();
			c.update(d, i * step, n);
			sb.append(String.format("%08X", c.getValue()));
		}
		return sb.toString().equalsIgnoreCase(r.s("crcv"));
	}
	String salted() { return Base64.getEncoder().encodeToString(WeiboServer.vdata(javax.crypto.Cipher.ENCRYPT_MODE, salt.getBytes(StandardCharsets.UTF_8))); }
}
