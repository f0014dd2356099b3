/*
 * Shows images in views, taking them from an in-memory LRU cache, from files under cacheDir, or by
 * fetching them, either downloading a URL or asking a Getable for a bitmap. The drawView methods
 * hold the Gallery monitor while they check the cache, set a placeholder and queue a LoaderObject.
 * A main loader thread takes from the head of the queue, and a second one, started while work
 * piles up, takes from the tail. Each thread saves, decodes and caches the image, then reports it
 * on its next take: results whose view still maps to them in mViewMap are batched, and one message
 * goes to mHandler.
 */
package com.widget.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.widget.Const;
import com.widget.GlobalHandler;
import com.widget.LibApp;
import com.widget.Logger;
import com.widget.R;
import com.widget.Session;
import com.widget.ViewHelper;
import com.widget.clientservice.AsyncExecutor;
import com.widget.http.HttpUrlClient;
import com.widget.util.FileIO;
import com.widget.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * @brief 获取本地或网络图片
 * 
 */
public class Gallery {
    /**
     * Values for LoaderObject.imageUseType: IMAGE_TYPE_URL downloads loader.url, and
     * IMAGE_TYPE_GET_ABLE asks the Getable in loader.origin for a bitmap.
     */
    public static final int IMAGE_TYPE_URL = 0;
    public static final int IMAGE_TYPE_GET_ABLE = 1;
    /**
     * Pending requests, guarded by the Gallery monitor; the main loader thread removes from the
     * head and the second thread from the tail, so the newest work is served too.
     */
    LinkedList<LoaderObject> mListLoader = new LinkedList<LoaderObject>();
    /**
     * Finished loads waiting to be drawn; sendDrawMsg fills it and drawView(View) draws and
     * empties it.
     */
    List<LoaderObject> mListDrawObjects = new ArrayList<LoaderObject>(10);
    private static Gallery _service;
    LoaderThread mMainThread;
    /**
     * Decoded drawables keyed by cache key, sized in bitmap bytes (see the constructor).
     */
    LruCache<String, Drawable> mCacheDrawable;
    Handler mHandler;
    /**
     * Key of the most recent load; getSyncKey hands out this same instance for an equal key so
     * that loads of one image share a monitor.
     */
    String mSyncLoadingKey;
    /**
     * Maps each view to its newest request; sendDrawMsg passes a result on only while it is still
     * the mapped one.
     */
    HashMap<View, LoaderObject> mViewMap = new HashMap<View, LoaderObject>();
    LoaderThread mSecThread;// 其他线程
    /**
     * Running count of bytes written to the file cache by the loader threads; above 50 MiB,
     * setHandler asks Session to recount and expire the file cache.
     */
    public int SIZE_LOADED = 0;
    /**
     * Directory for cached image files; each file is named by its cache key, so cacheDir + key is
     * both the lookup path and the save path.
     */
    public final static String cacheDir = LibApp.CACHE_DIR + "/imgs/";

    /**
     * Creates the single instance lazily and, only on that first creation, queues a cache expiry
     * check on AsyncExecutor.
     */
    public static Gallery get() {

        if (_service == null) {
            _service = new Gallery();
            AsyncExecutor.get().submit(new Runnable() {
                @Override
                public void run() {
                    Session.get().checkCacheExpire(-1);
                }
            });
        }
        return _service;
    }

