/*
 * Drives one MediaPlayer from two states: currentState is what the player has reached, and
 * targetState is what the caller asked for. start records the intent, and openVideo runs only once
 * both the uri and a SurfaceTexture exist. For that reason start and the surface-available
 * callback both try to open, and whichever comes last succeeds. Preparation is asynchronous, so
 * onPrepared replays a deferred seek and start. TextureListener ties the player's lifetime to the
 * surface, except during a parent switch, when the old texture is kept and put back.
 * setOnVideoListener must be called before playback, because every state change calls the listener
 * without a null check.
 */
package com.widget.support;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import com.widget.Logger;
import com.widget.video.editor.EditorScheme;
import com.widget.video.player.Player;

/**
 * One MediaPlayer playing one url onto a TextureView, for FloatPlayer. States are Player.STATE_*;
 * the listener hears every change. Subtitles come from an srt file (timed text) or from a zimu
 * (texts with begin/end ms pairs, checked each frame).
 */
public class UPlayer {

    /**
     * Every callback is made from MediaPlayer callbacks or from setState.
     */
    public interface OnVideoListener {
        void onPrepared();

        void onVideoSizeChanged(int w, int h);

        void onStateChagne(int state);

        /**
         * In this class just_error_tip is always passed as false.
         */
        void onErr(int err, int err_ext, boolean just_error_tip);

        void onInfo(int what);

        void onBufferingUpdate(int percent);
    }

    private MediaPlayer mediaPlayer;
    /**
     * targetState survives the async prepare and surface loss, so it decides whether playback
     * begins when either of them completes.
     */
    private int currentState = Player.STATE_IDLE, targetState = Player.STATE_IDLE;
    /**
     * This is the position in ms to seek to once prepared; 0 means nothing is pending.
     */
    private int seekWhenPrepared;
    private String uri, srtfile;
    private MediaPlayer.OnTimedTextListener srtListener;
    private EditorScheme.Zimu zimu;
    private Player.OnTimedTextListener zimuListener;
    /**
     * This is the index of the zimu text last reported, or -1; checkZimu uses it to call the
     * listener only on a change.
     */
    private int zimuShowing = -1;
    private TextureView textureView;
    /**
     * This stays null until the view has a surface; it is kept through a parent switch so the
     * player's Surface stays valid.
     */
    private SurfaceTexture surfaceTexture;
    private boolean textureSwitching;
    private OnVideoListener listener;

    public void setOnVideoListener(OnVideoListener listener) {
        this.listener = listener;
    }

    /** Opening waits for start() and for the view's surface. */
    public void setVideoURI(String uri, TextureView textureView) {
        this.uri = uri;
        this.textureView = textureView;
        textureView.setSurfaceTextureListener(new TextureListener());
        // If the view already has a surface, the available callback may already have passed, so
        // the texture is taken now.
        if (textureView.isAvailable()) surfaceTexture = textureView.getSurfaceTexture();
    }

    public void setSrtfile(String srtfile, MediaPlayer.OnTimedTextListener listener) {
        this.srtfile = srtfile;
        this.srtListener = listener;
    }

    public void setZimu(EditorScheme.Zimu zimu, Player.OnTimedTextListener listener) {
        this.zimu = zimu;
        this.zimuListener = listener;
    }

    /** Called before the view changes parent, so the surface survives the move. */
    public void setTextureSwitching() {
        textureSwitching = true;
    }

    private void setState(int state) {
        currentState = state;
        listener.onStateChagne(state);
    }

