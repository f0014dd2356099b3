/*
 * Plays a list of video files on one TextureView as if they were a single timeline, with one
 * android MediaPlayer per clip. setVideoURI sizes the per-clip arrays, and the first clip is
 * opened asynchronously once a SurfaceTexture exists. When that clip is prepared, initDuration
 * reads every clip's duration into a total, then any remembered seek or start request is applied.
 * Completion of a clip hands the shared output Surface to the next clip's player through
 * switchPlayer, while the clip after that is prepared in the background. mCurrentState records
 * what the players are doing and mTargetState what the caller asked for; requests made before
 * preparation are replayed in onPrepared.
 */
package com.widget.video.player;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.widget.Logger;
import com.widget.video.editor.EditorScheme;
import com.widget.video.editor.FAttr;
import com.widget.video.opengl.filter.VideoFilter;

import java.io.IOException;

@SuppressWarnings("ResourceType")
public class MediaXPlayer {

    /**
     * 因为获取当前播放位置，是以所有视频片段累加时长为基准的，而播放是分开播放的,此值即调整此差值.
     */
    static final int GET_POSITION_REVISION = 0;

    /**
     * These hold the same values as the STATE_ constants in Player, so a state reported through
     * onStateChagne can be compared against either set.
     */
    public static final int STATE_ERROR = -2;
    public static final int STATE_IDLE = -1;
    public static final int STATE_STOPED = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;

    private String TAG = "HiMovie";

    /**
     * start() sends this code to onInfo when playback resumes after completion; the value equals
     * the platform's MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START.
     */
    static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    /**
     * Slot i holds a prepared player for playUrls[i] or null. switchPlayer closes the slot it
     * leaves and prefetches the slot after the new clip, and release() empties every slot.
     */
    private MediaPlayer mediaPlayers[];
    /**
     * This is the player bound to the output surface. It is null before openVideo and after
     * release, and isInPlaybackState requires it to be set.
     */
    private MediaPlayer mediaPlayerCur = null;
    /**
     * This is the sum of the clip durations in milliseconds, written by initDuration on first
     * prepare; until then it stays 0.
     */
    private int mDuration;
    /**
     * An entry stays 0 for a clip whose player could not be created, so seekTo steps over that
     * clip.
     */
    private int durations[];
    /**
     * This is the summed duration of all clips before indexPlaying. Example: with durations {4000,
     * 6000, 5000} and indexPlaying 2 it is 10000, so 1500 ms into clip 2 reports 11500.
     */
    private int positionBase;
    /**
     * indexLast is countPlayer - 1. The completion listener compares indexPlaying with it to
     * choose between advancing to the next clip and finishing.
     */
    private int indexPlaying, indexLast;

    private int mCurrentState = STATE_IDLE;
    /**
     * This is the caller's requested state. onPrepared starts playback only when it is
     * STATE_PLAYING, which covers start() being called before the first clip was ready.
     */
    private int mTargetState = STATE_IDLE;

    private int mSeekWhenPrepared;
    /**
     * A value of -1 means mSeekWhenPrepared is a position on the whole timeline; otherwise it is a
     * position inside this clip.
     */
    private int seekMdiaIndexWhenPrepared = -1;

    private String[] playUrls;
    private String[] srtfiles;
    private int scopeStart, scopeEnd;
    //只运行一次，播放完一个后
    private int scopeOnceEnd;
    /**
     * play(index, start, end) sets this flag. The first texture update past scopeOnceEnd pauses
     * playback and clears it, so the limit fires once.
     */
    private boolean isCheckScopeOnceEnd;
    private int scopePlays[];
    /**
     * This is the number of clips, taken from the URL array length.
     */
    int countPlayer;
    /**
     * Volume is remembered once set, and openVideo() and switchPlayer() apply it to each new
     * player.
     */
    private boolean isVolumSetted;
    private float volume;

