/*
 * Shows a pull-to-refresh list of a user's activity feed, where each row has the acting user's
 * nick, a summary with a highlighted count, a time, and a strip of thumbnails of either videos or
 * users. onCreate picks the strip lengths from the screen width, builds the frame and adapter,
 * reads the cached message group and starts a LoadAsync. LoadAsync fetches rows through
 * UserService into the adapter. Every click, from rows, thumbnails, header or list ends, goes to
 * onClick and is routed by view id. onDestroy zeroes the row counts and writes the list back to
 * XmlCache.
 */
package com.bravatro.weibo.info;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.BlogCommentAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.UserVideosAct;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.XmlCache;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.library.LibraryHomeAct;
import com.bravatro.weibo.library.LibraryUserAct;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.IconBody;
import com.bravatro.weibo.model.MsgDynamic;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.relation.UserAttentionAct;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.List;

/**
 * 用户动态列表
 */
public class MsgDynamicAct extends ListActivity implements OnClickListener {

	/**
	 * Thumbnails per row for user items and video items. They must be final before loadControls
	 * creates the adapter, since initGalleryParam and each ViewHolder size themselves from them,
	 * so onCreate adjusts them first.
	 */
	int GALLERY_LEN_USER = 5;
	int GALLERY_LEN_VIDEO = 3;
	MsgDynamicAdapter mAdapter;
	/**
	 * True only when the cached group had a positive count on entry; onDestroy uses it to decide
	 * whether to clear and re-save the counts.
	 */
	boolean freshenCount = false;
	MsgGroup msgGroupSrc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (MyEnvironment.ScreenW >= 640) {
			// 可以显示更多
			GALLERY_LEN_USER = 7;
			GALLERY_LEN_VIDEO = 4;
		}
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, "动态");
		loadControls();
		
		msgGroupSrc = (MsgGroup) CacheService.get("MsgGroup", true);
		if (msgGroupSrc != null)
			freshenCount = msgGroupSrc.count > 0;
		// Passes R.id.refresh as the source when there were unread items, otherwise 0, so the
		// first load is treated like a refresh click only in that case.
		new LoadAsync(freshenCount ? R.id.refresh:0).execute();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// The per-row counts drive the highlighted numbers in getView, so zeroing them stops the
		// cached list under "MsgDynamic_" from showing them again. It is written back only if at
		// least one row changed.
		if (!freshenCount)
			return;

		List<MsgDynamic> ls = mAdapter.getListItems();
		boolean changed = false;
		for (MsgDynamic msg : ls) {
			if (msg.count > 0) {
				msg.count = 0;
				changed = true;
			}
		}
		if (changed)
			XmlCache.get().put("MsgDynamic_", ls, true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = null;
		switch (id) {
		case R.id.layout_into:
			// getView tags the row layout with its MsgDynamic, and the item type chooses the
			// target screen. Unknown types leave intent null, so nothing starts.
			MsgDynamic msg = (MsgDynamic) v.getTag();
			if (msg.hostUser != null) {
				if (msg.type == MsgDynamic.TYPE_LIKE) {
					// 去: 某个人 喜欢的视频
					intent = new Intent(this, UserVideosAct.class).putExtra("Uid", msg.hostUser.uid);
					intent.putExtra("VideoType", 0).putExtra("Title", "Ta喜欢的视频...");
				} else if (msg.type == MsgDynamic.TYPE_COMM) {
					// 去: 某个人的评论列表
					intent = new Intent(this, BlogCommentAct.class).putExtra("Uid", msg.hostUser.uid);
					String title = msg.hostUser.nickName;
					// Long nicknames are cut to 12 characters before "的评论" is appended; a
					// 15-character name keeps only its first 12.
					if (title != null && title.length() > 12)
						title = title.substring(0, 12);
					intent.putExtra("Title", title + "的评论");
				} else if (msg.type == MsgDynamic.TYPE_ATTEN_USER) {
					// 去: 关注的人
					intent = new Intent(this, UserAttentionAct.class).putExtra("UserIndex", UserAttentionAct.USER_INDEX_USER_FOCUS);
					intent.putExtra("Uid", msg.hostUser.uid);
				} else if (msg.type == MsgDynamic.TYPE_ADD_FRIEND) {
					intent = new Intent(this, UserAttentionAct.class).putExtra("UserIndex", UserAttentionAct.USER_INDEX_USER_FRIEND);
					intent.putExtra("Uid", msg.hostUser.uid);
				} else if (msg.type == MsgDynamic.TYPE_ATTEN_FRAME) {
					intent = new Intent(this, LibraryUserAct.class).putExtra("Uid", msg.hostUser.uid);
				} else if (msg.type == MsgDynamic.TYPE_LIB_CREATED) {
					intent = new Intent(this, LibraryUserAct.class).putExtra("Uid", msg.hostUser.uid);
				} else if (msg.type == MsgDynamic.TYPE_ACCOUNT_FRIEND_EXIST) {
					intent = new Intent(this, UserAttentionAct.class).putExtra("UserIndex", UserAttentionAct.USER_INDEX_ACCOUNT_TO_RELATION);
					intent.putExtra("Title", msg.hostUser.nickName + "好友");
					intent.putExtra("AccountID", (int)msg.hostUser.uid);
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		case R.id.nick:
			// getView appends two spaces to the nick, and trim removes them before the home page
			// is looked up by nickname with id -1.
			String nick = ((TextView) v).getText().toString().trim();
			AppHelper.goHomePage(this, -1L, nick);
			break;
		case R.id.vprofile:
			// Thumbnails carry the IconBody set in getView. A thumbnail that has never been filled
			// has no tag, so the click is ignored.
			IconBody tiny = (IconBody) v.getTag();

			if (tiny != null) {
				// A video opens a blog and a frame opens a library, which starts on its own so
				// intent stays null. Any other type opens a home page by id.
				if (tiny.type == IconBody.TYPE_VIDEO) {
					intent = new Intent(this, BlogDetailAct.class).putExtra("BlogId", tiny.id);
				} else if (tiny.type == IconBody.TYPE_FRAME) {
					// go to library home page
					LibraryHomeAct.startAct(tiny.id, null, this);
				}else {
					AppHelper.goHomePage(this, tiny.id, null);
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
		// Refresh and both list ends start a new load; the clicked id tells LoaderAsyncTask which
		// control triggered it.
		case R.id.footview:
		case R.id.headview:
			new LoadAsync(id).execute();
			break;
		}
	}

	private void loadControls() {
		View v = this.findViewById(R.id.back);
		v.setOnClickListener(this);
		v = findViewById(R.id.refresh);
		v.setOnClickListener(this);

		// 用于刷新的listView
		PullRefreshListView prListView = (PullRefreshListView) getListView();
		// Routes the header and footer clicks of the pull list to onClick.
		prListView.setOutterClickListener(this);

		mAdapter = new MsgDynamicAdapter();
		mAdapter.setEmptyTips("暂没有动态信息");
		mAdapter.setView(this.getListView());
		this.setListAdapter(mAdapter);
	}

	private class LoadAsync extends LoaderAsyncTask {

		public LoadAsync(int viewSrc) {
			super(MsgDynamicAct.this, viewSrc);
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			UserService service = new UserService();
			mService = service;
			// GALLERY_LEN_USER is passed as the first argument, along with the page row index and
			// the refresh flag. The method returns true even on failure, because errors are read
			// from mService.
			mListData = service.getMsgDynamic(GALLERY_LEN_USER, getPageRowIndex(), isClickRefresh());
			// The group count and the dynamic notice are reset only after a refresh that succeeded.
			if (isClickRefresh() && !mService.isErr()) {
				if (msgGroupSrc != null)
					msgGroupSrc.count = 0;
				CheckService.getThis().mDynamicProcessor.cancelNotice(DynamicInfo.NOTICE_DYNAMIC);
			}
			return true;
		}

	}

	private class MsgDynamicAdapter extends ListBaseAdapter<MsgDynamic> {
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.context);
		LoaderService imgService = LoaderService.getService();
		public MsgDynamicAdapter() {
			initGalleryParam();
		}
		/**
		 * Strips the "ff" alpha after "#" so the color fits an HTML font tag; for example
		 * "#ff888888" becomes "#888888".
		 */
		String tipTxtColor = MsgDynamicAct.this.getResources().getString(R.color.tip_txt).replace("#ff", "#");
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new row builds only the video thumbnails up front. User thumbnails are added
			// later, at the first user item shown in that row.
			if (convertView == null) {

				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.msg_dynamic_list_item, null);

				viewHolder.nick = (TextView) convertView.findViewById(R.id.nick);
				viewHolder.nick.setOnClickListener(MsgDynamicAct.this);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.timeAt = (TextView) convertView.findViewById(R.id.time_at);
				viewHolder.layoutIndi = convertView.findViewById(R.id.layout_into);
				viewHolder.layoutIndi.setOnClickListener(MsgDynamicAct.this);

				viewHolder.layoutGallery = (LinearLayout) convertView.findViewById(R.id.layout_gallery);

				initGalleryVideo(viewHolder);

				convertView.setTag(viewHolder);
				convertView.setClickable(true);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			MsgDynamic msg = getItem(position);
			viewHolder.layoutIndi.setTag(msg);
			viewHolder.timeAt.setText(Helper.getTimeDes(msg.timeAt));
			if (msg.hostUser != null) {
				viewHolder.nick.setText(msg.hostUser.nickName + "  ");
				switch (msg.type) {
				case MsgDynamic.TYPE_LIKE:
					if (msg.count > 0)
						viewHolder.title.setText(Html.fromHtml("最近喜欢了" + getTipColorTxt(msg.count) + "个视频 "));
					else
						viewHolder.title.setText("最近喜欢的视频");
					break;
				case MsgDynamic.TYPE_COMM:
					if (msg.count > 0)
						viewHolder.title.setText(Html.fromHtml("最近评论了" + getTipColorTxt(msg.count) + "个视频 "));
					else
						viewHolder.title.setText("最近评论的视频");
					break;
				case MsgDynamic.TYPE_ATTEN_USER:
					if (msg.count > 0) 
						viewHolder.title.setText(Html.fromHtml("最近关注了" + getTipColorTxt(msg.count) + "个人"));
					else
						viewHolder.title.setText("最近关注的人");
					break;
				case MsgDynamic.TYPE_ADD_FRIEND:
					if (msg.count > 0)
						viewHolder.title.setText(Html.fromHtml("最近新加了" + getTipColorTxt(msg.count) + "个好友"));
					else
						viewHolder.title.setText("最近添加的好友");
					break;
				case MsgDynamic.TYPE_LIB_CREATED://user added library
					if (msg.count > 0)
						viewHolder.title.setText(Html.fromHtml("最近创建了" + getTipColorTxt(msg.count) + "个视频筒"));
					else
						viewHolder.title.setText("最近创建的视频筒");
					break;
				case MsgDynamic.TYPE_ATTEN_FRAME://user follow library
					if (msg.count > 0)
						viewHolder.title.setText(Html.fromHtml("最近关注了" + getTipColorTxt(msg.count) + "个视频筒"));
					else
						viewHolder.title.setText("最近关注的视频筒");
					break;
				case MsgDynamic.TYPE_ACCOUNT_FRIEND_EXIST://friends joined
					// This type puts the nickname inside the title text, so the separate nick view
					// is cleared.
					viewHolder.nick.setText(null);
					if (msg.count > 0)
						viewHolder.title.setText(Html.fromHtml("最近" + msg.hostUser.nickName +"有"+ getTipColorTxt(msg.count) + "个朋友加入微录客"));
					else
						viewHolder.title.setText("最近加入微录客的" +msg.hostUser.nickName+"朋友");
					break;
				default:
					viewHolder.title.setText("未被处理的类型");
					break;
				}
			}

			// Items that refer to users fill the user strip, and all other items fill the video
			// strip, each with its own length.
			boolean isVideo = !msg.isReferUser();
			int maxView = isVideo ? GALLERY_LEN_VIDEO : GALLERY_LEN_USER;
			ImageView[] views = isVideo ? viewHolder.galleryView : viewHolder.galleryViewUser;
			// User thumbnails are appended to the same layoutGallery after the video ones, so both
			// sets exist in one row and visibility decides which is seen.
			if (!isVideo && viewHolder.galleryViewUser[0] == null) {
				initGalleryUser(viewHolder);
			}
			//view gallery
			int j = 0;
			// Shows at most maxView thumbnails. With 5 tinys and a maxView of 3, three are drawn.
			// With 2 tinys, two are drawn and the loop below hides index 2 onward.
			if (msg.tinys != null) {
				j = msg.tinys.length;
				if (j > maxView)
					j = maxView;
				for (int i = 0; i < j; i++) {
					views[i].setVisibility(View.VISIBLE);
					imgService.drawView(views[i], "MsgDynamic", msg.tinys[i]);
					views[i].setTag(msg.tinys[i]);
				}
			}
			for (; j < maxView; j++) {
				views[j].setVisibility(View.GONE);
			}
			// Recycled rows may still show the other strip, so it is hidden. Strips fill from
			// index 0, so if index 0 is gone, the whole strip is already hidden.
			if (isVideo) {
				//gone user views
				if (viewHolder.galleryViewUser[0] != null
						&& viewHolder.galleryViewUser[0].getVisibility() == View.VISIBLE) {
					for (int i = 0; i < GALLERY_LEN_USER; i++)
						viewHolder.galleryViewUser[i].setVisibility(View.GONE);
				}
			} else {
				//gone video views
				if (viewHolder.galleryView[0].getVisibility() == View.VISIBLE) {
					for (int i = 0; i < GALLERY_LEN_VIDEO; i++) {
						viewHolder.galleryView[i].setVisibility(View.GONE);
					}
				}
			}

			return convertView;
		}
		private String getTipColorTxt(int count){
			// Wraps the count in non-breaking spaces and a font tag in the tip color, for
			// Html.fromHtml.
			return "&nbsp;<font color="+tipTxtColor+">"+count+"</font>&nbsp;";
		}
		int padU, whU;
		int padV, wV, hV;

		private void initGalleryParam() {
			// Fits each strip into the screen width less 6dp. Thumbnails start at the minimum 4dp
			// gap and are capped at maxH, and when capped the spare width becomes the gap. For
			// example, with wAll=600, minPad=8 and 5 user slots, (600-32)/5=113. If maxH were 100,
			// whU becomes 100 and padU becomes (600-500)/4=25.
			int maxH = 8 * MyEnvironment.PxDip10;
			int wAll = MyEnvironment.ScreenW - AppHelper.dip2px(6);
			int minPad = AppHelper.dip2px(4);

			int expectWh = (wAll - (GALLERY_LEN_USER - 1) * minPad) / GALLERY_LEN_USER;
			if (expectWh < maxH) {
				padU = minPad;
				whU = expectWh;
			} else {
				whU = maxH;
				padU = (wAll - GALLERY_LEN_USER * whU) / (GALLERY_LEN_USER - 1);
			}

			// Keeps at least a 1px gap between user thumbnails if the width is tight.
			if (padU < 1)
				padU = 1;

			// Video thumbnails keep a 4:3 ratio. With wAll=600, minPad=8 and 3 slots, the width is
			// (600-16)/3=194 and the height 145. With maxH=100 they become 133x100, with gaps of
			// (600-399)/2=100.
			int expectW = (wAll - (GALLERY_LEN_VIDEO - 1) * minPad) / GALLERY_LEN_VIDEO;
			int expectH = expectW * 3 / 4;

			if (expectH < maxH) {
				padV = minPad;
				hV = expectH;
				wV = expectW;
			} else {
				hV = maxH;
				wV = hV * 4 / 3;

				padV = (wAll - GALLERY_LEN_VIDEO * wV) / (GALLERY_LEN_VIDEO - 1);
			}

			if (padV < 2)
				padV = 2;

		}

		/**
		 * Only the last thumbnail gets no right margin. All thumbnails share R.id.vprofile, so
		 * onClick tells them apart by their tags.
		 */
		private void initGalleryVideo(ViewHolder viewHolder) {
			for (int i = 0; i < GALLERY_LEN_VIDEO; i++) {
				ImageView iv = new ImageView(MsgDynamicAct.this);
				iv.setId(R.id.vprofile);
				iv.setScaleType(ScaleType.FIT_XY);
				LayoutParams layoutParams = new LinearLayout.LayoutParams(wV, hV);
				if (i < GALLERY_LEN_VIDEO - 1) {
					layoutParams.rightMargin = padV;
				}
				iv.setLayoutParams(layoutParams);

				iv.setOnClickListener(MsgDynamicAct.this);

				viewHolder.layoutGallery.addView(iv);
				viewHolder.galleryView[i] = iv;
			}
		}

		private void initGalleryUser(ViewHolder viewHolder) {
			for (int i = 0; i < GALLERY_LEN_USER; i++) {
				ImageView iv = new ImageView(MsgDynamicAct.this);
				iv.setId(R.id.vprofile);
				iv.setScaleType(ScaleType.FIT_XY);

				LayoutParams layoutParams = new LinearLayout.LayoutParams(whU, whU);
				if (i < GALLERY_LEN_USER - 1) {
					layoutParams.rightMargin = padU;
				}
				iv.setLayoutParams(layoutParams);

				iv.setOnClickListener(MsgDynamicAct.this);

				viewHolder.layoutGallery.addView(iv);
				viewHolder.galleryViewUser[i] = iv;
			}
		}

	}

	/**
	 * Array sizes come from the strip lengths at construction, which onCreate has already settled.
	 */
	private class ViewHolder {
		public TextView nick;
		public TextView timeAt;
		public TextView title;
		public LinearLayout layoutGallery;
		public ImageView[] galleryView;
		public ImageView[] galleryViewUser;
		public View layoutIndi;

		public ViewHolder() {
			galleryView = new ImageView[GALLERY_LEN_VIDEO];
			galleryViewUser = new ImageView[GALLERY_LEN_USER];
		}
	}
}
