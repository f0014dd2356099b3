// Stands in for the weibo client's server: follows, fans, friends and friend requests, black list, user lists,
// letters and message groups, and libraries (video boxes) with members, commits, approvals and group chat.
// Not part of the program.
package stubs.weibo;

import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubs.weibo.WeiboApi.*;

/**
 * Dispatches one request by its action name on the shared in-memory WeiboApi state, which each
 * branch reads and changes directly: users' follow, friend, black and phone sets; the request,
 * notice, activity and letter lists; and the library map with each library's videos, fans, admins,
 * events and chat. Branches that end in break return WeiboApi.ok with whatever they wrote into x;
 * user and video lists are returned straight from s.users or s.videos; an unknown action gives
 * null; and a refused request throws Fail with a code and message. Small static helpers follow
 * route. ids drops ids that have no user. people leaves out guests and one given user.
 * latestBySender keeps the first letter from each sender, in the order WeiboApi.rev gives.
 */
class SocialApi {
	static String route(WeiboApi s, String act, WeiboServer.Req r) {
		X x = new X();
		User me = r.me;
		switch (act) {
		case "followingAdd": {
			User u = s.user(r.l("user_id"));
			if (u == s.me(r)) throw new Fail("40302", "不能关注自己");
			if (s.rel(me, u) >= 5) throw new Fail("40301", "黑名单中的用户不能关注");
			if (me.follows.add(u.id)) s.msg(s.acts, me.id, u.id, 3, null, 0, null);
			break;
		}
		case "followingCancel": s.me(r).follows.remove(r.l("user_id")); break;
		case "followerDelete": s.user(r.l("user_id")).follows.remove(s.me(r).id); break;
		case "loadFollowing": case "loadFollower":
		case "loadFriends": {
			User u = s.user(r.l("user_id"));
			if (!s.inScope(u, "showFriend", me)) throw new Fail("40305", "对方未公开关系列表");
			return s.users(act.equals("loadFollower") ? s.fans(u) : ids(s, act.equals("loadFriends") ? u.friends : u.follows), me, r);
		}
		case "blackListAdd": {
			User u = s.user(r.l("user_id"));
			s.me(r).blacks.add(u.id);
			unfriend(me, u);
			me.follows.remove(u.id);
			u.follows.remove(me.id); break;
		}
		case "blackListDelete": s.me(r).blacks.remove(r.l("user_id")); break;
		case "loadBlackList": return s.users(ids(s, s.me(r).blacks), me, r);
		case "friendsDelete": {
			User u = s.user(r.l("user_id"));
			unfriend(s.me(r), u);
			if (r.i("following") == 0) me.follows.remove(u.id);
			break;
		}
		case "friendsAdd": {
			User u = s.user(r.l("user_id"));
			if (s.me(r).friends.contains(u.id)) throw new Fail("40304", "已经是好友");
			if (me.friends.size() >= me.friendMax) throw new Fail("40303", "好友数已达上限");
			if (s.rel(me, u) >= 5 || u == me) throw new Fail("40305", "对方拒绝接收请求");
			s.reqs.removeIf(q -> q.from == me.id && q.to == u.id);
			Msg q = s.msg(s.reqs, me.id, u.id, 1, r.s("request_des"), 0, null);
			s.msg(s.notices, me.id, u.id, 1, me.name + "请求加你为好友：" + (q.text == null ? "" : q.text), q.id, String.valueOf(me.id)); break;
		}
		case "friendsAllow": {
			Msg q = s.reqs.stream().filter(o -> o.id == r.l("request_id") && o.to == s.me(r).id).findFirst().orElseThrow(() -> new Fail("40306", "请求不存在"));
			User u = s.user(q.from);
			if (r.i("operation") == 1) {
				if (me.friends.size() >= me.friendMax || u.friends.size() >= u.friendMax) throw new Fail("40303", "好友数已达上限");
				me.friends.add(u.id);
				u.friends.add(me.id);
				s.msg(s.acts, me.id, u.id, 7, null, 0, null);
				s.msg(s.notices, me.id, u.id, 5, me.name + "接受了你的好友请求", q.id, null);
			}
			s.reqs.remove(q);
			s.notices.removeIf(n -> n.ref == q.id && n.type == 1); break;
		}
		case "friendsReqList":
			s.me(r);
			for (Msg q : WeiboApi.page(WeiboApi.rev(s.reqs, o -> o.to == me.id), r)) {
				User f = s.users.get(q.from);
				x.o("request").e("request_id", q.id).e("user_id", f.id).e("screen_name", f.name).e("request_des", q.text).e("user_image", s.img(f.img))
						.e("created_at", q.at).c("request");
			}
			break;
		case "loadRecomendUserInfo":
			return s.users(people(s, me).filter(o -> me == null || !me.follows.contains(o.id)).sorted(Comparator.comparingInt(o -> -s.fans(o).size()))
					.collect(Collectors.toList()), me, r);
		case "loadPublicUsers":
			return s.users(people(s, null).filter(o -> o.cat == r.i("type") && (r.i("sex") <= 0 || o.sex == r.i("sex"))).collect(Collectors.toList()), me, r);
		case "loadHotUsers":
			return s.users(people(s, null).filter(o -> (r.i("sex") <= 0 || o.sex == r.i("sex")) && (r.s("local") == null || r.s("local").equals(o.province)))
					.sorted(Comparator.comparingInt(o -> -s.blogsOf(o, null).stream().mapToInt(b -> b.likers.size()).sum())).collect(Collectors.toList()), me, r);
		case "loadLbsLocate": people(s, null).map(o -> o.province).filter(Objects::nonNull).distinct().forEach(p -> x.e("name", p)); break;
		case "loadWeiBoUsers": return s.users(people(s, me).filter(o -> o.binds.containsKey(r.i("account_id"))).collect(Collectors.toList()), me, r);
		case "friendsFromPhoneList": return s.users(people(s, s.me(r)).filter(o -> me.phones.contains(o.phone)).collect(Collectors.toList()), me, r);
		case "uploadPhoneList":
			for (String p : r.body.split("<phone>"))
				if (p.contains("</phone>")) s.me(r).phones.add(p.substring(0, p.indexOf("</phone>")).trim());
			break;
		case "searchUser":
			s.searches.add(r.s("text"));
			return s.users(people(s, null).filter(o -> r.s("text") != null && o.name.contains(r.s("text"))).collect(Collectors.toList()), me, r);
		case "loadDynamicUsers": {
			Blog b = s.blog(r.l("blog_id"), me);
			return s.users("prise".equals(r.s("type")) ? ids(s, b.likers)
					: s.sorted(o -> o.src == b.id && o.vis != 4).stream().map(o -> s.users.get(o.uid)).distinct().collect(Collectors.toList()), me, r);
		}
		// ---------------------------------------------------------------- letters and message groups
		case "sendPrivateMessage": {
			User u = s.user(r.l("toUserId"));
			if (s.rel(s.me(r), u) >= 5 || !s.inScope(u, "lockMessage", me)) throw new Fail("40305", "对方设置了私信权限");
			Post po = r.s("post_id") == null ? null : s.posts.get(r.s("post_id"));
			if (r.s("post_id") != null && (po == null || !po.done)) throw new Fail("40096", "视频未上传完成");
			Msg m = s.msg(s.letters, me.id, u.id, 0, r.s("body"), 0, null);
			m.post = po == null ? null : po.id; m.once = "1".equals(r.s("videoblog_type"));
			x.e("message_id", m.id); break;
		}
		case "loadMessages": {
			long other = r.l("toUserId");
			s.me(r);
			for (Msg m : WeiboApi.page(WeiboApi.rev(s.letters, m -> m.from == me.id && m.to == other || m.to == me.id && m.from == other), r)) {
				Post po = m.post == null ? null : s.posts.get(m.post);
				x.o("message").e("message_type", m.from == me.id ? 1 : 0).e("message_id", m.id).e("create_at", m.at).e("text", m.text);
				if (po != null)
					x.e("videoblog_type", m.once ? 1 : 0).e("splash", s.img(po.cover)).e("videoblog_url", s.base + "down/video/" + po.id + ".mp4").e("videoblog_len", po.len / 1000);
				x.c("message");
			}
			break;
		}
		case "unFollowMessage":
			for (Msg m : WeiboApi.page(latestBySender(s, s.me(r), false), r)) {
				User f = s.users.get(m.from);
				x.o("message").e("user_id", f.id).e("user_image", s.img(f.img)).e("screen_name", f.name).e("create_at", m.at).e("text", m.text)
						.e("count", s.letters.stream().filter(o -> o.to == me.id && o.from == f.id && o.at > s.read(me, 5)).count()).c("message");
			}
			break;
		case "loadMsgGroup": {
			String un = AccountApi.route(s, "unRead", r);
			String[] groups = { "1", "评论", "comment_me_count", "8", "好友请求", "friend_count", "23", "赞和转发", "message_like_tansmit", "20", "通知", "notice_count", "21",
					"好友动态", "message_dynamic", "22", "陌生人私信", "message_stranger", "24", "@我的", "mention_me_count" };
			for (int i = 0; i < groups.length; i += 3)
				x.o("msg").e("type", groups[i]).e("count", WeiboApi.tag(un, groups[i + 2])).e("title", groups[i + 1]).e("time_at", s.now()).c("msg");
			for (Msg m : latestBySender(s, me, true)) {
				User f = s.users.get(m.from);
				x.o("msg").e("type", 5).e("count", s.letters.stream().filter(o -> o.to == me.id && o.from == f.id && o.at > s.read(me, 5)).count()).e("title", f.name)
						.e("time_at", m.at).e("icon", s.img(f.img)).e("txt", m.text).e("umsg_uid", f.id).c("msg");
			}
			break;
		}
		case "loadDynamicMessage": {
			Map<String, List<Msg>> g = new LinkedHashMap<>();
			for (Msg a : WeiboApi.rev(s.acts, a -> s.me(r).follows.contains(a.from))) g.computeIfAbsent(a.from + ":" + a.type, k -> new ArrayList<>()).add(a);
			for (List<Msg> as : WeiboApi.page(new ArrayList<>(g.values()), r)) {
				User f = s.users.get(as.get(0).from);
				x.o("action").e("msg_type", as.get(0).type).o("user").e("user_id", f.id).e("screen_name", f.name).e("action_time", as.get(0).at).e("count", as.size())
						.c("user").o("msg_list");
				as.stream().limit(Math.max(1, r.i("flat"))).forEach(a -> x.o("msg").e("id", a.to).e("image", image(s, a)).c("msg"));
				x.c("msg_list").c("action");
			}
			break;
		}
		case "loadPriseTransMsg":
			for (Blog b : WeiboApi.page(s.sorted(b -> b.uid == s.me(r).id && b.vis != 4), r))
				for (int type = 19; type <= 20; type++) {
					List<Blog> relays = s.sorted(o -> o.src == b.id && o.vis != 4);
					List<Long> who = type == 19 ? new ArrayList<>(b.likers) : relays.stream().map(o -> o.uid).collect(Collectors.toList());
					if (who.isEmpty()) continue;
					long at = type == 20 ? relays.get(0).at : s.acts.stream().filter(a -> a.type == 1 && a.to == b.id).mapToLong(a -> a.at).max().orElse(b.at);
					x.o("action").e("msg_type", type).o("blog").e("videoblog_id", b.id).e("splash", b.splash).e("count", who.size()).e("action_time", at).c("blog").o("user_list");
					who.forEach(id -> x.o("user").e("id", id).e("image", s.img(s.users.get(id).img)).c("user"));
					x.c("user_list").c("action");
				}
			break;
		case "loadAtVideos":
			for (Blog b : WeiboApi.page(s.sorted(b -> b.des != null && b.des.contains("@" + s.me(r).name) && s.sees(b, me)), r))
				x.o("video").e("type", b.src > 0 ? "trans" : "original").e("vid", b.id).e("vlen", b.len).e("vimg", b.splash).e("uid", b.uid)
						.e("nick", s.users.get(b.uid).name).e("txt", b.des).e("time", b.at).c("video");
			break;
		case "deleteMessage":
			if (!s.letters.removeIf(m -> (m.from == s.me(r).id || m.to == me.id) && (m.id == r.l("messageId") || m.from == r.l("user_id") || m.to == r.l("user_id"))))
				throw new Fail("40027", "消息不存在");
			break;
		case "deletePrivateVideo":
		case "videoMsgStatus": {
			long id = r.l(act.equals("videoMsgStatus") ? "message_id" : "messageId");
			Msg m = s.letters.stream().filter(o -> o.id == id && (o.to == s.me(r).id || o.from == me.id)).findFirst().orElseThrow(() -> new Fail("40027", "消息不存在"));
			if (act.equals("deletePrivateVideo"))
				m.post = null;
			else
				x.e("type", m.post == null || m.once && m.played ? 1 : 0);
			m.played |= m.to == me.id && m.post != null; break;
		}
		// ---------------------------------------------------------------- libraries (video boxes)
		case "verifyLibraryName":
			if (s.libs.values().stream().anyMatch(o -> !o.deleted && o.name.equals(r.s("name")))) throw new Fail("40401", "名称已存在");
			break;
		case "createLibraryId": {
			Lib l = new Lib();
			l.id = ++s.seq; l.uid = s.me(r).id;
			s.libs.put(l.id, l);
			x.e("library_id", l.id); break;
		}
		case "createLibrary":
		case "updateLibrary": {
			Lib l = s.libs.get(r.l("library_id"));
			boolean create = act.equals("createLibrary");
			if (l == null || l.deleted == !create || l.uid != s.me(r).id && !(l.admins.contains(me.id) && !create)) throw new Fail("40402", "没有管理权限");
			if (r.s("library_name") == null || s.libs.values().stream().anyMatch(b -> b != l && !b.deleted && r.s("library_name").equals(b.name)))
				throw new Fail("40401", "名称已存在");
			if (create) s.msg(s.acts, me.id, l.id, 5, null, 0, null);
			l.deleted = false; l.name = r.s("library_name"); l.tag = r.s("library_tag"); l.des = r.s("library_des"); l.accept = r.s("library_accept");
			l.capture = r.s("library_capture"); l.rule = r.s("library_capture_rule"); l.logoId = AccountApi.or(r.s("logo_id"), l.logoId);
			l.splashDef = r.s("library_splash_default") != null ? r.i("library_splash_default") : l.splashDef; break;
		}
		case "loadLibraryInfo": s.lib(x, s.lib(r.l("library_id")), me, -1); break;
		case "loadLibraryList": {
			String type = r.s("type") == null ? "createfollow" : r.s("type");
			User w = r.l("user_id") > 0 ? s.user(r.l("user_id")) : type.endsWith("hot") ? null : s.me(r);
			List<Lib> ls = s.libs.values().stream().filter(o -> !o.deleted && type.startsWith("game") == (o.game != null) && (w == null
					|| type.contains("create") && (o.uid == w.id || o.admins.contains(w.id)) || type.contains("follow") && o.fans.contains(w.id))).collect(Collectors.toList());
			ls.sort(Comparator.comparingInt(o -> w == null ? -o.fans.size() : o.uid == w.id ? 0 : 1));
			for (Lib l : WeiboApi.page(ls, r)) s.lib(x, l, me, r.l("blog_id"));
			break;
		}
		case "searchLibrary": case "searchGameLibrary":
			s.searches.add(r.s("text"));
			for (Lib l : WeiboApi.page(s.libs.values().stream().filter(o -> !o.deleted && (o.game != null) == act.contains("Game") && r.s("text") != null
					&& (o.name.contains(r.s("text")) || o.tag != null && o.tag.contains(r.s("text")))).collect(Collectors.toList()), r))
				s.lib(x, l, me, -1);
			break;
		case "loadLibraryVideos": case "loadLibraryApprovalVideos":
		case "loadLibraryUnApprovalVideos": {
			Lib l = act.equals("loadLibraryVideos") ? s.lib(r.l("library_id")) : s.manage(r);
			int state = act.equals("loadLibraryVideos") ? 1 : act.contains("Un") ? 2 : 0;
			List<LibVideo> ls = WeiboApi.rev(l.videos.values(), v -> v.state == state && (r.i("elite") != 1 || (v.gene & 2) != 0) && s.blogs.get(v.blog).vis != 4);
			ls.sort(Comparator.comparingInt(v -> (v.gene & 4) != 0 ? 0 : 1));
			WeiboApi.page(ls, r).forEach(v -> s.video(x, s.blogs.get(v.blog), me, "video", v, null)); break;
		}
		case "loadLibraryApprovalCount": x.e("count", s.manage(r).videos.values().stream().filter(v -> v.state == 0).count()); break;
		case "setLibraryVideo": {
			Lib l = s.manage(r);
			LibVideo v = l.videos.get(r.l("blog_id"));
			if (v == null) throw new Fail("40201", "视频不在盒子中");
			long owner = s.blogs.get(v.blog).uid;
			for (String op : String.valueOf(r.s("operation")).split(",")) {
				if (op.equals("pass")) {
					v.state = 1;
					s.msg(s.notices, me.id, owner, 13, "你的视频被视频盒子“" + l.name + "”采用", 0, String.valueOf(l.id));
					s.msg(l.events, me.id, l.id, 0, "采用了一个视频", 0, null);
				} else if (op.equals("ignore"))
					v.state = 2;
				else if (op.equals("delete"))
					l.videos.remove(v.blog);
				else if (op.endsWith("top") || op.endsWith("gene")) {
					int bit = op.endsWith("top") ? 4 : 2;
					v.gene = op.startsWith("un") ? v.gene & ~bit : v.gene | bit;
					if (!op.startsWith("un"))
						s.msg(s.notices, me.id, owner, bit == 4 ? 12 : 11, "你的视频在“" + l.name + "”中被" + (bit == 4 ? "置顶" : "设为精华"), 0, String.valueOf(l.id));
				}
			}
			v.note = r.p.containsKey("note") ? r.s("note") : v.note; break;
		}
		case "commitLibraryVideo": {
			Lib l = s.lib(r.l("library_id"));
			if (l.stopped) throw new Fail("40403", "该视频盒子已停止投稿");
			for (String id : String.valueOf(r.s("blog_id_str")).split(",")) {
				Blog b = s.blog(Long.parseLong(id.trim()), s.me(r));
				if (b.vis != 0) throw new Fail("40204", "只能投稿公开的视频");
				if (l.videos.containsKey(b.id)) continue;
				LibVideo v = new LibVideo();
				v.blog = b.id; v.at = s.now(); v.state = "auto".equals(l.accept) || l.uid == me.id || l.admins.contains(me.id) ? 1 : 0;
				l.videos.put(b.id, v);
				s.msg(l.events, me.id, l.id, 0, "投稿了视频：" + (b.des == null ? "" : b.des), 0, null);
				if (v.state == 0) s.msg(s.notices, me.id, l.uid, 9, me.name + "向“" + l.name + "”投稿了视频，等待审核", 0, String.valueOf(l.id));
			}
			break;
		}
		case "fellowLibrary": {
			Lib l = s.lib(r.l("library_id"));
			if (l.fans.add(s.me(r).id)) {
				s.msg(s.acts, me.id, l.id, 6, null, 0, null);
				s.msg(l.events, me.id, l.id, 0, "关注了视频盒子", 0, null);
			}
			break;
		}
		case "unfellowLibrary": s.lib(r.l("library_id")).fans.remove(s.me(r).id); break;
		case "libFollowerDel": s.manage(r).fans.remove(r.l("user_id")); break;
		case "loadLibraryFollower": return s.users(ids(s, s.lib(r.l("library_id")).fans), me, r);
		case "setLibrary": {
			Lib l = s.lib(r.l("library_id"));
			if (l.uid != s.me(r).id) throw new Fail("40402", "只有创建者可以操作");
			l.stopped = "stop".equals(r.s("type")) || !"restart".equals(r.s("type")) && l.stopped; l.deleted = "delete".equals(r.s("type"));
			if (l.deleted) l.fans.forEach(f -> s.msg(s.notices, me.id, f, 10, "视频盒子“" + l.name + "”已下线", 0, String.valueOf(l.id)));
			break;
		}
		case "getLibraryAdminList": {
			Lib l = s.lib(r.l("library_id"));
			List<Long> ids = new ArrayList<>(List.of(l.uid));
			ids.addAll(l.admins);
			if ("all".equals(r.s("type"))) l.fans.stream().filter(f -> !l.admins.contains(f) && f != l.uid).forEach(ids::add);
			for (User u : WeiboApi.page(ids(s, ids).stream().filter(u -> r.s("key") == null || u.name.contains(r.s("key"))).collect(Collectors.toList()), r))
				s.user(x, u, me).e("type", u.id == l.uid ? 1 : l.admins.contains(u.id) ? 0 : 2).c("user"); // 0 admin, 1 creator, 2 user
			break;
		}
		case "addLibraryAdmin":
		case "removeLibraryAdmin": {
			Lib l = s.lib(r.l("library_id"));
			User u = s.user(r.l("user_id"));
			if (l.uid != s.me(r).id) throw new Fail("40402", "只有创建者可以设置管理员");
			if (act.startsWith("remove"))
				l.admins.remove(u.id);
			else if (l.admins.add(u.id))
				s.msg(s.notices, me.id, u.id, 16, "你成为了视频盒子“" + l.name + "”的管理员", 0, String.valueOf(l.id));
			break;
		}
		case "sendChatMessage": {
			Lib l = s.lib(r.l("library_id"));
			if (!l.fans.contains(s.me(r).id) && l.uid != me.id && !l.admins.contains(me.id)) throw new Fail("40404", "关注视频盒子后才能群聊");
			x.e("message_id", s.msg(l.chat, me.id, l.id, 0, r.s("message"), 0, null).id); break;
		}
		case "loadChatMessages": {
			long id = r.l("message_id");
			List<Msg> ls = s.lib(r.l("library_id")).chat.stream().filter(m -> id <= 0 || ("0".equals(r.s("type")) ? m.id < id : m.id > id)).collect(Collectors.toList());
			int n = r.i("count") > 0 ? r.i("count") : 20;
			("1".equals(r.s("type")) ? ls.subList(0, Math.min(n, ls.size())) : ls.subList(Math.max(0, ls.size() - n), ls.size())).forEach(m -> s.chat(x, m, 0)); break;
		}
		case "loadLibraryDynamic": {
			Lib l = s.lib(r.l("library_id"));
			WeiboApi.page(WeiboApi.rev(l.events, m -> true), r).forEach(m -> s.chat(x, m, 1));
			if (me != null && (me.id == l.uid || l.admins.contains(me.id))) x.e("approval", l.videos.values().stream().filter(v -> v.state == 0).count());
			break;
		}
		case "loadLibraryUncommitVideos": {
			Lib l = s.lib(r.l("library_id"));
			return s.videos(s.sorted(b -> b.uid == s.me(r).id && b.vis == 0 && !l.videos.containsKey(b.id)), me, r);
		}
		default: return null;
		}
		return WeiboApi.ok(x);
	}
	static List<User> ids(WeiboApi s, Collection<Long> ids) { return ids.stream().map(s.users::get).filter(Objects::nonNull).collect(Collectors.toList()); }
	static Stream<User> people(WeiboApi s, User not) { return s.users.values().stream().filter(o -> !o.guest && o != not); }
	static void unfriend(User a, User b) {
		a.friends.remove(b.id);
		b.friends.remove(a.id);
	}
	static List<Msg> latestBySender(WeiboApi s, User u, boolean followed) {
		Map<Long, Msg> last = new LinkedHashMap<>();
		WeiboApi.rev(s.letters, m -> m.to == u.id && u.follows.contains(m.from) == followed).forEach(m -> last.putIfAbsent(m.from, m));
		return new ArrayList<>(last.values());
	}
	static String image(WeiboApi s, Msg a) {
		if (a.type == 1 || a.type == 2) return s.blogs.get(a.to).splash;
		if (a.type == 5 || a.type == 6) return s.img(s.libs.get(a.to).logoId);
		return s.img(s.users.get(a.to).img);
	}
}
