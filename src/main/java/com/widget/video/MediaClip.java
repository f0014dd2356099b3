/*
 * Cuts a time range out of a video file into a new MPEG-4 file without re-encoding, and can speed
 * up or slow down timestamps by an integer factor. startClip opens the source through
 * MediaExtractorBox and registers its tracks with a MediaMuxer. It moves the start back to the
 * previous video sync frame, then copies audio first and video second, so getProcess reports audio
 * as 0–50 and video as 50–100. The audio pass sets audioSeekBase, the source time that becomes
 * zero in the output, and both video copiers subtract it to stay aligned with the audio.
 * adjustRate only takes effect if it is called before startClip.
 */
package com.widget.video;

import android.annotation.TargetApi;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.widget.video.MediaExtractorBox.TimeInfo;
import com.widget.video.MediaExtractorOrderTime.Entry;

import java.nio.ByteBuffer;

public class MediaClip {
MediaExtractorBox mediaExtractorBox;
MediaMuxer mMediaMuxer;
TimeInfo timeInfo;
BufferInfo monitorInfo;
/**
 * clipStart begins as the requested start and is then replaced by the snapped video sync time.
 * clipDuration is the end minus that start, so it is zero or negative when no end is given, and
 * getProcess then returns 0. audioSeekBase is set only when clipStart > 0.
 */
long clipStart,clipDuration,audioSeekBase;
/**
 * Set once video copying begins, which moves getProcess into its upper half.
 */
boolean videoCliping=false;
boolean endTCheck=false;
boolean adjustRate=false,accelerate=true;
int multiples=1;

/**
 * multiple divides or multiplies every timestamp, so it must be at least 1. accleration true
 * divides the timestamps (faster playback); false multiplies them (slower playback).
 */
public void adjustRate(int multiple,boolean accleration){
    adjustRate=true;
    multiples=multiple;
    accelerate=accleration;
}


@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public boolean startClip(String video,String output,long startUs,long endUs){
    clipStart=startUs;
    endTCheck=endUs>0;//结束点设置了
    MediaExtractorBox e=new MediaExtractorBox(video);
    if(!e.init())return false;
    mediaExtractorBox=e;
    try {
        mMediaMuxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);//android4.3 API开始
        int videoTrackIndex=-1,audioTrackIndex=-1;
        if(e.formatVideo!=null) videoTrackIndex=mMediaMuxer.addTrack(e.formatVideo);
        if(e.formatAudio!=null) audioTrackIndex=mMediaMuxer.addTrack(e.formatAudio);
        mMediaMuxer.start();
        int trackVideo=e.trackVideo,trackAudio=e.trackAudio;
        MediaExtractor extractor=e.mediaExtractor;
        if(trackVideo!=-1) {
            extractor.selectTrack(trackVideo);
            // Seeking to the previous sync frame means the clip starts on a decodable frame. The
            // next lines replace clipStart with that frame's time, so the clip can begin earlier
            // than requested.
            if (startUs > 0) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            timeInfo=e.getTimeInfo();
            if(startUs>0) clipStart=timeInfo.timeBase;  //此处修正剪辑的起始点
            extractor.unselectTrack(trackVideo);
        }
        clipDuration=endUs-clipStart;//根据修正的clipStart,clipDuration会有所调整
        // Audio goes first because clipAudio sets audioSeekBase and monitorInfo, and the video
        // copiers depend on that offset.
        if(audioTrackIndex!=-1){
            extractor.selectTrack(trackAudio);
            clipAudio(audioTrackIndex,endUs);
            extractor.unselectTrack(trackAudio);
        }
        if(trackVideo!=-1) {
            extractor.selectTrack(trackVideo);
            // When timing is linear or the frame rate is even, clipVideo computes timestamps
            // itself. Otherwise MediaExtractorOrderTime supplies each sample's timestamp.
            if(timeInfo.lineAsc||timeInfo.evenFrameRate) clipVideo(videoTrackIndex, endUs);
            else copyOrderTimeVideo(videoTrackIndex,endUs);
            extractor.unselectTrack(trackVideo);
        }
        return true;
    } catch (Exception ex) {
        ex.printStackTrace();
    }finally{
        // Runs after both the return true and the exception path, so the muxer is stopped and
        // released either way.
        stop();
    }
    return false;
}

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public boolean stop(){
    if(mMediaMuxer!=null){
        try {
            mMediaMuxer.stop();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        mMediaMuxer.release();
        mMediaMuxer=null;
    }
    if(mediaExtractorBox!=null){
        mediaExtractorBox.release();
        mediaExtractorBox=null;
    }
    return true;
}

public int getProcess(){
    if(monitorInfo==null||clipDuration<=0) return 0;
    // Example: clipDuration 10 s and a video sample at 5 s give 5·50/10 + 50 = 75.
    if(videoCliping) return (int)(monitorInfo.presentationTimeUs*50/clipDuration)+50; //视频占50%的进度
    return (int)(monitorInfo.presentationTimeUs*50/clipDuration); //音频占50%
}

/**
 * 以原来的音频帧剪辑
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
private void clipAudio(int trackIndex,long endUs){
    ByteBuffer buf = ByteBuffer.allocateDirect(20 * 1024);
    BufferInfo bufferInfo = new BufferInfo();
    monitorInfo=bufferInfo;
    bufferInfo.offset = 0;
    int sampleSize;
    MediaExtractor extractor=mediaExtractorBox.mediaExtractor;
    boolean check=endTCheck,adjust=adjustRate,accel=accelerate;
    int multiple_half=multiples/2;
    extractor.seekTo(clipStart, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);  //开头定位不准
    long preTime=0;
    // preTime makes the first copied audio sample land at 0. End checks add preTime back to
    // compare against the absolute endUs.
    if(clipStart>0){
        preTime=extractor.getSampleTime();
        audioSeekBase=preTime;
    }
    while (true) {
        sampleSize = extractor.readSampleData(buf, 0);
        if (sampleSize < 0) {
            break;
        }
        bufferInfo.size = sampleSize;
        bufferInfo.presentationTimeUs = extractor.getSampleTime()-preTime;
        if(check&&bufferInfo.presentationTimeUs+preTime>endUs) {
            break;
        }
        if(adjust) {
            // With multiples 2 and acceleration, a sample at 40 ms is written at 20 ms.
            bufferInfo.presentationTimeUs=accel?bufferInfo.presentationTimeUs/multiples:bufferInfo.presentationTimeUs*multiples;
        }
        mMediaMuxer.writeSampleData(trackIndex, buf, bufferInfo);
        extractor.advance();
//加速写对齐
        if(adjust){
            if(accel){
                // When speeding up, multiples-1 extra samples are skipped after each written one,
                // so output density stays the same. With multiples 3, every third sample is kept.
                int waste_ct=0;
                while(++waste_ct<multiples) extractor.advance();//都快了,虚跳过
            }else{
                //看下个音频桢时间间隔多少
                long timeGap=extractor.getSampleTime()-preTime-bufferInfo.presentationTimeUs/multiples;//此时presentationTimeUs为实际的时间
                // timeGap is the source spacing to the next sample. Example, multiples 2: a sample
                // at 23 ms is written at 46 ms; the next sample is at 46 ms, so timeGap is 46 − 23
                // = 23, and the same data is written again at 69 ms.
                if(timeGap>0){
                    int waste_ct=0;
                    while(++waste_ct<multiples){
                        bufferInfo.presentationTimeUs+=timeGap;
                        mMediaMuxer.writeSampleData(trackIndex, buf, bufferInfo);
                    }
                }
            }
        }
    }
}

/**
 * 输入帧不是 逐个+1调用 这种变化的TimeInfo获取不正确
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
private void clipVideo(int track,long endUs){
    // The buffer is sized from the track's KEY_MAX_INPUT_SIZE, so any sample fits.
    ByteBuffer buf = ByteBuffer.allocateDirect(mediaExtractorBox.formatVideo.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
    BufferInfo bufferInfo = new BufferInfo();
    MediaExtractor extractor=mediaExtractorBox.mediaExtractor;
    monitorInfo=bufferInfo;
    videoCliping=true;
    bufferInfo.offset = 0;
    int sampleSize;
    extractor.seekTo(clipStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC);  //要对齐
    int iniTime=timeInfo.timeBase,interal=timeInfo.interal;
    boolean lineAsc=timeInfo.lineAsc,endCheck=endTCheck;
    long audioOffset=audioSeekBase;
    boolean adjust=adjustRate,started=true;
    // Video timestamps are shifted by the audio base. Frames that would fall before zero are read
    // but not written until the running timestamp reaches 0.
    bufferInfo.presentationTimeUs=iniTime-audioOffset;
    if(bufferInfo.presentationTimeUs<0) {
        started=false;
    }
    while (true) {
        sampleSize = extractor.readSampleData(buf, 0);
        if (sampleSize < 0){
            break;
        }
        bufferInfo.size = sampleSize;
        bufferInfo.flags = extractor.getSampleFlags();
        // rawTime keeps the unscaled time, so the next timestamp is built from it and rate scaling
        // is never applied twice.
        long rawTime=bufferInfo.presentationTimeUs;
        if(adjust) {
            bufferInfo.presentationTimeUs=accelerate?bufferInfo.presentationTimeUs/multiples:bufferInfo.presentationTimeUs*multiples;
        }
        if(started) mMediaMuxer.writeSampleData(track, buf, bufferInfo);  //时间戳为负的帧不写入

        // The timestamp for the next write is computed before advance(). With linear timing it
        // comes from the sample just written; otherwise it comes from adding interal to the
        // unscaled value.
        bufferInfo.presentationTimeUs= lineAsc?extractor.getSampleTime()-audioOffset:rawTime+interal;
        if(started==false&&bufferInfo.presentationTimeUs>=0) started=true;
        if(endCheck){
            if(lineAsc){
                if(extractor.getSampleTime()>endUs) break;
            }else{
                // Without linear timing, iniTime counts frames forward by interal to decide when
                // endUs is passed.
                if(iniTime>endUs) break;
                iniTime+=interal;
            }
        }
        extractor.advance();
    }
}

/**增加多次findSampleTime
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
private void copyOrderTimeVideo(int track,long endUs){
    int bitmaxSize = mediaExtractorBox.formatVideo.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
    MediaExtractor extractor=mediaExtractorBox.mediaExtractor;
    MediaExtractorOrderTime entries=new MediaExtractorOrderTime(extractor,bitmaxSize);
    videoCliping=true;
    extractor.seekTo(clipStart, MediaExtractor.SEEK_TO_CLOSEST_SYNC);  //要对齐
    boolean endCheck=endTCheck;
    long audioOffset=audioSeekBase;
    boolean adjust=adjustRate,started=false;
    Entry entry;
    BufferInfo bufferInfo;
    while (true) {
        entry= entries.readSample();
        if(entry==null) break;
        bufferInfo=entry.info;
        // The end is checked on the absolute source time, before audioOffset is subtracted.
        if(endCheck&&bufferInfo.presentationTimeUs>endUs) break;
        if(audioOffset>0) bufferInfo.presentationTimeUs-=audioOffset;
        if(started==false&&bufferInfo.presentationTimeUs>=0) started=true;
        if(adjust){
            bufferInfo.presentationTimeUs= accelerate?bufferInfo.presentationTimeUs/multiples:bufferInfo.presentationTimeUs*multiples;
        }
        if(started) {
            mMediaMuxer.writeSampleData(track, entry.byteBuffer, entry.info);
            // monitorInfo follows the entry just written, so getProcess tracks the latest written
            // frame.
            monitorInfo=entry.info;
        }
        entries.advance();
    }
}

}
