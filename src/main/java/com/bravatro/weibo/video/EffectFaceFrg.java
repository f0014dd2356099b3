/*
 * Lets the user build a video cover by choosing one of ten extracted frames and a theme effect,
 * then composing them into a JPEG through getFinalCover. setDataSource must run before the view is
 * created, because loadContrls reads the video URL and work directory to size a scrollable
 * preview, fill the theme list and start frame extraction. Extracted frames are written to the
 * work directory and posted through mHandler to fill the thumbnail strip. ThreadLoad fetches the
 * server effect list in the background and posts it back through mHandler, which rebuilds the
 * theme options. mEffects, mViewThemeOptions and the Integer tag on each option view share one
 * index space.
 */
package com.bravatro.weibo.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.XmlCache;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.mall.BuyCounterDlg;
import com.bravatro.weibo.model.FrameAdornStyle;
import com.bravatro.weibo.model.FrameEffect;
import com.bravatro.weibo.service.BaiduLocService;
import com.bravatro.weibo.service.VMallService;
import com.bravatro.weibo.video.util.MediaExtractor;
import com.bravatro.weibo.video.util.OnFrameListener;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EffectFaceFrg extends Fragment implements View.OnClickListener {

	LinearLayout layoutFragment, layoutVideoFrameGallery;
	/**
	 * One thumbnail per extracted frame, indexed by frame number; each holds its own Integer index
	 * as the view tag.
	 */
	ImageView[] mViewFrames; //视频帧图片本身的视图
	List<TextView> mViewThemeOptions; //主题风格的控件，旁边带预览图标
	ImageView mFaceShower, mFaceThemeShower;
	FrameLayout mFrameScroll;
	Activity hostActivity;
	
	MediaExtractor mMediaExtractor;
	BaiduLocService mBaiduLocService = new BaiduLocService();
	
	/**
	 * mThemeIndex indexes mEffects, and 0 means no cover in getFinalCover. mVideoFrameIndex is the
	 * selected thumbnail and starts at 0.
	 */
	int mThemeIndex, mVideoFrameIndex;
	int mThemeWidth, mThemeIconStandW, mThemeIconStandH;
	/**
	 * Defaults used when the cover drawable is missing or has a zero dimension.
	 */
	int mVideoRatioW = 640, mVideoRatioH = 480;
	String mWorkDir, mVideoUrl;
	/**
	 * Each entry's position matches the Integer tag on its option TextView and its slot in
	 * mViewThemeOptions.
	 */
	List<FrameEffect> mEffects; //为索引值对照数组
	static final int BASE = 1000;
	static final int MSG_WHAT_FRAME_REFRESH = BASE;
	static final int MSG_WHAT_LOAD_EFFECT = BASE + 1;
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_WHAT_FRAME_REFRESH:
				Bitmap bmp = (Bitmap)msg.obj;
				int index = msg.arg1;
				if(index < COUNT_VIDEO_FRAME && bmp != null) {
					mViewFrames[index].setImageDrawable(new BitmapDrawable(bmp));
					// The selected frame is reloaded from its saved file at screen width, so the
					// preview shows full resolution rather than the scaled thumbnail.
					if(index == mVideoFrameIndex) {
						bmp = LoaderService.getService().getBitmap(getVideoFramePath(index), MyEnvironment.ScreenW);
						mFaceShower.setImageBitmap(bmp);
					}
				}
				break;
			case MSG_WHAT_LOAD_EFFECT:
				List<FrameEffect> ls = (List<FrameEffect>)msg.obj;
				// Keeps the current selection if the same effect is in the new list. Otherwise it
				// resets to 0 and shows that effect's cover.
				int selected = ls.indexOf(mEffects.get(mThemeIndex));
				mThemeIndex = selected >= 0 ? selected : 0;
				initFaceTheme(ls, true);
				if(selected < 0)
					new EffectCoverFactory(EffectFaceFrg.this, true, 0).showCoverTheme(mFaceThemeShower, mEffects.get(0));
				break;
			}
		}
	};
	
	static final int COUNT_VIDEO_FRAME = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutFragment = (LinearLayout)inflater.inflate(R.layout.effect_face, container, false);
		return layoutFragment;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Builds the preview, the theme list and the frame strip, then starts extraction.
		loadContrls(); //meidaExtractor在这个方法里运行
		mBaiduLocService.start(); //开始定位
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the extractor together with the views it feeds.
		if(mMediaExtractor != null)
			mMediaExtractor.close();
	}
	
	public ImageView getFaceShower() {
		return mFaceShower;
	}
	
	public String getLbsCity() {
		return mBaiduLocService.getCity();
	}
	
	private Resources getResource() {
		return MyEnvironment.getResources();
	}
	
	
	/**
	 * 载入控件，并在完成后启动Extractor提取视频帧
	 */
	private void loadContrls() {
		layoutVideoFrameGallery = (LinearLayout)layoutFragment.findViewById(R.id.layout_video_frame);
		//视频封面
		Drawable dr = LoaderService.getService().getVideoProfile(mVideoUrl, "cover", true);
		FrameLayout layoutShower = (FrameLayout)layoutFragment.findViewById(R.id.layout_shower);
		// Fixes the preview box at 4:3 of screen width, for example 1080 wide gives 810 high.
		layoutShower.getLayoutParams().height = MyEnvironment.ScreenW * 480/640;
		//视频实际比例
		if(dr != null) {
			mVideoRatioW = dr.getIntrinsicWidth();
			mVideoRatioH = dr.getIntrinsicHeight();
			// A zero width or height would make the divisions below fail, so the 640x480 default
			// is restored.
			if((mVideoRatioW * mVideoRatioH) == 0) {
				mVideoRatioW = 640;
				mVideoRatioH = 480;
			}
		}
		//横屏视频
		if(mVideoRatioW > mVideoRatioH) {
			HorizontalScrollView gallery = new HorizontalScrollView(hostActivity);
			layoutShower.addView(gallery, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			//视频的实际显示区域大小
			int heightDest = layoutShower.getLayoutParams().height;
			int widthDest = mVideoRatioW * heightDest / mVideoRatioH;
			LinearLayout layout = new LinearLayout(hostActivity);
			gallery.addView(layout, widthDest, heightDest);
			ImageView shower = new ImageView(hostActivity);
			shower.setId(R.id.effect_cover_frame_shower);
			shower.setScaleType(ImageView.ScaleType.FIT_XY);
			layout.addView(shower, widthDest, heightDest);
			mFaceShower = shower;
			mFrameScroll = gallery;
		}else{
			ScrollView scroll = new ScrollView(hostActivity);
			layoutShower.addView(scroll, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// A portrait or square video fills the screen width and scrolls vertically. For
			// 720x1280 at width 1080, height is 1280*1080/720 = 1920.
			int widthDest = MyEnvironment.ScreenW;
			int heightDest = mVideoRatioH * widthDest/mVideoRatioW;
			LinearLayout layout = new LinearLayout(hostActivity);
			scroll.addView(layout, widthDest, heightDest);
			ImageView shower = new ImageView(hostActivity);
			shower.setId(R.id.effect_cover_frame_shower);
			shower.setScaleType(ImageView.ScaleType.FIT_XY);
			layout.addView(shower, widthDest, heightDest);
			mFaceShower = shower;
			//宽高比为1时隐藏方向切换按钮
			if(mVideoRatioW/mVideoRatioH == 1) {
				ImageView img = (ImageView)layoutFragment.findViewById(R.id.oriention_switch);
				img.setVisibility(View.GONE);
			}else{
				((ImageView)layoutFragment.findViewById(R.id.oriention_switch)).setImageResource(R.drawable.effect_top_bottom);
			}
			mFrameScroll = scroll;
		}
		mFaceShower.setImageDrawable(dr);
		
		mFaceThemeShower = (ImageView)layoutFragment.findViewById(R.id.face_theme_shower);
		mMediaExtractor = new MediaExtractor();
		// Asks for COUNT_VIDEO_FRAME frames, which arrive through listener.
		mMediaExtractor.setSource(mVideoUrl, listener, COUNT_VIDEO_FRAME);
		mMediaExtractor.open();
		// initFaceTheme must run first because it sets mThemeWidth, which sizes the thumbnails and
		// the scaled frames. Extraction starts only after mViewFrames exists, since the frame
		// handler indexes it.
		initFaceTheme();
		initVideoFrameGallery();
		mMediaExtractor.startOnce(0);
	}
	
	/**
	 * Both values are read in onViewCreated, so this must be called before the fragment's view is
	 * created.
	 */
	public void setDataSource(String videoUrl, String workDir) {
		mVideoUrl = videoUrl;
		mWorkDir = workDir;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.effect_cover_theme:
			int index = (Integer)v.getTag();
			//选中的不再处理
			if(index != mThemeIndex) {
				final FrameEffect cover = mEffects.get(index);
				//如果不是本地预制，就要检查购买权
				if(!cover.isLocal()) {
					// An effect that can't be bought yet leaves the selection unchanged.
					if(cover.buyRight == FrameEffect.BUY_RIGHT_FORBID) {
						Toast.makeText(hostActivity, "您可以通过完成任务获取", Toast.LENGTH_SHORT).show();
						break;
					}else if(cover.requireBuy()){
						// After payment the effect is marked owned and onClick runs again, so it
						// is now selected through the ordinary path. Then the bought effect is
						// promoted in the cache.
						new BuyCounterDlg(hostActivity).setPayListener(new BuyCounterDlg.onPayListener() {
							@Override
							public void onPayOk() {
								cover.buyRight = FrameEffect.BUY_RIGHT_HAD;
								onClick(v);
								saveEffectCache(cover);
							}
						}).buyCover(cover);
						break;
					}else{
						//补充加载数据
						if(cover.coverDrawable == null)
							cover.coverDrawable = LoaderService.getService().getUrlProfile(cover.coverUrl);
						if(cover.coverDrawable == null || cover.styles == null)
							new AsyncLoad(hostActivity, cover).execute();
					}
				}
				TextView tv = (TextView)v;
				// Draws the new option as selected and the old one as unselected, using the old
				// mThemeIndex, before the index moves.
				tv.setCompoundDrawables(null, getThemeSelect(index), null, null);
				drawThemeUnselect(mViewThemeOptions.get(mThemeIndex), mThemeIndex);
				mThemeIndex = index;
				// Can show an incomplete theme while AsyncLoad is still running. onPostExecute
				// then shows it again.
				new EffectCoverFactory(this, true, 0).showCoverTheme(mFaceThemeShower, cover);
			}
			break;
		case R.id.effect_cover_frame:
			int frameIndex = (Integer)v.getTag();
			if(frameIndex != mVideoFrameIndex) {
				ImageView newSelect = (ImageView)v;
				Drawable dr = newSelect.getDrawable();
				// Thumbnails without a frame yet cannot be selected.
				if(dr == null) break;
				newSelect.setImageDrawable(getThemeSelect(dr));
				newSelect = mViewFrames[mVideoFrameIndex];
				dr = newSelect.getDrawable();
				// The selection wrapper from getThemeSelect keeps the original frame as layer 1,
				// so unwrapping restores the plain thumbnail.
				if(dr instanceof LayerDrawable) {
					LayerDrawable ld = (LayerDrawable)dr;
					newSelect.setImageDrawable(ld.getDrawable(1));
				}
				mVideoFrameIndex = frameIndex;
				Bitmap bmp = LoaderService.getService().getBitmap(getVideoFramePath(frameIndex), MyEnvironment.ScreenW);
				mFaceShower.setImageBitmap(bmp);
			}
			break;
		}
	}
	
	/**
	 * Fills in a remote effect's missing styles and cover off the UI thread.
	 */
	private class AsyncLoad extends LoaderAsyncTask{
		FrameEffect frameEffect;
		
		public AsyncLoad(Context context, FrameEffect cover) {
			super(context);
			frameEffect = cover;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			FrameEffect effect = frameEffect;
			if(effect.styles == null && effect.styleUrl != null) {
				VMallService service = new VMallService();
				// A failed load leaves styles null, so a later click retries.
				FrameAdornStyle[] fs = service.loadFrameAdornStyles(effect.styleUrl, false);
				if(fs != null)
					effect.styles = fs;
			}
			if(effect.coverDrawable == null)
				effect.coverDrawable = LoaderService.getService().getUrlProfile(effect.coverUrl, 60000);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			  //用户还停留在这个选项
			if(frameEffect.isCoverResReady() 
					&& mEffects.get(mThemeIndex) == frameEffect 
					&& isAdded()) {
				new EffectCoverFactory(EffectFaceFrg.this, true, 0)
							.showCoverTheme(mFaceThemeShower, frameEffect);
			}
		}
	}
	
	private String getVideoFramePath(int index) {
		// Appends "bmp" and the index to the work directory, so work directory "d/" and index 3
		// give "d/bmp3". The same path is used to save a frame and to reload it.
		return new StringBuilder(String.valueOf(mWorkDir)).append("bmp").append(index).toString();
	}
	
	/**
	 * Builds COUNT_VIDEO_FRAME square slots of side mThemeWidth, with a margin between slots but
	 * none after the last.
	 */
	private void initVideoFrameGallery() {
		Resources res = getResource();
		LinearLayout layoutParent = layoutVideoFrameGallery;
		int border = res.getDimensionPixelSize(R.dimen.margin);
		mViewFrames = new ImageView[COUNT_VIDEO_FRAME];
		for(int i = 0; i < COUNT_VIDEO_FRAME; i++) {
			ImageView img = new ImageView(hostActivity);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			img.setId(R.id.effect_cover_frame);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mThemeWidth, mThemeWidth);
			if(i != COUNT_VIDEO_FRAME - 1)
				lp.rightMargin = border;
			layoutParent.addView(img, lp);
			mViewFrames[i] = img;
			img.setOnClickListener(this);
			img.setTag(Integer.valueOf(i));
		}
	}
	
	
	////////////主题相关//////////////////////////////
	private void initFaceTheme() {
		mViewThemeOptions = new ArrayList<TextView>(15);
		mEffects = new ArrayList<FrameEffect>(15);
		// All theme icons are drawn at the intrinsic size of the built-in cover_ori icon, in a
		// square.
		mThemeIconStandW = getResource().getDrawable(R.drawable.cover_ori).getIntrinsicWidth();
		mThemeIconStandH = mThemeIconStandW;
		// Option width adds 2/5 of PxDip10 to the icon: icon 90 and PxDip10 20 give 98.
		mThemeWidth = mThemeIconStandW + MyEnvironment.PxDip10 * 2 /5;
		//首先在缓存里读取上一次在服务器下载的列表
		List<FrameEffect> ls = null;
		@SuppressWarnings("unchecked")
		List<FrameEffect> lsCache = (List<FrameEffect>)(XmlCache.get().getValues("FrameEffectS"));
		// The cached list is used only if it has at least the built-in count. Also, each local
		// entry must have an id inside the built-in table and an icon matching that table entry;
		// otherwise the built-ins are rebuilt.
		if(lsCache != null && lsCache.size() >= COUNT_LOCAL_EFFECT) {
			boolean haveCache = true;
			int[] arrayRes = ICONS_COVER_LOCAL;
			for(FrameEffect effect : lsCache) {
				if(effect.isLocal()) {
					if(!(effect.id < COUNT_LOCAL_EFFECT
							&& effect.thumbRes == arrayRes[effect.id])) {
						haveCache = false;
						break;
					}
				}
			}
			if(haveCache)
				ls = lsCache;
		}
		if(ls == null || ls.size() == 0) {
			ls = initLocalEffect(); //缓存无效用本地数据初始化列表
		}
		initFaceTheme(ls, false);
		// The cached or built-in list shows at once, and the server list replaces it later through
		// MSG_WHAT_LOAD_EFFECT.
		new ThreadLoad().start(); //然后开启线程更新列表
	}

	@SuppressWarnings("deprecation")
	private void initFaceTheme(List<FrameEffect> ls, boolean redraw) {
		Resources res = getResource();
		LinearLayout layoutParent = (LinearLayout)layoutFragment.findViewById(R.id.layout_face_theme);
		// With redraw false, entries are appended, so numbering continues from the current
		// mEffects size.
		if(redraw) {
			mViewThemeOptions.clear(); //全部都要重绘
			mEffects.clear();
			layoutParent.removeAllViews();
		}
		int padding = MyEnvironment.PxDip10/3;
		int margin = res.getDimensionPixelSize(R.dimen.margin);
		int color = res.getColor(R.color.C2);
		float size = res.getDimension(R.dimen.T18);
		mThemeWidth = mThemeIconStandW + MyEnvironment.PxDip10 * 2 /5;
		int index = mEffects.size();
		// Index of the last new option, which gets no right margin.
		int indexMax = index + ls.size() - 1;
		DrawableOkCallback taskLoad = new DrawableOkCallback();
		mEffects.addAll(ls);
		for(FrameEffect effect : ls) {
			TextView tv = new TextView(hostActivity);
			tv.setId(R.id.effect_cover_theme);
			tv.setTextColor(color);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText(effect.name);
			tv.setCompoundDrawablePadding(padding);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mThemeWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			if(index != indexMax)
				lp.rightMargin = margin;
			layoutParent.addView(tv, lp);
			tv.setOnClickListener(this);
			tv.setTag(Integer.valueOf(index));
			// LoaderService calls this object back with the view once a remote thumbnail arrives.
			tv.setTag(R.id.tag_view_img_callback, taskLoad); //加载图片完成后回调taskLoad
			mViewThemeOptions.add(tv);
			// Effects with a built-in icon draw it directly. Others fetch the thumbnail from its
			// URL.
			if(effect.thumbRes > 0) {
				if(mThemeIndex == index) { //选中效果
					Drawable dr = res.getDrawable(effect.thumbRes);
					tv.setCompoundDrawables(null, getThemeSelect(dr), null, null);
				}else{
					tv.setCompoundDrawablesWithIntrinsicBounds(0, effect.thumbRes, 0, 0);
				}
			}else{
				drawThemeUnselect(tv, effect);
			}
			index++;
		}
	}
	
	/**
	 * Local effects use their resource icon. Remote ones are fetched again through LoaderService.
	 */
	private void drawThemeUnselect(TextView tv, int effectIndex) {
		FrameEffect effect = mEffects.get(effectIndex);
		if(effect.isLocal()) {
			tv.setCompoundDrawablesWithIntrinsicBounds(0, effect.thumbRes, 0, 0);
		}else{
			drawThemeUnselect(tv, effect);
		}
	}
	
	private void drawThemeUnselect(TextView tv, FrameEffect effect) {
		LoaderService.getService().drawUrlProfile(tv, effect.thumbUlrl, 0);
	}
	
	/** LoaderService的回调函数 */
	private class DrawableOkCallback implements LoaderService.ViewCallback {
		@Override
		public void onDrawableOk(View v, Drawable dr) {
			int index = (Integer)v.getTag();
			if(index < mEffects.size()) {
				FrameEffect effect = mEffects.get(index);
				drawThemeUnselect((TextView)v, effect, dr);
			}
		}
	}
	
	private void drawThemeUnselect(TextView tv, FrameEffect effect, Drawable dr) {
		// Applies the locked or forbidden overlay, then fixes bounds to the standard icon size.
		dr = getThemeUnSelect(effect, dr, mThemeIconStandW);
		dr.setBounds(0, 0, mThemeIconStandW, mThemeIconStandH);
		tv.setCompoundDrawables(null, dr, null, null);
	}
	
	private Drawable getThemeSelect(int index) {
		FrameEffect effect = mEffects.get(index);
		Drawable dr;
		if(effect.isLocal()) { //内置图标
			dr = getResource().getDrawable(effect.thumbRes);
		}else{
			// A cached remote thumbnail is scaled to the standard icon size. If none is cached,
			// the cover_ori icon is used instead.
			dr = LoaderService.getService().getUrlProfile(effect.thumbUlrl);
			Bitmap bmp;
			if(dr != null) {
				bmp = ((BitmapDrawable)dr).getBitmap();
				bmp = Bitmap.createScaledBitmap(bmp, mThemeIconStandW, mThemeIconStandH, false);
				dr = new BitmapDrawable(bmp);
			}
			if(dr == null) { //默认封面
				dr = getResource().getDrawable(R.drawable.cover_ori);
			}
		}
		dr = getThemeSelect(dr);
		return dr;
	}
	
	/** 主题选中时显示的图标 */
	private Drawable getThemeSelect(Drawable dr) {
		// Wraps the icon over a background colour, inset by PxDip10/5 on each side so the colour
		// shows as a frame. The icon stays layer 1, which the frame-click code depends on.
		if(dr == null) return null;
		Resources res = getResource();
		int paddingDip10 = MyEnvironment.PxDip10/5;
		Drawable[] layers = new Drawable[2];
		layers[0] = new PaintDrawable(res.getColor(R.color.effect_cover_theme_bg));
		layers[1] = dr;
		LayerDrawable ld = new LayerDrawable(layers);
		ld.setLayerInset(1, paddingDip10, paddingDip10, paddingDip10, paddingDip10);
		ld.setBounds(0, 0, ld.getIntrinsicWidth(), ld.getIntrinsicHeight());
		return ld;
	}
	
	/** 在drawable空间里填充半透明图标 */
	private Drawable getThemeUnSelect(FrameEffect effect, Drawable dr, int realW) {
		// Usable effects return their drawable unchanged. Others are scaled to a realW square and
		// get a translucent layer on top.
		if(effect.canUseDirect()) { //可直接使用的效果直接显示
			return dr;
		}
		Drawable[] layers;
		Bitmap bmp = ((BitmapDrawable)dr).getBitmap();
		bmp = Bitmap.createScaledBitmap(bmp, realW, realW, false);
		Drawable drNew = new BitmapDrawable(bmp);
		// Forbidden effects get only the translucent layer. Buyable ones also get the lock icon.
		if(effect.buyRight == FrameEffect.BUY_RIGHT_FORBID) {
			//没有购买权，需要先完成任务
			layers = new Drawable[2];
			layers[0] = drNew;
			layers[1] = new PaintDrawable(MyEnvironment.getColor(R.color.translucent));
			drNew = new LayerDrawable(layers);
		}else {
			//用锁图标标记每个特效图标
			layers = new Drawable[3];
			layers[0] = drNew;
			layers[1] = new PaintDrawable(MyEnvironment.getColor(R.color.translucent));
			Drawable drLock = MyEnvironment.getDrawable(R.drawable.cover_lock);
			layers[2] = drLock;
			// Centres the lock by insetting it equally: icon 90 and lock 30 give pad 30.
			int pad = (drNew.getIntrinsicWidth() - drLock.getIntrinsicWidth())/2;
			drNew = new LayerDrawable(layers);
			((LayerDrawable)drNew).setLayerInset(2, pad, pad, pad, pad);
		}
		return drNew;
	}
	
	/**
	 * Returns the path of a JPEG that combines the selected frame, cropped to the visible scroll
	 * area, with the selected theme. It returns null when no theme is chosen or no frame bitmap
	 * can be loaded.
	 */
	public String getFinalCover() {
		if(mThemeIndex == 0)  //不使用封面
			return null;
		String frame = getVideoFramePath(mVideoFrameIndex);
		Bitmap bmp = LoaderService.getService().getBitmap(frame, 0);
		// Below API level 10, the video's coverFinal image replaces the extracted frame if it
		// exists.
		if(MyEnvironment.API_LEVEL < 10 ) {
			//低版本使用媒体的最终封面图
			BitmapDrawable dr = (BitmapDrawable)LoaderService.getService().getVideoProfile(mVideoUrl, "coverFinal", false);
			if(dr != null)
				bmp = dr.getBitmap();
		}
		if(bmp == null) return null;
		//按滚动位置裁剪视频画面
		Bitmap bmpCut;
		if(mFrameScroll instanceof HorizontalScrollView) {
			// Maps the visible scroll window into bitmap pixels. With a shower 1280 wide, viewport
			// 720, scrollX 280 and bitmap 640, start is 140 and end is 500, so a 360-wide strip is
			// cut.
			int start = (int)(((float)mFrameScroll.getScrollX()/mFaceShower.getWidth()) * bmp.getWidth());
			int end = (int)(((float)(mFrameScroll.getScrollX() + mFrameScroll.getWidth())/mFaceShower.getWidth()) * bmp.getWidth());
			if(end - start < bmp.getWidth()) { //需要裁剪
				bmpCut = Bitmap.createBitmap(bmp, start, 0, end - start, bmp.getHeight());
				bmp.recycle();
			}else{
				bmpCut = bmp;
			}
		}else{
			// Same mapping on the vertical axis for the ScrollView preview.
			int start = (int)(((float)mFrameScroll.getScrollY()/mFaceShower.getHeight()) * bmp.getHeight());
			int end = (int)(((float)(mFrameScroll.getScrollY() + mFrameScroll.getHeight())/mFaceShower.getHeight()) * bmp.getHeight());
			if(end - start < bmp.getHeight()) { //需要裁剪
				bmpCut = Bitmap.createBitmap(bmp, 0, start, bmp.getWidth(), end - start);
				bmp.recycle();
			}else{
				bmpCut = bmp;
			}
		}
		if(bmpCut == null) return null;
		//把封面转成输出大小
		if(bmpCut.getWidth() != EffectCoverFactory.OUTPUT_COVER_W) {
			bmp = bmpCut;
			bmpCut = Bitmap.createScaledBitmap(bmp, EffectCoverFactory.OUTPUT_COVER_W, EffectCoverFactory.OUTPUT_COVER_H, false);
			bmp.recycle();
		}
		if(bmpCut != null) {
			EffectCoverFactory factory = new EffectCoverFactory(this, false, bmpCut.getWidth());
			FrameEffect effect = mEffects.get(mThemeIndex);
			Bitmap final_bmp = factory.getVideoCoverWithTheme(bmpCut, effect); //合成帧和特效
			// A timestamped name gives each call its own file in the temp directory.
			String out = new StringBuilder(String.valueOf(MyEnvironment.APP_TMP_PATH))
					.append("cover")
					.append(System.currentTimeMillis()).toString();
			if(final_bmp != null) {
				Helper.bmpOutput(final_bmp, new File(out), Bitmap.CompressFormat.JPEG, 90);
				final_bmp.recycle();
			}
			bmpCut.recycle();
			return out;
		}
		return null;
	}

	/**
	 * titles and ICONS_COVER_LOCAL are parallel arrays whose position is the built-in effect id.
	 * The cache check in initFaceTheme relies on this.
	 */
	final String[] titles = {"无效果", "杂志", "签名", "现场", "新闻", "可爱", "报告"};
	final int[] ICONS_COVER_LOCAL
	= {R.drawable.cover_ori, R.drawable.cover_magazin,
				R.drawable.cover_sign,
				R.drawable.cover_scene,
				R.drawable.cover_news,
				R.drawable.cover_love,
				R.drawable.cover_report
		};
	/**
	 * Seven built-in effects, a count also used for cache validation and list sizing.
	 */
	final int COUNT_LOCAL_EFFECT = titles.length;
	
	private List<FrameEffect> initLocalEffect() {
		int[] arrayId = ICONS_COVER_LOCAL;
		List<FrameEffect> ls = new ArrayList<FrameEffect>(titles.length);
		for(int i = 0, count = titles.length; i < count; i++) {
			FrameEffect covStyle = new FrameEffect();
			covStyle.id = i;
			covStyle.thumbRes = arrayId[i];
			covStyle.name = titles[i];
			// Built-ins after the first get 97, 94, down to 82.
			covStyle.timeModify = (i > 0 ? (100 - i * 3) : Integer.MAX_VALUE); //第一个为无效果，编辑值为最大
			ls.add(covStyle);
		}
		return ls;
	}
	
	private void saveEffectCache(FrameEffect fr) {
		// When the bought effect is not already at index 1, its timeModify becomes index 1's value
		// plus 100, so 97 gives 197. A sorted copy is then cached, and mEffects keeps its order.
		if(mEffects.size() > 2) {
			List<FrameEffect> ls = mEffects;
			if(fr != ls.get(1)) {
				fr.timeModify = ls.get(1).timeModify + 100;
			    ls = new ArrayList<FrameEffect>(ls);
			    Collections.sort(ls);
			}
			XmlCache.get().put("FrameEffectS", ls, true);
		}
	}

	/**
	 * Merges the built-in effects from mEffects with the server list, sorts the result, caches it
	 * and posts it to mHandler.
	 */
	private class ThreadLoad extends Thread {
		@Override
		public void run() {
			VMallService service = new VMallService();
			List<FrameEffect>ls = service.loadFrameEffectsList(true);
			  //服务器有数据，更新列表，更新缓存
			if(ls != null && ls.size() != 0) {
				List<FrameEffect> effectsNow = mEffects;
				List<FrameEffect> effectsNew = new ArrayList<FrameEffect>(ls.size() + COUNT_LOCAL_EFFECT);
				for(FrameEffect cover : effectsNow) { //保留本地预制
					if(cover.isLocal())
						effectsNew.add(cover);
				}
				effectsNew.addAll(ls);
				Collections.sort(effectsNew); //按编辑序号排序
				// With at least six entries, the last two are checked. Each with timeModify 0 that
				// requires purchase gets a value just below the entry at index 3.
				if(effectsNew.size() >= 6) {
					//第四个的timeModify作为时间基数
					int base = effectsNew.get(3).timeModify;
					int count = 0, index =  effectsNew.size()-1, indexStop = effectsNew.size() - 3;
					FrameEffect fr;
					for(; index > indexStop; index--) {
						fr = effectsNew.get(index);
						if(fr.timeModify == 0 
								&& fr.requireBuy()) {
							fr.timeModify = --base;
							count++; //需要购买的数量
						}
					}
					//需要买且序号为零的移到第4位
					index = effectsNew.size() - 1;
					int i = count - 1;
					if(count > 0)
						effectsNew.add(4, effectsNew.remove(index));
					index = effectsNew.size() - 1;
					if(i > 0)
						effectsNew.add(4, effectsNew.remove(index));
				}
				XmlCache.get().put("FrameEffectS", effectsNew, true);
				mHandler.obtainMessage(MSG_WHAT_LOAD_EFFECT, effectsNew).sendToTarget();
			}
		}
	}
	
	/**
	 * Frames are delivered here as bitmaps. The byte-array callback is left empty.
	 */
	OnFrameListener listener = new OnFrameListener() {
		
		@Override
		public void onFrameAvailable(byte[] bmpByte, int i, int j, int frameIndex) {
		}
		
		@Override
		public void onFrameAvailable(Bitmap bmp, int frameIndex) {
			if(bmp != null) {
				// The full frame is saved first, because selection later reloads it from this path
				// at screen size.
				Helper.bmpOutput(bmp, new File(getVideoFramePath(frameIndex)));
				// Frames larger than a thumbnail are scaled to an mThemeWidth square, and the
				// original is recycled.
				if(bmp.getWidth() > mThemeWidth || bmp.getHeight() > mThemeWidth) {
					Bitmap bmpScaled = Bitmap.createScaledBitmap(bmp, mThemeWidth, mThemeWidth, false);
					bmp.recycle();
					bmp = bmpScaled;
				}
				mHandler.obtainMessage(MSG_WHAT_FRAME_REFRESH, frameIndex, 0, bmp)
							.sendToTarget();
			}
		}
	};
	
}
