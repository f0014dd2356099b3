/*
 * Thumbnail for a media-store video, keyed by its media id, with a profile_default placeholder and
 * no URL.
 */
package com.widget.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.widget.LibApp;
import com.widget.R;
import com.widget.clientservice.MediaResolver;

public class VideoLocal implements Loadable, Getable {
    public MediaResolver.Video refer;
    public VideoLocal(MediaResolver.Video refer) {
        super();
        this.refer = refer;
    }

    @Override
    public String getLogoKey() {
        return "vsysimg" + refer.mediaID;
    }

    @Override
    public String getImgUri() {
        return null;
    }

    @Override
    public int getImgDefaultRes() {
        return R.drawable.profile_default;
    }

    @Override
    public Bitmap getBitmap() {
        // Prefers the thumbnail file the media store reports; when there is none, or it fails to
        // decode, a frame is extracted from the video file itself.
        String thumb = MediaResolver.queryVideoThumb(refer.mediaID, LibApp.APP_CONTEXT);
        Bitmap bitmap = null;
        if(thumb != null) {
            bitmap = BitmapFactory.decodeFile(thumb);
        }
        if(bitmap == null) {
            bitmap = MediaResolver.extractVideoThumb(refer.path);
        }
        return bitmap;
    }

}
