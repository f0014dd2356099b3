/*
 * Shows a horizontal strip of video frames, or a tiled image in audio mode, with two draggable
 * handles that mark a clip range and shade what lies outside it. Pixel positions in the strip map
 * linearly to milliseconds through durationMs, and bound setters called before the duration is
 * known are held and applied by setDuration. reset builds every layout rect from the view size on
 * first draw and must run before the bound getters or setters touch them. A GalleryThread fills
 * the strip bitmap off the UI thread, and drags report range changes to the scope listener,
 * throttled while moving and flushed on release.
 */
package com.widget.video;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.widget.Logger;
import com.widget.R;
import com.widget.ViewHelper;
import com.widget.clientservice.AsyncExecutor;
import com.widget.image.Gallery;
import com.widget.util.Helper;

import java.io.File;

/**
 * 截取区域进度条
 *
 */
public class ClipSeekBar extends View implements View.OnTouchListener {
    /** seekbar 最大进度是 1000 **/
    public static final int MAX = 1000;
    /** 绘制阴影区域与时间文字的画笔 **/
    Paint colorPaint;

    /**  播放位置滑块bitmap、背景画廊bitmap */
    Bitmap mBmpThumb, mBmpGalleryBg;
    /**  原始背景bitmap边界，与控件宽度一致，mRectClip的在此范围内缩放 */
    Rect mRectThumb, mRectOriBg, mRectClip, rectSrc, mRectRightBoutnd,
            mRectLeftBoutnd, mRectRightTime, mRectLeftTime;

    /** 左右阴影的宽度 */
    int nBoundW, seekRightWhenPrepare, seekLeftWhenPrepare, galleryBgWidth,
            lastRightBound, lastLeftBound;
    /**
     * Receives range changes; reset installs a no-op ScopeListener when none is set, so
     * onChangeRegin and onStop can call it without a null check.
     */
    OnScopeChangeListener mScopeListener;

    /**
     * -1:表明没有移动，0：移动左边,1：移动右边阴影,2:移动当前播放位置
     */
    int mMoveIndex = -1, mSeekProgress,mProgress;
    boolean bTouchMoving;
    /**是否刚刚开始要移动 **/
    boolean bFirstPlayingMove;
    /** 正在播放 **/
    boolean mPlaying;
    /**
     * bgRes is a drawable id for the audio background, where 0 means none; colorTimeinfo is only
     * loaded in audio mode.
     */
    int colorOutofClip,colorTimeinfo,bgRes;

    /**
     * The time labels are mm:ss strings drawn under the handles in audio mode; timeTxtRight stays
     * null until setDuration or an audio-mode reset fills it.
     */
    String timeTxtLeft,timeTxtRight,videoPath;
    /**
     * Shared text baseline for both time labels, computed in reset.
     */
    float baselineYTime;
    /**是否是音频模式**/
    boolean audioMode;
    /**
     * 0 means the duration is not known yet; it is written by setDuration and by GalleryThread on
     * its own thread.
     */
    int durationMs;

    /**
     * Stretched to the handle rects on each draw.
     */
    Drawable drawableLeftBound,drawableRightBound;

    GalleryThread galleryThread;

