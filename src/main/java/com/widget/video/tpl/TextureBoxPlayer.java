/*
 * Renders one TextureBox through OpenGL, and its GL calls need a current context on the calling
 * thread. On first draw, init() picks the texture kind from the box type. Video types decode into
 * an external texture through a SurfaceTexture, and a model image is painted from a bitmap file. A
 * model video with no user-selected video falls back to the model image. Each draw moves the
 * decoder to the requested time, latches the frame and draws the layer's quad. seekZero() and
 * releaseDraw() clear initOk, so the next draw rebuilds the resources.
 */
package com.widget.video.tpl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.widget.Logger;
import com.widget.util.Helper;
import com.widget.video.MediaDecGL;
import com.widget.video.opengl.BmpTexture;
import com.widget.video.opengl.GLHelpers;
import com.widget.video.opengl.QuadrangleSpliter;
import com.widget.video.opengl.VideoTexture;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 每个TextureBoxPlayer和TextureBox一一对应，
 * TextureBoxPlayer查找tbox的字段来执行初始化与渲染操作，
 * TextureBoxPlayer添加了一些对象成员和逻辑辅助支持渲染，
 * 但对TextureBox的全局属性的读取只读的
 */
public class TextureBoxPlayer {
    TextureBox tbox;
    private String videoSelect;//local video
    private int videoSelectStartUs;
    private float scaleAudioMain = 0.5f;//如果用户选择了配乐,配乐与主音轨的音量平衡设置

    private boolean initOk;
    private BmpTexture bmpTexture;
    private VideoTexture videoTexture;
    private int textureId = GLHelpers.NO_TEXTURE;
    private MediaDecGL mediaDecGL;
    private SurfaceTexture videoSurfaceTexture;
    private ByteBuffer videoSelectTextureVBuf;
    private boolean isReloadRes;

    public TextureBoxPlayer(TextureBox tbox) {
        this.tbox = tbox;
    }

    public void setVideoSelect(String path, long frameTimeUs) {
        videoSelect = path;
        // Clamped to Integer.MAX_VALUE, so 3000000000 becomes 2147483647. Negative values pass
        // unchanged.
        videoSelectStartUs = (int) (frameTimeUs > Integer.MAX_VALUE ? Integer.MAX_VALUE : frameTimeUs);
    }

    public void setVideoScaleAudio(float curVideoVolumeScale) {
        scaleAudioMain = curVideoVolumeScale;
    }

    public float getScaleAudioMain() {
        return scaleAudioMain;
    }

    public void setVideoSelectTextureVBuf(float[] data) {
        // 32 bytes hold 8 little-endian floats, four x,y pairs for one quad. Passing more than 8
        // floats throws BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocateDirect(32).order(ByteOrder.LITTLE_ENDIAN);
        FloatBuffer tmp = buf.asFloatBuffer();
        ((Buffer) tmp.put(data)).position(0);
        videoSelectTextureVBuf = buf;
        // Drops the cached split texture coordinates so the next draw re-splits these new
        // coordinates.
        clearSpliterCache();
    }

    public boolean isRealVideoModel() {
        return tbox.type == TextureBox.TXTU_TYPE_MODEL_VIDEO && videoSelect != null;
    }

    public boolean isVirginDraw() {
        return !initOk;
    }


    public void draw(TplFrame.Layer layer, long timeUs) {
        if (!initOk) init();
        if (mediaDecGL != null) {
            // The model video passes the extra true flag to readFrame. updateTexImage then latches
            // the newest decoded frame into textureId.
            if (tbox.type == TextureBox.TXTU_TYPE_MODEL_VIDEO) mediaDecGL.readFrame(timeUs, true);
            else mediaDecGL.readFrame(timeUs);
            videoSurfaceTexture.updateTexImage();
            if (videoTexture != null) {
                // A model video splits both its geometry and its user-video texture coordinates. A
                // base video uses the layer's buffers directly. A mask video gets no VideoTexture,
                // so draw only advances and latches its frame, and readFrame returns that frame's
                // texture id.
                if (tbox.type == TextureBox.TXTU_TYPE_MODEL_VIDEO) {
                    videoTexture.useProgramDraw(
                            splitQuadrangle(layer.glVBuf, false),
                            splitQuadrangle(videoSelectTextureVBuf, true), textureId);
                } else videoTexture.useProgramDraw(layer.glVBuf, layer.textureVBuf, textureId);
            }
        } else if (bmpTexture != null) {
            // Set by refreshModelBmpTexture. The bitmap is decoded and repainted from disk once,
            // then the flag clears.
            if (isReloadRes) {
                GLHelpers.paintTexture(BitmapFactory.decodeFile(tbox.fileSavePath()), textureId, true);
                isReloadRes = false;
            }
            bmpTexture.useProgramDraw(
                    splitQuadrangle(layer.glVBuf, false),
                    splitQuadrangle(layer.textureVBuf, true), textureId);
        }
    }

    /**
     * @return 视频帧所在的纹理id
     */
    public int readFrame(int timeUs) {
        if (!initOk) init();
        mediaDecGL.readFrame(timeUs);
        // Waits 5 ms between requesting the frame and latching it into the texture.
        Helper.threadSleep(5);
        videoSurfaceTexture.updateTexImage();
        return textureId;
    }

    public void mixTextureAudio(TplCodecAudioPlayer audioAction) {
        if (videoSelect != null) {
            audioAction.setBgMusic(videoSelect, videoSelectStartUs, scaleAudioMain, tbox.begin, tbox.end);
        }
    }

