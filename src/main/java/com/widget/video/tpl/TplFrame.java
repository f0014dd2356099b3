/*
 * Composites one template frame from its layers, drawing each through the player of the TextureBox
 * it indexes. Callers fill layers and layerCount and set frameTimeUs, then call draw. In a
 * multi-layer frame, base and mask video layers are collected and drawn together through a
 * VideoMaskTexture cached per collected count, while image and model video layers are drawn
 * directly, model video following the music position when an audio player is set. Seek, release
 * and diagnostics forward to every box player.
 */
package com.widget.video.tpl;

import com.widget.video.opengl.VideoMaskTexture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * manage all layers in one TPL(template)'s frame. combine layers to produce new texture.
 */
public class TplFrame {
    /**
     * maskTextures has MASK_MAX + 1 slots, so the index sz - 1, at most 3, always fits.
     */
    final int MASK_MAX = 3;
    public Layer[] layers;
    public int layerCount;
    public int frameTimeUs;
    private ArrayList<Layer> alMask;
    private TextureBox baseVideoTexture;
    private VideoMaskTexture[] maskTextures = new VideoMaskTexture[MASK_MAX + 1];
    final private TextureBox[] textureBoxs;
    private TplCodecAudioPlayer tplCodecAudioPlayer;
    // manage current frame index of input resource. 
    public int index;

    /**
     * The first base video box supplies the position for getTimePosition.
     */
    public TplFrame(TextureBox[] boxs) {
        // Empty until a caller assigns layers; baseVideoTexture stays null without a base video
        // box, so getTimePosition requires one.
        layers = new Layer[0];
        alMask = new ArrayList<>(MASK_MAX + 1);
        textureBoxs = boxs;
        int size = boxs.length;
        for (int i = 0; i < size; i++) {
            if (boxs[i].type == TextureBox.TXTU_TYPE_BASE_VIDEO) {
                baseVideoTexture = boxs[i];
                break;
            }
        }
    }

    /**
     * With more than one layer, base and mask video layers are collected and combined through a
     * mask texture. Model image layers are drawn directly, and model video layers follow the music
     * position when an audio player is set.
     */
    public void draw() {
        for (int i = 0; i < layerCount; i++) {
            Layer layer = layers[i];
            TextureBox texBox = textureBoxs[layer.texIndex];
            switch (texBox.type) {
                case TextureBox.TXTU_TYPE_BASE_VIDEO:
                    // In a multi-layer frame, a player whose isVirginDraw is true gets one direct
                    // draw before its layer is collected; a single-layer frame draws once
                    // directly.
                    if (texBox.getBoxPlayer().isVirginDraw() && layerCount > 1) {
                        texBox.getBoxPlayer().draw(layer, frameTimeUs);
                    }
                    if (layerCount == 1)
                        texBox.getBoxPlayer().draw(layer, frameTimeUs);
                    else
                        alMask.add(layer);
                    break;
                case TextureBox.TXTU_TYPE_MASK_VIDEO: // with more than one layer, combined through the mask texture
                    if (texBox.getBoxPlayer().isVirginDraw() && layerCount > 1) {
                        texBox.getBoxPlayer().draw(layer, frameTimeUs);
                    }
                    if (layerCount == 1)
                        texBox.getBoxPlayer().draw(layer, frameTimeUs);
                    else
                        alMask.add(layer);
                    break;
                case TextureBox.TXTU_TYPE_MODEL_IMG:
                    texBox.getBoxPlayer().draw(layer, frameTimeUs);
                    break;
                case TextureBox.TXTU_TYPE_MODEL_VIDEO:
                    // With a player, model video is drawn at the music position and handed the
                    // player for mixTextureAudio; otherwise it uses frameTimeUs.
                    if (tplCodecAudioPlayer != null) {
                        texBox.getBoxPlayer().draw(layer, tplCodecAudioPlayer.getTimeposMusic());
                        texBox.getBoxPlayer().mixTextureAudio(tplCodecAudioPlayer);
                    } else {
                        texBox.getBoxPlayer().draw(layer, frameTimeUs);
                    }
                    break;
                default:
                    break;
            }
        }

        // combine the collected layers through a mask texture
        int sz = alMask.size();
        // Needs two or more collected layers, so a lone collected layer gets no combining draw.
        // More than four are capped: with five, the fifth is skipped and the mask texture at index
        // 3 is used.
        if (sz > 1) {
            if (sz > 1 + MASK_MAX)
                sz = 1 + MASK_MAX;
            int mvIndex = sz - 1;// mask index.

            VideoMaskTexture maskTex = maskTextures[mvIndex];
            if (maskTex == null) {
                maskTex = new VideoMaskTexture(mvIndex);
                maskTextures[mvIndex] = maskTex;
            }
            // The first collected layer's vertex buffer sets the geometry; each layer then fills
            // slot i with its texture coordinates and the frame texture read for frameTimeUs.
            maskTex.useProgram(alMask.get(0).glVBuf);
            for (int i = 0; i < sz; i++) {
                Layer lm = alMask.get(i);
                TextureBox texBox = textureBoxs[lm.texIndex];
                int frameTextureId = texBox.getBoxPlayer().readFrame(frameTimeUs);
                maskTex.draw(lm.textureVBuf, i, frameTextureId);
            }
            maskTex.draw();
        }
        // Cleared every frame so collected layers never carry into the next draw.
        alMask.clear();
    }