    /**
     * This is the platform listener put on each player by initTimedTextListen. It is non-null only
     * after setSrtfiles(String[], ...) has been called.
     */
    private MediaPlayer.OnTimedTextListener timedTextListener;
    private Player.OnTimedTextListener timedTextListenerAdaptor;
    private Player.OnVideoListener mOnVideoListener;
    private Player.OnFrameListener frameListener;

    VideoFilter filterProxy;
    /**
     * This Surface wraps playTexture and is created in openVideo. switchPlayer moves it from the
     * outgoing player to the incoming one.
     */
    Surface playSurface;
    /**
     * The texture is captured in setVideoURI or in onSurfaceTextureAvailable. openVideo does
     * nothing until it is set.
     */
    SurfaceTexture playTexture;
    TextureView textureView;

    /**
     * Only the first player, created by openVideo, gets this listener. Players made by
     * getMediaPlayer are prepared without it.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            mCurrentState = STATE_PREPARED;
            // Durations are totalled before onPrepared is reported, so the listener already sees
            // the full timeline length from getDuration.
            initDuration();
            mOnVideoListener.onPrepared();
            int seekToPosition = mSeekWhenPrepared; //mSeekWhenPrepared may be changed after seekTo() call
            int seekToIndex = seekMdiaIndexWhenPrepared;
            // The pending clip index is cleared before seeking so the stored seek is applied only
            // once.
            seekMdiaIndexWhenPrepared = -1;
            // A pending index of 0 or more means a clip-relative seek; otherwise a timeline seek
            // runs, and a pending position of 0 is skipped.
            if (seekToIndex >= 0)
                seekTo(seekToIndex, seekToPosition);
            else if (seekToPosition != 0)
                seekTo(seekToPosition);

            if (mTargetState == STATE_PLAYING) {
                start();
            }
        }
    };

    MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Size reports with a zero dimension are dropped.
            if (width != 0 && height != 0) {
                mOnVideoListener.onVideoSizeChanged(width, height);
            }
        }
    };

    /**
     * Every player gets this listener, so it runs at the end of each clip.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        public void onCompletion(MediaPlayer mp) {
            // After the last clip the state is set to completed and reported, then switchPlayer(0,
            // 0, false) rewinds to the first clip without starting it. With more than one clip,
            // switchPlayer leaves mCurrentState at STATE_PREPARED; with a single clip it returns
            // at once and the state stays completed.
            if (indexPlaying == indexLast) {
                mCurrentState = STATE_PLAYBACK_COMPLETED;
                mTargetState = STATE_PLAYBACK_COMPLETED;
                if (frameListener != null)
                    frameListener.onCompletePlay();
                mOnVideoListener.onStateChagne(mCurrentState);
                switchPlayer(0, 0, false);
            } else {
                // For any other clip, the next clip starts from its beginning.
                switchPlayer(indexPlaying + 1, 0, true);
            }
        }
    };

    /**
     * openVideo and switchPlayer also call this listener directly when they fail to open a player.
     */
    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
            Log.w(TAG, "Play Error: " + framework_err + "," + impl_err);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // release(true) drops every player and resets the target state, so a later start()
            // reopens from the first clip.
            release(true);
            mOnVideoListener.onErr(framework_err, impl_err, false);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };

    private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
            mOnVideoListener.onInfo(arg1);
            return false;
        }
    };

    private MediaPlayer.OnSeekCompleteListener mSeekComplteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            mOnVideoListener.onSeekComplet();
        }
    };

    /**
     * The per-clip arrays are sized from fileUrls.length. If the view already has a texture it is
     * kept, but no player is opened here; start() or the texture listener does that.
     */
    public void setVideoURI(String[] fileUrls, int[] scopePlays, TextureView textureView, Player.ParamMedia param) {
        this.playUrls = fileUrls;
        this.countPlayer = this.playUrls.length;
        this.mediaPlayers = new MediaPlayer[this.countPlayer];
        this.durations = new int[this.countPlayer];
        this.scopePlays = new int[this.countPlayer];
        this.indexLast = this.countPlayer - 1;
        this.playTexture = textureView.getSurfaceTexture();
        textureView.setSurfaceTextureListener(new TextureListener());
        this.textureView = textureView;
    }

    public void setAudioUri(String[] audioPartnerUri, boolean isResetDuration) {
        Logger.e("should not setAudioPartnerUri in MediaXPlayer.");
    }

    public void setFragAttr(FAttr[] attrs) {
    }

    /**
     * Both a file array and a listener are needed before initTimedTextListen attaches subtitles.
     * srtfiles[i] must match playUrls[i].
     */
    public void setSrtfiles(String[] srtfiles, Player.OnTimedTextListener listener) {
        this.srtfiles = srtfiles;
        this.timedTextListenerAdaptor = listener;
        this.timedTextListener = new TimedTextListener();
    }

    public void setSrtfiles(EditorScheme.Zimu[] srtfiles, Player.OnTimedTextListener listener) {
        Logger.e("should not call this type of setSrtfiles  in MediaXPlayer");
    }

    public void setBgMusic(EditorScheme.BgMusic newBgMusic) {
    }

    public void setOnFrameListener(Player.OnFrameListener filterListener) {
        this.frameListener = filterListener;
    }

    public void play(int second) {
    }

    public void notifyChange(int second) {
    }

    public long getCurrentUnitPos() {
        return 0;
    }

    public float getVideoHeightFactor() {
        return 0;
    }

    public void setSurface(Surface surface) {
        mediaPlayerCur.setSurface(surface);
    }

    public VideoFilter getFilterProxy() {
        return filterProxy;
    }

    /**
     * This listener ties player lifetime to the TextureView's texture.
     */
    private class TextureListener implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A texture kept from earlier is put back on the view so that playSurface, which wraps
            // it, stays usable. Otherwise the new texture is adopted and the first clip opened.
            if (playTexture != null) {
                textureView.setSurfaceTexture(playTexture);
            } else {
                playTexture = surface;
                openVideo();
            }
            Logger.d("MediaXPlayer texture available.");
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Logger.d("EPlayer textureview destroyed.");
            // Returning true lets the TextureView release the texture. The next available callback
            // then finds playTexture null and reopens from clip 0.
            playTexture = null;
            playSurface = null;
            release(true);
            if (filterProxy != null) {
                filterProxy.release();
            }
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // The value is relative to the current clip because positionBase is not added.
            // Example: play(1, 2000, 5000) pauses on the first frame more than 5000 ms into clip
            // 1.
            int toalFrameTime = GET_POSITION_REVISION + mediaPlayerCur.getCurrentPosition();

            if (frameListener != null) {
                frameListener.onFrame(toalFrameTime);
            }

            if (isCheckScopeOnceEnd && toalFrameTime > scopeOnceEnd) {
                pause();
                isCheckScopeOnceEnd = false;
            }
        }
    }

    private void openVideo() {
        // Without URLs or a texture, only the intent to play is recorded. The texture listener or
        // start() opens the clip later.
        if (playUrls == null || playTexture == null) {
            mTargetState = STATE_PLAYING;
            return;
        }
        // release(false) keeps mTargetState, so a pending start survives reopening.
        release(false);
        // Opening always begins at clip 0; other clips are created by initDuration and
        // switchPlayer.
        String uri = playUrls[0];
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayerCur = mediaPlayer;
        try {
            mediaPlayer.setOnPreparedListener(mPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
            mediaPlayer.setOnInfoListener(mInfoListener);
            mediaPlayer.setOnCompletionListener(mCompletionListener);
            mediaPlayer.setOnSeekCompleteListener(mSeekComplteListener);
            mediaPlayer.setOnErrorListener(mErrorListener);
            mediaPlayer.setDataSource(uri);
            playSurface = new Surface(playTexture);
            mediaPlayer.setSurface(playSurface);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Preparation finishes in mPreparedListener.
            mediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
            //Keep volumn
            if (isVolumSetted) {
                mediaPlayer.setVolume(volume, volume);
            }
        } catch (IOException ex) {
            Log.w(TAG, "Unable to open content: " + uri, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // The error listener releases this new player and reports the failure.
            mErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Unable to open content: " + uri, ex);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            mErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        onPlayerChange();
    }

    /**
     * While a filter is rendering, switchPlayer leaves the surfaces alone.
     */
    private boolean isFilterPlaying() {
        return filterProxy != null && filterProxy.isRendering();
    }

    /**
     * A cached player is returned as it is. With syn, prepare() blocks and the player is cached at
     * once. Otherwise the player is returned unprepared and its slot stays null until its prepare
     * callback fires. Any exception is logged and null returned; switchPlayer treats null as an
     * error and initDuration skips that clip.
     */
    private MediaPlayer getMediaPlayer(final int index, boolean syn) {
        if (mediaPlayers[index] != null) {
            return mediaPlayers[index];
        }
        try {
            MediaPlayer player = new MediaPlayer();
            player.setOnErrorListener(mErrorListener);
            player.setOnCompletionListener(mCompletionListener);
            player.setOnSeekCompleteListener(mSeekComplteListener);
            player.setDataSource(playUrls[index]);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (syn) {
                player.prepare();
                mediaPlayers[index] = player;
            } else {
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayers[index] = mp;
                    }
                });
                player.prepareAsync();
            }
            Logger.d("create player..." + playUrls[index]);
            return player;
        } catch (Exception e) {
            Logger.e(e);
            return null;
        }
    }

    /**
     * The player is released and its slot cleared; an empty slot is left as is.
     */
    private void closeMediaPlayer(int index) {
        if (mediaPlayers[index] != null) {
            mediaPlayers[index].release();
            mediaPlayers[index] = null;
        }
    }

    private void switchPlayer(int nextIndex, int nextPosition, boolean nextStart) {
        // Switching to the clip already playing does nothing, so seeks within the current clip go
        // through seekTo.
        if (indexPlaying == nextIndex)
            return;

        MediaPlayer curPlayer = mediaPlayerCur;
        // A clip prefetched earlier is returned from the cache. Otherwise it is prepared
        // synchronously here.
        MediaPlayer newPlayer = getMediaPlayer(nextIndex, true);
        if (newPlayer == null) {
            mErrorListener.onError(curPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        if (isVolumSetted)
            newPlayer.setVolume(volume, volume);

        if (!isFilterPlaying()) {
            curPlayer.setSurface(null);
            newPlayer.setSurface(playSurface);
        }

        curPlayer.stop();
        // The state stays prepared unless nextStart restarts playback below.
        mCurrentState = STATE_PREPARED;

        // A position of 0 needs no seek because a freshly prepared player starts at 0.
        if (nextPosition != 0)
            newPlayer.seekTo(nextPosition);

        if (nextStart) {
            newPlayer.start();
            mCurrentState = STATE_PLAYING;
        }

        // Subtitles are attached only when playback continues; otherwise start() attaches them on
        // the prepared-to-playing transition.
        if (mCurrentState == STATE_PLAYING) {
            initTimedTextListen(newPlayer, nextIndex);
        }

        // A size event is sent only when the dimensions differ between the two clips.
        if (curPlayer == null || curPlayer.getVideoWidth() != newPlayer.getVideoWidth()
                || curPlayer.getVideoHeight() != newPlayer.getVideoHeight()) {
            mOnVideoListener.onVideoSizeChanged(newPlayer.getVideoWidth(), newPlayer.getVideoHeight());
        }
        closeMediaPlayer(indexPlaying);

        mediaPlayerCur = newPlayer;
        indexPlaying = nextIndex;

        // The timeline base is rebuilt from the durations. Example: durations {4000, 6000, 5000}
        // and nextIndex 2 give 10000.
        int position = 0;
        for (int i = 0; i < indexPlaying; i++)
            position += durations[i];
        positionBase = position;

        // The following clip is prepared asynchronously so the next completion usually finds it
        // cached.
        if (indexPlaying != indexLast) {
            getMediaPlayer(indexPlaying + 1, false);
        }

        onPlayerChange();
    }

    private void onPlayerChange() {
    }

    /**
     * The total is clip 0's duration plus every clip that opens. Clip 1's player stays cached for
     * the first switch, and players from index 2 on are closed once read. Example: 4000, 6000 and
     * 5000 ms give mDuration 15000 with slots {current, player 1, null}.
     */
    private void initDuration() {
        int position = mediaPlayerCur.getDuration();
        durations[0] = position;
        mediaPlayers[0] = mediaPlayerCur;
        for (int i = 1; i < countPlayer; i++) {
            MediaPlayer mp = getMediaPlayer(i, true);
            if (mp == null)
                continue;
            durations[i] = mp.getDuration();
            position += durations[i];
            if (i > 1)
                closeMediaPlayer(i);
        }
        mDuration = position;
    }

    /**
     * The subtitle file for this clip is added, and an IOException is only printed. The first
     * timed-text track found is selected before the listener is set.
     */
    private void initTimedTextListen(MediaPlayer player, int index) {
        if (timedTextListener == null || srtfiles == null)
            return;
        try {
            player.addTimedTextSource(srtfiles[index], MediaPlayer.MEDIA_MIMETYPE_TEXT_SUBRIP);
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaPlayer.TrackInfo[] trackInfos = player.getTrackInfo();
        if (trackInfos != null && trackInfos.length > 0) {
            for (int j = 0; j < trackInfos.length; j++)
                if (trackInfos[j].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    player.selectTrack(j);
                    break;
                }
        }
        player.setOnTimedTextListener(timedTextListener);
    }

    public void setOnVideoListener(Player.OnVideoListener mOnVideoListener) {
        this.mOnVideoListener = mOnVideoListener;
    }

    /**
     * Only runs when a current player exists. The state becomes idle and is reported, the target
     * state is reset only when cleartargetstate is true, and every cached player is released.
     */
    public void release(boolean cleartargetstate) {
        if (mediaPlayerCur != null) {
            mediaPlayerCur.release();
            mediaPlayerCur = null;
            mCurrentState = STATE_IDLE;
            if (cleartargetstate) {
                mTargetState = STATE_IDLE;
            }
            mOnVideoListener.onStateChagne(mCurrentState);
            for (int i = 0; i < countPlayer; i++) {
                if (mediaPlayers[i] != null) {
                    mediaPlayers[i].release();
                    mediaPlayers[i] = null;
                }
            }
        }
    }

    /**
     * The target state is set first, so that if no player is ready, the openVideo path starts
     * playback once preparation completes.
     */
    public void start() {
        mTargetState = STATE_PLAYING;
        if (isInPlaybackState()) {
            mediaPlayerCur.start();
            // Subtitles are attached only on the first start from prepared; a resume from pause
            // keeps the listener already set.
            if (mCurrentState == STATE_PREPARED)
                initTimedTextListen(mediaPlayerCur, indexPlaying);
            int previousState = mCurrentState;
            mCurrentState = STATE_PLAYING;
            mOnVideoListener.onStateChagne(mCurrentState);
            if (previousState == STATE_PLAYBACK_COMPLETED)
                mOnVideoListener.onInfo(MEDIA_INFO_VIDEO_RENDERING_START);
        } else if (playTexture != null && mediaPlayerCur == null) {
            openVideo();
        }
    }

    /**
     * If the player is not prepared yet, seekTo stores the clip and offset and onPrepared applies
     * them. The end limit is clip-relative and checked on each texture update.
     */
    public void play(int mediaIndex, int startTimePos, int endTimePos) {
        seekTo(mediaIndex, startTimePos);
        start();
        scopeOnceEnd = endTimePos;
        isCheckScopeOnceEnd = true;
    }

    public void pause() {
        if (isInPlaybackState()) {
            if (mediaPlayerCur.isPlaying()) {
                mediaPlayerCur.pause();
            }
            mCurrentState = STATE_PAUSED;
            mOnVideoListener.onStateChagne(mCurrentState);
            mTargetState = STATE_PAUSED;
        } else {
            release(true);
        }
    }

    /**
     * The loop walks the clips, adding up durations until the position falls inside clip i.
     * Example: durations {4000, 6000, 5000} and position 7500 pass clip 0 (total 4000); then 4000
     * + 6000 > 7500 selects clip 1 at offset 3500. A position at or beyond the total matches no
     * clip and nothing is sought.
     */
    public void seekTo(int position) {
        if (isInPlaybackState()) {
            int durationTotal = 0, i = 0;
            for (; i < countPlayer; i++) {
                if (position >= durationTotal + durations[i]) {
                    durationTotal += durations[i];
                } else {
                    if (i == indexPlaying) {
                        mediaPlayerCur.seekTo(position - durationTotal);
                    } else {
                        // Playback continues after switching only if it was playing before.
                        switchPlayer(i, position - durationTotal, mCurrentState == STATE_PLAYING);
                    }
                    break;
                }

            }
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = position;
            seekMdiaIndexWhenPrepared = -1;
        }
    }

    /**
     * The clip is chosen by the caller, and position is relative to that clip.
     */
    public void seekTo(int mediaIndex, int position) {
        if (isInPlaybackState()) {
            if (mediaIndex == indexPlaying) {
                mediaPlayerCur.seekTo(position);
            } else {
                switchPlayer(mediaIndex, position, mCurrentState == STATE_PLAYING);
            }
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = position;
            seekMdiaIndexWhenPrepared = mediaIndex;
        }
    }

    /**
     * The same value is applied to both channels and remembered for players created later.
     */
    public void setVolume(float leftVolume) {
        isVolumSetted = true;
        volume = leftVolume;
        if (mediaPlayerCur != null) {
            mediaPlayerCur.setVolume(leftVolume, leftVolume);
        }
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * This returns the position on the whole timeline, or 0 when not in a playback state.
     */
    public int getCurrentPosition() {

        if (isInPlaybackState()) {
            return positionBase + mediaPlayerCur.getCurrentPosition();
        }
        return 0;
    }

    public int getMediaIndex() {
        return indexPlaying;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayerCur.isPlaying();
    }

    public boolean isPaused() {
        return mCurrentState == STATE_PAUSED;
    }

    public boolean isCompleted() {
        return mCurrentState == STATE_PLAYBACK_COMPLETED;
    }

    public boolean isState(int state) {
        return state == mCurrentState;
    }

    public boolean isInPlaybackState() {
        // Prepared, playing, paused and completed all count, because each is above
        // STATE_PREPARING.
        return mediaPlayerCur != null && mCurrentState > MediaXPlayer.STATE_PREPARING;
    }

    public boolean isPlayCompleted() {
        return mCurrentState == STATE_PLAYBACK_COMPLETED;
    }

    private class TimedTextListener implements MediaPlayer.OnTimedTextListener {

        @Override
        public void onTimedText(MediaPlayer mp, TimedText timedtext) {
            if (timedtext != null) {
                // The subtitle text is Base64-decoded with default flags and turned into a String
                // with the platform default charset. A null cue is passed on as null.
                timedTextListenerAdaptor.onTimedText(new String(Base64.decode(timedtext.getText(), Base64.DEFAULT)));
            } else {
                timedTextListenerAdaptor.onTimedText(null);
            }
        }
    }
}
