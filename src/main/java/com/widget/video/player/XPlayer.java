/*
 * Declares the operations a caller uses to drive a player over a list of video clips shown on a
 * TextureView. These cover source and audio setup, playback control, seeking by time or by clip,
 * and state and position queries. They also cover filter selection, subtitles, background music
 * and registration of video and frame listeners.
 */
package com.widget.video.player;

import android.view.Surface;
import android.view.TextureView;

import com.widget.video.editor.EditorScheme;
import com.widget.video.editor.FAttr;
import com.widget.video.opengl.filter.Filter;
import com.widget.video.opengl.filter.FilterType;

public interface XPlayer {

    // 制定文件
    void setVideoURI(String[] fileUrls, TextureView textureView, Player.ParamMedia param);

    void setVolume(float volume);

    void start();

    void pause();

    void seekTo(int time);

    void seekTo(int mediaId, int time);

    boolean isPaused();

    boolean isPlaying();

    boolean isPlayCompleted();

    int getDuration();

    int getCurrentPosition();

    long getCurrentUnitPos();

    void release(boolean cleartargetstate);

    void setSurface(Surface surface);

    void setFilter(int intensity);

    void setFilter(FilterType filterType);

    void setFilterTypeChangeListener(Filter.FilterChangeListener l);

    void play(int mediaId, int startTimePos, int endTimePos);

    boolean isInPlaybackState();

    void notifyChange(int attr);

    void play(int mediaId);

    void setBgMusic(EditorScheme.BgMusic bgMusic);

    void setOnVideoListener(Player.OnVideoListener listener);

    void setFragAttr(FAttr[] audioFragAttrs);

    void setOnFrameListener(Player.OnFrameListener filterListener);

    int getMediaIndex();

    void setAudioUri(String[] audioPartnerUri, boolean isReset);

    void setSrtfiles(int showType, Player.OnTimedTextListener listener);

    float getVideoHeightFactor();
}
