/*
 * Shows a grid of tappable "square" tiles and lets the user rearrange, add and delete them.
 * LoadAsync fetches the SquareItem list in the background, and fillLayout turns each item into an
 * ImageSwitcher placed absolutely from its grid units. While the fragment is visible, a Timer
 * sends MSG_WHAT_ANIMATION every 4 seconds to SquareHandler, which refreshes the ad view and flips
 * images on visible tiles. A long click builds a SquareView edit copy of the grid;
 * exitEditMode(true) reads positions back from it, and ThreadSaveEdit persists them off the main
 * thread. New items arrive as a Set in MSG_WHAT_SQUARE_ADD messages on the handler that was stored
 * in CacheService under "Handler".
 */
package com.bravatro.weibo.square;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bravatro.weibo.AdListAct;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.CategoryAct;
import com.bravatro.weibo.PublicVideosAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SearchAct;
import com.bravatro.weibo.TopicAct;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.RandomAll;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.library.LibraryHomeAct;
import com.bravatro.weibo.library.LibrarySquareAct;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.relation.UserAttentionAct;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.square.drag.SquareView;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import widget.drag.Draggable;

public class SquareFrg extends Fragment implements View.OnClickListener, ViewSwitcher.ViewFactory {
	/**
	 * Message codes for SquareHandler; a message with any other code also falls through to
	 * runAnimation.
	 */
	public static final int MSG_WHAT_ANIMATION = 1000;
	public static final int MSG_WHAT_SQUARE_ADD = 1002;

	/**
	 * The two scroll codes act only while edit mode is open (mSquareEditView non-null); otherwise
	 * they are ignored.
	 */
	public static final int MSG_WHAT_FULL_SCROLL_DOWN = 1001;
	public static final int MSG_WHAT_FULL_SCROLL_UP = 1003;

	/**
	 * Captured in onCreate and used for every view, drawable and intent the fragment creates.
	 */
	Activity hostActivity;

	/**
	 * Root of the inflated layout; edit mode appends its SquareView here and hides the
	 * pull-refresh scroll view.
	 */
	LinearLayout layoutFragment;
	// 刷新
	PullRefreshScrollView mScrollView;
	// 广场布局
	AbsoluteLayout mLayoutMain;
	// 广场单元view
	List<ImageSwitcher> mListSquareView = new ArrayList<ImageSwitcher>();
	// 可见view
	List<ImageSwitcher> mListSquaresInView = new ArrayList<ImageSwitcher>();
	// view调整模式view
	SquareView mSquareEditView;

	// 当前广场数据
	List<SquareItem> mListSquareItem;
	// 空余item个数
	int mNullItemCount;

	// 广场单元边距 和 比例单位
	int mPaddingSquareItem;
	/**
	 * Pixel width of one grid column: (ScreenW - 2 * padding) / SquareItem.cols. For example, a
	 * 720px screen with 8px padding and 8 columns gives 704 / 8 = 88px, and every tile coordinate
	 * is multiplied by it.
	 */
	float mSquareUnit;
	// 标准单元宽 和 标准单元高
	int mSquareStandW, mSquareStandH;

	/**
	 * Reset to false on every fillLayout; checkInitImage sets it true once no tile needs its image
	 * drawn again.
	 */
	boolean mImageLoadAll = false;

	// 动画定时
	SquareHandler mAnimationHandler = new SquareHandler();
	/**
	 * Recreated whenever the fragment becomes visible, because a cancelled java.util.Timer cannot
	 * take new tasks.
	 */
	Timer mTimer;

	// 广场点击长按事件
	SquareLongClickListener mLongClickListener = new SquareLongClickListener();

	// 广场标题高度
	int mSquareTitleH;

	// 广告列
	View mLayoutAd;
	/**
	 * Supplies the ad view that sits above the grid; runAnimation refreshes that view on every
	 * other tick.
	 */
	BlogItemClickListener mAdListener;

	/**
	 * Static flag that other screens can set; the next onResume reloads the square once and clears
	 * it.
	 */
	public static boolean REFRESH_VIEW_SQUARE = false;

	// 广场动图效果
	Animation mAnimationIn, mAnimationOut;
	/**
	 * Even tile indices slide left/right and odd ones slide up/down; see runAnimation.
	 */
	Animation mAnimationInUp, mAnimationOutDown;

