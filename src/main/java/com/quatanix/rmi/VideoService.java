/*
 * Builds request URLs for a video-creation backend and hands them to the inherited invoke
 * overloads, which return a success flag, one parsed object, a parsed list or a raw string. The
 * list and object calls also pass a tag string (fixed, or built from an id), and many pass an
 * offset and a refresh flag. Creating a work posts a form built from a Draft and returns the new
 * id. Image and stream uploads go to a second base URL through a fresh GenericService from
 * generateGenericService. Comment replies rebuild a local Comment from the response id.
 */
package com.quatanix.rmi;

import com.quatanix.create.movie.MovieHead;
import com.quatanix.model.ActivityBean;
import com.quatanix.model.Comment;
import com.quatanix.model.DataUp;
import com.quatanix.model.Draft;
import com.quatanix.model.Film;
import com.quatanix.model.Fodder;
import com.quatanix.model.FodderTplOpus;
import com.quatanix.model.OpusInDetail;
import com.quatanix.model.Recom;
import com.quatanix.model.Topic;
import com.quatanix.model.Us;
import com.quatanix.model.VOpus;
import com.widget.JSONProxy;
import com.widget.LibApp;
import com.widget.http.HttpUrl;
import com.widget.service.AbstractService;
import com.widget.service.GenericService;
import com.widget.service.JsonHelper;
import com.widget.util.FileIO;
import com.widget.util.Helper;
import com.widget.video.MediaExtractorBox;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoService extends AbstractService {

	public boolean logShareAction(long id, String type) {
		// The id and type go in unencoded; only the client identifier is URL-encoded.
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("ri/creation_share?")
				.append("creation_id=").append(id)
				.append("&open_id=").append(type)
				.append("&client=").append(HttpUrl.encode(LibApp.CLIENT_IDENTIFIER))
		);
	}

	public List<ActivityBean> listActivity() {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("portal/activities?"), 0, true, "activities_list", ActivityBean.class);
	}

	public List<Recom> listRecommends(int offset, boolean isRefresh, String legacyOpusIds) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		hurl.append("portal/recommends?");
		// Page offsets are only sent for a later page, that is when offset is above zero and an id
		// string is given; the first page sends the bare query.
		if (offset > 0 && legacyOpusIds != null) {
			hurl.append("next_offsets=").append(legacyOpusIds);
		}
		return invoke(hurl, offset, isRefresh, "recommends_list", Recom.class);
	}

	public String[] loadSearchAreas() {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		// 7 * 24 * 3600 * 1000L is 604800000, a seven-day span in milliseconds; the L keeps the
		// product in long arithmetic. The areas, years and genres loaders each pass this same
		// span.
		return invoke(hurl.append("film/define_areas?"), false, 7 * 24 * 3600 * 1000L, "SearchAreas", String[].class);
	}

	public String[] loadSearchYears() {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("film/define_years?"), false, 7 * 24 * 3600 * 1000L, "SearchYears", String[].class);
	}

	public String[] loadSearchVideoTypes() {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("film/define_genres?"), false, 7 * 24 * 3600 * 1000L, "SearchTypes", String[].class);
	}

	public OpusInDetail loadOpusV(long id, boolean isRefresh) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		// The tag includes the id, so every work is tagged apart, for example "OpusV42".
		return invoke(hurl.append("creation/get?id=").append(id), isRefresh, "OpusV" + id, OpusInDetail.class);
	}

	public List<Comment> loadComments(long opusid, int offset, boolean isRefresh) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		// The tag is built by GenericService from the class, the work id and "s", so each work's
		// comment pages share one tag.
		return invoke(hurl.append("creation/comment_list?id=").append(opusid), offset, isRefresh,
				GenericService.getCacheTag(Comment.class, opusid, "s"), Comment.class);
	}

	public Comment comment(int opusId, String content, long replyTo) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		hurl.append("creation/add_comment?id=").append(opusId).append("&content=").append(HttpUrl.encode(content));
		if (replyTo > 0) {
			hurl.append("&reply_to=").append(replyTo);
		}
		// On success no comment object is parsed from the reply; one is built locally from the
		// sent text, the current time, the id read from the reply JSON and the signed-in user.
		if (invoke(hurl)) {
			Comment comment = new Comment();
			comment.content = content;
			comment.create_time = System.currentTimeMillis();
			// If the reply has no "id" key, the default null is passed to Helper.parseLong.
			comment.id = Helper.parseLong(Helper.getJsonValue(getXml(), "id", null));
			comment.user = Us.getSelf();
			return comment;
		}
		return null;
	}

	public boolean delComment(long id) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("creation/delete_comment?id=").append(id));
	}

	public List<VOpus> loadOpusByFodder(long fodderId, int offset, boolean isRefresh) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("creation/list_by_subsection?id=").append(fodderId), offset, isRefresh, "OpusSByFod"
				+ fodderId, VOpus.class);
	}

	public Fodder loadFodder(long fodderId) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("sub_section/get?id=").append(fodderId), false, "fodder" + fodderId, Fodder.class);
	}

	public List<Fodder> loadFodderByTopic(int topicId, int offset, boolean isRefresh) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		List<Fodder> list = invoke(hurl.append("sub_section/list_by_tag?id=").append(topicId), offset, isRefresh,
				"topicFodders" + topicId, Fodder.class);
		// Only a null in the first slot is removed, and only once; nulls further down the list
		// stay.
		if (list != null && list.size() > 0 && (list.get(0) == null)) {
			list.remove(0);
		}
		return list;
	}

	public List<Fodder> loadFodderByFodder(long fodderId, int offset, boolean isRefresh) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("sub_section/list_by_sub?id=").append(fodderId), offset, isRefresh, "FodsOfFod"
				+ fodderId, Fodder.class);
	}

	public Topic loadTopic(int id) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("topic/get?id=").append(id), false, "topic" + id, Topic.class);
	}

	public List<VOpus> listTopicVideos(long topicId, int offset, boolean isRefresh) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("creation/list_by_topic?id=").append(topicId), offset, isRefresh, "topic_video_list_"
				+ topicId, VOpus.class);
	}

	public List<Topic> loadTopics() {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("topic/list?"), 0, false, "topics", Topic.class);
	}

	public List<Fodder> loadFav(int offset, boolean isRefresh) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("sub_section/list_by_favorite?"), offset, isRefresh, "fav", Fodder.class);
	}

	public boolean addFav(long fodderId) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("sub_section/favorite_add?").append("id=").append(fodderId));
	}

	public boolean delFav(long fodderId) {
		// "fav" is the same tag that loadFav passes, and it is expired before the remove request
		// is sent.
		GenericService.expireCache("fav");
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("sub_section/favorite_remove?").append("id=").append(fodderId));
	}

	public List<Fodder> searchSection(int idOfFilm, String word, String area, String type, String year, int rangeStart,
			int offset, boolean isRefresh) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		hurl.append("sub_section/search?");
		// Each filter is added only when non-null; area, genres and year use URLEncoder while word
		// uses HttpUrl.encode.
		if (word != null) {
			hurl.append("word=").append(HttpUrl.encode(word));
		}
		if (area != null) {
			hurl.append("&area=").append(URLEncoder.encode(area));
		}
		if (type != null) {
			hurl.append("&genres=").append(URLEncoder.encode(type));
		}
		if (year != null) {
			hurl.append("&year=").append(URLEncoder.encode(year));
		}
		if (idOfFilm > 0) {
			hurl.append("&mid=").append(idOfFilm);
		}
		if (rangeStart >= 0) {
			// The range spans 5*60*1000 = 300000 past the start, so rangeStart 60000 sends
			// range=60000-360000. A negative rangeStart omits it.
			hurl.append("&range=").append(rangeStart).append('-').append(rangeStart + 5 * 60 * 1000);
		}
		// The tag "searchSec" is fixed, and true is passed in the refresh position whatever
		// isRefresh holds.
		return invoke(hurl, offset, true, "searchSec", Fodder.class);
	}

	public List<Film> searchMovie(String word, String area, String type, String year, int offset, boolean isRefresh) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		hurl.append("film/search?");
		hurl.append("word=").append(HttpUrl.encode(word));
		if (area != null) {
			hurl.append("&area=").append(URLEncoder.encode(area));
		}
		if (type != null) {
			hurl.append("&genres=").append(URLEncoder.encode(type));
		}
		if (year != null) {
			hurl.append("&year=").append(URLEncoder.encode(year));
		}
		return invoke(hurl, offset, true, "searchMov", Film.class);
	}

	public List<Fodder> loadFodderByFilm(int filmId, int rangeStart, int offset, boolean isRefresh) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		hurl.append("sub_section/list_by_film?id=").append(filmId);
		if (rangeStart >= 0) {
			hurl.append("&range=").append(rangeStart).append('-').append(rangeStart + 5 * 60 * 1000);
		}
		// The tag joins film id and range start, so film 7 at rangeStart -1 is tagged
		// "fodsByFilm7_-1", apart from its ranged lists.
		return invoke(hurl, offset, isRefresh, "fodsByFilm" + filmId + "_" + rangeStart, Fodder.class);
	}

	public boolean like(int opusId) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("creation/like?id=").append(opusId));
	}

	public boolean unLike(int opusId) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("creation/unlike?id=").append(opusId));
	}

	public List<String> loadCreatingTag(Draft draft, boolean isRefresh) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		hurl.append("creation/list_categories?");
		hurl.append("sub_section_ids=");
		String tagOfTpl = null;
		// Materials with a positive id are appended comma-separated; for a template material the
		// tags are kept instead, and a later template overwrites an earlier one.
		for (Fodder fodder : draft.fodders) {
			if (fodder.id > 0) {
				hurl.append(fodder.id).append(',');
			} else if (fodder instanceof FodderTplOpus) {
				tagOfTpl = ((FodderTplOpus) fodder).tags;
			}
		}
		// A trailing comma means at least one id was appended; with none, the last character is
		// still the '=' of "sub_section_ids=".
		if (hurl.charAt(hurl.length() - 1) == ',') {
			// Drops the final comma, so ids 3 and 9 send sub_section_ids=3,9.
			hurl.setLength(hurl.length() - 1);
			return invoke(hurl, 0, isRefresh, "tagsForCreate", String.class);
		} else {
			if (tagOfTpl != null && tagOfTpl.length() > 0) {
				// With no positive ids, the template tags are split on commas, so "a,b" gives
				// ["a","b"]; Arrays.asList gives a fixed-size list. Empty or missing tags return
				// null.
				return Arrays.asList(tagOfTpl.split(","));
			}
		}
		return null;
	}

	public int create(Draft draft) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		hurl.append("creation/create?");
		// The one builder is reused three times: first for the endpoint path, then for the id
		// list, then for the form body posted to that path.
		String path = hurl.toString();

		hurl.setLength(0);
		int templateId = 0;
		for (Fodder fodder : draft.fodders) {
			if (fodder.id > 0) {
				hurl.append(fodder.id).append(',');
			} else if (fodder instanceof FodderTplOpus) {
				// Template materials have no positive id, so their template id is sent separately;
				// if several appear, the last wins.
				templateId = ((FodderTplOpus) fodder).idTpl;
			}
		}
		// The check guards a draft with no positive ids, where there is no trailing comma to
		// remove and ids stays empty.
		if (hurl.length() > 0) {
			hurl.setLength(hurl.length() - 1);
		}
		String ids = hurl.toString();

		hurl.setLength(0);
		String title = draft.title;
		if (Helper.isNullEmpty(title) && !Helper.isNullEmpty(draft.des)) {
			// A blank title falls back to the description, cut to its first 8 characters, so "A
			// long description" becomes "A long d". If both are blank, title stays as it was.
			if (draft.des.length() > 8) {
				title = draft.des.substring(0, 8);
			} else {
				title = draft.des;
			}
		}
		hurl.append("title=").append(HttpUrl.encode(title));
		hurl.append("&detail=").append(HttpUrl.encode(draft.des));
		hurl.append("&sub_section_ids=").append(ids);
		if (templateId > 0) {
			hurl.append("&template_id=").append(templateId);
		}
		if (draft.tags != null) {
			hurl.append("&tags=").append(HttpUrl.encode(draft.tags));
		}
		// The duration is only sent when the final video can be opened. The value is divided by
		// 1000 and truncated, so 95500 gives 95.
		MediaExtractorBox box = new MediaExtractorBox(draft.getVideoFinal());
		if (box.init()) {
			int sec = (int) (box.getDuration() / 1000);
			hurl.append("&duration=").append(sec);
		}
		// The fields go as a form body to the path saved above. On success the "id" from the reply
		// is parsed to an int; on failure 0 is returned.
		if (invokeFormSubmit(path, hurl.toString())) {
			return Helper.parseInteger(Helper.getJsonValue(getXml(), "id", null));
		} else {
			return 0;
		}
	}

	public boolean delOpus(int id) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("creation/delete?id=").append(id));
	}

	public DataUp createUpImg(int idOpus, String pathFile) {
		StringBuilder hurl = new StringBuilder("http://upload.movieapp.example:8080/");
		hurl.append("vlook-video-server/up-img?");
		// The result of LibApp.get() is discarded; only the call is made before CLIENT_IDENTIFIER
		// is read.
		LibApp.get();
		// Form fields are passed as alternating name and value entries: id, its value, client, its
		// value.
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("id", idOpus + "", "client",
				LibApp.CLIENT_IDENTIFIER));
		// The inherited genericService field is replaced with a new instance, and its reply is
		// read from that same instance below.
		genericService = generateGenericService();
		// The whole image file is read into memory and sent as the "img" part.
		byte[] data = FileIO.readFile(new File(pathFile));
		if (genericService.invokeMultipartForm(hurl.toString(), list, "img", data)) {
			return JsonHelper.parseObject(genericService.getXml(), DataUp.class);
		}
		return null;
	}

	public boolean createFinish(long idOpus, String pathDoc, String pathMedia) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("creation/update_path?id=").append(idOpus)
				.append("&thumbnail=").append(HttpUrl.encode(pathDoc))
				.append("&path=").append(HttpUrl.encode(pathMedia))
		);
	}

	public DataUp queryPosition(int id) {
		StringBuilder hurl = new StringBuilder("http://upload.movieapp.example:8080/");
		hurl.append("vlook-video-server/position/").append(id).append("?client=");
		LibApp.get();
		// True is passed as the refresh flag, with the literal tag "null".
		return invoke(hurl.append(HttpUrl.encode(LibApp.CLIENT_IDENTIFIER)), true, "null", DataUp.class);
	}

	public DataUp queryUpload(int idOpus, int position, InputStream is) {
		LibApp.get();
		String client = HttpUrl.encode(LibApp.CLIENT_IDENTIFIER);
		genericService = generateGenericService();
		// The stream is handed to the request along with startindex=position. The reply is parsed
		// as DataUp only when invoke reports success, otherwise null.
		if (genericService.invoke("http://upload.movieapp.example:8080/vlook-video-server/upload?id=" + idOpus
				+ "&startindex=" + position + "&client=" + client, is)) {
			return JsonHelper.parseObject(genericService.getXml(), DataUp.class);
		}
		return null;
	}

	public boolean setOpusVisibility(long idOpus, int mode) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		return invoke(hurl.append("creation/update_permission_mode?").append("id=").append(idOpus)
				.append("&mode=").append(mode));
	}

	public List<MovieHead> loadMovieHeads(boolean isRefresh) {
		StringBuilder hurl = new StringBuilder("http://api.movieapp.example:8080/");
		// Fetches the raw JSON string with the seven-day span of 604800000 ms and parses it here
		// into MovieHead items. A null reply gives null.
		String jStr = invoke(hurl.append("static/movie_head.json?"), isRefresh, 7 * 24 * 3600 * 1000L, "movie_head");
		if (jStr != null) {
			return JSONProxy.parseArray(jStr, MovieHead.class);
		} else {
			return null;
		}

	}

	/**
	 * Supplies the AppGenericService that createUpImg and queryUpload create for their uploads.
	 */
	@Override
	protected GenericService generateGenericService() {
		return new AppGenericService();
	}

}
