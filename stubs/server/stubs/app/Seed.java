// Stands in for the program's server: the small data set it starts with. The catalogue (films, clips,
// topics, templates, movie heads) is the server's own; users, works, likes, comments and follows are made
// through the same endpoints the app posts to. Not part of the program.
package stubs.app;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

class Seed {
	static void run(Api a) {
		long f1 = film(a, "海边的夏天", "中国大陆", "剧情,爱情", "2018", "林舟", "一个关于海边小镇的夏天故事", 5820, new Color(0x3a7bd5));
		long f2 = film(a, "星际快递", "美国", "科幻,喜剧", "2020", "J. Miller", "快递员误入星际航线的冒险", 6240, new Color(0x6a3093));
		long f3 = film(a, "老街茶馆", "香港", "剧情,喜剧", "2012", "陈立", "老街上一间茶馆里的众生相", 5400, new Color(0xb06a2c));
		long c1 = clip(a, f1, 60000, 66000, "我喜欢你，像海风一样");
		long c2 = clip(a, f1, 120000, 125000, "夏天还没结束呢");
		long c3 = clip(a, f2, 30000, 36000, "您的包裹已送达火星");
		long c4 = clip(a, f2, 90000, 94000, "宇宙那么大，我只送这一单");
		long c5 = clip(a, f3, 45000, 50000, "喝茶就是要笑着喝");
		clip(a, f3, 300000, 306000, "老板，再来一壶");
		topic(a, "喜剧", "笑,喜剧", "让人笑出声的片段", true, new Color(0xf7b733));
		topic(a, "爱情", "爱,喜欢", "心动的台词都在这里", true, new Color(0xe96443));
		topic(a, "科幻", "星,宇宙", "来自未来的声音", false, new Color(0x2c3e50));
		long t1 = template(a, "生日快乐", "为朋友做一段生日祝福视频", "祝福,生日", new Color(0xff6f91));
		template(a, "旅行日记", "把旅途片段拼成日记", "旅行,字幕", new Color(0x43cea2));
		long t3 = template(a, "搞笑配音", "给经典片段配上你的声音", "喜剧,配音", new Color(0xffc75f));
		JSONObject head = Api.o("name", "漫威", "director", "导演", "movName", "片名", "drawStyle", 1);
		a.movieHeads.add(head);

		String amin = signup(a, "13800000001", "123456", "阿明", new Color(0x4e79a7));
		String xiaoyu = signup(a, "13800000002", "123456", "小雨", new Color(0xf28e2b));
		String laochen = signup(a, "13800000003", "123456", "老陈", new Color(0x59a14f));
		long w1 = work(a, amin, "海边的告白", "用海边的片段拼了一段告白", "爱情", 0, c1, c2);
		long w2 = work(a, xiaoyu, "快递到火星", "给我的快递配了音", "科幻,喜剧", t3, c3, c4);
		long w3 = work(a, laochen, "茶馆里的笑声", "老街茶馆的欢乐时光", "喜剧", 0, c5);
		work(a, amin, "生日快乐小雨", "祝小雨生日快乐", "喜剧", t1, c2);
		call(a, xiaoyu, "creation/like", "id=" + w1);
		call(a, laochen, "creation/like", "id=" + w1);
		call(a, amin, "creation/like", "id=" + w2);
		call(a, xiaoyu, "creation/like", "id=" + w3);
		call(a, xiaoyu, "creation/add_comment", "id=" + w1 + "&content=" + enc("太好看了！"));
		call(a, amin, "creation/add_comment", "id=" + w1 + "&content=" + enc("谢谢喜欢") + "&reply_to=" + a.byNick("小雨").id);
		call(a, laochen, "creation/add_comment", "id=" + w2 + "&content=" + enc("笑死我了"));
		call(a, xiaoyu, "follow/create", "dest_user_id=" + a.byNick("阿明").id);
		call(a, laochen, "follow/create", "dest_user_id=" + a.byNick("阿明").id);
		call(a, amin, "follow/create", "dest_user_id=" + a.byNick("小雨").id);
		call(a, xiaoyu, "sub_section/favorite_add", "id=" + c3);
	}

