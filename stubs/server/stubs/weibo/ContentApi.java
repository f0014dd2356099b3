// Stands in for the weibo client's server: blogs (video posts) with publish and uploads, relay, comment, like,
// favourite and visibility, links, squares, categories and topics, and the mall's items, cards, badges, tasks
// and rewards. Not part of the program.
package stubs.weibo;

import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stubs.weibo.WeiboApi.*;

class ContentApi {
	static final Pattern TOPIC = Pattern.compile("#([^#\\s]+)#");
	/** The client's page for each task (VTask.SKIP_PAGE_*): sign-in, camera, square, home, phone binding. */
	static final Map<String, Integer> TASK_PAGES = Map.of("sign", 1, "publish", 2, "follow", 3, "comment", 4, "phone", 22);
	static String route(WeiboApi s, String act, WeiboServer.Req r) {
		X x = new X();
		User me = r.me;
		switch (act) {
		case "loadAllVideos": return s.videos(s.sorted(o -> (o.uid == s.me(r).id || me.follows.contains(o.uid) || me.friends.contains(o.uid)) && s.sees(o, me)), me, r);
		case "loadMyVideos": return s.videos(s.blogsOf(s.me(r), me), me, r);
		case "loadPublicVideos": return s.videos(s.sorted(o -> o.vis == 0), me, r);
		case "loadVideos": return s.videos(s.blogsOf(s.user(r.l("user_id")), me), me, r);
		case "loadDynamicVideos": {
			User u = s.user(r.l("user_id"));
			String type = String.valueOf(r.s("type"));
			Predicate<Msg> mine = c -> c.from == u.id;
			for (Blog o : WeiboApi.page(s.maxId(s.sorted(o -> s.sees(o, me) && (type.equals("prise") ? u.likes.contains(o.id) : type.equals("comment")
					? s.comments.values().stream().anyMatch(c -> c.to == o.id && mine.test(c)) : o.uid == u.id && (o.recom || o.elite))), r), r))
				s.video(x, o, me, "video", null, !type.equals("comment") ? null
						: WeiboApi.rev(s.comments.values(), c -> c.to == o.id && mine.test(c)).get(0).text);
			break;
		}
		case "loadRankVideos": {
			List<Blog> ls = s.sorted(o -> o.vis == 0);
			ls.sort(Comparator.comparingInt(o -> r.i("videoType") == 2 ? -o.likers.size() : -o.plays));
			return s.videos(ls, me, r);
		}
		case "loadClassificationVideos": {
			String cat = String.valueOf(r.i("classification"));
			long[] top = currentTop(s, cat);
			List<Blog> ls = s.sorted(o -> o.vis == 0 && cat.equals(o.cat));
			ls.sort(Comparator.comparingInt(o -> top != null && o.id == top[0] ? 0 : o.recom || o.elite ? 1 : 2));
			return s.videos(ls, me, r);
		}
		case "loadTrendVideos": {
			String name = r.s("topic") != null ? r.s("topic")
					: s.topics.stream().filter(t -> t.get("topic_id").equals(r.s("topic_id"))).map(t -> t.get("name")).findFirst().orElseThrow(() -> new Fail("40501", "话题不存在"));
			return s.videos(s.sorted(o -> o.vis == 0 && o.des != null && o.des.contains("#" + name + "#")), me, r);
		}
		case "loadRelatedVideos": {
			Blog b = s.blog(r.l("blog_id"), me);
			s.blogsOf(s.users.get(b.uid), me).stream().filter(o -> o.id != b.id).limit(6).forEach(o -> x.o("video").e("videoblog_id", o.id).e("splash", o.splash).c("video"));
			s.libs.values().stream().filter(l -> !l.deleted && l.videos.containsKey(b.id))
					.forEach(l -> x.o("library").e("library_id", l.id).e("library_name", l.name).e("library_splash", s.img(l.logoId)).c("library")); break;
		}
		case "loadDayVideoPush":
			s.sorted(o -> o.vis == 0 && o.at > s.now() - WeiboApi.DAY).stream().max(Comparator.comparingInt(o -> o.likers.size())).ifPresent(o -> s.video(x, o, me, "video", null, null));
			break;
		case "loadCompositeVideos":
			for (Blog o : WeiboApi.page(s.sorted(o -> o.uid == s.me(r).id && o.vis != 4 && (!o.likers.isEmpty() || s.comments(o) > 0)), r)) {
				x.o("video").e("user_id", me.id).e("screen_name", me.name).e("user_image", s.img(me.img)).e("videoblog_id", o.id).e("videoblog_url", o.url).e("content", o.des)
						.e("visibility", o.vis).e("created_at", o.at).e("videoblog_len", o.len).e("splash", o.splash).e("comment", s.comments(o)).e("praise", o.likers.size())
						.e("playback", o.plays).o("comments");
				s.comments.values().stream().filter(c -> c.to == o.id).forEach(c -> s.comment(x, c, "create_at"));
				x.c("comments").o("user_praise");
				o.likers.forEach(id -> x.o("user").e("user_id", id).e("user_image", s.img(s.users.get(id).img)).c("user"));
				x.c("user_praise").c("video");
			}
			break;
		case "loadVideoInfo": s.video(x, s.blog(r.l("videoblog_id"), me), me, "video", null, null); break;
		case "loadRelayVideos": return s.videos(s.sorted(o -> o.src > 0 && s.blogs.get(o.src).uid == s.me(r).id && o.vis != 4), me, r);
		case "loadVideoDynamic": {
			Blog o = s.blog(r.l("videoblog_id"), me);
			User w = s.users.get(o.uid);
			x.e("favorites", s.users.values().stream().filter(f -> f.favs.contains(o.id)).count()).e("trans", s.blogs.values().stream().filter(t -> t.src == o.id && t.vis != 4).count())
					.e("comment", s.comments(o)).e("praise", o.likers.size()).e("playback", o.plays).e("fav", me != null && me.favs.contains(o.id) ? 1 : 0)
					.e("liked", me != null && o.likers.contains(me.id) ? 1 : 0).e("recom", o.recom ? 1 : 0).e("gene", o.elite ? 1 : 0)
					.e("reward", w.rewardNotice != null && w != me ? 1 : 0); break;
		}
		case "searchVideo":
			s.searches.add(r.s("text"));
			return s.videos(s.sorted(o -> o.vis == 0 && r.s("text") != null && o.des != null && o.des.contains(r.s("text"))), me, r);
		case "commentVideo": {
			Blog b = s.blog(r.l("videoblog_id"), s.me(r));
			Msg to = s.comments.get(r.l("replyed_comment_id"));
			if (!s.inScope(s.users.get(b.uid), "lockBlogComment", me)) throw new Fail("40306", "对方设置了评论权限");
			if (r.s("text") == null) throw new Fail("40502", "评论内容不能为空");
			if (r.l("replyed_comment_id") > 0 && (to == null || to.to != b.id)) throw new Fail("40503", "回复的评论不存在");
			Msg c = s.msg(new ArrayList<>(), me.id, b.id, 0, r.s("text"), to == null ? 0 : to.id, null);
			s.comments.put(c.id, c);
			s.msg(s.acts, me.id, b.id, 2, null, 0, null);
			x.e("comment_id", c.id); break;
		}
		case "deleteComment": {
			Msg c = s.comments.get(r.l("comment_id"));
			if (c == null || c.from != s.me(r).id && s.blogs.get(c.to).uid != me.id) throw new Fail("40205", "不能删除该评论");
			s.comments.remove(c.id); break;
		}
		case "relayVideo": {
			Blog src = s.blog(r.l("videoblog_id"), s.me(r)), root = src.src > 0 ? s.blogs.get(src.src) : src;
			if (!s.inScope(s.users.get(root.uid), "lockTrans", me)) throw new Fail("40307", "对方设置了转发权限");
			Blog o = newBlog(s, me, r.s("text"), r);
			o.src = root.id;
			x.e("blog_id", o.id); break;
		}
		case "shareTianyiFriend": case "emailShare":
			s.outbox.add(act + ":" + AccountApi.or(r.s("email"), r.s("friends")) + " " + s.blog(r.l(act.equals("emailShare") ? "blog_id" : "videoblog_id"), s.me(r)).id + " "
					+ r.s("content")); break;
		case "getVideoVisibility":
		case "modifyVideoVisibility": {
			Blog b = s.blog(r.l("videoBlogId"), s.me(r));
			if (b.uid != me.id) throw new Fail("40203", "只能修改自己的视频");
			if (act.startsWith("modify")) {
				b.vis = r.i("visibility"); b.toUsers = b.vis == 3 ? r.s("toUserIds") : null;
			}
			x.e("visibility", b.vis).e("toUserIds", b.toUsers); break;
		}
		case "loadComments": {
			long blog = r.l("blog_id");
			if (blog > 0)
				s.blog(blog, me);
			else
				s.me(r);
			WeiboApi.page(WeiboApi.rev(s.comments.values(), c -> blog > 0 ? c.to == blog
					: c.from != me.id && (s.blogs.get(c.to).uid == me.id || s.comments.containsKey(c.ref) && s.comments.get(c.ref).from == me.id)), r)
					.forEach(c -> s.comment(x, c, "created_at")); break;
		}
		case "addPraise": {
			Blog b = s.blog(r.l("videoblog_id"), s.me(r));
			if (!b.likers.add(me.id)) throw new Fail("40065", "已经赞过了");
			me.likes.add(b.id);
			s.msg(s.acts, me.id, b.id, 1, null, 0, null);
			if (b.uid != me.id) s.msg(s.notices, me.id, b.uid, 4, me.name + "赞了你的视频", 0, String.valueOf(b.id));
			break;
		}
		case "cancelPraise":
			if (!s.blog(r.l("videoblog_id"), s.me(r)).likers.remove(me.id)) throw new Fail("40066", "还没有赞过");
			me.likes.remove(r.l("videoblog_id")); break;
		case "loadPriseVideos": return s.videos(recent(s, s.me(r).likes, me), me, r);
		case "setClassificationVideo": {
			Blog b = s.blog(r.l("blog_id"), s.me(r));
			String op = String.valueOf(r.s("operation"));
			b.cat = op.equals("recom") || op.equals("gene") ? String.valueOf(r.i("classification")) : b.cat;
			b.recom = op.equals("recom") || b.recom && !op.equals("unrecom");
			b.elite = op.equals("gene") || b.elite && !op.equals("ungene"); break;
		}
		case "favoritesAdd": {
			Blog b = s.blog(r.l("videoblog_id"), s.me(r));
			if (me.favs.add(b.id) && b.uid != me.id) s.msg(s.notices, me.id, b.uid, 3, me.name + "收藏了你的视频", 0, String.valueOf(b.id));
			break;
		}
		case "favoritesDelete": s.me(r).favs.remove(r.l("videoblog_id")); break;
		case "favoritesList": return s.videos(recent(s, s.me(r).favs, me), me, r);
		case "reportVideo": case "reportComment":
			s.logs.add(act + ":" + AccountApi.or(r.s("videoBlogId"), r.s("commentId")) + " " + s.me(r).id + " " + r.s("text")); break;
		case "videoDelete": {
			Blog b = s.blog(r.l("videoBlogId"), s.me(r));
			if (b.uid != me.id) throw new Fail("40203", "只能删除自己的视频");
			b.vis = 4; break;
		}
		case "createHyperLink":
		case "updateHyperLink": {
			Link k = act.startsWith("create") ? new Link() : s.links.get(r.l("link_id"));
			if (s.me(r).guest || k == null || k.uid != 0 && k.uid != me.id) throw new Fail("40206", "没有链接权限");
			if (k.uid == 0) {
				k.id = ++s.seq; k.uid = me.id;
				s.links.put(k.id, k);
			}
			k.text = AccountApi.or(r.s("text"), k.text); k.android = AccountApi.or(r.s("android_link"), k.android);
			k.web = AccountApi.or(r.s("web_link"), k.web); k.ios = AccountApi.or(r.s("ios_link"), k.ios);
			k.iosBreak = AccountApi.or(r.s("ios_break_link"), k.iosBreak);
			x.e("link_id", k.id); break;
		}
		case "deleteHyperLink":
			if (!s.links.containsKey(r.l("link_id")) || s.links.get(r.l("link_id")).uid != s.me(r).id) throw new Fail("40206", "没有链接权限");
			s.links.remove(r.l("link_id")); break;
		case "loadHyperLinkList":
			for (Link k : WeiboApi.page(s.links.values().stream().filter(k -> k.uid == s.me(r).id).collect(Collectors.toList()), r))
				x.o("link").e("link_id", k.id).e("text", k.text).e("android_link", k.android).e("ios_link", k.ios).e("ios_break_link", k.iosBreak).e("web_link", k.web).c("link");
			break;
		case "videoOutsite": {
			Blog o = s.blogs.values().stream().filter(t -> t.vis != 4 && t.outUrl != null && t.outUrl.equals(r.s("out_url"))).findFirst()
					.orElseThrow(() -> new Fail("40201", "没有该页面的视频"));
			x.e("video", "[title_js]'" + js(o.des) + "'[title_js][logo_js]'" + js(o.splash) + "'[logo_js][mp4_js]document.querySelector('video').src[mp4_js][play_h5]1[play_h5]");
			break;
		}
		case "loadSquare2":
			if (me != null && "true".equals(r.s("reset"))) me.square = null;
			return me != null && me.square != null ? "<ret><" + WeiboApi.RV + ">ok</" + WeiboApi.RV + ">" + me.square + "</ret>" : WeiboApi.ok(square(s, true));
		case "uploadSquare2": {
			int a = r.body.indexOf("<ret>"), b = r.body.lastIndexOf("</ret>");
			if (a < 0 || b < a || !r.body.contains("<square>")) throw new Fail("40504", "广场数据格式错误");
			s.me(r).square = r.body.substring(a + 5, b); break;
		}
		case "loadSquareItem": return WeiboApi.ok(square(s, false));
		case "loadClassificationOptions": return s.cats(0);
		case "loadUserCategory": return s.cats(1);
		case "loadVideoRank": return s.cats(2);
		case "loadSearchHotKey": {
			Map<String, Long> n = s.searches.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(k -> k, Collectors.counting()));
			List<String> keys = n.keySet().stream().sorted(Comparator.comparingLong(k -> -n.get(k))).limit(12).collect(Collectors.toList());
			s.topics.stream().map(t -> t.get("name")).filter(t -> !keys.contains(t)).forEach(keys::add);
			keys.forEach(k -> x.e("key", k)); break;
		}
		case "loadTrendsKey": s.topics.forEach(t -> x.e("key", t.get("name"))); break;
		case "loadSquareTrends": s.topics.forEach(t -> x.o("topic").e("topic_id", t.get("topic_id")).e("name", t.get("name")).c("topic")); break;
		// ---------------------------------------------------------------- publish: setup, parts, trace, finish, cover, publish
		case "VideoSetupService": {
			long uid = me != null ? me.id : Long.parseLong(tag(r.body, "user_id", "-1"));
			String md5 = tag(r.body, "md5", null);
			if (!s.users.containsKey(uid)) throw new Fail("40024", "登录已失效,请重新登录");
			Post po = s.posts.values().stream().filter(p -> p.uid == uid && !p.done && p.md5 != null && p.md5.equals(md5)).findFirst().orElse(new Post());
			if (po.id == null) {
				po.id = "p" + (++s.seq); po.uid = uid; po.md5 = md5; po.size = Long.parseLong(tag(r.body, "size", "0"));
				po.len = Integer.parseInt(tag(r.body, "length", "0"));
				s.posts.put(po.id, po);
			}
			x.e("post_id", po.id).e("post_uri", s.base + "down/servlet/VideoPostService").e("startindex", po.data.size()); break;
		}
		case "VideoPostService": {
			Post po = post(s, r);
			if (r.l("startindex") == po.data.size() && WeiboApi.crcOk(r.bytes, r)) po.data.write(r.bytes, 0, r.bytes.length);
			x.e("startindex", po.data.size()); break;
		}
		case "VideoTraceService": case "VideoPauseService": x.e("startindex", post(s, r).data.size()); break;
		case "VideoCancelService": s.posts.remove(post(s, r).id); break;
		case "VideoFinishService": {
			Post po = post(s, r);
			if (po.data.size() != po.size || po.md5 != null && !po.md5.equalsIgnoreCase(WeiboServer.md5(po.data.toByteArray()))) {
				po.data.reset();
				throw new Fail("40098", "文件校验失败");
			}
			if (r.l("mxlen") > 0 && po.len / 1000 > r.l("mxlen")) throw new Fail("40099", "视频时长超过限制");
			po.done = true; break;
		}
		case "CoverUploadM": {
			Post po = post(s, r);
			po.cover = s.saveImg(r.bytes);
			if (s.blogs.containsKey(po.blog)) s.blogs.get(po.blog).splash = s.img(po.cover);
			x.e("image_id", po.cover); break;
		}
		case "videoPublish": {
			Post po = r.s("out_url") == null ? post(s, r) : null;
			if (po != null && !po.done) throw new Fail("40096", "视频未上传完成");
			if (po != null && s.blogs.containsKey(po.blog)) {
				Fail f = new Fail("40082", "视频已发布");
				f.extra.e("blog_id", po.blog);
				throw f;
			}
			Blog o = newBlog(s, s.me(r), "...".equals(r.s("des")) ? null : r.s("des"), r);
			o.vis = Math.max(0, r.i("visibility")); o.toUsers = o.vis == 3 ? r.s("toUserIds") : null;
			o.linkId = s.links.containsKey(r.l("link_id")) ? r.l("link_id") : 0;
			o.url = po != null ? s.base + "down/video/" + po.id + ".mp4" : r.s("out_url"); o.outUrl = po != null ? null : o.url;
			o.len = po != null ? po.len / 1000 : 0; o.splash = po != null ? s.img(po.cover) : r.s("logo_url");
			if (po != null) po.blog = o.id;
			x.e("blog_id", o.id); break;
		}
		case "splashPublish": {
			Blog b = s.blog(r.l("blog_id"), s.me(r));
			if (b.uid != me.id || !s.images.containsKey(r.s("cover_index"))) throw new Fail("40203", "只能修改自己的视频");
			b.splash = s.img(r.s("cover_index")); break;
		}
		// ---------------------------------------------------------------- mall
		case "loadFrameEffectsList":
			for (Map<String, String> e : s.effects)
				x.o("effect").e("effect_id", e.get("effect_id")).e("effect_text", e.get("effect_text")).e("url", e.get("icon")).e("icon", e.get("icon")).e("style", e.get("style"))
						.e("item_id", e.get("item_id")).e("vbean", e.get("vbean")).e("buy", me != null && me.items.contains(e.get("item_id")) || "0".equals(e.get("vbean")) ? 1 : 0)
						.e("time", e.get("time")).c("effect");
			break;
		case "itemOrder":
		case "itemPrice": {
			String item = act.equals("itemOrder") ? r.s("item_id") : r.s("type") + ":" + r.s("id");
			int price = item != null && item.startsWith("card:") ? 10 : s.effects.stream().filter(e -> e.get("item_id").equals(item)).map(e -> Integer.parseInt(e.get("vbean")))
					.findFirst().orElseThrow(() -> new Fail("40311", "商品不存在"));
			if (act.equals("itemOrder")) {
				if (s.me(r).vbean < price) throw new Fail("40300", "V豆不足");
				s.bean(me, -price, "购买" + item);
				if (item.startsWith("card:"))
					x.e("count", me.cards.merge(item.substring(5), 1, Integer::sum));
				else
					me.items.add(item);
			}
			x.e("price", price).e("vbean", me == null ? null : me.vbean); break;
		}
		case "myCard": x.e("count", s.me(r).cards.getOrDefault(r.s("card_id"), 0)); break;
		case "useCard":
		case "useTopCard": {
			String card = act.equals("useCard") ? r.s("card_id") : "置顶卡";
			if (s.me(r).cards.getOrDefault(card, 0) <= 0) throw new Fail("40310", "没有可用的" + card);
			if (act.equals("useTopCard")) {
				Blog b = s.blog(r.l("blog_id"), me);
				if (b.uid != me.id || b.vis != 0) throw new Fail("40203", "只能置顶自己的公开视频");
				List<long[]> q = s.tops.computeIfAbsent(r.s("classification"), k -> new ArrayList<>());
				q.add(new long[] { b.id, Math.max(s.now(), q.stream().mapToLong(t -> t[1] + 3 * WeiboApi.HOUR).max().orElse(0)) });
				b.cat = r.s("classification");
				topStatus(s, r, x);
			}
			if (card.equals("好友卡")) me.friendMax += 50; // a friend card raises the friend limit by 50
			x.e("count", me.cards.merge(card, -1, Integer::sum)); break;
		}
		case "classificationTopStatus": topStatus(s, r, x).e("count", me == null ? null : me.cards.getOrDefault("置顶卡", 0)); break;
		case "myVBean": x.e("vbean", s.me(r).vbean); break;
		case "loadBadgeList": {
			User u = r.l("user_id") > 0 ? s.user(r.l("user_id")) : s.me(r);
			s.badges.stream().filter(g -> taskDone(s, u, g.get("badge_id"))).forEach(g -> x.m("badge", g)); break;
		}
		case "setBadges": {
			List<String> want = Arrays.stream(String.valueOf(r.s("badge")).split(",")).filter(g -> !g.isEmpty() && !g.equals("null")).collect(Collectors.toList());
			for (String g : want)
				if (!taskDone(s, s.me(r), g)) throw new Fail("40312", "还没有获得该徽章");
			s.me(r).chosen.clear();
			me.chosen.addAll(want); break;
		}
		case "removeBadge": s.me(r).chosen.remove(r.s("badge_id")); break;
		case "myTask":
			checkTasks(s, s.me(r));
			for (Map<String, String> t : s.tasks) {
				boolean done = taskDone(s, me, t.get("type"));
				x.o("task").e("task_id", t.get("task_id")).e("page_id", TASK_PAGES.get(t.get("type"))).e("param_id", t.get("type")).e("title", t.get("title")).e("desc", t.get("title"))
						.e("vbean", t.get("vbean")).e("exp", t.get("exp")).e("finish", done ? 1 : 0).e("process", done ? "1/1" : "0/1").e("type", t.get("type").equals("sign") ? "daily" : "grow").c("task");
			}
			break;
		case "update":
			s.me(r).rewardNotice = AccountApi.or(r.s("notice"), me.rewardNotice);
			me.rewardDoc = AccountApi.or(r.s("document"), me.rewardDoc);
			me.rewardAudit = 1; break;
		case "get": {
			User u = s.user(r.l("uid"));
			x.e("audit_status", u.rewardAudit).e("notice", u.rewardNotice).e("document", u.rewardDoc); break;
		}
		default: return null;
		}
		return WeiboApi.ok(x);
	}
	/** A new blog by me; #topic# names become topics, and a topic naming a channel puts the blog in that channel. */
	static Blog newBlog(WeiboApi s, User me, String des, WeiboServer.Req r) {
		Blog o = new Blog();
		o.id = ++s.seq; o.uid = me.id; o.des = des; o.at = s.now(); o.lbs = r.s("position");
		o.client = AccountApi.or(r.s("clientType"), r.s("client"));
		s.blogs.put(o.id, o);
		for (Matcher m = TOPIC.matcher(des == null ? "" : des); m.find();) {
			String name = m.group(1);
			if (s.topics.stream().noneMatch(t -> t.get("name").equals(name))) s.topics.add(WeiboApi.rec("topic_id", ++s.seq, "name", name));
			s.cats.stream().filter(c -> c.get("type").equals("0") && c.get("name").equals(name)).findFirst().ifPresent(c -> o.cat = c.get("id"));
		}
		if (r.s("account_id") != null)
			for (String a : r.s("account_id").split(","))
				if (me.binds.containsKey(Integer.parseInt(a.trim())))
					s.outbox.add("share:" + a + ":" + me.binds.get(Integer.parseInt(a.trim())) + " " + o.id + " " + o.des);
		return o;
	}
	static List<Blog> recent(WeiboApi s, Set<Long> ids, User me) {
		return WeiboApi.rev(ids.stream().map(s.blogs::get).collect(Collectors.toList()), o -> o != null && s.sees(o, me));
	}
	static Post post(WeiboApi s, WeiboServer.Req r) {
		Post po = s.posts.get(r.s("post_id"));
		if (po == null) throw new Fail("40095", "上传任务不存在,请重新开始");
		return po;
	}
	static String tag(String xml, String tag, String def) {
		Matcher m = Pattern.compile("<\\s*" + tag + ">\\s*(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?\\s*<\\s*/\\s*" + tag + ">").matcher(xml);
		return m.find() ? m.group(1) : def;
	}
	static String js(String v) { return v == null ? "" : v.replace("\\", "\\\\").replace("'", "\\'"); }
	static long[] currentTop(WeiboApi s, String cat) {
		long now = s.now();
		return s.tops.getOrDefault(cat, Collections.emptyList()).stream().filter(t -> t[1] <= now && now < t[1] + 3 * WeiboApi.HOUR).findFirst().orElse(null);
	}
	/** Whether the blog is on top of the channel now, how many wait before it, and its delay in seconds. */
	static X topStatus(WeiboApi s, WeiboServer.Req r, X x) {
		long[] top = currentTop(s, r.s("classification"));
		List<long[]> q = s.tops.getOrDefault(r.s("classification"), Collections.emptyList());
		long[] mine = q.stream().filter(t -> t[0] == r.l("blog_id") && t[1] + 3 * WeiboApi.HOUR > s.now()).findFirst().orElse(null);
		return x.e("top", top != null && top[0] == r.l("blog_id") ? 1 : 0).e("queue", q.stream().filter(t -> t[1] > s.now() && (mine == null || t[1] < mine[1])).count())
				.e("delay", mine == null ? 0 : Math.max(0, (mine[1] - s.now()) / 1000));
	}
	static boolean taskDone(WeiboApi s, User u, String type) {
		switch (type) {
		case "publish": return s.blogs.values().stream().anyMatch(o -> o.uid == u.id && o.vis != 4);
		case "follow": return !u.follows.isEmpty();
		case "comment": return s.comments.values().stream().anyMatch(c -> c.from == u.id);
		case "phone": return u.phone != null;
		case "sign": return u.signs.contains(s.now() / WeiboApi.DAY);
		default: return false;
		}
	}
	/** Rewards each finished task once (daily ones once a day): V-beans, an event and a notice. */
	static void checkTasks(WeiboApi s, User u) {
		for (Map<String, String> t : s.tasks)
			if (taskDone(s, u, t.get("type")) && u.rewarded.add(t.get("task_id") + (t.get("type").equals("sign") ? ":" + s.now() / WeiboApi.DAY : ""))) {
				String text = "完成任务“" + t.get("title") + "”，获得" + t.get("vbean") + "V豆";
				s.bean(u, Integer.parseInt(t.get("vbean")), text);
				s.events.add(WeiboApi.rec("user", u.id, "event_id", ++s.seq, "type", 4, "text", text, "id", t.get("task_id"), "creat_at", s.now()));
				s.msg(s.notices, 0, u.id, 19, text, 0, t.get("task_id"));
			}
	}
	/** The default square: channels, topics, libraries and user categories, 2x2 tiles three to a row (placed) or as a pick list. */
	static X square(WeiboApi s, boolean placed) {
		List<String[]> items = new ArrayList<>();
		s.cats.stream().filter(c -> c.get("type").equals("0")).forEach(c -> items.add(new String[] { "category", c.get("id"), c.get("name"), logo(s, o -> c.get("id").equals(o.cat)) }));
		s.topics.forEach(t -> items.add(new String[] { "trend", t.get("name"), "#" + t.get("name") + "#", logo(s, o -> o.des != null && o.des.contains("#" + t.get("name") + "#")) }));
		s.libs.values().stream().filter(l -> !l.deleted).forEach(l -> items.add(new String[] { "library", String.valueOf(l.id), l.name, s.img(l.logoId) }));
		s.cats.stream().filter(c -> c.get("type").equals("1")).forEach(c -> items.add(new String[] { "users", c.get("id"), c.get("name"), null }));
		X x = new X().e("cols", 6).o("square");
		for (int i = 0; i < items.size(); i++) {
			String[] it = items.get(i);
			x.o("item").e("id", i + 1).e("type", it[0]).e("subtype", "").e("param", it[1]).e("logo", it[3] == null ? "" : it[3]).e("title", it[2]).e("show", 1).e("edit", 1)
					.e("postion", placed ? (i % 3) * 2 + "," + (i / 3) * 2 + ",2,2" : null).c("item");
		}
		return x.c("square");
	}
	static String logo(WeiboApi s, Predicate<Blog> f) {
		return s.sorted(o -> o.vis == 0 && f.test(o)).stream().map(o -> o.splash).filter(Objects::nonNull).findFirst().orElse(null);
	}
}