    public long getDurationPos() {
        return mediaDecGL.getPosition();
    }

    private void init() {
        int realTextureType = tbox.type;
        // A model-video box without a selected video is treated as a model image, using the bitmap
        // path.
        if (tbox.type == TextureBox.TXTU_TYPE_MODEL_VIDEO && videoSelect == null) {
            realTextureType = TextureBox.TXTU_TYPE_MODEL_IMG;
        }
        switch (realTextureType) {
            case TextureBox.TXTU_TYPE_BASE_VIDEO:
                videoTexture = new VideoTexture();
                mediaDecGL = new MediaDecGL(tbox.fileSavePath());
                // Base video starts decoding at 0, while a model video starts at the selected
                // offset videoSelectStartUs.
                mediaDecGL.startDecode(generateVideoDecodeSurface(), 0);
                break;
            case TextureBox.TXTU_TYPE_MASK_VIDEO:
                mediaDecGL = new MediaDecGL(tbox.fileSavePath());
                mediaDecGL.startDecode(generateVideoDecodeSurface(), 0);
                break;
            case TextureBox.TXTU_TYPE_MODEL_IMG:
                bmpTexture = new BmpTexture();
                textureId = GLHelpers.generateTextureV2();
                Bitmap b = BitmapFactory.decodeFile(tbox.fileSavePath());
                // initOk is still set when the bitmap fails to decode, so the box draws with an
                // unpainted texture rather than retrying.
                if (b != null) {
                    GLHelpers.paintTexture(b, textureId, true);
                } else Logger.e("BmpTexture not pain ,bitmap is null.");
                break;
            case TextureBox.TXTU_TYPE_MODEL_VIDEO:
                videoTexture = new VideoTexture();
                mediaDecGL = new MediaDecGL(videoSelect);
                mediaDecGL.startDecode(generateVideoDecodeSurface(), videoSelectStartUs);
                break;
        }
        initOk = true;
    }

    private Surface generateVideoDecodeSurface() {
        // The external texture receives decoder output through this Surface. Both video paths and
        // draw share textureId and videoSurfaceTexture.
        textureId = GLHelpers.generateExternalTextureV2();
        videoSurfaceTexture = new SurfaceTexture(textureId);
        return new Surface(videoSurfaceTexture);
    }

    public void refreshModelBmpTexture() {
        // Only marks a reload when a texture exists. Otherwise the next init() paints the bitmap
        // anyway.
        if (textureId != GLHelpers.NO_TEXTURE) isReloadRes = true;
    }

    public void seekZero() {
        if (tbox.type == TextureBox.TXTU_TYPE_MODEL_VIDEO) {
            // A mismatch means the selection changed since init: either the video was removed
            // while a decoder still exists, or a video was added with no decoder. Tearing down
            // makes the next draw re-init with the right type.
            if ((videoSelect == null && mediaDecGL != null) || (videoSelect != null && mediaDecGL == null)) {
                //配乐情况发生变化需释放此box，重建此时段预览。
                releaseTexture();
                // releaseTexture runs first because releaseDraw only drops the texture wrappers
                // without releasing them.
                releaseDraw();
                clearSpliterCache();
            }
        }
        if (mediaDecGL != null) mediaDecGL.seekInit();
    }


    QuadrangleSpliter glvSpliter;
    ByteBuffer modelTextureVBuf;

    private ByteBuffer splitQuadrangle(ByteBuffer input, boolean isSplitLeft) {
        ByteBuffer vertexBufOut;
        if (isSplitLeft) {
            // Texture coordinates are split once and cached, then rewound on each use. Whichever
            // buffer is split first stays in use until clearSpliterCache.
            if (modelTextureVBuf == null) modelTextureVBuf = new QuadrangleSpliter().split(input);
            vertexBufOut = modelTextureVBuf;
            ((Buffer) vertexBufOut).position(0);
        } else {
            if (glvSpliter == null) glvSpliter = new QuadrangleSpliter();
            // Geometry is re-split on every call, reusing one spliter instance.
            vertexBufOut = glvSpliter.split(input);
        }
        return vertexBufOut;
    }

    private void clearSpliterCache() {
        modelTextureVBuf = null;
    }

    private void releaseTexture() {
        if (videoTexture != null) videoTexture.release();
        if (textureId != GLHelpers.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = GLHelpers.NO_TEXTURE;
        }
        if (bmpTexture != null) {
            bmpTexture.release();
            bmpTexture = null;
        }
        textureId = GLHelpers.NO_TEXTURE;
        videoTexture = null;
        bmpTexture = null;
    }

    public void releaseDraw() {
        if (mediaDecGL != null) {
            mediaDecGL.release();
            mediaDecGL = null;
        }
        if (videoSurfaceTexture != null) {
            videoSurfaceTexture.release();
            videoSurfaceTexture = null;
        }
        // Clearing initOk makes the next draw or readFrame call init() again.
        initOk = false;
        textureId = GLHelpers.NO_TEXTURE;
        videoTexture = null;
        bmpTexture = null;
    }

    public void printUnusualInfo() {
        if (tbox.type == TextureBox.TXTU_TYPE_BASE_VIDEO && mediaDecGL != null) {
            // Logs when the decoder stopped more than 100000 away from the duration, which is 0.1
            // s in getDurationUs's microseconds. This shows the template timing doesn't match the
            // base video.
            if (Math.abs(mediaDecGL.getDurationUs() - mediaDecGL.getPosition()) > 100000L) {
                Logger.e("may tpl config not fit basevideo,time read info exist mistake");//时长信息有误
            }
        }
    }
}