	static Object call(Api a, String token, String path, String query) {
		return a.handle(new Api.Req(path, query + (token == null ? "" : "&token=" + token)));
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static String signup(Api a, String phone, String pw, String nick, Color c) {
		JSONObject cap = (JSONObject) call(a, null, "user/pre_sms_code", "");
		call(a, null, "user/gen_sms_code", "type=1&phone=" + phone + "&pre_code=" + cap.getString("code") + "&salt=" + cap.getString("salt"));
		call(a, null, "user/verify_sms_code", "type=1&phone=" + phone + "&code=" + a.smsCode(phone));
		Api.Req up = new Api.Req("vlook-video-server/up-img", "id=-1&type=user");
		up.files.put("img", png(c));
		String avatar = ((JSONObject) a.handle(up)).getString("path");
		call(a, null, "user/reg", "account=" + phone + "&password=" + pw + "&nick_name=" + enc(nick) + "&avatar=" + avatar);
		return ((JSONObject) call(a, null, "user/login", "account=" + phone + "&password=" + pw)).getString("token");
	}

	static long work(Api a, String token, String title, String detail, String tags, long tpl, long... clips) {
		String ids = Arrays.stream(clips).mapToObj(String::valueOf).collect(Collectors.joining(","));
		long id = ((JSONObject) call(a, token, "creation/create", "title=" + enc(title) + "&detail=" + enc(detail) + "&sub_section_ids=" + ids
				+ (tpl > 0 ? "&template_id=" + tpl : "") + "&tags=" + enc(tags) + "&duration=" + 6 * clips.length)).getLongValue("id");
		Api.Req up = new Api.Req("vlook-video-server/upload", "id=" + id + "&startindex=0&token=" + token);
		up.data = ("seed video " + id).getBytes(StandardCharsets.UTF_8); // placeholder body, not a playable video
		String video = ((JSONObject) a.handle(up)).getString("path");
		Api.Req img = new Api.Req("vlook-video-server/up-img", "id=" + id + "&token=" + token);
		img.files.put("img", png(new Color(title.hashCode() & 0xffffff)));
		String thumb = ((JSONObject) a.handle(img)).getString("path");
		call(a, token, "creation/update_path", "id=" + id + "&thumbnail=" + thumb + "&path=" + video);
		return id;
	}

	static long film(Api a, String title, String area, String genres, String year, String director, String detail, int sec, Color c) {
		Api.Film f = new Api.Film();
		f.id = ++a.seq;
		f.title = title;
		f.area = area;
		f.genres = genres;
		f.year = year;
		f.director = director;
		f.detail = detail;
		f.duration = sec;
		f.img = image(a, "film/" + f.id + ".png", c);
		a.films.put(f.id, f);
		return f.id;
	}

	static long clip(Api a, long film, int begin, int end, String text) {
		Api.Fod f = new Api.Fod();
		f.id = ++a.seq;
		f.film = film;
		f.begin = begin;
		f.end = end;
		f.duration = end - begin + 2000;
		f.zsBegin = begin;
		f.zsEnd = end;
		f.text = text;
		f.video = "clip/" + f.id + ".mp4";
		a.files.put(f.video, ("clip " + f.id + " " + text).getBytes(StandardCharsets.UTF_8)); // placeholder body, not a playable video
		f.img = image(a, "clip/" + f.id + ".png", new Color(text.hashCode() & 0xffffff));
		a.fods.put(f.id, f);
		return f.id;
	}

	static void topic(Api a, String name, String words, String detail, boolean activity, Color c) {
		Api.Topic t = new Api.Topic();
		t.id = ++a.seq;
		t.name = name;
		t.words = words;
		t.detail = detail;
		t.activity = activity;
		t.thumb = image(a, "topic/" + t.id + ".png", c);
		a.topics.put(t.id, t);
	}

	static long template(Api a, String title, String detail, String tags, Color c) {
		Api.Tpl t = new Api.Tpl();
		t.id = ++a.seq;
		t.title = title;
		t.detail = detail;
		t.tags = tags;
		t.img = image(a, "tpl/" + t.id + ".png", c);
		t.url = "tpl/" + t.id;
		// its package, fetched on "start creating": config.json as TplReader reads it, the textures it lists (a base
		// video, placeholder bytes, and an image slot) and the frame records of config.draw.byt (layers 0 and 1, no moves)
		int frames = 50;
		a.files.put(t.url + "/config.json", JSON.toJSONString(Api.o("ver", 1, "w", 720, "h", 1280, "frames", frames, "textures", Arrays.asList(
				Api.o("type", 0, "file", "base.mp4"), Api.o("type", 2, "file_model", "m1", "ratio", "9:16", "cord", new int[]{0, 0, 0, 1280, 720, 0, 720, 1280}))))
				.getBytes(StandardCharsets.UTF_8));
		a.files.put(t.url + "/base.mp4", ("template video " + t.id + " " + title).getBytes(StandardCharsets.UTF_8));
		image(a, t.url + "/m1", c.darker());
		ByteBuffer draw = ByteBuffer.allocate(frames * 16).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames; i++) {
			draw.putInt(i * 40000).putShort((short) 2);
			for (short tex = 0; tex < 2; tex++)
				draw.putShort(tex).put((byte) 0).put((byte) 0).put((byte) 0);
		}
		a.files.put(t.url + "/config.draw.byt", draw.array());
		a.tpls.put(t.id, t);
		return t.id;
	}

	static String image(Api a, String path, Color c) {
		a.files.put(path, png(c));
		return path;
	}

	static byte[] png(Color c) {
		BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 160, 90);
		g.setColor(c.brighter());
		g.fillOval(55, 20, 50, 50);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}
}
