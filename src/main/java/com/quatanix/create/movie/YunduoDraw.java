/*
 * Draws a large centered title into a 1920x1080 bitmap, revealing it left to right over one second
 * from 4000 ms of playback. At 6500 ms the title is replaced by a centered nickname with a smaller
 * date and location line beneath. It is cleared when playback returns before 4000 ms. set must run
 * before draw, because it calls init, which creates the bitmap and measures the title to fix its
 * position. The listener must also be set before 4000 ms.
 */
package com.quatanix.create.movie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.widget.ViewHelper;
import com.widget.util.Helper;
import com.widget.video.editor.VideoDraw;

import java.io.File;

public class YunduoDraw implements MovDraw{
    String fontFile;
    static final int Width = 1920;
    static final int Height = 540 * 2;
    static final int DurationT = 1500 + 1000;//字幕持续
    static final int AnimDur = 1000;
    char[] movName ;
    String nickName,location;

    static final int StartT = 4000;
    Paint paint;
    VideoDraw.BmpChangeListener bmpChangeListener;
    Bitmap inBitmap;
    public YunduoDraw( String fontFile) {

        this.fontFile = fontFile;
    }

    int step ;
    float xpos,ypos;
    Canvas canvas;
    public void set(String movName, String nickName, String location) {
        this.movName = movName.toCharArray();
        this.nickName = nickName;
        this.location = location;
        // Each call creates a fresh bitmap and paint, so the centered position is measured for the
        // new title.
        init();

    }
    private void init(){
        inBitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(inBitmap);
        paint = new Paint();
        if (fontFile != null) {
            File file = new File(fontFile);
            if (file.exists() && file.length() > 10240) {//文件有效
                ViewHelper.initTypeface(paint, fontFile);
            }
        }
        paint.setTextSize(150);
        paint.setColor(0xffffffff);
        // xpos centers the whole title at size 150, and ypos puts the baseline where the glyphs
        // sit vertically centered on row 540.
        xpos = (Width - paint.measureText(movName, 0, movName.length)) / 2;
        ypos = Height / 2 + (Math.abs(paint.ascent()) - paint.descent()) / 2;

    }
    public  void draw(long curT) {
        switch (step) {
            case 0:
                if (curT > 4000) {
                    canvas.drawText(movName, 0, 1, xpos, ypos, paint);
                    bmpChangeListener.onPixelChange(inBitmap);
                    step++;
                }
                break;
            case 1:
                if (curT > 4000 + 1000) {//1s全部绘制好
                    step++;
                    canvas.drawText(movName, 0, movName.length, xpos, ypos, paint);
                    bmpChangeListener.onPixelChange(inBitmap);
                    break;
                }
                // The number of characters shown grows with elapsed time. A 6-character title at
                // curT 4500 gives 500 * 6 / 1000 = 3.
                int count = (int) (curT - 4000) * movName.length / 1000;
                // The longer prefix is drawn at the same x over the earlier one, so characters
                // already shown stay in place.
                canvas.drawText(movName, 0, count, xpos, ypos, paint);
                bmpChangeListener.onPixelChange(inBitmap);
                break;
            case 2:
                if (curT > 6500) {
                    // Only the middle third is cleared, rows 360 to 719, which is the band holding
                    // the title. The nickname is then drawn on the same baseline.
                    inBitmap.setPixels(new int[Width * Height / 3], 0, Width, 0, Height / 3, Width, Height / 3);
                    //绘制nick
                    paint.setTextSize(100);
                    float w = paint.measureText(nickName);
                    canvas.drawText(nickName, (Width - w) / 2, ypos, paint);
                    paint.setTextSize(60);
                    StringBuilder timeLine = new StringBuilder();
                    timeLine.append(Helper.getTimeYMD(System.currentTimeMillis()));
                    if (location != null) {
                        timeLine.append("  ").append(location);
                    }
                    String timeStr = timeLine.toString();
                    w = paint.measureText(timeStr);
                    // The second line's baseline sits one glyph height at size 60, plus 60 px,
                    // below the nickname's baseline.
                    canvas.drawText(timeStr, (Width - w) / 2, ypos + (Math.abs(paint.ascent()) - paint.descent()) + 60, paint);
                    bmpChangeListener.onPixelChange(inBitmap);
                    step++;
                }
                break;
            case 3:
                // Playback went back before the title start. The text size is restored to 150
                // because step 2 left it at 60, while xpos and ypos were measured at 150.
                if (curT < 4000) {
                    inBitmap.setPixels(new int[Width * Height / 3], 0, Width, 0, Height / 3, Width, Height / 3);
                    bmpChangeListener.onPixelChange(inBitmap);
                    step = 0;
                    resetPaint();
                }
                break;
        }

    }
    private void resetPaint() {
        paint.setTextSize(150);
    }

    public void setBmpChangeListener(VideoDraw.BmpChangeListener bmpChangeListener) {
        this.bmpChangeListener = bmpChangeListener;
    }
}
