// Stands in for the program's server: the data it keeps in memory and every endpoint the app's services
// (com.quatanix.rmi) call, answered in the shapes com.quatanix.model / com.widget.User are read from.
// Not part of the program.
package stubs.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Api {
	static final String DOWN = "http://service.app.example:8080/down/servlet/";
	static final int NOT_FOUND = 100404, LOGIN = 990090, BAD = 100001, TAKEN = 100002, NICK = 100003, PASSWORD = 100004,
			SMS = 100005, CAPTCHA = 100006, DENIED = 100403, NO_WORK = 101404, ALREADY = 120003, LIKED = 101202,
			NOT_LIKED = 101402, NOT_FAV = 40803;
	static final String NO_API = "接口不存在";

	static class Err extends RuntimeException {
		final int code;

		Err(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static final class Raw {
		final String text;

		Raw(String text) {
			this.text = text;
		}
	}

	static final class Paged {
		final JSONArray list;
		final String next;

		Paged(JSONArray list, String next) {
			this.list = list;
			this.next = next;
		}
	}

	/** One request: its path and the merged query / form / multipart parameters. */
	static class Req {
		final String path;
		final Map<String, String> p = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		byte[] data;
		User me;

		Req(String path, String query) {
			this.path = path;
			form(query);
		}

		void form(String q) {
			if (q != null)
				for (String kv : q.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0)
						p.putIfAbsent(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
				}
		}

		void body(String type, byte[] b) {
			if (b.length == 0)
				return;
			if (type != null && type.startsWith("multipart/form-data")) {
				multipart(b, type.substring(type.indexOf("boundary=") + 9).trim());
			} else if (type != null && type.startsWith("application/octet-stream")) {
				data = b;
			} else
				form(new String(b, StandardCharsets.UTF_8));
		}

		void multipart(byte[] b, String boundary) {
			byte[] d = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			Pattern name = Pattern.compile("(?<![a-zA-Z])name=\"([^\"]*)\"");
			int i = indexOf(b, d, 0);
			while (i >= 0 && i + d.length + 2 <= b.length && b[i + d.length] != '-') {
				int s = i + d.length + 2, h = indexOf(b, "\r\n\r\n".getBytes(), s);
				if (h < 0)
					break;
				String head = new String(b, s, h - s, StandardCharsets.UTF_8);
				int n = indexOf(b, d, h + 4);
				byte[] v = Arrays.copyOfRange(b, h + 4, Math.max(h + 4, (n < 0 ? b.length : n) - 2));
				Matcher m = name.matcher(head);
				if (m.find()) {
					if (head.contains("filename="))
						files.put(m.group(1), v);
					else
						p.putIfAbsent(m.group(1), new String(v, StandardCharsets.UTF_8));
				}
				i = n;
			}
		}

		String s(String k) {
			String v = p.get(k);
			return v == null || v.trim().isEmpty() || v.equals("null") ? null : v;
		}

		long l(String k) {
			try {
				return Long.parseLong(p.get(k).trim());
			} catch (Exception e) {
				return 0;
			}
		}

		String need(String k, String msg) {
			String v = s(k);
			if (v == null)
				throw new Err(BAD, msg);
			return v;
		}
	}

	static class User {
		long id, readLiked, readCommented, readNotice;
		String account, password, nick, detail = "", avatar, bg;
		int mobile, plays;
		final Map<Long, Long> follows = new LinkedHashMap<>();
		final Set<Long> bans = new LinkedHashSet<>(), favs = new LinkedHashSet<>();
		final Map<String, Bind> binds = new LinkedHashMap<>();
	}

	static class Bind {
		long id;
		String open, uid, token, nick;
	}

	static class Work {
		long id, uid, templateId, time;
		String title, detail, tags, thumb, video;
		int mode = 1, plays, shares, duration;
		final List<Long> fodders = new ArrayList<>();
	}

	static class Like {
		long id, uid, work, time;
	}

	static class Cmt {
		long id, uid, work, replyTo, time;
		String content;
	}

	static class Notice {
		long id, to, time;
		int type;
		String title, body;
		List<String> actions;
	}

	static class Film {
		long id;
		String title, area, genres, year, director, detail, img;
		int duration;
	}

	static class Fod {
		long id, film;
		int begin, end, duration, zsBegin, zsEnd;
		String text, video, img;
	}

	static class Topic {
		long id;
		String name, detail, words, thumb;
		boolean activity;
	}

	static class Tpl {
		long id;
		String title, detail, tags, video, img, url;
	}

	long seq;
	final Map<Long, User> users = new LinkedHashMap<>();
	final Map<Long, Work> works = new LinkedHashMap<>();
	final List<Like> likes = new ArrayList<>();
	final List<Cmt> comments = new ArrayList<>();
	final List<Notice> notices = new ArrayList<>();
	final Map<Long, Film> films = new LinkedHashMap<>();
	final Map<Long, Fod> fods = new LinkedHashMap<>();
	final Map<Long, Topic> topics = new LinkedHashMap<>();
	final Map<Long, Tpl> tpls = new LinkedHashMap<>();
	final List<JSONObject> movieHeads = new ArrayList<>();
	final List<String[]> reports = new ArrayList<>();
	final Map<String, Long> tokens = new HashMap<>();
	final Map<String, String> captchas = new HashMap<>(), sms = new HashMap<>(), smsLast = new HashMap<>();
	final Set<String> verified = new HashSet<>();
	final Map<String, byte[]> files = new HashMap<>();
	String[] version = {"1.0", null, "当前版本"};
	final String aesKey;
	final SecureRandom rnd = new SecureRandom();

	Api() {
		StringBuilder k = new StringBuilder();
		for (int i = 0; i < 16; i++)
			k.append((char) ('a' + rnd.nextInt(26)));
		aesKey = k.toString();
	}

	/** The SMS code last sent to a phone (the real server texts it; tests read it here). */
	public synchronized String smsCode(String phone) {
		return smsLast.get(phone);
	}

	/** Publishes a new build (the real server's release side): android/update offers it, the download servlet serves it. */
	public synchronized void release(String ver, String detail, byte[] apk) {
		files.put("app/" + ver + ".apk", apk);
		version = new String[]{ver, "app/" + ver + ".apk", detail};
	}

	synchronized byte[] file(String path) {
		return files.get(path);
	}

	synchronized Object handle(Req r) {
		Long uid = r.s("token") == null ? null : tokens.get(r.s("token"));
		r.me = uid == null ? null : users.get(uid);
		User me = r.me;
		String path = r.path;
		if (path.startsWith("vlook-video-server/position/")) {
			Work w = own(r, parseLong(path.substring(28)));
			return dataUp(w);
		}
		switch (path) {
		// ---- crypt meta, version, static
		case "_":
			return new Raw(JSON.toJSONString(o("s", aesKey, "t", String.valueOf(System.currentTimeMillis()), "v", "1")));
		case "android/update":
			return o("version", version[0], "url", url(version[1]), "detail", version[2]);
		case "static/movie_head.json":
			return new Raw(JSON.toJSONString(movieHeads));
		// ---- account
		case "user/is_account_reged":
			return byAccount(r.s("account")) != null;
		case "user/is_nickname_reged":
			return byNick(r.s("nick_name")) != null;
		case "user/pre_sms_code": {
			String salt = Long.toHexString(rnd.nextLong()), code = String.format("%04d", rnd.nextInt(10000));
			captchas.put(salt, code);
			return o("code", code, "salt", salt);
		}
		case "user/gen_sms_code": {
			String code = captchas.remove(String.valueOf(r.s("salt")));
			if (code == null || !code.equals(r.s("pre_code")))
				throw new Err(CAPTCHA, "图形验证码错误");
			return sendSms(r);
		}
		case "user/generate_sms_code":
			return sendSms(r);
		case "user/verify_sms_code":
			checkSms(r.l("type"), r.s("phone"), r.s("code"));
			verified.add(r.l("type") + ":" + r.s("phone"));
			return true;
		case "user/reg": {
			String acc = r.need("account", "请输入手机号"), pw = r.need("password", "请输入密码"), nick = r.need("nick_name", "请输入昵称");
			if (byAccount(acc) != null)
				throw new Err(TAKEN, "此手机号码已经注册了");
			checkNick(nick, null);
			if (!verified.remove("1:" + acc))
				throw new Err(SMS, "请先验证手机号");
			User u = newUser(nick);
			u.account = acc;
			u.password = pw;
			u.mobile = 1;
			u.avatar = r.s("avatar");
			return login(u);
		}
		case "user/login": {
			User u = byAccount(r.s("account"));
			if (u == null || !Objects.equals(u.password, r.s("password")))
				throw new Err(PASSWORD, "账号或密码错误");
			return login(u);
		}
		case "user/logout":
			tokens.remove(String.valueOf(r.s("token")));
			return "ok";
		case "user/update_password": {
			User u;
			if (r.s("phone_no") != null) {
				checkSms(2, r.s("phone_no"), r.s("security_code"));
				if ((u = byAccount(r.s("phone_no"))) == null)
					throw new Err(NOT_FOUND, "该手机号未注册");
			} else if (!Objects.equals((u = need(r)).password, r.s("current_password")))
				throw new Err(PASSWORD, "原密码错误");
			u.password = r.need("new_password", "请输入新密码");
			return "ok";
		}
		case "user/update": {
			need(r);
			if (r.s("nick_name") != null) {
				checkNick(r.s("nick_name"), me);
				me.nick = r.s("nick_name");
			}
			if (r.p.containsKey("detail"))
				me.detail = r.p.get("detail");
			String av = r.s("avator") != null ? r.s("avator") : r.s("avatar");
			if (av != null)
				me.avatar = av;
			return "ok";
		}
		case "user/update_bg_img":
			need(r);
			if (r.s("bg_img") != null)
				me.bg = r.s("bg_img");
			return 0;
		case "user/get":
			return info(user(r.l("id")), me);
		case "user/get_by_nickname": {
			User u = byNick(r.s("nick_name"));
			if (u == null)
				throw new Err(NOT_FOUND, "用户不存在");
			return info(u, me);
		}
		case "user/stat":
			return stat(user(r.l("id")), me);
		case "user/ban_list":
			return page(r, user(r.l("user_id")).bans.stream().map(users::get).map(u -> us(u, me)));
		case "user/add_ban": {
			User t = other(r, "id");
			if (!need(r).bans.add(t.id))
				throw new Err(ALREADY, "已在黑名单中");
			me.follows.remove(t.id);
			t.follows.remove(me.id);
			return "ok";
		}
		case "user/remove_ban":
			need(r).bans.remove(r.l("id"));
			return "ok";
		case "kf/illegal_report": {
			User t = user(r.l("user_id"));
			reports.add(new String[]{String.valueOf(need(r).id), String.valueOf(t.id), r.need("reason", "请填写举报原因")});
			notice(me, "举报已受理", "你对" + t.nick + "的举报已收到，我们会尽快处理");
			return "ok";
		}
		// ---- follow
		case "follow/list":
			return page(r, user(r.l("user_id")).follows.keySet().stream().map(users::get).map(u -> us(u, me)));
		case "follow/list_fans": {
			long id = user(r.l("user_id")).id;
			return page(r, users.values().stream().filter(u -> u.follows.containsKey(id)).map(u -> us(u, me)));
		}
		case "follow/create": {
			User t = other(r, "dest_user_id");
			if (t.bans.contains(need(r).id))
				throw new Err(DENIED, "对方已将你拉黑");
			if (me.follows.putIfAbsent(t.id, System.currentTimeMillis()) != null)
				throw new Err(ALREADY, "已关注");
			return "ok";
		}
		case "follow/delete":
			need(r).follows.remove(r.l("dest_user_id"));
			return "ok";
		case "follow/get": {
			User t = user(r.l("dest_user_id"));
			Long time = me == null ? null : me.follows.get(t.id);
			return time == null ? null : o("id", me.id + "_" + t.id, "owner", us(me, me), "target", us(t, me), "create_time", time);
		}
		// ---- notices
		case "notice/unread":
			need(r);
			return o("notice_count", count(myNotices(me), n -> n.id > me.readNotice),
					"liked_count", count(likesOnMine(me), l -> l.id > me.readLiked),
					"commented_count", count(commentsToMe(me), c -> c.id > me.readCommented));
		case "notice/list_by_liked":
			return page(r, likesOnMine(need(r)).stream().map(l -> {
				User u = users.get(l.uid);
				Work w = works.get(l.work);
				return o("like_user_id", u.id, "like_user_nickname", u.nick, "like_user_avatar", url(u.avatar), "creation_id", w.id,
						"creation_img_url", url(w.thumb), "creation_title", w.title, "like_time", l.time, "like_id", l.id);
			}));
		case "notice/list_by_commented":
			return page(r, commentsToMe(need(r)).stream().map(c -> {
				User u = users.get(c.uid);
				Work w = works.get(c.work);
				return o("creation_id", w.id, "creation_title", w.title, "creation_img_url", url(w.thumb), "comment_id", c.id,
						"comment_time", c.time, "comment_user_id", u.id, "comment_user_nickname", u.nick,
						"comment_user_avatar", url(u.avatar), "comment_content", c.content);
			}));
		case "notice/list_by_notice":
			return page(r, myNotices(need(r)).stream().map(n -> o("id", n.id, "type", n.type, "title", n.title, "body", n.body,
					"create_time", n.time, "expire_time", n.time + 30L * 24 * 3600 * 1000, "from_user_id", 0, "action_list", n.actions)));
		case "notice/update_read_status":
			need(r);
			me.readLiked = Math.max(me.readLiked, r.l("latest_liked_id"));
			me.readCommented = Math.max(me.readCommented, r.l("latest_commented_id"));
			me.readNotice = Math.max(me.readNotice, r.l("latest_notice_id"));
			return "ok";
		// ---- open platforms
		case "open/login": {
			String open = r.need("open", "缺少平台"), site = r.need("uid", "缺少平台帐号");
			User u = bindOwner(open, site);
			if (u == null) {
				String nick = r.need("nick_name", "请输入昵称");
				checkNick(nick, null);
				u = newUser(nick);
				u.avatar = r.s("avatar");
			}
			bind(u, r);
			return login(u);
		}
		case "open/bind": {
			User owner = bindOwner(r.need("open", "缺少平台"), r.need("uid", "缺少平台帐号"));
			if (owner != null && owner != need(r))
				throw new Err(TAKEN, "该帐号已绑定其他用户");
			return bindView(bind(need(r), r), me);
		}
		case "open/unbind":
			need(r).binds.remove(r.s("open"));
			return "ok";
		case "open/list":
			return page(r, need(r).binds.values().stream().map(b -> bindView(b, me)));
		case "open/active": {
			String mobile = r.need("mobile", "请输入手机号");
			need(r);
			if (r.s("code") != null)
				checkSms(3, mobile, r.s("code"));
			else if (!verified.remove("3:" + mobile))
				throw new Err(SMS, "验证码错误");
			User holder = byAccount(mobile);
			if (holder != null && holder != me)
				throw new Err(TAKEN, "该手机号已绑定其他帐号");
			me.account = mobile;
			me.mobile = 1;
			return loginView(me, r.s("token"));
		}
		// ---- works
		case "creation/list": {
			long id = user(r.l("user_id")).id;
			return page(r, rev(works.values()).stream().filter(w -> w.uid == id && listed(w, me)).map(w -> opus(w, me)));
		}
		case "creation/list_by_like": {
			long id = user(r.l("user_id")).id;
			return page(r, rev(likes).stream().filter(l -> l.uid == id).map(l -> works.get(l.work)).filter(w -> listed(w, me)).map(w -> opus(w, me)));
		}
		case "creation/get": {
			Work w = work(r, "id");
			w.plays++;
			if (me != null)
				me.plays++;
			Tpl t = tpls.get(w.templateId);
			JSONObject j = opus(w, me);
			j.put("permission_mode", w.mode);
			j.put("has_like", me != null && like(w, me) != null);
			if (t != null)
				j.put("template", tpl(t));
			j.put("sub_sections", w.fodders.stream().map(fods::get).filter(Objects::nonNull).map(this::fod).collect(Collectors.toList()));
			return j;
		}
		case "creation/create": {
			need(r);
			Work w = new Work();
			w.id = ++seq;
			w.uid = me.id;
			w.time = System.currentTimeMillis();
			w.title = r.s("title");
			w.detail = r.s("detail");
			w.tags = r.s("tags");
			w.templateId = r.l("template_id");
			w.duration = (int) r.l("duration");
			for (String id : String.valueOf(r.s("sub_section_ids")).split(","))
				if (fods.containsKey(parseLong(id)))
					w.fodders.add(parseLong(id));
			works.put(w.id, w);
			return o("id", w.id);
		}
		case "vlook-video-server/upload": {
			Work w = own(r, r.l("id"));
			byte[] cur = files.getOrDefault(videoPath(w), new byte[0]);
			int start = (int) r.l("startindex");
			if (start > cur.length || start < 0)
				throw new Err(BAD, "上传位置错误");
			byte[] in = r.data == null ? new byte[0] : r.data, all = Arrays.copyOf(cur, start + in.length);
			System.arraycopy(in, 0, all, start, in.length);
			files.put(videoPath(w), all);
			return dataUp(w);
		}
		case "vlook-video-server/up-img": {
			byte[] img = r.files.get("img");
			if (img == null)
				throw new Err(BAD, "没有上传图片");
			String p;
			if ("user".equals(r.s("type")))
				p = "user/" + (++seq) + ".jpg";
			else
				p = "img/" + own(r, r.l("id")).id + "_" + (++seq) + ".jpg";
			files.put(p, img);
			return o("path", p);
		}
		case "creation/update_path": {
			Work w = own(r, r.l("id"));
			boolean first = w.video == null;
			if (r.s("thumbnail") != null)
				w.thumb = r.s("thumbnail");
			w.video = r.need("path", "缺少视频路径");
			if (first)
				notice(me, "作品发布成功", "你的作品《" + w.title + "》已发布", "查看|0|CREATION_DETAIL;" + w.id);
			return "ok";
		}
		case "creation/update_permission_mode":
			own(r, r.l("id")).mode = (int) r.l("mode");
			return "ok";
		case "creation/delete": {
			Work w = own(r, r.l("id"));
			works.remove(w.id);
			likes.removeIf(l -> l.work == w.id);
			comments.removeIf(c -> c.work == w.id);
			return "ok";
		}
		case "creation/like": {
			Work w = work(r, "id");
			if (like(w, need(r)) != null)
				throw new Err(LIKED, "已经赞过了");
			Like l = new Like();
			l.id = ++seq;
			l.uid = me.id;
			l.work = w.id;
			l.time = System.currentTimeMillis();
			likes.add(l);
			return "ok";
		}
		case "creation/unlike": {
			Like l = like(work(r, "id"), need(r));
			if (l == null)
				throw new Err(NOT_LIKED, "还没有赞过");
			likes.remove(l);
			return "ok";
		}
		case "creation/comment_list": {
			long id = work(r, "id").id;
			return page(r, rev(comments).stream().filter(c -> c.work == id)
					.map(c -> o("id", c.id, "content", c.content, "create_time", c.time, "user", us(users.get(c.uid), me))));
		}
		case "creation/add_comment": {
			Work w = work(r, "id");
			if (users.get(w.uid).bans.contains(need(r).id))
				throw new Err(DENIED, "对方已将你拉黑");
			Cmt c = new Cmt();
			c.content = r.need("content", "评论内容不能为空");
			c.id = ++seq;
			c.uid = me.id;
			c.work = w.id;
			c.replyTo = r.l("reply_to");
			c.time = System.currentTimeMillis();
			comments.add(c);
			return o("id", c.id);
		}
		case "creation/delete_comment": {
			long id = r.l("id");
			Cmt c = comments.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new Err(NOT_FOUND, "评论不存在"));
			Work w = works.get(c.work);
			if (c.uid != need(r).id && (w == null || w.uid != me.id))
				throw new Err(DENIED, "无权删除该评论");
			comments.remove(c);
			return "ok";
		}
		case "creation/list_by_subsection": {
			long id = r.l("id");
			return page(r, rev(works.values()).stream().filter(w -> w.fodders.contains(id) && listed(w, me)).map(w -> opus(w, me)));
		}
		case "creation/list_by_topic": {
			Topic t = topic(r.l("id"));
			return page(r, rev(works.values()).stream().filter(w -> tagged(w, t.name) && listed(w, me)).map(w -> opus(w, me)));
		}
		case "creation/list_categories": {
			Set<String> tags = new LinkedHashSet<>();
			for (String id : String.valueOf(r.s("sub_section_ids")).split(",")) {
				Fod f = fods.get(parseLong(id));
				if (f != null)
					tags.addAll(Arrays.asList(films.get(f.film).genres.split(",")));
			}
			topics.values().forEach(t -> tags.add(t.name));
			return page(r, tags.stream());
		}
		case "ri/creation_share":
			work(r, "creation_id").shares++;
			return "ok";
		// ---- clips (sub sections), films, topics
		case "sub_section/get":
			return fod(fod(r.l("id")));
		case "sub_section/list_by_tag": {
			Topic t = topic(r.l("id"));
			return page(r, fods.values().stream().filter(f -> inTopic(f, t)).map(this::fod));
		}
		case "sub_section/list_by_sub": {
			Fod f0 = fod(r.l("id"));
			return page(r, fods.values().stream().filter(f -> f.film == f0.film && f != f0).map(this::fod));
		}
		case "sub_section/list_by_favorite":
			return page(r, rev(need(r).favs).stream().map(fods::get).filter(Objects::nonNull).map(this::fod));
		case "sub_section/favorite_add":
			need(r).favs.add(fod(r.l("id")).id);
			return "ok";
		case "sub_section/favorite_remove":
			if (!need(r).favs.remove(r.l("id")))
				throw new Err(NOT_FAV, "没有收藏该片段");
			return "ok";
		case "sub_section/search":
		case "sub_section/list_by_film": {
			long film = path.endsWith("film") ? r.l("id") : r.l("mid");
			String word = r.s("word"), range = r.s("range");
			return page(r, fods.values().stream().filter(f -> {
				Film m = films.get(f.film);
				if (film > 0 && f.film != film || !filmMatch(m, r))
					return false;
				if (word != null && !(has(f.text, word) || has(m.title, word)))
					return false;
				if (range != null) {
					String[] ab = range.split("-");
					return f.begin >= parseLong(ab[0]) && f.begin <= parseLong(ab[ab.length - 1]);
				}
				return true;
			}).map(this::fod));
		}
		case "film/define_areas":
			return films.values().stream().map(f -> f.area).distinct().toArray(String[]::new);
		case "film/define_years":
			return films.values().stream().map(f -> f.year).distinct().sorted(Comparator.reverseOrder()).toArray(String[]::new);
		case "film/define_genres":
			return films.values().stream().flatMap(f -> Arrays.stream(f.genres.split(","))).distinct().toArray(String[]::new);
		case "film/search": {
			String word = r.s("word");
			return page(r, films.values().stream().filter(m -> (word == null || has(m.title, word) || has(m.director, word)) && filmMatch(m, r))
					.map(m -> o("id", m.id, "title", m.title, "img_url", url(m.img), "area_type", m.area, "duration", m.duration,
							"show_time", m.year, "director", m.director, "detail", m.detail)));
		}
		case "topic/get":
			return topicView(topic(r.l("id")));
		case "topic/list":
			return page(r, topics.values().stream().map(this::topicView));
		// ---- portal
		case "portal/activities":
			return page(r, topics.values().stream().filter(t -> t.activity).map(t -> o("id", t.id, "name", t.name, "detail", t.detail,
					"words", t.words, "thumbnail", url(t.thumb), "type", 1, "page_url", "http://www.app.example/topic/" + t.id)));
		case "portal/recommends":
			return recommends(r);
		// ---- templates
		case "template/list": {
			String tags = r.s("tags");
			return page(r, tpls.values().stream().filter(t -> tags == null || has(t.tags, tags)).map(this::tpl));
		}
		case "template/search": {
			String w = r.s("word");
			return page(r, tpls.values().stream().filter(t -> w == null || has(t.title, w) || has(t.tags, w) || has(t.detail, w)).map(this::tpl));
		}
		case "template/creations": {
			long id = r.l("id");
			return page(r, rev(works.values()).stream().filter(w -> w.templateId == id && listed(w, me)).map(w -> opus(w, me)));
		}
		case "template/recommends":
			return page(r, tpls.values().stream().sorted(Comparator.comparingLong((Tpl t) -> -works.values().stream()
					.filter(w -> w.templateId == t.id && listed(w, null)).count())).map(this::tpl));
		default:
			throw new Err(NOT_FOUND, NO_API);
		}
	}

	// ---- helpers: lookups and checks
	static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static int indexOf(byte[] b, byte[] d, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= b.length - d.length; i++) {
			for (int j = 0; j < d.length; j++)
				if (b[i + j] != d[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static boolean has(String s, String w) {
		return s != null && s.contains(w);
	}

	static <T> List<T> rev(Collection<T> c) {
		List<T> l = new ArrayList<>(c);
		Collections.reverse(l);
		return l;
	}

	static <T> int count(List<T> l, Predicate<T> p) {
		return (int) l.stream().filter(p).count();
	}

	User need(Req r) {
		if (r.me == null)
			throw new Err(LOGIN, "请先登录");
		return r.me;
	}

	User user(long id) {
		User u = users.get(id);
		if (u == null)
			throw new Err(NOT_FOUND, "用户不存在");
		return u;
	}

	User other(Req r, String key) {
		User t = user(r.l(key));
		if (t == need(r))
			throw new Err(BAD, "不能对自己操作");
		return t;
	}

	User byAccount(String acc) {
		return acc == null ? null : users.values().stream().filter(u -> acc.equals(u.account)).findFirst().orElse(null);
	}

	User byNick(String nick) {
		return nick == null ? null : users.values().stream().filter(u -> nick.equals(u.nick)).findFirst().orElse(null);
	}

	void checkNick(String nick, User self) {
		User u = byNick(nick);
		if (u != null && u != self)
			throw new Err(NICK, "昵称已被使用");
	}

	User newUser(String nick) {
		User u = new User();
		u.id = ++seq;
		u.nick = nick;
		users.put(u.id, u);
		notice(u, "欢迎加入", "欢迎你，" + nick + "！快去创作你的第一个作品吧", "去创作|0|CREATION_CREATE");
		return u;
	}

	JSONObject login(User u) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.id);
		return loginView(u, token);
	}

	Object sendSms(Req r) {
		long type = r.l("type");
		String phone = r.need("phone", "请输入手机号");
		if (type != 2 && byAccount(phone) != null)
			throw new Err(TAKEN, "此手机号码已经注册了");
		if (type == 2 && byAccount(phone) == null)
			throw new Err(NOT_FOUND, "该手机号未注册");
		String code = String.format("%06d", rnd.nextInt(1000000));
		sms.put(type + ":" + phone, code);
		smsLast.put(phone, code);
		System.out.println("[stub server] SMS to " + phone + ": " + code);
		return "ok";
	}

	void checkSms(long type, String phone, String code) {
		String c = sms.get(type + ":" + phone);
		if (c == null || !c.equals(code))
			throw new Err(SMS, "验证码错误");
	}

	User bindOwner(String open, String uid) {
		return users.values().stream().filter(u -> u.binds.containsKey(open) && u.binds.get(open).uid.equals(uid)).findFirst().orElse(null);
	}

	Bind bind(User u, Req r) {
		Bind b = u.binds.computeIfAbsent(r.s("open"), k -> new Bind());
		if (b.id == 0)
			b.id = ++seq;
		b.open = r.s("open");
		b.uid = r.s("uid");
		b.token = r.s("access_token");
		b.nick = r.s("nick_name");
		return b;
	}

	void notice(User to, String title, String body, String... actions) {
		Notice n = new Notice();
		n.id = ++seq;
		n.to = to.id;
		n.type = 1;
		n.time = System.currentTimeMillis();
		n.title = title;
		n.body = body;
		n.actions = Arrays.asList(actions);
		notices.add(n);
	}

	List<Notice> myNotices(User me) {
		return rev(notices).stream().filter(n -> n.to == me.id).collect(Collectors.toList());
	}

	List<Like> likesOnMine(User me) {
		return rev(likes).stream().filter(l -> l.uid != me.id && works.get(l.work).uid == me.id).collect(Collectors.toList());
	}

	List<Cmt> commentsToMe(User me) {
		return rev(comments).stream().filter(c -> c.uid != me.id && (works.get(c.work).uid == me.id
				|| c.replyTo == me.id)).collect(Collectors.toList());
	}

	boolean listed(Work w, User me) {
		return w != null && w.video != null && (w.mode == 1 || me != null && me.id == w.uid);
	}

	Work work(Req r, String key) {
		Work w = works.get(r.l(key));
		if (w == null || !(listed(w, r.me) || r.me != null && r.me.id == w.uid))
			throw new Err(NO_WORK, "作品不存在");
		return w;
	}

	Work own(Req r, long id) {
		Work w = works.get(id);
		if (w == null)
			throw new Err(NO_WORK, "作品不存在");
		if (w.uid != need(r).id)
			throw new Err(DENIED, "不是你的作品");
		return w;
	}

	Like like(Work w, User u) {
		return likes.stream().filter(l -> l.work == w.id && l.uid == u.id).findFirst().orElse(null);
	}

	boolean tagged(Work w, String tag) {
		return w.tags != null && Arrays.asList(w.tags.split(",")).contains(tag);
	}

	boolean inTopic(Fod f, Topic t) {
		Film m = films.get(f.film);
		if (Arrays.asList(m.genres.split(",")).contains(t.name))
			return true;
		for (String w : String.valueOf(t.words).split(","))
			if (!w.isEmpty() && has(f.text, w))
				return true;
		return false;
	}

	boolean filmMatch(Film m, Req r) {
		return (r.s("area") == null || r.s("area").equals(m.area)) && (r.s("year") == null || r.s("year").equals(m.year))
				&& (r.s("genres") == null || Arrays.asList(m.genres.split(",")).contains(r.s("genres")));
	}

	Fod fod(long id) {
		Fod f = fods.get(id);
		if (f == null)
			throw new Err(NOT_FOUND, "片段不存在");
		return f;
	}

	Topic topic(long id) {
		Topic t = topics.get(id);
		if (t == null)
			throw new Err(NOT_FOUND, "话题不存在");
		return t;
	}

	static String videoPath(Work w) {
		return "video/" + w.id + ".mp4";
	}

	JSONObject dataUp(Work w) {
		return o("startindex", files.getOrDefault(videoPath(w), new byte[0]).length, "path", videoPath(w));
	}

	Paged recommends(Req r) {
		List<Work> ws = works.values().stream().filter(w -> listed(w, null)).sorted(Comparator.comparingLong((Work w) ->
				-likes.stream().filter(l -> l.work == w.id).count()).thenComparingLong(w -> -w.id)).collect(Collectors.toList());
		List<Topic> ts = new ArrayList<>(topics.values());
		int wi = 0, ti = 0, skip = 0, size = r.p.containsKey("size") ? (int) r.l("size") : Integer.MAX_VALUE;
		String next = r.s("next_offsets");
		if (next != null) {
			String[] ab = next.split(",");
			wi = (int) parseLong(ab[0]);
			ti = ab.length > 1 ? (int) parseLong(ab[1]) : 0;
		} else
			skip = (int) Math.max(0, r.l("offset"));
		JSONArray out = new JSONArray();
		while (out.size() < size && (wi < ws.size() || ti < ts.size())) {
			boolean topic = ti < ts.size() && ((wi + ti) % 4 == 3 || wi >= ws.size());
			JSONObject j;
			if (topic) {
				Topic t = ts.get(ti++);
				j = o("recommend_type", 2, "id", t.id, "name", t.name, "detail", t.detail, "words", t.words, "thumbnail", url(t.thumb));
			} else {
				Work w = ws.get(wi++);
				j = o("recommend_type", 1, "id", w.id, "title", w.title, "detail", w.detail, "img_url", url(w.thumb),
						"video_url", url(w.video), "user", us(users.get(w.uid), r.me), "play_count", w.plays);
			}
			if (skip > 0)
				skip--;
			else
				out.add(j);
		}
		return new Paged(out, wi + "," + ti);
	}

	// ---- views, named as the app's models read them
	static JSONObject o(Object... kv) {
		JSONObject j = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				j.put((String) kv[i], kv[i + 1]);
		return j;
	}

	static String url(String path) {
		return path == null ? null : path.startsWith("http") ? path : DOWN + path;
	}

	static JSONArray page(Req r, java.util.stream.Stream<?> items) {
		long off = Math.max(0, r.l("offset")), size = r.p.containsKey("size") ? r.l("size") : Long.MAX_VALUE;
		return new JSONArray(items.skip(off).limit(size).collect(Collectors.toList()));
	}

	JSONObject us(User u, User me) {
		return o("id", u.id, "nick_name", u.nick, "avatar_url", url(u.avatar), "detail", u.detail,
				"hasFollowed", me != null && me.follows.containsKey(u.id));
	}

	JSONObject loginView(User u, String token) {
		return o("id", u.id, "nick_name", u.nick, "token", token, "avatar_url", url(u.avatar), "detail", u.detail,
				"mobile_status", u.mobile, "account", u.account);
	}

	JSONObject info(User u, User me) {
		return o("id", u.id, "nick_name", u.nick, "avatar_url", url(u.avatar), "avatar", u.avatar, "account", u == me ? u.account : null,
				"mobile_status", u.mobile, "detail", u.detail, "bg_img_url", url(u.bg), "follow_count", u.follows.size(),
				"fans_count", count(new ArrayList<>(users.values()), f -> f.follows.containsKey(u.id)));
	}

	JSONObject stat(User u, User me) {
		List<Work> mine = works.values().stream().filter(w -> w.uid == u.id).collect(Collectors.toList());
		Set<Long> ids = mine.stream().map(w -> w.id).collect(Collectors.toSet());
		return o("id", u.id, "creation_count", count(mine, w -> listed(w, me)), "comment_count", count(comments, c -> c.uid == u.id),
				"be_liked_count", count(likes, l -> ids.contains(l.work)), "like_count", count(likes, l -> l.uid == u.id),
				"be_play_count", mine.stream().mapToInt(w -> w.plays).sum(), "play_count", u.plays,
				"be_comment_count", count(comments, c -> ids.contains(c.work)), "follow_count", u.follows.size(),
				"fans_count", count(new ArrayList<>(users.values()), f -> f.follows.containsKey(u.id)), "fav_count", u.favs.size());
	}

	JSONObject opus(Work w, User me) {
		return o("id", w.id, "title", w.title, "detail", w.detail, "video_url", url(w.video), "img_url", url(w.thumb),
				"user", us(users.get(w.uid), me), "like_count", count(likes, l -> l.work == w.id), "play_count", w.plays);
	}

	JSONObject fod(Fod f) {
		return o("id", f.id, "film_id", f.film, "video_url", url(f.video), "video_begin", f.begin, "video_end", f.end,
				"video_duration", f.duration, "zs_begin", f.zsBegin, "zs_end", f.zsEnd, "film_title", films.get(f.film).title,
				"img_url", url(f.img), "text", f.text, "favorited_count", count(new ArrayList<>(users.values()), u -> u.favs.contains(f.id)));
	}

	JSONObject topicView(Topic t) {
		return o("id", t.id, "name", t.name, "detail", t.detail, "words", t.words, "thumbnail", url(t.thumb));
	}

	JSONObject tpl(Tpl t) {
		return o("id", t.id, "title", t.title, "video_url", url(t.video), "img_url", url(t.img), "url", url(t.url), "detail", t.detail, "tags", t.tags);
	}

	JSONObject bindView(Bind b, User u) {
		return o("id", b.id, "user_id", String.valueOf(u.id), "site_uid", b.uid, "opensite_id", (int) parseLong(b.open),
				"access_token", b.token, "site_nickname", b.nick);
	}
}
