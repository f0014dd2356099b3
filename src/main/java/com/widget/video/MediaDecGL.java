/*
 * Decodes the first video track of a file straight onto a Surface, for display from GL code, and
 * lets the caller move playback to a target time. init picks the first video and first audio track
 * and takes the longest track duration. startDecode builds the decoder and primes its inputs. The
 * readFrame overloads then pull frames until the last rendered timestamp (timepos) reaches a
 * target. When the target is too far from timepos, they seek first; seek and seekInit flush the
 * decoder and reset timepos to -1. offer refills input buffers from the extractor and is called
 * after each rendered frame and after each wait.
 */
package com.widget.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.widget.Logger;
import com.widget.util.Helper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 用于在纯GL中显示方便
 * 1.一个VideoReader里面不应该有多个视频流，只加载找到的第一个视频流
 */
public class MediaDecGL {
private MediaExtractor mediaExtractor;
private MediaCodec mediaCodec;
/**
 * initSeekTimeUs is the start position given to startDecode, used when a target is non-positive
 * and by seekInit. heightExtracor is the height from the container format, kept after mediaFormat
 * is replaced by the decoder output format.
 */
private int initSeekTimeUs,heightExtracor;

String mimeVideo;
int trackVideo=-1,trackAudio=-1;
/**
 * Stays Integer.MAX_VALUE if setDataSource fails; otherwise it is the longest declared track
 * duration, or 0 if none declare one.
 */
long durationUs=Integer.MAX_VALUE;
MediaFormat formatAudio,mediaFormat;
boolean isSawEnd,isReadframeEnd;
private String video;

public static final int FRAME_RET_CONTINUE=0,FRAME_RET_END=1;
ByteBuffer[] mCodecInputBuffers,mCodecOutputBuffers;
/**
 * -1 means no frame has been rendered since start or the last seek, so any target ≥ 0 triggers
 * decoding.
 */
private long timepos=-1;
MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();

public MediaDecGL(String url) {
    this.video=url;
    init();
}

private void init() {
    mediaExtractor=new MediaExtractor();
    try {
        mediaExtractor.setDataSource(video);
        int ct=mediaExtractor.getTrackCount();
        String mime;
        long duration,maxDuration=0;
        for(int i=0;i<ct;i++){
            MediaFormat format=mediaExtractor.getTrackFormat(i);
            mime=format.getString(MediaFormat.KEY_MIME).toLowerCase();
            duration=format.containsKey(MediaFormat.KEY_DURATION)?format.getLong(MediaFormat.KEY_DURATION):0;
            if(duration>maxDuration) maxDuration=duration;
            // Only the first video track and the first audio track are kept; later ones are
            // ignored.
            if(trackVideo==-1&&mime.contains("video")) {
                mimeVideo=mime;
                mediaFormat=format;
                heightExtracor=getHeight();
                trackVideo=i;
            }else if(trackAudio==-1&&mime.contains("audio")){
                formatAudio=format;
                trackAudio=i;
            }
        }
        durationUs=maxDuration;
    } catch (IOException e1) {
        Logger.e("MediaDecGl init datasource fail..."+video);
        Logger.e(e1);
        release();
    }
}

public MediaFormat getFormatAudio(){
    return  formatAudio;
}

public int getWidth(){
    return mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
}

public int getHeight(){
    return mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
}
// 解码时，宽高都要扩展2像素，最后显示时，在缩放回来
public float getHeightFactor(){
    int h=getHeight();
    // Compares the decoder output height with the container height. Example: 1088 against 1080
    // gives 1080/1090 ≈ 0.991.
    if(h>heightExtracor){ //anothet hack code
        h+=2;
        return heightExtracor*1.0f/h;
    }
    return 1;
}

public long getPosition(){
    return timepos;
}

public long getDurationUs(){
    return durationUs;
}

public int getProgress(){
    return durationUs > 0 ? (int) (timepos * 100 / durationUs) : 0;
}


/**
 * Configuring with the surface makes releaseOutputBuffer(…, true) render frames there. Any failure
 * releases everything, after which seek and seekInit do nothing.
 */
public void startDecode(Surface surface,int seekPos){
    this.isSawEnd=false;
    try {
        mediaCodec = MediaCodec.createDecoderByType(mimeVideo);
        mediaCodec.configure(mediaFormat, surface, null, 0);
        mediaCodec.start();
        mediaExtractor.selectTrack(trackVideo);
        mCodecInputBuffers = mediaCodec.getInputBuffers();
        mCodecOutputBuffers = mediaCodec.getOutputBuffers();
        if(seekPos>0) {
            seekCompatible(seekPos);
            initSeekTimeUs=seekPos;
        }
        offer();
    } catch (Exception e1) {
        Logger.e(e1);
        release();
    }
}

private void offer(){
    int inputIndex,size;
    long pts;
    ByteBuffer inputBuffer;
    // Timeout 0 fills only the input buffers that are free now. When data runs out, it queues
    // end-of-stream once and sets isSawEnd so later calls stop.
    while ((inputIndex = mediaCodec.dequeueInputBuffer(0)) >= 0) {
        inputBuffer = mCodecInputBuffers[inputIndex];
        size = mediaExtractor.readSampleData(inputBuffer, 0);
        if (size >= 0) {
            pts = mediaExtractor.getSampleTime();
            mediaCodec.queueInputBuffer(inputIndex, 0, size, pts, 0);
            mediaExtractor.advance();
        } else {
            mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            isSawEnd=true;
            break;
        }
    }
}

private int readFrame() {
    // Waits up to 3 ms. A frame with data becomes timepos and is rendered. An empty buffer ends
    // decoding, whether it carries the end-of-stream flag or not.
    int outIndex = mediaCodec.dequeueOutputBuffer(info, 3000);
    if (outIndex >= 0) {
        if(info.size>0) {
               timepos=info.presentationTimeUs;
              mCodecOutputBuffers[outIndex].clear();
              mediaCodec.releaseOutputBuffer(outIndex, true);
                if(!isSawEnd) offer();
        }else {
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                isReadframeEnd = true;
                return FRAME_RET_END;
            }else{
                Logger.e("exception MediaDecoderGl.........");
                isReadframeEnd = true;
                return FRAME_RET_END;
            }
        }
    } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
        // Retries recursively, refilling inputs, until a frame arrives. Once input has hit its
        // end, the retries return END only after isReadframeEnd has been set.
        Helper.threadSleep(10);
        if(!isSawEnd) offer();
        else {
            if(isReadframeEnd){//所有帧读完,时间未到,则放行
                Logger.w("no frame to read !,but...tail:"+timepos+" "+video);
                return FRAME_RET_END;
            }
        }
        return readFrame();
    } else if(outIndex ==  MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        mCodecOutputBuffers = mediaCodec.getOutputBuffers();
       return readFrame();
    } else if(outIndex ==  MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        // Replacing mediaFormat changes what getWidth, getHeight and getHeightFactor return.
        mediaFormat = mediaCodec.getOutputFormat();
       return readFrame();
    }else{
        Logger.e("In MediaDeocderGL readFrame...not process this situation:"+outIndex );
    }
    return FRAME_RET_CONTINUE;
}