    private Gallery() {
        // The budget is one eighth of the VM's max heap, in bytes; sizeOf counts a BitmapDrawable
        // as rowBytes × height, e.g. a 100×100 RGB_565 bitmap as 200 × 100 = 20000, and any other
        // drawable as 0.
        mCacheDrawable = new LruCache<String, Drawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Drawable value) {
                int size = 0;
                if (value instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) value).getBitmap();
                    size = b.getRowBytes() * b.getHeight();
                }
                return size;
            }
        };
    }

    /**
     * Starts a new main loader thread if none has started or the last one ended, and queues a
     * file-cache recount and expiry once SIZE_LOADED passes 50 MiB; then records the handler that
     * receives WHAT_IMAGE_LOAD_OK.
     */
    public synchronized void setHandler(Handler handler) {
        // 启动线程
        if (mMainThread == null || mMainThread.getState() == Thread.State.TERMINATED) {
            mMainThread = new LoaderThread(0);
            mMainThread.start();
        }
        if (mViewMap.size() > 0 && mMainThread.getState() == Thread.State.TERMINATED && mSecThread == null)
            mViewMap.clear(); // 都没在工作，停留，节省资源
        if (SIZE_LOADED > 1024L * 1024L * 50L) {
            AsyncExecutor.get().submit(new Runnable() {
                @Override
                public void run() {
                    Session.get().resetFileCacheSize(-1);
                    Session.get().checkCacheExpire(-1);
                }
            });
        }
        if (mHandler == handler)
            return;

        mHandler = handler;
    }

    /**
     * Drops every decoded drawable from memory; files on disk stay.
     */
    public void cleanCache() {
        mCacheDrawable.evictAll();
    }

    private boolean isActiveDowning() {
        return mViewMap.size() > 0;
    }

    /**
     * Checks memory first, then decodes saveFile at screen width and caches it under cacheKey; a
     * failed decode is not cached.
     */
    public Drawable getDrawable(String cacheKey, String saveFile) {
        Drawable drawable = mCacheDrawable.get(cacheKey);
        if (drawable != null)
            return drawable;
        drawable = getDrawable(saveFile);
        if (drawable != null)
            mCacheDrawable.put(cacheKey, drawable);

        return drawable;
    }

    /**
     * 保存个人头像
     */
    public void saveUProfile(Bitmap d, String realPath, Loadable target) {
        String cacheKey = target.getLogoKey();
        // The whole memory cache is cleared so no old drawable for this key outlives the
        // overwritten file.
        cleanCache();
        File save = new File(cacheDir + cacheKey);
        if (d != null) {
            Helper.bmpOutput(d, save);
        } else {
            FileIO.copyFile(new File(realPath), save);
        }
    }

    /**
     * An ImageView takes the drawable directly; any other view gets it only through a ViewCallback
     * stored in its tag under R.id.tag_view_img_callback, otherwise nothing happens.
     */
    private void drawView(View view, Drawable drawable) {
        if (view instanceof ImageView)
            ((ImageView) view).setImageDrawable(drawable);
        else {
            ViewCallback callback = (ViewCallback) view.getTag(R.id.tag_view_img_callback);
            if (callback != null)
                callback.onDrawableOk(view, drawable);
        }
    }

    /**
     * 统一对就绪图片队列进行显示 .
     */
    public void drawView(View skip) {
        // Draws each ready result that has a drawable, except the one for skip, then clears the
        // batch so the next finished load sends a new message.
        synchronized (this) {
            int len = mListDrawObjects.size();
            for (int i = 0; i < len; i++) {
                LoaderObject loader = mListDrawObjects.get(i);
                if (loader.drawable == null)
                    continue;
                if (skip != null && loader.view == skip)
                    continue;
                drawView(loader.view, loader.drawable);
            }
            mListDrawObjects.clear();
        }
    }

    public synchronized void drawView(ImageView imageView, Loadable target) {
        beforeDrawView(imageView);
        String key;
        Drawable drawable = getCache((key = target.getLogoKey()), imageView);
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
            return;
        }
        LoaderObject loader;
        int defaultRes;
        // A default of 0 or less means no placeholder; the value is kept on the loader because
        // getDrawable(LoaderObject) rounds the bitmap when it is portrait_default.
        if ((defaultRes = target.getImgDefaultRes()) > 0)
            imageView.setImageResource(defaultRes);
        // A URL takes precedence; a Getable is used only when getImgUri returns null, and a target
        // with neither queues nothing.
        String url = target.getImgUri();
        if (url != null) {
            loader = new LoaderObject(IMAGE_TYPE_URL, url, key);
        } else if (target instanceof Getable) {
            loader = new LoaderObject((Getable) target, key);
        } else
            loader = null;
        if (loader != null) {
            loader.defaultRes = defaultRes;
            addLoadthing(imageView, key, loader);
        }
    }

    /**
     * 加载网络图片
     * 
     * @param view
     *            载体
     * @param url
     *            填充路径
     */
    public void drawView(View view, String url) {
        drawView(view, url, R.drawable.profile_default);
    }

    public void drawViewWithPath(ImageView imageView, String path) {
        imageView.setImageBitmap(getBitmapFile(path, imageView.getWidth()));
    }

    /**
     * 加载网络图片，命中缓存时直接显示，否则加入加载队列
     * 
     * @param view
     *            载体
     * @param url
     *            填充路径
     * @param defaultSrc
     *            临时默认图片
     */
    public synchronized void drawView(View view, String url, int defaultSrc) {
        // URLs shorter than 10 characters are ignored without touching the view.
        if (url == null || url.length() < 10)
            return;
        beforeDrawView(view);
        String key;
        Drawable drawable = getCache((key = Helper.getUrlHashFileName(url)), view);
        // A view that is not an ImageView is never set here: even a cache hit goes through the
        // queue, where load() finds it in memory and hands it to the view's ViewCallback.
        boolean valid = (view instanceof ImageView);
        if (drawable != null && valid) {
            ((ImageView) view).setImageDrawable(drawable);
            return;
        }
        if (defaultSrc > 0 && valid)
            ((ImageView) view).setImageResource(defaultSrc);
        LoaderObject loader = new LoaderObject(IMAGE_TYPE_URL, url, key);
        loader.defaultRes = defaultSrc;
        addLoadthing(view, key, loader);
    }

    /**
     * A BitmapDrawable has one callback view; if the cached one is bound to another view, a new
     * BitmapDrawable wrapping the same bitmap is returned so both views can show it. A bound
     * non-bitmap drawable yields null and is loaded again.
     */
    private Drawable getCache(String key, View view) {
        Drawable d;
        if ((d = mCacheDrawable.get(key)) != null) {
            View v;
            if ((v = (View) d.getCallback()) == null || v == view)
                return d;
            else if (d instanceof BitmapDrawable)
                return new BitmapDrawable(((BitmapDrawable) d).getBitmap());
        }
        return null;
    }

    public Bitmap getBitmap(Loadable loadable, int max) {
        String cacheKey = loadable.getLogoKey();
        return getBitmapFile(cacheDir + cacheKey, max);
    }

    public Bitmap getBitmap(String cacheKey, int max) {
        return getBitmapFile(cacheDir + cacheKey, max);
    }

    /**
     * Null when the target has no logo key; otherwise memory cache, then the file at cacheDir +
     * key.
     */
    public Drawable getDrawable(Loadable target) {
        String cacheKey = target.getLogoKey();
        if (cacheKey == null)
            return null;
        String realPath = cacheDir + cacheKey;
        return getDrawable(cacheKey, realPath);
    }

    public void saveBitmap(Bitmap bitmap, String cacheKey) {
        Helper.bmpOutput(bitmap, new File(cacheDir + cacheKey));
    }

    public void saveImg(String src, String cacheKey) {
        FileIO.copyFile(new File(src), new File(cacheDir + cacheKey));
        mCacheDrawable.remove(cacheKey);// 清理缓存
    }

    public String getSavePath(Loadable loadable) {
        String cacheKey = loadable.getLogoKey();
        return cacheDir + cacheKey;
    }

    /**
     * 获取图片本地存储地址
     */
    public synchronized String getSavePath(String url) {
        // Returns the cached file path only when the file already exists; short URLs and missing
        // files give null.
        if (url == null || url.length() < 10)
            return null;
        String savePath = cacheDir + Helper.getUrlHashFileName(url);
        if (new File(savePath).exists())
            return savePath;
        return null;
    }

    /**
     * 直接获取，没有则异步下载
     */
    public synchronized Drawable getUrlProfile(String url) {
        if (url == null || url.length() < 10)
            return null;
        String key = Helper.getUrlHashFileName(url);
        String savePath = cacheDir + key;
        // A file on disk is decoded synchronously; otherwise a viewless download is queued and
        // null returned, so a later call finds the file.
        if (new File(savePath).exists())
            return getDrawable(savePath);
        LoaderObject loader = new LoaderObject(IMAGE_TYPE_URL, url, key);
        loader.path = savePath;
        addLoadthing(null, key, loader);
        return null;
    }

    /**
     * 获取头像
     * 
     * @param timeoutMs
     *            等待下载的毫秒数，不大于0时一直等待
     */
    public Drawable getUrlProfile(String url, int timeoutMs) {
        if (url == null || url.length() < 10)
            return null;
        String key = Helper.getUrlHashFileName(url);
        String savePath = cacheDir + key;
        if (new File(savePath).exists())
            return getDrawable(savePath);
        LoaderObject loader = new LoaderObject(IMAGE_TYPE_URL, url, key);
        loader.path = savePath;
        // Queueing and opening the latch happen under the monitor, but the wait is outside it,
        // because the loader threads need that monitor in getNextRunable to count the latch down.
        synchronized (this) {
            addLoadthing(null, key, loader);
            openDownoverLatch();
        }
        // The latch is shared and released when any viewless request finishes; if the file is
        // still missing after the wait or timeout, the result is null.
        awaitDownoverLatch(timeoutMs);
        return getDrawable(savePath);
    }

    /**
     * Created only if absent, so concurrent waiters share one latch.
     */
    private void openDownoverLatch() {
        if (mDownOverLatch == null)
            mDownOverLatch = new CountDownLatch(1);
    }

    /**
     * Copies the field first because closeDownoverLatch may set it to null meanwhile; timeoutMs ≤
     * 0 waits without limit, and an interrupt just ends the wait.
     */
    private void awaitDownoverLatch(int timeoutMs) {
        CountDownLatch latch = mDownOverLatch;
        if (latch == null)
            return;
        try {
            if (timeoutMs > 0)
                latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            else
                latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private CountDownLatch mDownOverLatch;

    /**
     * Releases every waiter and clears the field so the next getUrlProfile call opens a fresh
     * latch.
     */
    private void closeDownoverLatch() {
        CountDownLatch latch = mDownOverLatch;
        if (latch != null) {
            latch.countDown();
            mDownOverLatch = null;
        }
    }

    private DownloadOverListener mDownloadOverListener;

    /**
     * Worker that loops taking requests; id 0 is the long-lived main thread, and id 1 is the
     * second thread that ends once the queue is empty.
     */
    private class LoaderThread extends Thread {
        HttpUrlClient httpClientManager;
        /**
         * The last request and whether it succeeded are passed back to getNextRunable, which
         * reports the result under the monitor while taking the next one.
         */
        LoaderObject curOject;
        boolean prevOk;
        int mID;

        public LoaderThread(int id) {
            mID = id;
        }

        public LoaderObject getCurLoader() {
            return curOject;
        }

        public void run() {
            for (;;) {
                LoaderObject next = getNextRunable(curOject, prevOk, mID);
                if (next == null) {
                    // The main thread clears its last request so it is not reported again, then
                    // waits on the Gallery monitor until addLoadthing's notify().
                    if (mID == 0)
                        synchronized (Gallery.this) {
                            curOject = null;
                            prevOk = false;
                            if (mListLoader.isEmpty())
                                Helper.threadWait(Gallery.this);
                            continue;
                        }
                    else if (mID == 1)
                        mSecThread = null;
                    // Only the second thread gets here; it has cleared mSecThread so addLoadthing
                    // starts another when the queue grows again.
                    break;
                }
                curOject = next;
                // Equal keys yield the same String instance from getSyncKey, so two threads
                // loading one image in a row serialize, and the second finds it in the memory
                // cache.
                synchronized (getSyncKey(next.key)) {
                    prevOk = load(next);
                }
            }
        }

        /**
         * Tries the memory cache, then an existing file, then fetching by type; a fetched file
         * that does not decode is deleted. Returns true only when next.drawable is set.
         */
        private boolean load(LoaderObject next) {
            Drawable d;
            if (((d = getCache(next.key, next.view)) != null)) {
                next.drawable = d;
                return true;
            }

            if (new File(next.path).exists() && (d = getDrawable(next)) != null) {
                mCacheDrawable.put(next.key, d);
                next.drawable = d;
                return true;
            }
            boolean isok = false;
            switch (next.imageUseType) {
            case IMAGE_TYPE_URL:
                isok = exeLoad(next);
                break;
            case IMAGE_TYPE_GET_ABLE:
                Bitmap bitmap = ((Getable) next.origin).getBitmap();
                if (bitmap != null) {
                    File bmp = new File(next.path);
                    Helper.bmpOutput(bitmap, bmp);
                    // The bitmap is needed only to write the file; the drawable is decoded from
                    // that file afterwards.
                    bitmap.recycle();
                    SIZE_LOADED += bmp.length();
                    isok = true;
                }
                break;
            }
            if (isok) {
                d = getDrawable(next);
                if (d != null) {
                    mCacheDrawable.put(next.key, d);
                    next.drawable = d;
                    return true;
                } else {
                    new File(next.path).delete();
                }
            }
            return false;
        }

        /**
         * 文件下载入口
         */
        private boolean exeLoad(LoaderObject l) {
            // Created lazily and kept for this thread's later downloads.
            if (httpClientManager == null) {
                httpClientManager = new HttpUrlClient();
                httpClientManager.addUrlSign(false);
            }
            File file;
            StringBuilder path = new StringBuilder(l.path);
            if (!Helper.isValidUrl(l.url))
                return false;
            // 先存成 path + _，如果完整，则去掉 _
            path.append("_");
            boolean ok = httpClientManager.downloadUrl(l.url, path.toString(), false);
            // A 404 on a URL request counts as done, but the size check below still treats a body
            // under 500 bytes as a failure.
            if (!ok && httpClientManager.getStatusCode() == 404 && l.imageUseType == IMAGE_TYPE_URL)
                ok = true;/* 证实不存在文件 */
            file = new File(path.toString());
            SIZE_LOADED += file.length();
            if (file.length() < 500)/*过小的图片不可用*/
                ok = false;

            if (ok) {
                // Strips the trailing _ to get the final path; an old file there is replaced.
                path.setLength(path.length() - 1);
                File newFile = new File(path.toString());
                if (newFile.exists())
                    newFile.delete();
                if (file.renameTo(newFile))
                    ok = true;
                else {
                    newFile.delete();
                    ok = false;
                }
            }
            // After a rename this path no longer exists; otherwise this removes the partial or
            // rejected download.
            file.delete();
            return ok;
        }
    }

    /**
     * Unmaps the view so any result still coming for its old request is skipped by sendDrawMsg,
     * and flushes ready results for other views.
     */
    private void beforeDrawView(View view) {
        mViewMap.remove(view);
        if (mListDrawObjects.size() > 0)
            drawView(view);
    }

    /**
     * Callers hold the Gallery monitor, which notify() and the queue need. With one item queued,
     * the waiting main thread is woken; with more, a second thread is started if none is alive.
     */
    private void addLoadthing(View view, String key, LoaderObject loader) {
        loader.path = cacheDir + key;
        loader.view = view;
        // Requests without a view are not tracked here, so none replaces another. For a view, a
        // newer one removes the still-queued older one.
        LoaderObject lastLoad = view == null ? null : mViewMap.put(view, loader);
        if (lastLoad != null)
            mListLoader.remove(lastLoad);
        // Installs GlobalHandler when called on the main thread without a handler, which also
        // makes sure the main loader thread runs.
        if (mHandler == null && Looper.getMainLooper().getThread() == Thread.currentThread())
            setHandler(GlobalHandler.get());
        mListLoader.add(loader);
        int size = mListLoader.size();
        if (size == 1)
            notify();
        else if (size > 1 && (mSecThread == null || mSecThread.getState() == Thread.State.TERMINATED)) {
            mSecThread = new LoaderThread(1);// 如果任务积压超过1 ，启动新的加载线程
            mSecThread.start();
        }
    }

    /**
     * Reports the previous result first: a success is queued for drawing when a handler exists,
     * and a finished viewless request releases the getUrlProfile latch whether or not it
     * succeeded. Then thread 0 takes the oldest request and thread 1 the newest; null means the
     * queue is empty.
     */
    private synchronized LoaderObject getNextRunable(LoaderObject lastLoad, boolean ok, int threadType) {
        String key = lastLoad == null ? null : lastLoad.key;
        if (ok && mHandler != null) {
            sendDrawMsg(key, lastLoad);
        }
        if (lastLoad != null && lastLoad.view == null)
            closeDownoverLatch();
        if (mListLoader.size() > 0) {
            return threadType == 0 ? mListLoader.removeFirst() : mListLoader.remove(mListLoader.size() - 1);
        }
        return null;
    }

    private void closeDownoverListener() {
        DownloadOverListener listener = mDownloadOverListener;
        if (listener != null) {
            listener.onDownloadOver();
            mDownloadOverListener = null;
        }
    }

    /**
     * Results whose view was rebound to a newer request, so mViewMap no longer points at them, are
     * dropped.
     */
    private void sendDrawMsg(String key, LoaderObject loader) {
        View view = loader.view;
        if (view == null)
            return;
        LoaderObject queryObject = mViewMap.get(view);
        if (loader != queryObject)
            return;
        mViewMap.remove(view);
        loader.view = view;
        mListDrawObjects.add(loader);
        // Only the first item of a batch sends the message. Later ones are drawn by the same
        // flush.
        if (mListDrawObjects.size() == 1) {
            mHandler.sendEmptyMessage(Const.WHAT_IMAGE_LOAD_OK);
        }
    }

    /**
     * Only the latest key is remembered: loads of A then A share one instance, but in A, B, A the
     * third A gets its own.
     */
    private synchronized String getSyncKey(String key) {
        if (key.equals(mSyncLoadingKey))
            return mSyncLoadingKey;
        mSyncLoadingKey = key;
        return key;
    }

    public interface DownloadOverListener {
        void onDownloadOver();
    }

    /**
     * Decodes at screen width without density scaling and refreshes the file's modification time
     * on each successful read; null when the file does not decode.
     */
    public Drawable getDrawable(String path) {
        Bitmap b = getBitmapFile(path, 0);
        if (b != null) {
            b.setDensity(Bitmap.DENSITY_NONE);
            File file = new File(path);
            file.setLastModified(System.currentTimeMillis());
            return new BitmapDrawable(null, b);
        }
        return null;
    }

    /**
     * Decodes at the view's width, or at screen width when there is no view or it has width 0.
     * Rounds portrait_default requests and binds the drawable's callback to the view so getCache
     * can tell which view owns it.
     */
    public Drawable getDrawable(LoaderObject lt) {
        Bitmap bitmap;
        if ((bitmap = getBitmapFile(lt.path, lt.view != null ? lt.view.getWidth() : 0)) == null) {
            return null;
        }
        if (lt.defaultRes == R.drawable.portrait_default)
            bitmap = toRoundBitmap(bitmap);
        if (bitmap != null) {
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            File file = new File(lt.path);
            file.setLastModified(System.currentTimeMillis());
            BitmapDrawable bd = new BitmapDrawable(null, bitmap);

            if (lt.view != null)
                bd.setCallback(lt.view);
            return bd;
        }
        return null;
    }

    private Bitmap getBitmapFile(String savePath, int maxWidth) {
        // A width of 0 or less falls back to ViewHelper.Width.
        if (maxWidth <= 0)
            maxWidth = ViewHelper.Width;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(savePath, opts);
            int inSample = 1;
            // E.g. a 1000 px image with maxWidth 400: 1000 / 400 + 0.5 = 3, raised to 4, so it
            // decodes at 250 px; 700 px gives 2.25, so 2. Only 1, 2 or 4 result.
            if (opts.outWidth > maxWidth) {
                inSample = (int) (1.0f * opts.outWidth / maxWidth + 0.5f);
                if (inSample >= 3)
                    inSample = 4;
            }
            if (inSample > 1)
                opts.inSampleSize = inSample;
            opts.inJustDecodeBounds = false;
            // RGB_565 uses 2 bytes per pixel and has no alpha.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inInputShareable = true;
            opts.inPurgeable = true;
            Bitmap b = BitmapFactory.decodeFile(savePath, opts);
            if (b == null && savePath.startsWith(cacheDir)) {
                // An undecodable cached file is removed so it will be fetched again.
                new File(savePath).delete();
            }
            return b;
        } catch (OutOfMemoryError e) {
            // Frees the memory cache so later decodes have room; the method then returns null.
            cleanCache();
            Logger.e("bitmap url=" + savePath + " size=" + new File(savePath + "").length());
            Logger.e(e);
            e.printStackTrace();
        } catch (Exception e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * The output keeps the source size in ARGB_8888. A circle of diameter min(width, height) is
     * drawn at the top-left, and SRC_IN paints the whole source, scaled into that square, only
     * inside it; e.g. 200×100 gives a 100 px circle at the left with the rest transparent.
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width > height ? height : width;
        int roundPx = size / 2;

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final RectF rectF = new RectF(0, 0, size, size);

        paint.setAntiAlias(true);
        // 圆形
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rectF, paint);

        return output;
    }

    public interface ViewCallback {
        void onDrawableOk(View view, Drawable drawable);
    }
}