    public void setAudioPlayer(TplCodecAudioPlayer tplCodecAudioPlayer) {
        this.tplCodecAudioPlayer = tplCodecAudioPlayer;
    }

    public long getTimePosition() {
        // Taken from the base video player, not from frameTimeUs.
        return baseVideoTexture.getBoxPlayer().getDurationPos();
    }

    /**
     * Resets every box player, not only those used by the current layers.
     */
    public void seekZero() {
        index = 0;
        for (TextureBox texBox : textureBoxs) {
            texBox.getBoxPlayer().seekZero();
        }
    }

    public void release() {
        for (TextureBox texBox : textureBoxs) {
            texBox.getBoxPlayer().releaseDraw();
        }
        index = 0;
    }

    public void printUnusualInfo() {
        for (TextureBox texBox : textureBoxs) {
            texBox.getBoxPlayer().printUnusualInfo();
        }
    }

    public static class Layer {
        // texture index in frame.
        public int texIndex;
        public boolean isAnim;
        public float zoom, rotate, posx, posy;
        public ByteBuffer glVBuf, textureVBuf;

        /**
         * Each buffer is 32 direct little-endian bytes, room for the 8 floats toString reads.
         */
        public Layer() {
            glVBuf = ByteBuffer.allocateDirect(32)
                    .order(ByteOrder.LITTLE_ENDIAN);
            textureVBuf = ByteBuffer.allocateDirect(32)
                    .order(ByteOrder.LITTLE_ENDIAN);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("tex:").append(texIndex);
            if (isAnim) {
                sb.append(",zoom:").append(zoom)
                        .append(",rotate:").append(rotate)
                        .append(",x:").append(posx)
                        .append(",y:").append(posy);
            }
            if (textureVBuf != null) {
                // asFloatBuffer gives a view that starts at the buffer's position and has its own
                // position, so reading it leaves the ByteBuffer unchanged.
                FloatBuffer fb = textureVBuf.asFloatBuffer();
                sb.append(",texture vertex:{");
                for (int i = 0; i < 8; i++) {
                    sb.append(fb.get()).append(',');
                }
                sb.append('}');
            }

            if (glVBuf != null) {
                FloatBuffer fb = glVBuf.asFloatBuffer();
                sb.append(",gl vertex:{");
                for (int i = 0; i < 8; i++) {
                    sb.append(fb.get()).append(',');
                }
                sb.append('}');
            }
            return sb.toString();
        }
    }
}