public void readFrame(long positonUs,boolean seekInitWhenEnd){
    if(positonUs<=0) positonUs=initSeekTimeUs;
    // Seeks when the target is more than 0.4 s behind timepos or more than 1 s ahead. Example:
    // timepos 5.0 s with target 4.5 s seeks, while target 5.8 s just decodes forward.
    if(timepos-positonUs > 400 *1000 || (positonUs-timepos>1000 *1000) ) {
        seek(positonUs);
    }
    while (timepos < positonUs){
        if(readFrame()!=FRAME_RET_CONTINUE){
            if(seekInitWhenEnd) seekInit();
            break;
        }
    }
}
/**
 * 慢慢移动pos到某个位置
 * @param positonUs 目标位置(微秒)
 * @return FRAME_RET_CONTINUE 或 FRAME_RET_END
 */
public int readFrame(long positonUs){
    // Targets from timepos up to 1.2 s ahead are reached by decoding; any other target seeks
    // first.
    if(positonUs >=timepos&& positonUs <= timepos +1200*1000){
        while (timepos < positonUs){
            int ret=readFrame();
            if(ret!=FRAME_RET_CONTINUE){
                return ret;
            }
        }
    }else{
        // After seek, timepos is -1, so decoding runs from the sync frame until the target is
        // reached or passed.
        seek(positonUs);
        while (timepos < positonUs){
            int ret=readFrame();
            if(ret!=FRAME_RET_CONTINUE){
                return ret;
            }
        }
    }
    return FRAME_RET_CONTINUE;
}

public void seek(long positionUs) {
    if(mediaCodec==null) return;
    Logger.d("MediaDecGL....seek...."+positionUs+" now pos:"+timepos);
    // Reset before the extractor moves, so the caller's decode loop restarts. flush must come
    // before offer, so queued samples from the old position are dropped rather than decoded.
    timepos=-1;
    isSawEnd=false;
    isReadframeEnd=false;
    seekCompatible(positionUs);
    mediaCodec.flush();
    offer();

}

/**
 * 跳到第一个Beging Time
 */
public void seekInit() {
    if(mediaCodec==null) return;
    timepos=-1;
    isSawEnd=false;
    isReadframeEnd=false;
    seekCompatible(initSeekTimeUs);
    mediaCodec.flush();
    offer();
    Logger.d("MediaDecGL....seekInit...."+initSeekTimeUs);
}

public void release(){
    if(mediaCodec!=null) {
        mediaCodec.stop();
        mediaCodec.release();
    }
    if(mediaExtractor!=null) mediaExtractor.release();
    mediaCodec=null;
    mediaExtractor=null;
    // Track indices are cleared, and the null codec makes seek and seekInit return immediately
    // afterwards.
    trackAudio=trackVideo=-1;
    Logger.d("MediaDecGL released..");
}

private void seekCompatible(long positionUs){
    mediaExtractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    // If the previous-sync seek still lands past a positive target, the extractor moves to the
    // next sync frame instead.
    if(mediaExtractor.getSampleTime()>positionUs&&positionUs>0){
        mediaExtractor.seekTo(positionUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
    }
}

}
