/*
 * Describes a movie-head template: a style code, a base video URL and optional ';'-separated font
 * URLs, plus the movie name, director and location entered by the user. Resource URLs map to files
 * in the app's private movie-head directory, each named by a hash of its URL; initLocalRes
 * computes these paths once and caches them. getDraw lazily builds the MovDraw for drawStyle and
 * hands it the texts, which setEditorInfo also forwards later. The font paths exist only after
 * isValid or isValidFileRes has run, so one of them must come before getDraw for the styles that
 * take fonts.
 */
package com.quatanix.create.movie;

import android.content.Context;

import com.quatanix.Config;
import com.widget.LibApp;
import com.widget.util.Helper;
import com.widget.video.editor.IMovAffix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MovieHead implements IMovAffix {
    public static final int TYPE_YUNDUO = 0;
    public static final int TYPE_MARVEL = 1;
    public static final int TYPE_HACK_EMPIRE = 2;
    public static final int TYPE_YINGHUA = 3;
    public static final int TYPE_DAZI = 4;

    public String name;
    public String director;
    public String movName;
    public String baseVideo;
    public String fontFile;
    public String location;

    public int drawStyle;

    @Override
    public int getDrawStyle() {
        return drawStyle;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Transient, so serializers that honor the modifier skip it; getDraw rebuilds it on demand.
     */
    private transient MovDraw draw;

    @Override
    public String getBaseVideoPath() {
        return baseVideoPath;
    }
    private String baseVideoPath;
    private String[] fontfilePath;
    /**
     * Set once the local paths are computed; later changes to baseVideo or fontFile do not update
     * those paths.
     */
    private boolean isInitLocalRes;

    public String[] getFontfilePath() {
        return fontfilePath;
    }
    public void setEditorInfo(String movName, String director ,String location){
        this.movName = movName;
        this.director = director ;
        this.location = location ;
        // director is passed as the draw's nickname.
        if(draw!=null) draw.set(movName, director, location);
    }

    @Override
    public MovDraw getDraw() {
        if(draw==null){

            switch (drawStyle){
                case TYPE_YUNDUO:
                    draw = new YunduoDraw(getFontfilePath()[0]);
                    break;
                case TYPE_MARVEL:
                    draw = new MarvelDraw();
                    break;
                case TYPE_YINGHUA:
                    draw = new YinghuaDraw(getFontfilePath()[0]);
                    break;
                case TYPE_DAZI:
                    draw = new DaziDraw(getFontfilePath());
                    break;
                default:
                    break;
            }
            draw.set(movName,director,location);
        }
        return draw;
    }

    @Override
    public boolean isValid() {
        initLocalRes();
        // A base video whose file is missing fails, but having no base video at all passes.
        if(baseVideoPath!=null && ! new File(baseVideoPath).exists() ) return false;

        if(movName==null || director==null) return false;

        return true ;
    }

    public boolean isValidFileRes(){
        initLocalRes();
        if(baseVideoPath!=null && ! new File(baseVideoPath).exists() ) return false;
        if(fontfilePath!=null)
        {
            for(String s: fontfilePath ){
                if(! new File(s).exists() ) return false;
            }
        }
        return true ;
    }

    /**
     * Lists the urls of baseVideo and of the ';'-separated fontFile entries whose copy in the
     * private head directory is missing. A blank fontFile adds nothing.
     */
    public String[] queryNonExistRes(){
        List<String> ls = new ArrayList<>(6);
        // Paths are computed here directly, so this works even before initLocalRes has run.
        if(baseVideo!=null && ! new File(toSavepath(new String[]{baseVideo})[0]).exists() ) ls.add(baseVideo) ;
        if(fontFile!=null && fontFile.trim().length()>0){
            for(String s : fontFile.split(";")){
                if(!new File(toSavepath(new String[]{s})[0]).exists() ) ls.add(s);
            }
        }
        return ls.toArray(new String[ls.size()]);
    }

    public String[] toSavepath(String[] url){
        String[] saveUrl = new String[url.length];
        // Context.getDir creates the private directory if it does not exist yet.
        String dir = LibApp.get().getDir(Config.DATA_DIR_MOV_HEAD,Context.MODE_PRIVATE).getPath();
        int n = url.length;
        for(int i=0; i<n; i++){
            saveUrl[i] = dir + '/' + Helper.getUrlHashFileName(url[i]);
        }
        return saveUrl;
    }

    private void initLocalRes(){
        if(isInitLocalRes) return ;

        String[] saveUrl;
        if(baseVideo!=null){
            saveUrl = toSavepath(new String[]{baseVideo});
            this.baseVideoPath = saveUrl[0];
        }

        if(fontFile!=null && fontFile.trim().length()>0){
            saveUrl = toSavepath(fontFile.split(";"));
            this.fontfilePath = saveUrl ;
        }

        isInitLocalRes = true ;
    }

    @Override
    public boolean equals(Object o) {
        if(o==null) return false ;
        // Equality looks only at drawStyle, so two heads of the same style count as equal whatever
        // their texts or files.
        return ((MovieHead)o).drawStyle==drawStyle ;
    }

}
