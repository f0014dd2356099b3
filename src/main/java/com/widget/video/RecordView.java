/*
 * Draws a horizontal timeline around a cursor time: a vertical cursor line at a quarter of the
 * width, a ruler with one tick per second and a labelled long tick every fifth second, a bar
 * marking where subtitles are present, and blocks for recorded voice ranges. Dragging sideways
 * moves the cursor time and seeks the attached player. Layout rectangles are built by reset() on
 * the first draw or after the duration grows, and every draw recomputes the leftmost tick from
 * timeCursor. pixsPerMs converts milliseconds to pixels and comes from the static TIME_SPAN that
 * setDuration sets.
 */
package com.widget.video;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.widget.R;
import com.widget.ViewHelper;
import com.widget.video.editor.EditorScheme;
import com.widget.video.player.XPlayer;

import java.util.List;

public class RecordView extends View {
    Rect mRectCursorLine;
    Rect rectBottomLine;
    Rect rectTopLine;
    Rect rectGermFirst;
    Rect rectGermTime;
    Rect rectCursorTime;
    Rect rectIndiTaici;
    Rect rectTmp = new Rect();

    Paint colorPaint = new Paint();
    XPlayer mediaXPlayer;
    /**
     * Pixels per millisecond. It stays 0 until reset() runs with a real width.
     */
    float pixsPerMs = 0;
    int lineWidth = ViewHelper.dip2px(0.5f);
    int germH = ViewHelper.dip2px(3);
    int durationMs;
    /**
     * Position of the leftmost tick within the five-tick cycle. 0 means a long, labelled tick.
     */
    int germFirstType;
    /**
     * Time in ms of the leftmost visible tick.
     */
    int germFirstTime;
    int colorTimeinfo;
    int timeCursor;
    float baselineYTime;
    /**
     * When true, the next onDraw rebuilds the whole layout through reset().
     */
    boolean initFirst = true;
    int colorOutofClip;
    int colorTimeCursor;
    /**
     * X of the last point where a drag step was applied, not only of the initial touch.
     */
    float xdown;
    String[] taici = new String[0];
    /**
     * Begin/end pairs in ms, so subtitle k spans indices 2k and 2k+1.
     */
    int[] taiciTime = new int[0];
    /**
     * Start index for findTaici. It only moves forward during one draw pass and is set back to 0
     * at the end of that pass.
     */
    private int indexTaiciSearch;
    List<EditorScheme.VoiceRecorded> lsRecording;
    EditorScheme.VoiceRecorded voiceRecording;
    private static final int DEFAULT_TIME_SPAN = 30000;
    static int TIME_SPAN = DEFAULT_TIME_SPAN;

    {
        // Runs right after the View super constructor, so getContext() is already usable here.
        Resources res = getContext().getResources();

        colorOutofClip = res.getColor(R.color.translucent);
        colorTimeCursor = res.getColor(R.color.txt_base);

    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static int COLOR_INDI_NO_TAICI = ViewHelper.getColor(R.color.gray_black);
    static int COLOR_INDI_TAICI = ViewHelper.getColor(R.color.gray);
    static int COLOR_INDI_RECORDED = ViewHelper.getColor(R.color.colorAccent_);


    public void setDuration(int duration) {
        durationMs = duration;
        float spanMs = duration * 1.4f;
        // The span is 1.4 times the duration, at most DEFAULT_TIME_SPAN. 10000 ms gives 14000. TIME_SPAN is
        // static, so the value carries over to every instance.
        TIME_SPAN = (int) Math.min(spanMs, DEFAULT_TIME_SPAN);
    }

    public void setCursorTime(int timeMs) {
        // A time past the duration widens TIME_SPAN, so pixsPerMs must be recomputed. For example,
        // duration 10000 and timeMs 12000 give a span of 16800 and force a full relayout on the
        // next draw.
        if (timeMs > durationMs) {
            setDuration(timeMs);
            initFirst = true;
        }
        timeCursor = timeMs;
        invalidate();
    }

    public int getTimeCursor() {
        return timeCursor;
    }

    public void setZimu(String[] t, int[] time) {
        taici = t;
        taiciTime = time;
    }

    public void setRecording(List<EditorScheme.VoiceRecorded> ls) {
        this.lsRecording = ls;
    }

    public void setRecording(EditorScheme.VoiceRecorded rec) {
        voiceRecording = rec;
    }

    public void setMediaXPlayer(XPlayer mPlayer) {
        mediaXPlayer = mPlayer;
    }

    public void reset() {
        int w = getWidth();
        int h = getHeight();
        // For example, w=1080 and TIME_SPAN 14000 give about 0.077 px/ms, so one second is about
        // 77 px.
        pixsPerMs = w * 1.0f / TIME_SPAN;
        colorTimeinfo = getResources().getColor(R.color.txt_des);
        colorPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.txt_des_size));
        int txtWidth = (int) colorPaint.measureText("00:00");
        Paint.FontMetrics fm = colorPaint.getFontMetrics();
        int txtHeight = (int) (Math.ceil(fm.descent - fm.top));
        // The cursor line is centred on x=w/4. Its bottom leaves txtWidth plus germH pixels for
        // the ticks and the time labels below it.
        mRectCursorLine = new Rect(w / 4 - lineWidth / 2, 0, w / 4 - lineWidth / 2 + lineWidth, h - txtWidth - germH);
        rectBottomLine = new Rect(0, mRectCursorLine.bottom, w, mRectCursorLine.bottom + lineWidth);
        rectTopLine = new Rect(0, 0, w, lineWidth);
        rectGermFirst = new Rect(0, rectBottomLine.bottom, lineWidth, rectBottomLine.bottom + germH);
        // 当前值会更新，决定左侧第一个刻度的位置
        resetFirstGermLeft();
        int txtHalf = txtWidth / 2;
        rectGermTime = new Rect(0, rectGermFirst.bottom + germH * 2, txtWidth, rectGermFirst.bottom + germH * 2 + txtHeight);
        rectCursorTime = new Rect(mRectCursorLine.centerX() - txtHalf, rectGermFirst.bottom + germH * 2,
                mRectCursorLine.centerX() - txtHalf + txtWidth, rectGermFirst.bottom + germH * 2 + txtHeight);
        // Baseline that centres the digits vertically inside the label box. Both the cursor time
        // and the tick labels use it.
        baselineYTime = rectGermTime.top + rectGermTime.height() / 2 + (Math.abs(colorPaint.ascent()) - colorPaint.descent()) / 2;

