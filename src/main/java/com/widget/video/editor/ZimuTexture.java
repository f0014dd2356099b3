/*
 * Renders timed subtitles into a bitmap strip along the bottom sixth of the frame and uploads it
 * to a GL texture. set loads a Zimu and resets playback, after which draw is called with rising
 * timestamps. draw waits for a line's begin time, shows the line until its end time, then moves to
 * the next line until all have been shown. The bitmap, paint and texture are created on the first
 * valid set and reused after that.
 */
package com.widget.video.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;

import com.widget.video.opengl.BmpTexture;
import com.widget.video.opengl.GLHelpers;

import java.util.Arrays;

public class ZimuTexture extends BmpTexture {
    Bitmap bitmap;
    Canvas canvas;
    Paint paint;
    int[] clearColor;
    int textureid = GLHelpers.NO_TEXTURE;
    boolean inuse = false;
    boolean isEnd = true;
    /**
     * Copied so that moving the strip's top edge does not alter the shared GLHelpers.CUBE.
     */
    float[] cube = Arrays.copyOf(GLHelpers.CUBE, GLHelpers.CUBE.length);
    int width, height;
    int hZimu;

    int timeBegin, timeEnd;
    String[] txts;
    int[] timestamps;
    int index;

    public ZimuTexture(int width, int height) {
        this.width = width;
        this.height = height;
        // Integer division: a height of 720 gives 120 px, and the edge below becomes -(1 -
        // 120/360) ≈ -0.667.
        hZimu = this.height / 6;
        // 字幕区域贴在画面底部，高度为画面的1/6
        cube[5] = cube[7] = -(1 - hZimu / (this.height / 2.0f));
    }


    /**
     * A null or invalid subtitle leaves the previous state untouched, including isEnd.
     */
    public void set(EditorScheme.Zimu zimu) {
        if(zimu == null || !zimu.isValid())
            return;
        this.txts = zimu.txts;
        this.timestamps = zimu.zimuTimestamps;
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, hZimu, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            paint = new Paint();
            paint.setColor(Color.WHITE);
            // Text size is 85 for widths over 1280 and 50 otherwise.
            paint.setTextSize(width > 1280 ? 85 : 50);
            // All-zero ARGB pixels, written over the strip to make it transparent before each line
            // is drawn.
            clearColor = new int[width * hZimu];

            textureid = GLHelpers.generateTexture();
        }
        index = 0;
        inuse = false;
        timeBegin = timestamps[0];
        timeEnd = timestamps[1];
        isEnd = false;
    }

    public void useProgram() {
        useProgram(cube, GLHelpers.TEXTURE_NO_ROTATION);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureid);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Comparisons are strict: with a line spanning [1000,2000], timestamp 1000 shows nothing, 1500
     * draws it and returns true, and 2500 advances to the next line but returns false for that
     * frame.
     */
    public boolean draw(int timestamp) {
        if (isEnd)
            return false;
        if (inuse) {
            if (timestamp > timeEnd) {
                if (index < txts.length - 1) {
                    ++index;
                    timeBegin = timestamps[index * 2];
                    timeEnd = timestamps[index * 2 + 1];
                    inuse = false;
                } else {
                    isEnd = true;
                }
            } else {
                return true;
            }

        } else {
            if (timestamp > timeBegin) {
                inuse = true;
                drawCanvas(txts[index]);
                return true;
            }
        }
        return false;
    }

    private void drawCanvas(String txt) {
        // Clearing first keeps the previous line's text from showing through.
        bitmap.setPixels(clearColor, 0, width, 0, 0, width, hZimu);
        if (txt != null) {
            float wZimu = paint.measureText(txt);
            // Centres the text horizontally; the baseline sits at hZimu/2 plus the ascent minus
            // the descent.
            canvas.drawText(txt, (width - wZimu) / 2, hZimu / 2 +
                    (Math.abs(paint.ascent()) - paint.descent()), paint);
            GLHelpers.paintTexture(bitmap, textureid, false);
        }
    }

    @Override
    public void release() {
        if (textureid != GLHelpers.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{textureid}, 0);
        }
        super.release();
    }
}
