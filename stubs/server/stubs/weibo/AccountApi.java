// Stands in for the weibo client's server: accounts, log-in, profiles, bound accounts, privacy, phone binding,
// unread counts, notices, pushes, server constants, ads, events, version check and logs. Not part of the program.
package stubs.weibo;

import com.bravatro.weibo.service.ConstService;

import java.util.*;
import java.util.stream.Collectors;

import stubs.weibo.WeiboApi.*;

class AccountApi {
	static final String[] PRIV = { "showFriend", "lockBlogComment", "lockTrans", "lockMessage" };
	/** Where the client sends the sign-up SMS (RegistSmsAct); its text carries the code kept on the new user. */
	static final String SMS_NUMBER = "+8610690000100";
	static String route(WeiboApi s, String act, WeiboServer.Req r) {
		X x = new X();
		User me = r.me, u;
		switch (act) {
		case "verifyScreenName":
			if (s.byName(r.s("name")) != null) throw new Fail("40011", "昵称已被使用");
			break;
		case "verifyEmailExist":
			if (s.byName(r.s("email")) != null) throw new Fail("40012", "邮箱已被注册");
			break;
		case "deviceActive": s.logs.add("active " + r.s("imei") + " " + r.s("client") + " " + r.s("sub")); break;
		case "registUser2":
			if (r.s("screen_name") == null || r.s("password") == null) throw new Fail("40015", "昵称和密码不能为空");
			return login(s, register(s, r.s("screen_name"), r.s("password"), r.i("sex"), r.s("email"), r.s("phone")), r, x);
		case "registUser":
			if (r.s("email") == null || r.s("password") == null) throw new Fail("40015", "邮箱和密码不能为空");
			u = register(s, null, r.s("password"), 0, r.s("email"), null);
			u.guest = false; u.name = "用户" + u.id;
			return login(s, u, r, x);
		case "registSms":
			if (r.s("screen_name") == null || r.s("password") == null) throw new Fail("40015", "昵称和密码不能为空");
			u = register(s, r.s("screen_name"), r.s("password"), r.i("sex"), null, null);
			u.code = s.code();
			return login(s, u, r, x.e("sms_number", SMS_NUMBER).e("sms_text", "ZC" + u.code));
		case "userLogin":
			u = s.byName(r.s("email"));
			if (u == null || u.guest) throw new Fail("40021", "账号不存在");
			if (u.pw == null || !u.pw.equals(r.s("password"))) throw new Fail("40022", "密码错误");
			return login(s, u, r, x);
		case "guestLogin":
			u = s.users.values().stream().filter(g -> g.guest && Objects.equals(g.imei, r.s("imei"))).findFirst().orElse(null);
			return login(s, u != null ? u : register(s, null, null, 0, null, null), r, x);
		case "userLoginAccount": {
			int pid = r.i("account_id");
			String key = key(r);
			if (!WeiboApi.PLATFORMS.containsKey(pid) || key == null) throw new Fail("40031", "不支持的帐号类型");
			u = s.users.values().stream().filter(b -> key.equals(b.binds.get(pid))).findFirst().orElse(null);
			x.e("virgin", u == null ? 1 : 0);
			if (u == null) {
				u = register(s, nick(s, pid, r.s("account")), null, 0, null, null);
				u.binds.put(pid, key);
			}
			return login(s, u, r, x.e("nick", u.name));
		}
		case "userLogout": s.tokens.remove(r.s("user_tocken")); break;
		case "emailUserReset": case "recoverPassword2": case "phoneUserReset":
			u = s.byName(r.s("email") != null ? r.s("email") : r.s("phonenumber") != null ? r.s("phonenumber") : r.s("hint"));
			if (u == null) throw new Fail("40021", "账号不存在");
			u.code = s.code();
			s.outbox.add((u.phone != null && !act.startsWith("email") ? "sms:" + u.phone : "mail:" + u.email) + " 找回密码验证码 " + u.code); break;
		case "verifyAndroidRecoverPwd":
			u = s.byName(r.s("mobile"));
			if (u == null || u.code == null || !u.code.equals(r.s("authcode"))) throw new Fail("40023", "验证码错误");
			u.code = null;
			return reset(s, u, x);
		case "recoverByScreenName":
			u = s.byName(r.s("hint"));
			if (u == null || u.guest) throw new Fail("40021", "账号不存在");
			if (u.email != null || u.phone != null) throw new Fail("40025", "请通过绑定的邮箱或手机找回密码");
			return reset(s, u, x);
		case "changePassword":
			if (!s.me(r).pw.equals(r.s("oldpass"))) throw new Fail("40022", "原密码错误");
			me.pw = r.s("newpass"); break;
		case "changePassWord2":
			u = s.byName(r.s("name"));
			if (u == null || u.resetCode == null || !u.resetCode.equals(r.s("authcode"))) throw new Fail("40023", "验证码错误");
			u.pw = r.s("newpass");
			u.resetCode = null; break;
		case "loadBindAccount":
			for (Map.Entry<Integer, String> p : WeiboApi.PLATFORMS.entrySet()) {
				boolean bound = me != null && me.binds.containsKey(p.getKey());
				x.o("account").e("account_id", p.getKey()).e("account_name", p.getValue()).e("account_bind", bound ? 1 : 0).e("account_flag", bound ? me.binds.get(p.getKey()) : "")
						.e("account_friends", s.users.values().stream().filter(o -> o != me && o.binds.containsKey(p.getKey())).count()).c("account");
			}
			break;
		case "fellowVlookWeibo":
			if (!s.me(r).binds.containsKey(r.i("id"))) throw new Fail("40032", "帐号未绑定");
			s.outbox.add("follow-official:" + r.i("id") + ":" + me.binds.get(r.i("id"))); break;
		case "addBindedAccount": {
			int pid = r.i("account_id");
			String key = key(r);
			if (!WeiboApi.PLATFORMS.containsKey(pid) || key == null) throw new Fail("40031", "不支持的帐号类型");
			boolean first = s.users.values().stream().noneMatch(o -> key.equals(o.binds.get(pid)));
			if (!first && !key.equals(s.me(r).binds.get(pid))) throw new Fail("40033", "该帐号已绑定其他用户");
			s.me(r).binds.put(pid, key);
			if (first && me.guest) { // a visitor's first bound account makes it a user that logs in with that account
				me.guest = false; me.name = nick(s, pid, r.s("account"));
				x.e("virgin", 1).e("nick", me.name);
			}
			x.e("invite_account", first && pid == 22 ? 1 : 0); break;
		}
		case "delBindedAccount": s.me(r).binds.remove(r.i("account_id")); break;
		case "inviteToAccount": s.outbox.add("invite:" + r.i("account_id") + ":" + s.me(r).binds.get(r.i("account_id")) + " " + r.s("invite_msg")); break;
		case "loadUserInfo": {
			User w = r.s("screen_name") != null ? s.byName(r.s("screen_name")) : s.users.get(r.l("other_id"));
			if (w == null) throw new Fail("40021", "用户不存在");
			x.e("user_id", w.id).e("cfid", w.cfid).e("screen_name", w.name).e("birthday", w.birthday).e("sex", w.sex).e("province", w.province).e("city", w.city)
					.e("content", w.content).e("crop", w.crop).e("school", w.school).e("tag", w.tag).e("phone_number", w == me ? w.phone : null)
					.e("level", WeiboApi.level(w)).e("user_image", s.img(w.img)).e("userframe", s.img(w.frameId)).e("userframe_id", w.frameId)
					.e("video_count", s.blogsOf(w, me).size()).e("friend_count", w.friends.size()).e("fellow_count", w.follows.size()).e("fans_count", s.fans(w).size())
					.e("library_count", s.libs.values().stream().filter(l -> !l.deleted && l.uid == w.id).count()).e("relation", s.rel(me, w));
			s.badges.stream().filter(b -> w.chosen.contains(b.get("badge_id"))).forEach(b -> x.o("badge").e("small_icon", b.get("small_icon")).c("badge"));
			w.binds.forEach((k, v) -> x.o("verify").e("verify_pid", k).e("verify_name", WeiboApi.PLATFORMS.get(k)).e("verify_des", "已绑定").c("verify")); break;
		}
		case "loadDefaultFrame": // the system's banners, then the user's own
			for (String f : frames(r.l("user_id") > 0 ? s.user(r.l("user_id")) : s.me(r))) x.o("frame").e("image_id", f).e("frame_url", s.img(f)).c("frame");
			break;
		case "userFramePublish":
			if (!frames(s.me(r)).contains(r.s("image_id"))) throw new Fail("40026", "图片不存在");
			me.frameId = r.s("image_id"); break;
		case "PicUploadM": {
			String id = s.saveImg(r.bytes);
			if ("videoframe".equals(r.s("class_name"))) {
				Lib l = s.libs.get(r.l("object_id")); // the cover comes before createLibrary, while the library is still unnamed
				if (l == null || l.uid != s.me(r).id && !l.admins.contains(me.id)) throw new Fail("40402", "没有管理权限");
				l.logoId = id;
				x.e("library_splash", s.img(id));
			} else
				s.me(r).frames.add(id);
			x.e("image_id", id); break;
		}
		case "ProfileUploadM":
			s.me(r);
			x.e("headimage_id", s.saveImg(r.bytes)); break;
		case "updateProfileImage":
			if (!s.images.containsKey(r.s("headimage_id"))) throw new Fail("40026", "图片不存在");
			s.me(r).img = r.s("headimage_id"); break;
		case "updateCfid":
			s.me(r).cfid = 1;
			s.outbox.add("cfid:" + me.id + " " + r.s("name") + " " + r.s("cfid") + " " + r.s("image_cfid1") + " " + r.s("image_cfid2")); break;
		case "updateProfile": {
			u = s.me(r);
			String nick = r.s("screen_name");
			if (nick != null && !nick.equals(u.name) && s.byName(nick) != null) throw new Fail("40011", "昵称已被使用");
			u.name = or(nick, u.name); u.sex = r.s("sex") != null ? r.i("sex") : u.sex; u.birthday = or(r.s("birthday"), u.birthday);
			u.content = or(r.p.get("content"), u.content); u.crop = or(r.p.get("crop"), u.crop); u.school = or(r.p.get("school"), u.school);
			u.tag = or(r.p.get("tag"), u.tag); u.province = or(r.s("province"), u.province);
			u.city = or(r.s("city"), u.city); break;
		}
		case "getUserPrivate":
			for (String k : PRIV) x.e(k, s.me(r).priv.getOrDefault(k, "all"));
			break;
		case "setUserPrivate":
			for (String k : PRIV)
				if (r.s(k) != null) s.me(r).priv.put(k, r.s(k));
			break;
		case "getUserOpRight":
			u = s.user(r.l("user_id"));
			for (String k : new String[] { "lockMessage", "lockTrans", "lockBlogComment" }) x.e(k, s.inScope(u, k, me) ? 0 : 1);
			break;
		case "bindPhone":
		case "cancelBindPhone": {
			u = s.me(r);
			User o = s.byName(r.s("phonenumber"));
			if (act.equals("bindPhone") && o != null && o != u) throw new Fail("40013", "手机号已被绑定");
			if (act.equals("cancelBindPhone") && !Objects.equals(r.s("phonenumber"), u.phone)) throw new Fail("40014", "不是绑定的手机号");
			u.pendingPhone = r.s("phonenumber"); u.code = s.code();
			s.outbox.add("sms:" + u.pendingPhone + " 验证码 " + u.code); break;
		}
		case "verifyPhone": case "verifyCancelPhone":
			u = s.me(r);
			if (u.code == null || !u.code.equals(r.s("verifycode"))) throw new Fail("40023", "验证码错误");
			u.phone = act.equals("verifyPhone") ? u.pendingPhone : null; u.code = null;
			x.e("bind_number", u.phone); break;
		case "unRead": {
			s.me(r);
			Set<Long> mine = s.blogs.values().stream().filter(b -> b.uid == me.id).map(b -> b.id).collect(Collectors.toSet());
			x.e("comment_me_count", s.comments.values().stream().filter(c -> c.at > s.read(me, 1) && c.from != me.id && mine.contains(c.to)).count())
					.e("message_to_me_count", letters(s, me, 5, true)).e("friend_count", s.reqs.stream().filter(q -> q.to == me.id && q.at > s.read(me, 8)).count())
					.e("follow_new_blog", s.blogs.values().stream().filter(b -> me.follows.contains(b.uid) && s.sees(b, me) && b.at > s.read(me, 9)).count())
					.e("notice_count", s.notices.stream().filter(n -> n.to == me.id && n.at > s.read(me, 20)).count())
					.e("message_dynamic", s.acts.stream().filter(a -> me.follows.contains(a.from) && a.at > s.read(me, 21)).count())
					.e("message_stranger", letters(s, me, 5, false))
					.e("message_like_tansmit", s.blogs.values().stream().filter(b -> mine.contains(b.src) && b.at > s.read(me, 23)).count()
							+ s.acts.stream().filter(a -> a.type == 1 && mine.contains(a.to) && a.at > s.read(me, 23)).count())
					.e("mention_me_count", s.blogs.values().stream().filter(b -> b.des != null && b.des.contains("@" + me.name) && b.at > s.read(me, 24)).count())
					.e("daily_task", s.tasks.stream().filter(k -> !ContentApi.taskDone(s, me, k.get("type"))).count()).e("mall_new", s.effects.get(0).get("time")); break;
		}
		case "resetRead": s.me(r).read.put(r.i("notify_type"), s.now()); break;
		case "vlookNotice":
			s.me(r);
			for (Msg n : WeiboApi.page(WeiboApi.rev(s.notices, n -> n.to == me.id), r)) {
				User f = s.users.get(n.from);
				x.o("notice").e("type", n.type).e("notice_id", n.id).e("user_id", n.from).e("request_id", n.ref > 0 ? n.ref : null).e("screen_name", f == null ? null : f.name)
						.e("notice_des", n.text).e("user_image", f == null ? null : s.img(f.img)).e("create_at", n.at).e("request_param", n.param).c("notice");
			}
			break;
		case "deleteNotice":
			if (!s.notices.removeIf(n -> n.to == s.me(r).id && String.valueOf(n.id).equals(r.s("notice_id")))) throw new Fail("40027", "消息不存在");
			break;
		case "pushNotification": WeiboApi.rev(s.pushes, p -> Integer.parseInt(p.get("id")) > r.i("seqid")).forEach(p -> x.m("push", p)); break; // newest first, as the client keeps the first
		case "queryEvents":
			ContentApi.checkTasks(s, s.me(r));
			for (Map<String, String> e : s.events)
				if (e.get("user").equals(String.valueOf(me.id)) && e.put("sent", "1") == null)
					x.o("event").e("event_id", e.get("event_id")).e("type", e.get("type")).e("text", e.get("text")).e("id", e.get("id")).e("creat_at", e.get("creat_at")).c("event");
			break;
		case "loadServerConst":
			x.e("setup_server", "http://" + r.host + "/down/servlet/").e("head_server", "http://" + r.host + "/down/servlet/").e("key", s.salted())
					.e("share_host_weixin", "www.videoapp.example").e("share_host_sina", "www.videoapp.example").e("record_tips", "长按录制，松开暂停"); break;
		case "checkUpdate": s.version.forEach(x::e); break;
		case "loadAdRes": {
			Blog top = s.blogs.values().stream().filter(b -> b.vis == 0).max(Comparator.comparingInt(b -> b.plays)).orElse(null);
			for (Map<String, String> a : s.ads)
				x.o("ad").e("ad_id", a.get("ad_id")).e("delaylen", a.get("delaylen")).o("res").e("res_id", a.get("ad_id")).e("restype", 0).e("url", a.get("url"))
						.e("adurl", a.get("adurl")).c("res").c("ad");
			if (top != null && !s.ads.isEmpty()) x.o("pos").e("blogs", top.id).e("vads", s.ads.get(0).get("ad_id")).c("pos");
			break;
		}
		case "loadPositionAd":
			s.ads.stream().filter(a -> Arrays.asList(a.get("pos").split(",")).contains(String.valueOf(r.i("pos")))).findFirst().ifPresent(a -> x.o("position")
					.e("pos_id", r.i("pos")).e("ad_id", a.get("ad_id")).e("time_point", 4).e("dest_id", r.s("action") != null ? r.s("action") : a.get("ad_id")).c("position"));
			break;
		case "loadActivitys": s.activities.forEach(a -> x.m("activity", a)); break;
		case "putClientLogs": case "putCrashLogs": case "userAdvise":
			s.logs.add(act + " " + r.s("act") + " " + r.s("imei") + " " + (me == null ? r.s("user_id") : me.id) + ": " + (act.equals("userAdvise") ? r.s("body") : r.body));
			break;
		default: return null;
		}
		return WeiboApi.ok(x);
	}
	static String or(String v, String old) { return v == null ? old : v; }
	static final List<String> BANNERS = List.of("banner1", "banner2");
	static List<String> frames(User u) {
		List<String> l = new ArrayList<>(BANNERS);
		l.addAll(u.frames);
		return l;
	}
	/** The platform account: its openid, else the token of a token log-in ("OAth*User"), else the account name. */
	static String key(WeiboServer.Req r) { return r.s("openid") != null ? r.s("openid") : "OAth*User".equals(r.s("account")) ? r.s("access_tocken") : r.s("account"); }
	/** A free nick for a platform account: the account name, or the platform's user name for a token log-in. */
	static String nick(WeiboApi s, int pid, String account) {
		String nick = account == null || account.contains("*") ? WeiboApi.PLATFORMS.get(pid) + "用户" : account;
		while (s.byName(nick) != null) nick += s.rnd.nextInt(10);
		return nick;
	}
	static long letters(WeiboApi s, User u, int type, boolean followed) {
		return s.letters.stream().filter(m -> m.to == u.id && m.at > s.read(u, type) && u.follows.contains(m.from) == followed).count();
	}
	static User register(WeiboApi s, String name, String pw, int sex, String email, String phone) {
		if (name != null && s.byName(name) != null) throw new Fail("40011", "昵称已被使用");
		if (email != null && s.byName(email) != null) throw new Fail("40012", "邮箱已被注册");
		if (phone != null && s.byName(phone) != null) throw new Fail("40013", "手机号已被绑定");
		if (pw != null && pw.length() < 6) throw new Fail("40015", "密码至少6位");
		User u = new User();
		u.id = ++s.seq; u.name = name != null ? name : "游客" + u.id; u.guest = name == null; u.pw = pw; u.sex = sex; u.email = email; u.phone = phone;
		s.users.put(u.id, u);
		return u;
	}
	static String login(WeiboApi s, User u, WeiboServer.Req r, X x) {
		String token = Long.toHexString(s.rnd.nextLong()) + Long.toHexString(s.rnd.nextLong());
		s.tokens.put(token, u.id);
		u.imei = or(r.s("imei"), u.imei);
		return WeiboApi.ok(x.e(ConstService.ELE_USER_ID, u.id).e(ConstService.ELE_USER_TOKEN, token).e(ConstService.ELE_USER_PROFILE, s.img(u.img))
				.e("screen_name", u.name).e("right", u.guest ? 0 : 1));
	}
	static String reset(WeiboApi s, User u, X x) {
		u.resetCode = s.code();
		return WeiboApi.ok(x.e("name", u.name).e("authcode", u.resetCode));
	}
}