    /**
     * Layout rects are not built here because the size is unknown; reset builds them on first
     * draw.
     */
    public ClipSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        nBoundW = ViewHelper.dip2px(12);
        rectSrc = new Rect();
        colorPaint = new Paint();
        setOnTouchListener(this);
        timeTxtLeft = "00:00";
        Resources rs = getContext().getResources();
        drawableLeftBound = rs.getDrawable(R.drawable.clip_left_bound);
        drawableRightBound = rs.getDrawable(R.drawable.clip_right_bound);
        colorOutofClip = rs.getColor(R.color.translucent);
    }

    /** 设置视频文件路径 **/
    public void setVideoPath(String videoPath) {
        // A null or missing path is logged and ignored, so the previous path stays.
        if (videoPath == null
                || !new File(videoPath).exists()) {
            Logger.e("ClickSeekbar setvideopath state wrong:"
                    + videoPath);
            return;
        }

        // A path that replaces an earlier one on a laid-out view clears the duration, moves the
        // handles back to the edges and rebuilds the frames; the first path is only stored, and
        // reset then starts the gallery.
        if (this.videoPath != null && mRectLeftBoutnd != null) {
            this.videoPath =  videoPath;

            durationMs = 0;

            resetBoundRect();
            refreshGallery();
        } else {
            this.videoPath =  videoPath;
        }
    }
    /**音频模式，使用资源图片作为背景**/
    public void setBgRes(int res){
        bgRes = res;
        // Audio mode also reserves room under the strip for the time labels in reset.
        audioMode = true;
    }

    /**
     * 获得播放长度Duration后使用
     **/
    public void setDuration(int durationMs) {
        // The right bound starts at the end, and deferred bound requests are applied now; those
        // calls need the rects from reset.
        this.durationMs = durationMs;
        lastRightBound = durationMs;
        if (seekLeftWhenPrepare != 0) {
            setLeftBound(seekLeftWhenPrepare);
        }
        if (seekRightWhenPrepare != 0) {
            setRightBound(seekRightWhenPrepare);
        }

        // Minutes and seconds, e.g. 125000 ms is 125 s, giving "02:05".
        timeTxtRight = String.format("%1$02d:%2$02d",durationMs/1000/60,durationMs/1000 % 60);
        // postInvalidate because GalleryThread calls this off the UI thread.
        postInvalidate();
    }

    public void setScopeChangeListener(OnScopeChangeListener listener) {
        mScopeListener = listener;
    }

    public void setProgress(int progs){
        if (mProgress != progs){
            mProgress = progs;
            invalidate();
        }
    }

    /**
     * Clears the drag target so a touch in progress stops moving anything.
     */
    public void setPlaying(boolean bPlaying) {
        this.mPlaying = bPlaying;
        mMoveIndex = -1;
    }

    public int getLeftBound() {
        // Maps the left handle's left edge to ms, with a long product to avoid int overflow; strip
        // left 10, width 1000, duration 60000 and handle at 260 give 250 * 60000 / 1000 = 15000.
        return (int) ((long) (mRectLeftBoutnd.left - mRectOriBg.left) * durationMs
                / mRectOriBg.width());
    }

    public void setLeftBound(int leftBound) {
        // Without a duration the value is kept for setDuration; a request of 0 is treated there as
        // no request.
        if (durationMs == 0) {
            seekLeftWhenPrepare = leftBound;
            return;
        }
        // Inverse of getLeftBound: 15000 ms on the strip above gives 10 + 1000 * 15000 / 60000 =
        // 260.
        int position = (int) ((long) mRectOriBg.width() * leftBound / durationMs)
                + mRectOriBg.left;
        if (mRectLeftBoutnd.left != position) {
            mRectLeftBoutnd.offset(position - mRectLeftBoutnd.left, 0);
            postInvalidate();
        }
        // Recording the bound keeps onChangeRegin and onStop from reporting it again.
        lastLeftBound = leftBound;
        seekLeftWhenPrepare = 0;
    }

    public int getRightBound() {
        // Uses the right handle's right edge, so a handle flush with the strip end gives
        // durationMs.
        return (int) ((long) (mRectRightBoutnd.right - mRectOriBg.left)
                * durationMs / mRectOriBg.width());
    }

    /**
     *
     * @param rightBound
     *            右阴影区域位置
     */
    public void setRightBound(int rightBound) {
        if (durationMs == 0) {
            seekRightWhenPrepare = rightBound;
            return;
        }
        // 0 or a value past the end both mean the end of the media.
        if (rightBound == 0 || rightBound > durationMs) {
            rightBound = durationMs;
        }
        int position = (int) ((long) mRectOriBg.width() * rightBound / durationMs)
                + mRectOriBg.left;
        if (mRectRightBoutnd.right != position) {
            mRectRightBoutnd.offset(position - mRectRightBoutnd.right, 0);
            postInvalidate();
        }

        lastRightBound = rightBound;
        seekRightWhenPrepare = 0;
    }

    /**
     * Rebuilds the layout from the current size and padding; it only invalidates when a layout
     * existed before, since a call from onDraw is already inside a draw.
     */
    public void reset() {
        boolean doInvalidate = mRectOriBg != null;
        int width = getWidth();
        int height = getHeight();
        int margin = ViewHelper.dip2px(3);
        int timeTxtHeight = 0;
        // Audio mode takes 20 dip off the bottom for the time labels.
        if (audioMode) {
            timeTxtHeight = ViewHelper.dip2px(20);
            height -= timeTxtHeight;
        }
        // The strip spans the padded width with a 3 dip vertical margin; the gallery bitmap is
        // then created at exactly this size.
        mRectOriBg = new Rect(getPaddingLeft(), margin, width - getPaddingRight(), height - margin);
        // 清空一下之前的bitmap数据
        mBmpGalleryBg = Bitmap.createBitmap(mRectOriBg.width(),mRectOriBg.height(), Bitmap.Config.ARGB_8888);
        // Handles start at the edges: the left one flush with the left padding and the right one
        // ending at the right padding, each nBoundW wide.
        mRectLeftBoutnd = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + nBoundW, height - getPaddingBottom());
        mRectRightBoutnd = new Rect(mRectLeftBoutnd);
        mRectRightBoutnd.left = width - getPaddingRight() - nBoundW;
        mRectRightBoutnd.right = mRectRightBoutnd.left + nBoundW;
        mRectClip = new Rect(mRectOriBg);

        if (audioMode){
            colorTimeinfo = getResources().getColor(R.color.txt_des);
            colorPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.txt_des_size));
            // The width of "00:00" sets the width of each time label rect.
            int timeTxtWidth = (int) colorPaint.measureText("00:00");
            Paint.FontMetrics metrics = colorPaint.getFontMetrics();
            float ts = (float) Math.ceil(metrics.descent - metrics.top);
            // Labels sit under the strip, the left one aligned to the left handle and the right
            // one ending at the right handle.
            mRectLeftTime = new Rect(mRectLeftBoutnd.left,height + margin,
                    mRectLeftBoutnd.left + timeTxtWidth,height + timeTxtHeight + margin);
            mRectRightTime = new Rect(mRectRightBoutnd.right - timeTxtWidth,mRectLeftTime.top,
                    mRectRightBoutnd.right,mRectLeftTime.bottom);
            // Centres the text vertically in the label rect by offsetting the rect's middle by
            // half of ascent minus descent.
            baselineYTime = mRectLeftTime.top + mRectLeftTime.height() / 2 + (Math.abs(colorPaint.ascent()) - colorPaint.descent())/2;
            timeTxtRight = String.format("%1$02d:%2$02d",durationMs/1000/60,durationMs/1000 % 60);
        }
        if (doInvalidate){
            invalidate();
        }
        // Frames are rebuilt only when the strip width changes, since the bitmap matches that
        // width; the first reset always does it because galleryBgWidth starts at 0.
        if (galleryBgWidth != mRectOriBg.width()){
            galleryBgWidth =  mRectOriBg.width();
            refreshGallery();
        }
        if (mScopeListener == null) {
            mScopeListener = new ScopeListener();
        }
    }

    /**获取宽高后，重新调整开始当前区域
     */
    private void resetBoundRect() {
        // Moves the handles back to the edge positions reset gives them, keeping their current
        // size.
        if (mRectLeftBoutnd.left != getPaddingLeft())
            mRectLeftBoutnd.offset(getPaddingLeft() - mRectLeftBoutnd.left, 0);

        int rigtOffset =  (getWidth() - getPaddingRight() - mRectRightBoutnd.right);
        if (rigtOffset != 0)
            mRectRightBoutnd.offset(rigtOffset, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The layout is built lazily on the first draw, when the size is known.
        if (mRectOriBg == null){
            reset();
        }
        //draw gallery
        rectSrc.set(0, 0, mBmpGalleryBg.getWidth(), mBmpGalleryBg.getHeight());
        // The bitmap has the strip's size, so this copies it at scale 1.
        canvas.drawBitmap(mBmpGalleryBg, rectSrc, mRectOriBg, null);

        drawableLeftBound.setBounds(mRectLeftBoutnd);
        drawableRightBound.setBounds(mRectRightBoutnd);
        drawableLeftBound.draw(canvas);
        drawableRightBound.draw(canvas);
        //左右阴影区域
        rectSrc.set(mRectOriBg.left, mRectOriBg.top,
                mRectLeftBoutnd.left,mRectOriBg.bottom);
        // Shades the strip left of the left handle and right of the right handle.
        colorPaint.setColor(colorOutofClip);
        canvas.drawRect(rectSrc, colorPaint);
        rectSrc.set(mRectRightBoutnd.right,mRectOriBg.top,
                mRectOriBg.right,mRectOriBg.bottom);
        canvas.drawRect(rectSrc,colorPaint);

        if (audioMode){
            colorPaint.setColor(colorTimeinfo); //时间
            canvas.drawText(timeTxtLeft,mRectLeftTime.left,baselineYTime,colorPaint);
            canvas.drawText(timeTxtRight,mRectRightTime.left,baselineYTime,colorPaint);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each touch picks a drag target on down, moves it on move and commits it on up.
        int action = event.getAction();

        float x = event.getX();
        if (action == MotionEvent.ACTION_DOWN) {
            // While playing, any touch drags the playhead instead of a handle.
            if (mPlaying) {
                mMoveIndex = 2;
                bFirstPlayingMove = true;
            } else if (x < mRectLeftBoutnd.right) {
                mMoveIndex = 0;
            } else if (x > mRectRightBoutnd.left) {
                mMoveIndex = 1;
            } else if (x - mRectLeftBoutnd.right > mRectRightBoutnd.left - x) {
                mMoveIndex = 1;
            } else {
                mMoveIndex = 0;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            bTouchMoving = true;
            if (mMoveIndex == 0) {
                // The left handle's right edge is held between strip.left + nBoundW, where the
                // handle is flush with the strip start, and the right handle's left edge, so the
                // handles never cross.
                if (x < mRectOriBg.left + nBoundW)
                    x = mRectOriBg.left + nBoundW;
                else if (x > mRectRightBoutnd.left) {
                    x = mRectRightBoutnd.left;
                }
                // Shifts the handle so its right edge lands on x.
                mRectLeftBoutnd.offset((int) (x - mRectLeftBoutnd.right), 0);
                mRectClip.left = mRectLeftBoutnd.left;
                mRectClip.right = mRectRightBoutnd.right;

                if (audioMode){
                    // The label follows the handle's centre but is kept inside the strip and off
                    // the right label.
                    mRectLeftTime.offset(mRectLeftBoutnd.centerX() - mRectLeftTime.centerX(), 0);
                    if (mRectLeftTime.left < mRectOriBg.left)
                        mRectLeftTime.offset(mRectOriBg.left-mRectLeftTime.left,0);
                    else if (mRectLeftTime.right > mRectRightTime.left)
                        mRectLeftTime.offset(mRectRightTime.left - mRectLeftTime.right,0);
                }
                onChangeRegin(true);
            } else if (mMoveIndex == 1) {
                // Mirror of the left case: the right handle's left edge stays between the left
                // handle and strip.right - nBoundW.
                if (x > mRectOriBg.right - nBoundW) {
                    x = mRectOriBg.right - nBoundW;
                } else if (x < mRectLeftBoutnd.right) {
                    x = mRectLeftBoutnd.right;
                }
                mRectRightBoutnd.offset((int) (x - mRectRightBoutnd.left), 0);
                mRectClip.left = mRectLeftBoutnd.left;
                mRectClip.right = mRectRightBoutnd.right;

                if (audioMode){
                    mRectRightTime.offset(mRectRightBoutnd.centerX() - mRectRightTime.centerX(), 0);
                    if (mRectRightTime.right > mRectOriBg.right)
                        mRectRightTime.offset(mRectOriBg.right-mRectRightTime.right,0);
                    else if (mRectRightTime.left < mRectLeftTime.right)
                        mRectRightTime.offset(mRectLeftTime.right - mRectRightTime.left,0);
                }
                onChangeRegin(false);
            } else if (mMoveIndex == 2) {
                // The playhead cannot leave the selected range.
                if (x < mRectLeftBoutnd.right)
                    x = mRectLeftBoutnd.right;
                else if (x > mRectRightBoutnd.left)
                    x = mRectRightBoutnd.left;

                // The thumb is centred on x, and progress is x over the strip width on a
                // 0..MAX scale. A position 250 px into a 1000 px strip gives 250.
                if (mRectThumb != null && mBmpThumb != null) {
                    mRectThumb.left = (int) (x - mBmpThumb.getWidth() / 2);
                    mRectThumb.right = mRectThumb.left + mBmpThumb.getWidth();
                }

                // 移动播放
                mSeekProgress = (int) ((x - mRectOriBg.left)
                        * MAX / mRectOriBg.width());

                if (bFirstPlayingMove) {
                    bFirstPlayingMove = false;
                }
            }
            invalidate();
        } else if (action == MotionEvent.ACTION_UP) {
            // Handle drags flush their final value and signal stop; a playhead drag only commits
            // the seek progress, without notifying the listener.
            bTouchMoving = false;
            if (mMoveIndex == 0) {
                onStop(true);
            } else if (mMoveIndex == 1) {
                onStop(false);
            } else if (mMoveIndex == 2) {
                mProgress = mSeekProgress;
            }
        }
        // Consuming every event keeps the move and up events coming to this view.
        return true;
    }

    /**
     * The label is updated on every move, but the listener is told only when the bound moved more
     * than 200 ms since the last report, e.g. 10000 then 10150 is skipped and 10250 is sent; the
     * side not moved is passed as 0.
     */
    private void onChangeRegin(boolean bLeft) {
        if (bLeft) {
            int l = getLeftBound();
            timeTxtLeft = String.format("%1$02d:%2$02d",l/1000/60,l/1000 % 60);
            if(Math.abs(l - lastLeftBound) > 200) {
                lastLeftBound = l;
                mScopeListener.onChangeRegion(l, 0, true);
            }
        } else {
            int pos = getRightBound();
            timeTxtRight = String.format("%1$02d:%2$02d",pos/1000/60,pos/1000 % 60);
            if (Math.abs(pos - lastRightBound) > 200) {
                lastRightBound = pos;
                mScopeListener.onChangeRegion(0, pos, false);
            }
        }
    }

    /**
     * Reports the final value when it differs from the last report, so small last steps under the
     * 200 ms threshold still arrive, then always calls onStop.
     */
    private void onStop(boolean bLeft) {
        if (bLeft) {
            int l = getLeftBound();
            if (lastLeftBound != l) {
                lastLeftBound = l;
                mScopeListener.onChangeRegion(l, 0, true);
            }
        } else {
            int pos = getRightBound();
            if (lastRightBound != pos) {
                lastRightBound = pos;
                mScopeListener.onChangeRegion(0, pos, false);
            }
        }
        mScopeListener.onStop();
    }

    /** 起始、结束区域变化的监听器 */
    public interface OnScopeChangeListener {
        /**
         * 区域改变
         *
         * @param bLeft
         *            true:移动的是左边区域，false:右
         * */
        public void onChangeRegion(int startPos, int endPos,
                                   boolean bLeft);
        /** 区域拖动停止 **/
        public  void onStop();
    }

    /**
     * Default listener that ignores every event.
     */
    private class ScopeListener implements OnScopeChangeListener {

        @Override
        public void onChangeRegion(int startPos, int endPos, boolean bLeft) {
        }

        @Override
        public void onStop() {

        }
    }

    /*** 将资源图片按高度缩放后平铺到背景画廊  ***/
    private void initExistBmpGallery(){
        // Runs on GalleryThread: scales the resource to the strip height, keeping its aspect
        // ratio, and tiles it across the gallery bitmap.
        int width = mRectOriBg.width();
        int height = mRectOriBg.height();
        Bitmap offlineWave = mBmpGalleryBg;

        Bitmap source = BitmapFactory.decodeResource(getResources(),bgRes);
        // E.g. a 200x100 source on a 50 px strip becomes 100x50.
        Bitmap bitmap = Bitmap.createScaledBitmap(source,source.getWidth() * height /source.getHeight(),height,false);
        source.recycle();
        int imageWidth = bitmap.getWidth();

        // Rows are stored with a stride of imageWidth * 4, so the array is four times the image
        // size; setPixels reads it with the same stride.
        int pixel[] = new int[imageWidth * height * 4];
        bitmap.getPixels(pixel, 0, imageWidth * 4, 0, 0, imageWidth, height);
        int left = width;
        // Tiles left to right while width remains, e.g. width 250 and tile 100 give tiles at x 0,
        // 100 and 200, the last one 50 wide.
        while (left > 0){
            int img_w = left > imageWidth ? imageWidth : left;
            offlineWave.setPixels(pixel, 0, imageWidth*4 , width - left, 0, img_w, height);
            left -= img_w;
        }
        bitmap.recycle();
        postInvalidate();
    }

    /**
     * isReset asks the running pass to stop early and run again with the current path or resource.
     */
    class GalleryThread extends Thread{
        boolean isReset;
        @Override
        public void run() {
            // A video path takes precedence over the background resource.
            if (videoPath != null){
                runVideo();
            }else if (bgRes != 0){
                initExistBmpGallery();
            }
        }
        public void reset(){
            isReset = true;
        }

        private void runVideo(){
            final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            int innerWidth, innerHeight;
            try {
                mediaMetadataRetriever.setDataSource(videoPath);
                // An unreadable source or a missing or non-numeric value lands in the catch as a
                // RuntimeException.
                durationMs = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                innerWidth = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                innerHeight = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (RuntimeException e) {
                Logger.e(e);
                try { mediaMetadataRetriever.release(); } catch (Exception ex) { Logger.e(ex); }
                // A restart requested before the failure still runs, with whatever path is
                // current.
                if (isReset) {
                    isReset = false;
                    run();
                }
                return;
            }
            // Publishes the duration and applies deferred bounds before any frame is drawn.
            setDuration(durationMs);
            int width = mRectOriBg.width();
            int height = mRectOriBg.height();
            Bitmap offlineWave = mBmpGalleryBg;

            // One slot per 35 dip of strip, e.g. a 700 px strip with 70 px per 35 dip gives 10
            // slots of 70 px.
            int frameCount = width / ViewHelper.dip2px(35);
            int pixel_w = width/frameCount;
            int pixel[];
            // Frames are scaled to the strip height and cropped at the centre, e.g. 1920x1080 at
            // 90 px high is 160 wide, so a 70 px slot starts 45 px in.
            int scaledBitmapWidth = (int) ((height * innerWidth) * 1.0f / innerHeight);
            int offsetWdith = (scaledBitmapWidth - pixel_w) / 2;

            int offsetHeight = 0;
            int scaledHeight = height;
            boolean scaleH = false;
            // A frame too narrow for its slot, such as 1080x1920 giving 50 px, is scaled to the
            // slot width instead, 124 px high, and cropped vertically from 17 px down.
            if (scaledBitmapWidth < pixel_w) {
                scaledHeight = (int) (innerHeight * pixel_w * 1.0f / innerWidth);
                offsetHeight = (scaledHeight - height) / 2;
                scaledBitmapWidth = pixel_w;
                scaleH = true;
            }
            int pixel_h = height;

            // E.g. 60000 ms over 10 slots samples frames at 0, 6000, 12000 ms and so on.
            long frameTime = durationMs / frameCount; // 帧间隔
            pixel = new int[pixel_w * pixel_h * 4];
            int startTime = 0;
            // The loop exits as soon as a reset is requested.
            for (int frameIndex = 0;frameIndex < frameCount && !isReset; frameIndex++, startTime += frameTime) {
                // Cache key is the file hash plus the frame time in ms.
                String key = Helper.getFileHashKey(new File(videoPath))+ startTime;
                Bitmap cache = Gallery.get().getBitmap(key, 0);
                boolean saveCache = false;
                if (cache == null){
                    // getFrameAtTime takes microseconds, hence the factor 1000; a frame it cannot
                    // return leaves its slot untouched.
                    Bitmap frame = mediaMetadataRetriever.getFrameAtTime(startTime * 1000L);
                    if (frame == null){
                        Logger.e("clipSeekBar getFrame null at " + startTime);
                        continue;
                    }
                    saveCache = true;
                    cache = frame;
                }
                Bitmap curIcon = Bitmap.createScaledBitmap(cache,scaledBitmapWidth, scaledHeight, false);
                if (saveCache){
                    // Only freshly extracted frames are saved, and the save task recycles them
                    // afterwards.
                    saveFrameToCache(cache,key,true);
                }
                if (scaleH){
                    curIcon.getPixels(pixel, 0, pixel_w*4, 0,offsetHeight, pixel_w, pixel_h);
                }else {
                    curIcon.getPixels(pixel, 0, pixel_w*4, offsetWdith, 0, pixel_w, pixel_h);
                }
                curIcon.recycle();
                //getPixels,setPixel每次调用都赋值了一个int[]
                offlineWave.setPixels(pixel, 0, pixel_w * 4, pixel_w * frameIndex, 0, pixel_w, pixel_h);
                // The strip fills in slot by slot as frames arrive.
                postInvalidate();
            }
            // After releasing the retriever, a reset requested during the pass starts it again.
            try { mediaMetadataRetriever.release(); } catch (Exception e) { Logger.e(e); }
            if (isReset){
                isReset = false;
                run();
            }
        }

        private void saveFrameToCache(final Bitmap frame,final String key,final boolean doRecycle) {
            AsyncExecutor.get().submit(new Runnable() {
                @Override
                public void run() {
                    Gallery.get().saveBitmap(frame,key);
                    if (doRecycle)
                        frame.recycle();
                }
            });
        }

    }

    /**
     * A running thread, as reported by Helper.isActive, is told to restart; otherwise a new thread
     * is started.
     */
    private void refreshGallery(){
        if (galleryThread != null && Helper.isActive(galleryThread)){
            galleryThread.reset();
        }else {
            galleryThread = new GalleryThread();
            galleryThread.start();
        }
    }
}
