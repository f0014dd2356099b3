/*
 * Plays the audio track of a media file and acts as the clock that drives video frame display. A
 * dedicated play thread pulls samples from a MediaExtractor into a MediaCodec decoder and writes
 * the decoded PCM to a streaming AudioTrack, optionally scaled in volume and mixed with background
 * music. Each decoded buffer's presentation time goes into a 128-slot ring. AudioTrack periodic
 * notifications consume those times and pass each to codecXVideo.play. Other threads control the
 * play thread through shared flags (isPausing, isSeeking, isPlaying) and this object's monitor,
 * while the next file's extractor is preloaded on AsyncExecutor.
 */
package com.widget.video.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.widget.Logger;
import com.widget.clientservice.AsyncExecutor;
import com.widget.video.AudioDecoder;
import com.widget.video.AudioMan;
import com.widget.video.MediaExtractorBox;
import com.widget.video.editor.EditorScheme;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CodecXAudio implements AudioTrack.OnPlaybackPositionUpdateListener{
    MediaExtractor mediaExtractor,mediaExtractorNext;
	CodecXVideo codecXVideo;
    CodecXPlayer codecXPlayer;
	MediaCodec mediaCodec;
	AudioTrack audioTrack;
	Thread playThread;
	MediaFormat mediaFormat;
    /**
     * Starts true so the play thread, after its first burst of input, parks in wait() until
     * start() clears it through notifyWait.
     */
    boolean isPausing=true;
    boolean isPaused=false;
    boolean isAudioEnd=false;
    private float initVolume=-1;
    private boolean isExistClipEnd;
    private long clipBegin,clipEnd;
    Player.OnPlayListener onPlayListener;
    private long timeSeeking;
    private boolean isSeeking;
    private long timeToSeekUs;
    boolean isPlaying;
    private boolean isExistRunnable;
    long videoSampleTimeStart;
    private long durationUs;
    /**
     * Indices grow without bound and are masked with MASK_TIME_POOL on access, so the count must
     * stay a power of two; for example, index 130 maps to slot 2.
     */
    static final int TIME_POOL_COUNT = 128,MASK_TIME_POOL=127;
    long[] timeStamps=new long[TIME_POOL_COUNT];
    /**
     * timeWriteIndex minus timeReadIndex is the number of decoded buffers written to the track but
     * not yet reported as played.
     */
    int timeReadIndex,timeWriteIndex;
    private EditorScheme.BgMusic bgMusic;
    private AudioDecoder decoderMusic;
    private boolean isMixMusic;
    private byte[] musicCache;
    /**
     * Number of bytes at the front of musicCache already holding music that has not yet been
     * mixed.
     */
    private int mcOffset;
    boolean adjustVolume;
    float volumFactor;
    public CodecXAudio(CodecXPlayer codecXPlayer) {
        this.codecXPlayer = codecXPlayer;
    }
    /**
     * setClipScope must be called before this, because initExtractor seeks to clipBegin. prepare
     * then starts the play thread, which uses the extractor, codec and format set here.
     */
    public boolean init(String path,CodecXVideo video,long videoSampleTimeStart)  {
        if(!initExtractor(path))
            return false;
        codecXVideo=video;
        this.videoSampleTimeStart=videoSampleTimeStart;
        prepare();
        return true;
    }
    private boolean initExtractor(String path){
        if (mediaExtractor != null)
            mediaExtractor.release();
        try{
            // The preloaded extractor is reused only when path is the same String object stored in
            // mediaNext by the background task below.
            if (path == mediaNext && mediaExtractorNext != null) {
                mediaExtractor = mediaExtractorNext;
                mediaExtractorNext = null;
            } else {
                mediaExtractor = new MediaExtractor();
                mediaExtractor.setDataSource(path);
            }

            // Only the first track whose MIME type contains "audio" is selected. Its format is
            // kept for sample rate, channel count and duration.
            for(int trackCount=mediaExtractor.getTrackCount(), i = 0; i < trackCount; i++) {
                MediaFormat format=mediaExtractor.getTrackFormat(i);
                final String mime = format.getString(MediaFormat.KEY_MIME).toLowerCase();
                if (mime.contains("audio")) {
                    initCodec(format,mime);
                    mediaExtractor.selectTrack(i);
                    if(clipBegin>0)
                        mediaExtractor.seekTo(clipBegin,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    durationUs=format.getLong(MediaFormat.KEY_DURATION);
                    mediaFormat=format;
                    break;
                }
            }
        }catch (IOException e){
            Logger.e(e);
            return false;
        }
        // Opens the following item's extractor in the background so a later initExtractor call
        // with that path can skip setDataSource.
        final String pathNext=codecXPlayer.getNextPlay(false);
        if(pathNext!=null){
            AsyncExecutor.get().submit(new Runnable() {
                @Override
                public void run() {
                    MediaExtractor extractor=MediaExtractorBox.initExtractor(pathNext);
                    mediaExtractorNext=extractor;
                    mediaNext=pathNext;
                }
            });
        }
        return true;
    }
    private void initCodec(MediaFormat format,String mime)throws IOException{
        // mediaFormat still holds the previous file's format at this point, so the running decoder
        // is kept when Player.compareFormat finds the formats matching, and is otherwise replaced.
        if (mediaFormat == null || mediaCodec == null||!Player.compareFormat(mediaFormat,format, false)) {
            if (mediaCodec != null)
                mediaCodec.release();
            mediaCodec = MediaCodec.createDecoderByType(mime);

            mediaCodec.configure(format, null, null, 0);
            mediaCodec.start();
        }
    }
    String mediaNext;
    /**
     * Runs on the play thread's terms through submitRunnable. Setting isPausing first makes the
     * loop park after the switch. resetplay flushes the current decoder before initExtractor may
     * keep or replace it.
     */
    public void setUri(final String mediapath,final boolean restart, final boolean sync){
        submitRunnable(new Runnable() {
            @Override
            public void run() {
                isPausing=true;
                resetplay();
                CodecXAudio.this.initExtractor(mediapath);
                // With sync, audio either restarts together with the video or is moved to the
                // video's current position so both tracks line up.
                if(sync){
                    if(restart)
                        codecXVideo.resetplay(false);
                    else mediaExtractor.seekTo(codecXVideo.getCurrentUnitPos(),MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
            }
        });
    }
    public void setVolumeFactor(float volumeFactor){
        volumFactor=volumeFactor;
        adjustVolume= AudioMan.isRequirVoluemAdjust(volumFactor);
    }
    /**
     * Arguments are in milliseconds and are stored in microseconds. begin=1500, end=0 gives
     * clipBegin=1,500,000 with no clip end.
     */
    public void setClipScope(int begin, int end) {
        if (end > 0) {
            isExistClipEnd = true;
            clipEnd = end * 1000L;
        }else isExistClipEnd=false;
        clipBegin = begin * 1000L;
    }
    /**
     * A new decoder replaces the old one only if it opens the music. A null or unopenable track
     * turns mixing off but leaves any previous decoder in place until release.
     */
    public void setBgMusic(EditorScheme.BgMusic bm){
        if(bm!=null) {
            AudioDecoder decoder = new AudioDecoder();
            if (decoder.initMedia(bm.music)){
                AudioDecoder old = decoderMusic;
                decoderMusic = decoder;
                bgMusic = bm;
                if(musicCache==null)
                    musicCache=new byte[20480];
                isMixMusic=true;
                if(old!=null)
                    old.close();
                return;
            }
        }
        isMixMusic=false;
    }

    public void notifyMusicScopeChange() {
        if(decoderMusic!=null){
            decoderMusic.setScope(bgMusic.begin,bgMusic.end);
        }
    }
    
    /**
     * If the last run reached the end, audio and video rewind first. notifyWait then wakes the
     * play thread parked on isPausing.
     */
    public boolean start(){
        if(mediaCodec==null){
            Logger.e("CodecXAudio mediaCodec = null");
            return false;
        }
        if(isAudioEnd){
            resetplay();
            codecXVideo.resetplay(false);
        }

        if(audioTrack!=null){
            int playState=audioTrack.getPlayState();
            if(playState==AudioTrack.PLAYSTATE_PAUSED)
                audioTrack.play();
        }
        isPaused=false;
        notifyWait();
        return true;
    }
    public void pause() {
        // isPaused is checked by onPeriodicNotification and release, which treat a paused track
        // differently from one that is merely pausing.
        isPausing = true;
        audioTrack.pause();
        isPaused = true;
    }
    /**
     * Seeks are coalesced: while one is in progress, later calls only update timeToSeekUs, and
     * doSeeking repeats until the target stops changing.
     */
    public synchronized void seekTo(long toUs) {
        timeToSeekUs=toUs;
        if(!isSeeking){
            isSeeking=true;
            timeSeeking=timeToSeekUs;
            notify();
        }
    }
    public boolean isSeeking(){
        return isSeeking;
    }
    /**
     * Before the play thread has built the AudioTrack, the volume is held in initVolume and
     * applied when the track is created.
     */
    public void setVolume(float volume) {
        if(audioTrack!=null){
            audioTrack.setStereoVolume(volume,volume);
        }else {
            initVolume=volume;
        }
    }
    public boolean isAudioEnd(){
        return isAudioEnd;
    }
    public void setOnPlayListener(Player.OnPlayListener onPlayListener) {
        this.onPlayListener = onPlayListener;
    }
    /**
     * A running loop is told to stop and release on its own thread. Otherwise resources are freed
     * here directly.
     */
    public void close() {
        if(isPlaying){
            isPlaying=false;
            notifyWait();
        }else release();
    }
    public void printDebugInfo(){
        Logger.e(" isend "+isAudioEnd+",pausing "+isPausing+" playing:"+isPlaying+" paused:"+ isPaused+
                " wi:"+ timeWriteIndex+" ri:"+
                timeReadIndex);
    }
    
    /**
     * Rewinds to the clip start, drops decoded data, and empties the timestamp ring so stale times
     * are never sent to the video.
     */
    private void resetplay(){
        mediaExtractor.seekTo(clipBegin,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        mediaCodec.flush();
        timeWriteIndex =0;timeReadIndex=0;
        isAudioEnd=false;
    }
    /**
     * Synchronized because notify requires holding the monitor that the play thread waits on.
     */
    private synchronized void notifyWait(){
        isPausing=false;
        notify();
    }
    private Runnable insertRunnable;
    /**
     * A WAITING play thread is parked in wait(), so the task runs immediately on the caller's
     * thread. Otherwise it is stored for the loop to run. The single slot means a second task
     * submitted before the loop reaches it replaces the first.
     */
    private void submitRunnable(Runnable runnable){
        if(playThread.getState()==Thread.State.WAITING){
            runnable.run();
        }else {
            insertRunnable=runnable;
            isExistRunnable=true;
            synchronized (this) {
                notify();
            }
        }
    }
    private void prepare(){
        playThread=new Thread() {
            @Override
            public void run() {
                // Any exception escaping the decode loop leaves isError set and is reported
                // through onErr after isPlaying is cleared.
                boolean isError=true;
                isPlaying=true;
                doSyncVideo();
                try {
                    if(codecXVideo!=null)
                        codecXVideo.prepare();
                    doAudioPlay();
                    isError=false;
                }catch (Exception e){
                    Logger.e(e);
                }
                isPlaying=false;
                Logger.w("xplayer audio thread over.");
                if(isError)
                    onPlayListener.onErr();
            }
        };
        playThread.start();
    }
    private void doSyncVideo() {
        // skip audio samples until they are within 10 ms of the video start
        if(videoSampleTimeStart>10000)
        {
            // getSampleTime is negative at end of stream, which ends the skip. With a video start
            // of 250,000 µs, skipping stops at the first sample at or after 240,000 µs.
            while (mediaExtractor.getSampleTime() >= 0 && videoSampleTimeStart - mediaExtractor.getSampleTime() > 10000) {
                mediaExtractor.advance();
            }
        }
    }
    /**
     * Stops and flushes the track and decoder around the extractor seek. The monitor check repeats
     * the seek if seekTo changed the target meanwhile, so isSeeking is cleared only for the latest
     * target.
     */
    private void doSeeking(){
        do {
            audioTrack.stop();
            mediaExtractor.seekTo(timeSeeking, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            mediaCodec.flush();
            audioTrack.flush();
            timeWriteIndex =0;timeReadIndex=0;
            synchronized (this){
                if(timeSeeking !=timeToSeekUs){
                    timeSeeking=timeToSeekUs;
                    continue;
                }
                isSeeking=false;
            }
            // A seek landing within 200 µs of the clip end, or of the duration when no clip end is
            // set, counts as the end of audio.
            isAudioEnd=Math.abs((isExistClipEnd?clipEnd:durationUs)-timeSeeking)<200;
            codecXPlayer.onSeekComplete(false);
            break;
        }while (true);
    }
	private void doAudioPlay()throws Exception{
        boolean isEnd=false;
        ByteBuffer[] inputBuffers=mediaCodec.getInputBuffers();
        ByteBuffer[] outputBuffers=mediaCodec.getOutputBuffers();
        MediaCodec bufCodec=mediaCodec;
        byte[] outCache=new byte[0];
        MediaCodec.BufferInfo bufferInfo=new MediaCodec.BufferInfo();
        int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount= mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Any channel count other than 2 is played as mono.
        int channel=channelCount==2?AudioFormat.CHANNEL_OUT_STEREO:AudioFormat.CHANNEL_OUT_MONO;
        int audioBufSize=AudioTrack.getMinBufferSize(sampleRate,channel,AudioFormat.ENCODING_PCM_16BIT);
        audioTrack=new AudioTrack(AudioManager.STREAM_MUSIC,sampleRate,
                channel,AudioFormat.ENCODING_PCM_16BIT,audioBufSize,AudioTrack.MODE_STREAM);
        if(initVolume>=0){
           audioTrack.setStereoVolume(initVolume,initVolume);
          initVolume=-1;
        }

        boolean isFirstAudio=true;
        int timeout=0,period=0,timeCount=4;

		while (isPlaying) {
            // Feeds at most timeCount (4) input buffers per loop pass without blocking. After
            // end-of-stream is queued, no more input is fed until a resume clears isEnd.
            for (int j1 = 0; !isEnd && j1 < timeCount; ++j1) {
                int dequeueInputBufferInd = mediaCodec.dequeueInputBuffer(0);
                if(dequeueInputBufferInd < 0)
                    break;
                ByteBuffer inputBuffer = inputBuffers[dequeueInputBufferInd];
                int sampletize=mediaExtractor.readSampleData(inputBuffer, 0);
                if (sampletize<0)
                {
                    mediaCodec.queueInputBuffer(dequeueInputBufferInd, 0, 0,0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    timeout=0;isEnd=true;
                } else {
                    mediaCodec.queueInputBuffer(dequeueInputBufferInd, 0,sampletize,
                            mediaExtractor.getSampleTime(), 0);
                    mediaExtractor.advance();
                }
            }
            if (isPausing) {
                // block until resumed or a seek is requested
                synchronized (this){
                    if(!isSeeking)
                        wait();
                }
                // After resuming from a finished stream, input feeding is re-enabled. A fresh
                // BufferInfo drops the old END_OF_STREAM flag, which would otherwise trigger
                // onAudioWriteOver again at the bottom of the loop.
                if(isEnd){
                    isEnd=false;
                    bufferInfo=new MediaCodec.BufferInfo();
                }
            }
            // Tasks from submitRunnable run here, between feeding and draining, so they never
            // interleave with codec calls on this thread.
            if(isExistRunnable){
                insertRunnable.run();
                isExistRunnable=false;
            }
            // An inserted task may have replaced the decoder in initCodec, so the cached buffer
            // arrays must be fetched again from the new codec.
            if(bufCodec!=mediaCodec){
                bufCodec=mediaCodec;
                inputBuffers=mediaCodec.getInputBuffers();
                outputBuffers=mediaCodec.getOutputBuffers();
            }
            // Resetting isFirstAudio makes the first buffer after the seek restart the stopped
            // track and reinstall the notification period.
            if (isSeeking) {
                isFirstAudio=true;
                doSeeking();
            }
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo,1000);
			if (outputBufferIndex >= 0) {
                if (isFirstAudio){
                    // The notification period is one buffer's worth of frames at 16-bit samples. A
                    // 4096-byte stereo buffer gives 1024 frames, so each notification matches one
                    // stored timestamp.
                    audioTrack.setPositionNotificationPeriod(bufferInfo.size/(channelCount*2));
                    audioTrack.setPlaybackPositionUpdateListener(this);
                    audioTrack.play();
                    period=bufferInfo.size;
                    isFirstAudio=false;
                }
                    // Records when this buffer plays. onPeriodicNotification consumes these
                    // entries in the same order.
                    timeStamps[timeWriteIndex++& MASK_TIME_POOL]=bufferInfo.presentationTimeUs;
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                // The copy buffer is reallocated whenever the decoder's output size changes, so
                // outputBuffer.get fills it exactly.
                if (outCache.length!=bufferInfo.size){
                    Logger.w("audio buf recreate...ori:"+outCache.length+" "+ bufferInfo.size+
                            " period:"+period);
                    outCache= new byte[bufferInfo.size];
                }
				outputBuffer.get(outCache);
                outputBuffer.clear();

                // Volume scaling runs before music mixing. Without mixing, the scaled data goes to
                // the track on its own.
                if(adjustVolume){
                    if(isMixMusic){
                        byte[] vbuf=AudioMan.adjustPcmVolume2(outCache,bufferInfo.size,volumFactor);
                        audioTrack.write(mixMusic(vbuf,bufferInfo.size),0,bufferInfo.size);
                    }else  audioTrack.write(AudioMan.adjustPcmVolume(outCache,bufferInfo.size,volumFactor),
                            0,bufferInfo.size/2);
                }else if(isMixMusic)
                    audioTrack.write(mixMusic(outCache,bufferInfo.size),0,bufferInfo.size);
                else audioTrack.write(outCache,0,bufferInfo.size);


				mediaCodec.releaseOutputBuffer(outputBufferIndex, false);

                if (isExistClipEnd){

                    // Requiring more than one written timestamp keeps the first buffer after a
                    // seek or start from ending the clip at once.
                    if (bufferInfo.presentationTimeUs > clipEnd&&timeWriteIndex>1){
                        onAudioWriteOver();
                    }
                }
			} else {
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if(isEnd){
                        ++timeout;
                        // With end-of-stream queued, more than 20 consecutive empty polls (each at
                        // least 10 ms of sleep) are treated as the end of audio.
                        if(timeout>20){
                            Logger.e("audeo decode always try again later .");
                            isPausing=true;isAudioEnd=true;
                            codecXPlayer.estimeAudioComplete(10);
                        }
                    }else if(timeout>0)timeout=0;
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = mediaCodec.getOutputBuffers();
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Uses the sample rate of the extractor's track format, not the decoder's
                    // reported output format.
                    audioTrack.setPlaybackRate(mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                }
                // bufferInfo keeps the flags from the last successful dequeue, so the end of
                // stream is detected on the poll after the final buffer.
                if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0){
                    onAudioWriteOver();
                }
			}

		}
		// Reached once close() clears isPlaying. The track may survive this call while timestamps
		// remain, as release explains.
		release();
	}
    /**
     * Marks the end and estimates the time left to play. That estimate is the gap between the
     * newest written and last played timestamps, in ms, capped at 200 and doubled. For example,
     * 5,300,000 and 5,180,000 µs give 120, which becomes estimeAudioComplete(240).
     */
    private void onAudioWriteOver() {
        isPausing=true;isAudioEnd=true;
        if(timeWriteIndex >0&& timeReadIndex >0){
            int l=(int)((timeStamps[(timeWriteIndex -1)& MASK_TIME_POOL]-
                    timeStamps[(timeReadIndex -1)& MASK_TIME_POOL])/1000);
            if(l>200||l<0)l=200;
            if(l>0)codecXPlayer.estimeAudioComplete(l*2);
            // When mixing and another fragment follows, the backlog is dropped so only one pending
            // timestamp remains to be reported.
            if(isMixMusic&&codecXPlayer.isExistNextFrag()) {
                timeReadIndex = timeWriteIndex - 1;
            }

        }
    }
    /**
     * Fills musicCache up to bytesInCache from successive decoded music chunks, mixes it into in
     * using bgMusic.scaleMain, and keeps any unused part of the last chunk. With 4096 bytes needed
     * and 3000-byte chunks, the first chunk is copied whole and 1096 bytes of the second are
     * copied. The other 1904 bytes move to the front, giving mcOffset=1904.
     */
    private byte[] mixMusic(byte[]in,int bytesInCache){
        byte[]musicChunk=null;
        int copyLen=0;
        while (mcOffset<bytesInCache){
            musicChunk=decoderMusic.getDecodeAudio();
            // With no music available, the main audio passes through unmixed and the partial cache
            // is kept for the next call.
            if(musicChunk==null)
                return in;
            int copyTmp=bytesInCache-mcOffset;
            if(copyTmp>musicChunk.length)
                copyTmp=musicChunk.length;
            System.arraycopy(musicChunk,0,musicCache,mcOffset,copyTmp);
            mcOffset+=copyTmp;
            // Non-zero only when the chunk was cut short. A chunk copied in full leaves nothing to
            // carry over.
            copyLen=copyTmp<musicChunk.length?copyTmp:0;
        }
        AudioMan.mixRawAudioBytes(in,0,musicCache,0,bytesInCache,bgMusic.scaleMain,
                in);
        // keep the unused tail of the last music chunk for the next call
        if(copyLen>0){
            System.arraycopy(musicChunk,copyLen,musicCache,0,musicChunk.length-copyLen);
            mcOffset=musicChunk.length-copyLen;
        }else mcOffset=0;
        return in;
    }
    private void checkPlayComplte()throws InterruptedException{
        int tw= timeWriteIndex, pool=tw- timeReadIndex;
        if(pool>0) {
            tw=(tw-1) & MASK_TIME_POOL;
            long i = timeStamps[tw] - timeStamps[(tw - 1) & MASK_TIME_POOL];
            synchronized (this) {
                wait((2 + pool) * i);
            }
        }
        while (timeReadIndex < timeWriteIndex)
            onPeriodicNotification(audioTrack);
    }

    /**
     * Can run on the play thread or from onPeriodicNotification. The null checks let a second call
     * free only what the first one left.
     */
    private void release(){
        if(mediaExtractor!=null){
            mediaExtractor.release();
            mediaExtractor=null;
        }
        if(mediaCodec!=null){
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec=null;
        }
        // The track is kept while timestamps are still unconsumed, unless paused, since a paused
        // track sends no notifications. onPeriodicNotification calls
        // release again once reading catches up.
        if(audioTrack!=null&&(timeReadIndex==timeWriteIndex||isPaused)){
            audioTrack.release();
            audioTrack=null;
        }
        if(decoderMusic!=null){
            decoderMusic.close();
            decoderMusic=null;
        }
        Logger.d("CodecXAudio release. audioTrack = " + audioTrack);
    }
    @Override
    public void onMarkerReached(AudioTrack audioTrack) {

    }

    @Override
    public void onPeriodicNotification(AudioTrack audioTrack) {
        // While paused, timestamps are skipped two at a time without driving the video.
        if(isPaused){
            timeReadIndex += 2;
            return;
        }
        codecXVideo.play(timeStamps[timeReadIndex++& MASK_TIME_POOL]);
        // This completes a release that was deferred because timestamps were still unconsumed when
        // the loop ended.
        if(!isPlaying&& timeReadIndex >= timeWriteIndex)
            release();
        // Completion is reported only after every written buffer has played, and not while a seek
        // or inserted task is pending. The ring is then reset for the next run.
        if(isAudioEnd&&timeReadIndex>= timeWriteIndex){
            if(!isExistRunnable&&!isSeeking)
                onPlayListener.onComplte(this);
            timeReadIndex=0;timeWriteIndex=0;
        }
    }
}
