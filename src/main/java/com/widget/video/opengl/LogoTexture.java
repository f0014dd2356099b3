/*
 * Draws a logo bitmap as a small quad over the output. init decodes the logo once, choosing the
 * resource by output height, uploads it to a texture, frees the bitmap and rewrites a private copy
 * of the quad corners. draw binds that texture for the quad, and release deletes it before freeing
 * the shader.
 */
package com.widget.video.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.widget.LibApp;
import com.widget.R;
import com.widget.util.Helper;

import java.io.InputStream;
import java.util.Arrays;

public class LogoTexture extends BmpTexture {
    Bitmap bitmap;
    int textureid = GLHelpers.NO_TEXTURE;

    float[] cube = Arrays.copyOf(GLHelpers.CUBE, GLHelpers.CUBE.length);

    public void init(int width, int height) {
        // bitmap stays non-null after recycling, so later calls, even with a new size, do nothing.
        if (bitmap == null) {
            InputStream inputStream = LibApp.APP_CONTEXT.getResources().openRawResource(height > 720 ? R.raw.video_log : R.raw.video_log_720p);
            bitmap = BitmapFactory.decodeStream(inputStream);
            Helper.closeInputStream(inputStream);

            textureid = GLHelpers.generateTexture();
            GLHelpers.paintTexture(bitmap, textureid, false);

            int contenWidth = bitmap.getWidth();
            int contenHeigth = bitmap.getHeight();

            // margin of half the logo height, applied on both axes
            float offset = contenHeigth / 2;

            // The margin is halved with integer division first, so a 101-pixel logo height gives
            // 50. Dividing by half the output size converts pixels to NDC, which spans 2 units:
            // for 1280×720 and a 200×100 logo, slopex = 0.078125 and cube[0] = 1 − 0.3125 −
            // 0.078125 = 0.609375.
            float slopex = offset / (width / 2f);
            float slopey = offset / (height / 2f);

            cube[0] = 1 - contenWidth / (width / 2f) - slopex;
            cube[1] = cube[1] + slopey;

            cube[2] = cube[2] - slopex;
            // Vertices 0 and 1 share y, 0 and 2 share x, 1 and 3 share x, 2 and 3 share y, which
            // keeps the quad a rectangle.
            cube[3] = cube[1];

            cube[4] = cube[0];
            cube[5] = -(1 - contenHeigth / (height / 2f) - slopey);

            cube[6] = cube[2];
            cube[7] = cube[5];

            bitmap.recycle();
        }
    }

    @Override
    public void draw() {
        this.useProgram(cube, GLHelpers.TEXTURE_NO_ROTATION);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureid);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void release() {
        if (textureid != GLHelpers.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{textureid}, 0);
        }
        super.release();
    }
}