    private void openVideo() {
        // Without both a uri and a surface, opening is postponed; a later start or surface
        // callback retries it.
        if (uri == null || surfaceTexture == null) return;
        MediaPlayer mp = new MediaPlayer();
        // The field is assigned before setup so that onPlayError can release this player if setup
        // throws.
        mediaPlayer = mp;
        try {
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer p) {
                    // The field is set directly, so onStateChagne does not hear PREPARED; the
                    // listener gets onPrepared instead.
                    currentState = Player.STATE_PREPARED;
                    initSrt();
                    listener.onPrepared();
                    // A seek and a start requested before preparation finished are applied now.
                    if (seekWhenPrepared != 0) seekTo(seekWhenPrepared);
                    if (targetState == Player.STATE_PLAYING) start();
                }
            });
            mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override public void onVideoSizeChanged(MediaPlayer p, int w, int h) {
                    // Zero sizes are not passed on.
                    if (w != 0 && h != 0) listener.onVideoSizeChanged(w, h);
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) {
                    // targetState also changes, so a later surface-available callback does not
                    // reopen the video.
                    targetState = Player.STATE_PLAYBACK_COMPLETED;
                    setState(Player.STATE_PLAYBACK_COMPLETED);
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override public boolean onError(MediaPlayer p, int what, int extra) {
                    onPlayError(what, extra);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override public boolean onInfo(MediaPlayer p, int what, int extra) {
                    listener.onInfo(what);
                    return false;
                }
            });
            mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override public void onBufferingUpdate(MediaPlayer p, int percent) {
                    listener.onBufferingUpdate(percent);
                }
            });
            mp.setDataSource(uri);
            // The Surface wraps the view's texture, so frames are drawn onto the TextureView.
            mp.setSurface(new Surface(surfaceTexture));
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // onPrepared arrives later; isInPlaybackState stays false while the state is
            // PREPARING.
            mp.prepareAsync();
            currentState = Player.STATE_PREPARING;
        } catch (Exception e) {
            Logger.e(e);
            // Any setup failure, such as a bad data source, is reported as MEDIA_ERROR_UNKNOWN
            // with extra 0.
            onPlayError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** The error is reported first, then the player is dropped and STATE_ERROR announced. */
    private void onPlayError(int what, int extra) {
        // Because mediaPlayer becomes null, a later start() sets the target back to PLAYING and
        // opens afresh.
        targetState = Player.STATE_ERROR;
        currentState = Player.STATE_ERROR;
        listener.onErr(what, extra, false);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        setState(Player.STATE_ERROR);
    }

    private void initSrt() {
        if (srtfile == null || srtListener == null) return;
        try {
            // The srt source is added only after preparation; the first timed-text track is
            // selected. Failures are only logged, and playback goes on without subtitles.
            mediaPlayer.addTimedTextSource(srtfile, MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
            MediaPlayer.TrackInfo[] tracks = mediaPlayer.getTrackInfo();
            for (int i = 0; tracks != null && i < tracks.length; i++) {
                if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    mediaPlayer.selectTrack(i);
                    break;
                }
            }
            mediaPlayer.setOnTimedTextListener(srtListener);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    private void checkZimu() {
        // This runs on every frame update and does nothing until the player can report a position.
        if (zimu == null || zimuListener == null || !zimu.isValid() || !isInPlaybackState()) return;
        int pos = mediaPlayer.getCurrentPosition(), found = -1;
        int[] ts = zimu.zimuTimestamps;
        // Timestamps are begin/end pairs in ms with both ends inclusive, and pair k shows txts[k].
        // Example: ts {0,1000,2000,3000} and pos 2500 match i = 2, so found = 1. A trailing
        // unpaired value is ignored.
        for (int i = 0; i + 1 < ts.length; i += 2) {
            if (pos >= ts[i] && pos <= ts[i + 1]) {
                found = i / 2;
                break;
            }
        }
        if (found != zimuShowing) {
            zimuShowing = found;
            // null tells the listener that no text covers the current position.
            zimuListener.onTimedText(found < 0 ? null : zimu.txts[found]);
        }
    }

    public void start() {
        // The target is recorded first, so onPrepared or a later surface starts playback if
        // playing cannot happen now.
        targetState = Player.STATE_PLAYING;
        if (isInPlaybackState()) {
            mediaPlayer.start();
            setState(Player.STATE_PLAYING);
        } else if (mediaPlayer == null) {
            openVideo();
        }
    }

    public void pause() {
        targetState = Player.STATE_PAUSED;
        // Before preparation only the target changes, which stops onPrepared from starting
        // playback.
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            setState(Player.STATE_PAUSED);
        }
    }

    public void seekTo(int ms) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(ms);
            seekWhenPrepared = 0;
        } else {
            // The last request wins; a request of 0 leaves nothing pending.
            seekWhenPrepared = ms;
        }
    }

    /** Releases the MediaPlayer and announces STATE_IDLE; clearTargetState forgets a pending start. */
    public void release(boolean clearTargetState) {
        // With no player this does nothing, and no IDLE change is announced.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // With false, a PLAYING target remains, so the next surface-available callback reopens
            // the video.
            if (clearTargetState) targetState = Player.STATE_IDLE;
            setState(Player.STATE_IDLE);
        }
    }

    public int getCurrentState() {
        return currentState;
    }

    public int getDuration() {
        return isInPlaybackState() ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        return currentState == Player.STATE_PAUSED;
    }

    public boolean isInPlaybackState() {
        // Any state numerically above STATE_PREPARING, with a player present, counts as one where
        // the player may be queried and controlled.
        return mediaPlayer != null && currentState > Player.STATE_PREPARING;
    }

    private class TextureListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // After a parent switch the kept texture goes back on the view and playback goes on.
            if (textureSwitching && surfaceTexture != null && surfaceTexture != surface) {
                // The old texture is put back, so the MediaPlayer's existing Surface keeps
                // drawing; returning skips reopening.
                textureView.setSurfaceTexture(surfaceTexture);
                textureSwitching = false;
                return;
            }
            textureSwitching = false;
            surfaceTexture = surface;
            // The video opens only if start was asked for and no player exists.
            if (targetState == Player.STATE_PLAYING && mediaPlayer == null) openVideo();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false keeps TextureView from releasing the texture, so it can be
            // reattached after the move; returning true lets it be released.
            if (textureSwitching) return false;
            surfaceTexture = null;
            // The pending start is cleared too, so a new surface does not restart playback on its
            // own.
            release(true);
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // This is called once for each frame drawn to the texture.
            checkZimu();
        }
    }
}
