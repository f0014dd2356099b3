/*
 * Loads, caches and draws images for views: profile pictures, video previews, ads, category and
 * square icons, arbitrary URLs and thumbnails of local video files. The synchronized drawView
 * variants flush results that are ready, look up a soft-reference Drawable cache keyed by logo key
 * plus sub-key, show a placeholder on a miss, and queue a LoaderObject through addLoadthing. Jobs
 * whose file is already on disk go to one long-lived existence thread, and the rest go to at most
 * MAX_THREAD download threads. getNextRunable matches each finished job to the views waiting for
 * its key and stages it in mListDrawObjects, which drawView(View) applies; it also sends
 * Const.WHAT_IMAGE_LOAD_OK to the Handler given to setHandler. When no work is left, checkExistRes
 * releases a blocked getUrlProfile caller, fires the one-shot download-over listener and trims the
 * cache.
 */
package com.bravatro.weibo.clientService;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore.Images.Thumbnails;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.http.HttpClientManager;
import com.bravatro.weibo.model.AdItem;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.Category;
import com.bravatro.weibo.model.IconBody;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.model.VBlogRefer;
import com.bravatro.weibo.model.VBlogTiny;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LoaderService {
	/**
	 * Number of download threads, ids 0 to MAX_THREAD-1. The existence thread uses MAX_THREAD
	 * itself as its id, which is how LoaderThread and getNextRunable tell it apart.
	 */
	public static final int MAX_THREAD = 2;
	/**
	 * Values for imageUseType. addLoadthing sets the file path only for PROFILE and VIDEO, so
	 * every other type must have object.path set before it is queued. LOCAL_VIDEO runs through
	 * exeLocalVideo instead of a download, and SQUARE is cropped by translateBmp and drawn into an
	 * ImageSwitcher.
	 */
	public static final int IMAGE_TYPE_PROFILE = 0;
	public static final int IMAGE_TYPE_VIDEO = 1;
	public static final int IMAGE_TYPE_CACTORY = 2;
	public static final int IMAGE_TYPE_LOCAL_VIDEO = 3;
	public static final int IMAGE_TYPE_SQUARE = 4;
	public static final int IMAGE_TYPE_URL = 5;

	private static LoaderService _service;

	private LoaderService() {
	}

	public static LoaderService getService() {
		if (_service == null)
			_service = new LoaderService();
		return _service;
	}

	/**
	 * Running total of bytes written by downloads in exeLoad, including files that are later
	 * rejected as too small or undecodable.
	 */
	public int SIZE_LOADED = 0;

	Handler mHandler;
	/**
	 * Download queue. Only threads 0 to MAX_THREAD-1 take from it.
	 */
	LinkedList<LoaderObject> mListLoader = new LinkedList<LoaderObject>();
	/**
	 * Jobs whose target file already exists. They are served before downloads to any thread, and
	 * they are the only jobs the existence thread takes.
	 */
	LinkedList<LoaderObject> mListLoaderExist = new LinkedList<LoaderObject>();
	/** 准备绘制的 */
	List<LoaderObject> mListDrawObjects = new ArrayList<LoaderObject>(10);
	/**
	 * Keys queued or loading. A second request for a key in this set only maps its view in
	 * mViewMap and waits for the first job. getNextRunable removes the key when that job ends.
	 */
	HashSet<String> mKeys = new HashSet<String>();
	/** 所有还待处理的view，包括处理过了加入未处理的key集 */
	HashMap<View, String> mViewMap = new HashMap<View, String>();
	/** 保存转好的图片,使用时保证lru */
	Map<String, SoftReference<Drawable>> mCacheDrawable = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<Drawable>>(10, 0.75f, true));
	// TODO cache需考虑使用bmpRecycle?
	/** 专门检查本地缓存,同步完成故特殊处理 */
	LoaderThread mExistFileThread;
	/**
	 * Download thread slots. A slot is free when it is null or holds a terminated thread, and
	 * getNextRunable nulls a slot just before its thread exits.
	 */
	LoaderThread[] mThreads = new LoaderThread[MAX_THREAD];

	/**
	 * Latch a blocking getUrlProfile call waits on. It is counted down and nulled in checkExistRes
	 * once mViewMap and mKeys are both empty.
	 */
	private CountDownLatch mDownOverLatch;
	/**
	 * Fired at most once, then cleared, when all pending views and keys are gone.
	 */
	private DownloadOverListener mDownloadOverListener;

	public interface DownloadOverListener {
		void onDownloadOver();
	}

	/**
	 * Delivery path for views that are not ImageViews; the callback is read from the view's
	 * R.id.tag_view_img_callback tag.
	 */
	public interface ViewCallback {
		void onDrawableOk(View view, Drawable drawable);
	}

	/**
	 * Worker that alternates between asking getNextRunable for a job and running it, handing back
	 * the last job and its result each time so finished images can be matched to their views.
	 */
	private class LoaderThread extends Thread {
		int mID;
		/**
		 * Last job run by this thread; passed back with prevOk so getNextRunable can deliver it
		 * and release its key.
		 */
		LoaderObject curOject;
		/**
		 * Created on this thread's first download and reused for its later jobs.
		 */
		HttpClientManager httpClientManager;
		boolean prevOk;

		public LoaderThread(int id) {
			mID = id;
		}

		public LoaderObject getCurLoader() {
			return curOject;
		}

		@Override
		public void run() {
			while (true) {
				LoaderObject next = getNextRunable(curOject, prevOk, mID);
				if (next == null) {
					// The existence thread never exits. It clears its last job so that job is not
					// delivered twice, then blocks on the service monitor through
					// Helper.threadWait, but only if its queue is still empty under the lock;
					// addLoadthing queues and calls notify() while holding the same lock.
					if (mID == MAX_THREAD) {
						synchronized (LoaderService.this) {
							curOject = null;
							prevOk = false;
							if (mListLoaderExist.isEmpty())
								Helper.threadWait(LoaderService.this);
						}
					} else {
						// A download thread with no work ends; getNextRunable has already freed
						// its slot, so startLoad can start a new thread there.
						break;
					}
				} else {
					curOject = next;
					// Local video jobs make a thumbnail from the video file instead of
					// downloading.
					if (curOject.imageUseType == IMAGE_TYPE_LOCAL_VIDEO) {
						prevOk = exeLocalVideo(curOject);
					} else {
						prevOk = exeLoad(curOject);
					}
				}
			}
		}

		/**
		 * Runs one network or cached-file job and returns true once object.drawable is set. The
		 * result is cached under key plus subKeyV, the same key the drawView variants look up.
		 */
		private boolean exeLoad(LoaderObject object) {
			if (httpClientManager == null)
				httpClientManager = new HttpClientManager();

			StringBuilder sBuilder = new StringBuilder(object.path);
			// File already on disk: decode it sampled to the view width and skip the network.
			if (object.exist) {
				Drawable drawable = getDrawable(sBuilder.toString(), object.viewW);
				if (drawable != null) {
					mCacheDrawable.put(object.key + object.subKeyV, new SoftReference<Drawable>(drawable));
					object.drawable = drawable;
					return true;
				}
			}
			// With no valid URL there is nothing to fetch, so the job fails without touching the
			// disk.
			if (!Helper.isValidUrl(object.url))
				return false;

			// Downloads go to the path plus "_", so a half-written file never sits at the final
			// path that addLoadthing checks for existence.
			sBuilder.append("_");
			boolean ok = httpClientManager.downloadUrl(object.url, sBuilder.toString(), false);
			if (ok == false) {
				// A profile image answered with 404 gets the bundled profile_404 raw resource
				// written into the temp file, so it continues as a successful download.
				if (httpClientManager.getStatusCode() == 404 && object.imageUseType == IMAGE_TYPE_PROFILE)
					ok = copyProfile404(sBuilder.toString());
			}
			File file = new File(sBuilder.toString());
			// Files under 500 bytes count as failed downloads.
			SIZE_LOADED += file.length();
			if (file.length() < 500)
				ok = false;
			if (ok) {
				// Square images are cropped in place to their item's aspect ratio; other types
				// pass through unchanged.
				ok = translateBmp(file, object);
			}
			if (ok) {
				// Dropping the trailing "_" gives the final path. Any old file there is deleted
				// first, so the rename does not rely on replacing an existing file.
				sBuilder.setLength(sBuilder.length() - 1);
				File file2 = new File(sBuilder.toString());
				if (file2.exists())
					file2.delete();
				if (file.renameTo(file2)) {
					Drawable drawable = getDrawable(sBuilder.toString(), object.viewW);
					if (drawable != null) {
						mCacheDrawable.put(object.key + object.subKeyV, new SoftReference<Drawable>(drawable));
						object.drawable = drawable;
						return true;
					}
					// A renamed file that will not decode is removed so later existence checks do
					// not reuse it.
					file2.delete();
				}
			} else {
				// A failed job with a defaultRes, set by drawUrlProfile, still counts as done with
				// that resource drawable; it is not put in the cache.
				if (object.defaultRes != 0) {
					object.drawable = MyEnvironment.getDrawable(object.defaultRes);
					return object.drawable != null;
					// TODO drawable叠加了，存在cache里会有问题
				}
			}
			// Removes the leftover temp file of a failed or partial download.
			file.delete();// 下载不完整的文件要删除
			return false;
		}

	}

	/**
	 * Installs the Handler that is told when results are staged; calling it again with the same
	 * handler does nothing. It also starts the existence thread if none is alive, puts the keys of
	 * jobs still running in download threads back into mKeys so new requests wait on them instead
	 * of duplicating them, and creates the temp directory used by category, square and URL jobs.
	 */
	public synchronized void setHandler(Handler handler) {
		if (mHandler == handler)
			return;
		mHandler = handler;
		if (mExistFileThread == null || mExistFileThread.getState() == Thread.State.TERMINATED) {
			mExistFileThread = new LoaderThread(MAX_THREAD);
			mExistFileThread.start();
		}
		LoaderThread mThread;
		LoaderObject object;
		for (int i = 0; i < MAX_THREAD; i++) {
			mThread = mThreads[i];
			if (Helper.isActive(mThread)) {
				object = mThread.getCurLoader();
				if (object != null)
					mKeys.add(object.key);
			}
		}

		File dir = new File(MyEnvironment.APP_TMP_PATH);
		if (!dir.exists())
			dir.mkdir();
	}

	/**
	 * Returns whether any key is still queued or loading. The listener only fires later, from
	 * checkExistRes, once nothing is pending.
	 */
	public synchronized boolean setDownloadOverListener(DownloadOverListener l) {
		mDownloadOverListener = l;
		return isActiveDowning();
	}

	/**
	 * Empties the whole drawable cache. Used before image files are overwritten, so stale decodes
	 * are not shown, and after an OutOfMemoryError in getBitmap.
	 */
	public void cleanCache() {
		mCacheDrawable.clear();
	}

	private boolean isActiveDowning() {
		return mKeys.size() > 0;
	}

	/**
	 * A cache entry whose soft reference was cleared counts as a miss; the file is then decoded at
	 * full size and cached again.
	 */
	public Drawable getDrawable(String key, String path) {
		SoftReference<Drawable> rf = mCacheDrawable.get(key);
		if (rf != null) {
			Drawable d = rf.get();
			if (d != null)
				return d;
		}
		Drawable d = getDrawable(path);
		if (d != null)
			mCacheDrawable.put(key, new SoftReference<Drawable>(d));
		return d;
	}

	/**
	 * Writes the bitmap as this item's profile file. The whole cache is cleared because entries
	 * for this logo key exist under several sub-keys.
	 */
	public void profileSave(Bitmap bmp, Base item) {
		String key = item.getLogoKey();
		cleanCache();
		File file = new File(MyEnvironment.PATH_PROFILE + key);
		Helper.bmpOutput(bmp, file);
	}

	/** 非ImageView通过tag中的回调绘制 */
	private void drawView(View view, Drawable drawable) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(drawable);
		} else {
			// Views other than ImageViews get the drawable only through their tag callback;
			// without one the result is dropped.
			ViewCallback callback = (ViewCallback) view.getTag(R.id.tag_view_img_callback);
			if (callback != null)
				callback.onDrawableOk(view, drawable);
		}
	}

	/**
	 * Resource placeholders only apply to ImageViews.
	 */
	private void drawView(View view, int drawableRes) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageResource(drawableRes);
		}
	}

	/** exclude需要排除的view，比如不显示的gallery-item */
	public synchronized void drawView(View exclude) {
		// Draws every staged result, then clears the list so each one is drawn once. Entries for
		// exclude are discarded rather than kept, because the caller is about to request a new
		// image for that view.
		int size = mListDrawObjects.size();
		LoaderObject object;
		for (int i = 0; i < size; i++) {
			object = mListDrawObjects.get(i);
			if (object.drawable == null)
				continue;
			if (exclude == null || object.view != exclude) {
				// The scale type is set on the switcher's next view, the one setImageDrawable
				// fills, so the square image is stretched to the view.
				if (object.imageUseType == IMAGE_TYPE_SQUARE) {
					ImageSwitcher sw = (ImageSwitcher) object.view;
					((ImageView) sw.getNextView()).setScaleType(ImageView.ScaleType.FIT_XY);
					sw.setImageDrawable(object.drawable);
				} else
					drawView(object.view, object.drawable);
			}
		}
		mListDrawObjects.clear();
	}

	public synchronized void drawView(View imgView, Base item) {
		drawView(imgView, item, "");
	}

	/** profile，原始尺寸,可能有默认图; 非ImageView通过tag中的回调绘制 */
	public synchronized void drawView(View imgView, Base item, String subKey) {
		// Unmapping the view first means a job still running for the view's previous item cannot
		// draw over it later.
		beforeDrawView(imgView);
		String key = item.getLogoKey();
		// 先从cache取,顺便整理refs
		SoftReference<Drawable> rf = mCacheDrawable.get(key + subKey);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				drawView(imgView, drawable);
				return;
			}
		}
		// The job keeps subKey, so the cache entry exeLoad makes is logo key plus subKey, matching
		// the lookup above.
		drawView(imgView, R.drawable.profile);
		LoaderObject object = new LoaderObject(IMAGE_TYPE_PROFILE, item.profile, key, subKey);
		addLoadthing(imgView, key, object);
	}

	/** 圆形头像 */
	public synchronized void drawRoundView(ImageView imgView, Base item) {
		// Looks up the cache by logo key alone, the same entry as an empty sub-key, and rounds the
		// cached bitmap on every hit; the cached drawable must be a BitmapDrawable. A result that
		// finishes loading later is drawn by drawView(View) unrounded.
		beforeDrawView(imgView);
		String key = item.getLogoKey();
		// 先从cache取,顺便整理refs
		SoftReference<Drawable> rf = mCacheDrawable.get(key);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
				imgView.setImageBitmap(toRoundBitmap(bmp));
				return;
			}
		}
		imgView.setImageResource(R.drawable.profile);
		LoaderObject object = new LoaderObject(IMAGE_TYPE_PROFILE, item.profile, key, "");
		addLoadthing(imgView, key, object);
	}

	/**
	 * Returns a bitmap the size of the input with the picture squeezed into a circle of diameter
	 * min(width, height) at the top-left. For example, 100x80 gives an 80-pixel circle, and the
	 * rightmost 20 columns stay transparent.
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int roundPx;

		if (width > height) {
			roundPx = height;
		} else {
			roundPx = width;
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final RectF rectF = new RectF(0, 0, roundPx, roundPx);
		paint.setAntiAlias(true);

		// A rounded rect with corner radius half its side is a circle; with SRC_IN, the bitmap is
		// then kept only where that circle was painted.
		canvas.drawRoundRect(rectF, roundPx / 2, roundPx / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(bitmap, null, rectF, paint);
		return output;
	}

	/** 视觉blog */
	public synchronized void drawView(ImageView imgView, String key, VBlog item) {
		// Video profile of a blog, cached under its video profile key plus key.
		beforeDrawView(imgView);
		String logoKey = item.getVProfileKey();
		// 先从cache取,顺便整理refs
		SoftReference<Drawable> rf = mCacheDrawable.get(logoKey + key);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				imgView.setImageDrawable(drawable);
				return;
			}
		}
		imgView.setImageDrawable(MyEnvironment.getDrawable(R.drawable.video_profile));
		// Splits the ";"-separated vProfile once and keeps the array on the item. Only the first
		// entry is loaded, and nothing is queued if there are none.
		if (item.videoProfileArray == null && item.vProfile != null)
			item.videoProfileArray = item.vProfile.split(";");
		if (item.videoProfileArray != null && item.videoProfileArray.length > 0) {
			LoaderObject object = new LoaderObject(IMAGE_TYPE_VIDEO, item.videoProfileArray[0], logoKey, key);
			addLoadthing(imgView, logoKey, object);
		}
	}

	/** 获得使用的视频图 */
	public Bitmap getBitmap(VBlog item, int w) {
		// Reads only the video image already on disk for this item, sampled for width w; nothing
		// is downloaded.
		String logoKey = item.getVProfileKey();
		String path = MyEnvironment.PATH_VIDEO + logoKey;
		return getBitmap(path, w);
	}

	/** 视觉blog refer */
	public synchronized void drawView(ImageView imgView, String key, VBlogRefer item) {
		beforeDrawView(imgView);
		// Referenced blogs are keyed by video id plus "_0", so they share a file with other items
		// built the same way.
		String logoKey = item.vid + "_0";
		// 先从cache取,顺便整理refs
		SoftReference<Drawable> rf = mCacheDrawable.get(logoKey + key);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				imgView.setImageDrawable(drawable);
				return;
			}
		}
		imgView.setImageDrawable(MyEnvironment.getDrawable(R.drawable.video_profile));
		LoaderObject object = new LoaderObject(IMAGE_TYPE_VIDEO, item.vimg, logoKey, key);
		addLoadthing(imgView, logoKey, object);
	}

	/** 视觉blog tiny */
	public synchronized void drawView(ImageView imgView, String key, VBlogTiny item) {
		beforeDrawView(imgView);
		String logoKey = item.vId + "_0";
		// 先从cache取,顺便整理refs
		SoftReference<Drawable> rf = mCacheDrawable.get(logoKey + key);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				imgView.setImageDrawable(drawable);
				return;
			}
		}
		imgView.setImageDrawable(MyEnvironment.getDrawable(R.drawable.video_profile));
		LoaderObject object = new LoaderObject(IMAGE_TYPE_VIDEO, item.vProfile, logoKey, key);
		addLoadthing(imgView, logoKey, object);
	}

	/** 图标,类型2为头像,否则为视频图 */
	public synchronized void drawView(ImageView imgView, String key, IconBody item) {
		beforeDrawView(imgView);
		String logoKey = item.getLogoKey();
		// 先从cache取,顺便整理refs
		SoftReference<Drawable> rf = mCacheDrawable.get(logoKey + key);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				imgView.setImageDrawable(drawable);
				return;
			}
		}
		// IconBody.TYPE_USER icons use the profile placeholder and profile folder; all other types
		// use the video ones.
		imgView.setImageDrawable(MyEnvironment.getDrawable(item.type != IconBody.TYPE_USER ? R.drawable.video_profile : R.drawable.profile));
		LoaderObject object = new LoaderObject(item.type != IconBody.TYPE_USER ? IMAGE_TYPE_VIDEO : IMAGE_TYPE_PROFILE, item.img, logoKey, key);
		addLoadthing(imgView, logoKey, object);
	}

	/** 私信视频预览图 */
	public synchronized void drawViewVP(ImageView imgView, Letter letter) {
		beforeDrawView(imgView);
		// Letters are keyed by id alone; there is no sub-key.
		String logoKey = "letter_vp" + letter.id;
		// 先从cache取,顺便整理refs
		SoftReference<Drawable> rf = mCacheDrawable.get(logoKey);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				imgView.setImageDrawable(drawable);
				return;
			}
		}
		imgView.setImageResource(R.drawable.video_profile);
		if (letter.vprofile != null) {
			LoaderObject object = new LoaderObject(IMAGE_TYPE_VIDEO, letter.vprofile, logoKey);
			addLoadthing(imgView, logoKey, object);
		}
	}

	/** 广告 */
	public synchronized void drawView(ImageView imgView, AdItem item) {
		beforeDrawView(imgView);
		String logoKey = "ad_mini_" + item.id;
		// 先从cache取,顺便整理refs
		SoftReference<Drawable> rf = mCacheDrawable.get(logoKey);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				imgView.setImageDrawable(drawable);
				return;
			}
		}
		// Ads show an empty view while loading.
		imgView.setImageDrawable(null);
		LoaderObject object = new LoaderObject(IMAGE_TYPE_VIDEO, item.logoMini, logoKey);
		addLoadthing(imgView, logoKey, object);
	}

	/** 分类图标 */
	public synchronized void drawView(ImageView imgView, Category item) {
		beforeDrawView(imgView);
		// The key ends with the hashCode of the last 20 characters of the icon URL, so a new icon
		// URL gets a new key and file. A 50-character URL hashes characters 30 to 49, while a URL
		// of 20 characters or fewer adds no suffix.
		String logoKey = item.id + "_cat" + item.type;
		if (item.iconUrl != null) {
			int start = item.iconUrl.length() - 20;
			if (start > 0)
				logoKey = logoKey + item.iconUrl.substring(start).hashCode();
		}
		// 先从cache取,顺便整理refs
		SoftReference<Drawable> rf = mCacheDrawable.get(logoKey);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				imgView.setImageDrawable(drawable);
				return;
			}
		}
		imgView.setImageDrawable(null);
		LoaderObject object = new LoaderObject(IMAGE_TYPE_CACTORY, item.iconUrl, logoKey);
		// Category icons live in the temp folder; the path is set here because addLoadthing only
		// assigns paths for profile and video jobs.
		object.path = MyEnvironment.APP_TMP_PATH + object.key;
		addLoadthing(imgView, logoKey, object);
	}

	/** 广场 */
	public synchronized void drawView(ImageSwitcher view, SquareItem item, boolean drawDefault) {
		beforeDrawView(view);
		String logoKey = item.getLogoKey();
		// Items without a logo key are neither drawn nor loaded.
		if (logoKey == null)
			return;

		SoftReference<Drawable> rf = mCacheDrawable.get(logoKey);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				ImageView inter = (ImageView) view.getNextView();
				inter.setScaleType(ImageView.ScaleType.FIT_XY);
				view.setImageDrawable(drawable);
				return;
			}
		}
		// The placeholder is centered rather than stretched, unlike loaded square images.
		if (drawDefault) {
			ImageView inter = (ImageView) view.getNextView();
			inter.setScaleType(ImageView.ScaleType.CENTER);
			view.setImageResource(R.drawable.vprofile_default);
		}
		// origin gives translateBmp the item's whScale for cropping.
		LoaderObject object = new LoaderObject(IMAGE_TYPE_SQUARE, item.logos[item.logoIndex], logoKey);
		object.path = MyEnvironment.APP_TMP_PATH + object.key;
		object.origin = item;
		addLoadthing(view, logoKey, object);
	}

	/** 获取广场的绘图资源 */
	public Drawable getDrawable(SquareItem square) {
		String logoKey = square.getLogoKey();
		// Same key and temp path as the square job, so this returns what that job stored.
		return logoKey == null ? null : getDrawable(logoKey, MyEnvironment.APP_TMP_PATH + logoKey);

	}

	/** 广场视频 */
	public synchronized void drawView(ImageView imgView, SquareItem item) {
		beforeDrawView(imgView);
		// A null selection key just shows the placeholder and queues nothing.
		String logoKey = item.getLogoKeySquSel();
		if (logoKey == null) {
			imgView.setImageDrawable(MyEnvironment.getDrawable(R.drawable.video_profile));
		} else {
			SoftReference<Drawable> rf = mCacheDrawable.get(logoKey);
			if (rf != null) {
				Drawable drawable = rf.get();
				if (drawable != null) {
					imgView.setImageDrawable(drawable);
					return;
				}
			}
			imgView.setImageDrawable(MyEnvironment.getDrawable(R.drawable.video_profile));
			LoaderObject object = new LoaderObject(IMAGE_TYPE_VIDEO, item.logos[0], logoKey);
			addLoadthing(imgView, logoKey, object);
		}
	}

	/** 获取广场的时移资源 */
	public Drawable getDrawableSquareSel(SquareItem square, String subkey) {
		String logoKey = square.getLogoKeySquSel();
		// Reads the video folder file for the selected square item; the cache key adds subkey.
		return logoKey == null ? null : getDrawable(logoKey + subkey, MyEnvironment.PATH_VIDEO + logoKey);
	}

	/** 精选广告 */
	public synchronized void drawViewLibrary(ImageView imgView, String key, Library item) {
		beforeDrawView(imgView);
		// Library items load lSplash into the video folder, keyed by image key plus key.
		String logoKey = item.getImgKey();
		SoftReference<Drawable> rf = mCacheDrawable.get(logoKey + key);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				imgView.setImageDrawable(drawable);
				return;
			}
		}
		imgView.setImageDrawable(MyEnvironment.getDrawable(R.drawable.video_profile));
		LoaderObject object = new LoaderObject(IMAGE_TYPE_VIDEO, item.lSplash, logoKey, key);
		addLoadthing(imgView, logoKey, object);
	}

	/** 精选视频 */
	public Drawable getDrawable(Library item, String subKey) {
		String logoKey = item.getImgKey();
		// Cached-or-file read of the file drawViewLibrary loads; it never downloads.
		return getDrawable(logoKey + subKey, MyEnvironment.PATH_VIDEO + logoKey);
	}
	
	/** 精选广告大图 */
	public synchronized void drawViewLibraryBanner(ImageView imgView, String key, Library item) {
		beforeDrawView(imgView);
		String logoKey = item.getImgKey();
		SoftReference<Drawable> rf = mCacheDrawable.get(logoKey + key);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				imgView.setImageDrawable(drawable);
				return;
			}
		}
		// Same job as drawViewLibrary, but with the banner placeholder.
		imgView.setImageDrawable(MyEnvironment.getDrawable(R.drawable.home_banner));
		LoaderObject object = new LoaderObject(IMAGE_TYPE_VIDEO, item.lSplash, logoKey, key);
		addLoadthing(imgView, logoKey, object);
	}

	/** 本地视频预览图 */
	public void drawView(ImageView imgView, String path) {
		// The key comes from the file's modification time and length, so an edited video gets a
		// new thumbnail.
		File file = new File(path);
		drawView(imgView, file.lastModified(), file.length(), path);
	}

	public void drawView(ImageView imgView, ModelVideo item) {
		drawView(imgView, item.timeAt, item.length, item.storePath);
	}

	public synchronized void drawView(ImageView imgView, long lastModify, long length, String path) {
		beforeDrawView(imgView);
		// Key format: lastModify 1000 and length 2048 give "1000lv2048". The thumbnail is stored
		// under PATH_LV_IMG plus that key.
		String key = lastModify + "lv" + length;
		SoftReference<Drawable> rf = mCacheDrawable.get(key);
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				imgView.setImageDrawable(drawable);
				return;
			}
		}
		imgView.setImageResource(R.drawable.video_profile);
		LoaderObject object = new LoaderObject(IMAGE_TYPE_LOCAL_VIDEO, path, key);
		object.path = MyEnvironment.PATH_LV_IMG + object.key;
		// The view width lets exeLocalVideo sample a large thumbnail down.
		setViewW(imgView, object);
		addLoadthing(imgView, key, object);
	}

	/** key直接视频 */
	public Drawable getVideoProfile(String path, String subKey, boolean keepCache) {
		// Builds or reads the thumbnail synchronously on the calling thread, outside the service
		// lock. When keepCache is false, the cache entry is removed before returning.
		File file = new File(path);
		String key = file.lastModified() + "lv" + file.length();
		SoftReference<Drawable> rf = mCacheDrawable.get(key + subKey);
		Drawable drawable = null;
		if (rf == null || (drawable = rf.get()) == null) {
			LoaderObject object = new LoaderObject(IMAGE_TYPE_LOCAL_VIDEO, path, key, subKey);
			object.path = MyEnvironment.PATH_LV_IMG + object.key;
			file = new File(object.path);
			object.exist = file.exists();
			if (exeLocalVideo(object))
				drawable = object.drawable;
		}
		if (!keepCache)
			mCacheDrawable.remove(key + subKey);
		return drawable;
	}

	/** 拉取头像并设定后续操作，本头像不缓存直接绘图 */
	public synchronized void drawUrlProfile(View view, String url, final int defaultRes) {
		// URLs shorter than 10 characters are rejected and only the default resource is drawn.
		if (url == null || url.length() < 10) {
			if (defaultRes != 0) {
				drawView(view, defaultRes);
			}
			return;
		}
		beforeDrawView(view);
		String key = Helper.getUrlHashFileName(url);
		SoftReference<Drawable> rf = null;
		if (rf != null) {
			Drawable drawable = rf.get();
			if (drawable != null) {
				drawView(view, drawable);
				return;
			}
		}
		LoaderObject object = new LoaderObject(IMAGE_TYPE_URL, url, key);
		object.path = MyEnvironment.APP_TMP_PATH + object.key;
		object.exist = new File(object.path).exists();

		// An existing file is decoded on the calling thread and drawn at once; no cache entry is
		// made.
		if (object.exist) {
			Drawable drawable = getDrawable(object.path, getViewW(view));
			drawView(view, drawable);
		} else {
			// defaultRes lets exeLoad finish with this resource if the download fails.
			object.defaultRes = defaultRes;
			setViewW(view, object);
			addLoadthing(view, key, object);
		}
	}

	/** 是否已预先缓存 */
	public synchronized Drawable getUrlProfile(String url) {
		// Returns the image only if its file already exists. Otherwise it queues a download and
		// returns null, so a later call can find the file.
		if (url == null || url.length() < 10) {
			return null;
		}
		Drawable drawable = null;
		String key = Helper.getUrlHashFileName(url);
		String path = MyEnvironment.APP_TMP_PATH + key;
		if (new File(path).exists()) {
			drawable = getDrawable(path);
		} else {
			LoaderObject object = new LoaderObject(IMAGE_TYPE_URL, url, key);
			object.path = path;
			// Queued with a null view: the job finishes normally, and getNextRunable removes the
			// null entry without drawing.
			addLoadthing(null, key, object);
		}
		return drawable;
	}

	/** 阻塞立即获取已预存的图 */
	public Drawable getUrlProfile(String url, int timeOut) {
		if (url == null || url.length() < 10) {
			return null;
		}
		Drawable drawable = null;
		String key = Helper.getUrlHashFileName(url);
		String path = MyEnvironment.APP_TMP_PATH + key;
		if (new File(path).exists()) {
			drawable = getDrawable(path);
		} else {
			LoaderObject object = new LoaderObject(IMAGE_TYPE_URL, url, key);
			object.path = path;
			// Queuing and opening the latch under the lock, then waiting outside it, lets loader
			// threads enter getNextRunable meanwhile. The latch is released only when all pending
			// work drains, not just this URL; timeOut <= 0 waits without limit, and after a
			// timeout the decode below may return null.
			synchronized (this) {
				addLoadthing(null, key, object);
				openDownoverLatch();
			}
			awaitDownoverLatch(timeOut);
			drawable = getDrawable(path);
		}
		return drawable;
	}

	/** 保存,外层判断 */
	public void saveUrlProfile(Bitmap bmp, String url) {
		// Overwrites the file a URL maps to and clears the cache so it is reread.
		String key = Helper.getUrlHashFileName(url);
		cleanCache();
		File file = new File(MyEnvironment.APP_TMP_PATH + key);
		Helper.bmpOutput(bmp, file);
	}

	/**
	 * All blocking callers share one latch; a new one is made only when none is open.
	 */
	private void openDownoverLatch() {
		if (mDownOverLatch == null) {
			mDownOverLatch = new CountDownLatch(1);
		}
	}

	private void awaitDownoverLatch(int timeOut) {
		// The field is copied first because closeDownoverLatch nulls it; an interrupt just ends
		// the wait.
		CountDownLatch downOverLatch = mDownOverLatch;
		if (downOverLatch != null) {
			try {
				if (timeOut > 0)
					downOverLatch.await(timeOut, TimeUnit.MILLISECONDS);
				else
					downOverLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void closeDownoverLatch() {
		if (mDownOverLatch != null) {
			mDownOverLatch.countDown();
			mDownOverLatch = null;
		}
	}

	private void closeDownoverListener() {
		if (mDownloadOverListener != null) {
			mDownloadOverListener.onDownloadOver();
			mDownloadOverListener = null;
		}
	}

	/** 准备绘图前，先绘制已就绪的对象（排除当前view） */
	private void beforeDrawView(View view) {
		// Unmaps the view, then applies staged results for every other view.
		mViewMap.remove(view);
		if (mListDrawObjects.size() > 0)
			drawView(view);
	}

	/**
	 * Caller must hold the monitor, since notify() requires it; every caller is synchronized. The
	 * view is mapped to key before the duplicate check, so a view waiting on an in-flight key is
	 * still served, and remapping a view replaces its older key.
	 */
	private void addLoadthing(View view, String key, LoaderObject object) {
		mViewMap.put(view, key);
		if (mKeys.contains(key))
			return;

		if (object.imageUseType == IMAGE_TYPE_PROFILE) {
			object.path = MyEnvironment.PATH_PROFILE + object.key;
		} else if (object.imageUseType == IMAGE_TYPE_VIDEO) {
			object.path = MyEnvironment.PATH_VIDEO + object.key;
			// Only video jobs record the view width here, which needs a non-null view.
			setViewW(view, object);
		}
		File file = new File(object.path);
		object.exist = file.exists();

		mKeys.add(key);
		// Cached files wake the existence thread; anything else goes to the download queue.
		if (object.exist) {
			mListLoaderExist.add(object);
			notify();
		} else {
			mListLoader.add(object);
			startLoad();
		}
	}

	/**
	 * Uses the layout width when positive. MATCH_PARENT and WRAP_CONTENT are negative, so they
	 * fall back to the measured width; that width is 0 before layout, which turns off sampling in
	 * getBitmap.
	 */
	private void setViewW(View view, LoaderObject object) {
		object.viewW = view.getLayoutParams().width;
		if (object.viewW < 1)
			object.viewW = view.getWidth();
	}
	
	private int getViewW(View view) {
		int viewW = view.getLayoutParams().width;
		if (viewW < 1)
			viewW = view.getWidth();
		return viewW;
	}

	/**
	 * Starts at most one thread per call, in the first free slot. If both slots are busy, the job
	 * waits in the queue for a running thread.
	 */
	private void startLoad() {
		for (int i = 0; i < MAX_THREAD; i++) {
			if (mThreads[i] == null || mThreads[i].getState() == Thread.State.TERMINATED) {
				LoaderThread mThread = new LoaderThread(i);
				mThread.start();
				mThreads[i] = mThread;
				break;
			}
		}
	}

	/**
	 * Called by each loader between jobs under the service lock: delivers the job just finished,
	 * releases its key, and picks the next job, or returns null when the thread should exit or,
	 * for the existence thread, wait.
	 */
	private synchronized LoaderObject getNextRunable(LoaderObject object, boolean prevOk, int loaderId) {
		String key = object == null ? null : object.key;
		if (prevOk && mHandler != null) {
			boolean findViewByKey = false;
			Iterator<Map.Entry<View, String>> it = mViewMap.entrySet().iterator();
			Map.Entry<View, String> e;
			while (it.hasNext()) {
				e = it.next();
				if (key.equals(e.getValue())) {
					// The first waiting view takes the finished object itself. Each further view
					// gets a clone with its own decode sized to that view.
					if (findViewByKey) // 有多个的view用clone
						object = (LoaderObject) object.clone();
					if (object == null)
						break;
					object.view = e.getKey();
					if (findViewByKey && object.view != null)
						object.drawable = getDrawable(object.path, getViewW(object.view));
					if (object.view != null)
						mListDrawObjects.add(object);
					// A message goes out only when the list goes from empty to one, so one message
					// covers a batch until drawView(View) clears it.
					if (mListDrawObjects.size() == 1)
						mHandler.sendEmptyMessage(Const.WHAT_IMAGE_LOAD_OK);
					it.remove();
					findViewByKey = true;
				}
			}
			if (!findViewByKey && Logger.isDebug())
				Logger.d("not find view by key:" + key);
		}
		if (key != null)
			mKeys.remove(key);
		if (mListLoaderExist.size() > 0)
			return mListLoaderExist.removeFirst();
		else if (mListLoader.size() > 0) {
			// The existence thread takes no download jobs and goes back to waiting.
			if (loaderId != MAX_THREAD) {
				// When more jobs are queued than views are waiting, it takes from near the end.
				// With 5 queued and 2 views waiting, index 3 is taken.
				if (mListLoader.size() > mViewMap.size() && mViewMap.size() > 0)
					return mListLoader.remove(mListLoader.size() - mViewMap.size());
				else
					return mListLoader.removeFirst();
			} else {
				return null;
			}
		}
		// Reached only when both queues are empty.
		checkExistRes();
		// A network thread given nothing ends, so its slot is freed for startLoad now.
		if (loaderId != MAX_THREAD)
			mThreads[loaderId] = null;
		return null;
	}

	private void checkExistRes() {
		// Both queues are empty here. Count the download threads still alive, plus the existence
		// thread unless it is WAITING. The caller is among them, so a count of 1 means no other
		// loader remains to complete the leftover views and keys, and they are dropped.
		if (mViewMap.size() > 0 || mKeys.size() > 0) {
			int cnt = 0;
			for (int i = 0; i < MAX_THREAD; i++) {
				if (mThreads[i] != null && mThreads[i].getState() != Thread.State.TERMINATED) {
					cnt++;
				}
			}
			if (mExistFileThread != null && mExistFileThread.getState() != Thread.State.WAITING)
				cnt++;
			if (cnt <= 1) {
				mViewMap.clear();
				mKeys.clear();
			}
		}
		// Nothing pending: wake blocking callers and fire the listener once.
		if (mViewMap.size() == 0 && mKeys.size() == 0) {
			closeDownoverLatch();
			closeDownoverListener();
		}

		// The loader threads add to the map too, so the trim holds the map's own lock.
		synchronized (mCacheDrawable) {
			// The map is in access order, so iteration starts at the least recently used entry.
			// Above 35 entries it trims to 20; 40 entries lose their 20 oldest.
			int size = mCacheDrawable.size();
			if (size > 35) {
				Iterator<?> it = mCacheDrawable.entrySet().iterator();
				while (it.hasNext() && size > 20) {
					size--;
					it.next();
					it.remove();
				}
			}
		}
	}

	/**
	 * Uses a thumbnail already on disk if there is one; otherwise it builds a MINI_KIND thumbnail
	 * from the video path in url and writes it to object.path for later calls.
	 */
	private boolean exeLocalVideo(LoaderObject object) {
		Bitmap bmpResult = null;
		// 针对视频文件获得图像
		Drawable drawable;
		if (object.exist) {
			drawable = getDrawable(object.path, object.viewW);
			if (drawable != null) {
				mCacheDrawable.put(object.key + object.subKeyV, new SoftReference<Drawable>(drawable));
				object.drawable = drawable;
				return true;
			}
		}
		bmpResult = ThumbnailUtils.createVideoThumbnail(object.url, Thumbnails.MINI_KIND);
		if (bmpResult != null) {
			File file = new File(object.path);
			Helper.bmpOutput(bmpResult, file);
			// Thumbnails wider than 640 are recycled and re-decoded from the written file with
			// view-width sampling instead of being kept at full size.
			if (bmpResult.getWidth() > 640) {
				bmpResult.recycle();
				drawable = getDrawable(object.path, object.viewW);
			} else {
				drawable = new BitmapDrawable(null, bmpResult);
			}
			if (drawable != null) {
				mCacheDrawable.put(object.key + object.subKeyV, new SoftReference<Drawable>(drawable));
				object.drawable = drawable;
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the bundled profile_404 raw resource to path; any exception yields false.
	 */
	private boolean copyProfile404(String path) {
		boolean ok = false;
		try {
			InputStream is = MyEnvironment.getResources().openRawResource(R.raw.profile_404);
			if (is != null) {
				ok = FileIO.writeFile(is, new File(path), false);
				Helper.closeInputStream(is);
			}
		} catch (Exception ue) {
			ue.printStackTrace();
		}
		return ok;
	}

	/**
	 * Only square jobs are changed; every other type returns true untouched. An aspect ratio
	 * within 0.5 of the item's whScale is kept; otherwise the image is center-cropped and
	 * rewritten as JPEG at quality 80 over the same file.
	 */
	private boolean translateBmp(File file, LoaderObject object) {
		boolean ok = true;
		if (object.imageUseType == IMAGE_TYPE_SQUARE) {
			Bitmap bmp = null, ret = null;
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), opt);// 检查bmp可用? TODO
			if (opt.outWidth != 0 && opt.outHeight != 0) {
				SquareItem item = (SquareItem) object.origin;
				// Example: 1200x600 with whScale 1.0 gives rw 2.0 and bs 1.0, so the height 600 is
				// kept and a 600-wide crop is taken from x 300.
				float rw = 1.f * opt.outWidth / opt.outHeight;
				float bs = rw - item.whScale;
				if (bs > -0.5f && bs < 0.5f) {
					ok = true;
				} else {
					bmp = getBitmap(file.getAbsolutePath(), 0);
					if (bmp != null) {
						if (bs >= 0.5f) {
							int h = bmp.getHeight();
							int tw = (int) (h * item.whScale);
							ret = Bitmap.createBitmap(bmp, (bmp.getWidth() - tw) / 2, 0, tw, h);
						} else if (bs <= -0.5f) {
							int w = bmp.getWidth();
							int th = (int) (w / item.whScale);
							ret = Bitmap.createBitmap(bmp, 0, (bmp.getHeight() - th) / 2, w, th);
						}
						FileOutputStream fos = null;
						try {
							if (ret != null) {
								fos = new FileOutputStream(file);
								ok = ret.compress(Bitmap.CompressFormat.JPEG, 80, fos);
							}
						} catch (Exception ue) {
							ue.printStackTrace();
							ok = false;
						} finally {
							Helper.closeOutputStream(fos);
						}
						if (bmp != null)
							bmp.recycle();
						if (ret != null)
							ret.recycle();
					} else {
						ok = false;
					}
				}
			} else {
				ok = false;
			}
		}
		return ok;
	}

	public Drawable getDrawable(String path) {
		Drawable drawable = null;
		Bitmap bitmap = getBitmap(path, 0);
		if (bitmap != null) {
			// Stops the bitmap being rescaled for screen density.
			bitmap.setDensity(Bitmap.DENSITY_NONE);
			// Touching the modification time records when the file was last used.
			new File(path).setLastModified(System.currentTimeMillis());
			drawable = new BitmapDrawable(null, bitmap);
		}
		return drawable;
	}

	/** 在不刷新的前提下会保证清除超过view尺寸的图像（主要二倍和四倍） */
	public Drawable getDrawable(String path, int viewW) {
		Drawable drawable = null;
		Bitmap bitmap = getBitmap(path, viewW);
		if (bitmap != null) {
			bitmap.setDensity(Bitmap.DENSITY_NONE);
			new File(path).setLastModified(System.currentTimeMillis());
			drawable = new BitmapDrawable(null, bitmap);
		}
		return drawable;
	}

	/**
	 * Decodes path, and when viewW > 0, subsamples it by 4 or 2 if the image is at least that many
	 * times wider than the view. Example: an 800-wide image with viewW 150 gives 800/4 = 200 >=
	 * 150, so sample 4; with viewW 300 it gives 2.
	 */
	public Bitmap getBitmap(String path, int viewW) {
		Bitmap bmpResult = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			int sample = 1;
			if (viewW > 0) {
				opt.inJustDecodeBounds = true;
				Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
				if (opt.outWidth != 0 && opt.outHeight != 0) {
					if (opt.outWidth / 4 >= viewW)
						sample = 4;
					else if (opt.outWidth / 2 >= viewW)
						sample = 2;
				} else {
					// An unreadable file fails the bounds pass, and that pass's result is returned
					// instead of attempting a full decode.
					return bitmap;
				}
			}
			if (sample > 1)
				opt.inSampleSize = sample;
			opt.inJustDecodeBounds = false;
			// RGB_565 uses 2 bytes per pixel and has no alpha.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inInputShareable = true;
			opt.inPurgeable = true;
			bmpResult = BitmapFactory.decodeFile(path, opt);
		} catch (OutOfMemoryError e) {
			LoaderService.this.cleanCache();
			Logger.e("bitmap url=" + path + " size=" + new File(path + "").length());
			Logger.e(e);
			e.printStackTrace();
			LoadImgHandler.get().sendEmptyMessage(Const.MSG_WHAT_MEMORY_LOW);
		}
		return bmpResult;
	}

}
