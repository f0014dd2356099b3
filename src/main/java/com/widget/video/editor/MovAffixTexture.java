/*
 * Shows bitmaps produced by a VideoDraw as a GL texture. The drawer pushes each new bitmap through
 * the listener, which uploads it into this texture, while draw asks the drawer to render a
 * timestamp and issues the GL draw only once a bitmap has arrived. Construction and drawing need a
 * current GL context.
 */
package com.widget.video.editor;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.widget.video.opengl.BmpTexture;
import com.widget.video.opengl.GLHelpers;

public class MovAffixTexture extends BmpTexture {
    int textureid = GLHelpers.NO_TEXTURE;
    boolean isStarted = false;
    VideoDraw videoDraw;
    /**
     * The texture is created before the listener is registered, since the listener uploads into
     * it.
     */
    public MovAffixTexture(VideoDraw drawer){
        videoDraw = drawer;
        textureid = GLHelpers.generateTexture();
        videoDraw.setBmpChangeListener(new VideoDraw.BmpChangeListener() {
            @Override
            public void onPixelChange(Bitmap bitmap) {
                GLHelpers.paintTexture(bitmap, textureid, false);
                if(!isStarted)
                    isStarted = true;
            }
        });
    }

    public void useProgram() {
        useProgram(GLHelpers.CUBE, GLHelpers.TEXTURE_NO_ROTATION);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureid);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Returns false until the first bitmap arrives, so callers can skip an empty texture.
     */
    public boolean draw(long timestamp) {
        videoDraw.draw(timestamp);
        if (isStarted) {
            useProgram();
            return true;
        }
        return false;
    }

    @Override
    public void release() {
        if (textureid != GLHelpers.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{textureid}, 0);
        }
        super.release();
    }
}