        // 字幕指示条
        int indiH = ViewHelper.dip2px(20);
        // Only the vertical extent is fixed here. drawBlockIndi sets left and right for each
        // block.
        rectIndiTaici = new Rect(0, h / 3, 0, h / 3 + indiH);

        initFirst = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // reset() needs the measured width and height, so it is deferred until the first draw.
        if (initFirst) {
            reset();
        } else {
            resetFirstGermLeft();
        }
        // 字幕指示
        drawTaiciIndi(canvas);
        drawRecording(canvas);

        // 中心竖线
        colorPaint.setColor(colorTimeinfo);
        canvas.drawRect(mRectCursorLine, colorPaint);
        // 上下线
        canvas.drawRect(rectBottomLine, colorPaint);
        canvas.drawRect(rectTopLine, colorPaint);
        // 画时间
        int min = timeCursor / 60000;
        int sec = (timeCursor % 60000) / 1000;
        int msec = (timeCursor % 1000) / 100;
        String time = String.format("%02d:%02d.%d", min, sec, msec);
        colorPaint.setColor(colorTimeCursor);
        canvas.drawText(time, rectCursorTime.left, baselineYTime, colorPaint);
        // 画刻度尺
        colorPaint.setColor(colorTimeinfo);
        rectTmp.set(rectGermFirst);
        int maxRight = getWidth();
        // Truncated to whole pixels, so each one-second step is rounded down.
        int secPixs = (int) (pixsPerMs * 1000);
        int ftype = germFirstType;
        int tLeft = germFirstTime;
        // 刻度时间只在当前时间文字右侧一定距离之后才画
        int timeMinXPos = rectCursorTime.right + rectCursorTime.width() / 3;
        // Steps one second per tick from the leftmost tick until a tick would cross the right
        // edge. Being a do-while, it draws at least one tick.
        do {
            if (ftype == 0) {
                // 长刻度
                rectTmp.bottom += germH;
                canvas.drawRect(rectTmp, colorPaint);
                rectTmp.bottom -= germH;
                // 时间
                if (tLeft > timeCursor) {
                    rectGermTime.offsetTo(rectTmp.centerX() - rectGermTime.width() / 2, rectGermTime.top);
                    time = String.format("%1$02d:%2$02d", tLeft / 60000, (tLeft % 60000) / 1000);
                    if (timeMinXPos < rectGermTime.left) {
                        canvas.drawText(time, rectGermTime.left, baselineYTime, colorPaint);
                    }
                }
            } else {
                canvas.drawRect(rectTmp, colorPaint);
            }
            tLeft += 1000;
            if (++ftype == 5) ftype = 0;
            rectTmp.offset(secPixs, 0);
        } while (rectTmp.right <= maxRight);
    }

    /**
     * 根据当前时间计算左侧第一个刻度的位置和类型
     */
    private void resetFirstGermLeft() {
        float pixLeft;
        // Pixels per second.
        float msPixel = (pixsPerMs * 1000);
        // 用于计算第一个刻度的类型
        int keduType = timeCursor / 1000 % 5 + 100;
        // 秒的个数
        int tLeft = timeCursor / 1000;

        // 居中线左侧超出的像素
        float pixLeftOut = (timeCursor % 1000) * pixsPerMs;
        pixLeft = mRectCursorLine.centerX() - pixLeftOut;
        // Walks left one second at a time from the tick just before the cursor until x <= 0. The
        // steps after the loop then move back one tick, giving the leftmost tick with x > 0. For
        // example, centerX 270, 77 px/s and cursor 75340 give 243.8, 166.8, 89.8, 12.8, -64.2.
        // That is four steps, so type 97%5=2, time 72000 and left 12.
        while (pixLeft > 0) {
            pixLeft -= msPixel;
            keduType--;
            tLeft--;
        }


        keduType++;
        tLeft++;

        germFirstType = keduType % 5;
        germFirstTime = tLeft * 1000;

        rectGermFirst.left = (int) (pixLeft + msPixel);
        rectGermFirst.right = rectGermFirst.left + lineWidth;
    }

    private void drawTaiciIndi(Canvas canvas) {
        // The visible time range is from the left edge to the right edge, clamped to
        // 0..durationMs.
        int startMs = (int) (timeCursor - mRectCursorLine.centerX() / pixsPerMs);
        if (startMs < 0) startMs = 0;
        int endMs = timeCursor + (int) ((getWidth() - mRectCursorLine.centerX()) / pixsPerMs);
        if (endMs > durationMs) endMs = durationMs;
        while (startMs <= endMs) {
            int ind = findTaici(startMs);
            if (ind == -1) {
                // 后面全部无字幕
                drawBlockIndi(canvas, COLOR_INDI_NO_TAICI, startMs, endMs);
                break;
            }

            // startMs falls in a gap before subtitle ind. Otherwise it is inside subtitle ind, and
            // the next pass resumes 1 ms after that subtitle ends.
            if (taiciTime[ind] > startMs) {
                drawBlockIndi(canvas, COLOR_INDI_NO_TAICI, startMs, taiciTime[ind]);
                startMs = taiciTime[ind];
            } else {
                drawBlockIndi(canvas, COLOR_INDI_TAICI, startMs, taiciTime[ind + 1]);
                startMs = taiciTime[ind + 1] + 1;
            }
        }

        // The next draw searches again from the first subtitle.
        indexTaiciSearch = 0;
    }

    private void drawRecording(Canvas canvas) {
        // Nothing is drawn, not even the in-progress recording, while lsRecording is null.
        if (lsRecording == null) return;

        for (EditorScheme.VoiceRecorded ls : lsRecording) {
            drawBlockIndi(canvas, COLOR_INDI_RECORDED, ls.begin, ls.end);
        }

        if (voiceRecording != null) {
            // The recording in progress is drawn from its start up to the current cursor time.
            drawBlockIndi(canvas, COLOR_INDI_RECORDED, voiceRecording.begin, timeCursor);
        }
    }

    /**
     * 画一段时间区间的指示块
     */
    private void drawBlockIndi(Canvas canvas, int color, int mBeginMs, int mEndMs) {
        // Maps ms to x relative to the cursor line. For example, centerX 270, 0.077 px/ms, begin
        // 76000 and cursor 75340 give left ≈ 320. right is computed from the unclamped left, so
        // clamping only trims a block that starts off-screen.
        int left = (int) (mRectCursorLine.centerX() + (mBeginMs - timeCursor) * pixsPerMs);
        int right = (int) (left + (mEndMs - mBeginMs) * pixsPerMs);
        if (left < 0) left = 0;

        rectIndiTaici.left = left;
        rectIndiTaici.right = right;
        colorPaint.setColor(color);
        canvas.drawRect(rectIndiTaici, colorPaint);
    }

    /**
     * 返回字幕时间下标，后面没有字幕时返回-1
     */
    private int findTaici(int ms) {
        int i = indexTaiciSearch;
        // Skips pairs that ended at or before ms and advances indexTaiciSearch past them. This
        // relies on callers asking for increasing times within one pass. For example,
        // {1000,2000,3000,4000} and ms 2500 move the index to 2 and return 2.
        for (int len = taiciTime.length; i < len; i += 2) {
            if (taiciTime[i] > ms) return i;
            if (ms >= taiciTime[i] && ms < taiciTime[i + 1]) {
                return i;
            }
            indexTaiciSearch += 2;
        }

        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Without a player the gesture is declined, so no later move events reach this
                // view.
                if (mediaXPlayer == null) return false;
                xdown = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A step is applied only after more than 30 px from the last applied point.
                // Dragging right moves time backwards: +77 px at 0.077 px/ms is -1000 ms.
                if (Math.abs(event.getX() - xdown) > 30) {
                    float xmove = event.getX();
                    int timemove = (int) (timeCursor - (xmove - xdown) / pixsPerMs);
                    if (timemove < 0) timemove = 0;
                    else if (timemove > durationMs) timemove = durationMs;

                    setCursorTime(timemove);
                    mediaXPlayer.seekTo(timemove);
                    xdown = xmove;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Returning true keeps the following move events coming to this view.
        return true;
    }
}
