/*
 * Collects the shared pieces used by the video players. These are state constants, attribute
 * codes, and callback interfaces for playback, frame, video and subtitle events. There is also a
 * helper that compares two MediaFormat descriptions and a holder for media setup parameters.
 */
package com.widget.video.player;

import android.media.MediaFormat;

import com.widget.video.editor.EditorScheme;
import com.widget.video.opengl.filter.FilterType;

public class Player {

    public static final int ATTR_SCALE_MUSIC = 3;
    public static final int ATTR_SCOPE_MUSIC = 4;
    public static final int ATTR_CLIP_SCOPE = 2;
    public static final int ATTR_VOLUME_FACTOR = 1;

    public interface OnPlayListener {

        public void onInited(boolean isOk);

        public void onStart(Object obj);

        public void onComplte(Object obj);

        public void onErr();
    }

    public static final int STATE_ERROR = -2;
    public static final int STATE_IDLE = -1;
    public static final int STATE_STOPED = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * MediaXPlayer calls onFrame with the clip-relative position on each texture update, and
     * onCompletePlay() after the last clip ends.
     */
    public interface OnFrameListener {

        public void onFrame(int position);

        public void onCompletePlay();

        public void onCompletePlay(int id);
    }

    /**
     * MediaXPlayer reports prepare, state, size, error, info and seek-complete events through this
     * interface.
     */
    public interface OnVideoListener {

        void onPrepared();

        void onStateChagne(int state);

        void onVideoSizeChanged(int width, int height);

        void onErr(int framework_err, int impl_err, boolean hidePrompt);

        void onInfo(int arg1);

        void onBufferingUpdate(int size);

        void onSeekComplet();
    }

    /**
     * The listener receives decoded subtitle text, or null when a cue is cleared.
     */
    public interface OnTimedTextListener {

        public void onTimedText(String text);
    }

    /**
     * Video formats match when width, height and MIME type are equal. Audio formats match only if
     * both carry an AAC profile and agree on profile, MIME type, sample rate and channel count; a
     * missing profile gives false. The other keys are read without checking, so both formats must
     * contain them.
     */
    public static boolean compareFormat(MediaFormat format, MediaFormat newFormat, boolean isVideo) {
        if (isVideo) {
            if (format.getInteger(MediaFormat.KEY_WIDTH) == newFormat.getInteger(MediaFormat.KEY_WIDTH) && format.getInteger(MediaFormat.KEY_HEIGHT) == newFormat.getInteger(MediaFormat.KEY_HEIGHT) && format.getString(MediaFormat.KEY_MIME).equals(newFormat.getString(MediaFormat.KEY_MIME)))
                return true;
        } else {
            if (format.containsKey(MediaFormat.KEY_AAC_PROFILE) && newFormat.containsKey(MediaFormat.KEY_AAC_PROFILE) && format.getInteger(MediaFormat.KEY_AAC_PROFILE) == newFormat.getInteger(MediaFormat.KEY_AAC_PROFILE) && format.getString(MediaFormat.KEY_MIME).equals(newFormat.getString(MediaFormat.KEY_MIME)) && format.getInteger(MediaFormat.KEY_SAMPLE_RATE) == newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) && format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
                return true;
        }
        return false;
    }

    /**
     * This holds setup values for a player. The one-argument constructor stores per-clip
     * durations.
     */
    public static class ParamMedia {
        public FilterType filterType;
        //filter-ext param
        public int filterParm;
        public EditorScheme.BgMusic bgMusic;
        public int durations[];
        public String[] audioUris;

        public ParamMedia(){

        }

        public ParamMedia(int[] durations){
            this.durations = durations;
        }
    }
}
