/*
 * Draws a typewriter-style title sequence into a transparent 1920×1080 bitmap as a video plays,
 * reporting each repaint through the BmpChangeListener. draw is called with the playback time in
 * ms and moves through steps 0 to 5. First the movie name is typed out as pinyin, then the name is
 * shown in book-title marks, then the nickname is typed out, followed by a line with the
 * Helper.getTimeYMD text and the location. set must be called before draw, because it creates the
 * bitmap, canvas and paint.
 */
package com.quatanix.create.movie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.widget.HanziToPinyin;
import com.widget.ViewHelper;
import com.widget.util.Helper;
import com.widget.video.editor.VideoDraw;

import java.io.File;

public class DaziDraw implements MovDraw{

    static final int StartT = 3000;//ms
    static final int DurationT = 1500;//ms
    static final int StartTNickName = 6500;//ms
    static final int AnimDur = 2000;
    static final int Width =1920;
    static final int Height=1080;

    /**
     * Current stage of the sequence; each draw call handles only this stage, but stages 0 and 3
     * recurse into the next one within the same call.
     */
    int step;
    Canvas canvas;
    VideoDraw.BmpChangeListener bmpChangeListener;
    Bitmap inBitmap;
    String movName;
    char[] movNameEn, nickName;
    String location;
    Paint paint;
    float xpos,ypos;
    String[] fontFileArr;

    public DaziDraw(String[] fontFileArr) {
        this.fontFileArr = fontFileArr;
    }

    @Override
    public void set(String movname, String nickname, String location) {
        movName = movname ;
        nickName = nickname.toCharArray() ;
        this.location = location;
        init();
    }

    @Override
    public void setBmpChangeListener(VideoDraw.BmpChangeListener bmpChangeListener) {
        this.bmpChangeListener = bmpChangeListener ;
    }

    @Override
    public void draw(long timestamp) {
        switch (step){
            case 0:
                if(timestamp>StartT){
                    if(fontFileArr!=null && fontFileArr.length>0){
                        File f = new File(fontFileArr[0]);
                        // The font file is applied only when it exists and is over 10 KiB;
                        // otherwise the current typeface stays.
                        if(f.exists() && f.length()>10L*1024L){
                            ViewHelper.initTypeface(paint,fontFileArr[0]);
                        }
                    }
                    paint.setTextSize(96);
                    paint.setColor(0xFFFFFFFF);
                    movNameEn = HanziToPinyin.getPinYin(movName).toCharArray();
                    xpos = (Width-paint.measureText(movNameEn,0,movNameEn.length) )/2;
                    // Baseline that centres the text on the bitmap's middle row: with ascent -90
                    // and descent 20, ypos = 540 + (90-20)/2 = 575.
                    ypos =  Height/2 + (Math.abs(paint.ascent())-paint.descent())/2;
                    step++;
                    // Recursing lets the frame that crosses StartT already draw the first stage-1
                    // output.
                    draw(timestamp);
                }
                break ;
            case 1:
                // Once the animation time has passed, the full name is drawn once and the next
                // call moves to stage 2.
                if(timestamp>StartT+AnimDur){
                    step++;
                    canvas.drawText(movNameEn, 0 ,movNameEn.length, xpos, ypos, paint);
                }else{
                    // Number of characters typed so far: with 10 characters, timestamp 4000 gives
                    // 1000*10/2000 = 5.
                    int n = (int)(timestamp - StartT)*movNameEn.length/AnimDur;
                    if(n>0 && n<= movNameEn.length){
                        canvas.drawText(movNameEn, 0 ,n, xpos, ypos, paint);
                    }
                }
                bmpChangeListener.onPixelChange(inBitmap);
                break;
            case 2: {
                if(fontFileArr!=null && fontFileArr.length>1){
                    File f = new File(fontFileArr[1]);
                    if(f.exists() && f.length()>10L*1024L){
                        ViewHelper.initTypeface(paint,fontFileArr[1]);
                    }
                }
                String announcer = "《"+movName+"》";
                // Measured with the second font's metrics, at the size 96 set in stage 0.
                xpos = (Width-paint.measureText(announcer) )/2;
                ypos = Height/2+ (Math.abs(paint.ascent())-paint.descent())/2;

                // Zero pixels are transparent, and Width*360*3 covers all 1080 rows, wiping the
                // typed pinyin.
                int[] x = new int[Width*360*3];
                inBitmap.setPixels(x, 0, Width, 0, 0, Width, 360*3);
                canvas.drawText(announcer, xpos, ypos, paint);
                bmpChangeListener.onPixelChange(inBitmap);
                step++;
                break;
            }
            case 3:
                if(timestamp>(StartTNickName)){
                    int[] x = new int[Width*360];
                    // Clears rows 360 to 719, the band that holds the title, before the nickname
                    // is typed there.
                    inBitmap.setPixels(x, 0, Width, 0, 360, Width, 360);
                    xpos = (Width-paint.measureText(nickName,0,nickName.length) )/2;
                    ypos = Height/2+ (Math.abs(paint.ascent())-paint.descent())/2;
                    step++;
                    draw(timestamp);
                }
                break;
            case 4:
                if(timestamp>(StartTNickName+AnimDur)){
                    canvas.drawText(nickName,0, nickName.length, xpos, ypos, paint);
                    step++;
                    paint.setTextSize(80);
                    String s2 = Helper.getTimeYMD(System.currentTimeMillis());
                    if(location!=null) s2+="  "+location;
                    float textWidth2 = paint.measureText(s2);
                    // The smaller line sits one text height plus 40 px below the nickname
                    // baseline.
                    canvas.drawText(s2, (Width-textWidth2)/2 , ypos+(Math.abs(paint.ascent())-paint.descent())+40, paint);
                }else{
                    int n = (int)(timestamp - (StartTNickName))*nickName.length/AnimDur;
                    if(n>0 && n<= nickName.length){
                        canvas.drawText(nickName,0, n, xpos, ypos, paint);
                    }

                }
                bmpChangeListener.onPixelChange(inBitmap);
                break;
            case 5:
                // Stage 5 waits for a timestamp before StartT, such as a replay from the start,
                // then clears the band and rewinds the sequence.
                if(timestamp < StartT){
                    int[] x = new int[Width*360];
                    inBitmap.setPixels(x, 0, Width, 0, 360, Width, 360);
                    bmpChangeListener.onPixelChange(inBitmap);
                    step = 0;
                }
        }

    }

    private void init(){
        inBitmap = Bitmap.createBitmap(Width,Height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(inBitmap);
        paint = new Paint();
    }
}