	/**
	 * Supplies the random tile indices picked for each animation tick.
	 */
	RandomAll mRandomAll = new RandomAll();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before any view exists so later callbacks need not call getActivity again.
		hostActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutFragment = (LinearLayout) inflater.inflate(R.layout.square, container, false);
		return layoutFragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// 广场边距&图片比例
		mPaddingSquareItem = getResources().getDimensionPixelSize(R.dimen.marginHalf);
		// Must run before LoadAsync is constructed, because its constructor hands mScrollView to
		// the task.
		loadContrls();
		// 显示广场
		new LoadAsync(hostActivity, 0).execute();
	}

	/**
	 * mTimer is non-null only after a previous visible phase, so the image re-check is skipped on
	 * the first resume.
	 */
	@Override
	public void onResume() {
		// 图片未全部加载时补加载
		if (!mImageLoadAll && mTimer != null)
			checkInitImage();
		onVisibleChange(true);
		super.onResume();
		// The flag is cleared after starting the reload, so a refresh is requested at most once
		// per setting.
		if (REFRESH_VIEW_SQUARE) {
			new LoadAsync(hostActivity, R.id.refresh).execute();
			REFRESH_VIEW_SQUARE = false;
		}
	}

	@Override
	public void onPause() {
		onVisibleChange(false);
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		onVisibleChange(!hidden);
	}

	/**
	 * Cancels any running timer first so only one timer ever posts ticks. The TimerTask runs on
	 * the Timer's own thread and only sends a message, so all view work happens on the handler's
	 * thread. The first tick comes 4 seconds after the fragment becomes visible.
	 */
	private void onVisibleChange(boolean visible) {
		if (visible) {
			if (mTimer != null)
				mTimer.cancel();
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new SquareTimerTask(), 4000, 4000);
		} else if (mTimer != null)
			mTimer.cancel();
	}

	/**
	 * Single click dispatcher for the edit controls, the header buttons and the grid tiles.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// 添加格子
		case R.id.square_edit_add:
			// The handler is left in CacheService so that MSG_WHAT_SQUARE_ADD messages carrying
			// the picked items can reach addBottomSquareItem.
			CacheService.set("Handler", mAnimationHandler);
			startActivity(new Intent(hostActivity, SquareSelectAct.class));
			break;
		// 删除格子
		case R.id.square_edit_del:
			if (mSquareEditView != null)
				mSquareEditView.removeCell((View) v.getParent());
			break;
		case R.id.submit:
			if (mSquareEditView != null)
				exitEditMode(true);
			break;
		case R.id.back:
			AppHelper.startActivityWithPermission(hostActivity, new Intent(hostActivity, SearchAct.class));
			break;
		case R.id.headview:
			// The view id is passed as viewSrc so the task knows which control started it.
			new LoadAsync(hostActivity, id).execute();
			break;
		default:
			// 进入某分类型
			if (v instanceof ImageSwitcher) {
				if (v.getTag() != null && (v.getTag() instanceof SquareItem)) {
					SquareItem item = (SquareItem) v.getTag();
					// clickSquareItem returns false only for an unhandled type after the guest
					// check passes, so a "null" placeholder opens the selector only for users who
					// pass that check.
					if (!clickSquareItem(hostActivity, item)) {
						// 添加格子
						if ("null".equals(item.type)) {
							CacheService.set("Handler", mAnimationHandler);
							startActivity(new Intent(hostActivity, SquareSelectAct.class));
						}
					}
				}
			}
		}
	}

	/**
	 * exitEditMode hides the activity's submit button, so it has to be shown again when the user
	 * returns to this fragment while still editing.
	 */
	public void onShowThisFrg() {
		// 如果是编辑态,要显示完成按钮
		if (mSquareEditView != null)
			hostActivity.findViewById(R.id.submit).setVisibility(View.VISIBLE);
	}

	public void dbclickRefresh() {
		new LoadAsync(hostActivity, R.id.refresh).execute();
	}

	/**
	 * Maps an item type to a screen. "category" with a param, or "videos" with or without one,
	 * sets videoType to 0, 1 or 3, and PublicVideosAct is started at the end. "category" without a
	 * param and "trend" open their screens without a login check. Returns true for handled types
	 * and also when the guest permission check fails; it returns false only for an unknown type
	 * after that check passes.
	 */
	public static boolean clickSquareItem(Activity activity, SquareItem item) {
		boolean result = true;
		int videoType = -1;
		if ("category".equals(item.type)) {
			if (item.param != null && item.param.length() != 0)
				videoType = 0;
			else
				activity.startActivity(new Intent(activity, CategoryAct.class).
						putExtra("Type", CategoryAct.CAT_TYPE_CAT).putExtra("Title", item.title));
		} else if ("videos".equals(item.type)) {
			if (item.param != null && item.param.length() != 0)
				videoType = 1;
			else
				videoType = 3;
		} else if ("trend".equals(item.type)) {
			activity.startActivity(new Intent(activity, TopicAct.class));
		} else if (AppHelper.checkGuestPermission(activity))
			if ("web".equals(item.type)) {
				activity.startActivity(new Intent(activity, WebviewAct.class).putExtra("Url", item.param)
						.putExtra("Title", item.title));
			} else if ("ads".equals(item.type)) {
				if (item.param != null && item.param.length() != 0) {
					// The param must split into exactly three comma-separated parts: topic, topic
					// id and URL. For example, "news,42,page" gives Topic "news", TopicID "42" and
					// Url "page". Any other count, including a URL that contains a comma, launches
					// nothing.
					String[] arr = item.param.split(",");
					if (arr != null && arr.length == 3) {
						Intent intent = new Intent(activity, WebviewAct.class).putExtra("Url", arr[2]);
						intent.putExtra("Topic", arr[0]).putExtra("TopicID", arr[1]);
						activity.startActivity(intent);
					}
				} else
					activity.startActivity(new Intent(activity, AdListAct.class));
			} else if ("users".equals(item.type)) {
				if (item.param != null && item.param.length() != 0)
					activity.startActivity(new Intent(activity, UserAttentionAct.class)
							.putExtra("UserType", Helper.parseInteger(item.param)).putExtra("Title", item.title)
							.putExtra("UserIndex", UserAttentionAct.USER_INDEX_USER_MAX));
				else
					activity.startActivity(new Intent(activity, CategoryAct.class)
							.putExtra("Type", CategoryAct.CAT_TYPE_CAT_USE).putExtra("Title", item.title));
			} else if ("library".equals(item.type)) {
				if (item.param != null && item.param.length() != 0) {
					LibraryHomeAct.startAct(Helper.parseLong(item.param), item.title, activity);
				} else
					// 更多文库
					activity.startActivity(new Intent(activity, LibrarySquareAct.class));
			} else if ("game".equals(item.type)) {
				activity.startActivity(new Intent(activity, LibrarySquareAct.class)
						.putExtra("GameCenter", true));
			} else if ("multigrid".equals(item.type)) {
				activity.startActivity(new Intent(activity, ColumnsListAct.class));
			} else
				result = false;
		// A single launch point for the video cases, which share the VideoType, Param and Title
		// extras.
		if (videoType != -1) {
			Intent intent = new Intent(activity, PublicVideosAct.class).putExtra("VideoType", videoType)
					.putExtra("Param", item.param).putExtra("Title", item.title);
			activity.startActivity(intent);
		}
		return result;
	}

	/**
	 * Returns true when the back press was consumed by leaving edit mode without saving.
	 */
	public boolean onBackPressed() {
		boolean result = false;
		if (mSquareEditView != null) {
			exitEditMode(false);
			result = true;
		}
		return result;
	}

	/**
	 * ImageSwitcher factory; ViewSwitcher.setFactory calls it for each of the two child views.
	 * FIT_XY is the scale type that checkInitImage treats as already drawn.
	 */
	public View makeView() {
		ImageView i = new ImageView(hostActivity);
		i.setBackgroundResource(R.color.violet);
		i.setScaleType(ImageView.ScaleType.FIT_XY);
		i.setLayoutParams(new ImageSwitcher.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		return i;
	}

	/**
	 * Sends every tile whose current ImageView scale type is not FIT_XY back to LoaderService.
	 * mImageLoadAll becomes true only when no tile needed that, so later resumes skip the check.
	 */
	private void checkInitImage() {
		boolean loadImg = false;
		for (ImageSwitcher imageSwitcher : mListSquareView) {
			if (((ImageView) imageSwitcher.getCurrentView()).getScaleType() != ImageView.ScaleType.FIT_XY) {
				loadImg = true;
				LoaderService.getService().drawView(imageSwitcher, (SquareItem) imageSwitcher.getTag(), false);
			}
		}
		mImageLoadAll = !loadImg;
	}

	/**
	 * Searches only the fragment's own inflated layout; header views such as R.id.submit are
	 * looked up through hostActivity instead.
	 */
	private View findViewById(int id) {
		return layoutFragment.findViewById(id);
	}

	private void loadContrls() {
		mScrollView = (PullRefreshScrollView) findViewById(R.id.pull_refresh_scroll_view);
		mScrollView.setOutterClickListener(this);

		mLayoutMain = (AbsoluteLayout) findViewById(R.id.layout_square);

		mAnimationIn = AnimationUtils.loadAnimation(hostActivity, R.anim.slide_in_left_square);
		mAnimationOut = AnimationUtils.loadAnimation(hostActivity, R.anim.slide_out_right_square);
		mAnimationInUp = AnimationUtils.loadAnimation(hostActivity, R.anim.slide_in_up);
		mAnimationOutDown = AnimationUtils.loadAnimation(hostActivity, R.anim.slide_out_down);
		mAdListener = new BlogItemClickListener(null, hostActivity);
		// Tells the ad listener which ad slot this fragment hosts.
		mAdListener.setAdHostPos(1);
	}

	/**
	 * Rebuilds the whole grid from listItem and makes that list the current data. A null or empty
	 * list leaves the existing grid untouched. The standard cell width is half the columns. The
	 * standard height comes from the first item exactly that wide, or else is 3/4 of the width;
	 * with 8 columns that is width 4 and height 4 * 3 / 4 = 3.
	 */
	protected void fillLayout(List<SquareItem> listItem) {
		if (listItem == null || listItem.size() == 0)
			return;
		mImageLoadAll = false;
		mLayoutMain.removeAllViews();
		// The layout_top container is passed only while no ad view exists yet; afterwards the
		// existing view is handed back for reuse.
		mLayoutAd = mAdListener.adViewCheck(0, mLayoutAd, mLayoutAd == null ? findViewById(R.id.layout_top) : null);

		mSquareUnit = ((float) (MyEnvironment.ScreenW - 2 * mPaddingSquareItem)) / SquareItem.cols;
		mSquareStandW = SquareItem.cols / 2;
		mSquareStandH = 0;
		mNullItemCount = 0;
		mListSquareView.clear();
		mListSquareItem = listItem;
		for (SquareItem item : listItem)
			addSquareItemView(item);
		// No item was half-width, so the 3:4 fallback applies.
		if (mSquareStandH == 0)
			mSquareStandH = mSquareStandW * 3 / 4;
	}

	/**
	 * Creates one tile and adds it to the grid. Pixel bounds are the grid units times mSquareUnit:
	 * with unit 88 and location {4, 3, 4, 3}, the switcher is 352x264 at (352, 264). The padding
	 * sits inside those bounds.
	 */
	private void addSquareItemView(SquareItem item) {
		ImageSwitcher iSwitcher = new ImageSwitcher(hostActivity);
		iSwitcher.setPadding(mPaddingSquareItem, mPaddingSquareItem, mPaddingSquareItem, mPaddingSquareItem);
		iSwitcher.setTag(item);
		iSwitcher.setFactory(this);

		// west 左边距,north 上边距,width 宽占几个单位,height 高占几个单位
		int[] location = item.locationInt;
		// 记录动态logo的宽高比
		if (location[2] != 0 && location[3] != 0)
			item.whScale = 1f * location[2] / location[3];

		// Only the first half-width item sets the standard height; later ones do not change it.
		if (mSquareStandH == 0 && location[2] == mSquareStandW)
			mSquareStandH = location[3];
		// 布局
		float unit = mSquareUnit;
		mLayoutMain.addView(iSwitcher, new AbsoluteLayout.LayoutParams((int) (location[2] * unit),
				(int) (location[3] * unit), (int) (location[0] * unit), (int) (location[1] * unit)));
		mListSquareView.add(iSwitcher);

		// 加标题
		TextView title = makeSquareTitleView(item);
		if (title != null) {
			// The title spans the tile width minus both paddings and sits flush with the padded
			// bottom edge: top = (y + h) * unit - titleH - padding.
			mLayoutMain.addView(title, new AbsoluteLayout.LayoutParams((int) (location[2] * unit) - 2
					* mPaddingSquareItem, mSquareTitleH, (int) (location[0] * unit) + mPaddingSquareItem,
					(int) ((location[1] + location[3]) * unit) - mSquareTitleH - mPaddingSquareItem));
		} else if ("null".equals(item.type)) {
			// 空余格子背景
			ImageView tmp = (ImageView) iSwitcher.getNextView();
			tmp.setScaleType(ImageView.ScaleType.CENTER);
			tmp.setBackgroundColor(getResources().getColor(R.color.B17));
			// 待添加图标
			iSwitcher.setImageResource(R.drawable.square_edit_crt);
			mNullItemCount++;
		}
		// The final true argument is passed only on this initial draw; animation and re-check
		// calls pass false.
		LoaderService.getService().drawView(iSwitcher, item, true);

		iSwitcher.setOnClickListener(this);
		iSwitcher.setOnLongClickListener(mLongClickListener);
	}

	/**
	 * Entry point for MSG_WHAT_SQUARE_ADD; in edit mode the items become cells, otherwise they go
	 * into the live grid.
	 */
	void addBottomSquareItem(Set<Object> setItem) {
		// 编辑模式
		if (mSquareEditView != null)
			addNewSquareItemInEditMode(setItem);
		else
			addNewSquareItem(setItem);
	}

	/**
	 * Items from setItem first overwrite "null" placeholders, in list order, by copying their
	 * fields into the existing SquareItem so that its position is kept. A Library object is
	 * converted with fillLibrary. Any remaining items are appended below the last list item in
	 * two-column rows of standard size. The list is saved on a background thread either way.
	 */
	private void addNewSquareItem(Set<Object> setItem) {
		if (setItem.isEmpty() || mListSquareItem.isEmpty())
			return;
		boolean reFillLayout = false;
		// 当前显示的广场
		List<SquareItem> list = mListSquareItem;
		// 优先填充"null"格子
		Iterator<Object> itNew = setItem.iterator();
		if (mNullItemCount > 0) {
			SquareItem squareItem;
			Iterator<SquareItem> itCur = list.iterator();
			while (itCur.hasNext() && mNullItemCount > 0) {
				squareItem = itCur.next();
				if ("null".equals(squareItem.type)) {
					if (itNew.hasNext()) {
						Object object = itNew.next();
						if (object instanceof SquareItem) {
							SquareItem item = (SquareItem) object;
							squareItem.serverID = item.serverID;
							// type,subType,param,title
							squareItem.type = item.type;
							squareItem.subType = item.subType;
							squareItem.param = item.param;
							squareItem.title = item.title;
							squareItem.logos = item.logos;
						} else
							squareItem.fillLibrary((Library) object);
						reFillLayout = true;
						mNullItemCount--;
					} else
						break;
				}
			}
		}
		// 剩余item追加到底部
		if (itNew.hasNext()) {
			// 最下面一个单元
			SquareItem itemTail = list.get(list.size() - 1);
			int x = 0;
			int y = 0;
			int w = 0;
			int h = 0;

			// If the tail ends at the middle column, the next item takes the right half of the
			// same row at the tail's size. Otherwise a new row starts below the tail at standard
			// size. With 8 columns, a tail at {0, 6, 4, 3} gives 0 + 4 = 4, so the next item goes
			// to {4, 6, 4, 3}.
			if (itemTail.locationInt[0] + itemTail.locationInt[2] == SquareItem.cols / 2) {
				x = SquareItem.cols / 2;
				y = itemTail.locationInt[1];
				w = itemTail.locationInt[2];
				h = itemTail.locationInt[3];
			} else {
				y = itemTail.locationInt[1] + itemTail.locationInt[3];
				w = mSquareStandW;
				h = mSquareStandH;
			}

			Object object;
			SquareItem item;
			while (itNew.hasNext()) {
				object = itNew.next();
				if (object instanceof SquareItem)
					item = (SquareItem) object;
				else {
					item = new SquareItem();
					item.fillLibrary((Library) object);
				}
				item.setLocation(x, y, w, h);
				addSquareItemView(item);
				list.add(item);
				// Alternates columns: a left placement is followed by the right one, and a right
				// placement moves down by h and resets to the standard size.
				if (x == 0)
					x = SquareItem.cols / 2;
				else {
					x = 0;
					y += h;
					w = mSquareStandW;
					h = mSquareStandH;
				}
			}
			// Appending happens only after the placeholder loop has used every placeholder it
			// could, so no empty slots remain.
			mNullItemCount = 0;
		}

		// Placeholders changed in place still show their old views, so the grid is rebuilt;
		// appended items already got views from addSquareItemView.
		if (reFillLayout)
			fillLayout(list);
		// 异步存储
		new ThreadSaveEdit(list).start();
	}

	// 编辑模式下添加
	private void addNewSquareItemInEditMode(Set<Object> setItem) {
		Iterator<Object> itNew = setItem.iterator();
		SquareItem[] items = new SquareItem[setItem.size()];
		int index = 0;
		Object object;
		SquareItem item;
		while (itNew.hasNext()) {
			object = itNew.next();
			if (object instanceof SquareItem)
				item = (SquareItem) object;
			else {
				item = new SquareItem();
				item.fillLibrary((Library) object);
			}
			// 按标准比例
			item.locationInt[2] = mSquareStandW;
			item.locationInt[3] = mSquareStandH;
			items[index++] = item;
		}
		if (index > 0)
			addSquareEditCell(items, index, mSquareEditView.getCellCount() - 1, mSquareEditView);
		mAnimationHandler.sendEmptyMessageDelayed(MSG_WHAT_FULL_SCROLL_DOWN, 300);
	}

	// 调整模式
	private void intoEditMode() {
		mSquareEditView = new SquareView(hostActivity);
		mSquareEditView.setVerticalScrollBarEnabled(false);
		mSquareEditView.setVerticalFadingEdgeEnabled(false);
		if (!layoutEditModeSquare(mSquareEditView))
			mSquareEditView = null;
		else {
			layoutFragment.addView(mSquareEditView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			findViewById(R.id.pull_refresh_scroll_view).setVisibility(View.GONE);
			mSquareEditView.setScrollInit(mScrollView.getScrollY());
		}
	}

	/**
	 * Order matters here. The scroll offset is copied back before the edit view is removed, and
	 * getEditedSquare must run before mSquareEditView is cleared, because it returns null when
	 * that field is null. Discarded edits (save false) leave the data untouched.
	 */
	private void exitEditMode(boolean save) {
		hostActivity.findViewById(R.id.submit).setVisibility(View.GONE);
		mScrollView.scrollTo(0, mSquareEditView.getScrollY());
		layoutFragment.removeView(mSquareEditView);
		List<SquareItem> lsEditd = null;
		if (save)
			lsEditd = getEditedSquare();
		mSquareEditView = null;
		findViewById(R.id.pull_refresh_scroll_view).setVisibility(View.VISIBLE);
		// 有修改
		if (lsEditd != null && isSquareEditChanged(lsEditd, mListSquareItem)) {
			fillLayout(lsEditd);
			new ThreadSaveEdit(lsEditd).start();
		}
	}

	/**
	 * 获得编辑后的广场数据
	 */
	private List<SquareItem> getEditedSquare() {
		if (mSquareEditView == null)
			return null;
		View[] arrUnit = mSquareEditView.getAllViewUnit();
		if (arrUnit == null)
			return null;
		List<SquareItem> aList = new ArrayList<SquareItem>(arrUnit.length * 2);
		// 添加cell
		int x = 0, y = 0;
		int yRowMax;
		Object tag;
		SquareItem item;
		for (View view : arrUnit) {
			if (view == null)
				continue;
			tag = view.getTag();
			if (tag instanceof SquareItem) {
				item = (SquareItem) tag;
				if (item != null) {
					item.setLocation(x, y);
					aList.add(item);
				}
				if (x == 0)
					x += mSquareStandW;
				else {
					x = 0;
					y += mSquareStandH;
				}
			} else if (tag instanceof SquareItem[]) {
				SquareItem[] items = (SquareItem[]) tag;
				if (items == null || items.length <= 0)
					continue;
				// Offsets are measured from the first item's y, not from the smallest y in the
				// row.
				int yBase = items[0].locationInt[1];
				if (x != 0) {
					x = 0;
					y += mSquareStandH;
				}
				yRowMax = y;
				for (SquareItem rowItem : items) {
					int[] locationInt = rowItem.locationInt;
					rowItem.setLocation(locationInt[1] - yBase + y);
					aList.add(rowItem);
					if (yRowMax < locationInt[1] + locationInt[3])
						yRowMax = locationInt[1] + locationInt[3];
				}
				y = yRowMax;
			}
		}
		return aList;
	}

	/**
	 * 填充 SquareEditView
	 */
	private boolean layoutEditModeSquare(SquareView squareView) {
		if (mListSquareItem == null)
			return false;
		// 必须在前面被设置
		squareView.setCellAspectRatio(mSquareStandW, mSquareStandH);
		squareView.setColumn(2);
		int cellPad = mPaddingSquareItem;
		squareView.setPadding(cellPad, cellPad, cellPad, cellPad);
		squareView.setGap(0);
		SquareItem[] arr = new SquareItem[5];
		int arrIndex = 0, yRow = 0, yRowBottom = 0;
		int cellIndex = 0, fixRowIndex = 0;
		for (SquareItem item : mListSquareItem) {
			if (item.locationInt[2] == 0)
				continue;
			// 尾节点 换行
			if (item.locationInt[1] >= yRowBottom) {
				if (arrIndex > 0) {
					if (arrIndex < 3)
						cellIndex = addSquareEditCell(arr, arrIndex, cellIndex, squareView);
					else
						addSquareEditRow(arr, arrIndex, fixRowIndex, yRow, squareView);
					fixRowIndex++;
				}
				arrIndex = 0;
				yRow = item.locationInt[1];
				yRowBottom = yRow + item.locationInt[3];
			} else if (item.locationInt[1] + item.locationInt[3] > yRowBottom) {
				yRowBottom = item.locationInt[1] + item.locationInt[3];
			}
			arr[arrIndex++] = item;
		}
		// 填充剩余
		if (arrIndex > 0) {
			if (arrIndex < 3)
				cellIndex = addSquareEditCell(arr, arrIndex, cellIndex, squareView);
			else
				addSquareEditRow(arr, arrIndex, fixRowIndex++, yRow, squareView);
		}
		addSquareEditAdder(cellIndex, squareView);
		return true;
	}

	/**
	 * Adds one draggable cell per non-placeholder item, starting at cellIndex, and returns the
	 * next free index so callers can chain insertions. The delete icon is a square of the
	 * drawable's intrinsic width pinned to the cell's top-right corner. Items without a location
	 * use the selector's "edit" drawable instead of the loaded one.
	 */
	private int addSquareEditCell(SquareItem[] arr, int count, int cellIndex, SquareView squareView) {
		int pad = mPaddingSquareItem;
		float cellUnit = mSquareUnit;
		int widthDel = 0;
		Drawable drawableDel = getResources().getDrawable(R.drawable.square_edit_del);
		widthDel = drawableDel.getIntrinsicWidth();
		for (int i = 0; i < count; i++) {
			SquareItem item = arr[i];
			// "null"跳过填充
			if ("null".equals(item.type))
				continue;
			DragableAbsLayout layout = new DragableAbsLayout(hostActivity);
			ImageView imageView = new ImageView(hostActivity);
			imageView.setPadding(pad, pad, pad, pad);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			int[] location = item.locationInt;
			layout.addView(imageView, new AbsoluteLayout.LayoutParams((int) (location[2] * cellUnit), (int) (location[3]
					* cellUnit), 0, 0));
			imageView.setImageDrawable(item.location == null ? LoaderService.getService().getDrawableSquareSel(item,
					"edit") : LoaderService.getService().getDrawable(item));
			TextView title = makeSquareTitleView(item);
			if (title != null)
				layout.addView(title, new AbsoluteLayout.LayoutParams((int) (location[2] * cellUnit) - 2 * pad,
						mSquareTitleH, 0 + pad, (int) (location[3] * cellUnit) - mSquareTitleH - pad));
			// 编辑删除
			ImageView viewDel = new ImageView(hostActivity);
			viewDel.setId(R.id.square_edit_del);
			viewDel.setOnClickListener(this);
			viewDel.setImageDrawable(drawableDel);

			layout.addView(viewDel, new AbsoluteLayout.LayoutParams(widthDel, widthDel, (int) (location[2] * cellUnit)
					- widthDel, 0));
			layout.setTag(item);
			squareView.addCell(cellIndex++, layout);
		}
		return cellIndex;
	}

	/**
	 * Packs a whole band into one DragableAbsLayout, with each item's y taken relative to yBase.
	 * Placeholder items still get an empty ImageView so their space is kept.
	 */
	private void addSquareEditRow(SquareItem[] arr, int count, int rowIndex, int yBase, SquareView squareView) {
		int pad = mPaddingSquareItem;
		float cellUnit = mSquareUnit;
		DragableAbsLayout layout = new DragableAbsLayout(hostActivity);
		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(hostActivity);
			imageView.setPadding(pad, pad, pad, pad);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			SquareItem item = arr[i];
			int[] location = item.locationInt;
			layout.addView(imageView, new AbsoluteLayout.LayoutParams((int) (location[2] * cellUnit), (int) (location[3]
					* cellUnit), (int) (location[0] * cellUnit), (int) ((location[1] - yBase) * cellUnit)));
			if (!"null".equals(item.type)) {
				imageView.setImageDrawable(LoaderService.getService().getDrawable(item));
				TextView title = makeSquareTitleView(item);
				if (title != null)
					layout.addView(title, new AbsoluteLayout.LayoutParams((int) (location[2] * cellUnit) - 2 * pad,
							mSquareTitleH, (int) (location[0] * cellUnit) + pad, (int) ((location[1] - yBase + location[3])
									* cellUnit)
									- mSquareTitleH - pad));
			}
		}
		// 固定行，不可拖动
		SquareItem[] tagArr = new SquareItem[count];
		// The tag gets its own copy because the caller reuses arr for the next band.
		System.arraycopy(arr, 0, tagArr, 0, count);
		layout.setTag(tagArr);
		squareView.addFixedRow(rowIndex, layout);
	}

	/**
	 * The trailing "add" cell; its id routes clicks in onClick to the item selector.
	 */
	private void addSquareEditAdder(int cellIndex, SquareView squareView) {
		int pad = mPaddingSquareItem;
		FrameLayout frameLayout = new FrameLayout(hostActivity);
		frameLayout.setPadding(pad, pad, pad, pad);
		ImageView tmp = new ImageView(hostActivity);
		tmp.setScaleType(ImageView.ScaleType.CENTER);
		tmp.setBackgroundColor(getResources().getColor(R.color.B17));
		tmp.setImageResource(R.drawable.square_edit_crt);
		frameLayout.addView(tmp, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		frameLayout.setId(R.id.square_edit_add);
		frameLayout.setOnClickListener(this);

		squareView.addCell(cellIndex++, frameLayout);
	}

	// 标题
	private TextView makeSquareTitleView(SquareItem item) {
		TextView title = null;
		if (item.title != null && item.title.length() > 0 && item.showTile) {
			title = new TextView(hostActivity);
			title.setTextColor(getResources().getColor(R.color.white));
			title.setBackgroundResource(R.drawable.square_title_bg);
			// 居于左边
			title.setPadding(MyEnvironment.PxDip10 / 3, 2, 0, 2);
			title.setText(item.title);
			if (mSquareTitleH == 0) {
				AppHelper.measureView(title);
				mSquareTitleH = title.getMeasuredHeight();
			}
		}
		return title;
	}

	/**
	 * Reports a change when the sizes differ, or when any position holds a different object, a
	 * different serverID, or a different x or y.
	 */
	private boolean isSquareEditChanged(List<SquareItem> lsEdit, List<SquareItem> lsNow) {
		if (mListSquareItem.size() != lsEdit.size())
			return true;
		int j = lsEdit.size();
		SquareItem itemNew, itemOld;
		for (int i = 0; i < j; i++) {
			itemNew = lsEdit.get(i);
			itemOld = lsNow.get(i);
			if (itemNew != itemOld || itemNew.serverID != itemOld.serverID
					|| itemNew.locationInt[0] != itemOld.locationInt[0]
					|| itemNew.locationInt[1] != itemOld.locationInt[1])
				return true;
		}
		return false;
	}

	/**
	 * Cell container that SquareView can drag; the drag shadow is a bitmap of its current drawing,
	 * at its current width and height.
	 */
	public static class DragableAbsLayout extends AbsoluteLayout implements Draggable {
		public DragableAbsLayout(Context context) {
			super(context);
		}

		// 拖动时的阴影图
		@Override
		public Bitmap getDragShadow() {
			Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap);
			draw(canvas);
			return bitmap;
		}
	}

	/**
	 * Saves the square list through VBlogService off the main thread; it holds the same list
	 * object that the fragment keeps.
	 */
	private class ThreadSaveEdit extends Thread {
		List<SquareItem> lsSaveItem;

		public ThreadSaveEdit(List<SquareItem> ls) {
			lsSaveItem = ls;
		}

		@Override
		public void run() {
			new VBlogService().putSquare(lsSaveItem);
		}
	}

	/**
	 * Guests get a toast instead of edit mode, and edit mode is entered only if it is not already
	 * open. Returning true consumes the long press.
	 */
	private class SquareLongClickListener implements View.OnLongClickListener {
		public boolean onLongClick(View v) {
			if (CacheService.isGuestLogin())
				Toast.makeText(hostActivity, "登录后长按可广场自定义", Toast.LENGTH_SHORT).show();
			else {
				if (mSquareEditView == null) {
					intoEditMode();
					BaseFrameHead.setNavigatorView(hostActivity.findViewById(R.id.submit), "完成", SquareFrg.this);
				}
			}
			return true;
		}
	}

	/**
	 * Runs on the Timer thread and only posts MSG_WHAT_ANIMATION, so views are never touched from
	 * that thread.
	 */
	private class SquareTimerTask extends TimerTask {
		public SquareTimerTask() {
			super();
		}

		public void run() {
			mAnimationHandler.sendEmptyMessage(MSG_WHAT_ANIMATION);
		}
	}

	/**
	 * Loads the square list in the background. If the result is empty and this was not a click
	 * refresh, a second loadSquare call with other flags runs in onPostExecute. fillLayout ignores
	 * a still-empty result, and the result is reported as false to the base task.
	 */
	private class LoadAsync extends LoaderAsyncTask {
		VBlogService service = new VBlogService();
		List<SquareItem> listSquareItem;
		boolean reset;

		public LoadAsync(Context context, int viewSrc) {
			super(context, viewSrc);
			// Hands the pull-refresh view to the base task.
			mTaskPullRefreshScroll = mScrollView;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mService = service;
			listSquareItem = service.loadSquare(isClickRefresh(), false, reset);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (Helper.isNullList(listSquareItem)) {
				result = false;
				if (!isClickRefresh())
					listSquareItem = service.loadSquare(false, true, false);
			}
			fillLayout(listSquareItem);
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs on the thread it was created on. It caches the window bounds of the container once, and
	 * recomputes the visible tiles only when mLayoutMain has moved vertically since the last tick.
	 * adPosCheck counts ticks for the ad refresh.
	 */
	public class SquareHandler extends Handler {
		// view的本地坐标
		int[] location = new int[2];
		private int scrollTop = 0, scrollBottom = 0;
		private int layoutMainTop = 0;
		int size;
		int adPosCheck = 0;

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_WHAT_ANIMATION)
				runAnimation();
			else if (msg.what == MSG_WHAT_SQUARE_ADD) {
				if (msg.obj instanceof Set<?>) {
					@SuppressWarnings("unchecked")
					Set<Object> setItem = (Set<Object>) msg.obj;
					SquareFrg.this.addBottomSquareItem(setItem);
				}
			} else if (msg.what == MSG_WHAT_FULL_SCROLL_DOWN && mSquareEditView != null) {
				mSquareEditView.fullScroll(View.FOCUS_DOWN);
			} else if (msg.what == MSG_WHAT_FULL_SCROLL_UP && mSquareEditView != null) {
				mSquareEditView.fullScroll(View.FOCUS_UP);
			} else {
				runAnimation();
			}
		}

		/**
		 * Does nothing while editing. Each tick picks up to two random visible tiles and stops
		 * after the first one with an even index. A switcher's animation pair is fixed the first
		 * time it is picked, and the tile's image advances to the next logo only when the item has
		 * more than one.
		 */
		private void runAnimation() {
			if (mSquareEditView == null) {
				// 每两轮刷新一次广告
				if (adPosCheck % 2 == 0) {
					// 广告刷新
					mLayoutAd = mAdListener.adViewCheck(0, mLayoutAd, mLayoutAd == null ? findViewById(R.id.layout_top)
							: null);
				}
				adPosCheck++;

				if (scrollBottom == 0) {
					View main = hostActivity.findViewById(R.id.container_view);
					main.getLocationInWindow(location);
					scrollTop = location[1];
					scrollBottom = location[1] + main.getHeight();
				}
				mLayoutMain.getLocationInWindow(location);
				if (layoutMainTop != location[1]) {
					computeVisibleView();
					layoutMainTop = location[1];
				}

				size = mListSquaresInView.size();
				if (size != 0)
					for (int i = 0; i < 2; i++) {
						int pos = mRandomAll.getNext(size);
						ImageSwitcher iSwitcher = mListSquaresInView.get(pos);
						if (iSwitcher.getInAnimation() == null)
							if (pos % 2 == 0) {
								iSwitcher.setInAnimation(mAnimationIn);
								iSwitcher.setOutAnimation(mAnimationOut);
							} else {
								iSwitcher.setInAnimation(mAnimationInUp);
								iSwitcher.setOutAnimation(mAnimationOutDown);
							}
						// 轮询logo切换
						SquareItem item = (SquareItem) iSwitcher.getTag();
						if (item.logos != null && item.logos.length > 1) {
							item.increseIndex();
							LoaderService.getService().drawView(iSwitcher, item, false);
						}
						if (pos % 2 == 0)
							break;
					}
			}
		}

		/**
		 * A tile counts as visible unless it lies more than 20px beyond the cached top or bottom
		 * edge. For example, with scrollTop 100, a tile at y 50 that is 60px high gives 50 + 60 -
		 * 20 = 90 < 100, so it is dropped. Off-screen tiles have their spare view's image cleared.
		 */
		private void computeVisibleView() {
			mListSquaresInView.clear();
			for (ImageSwitcher icon : mListSquareView) {
				icon.getLocationInWindow(location);
				// 判断该View是否在可见区域中
				if (location[1] + icon.getHeight() - 20 < scrollTop || location[1] + 20 > scrollBottom) {
					((ImageView) icon.getNextView()).setImageDrawable(null);
				} else {
					mListSquaresInView.add(icon);
				}
			}
		}
	}
}
