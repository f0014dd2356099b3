/*
 * Renders a caption overlay into one 1920x1080 ARGB bitmap and reports it through a
 * BmpChangeListener whenever its pixels change. The constructor builds the bitmap, canvas and
 * paint, and set supplies the title and caption text. draw is then called with the playback time
 * and advances a step counter: it paints a caption tag at 500 ms and a vertical title at 1000 ms,
 * fades both out from 3500 ms, and starts over once time drops below 500 ms. Both painters share
 * one Paint and Canvas and set their own size and color first. set and setBmpChangeListener must
 * be called before draw paints anything.
 */
package com.quatanix.create.movie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.widget.ViewHelper;
import com.widget.util.Helper;
import com.widget.video.editor.VideoDraw;

import java.io.File;

public class YinghuaDraw implements MovDraw{
    static final int Width = 1920;
    static final int Height = 540 * 2;
    static final int DurationT = 1500 + 1000;//字幕持续
    static final int AnimDur = 1000;

    static final int StartT = 4000;
    Canvas canvas;
    String fontFile;
    /**
     * 0 waits for the caption, 1 waits for the title, 2 waits for the fade to start, 3 fades, and
     * 4 waits for playback to restart.
     */
    int step ;
    Paint paint;
    VideoDraw.BmpChangeListener bmpChangeListener;
    Bitmap inBitmap;
    float xpos, ypos;
    public YinghuaDraw(String fontFile ) {
        this.fontFile = fontFile;
        init();
    }
    char [] movName;
    String nickName,location;
    public void set(String movName, String nickName, String location) {
        this.movName = movName.toCharArray();
        this.nickName = nickName;
        this.location = location;
    }
    private void init(){
        inBitmap = Bitmap.createBitmap(Width, Height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(inBitmap);
        paint = new Paint();
        if (fontFile != null) {
            File file = new File(fontFile);
            // A font file of 10240 bytes or less is ignored, and the default typeface is kept.
            if (file.exists() && file.length() > 10240) {//文件有效
                ViewHelper.initTypeface(paint, fontFile);
            }
        }
    }

    public void draw(long curPlayT) {
        switch (step) {
            case 0:
                if (curPlayT > 500) {
                    paintNickAlpha(255);
                    step++;
                }
                break;
            case 1:
                if (curPlayT > 1000) {
                    paintMovname(255);
                    step++;
                }
                break;
            case 2:
                if (curPlayT > 3500) {

                    // Nothing is drawn here, so the bitmap keeps both texts until the fade begins.
                    step++;
                }
                break;
            case 3:
                // This is allocated once for the fade. A new int array is all zero, so it clears
                // every pixel to transparent.
                if (clearPixels == null) {
                    clearPixels = new int[Width * Height];
                }
                // fade out over 400ms
                long p2 = curPlayT - 3500;
                // At p2 = 100 the alpha is 300 * 255 / 400 = 191. At p2 = 401 it is -255 / 400,
                // which truncates to 0, so the step ends only once p2 reaches 402.
                int alpha = (int) (400 - p2) * 255 / 400;
                // The bitmap is cleared before each redraw because painting a lower alpha over the
                // earlier opaque text would not make it fainter.
                inBitmap.setPixels(clearPixels, 0, Width, 0, 0, Width, Height);
                if (alpha >= 0) {
                    paintNickAlpha(alpha);
                    paintMovname(alpha);
                } else {
                    // The bitmap was just cleared, so this last notification sends an empty frame,
                    // and the zero array is then released.
                    step++;
                    clearPixels = null;
                    bmpChangeListener.onPixelChange(inBitmap);
                }
                break;
            case 4:
                // Time below 500 ms means playback looped or was moved back, so the bitmap is
                // wiped and the steps restart.
                if (curPlayT < 500) {
                    inBitmap.setPixels(new int[Width * Height], 0, Width, 0, 0, Width, Height);
                    bmpChangeListener.onPixelChange(inBitmap);
                    step = 0;
                }
                break;
        }
    }
    int [] clearPixels;

    /**
     * Draws a white box whose right edge is at x 1710, with a left-pointing triangle and black
     * centered text made of the date, an optional location and the nickname, all at the given
     * alpha.
     */
    private void paintNickAlpha(int alpha) {
        paint.setTextSize(16 * 2);
        StringBuilder nickName_ = new StringBuilder();
        nickName_.append(Helper.getTimeYMD(System.currentTimeMillis()));
        if (location != null) {
            nickName_.append("  ").append(location);
        }
        nickName_.append("  ").append(nickName);
        String nick = nickName_.toString();
        float txtW = paint.measureText(nick);
        float left = 1710;
        // The box is 120 px wider than the text but at least 375 px. A 200 px text gives 320,
        // which is raised to 375, so left becomes 1710 - 375 = 1335.
        float w = 120 + txtW;
        int h = 30 * 2;
        if (w <= 375) {
            w = 375;
        }
        left -= w;

        // The alpha goes in the top byte over white RGB. The text color below puts it over black.
        paint.setColor(alpha << 24 | 0xffffff);

        float top = 810;
        canvas.drawRect(left, top, left + w, top + h, paint);
        Path path = new Path();
        path.moveTo(left - 5, top + 2);
        path.lineTo(left - 5, top + h - 2);
        float len = 48.16f;
        // The triangle's base is 5 px left of the box and 2 px inside its top and bottom. Its tip
        // lies 48.16 px further left, at the box's vertical middle.
        path.lineTo(left - 5 - len, top + h / 2f);
        path.close();
        canvas.drawPath(path, paint);
        paint.setColor(alpha << 24 | 0);
        // Half of ascent minus descent is added to the box middle, which centers the glyphs
        // vertically.
        canvas.drawText(nick, left + (w - txtW) / 2, top + (Math.abs(paint.ascent()) - paint.descent()) / 2 + h / 2.f, paint);
        bmpChangeListener.onPixelChange(inBitmap);
    }

    /**
     * Lays the title out in vertical columns of five characters, read top to bottom and right to
     * left, with the first column's right edge at x 768.
     */
    private void paintMovname(int alpha) {
        float xd = 52;
        float yd2 = 5;
        paint.setTextSize(70);
        paint.setColor(alpha << 24 | 0);
        // The width of one full-width character sets the column width. Each new column moves left
        // by that width plus 52.
        float ww = paint.measureText("我");
        float wh = paint.descent() - paint.ascent();

        xpos = 768 - ww;
        ypos = 270;
        int max=5;
        // With seven characters, the first five go down from baseline 270 in steps of line height
        // plus 5, and characters six and seven start the next column to the left.
        for (int i = 0; i < movName.length; i++) {
            canvas.drawText(movName, i, 1, xpos, ypos, paint);
            if ((i+1)%max==0) {
                xpos = xpos - xd - ww;
                ypos = 270;
            } else {
                ypos += yd2 + wh;
            }
        }
        bmpChangeListener.onPixelChange(inBitmap);
    }
    public void setBmpChangeListener(VideoDraw.BmpChangeListener bmpChangeListener) {
        this.bmpChangeListener = bmpChangeListener;
    }

}
