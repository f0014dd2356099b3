/*
 * Callback contract for playback events: preparation, video size, buffering, state changes, info
 * codes, completion, errors and a periodic timer tick.
 */
package com.bravatro.weibo.player;

public interface OnVideoListener {
    int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    int MEDIA_INFO_BUFFERING_END = 702;

    void onPrepared();
    void onVideoSizeChanged(int vw,int vh);
    void onBufferingUpdate(int percent);
    void onStateChagne(int state);
    void onInfo(int paramInt);
    void onCompletion();
    void onErr(int framework_err, int impl_err, boolean need2return);
    void onTimer();
}
