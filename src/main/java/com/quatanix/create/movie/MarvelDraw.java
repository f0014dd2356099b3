/*
 * Draws a zooming title card and then a signature card into a transparent 1920×1080 bitmap, driven
 * by the playback time passed to draw. From 9300 ms the movie name grows for one second, framed by
 * two bars with the letters of VLOOK spread between them. From 11300 ms it is replaced by the
 * nickname with the same bars, the Helper.getTimeYMD text and the location. Each repaint first
 * clears the middle band of rows 360 to 719 and is then reported to the BmpChangeListener. set
 * must come before draw, because it builds the bitmap, canvas and bold white paint.
 */
package com.quatanix.create.movie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.widget.util.Helper;
import com.widget.video.editor.VideoDraw;

public class MarvelDraw implements MovDraw {
    static final int StartT = 9300;//ms
    static final int DurationT = 1000;//ms
    static final int AnimDur = 1000;
    static final int Width =1920;
    static final int Height=1080;
    int step;
    Canvas canvas;
    VideoDraw.BmpChangeListener bmpChangeListener;
    Bitmap inBitmap;
    String movName;
    String nickName;
    String location;
    Paint paint;
    /**
     * All-zero block of rows, reused by clean to reset the middle band to transparent.
     */
    int[] clearPixels = new int[Width*360];

    @Override
    public void set(String movname, String nickname, String location) {
        movName = movname ;
        nickName = nickname ;
        this.location = location;
        init();
    }

    @Override
    public void setBmpChangeListener(VideoDraw.BmpChangeListener bmpChangeListener) {
        this.bmpChangeListener = bmpChangeListener;
    }

    @Override
    public void draw(long timestamp) {
        switch (step){
            case 0:
                if(timestamp>StartT){
                    step++;
                    // Recursing draws the first zoom frame in the same call that passes StartT.
                    draw(timestamp);
                }
                break ;
            case 1:
                // After DurationT the last zoom frame stays in the bitmap, and stage 2 waits for
                // 11300 ms.
                if(timestamp > StartT+DurationT){
                    step++;
                    break;
                }
                // The text grows each frame, so the previous frame must be wiped first.
                clean();
                // Text size rises by 125 px per second from a start of 2: at 500 ms elapsed, n =
                // 62 and the size is 64.
                int n = 125*(int)(timestamp-StartT)/AnimDur;
                float xpos,ypos;
                paint.setTextSize(2 + n);
                float textWidth = paint.measureText(movName);
                xpos = (Width-textWidth)/2;
                // Baseline centred on the middle row and lifted 40 px so the bars and letters
                // below fit.
                ypos = Height/2+ (Math.abs(paint.ascent())-paint.descent())/2 - 40 ;
                canvas.drawText(movName, xpos, ypos, paint);
                float yl = ypos + paint.descent() +5;
                canvas.drawRect(xpos, yl, xpos+textWidth, yl+5, paint);
                canvas.drawRect(xpos, yl+70, xpos+textWidth, yl+75, paint);

                paint.setTextSize(25) ;
                char[] v2 = new char[]{'V','L','O','O','K'} ;
                float v2Width = paint.measureText(v2,0,1);
                // Gap that spreads five letters across the title width, using the width of V for
                // every letter: with textWidth 600 and a V width of 20, the gap is (600-100)/4 =
                // 125.
                float vlostDis = (textWidth-v2Width*5)/4;
                float vLostY = yl + 38 + (Math.abs(paint.ascent())-paint.descent())/2;
                for(int i=0; i<5; i++){
                    canvas.drawText(v2,i,1, xpos+i*(v2Width+vlostDis), vLostY, paint);
                }
                bmpChangeListener.onPixelChange(inBitmap);
                break;
            case 2:
                if(timestamp>11300){
                    clean();
                    paint.setTextSize(68);
                    xpos = (Width-paint.measureText(nickName) )/2;
                    ypos = Height/2+ (Math.abs(paint.ascent())-paint.descent())/2;
                    canvas.drawText(nickName, xpos, ypos, paint);
                    yl = ypos + paint.descent() +5;
                    float xr = xpos + paint.measureText(nickName);
                    canvas.drawRect(xpos, yl, xr, yl+5, paint);
                    canvas.drawRect(xpos, yl+70, xr, yl+75, paint);

                    paint.setTextSize(25);
                    vLostY = yl + 38 + ((Math.abs(paint.ascent())-paint.descent())/2);
                    String timeStr = Helper.getTimeYMD(System.currentTimeMillis()) ;
                    // The time text sits on the left between the bars, and the location is
                    // right-aligned 10 px inside the right end.
                    canvas.drawText(timeStr, xpos+10 , vLostY, paint);
                    if(location!=null){
                        float theWidth = paint.measureText(location) ;
                        canvas.drawText(location, xr-theWidth-10 , vLostY, paint);
                    }
                    bmpChangeListener.onPixelChange(inBitmap);
                    step++;
                }
                break;

            case 3:
                // A timestamp before StartT clears the card and rewinds to stage 0 so it can play
                // again.
                if(timestamp<StartT){
                    clean();
                    bmpChangeListener.onPixelChange(inBitmap);
                    step = 0;
                }
                break;
        }

    }

    private void init(){
        inBitmap = Bitmap.createBitmap(Width,Height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(inBitmap);
        paint = new Paint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(true);
        paint.setColor(0xFFFFFFFF);
    }

    private void clean(){
        inBitmap.setPixels(clearPixels, 0, Width, 0, 360, Width, 360);
    }
}
