/*
 * Concatenates media files into one MP4 by copying compressed samples without re-encoding. Output
 * tracks are created from the first file's formats. Each file's video and audio samples go into
 * those tracks with their times shifted by timeline, the summed durations of the files before it.
 * Video whose timestamps are neither ascending nor evenly spaced is routed through a reordering
 * reader before it is written.
 */
package com.widget.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 合并视频
 */
public class MediaUnion {
    String[] files;
    String output;
    /**
     * Running offset in microseconds; e.g. after a 5,000,000 us first file, the second file's
     * sample at 0 is written at 5,000,000.
     */
    long timeline;
    //合并写入
    MediaMuxer mMediaMuxer;
    int muxTrackVideo = -1;
    int muxTrackAudio = -1;

    public MediaUnion(String[] files,  String output){
        this.files = files;
        this.output = output;
    }


    /**
     * Returns false at the first file that fails to open, or on any exception; the finally block
     * still stops the muxer, so the output written so far is finalized.
     */
    public boolean start(){
        try {
            MediaExtractorBox item = new MediaExtractorBox(files[0]);
            if(!item.init())return false;
            // Only the first file defines the output tracks; later files are written into the same
            // track indices.
            initMuxer(item);
            if (item.isExistVideo()){
                copyVideoToWrite(item);
            }
            if (item.isExistAudio()){
                copyAudioToWrite(item);
            }
            timeline = item.getDuration();
            item.release();
            for (int i=1;i<files.length;i++) {
                item = new MediaExtractorBox(files[i]);
                if(!item.init())return false;
                if (item.isExistVideo()){
                    copyVideoToWrite(item);
                }
                if (item.isExistAudio()){
                    copyAudioToWrite(item);
                }
                timeline += item.getDuration();
                item.release();
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            stop();
        }
    }

    /**
     * 写入视频
     */
    private void copyVideoToWrite(MediaExtractorBox item){

        //选择
        MediaExtractor mediaExtractor = item.mediaExtractor;
        // Each track is selected alone and unselected afterwards, so readSampleData yields only
        // this track's samples.
        mediaExtractor.selectTrack(item.trackVideo);
        //时间基线
        MediaExtractorBox.TimeInfo timeInfo = item.getTimeInfo();
        // A direct copy is used when sample times ascend or frames are evenly spaced; otherwise
        // the samples are reordered first.
        boolean eventFrameRate = timeInfo.lineAsc || timeInfo.evenFrameRate;
        //如果时间序列不对，则采用排序时间
        if(!eventFrameRate){
            copyOrderVideoToWrite(item);
            return;
        }


        int bufferSize = item.formatVideo.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        ByteBuffer mByteBuffer = ByteBuffer.allocateDirect(bufferSize);
        MediaCodec.BufferInfo mBufferInfo = new  MediaCodec.BufferInfo();
        mBufferInfo.offset = 0;

        int interal = timeInfo.interal;
        boolean lineAsc = timeInfo.lineAsc;
        // Start time for generated timestamps: timeBase plus the offset of the earlier files.
        long base = timeInfo.timeBase + timeline;
        mBufferInfo.presentationTimeUs = base;


        int size = 0;
        while((size = mediaExtractor.readSampleData(mByteBuffer, 0))>=0){

            mBufferInfo.size = size;
            mBufferInfo.flags = mediaExtractor.getSampleFlags();
            //写入
            mMediaMuxer.writeSampleData(muxTrackVideo, mByteBuffer, mBufferInfo);
            mediaExtractor.advance();
            // Ascending times take the real sample time plus timeline; otherwise interal is added
            // each step, e.g. base 5,000,000 with interal 33,333 gives 5,000,000, 5,033,333 and
            // 5,066,666. It is read after advance, so it belongs to the next sample.
            mBufferInfo.presentationTimeUs = lineAsc ? (mediaExtractor.getSampleTime()+timeline) : (interal + mBufferInfo.presentationTimeUs);
        }
        mediaExtractor.unselectTrack(item.trackVideo);
    }

    /**
     * 写入视频(时间无序)，通过排序缓存重新排列时间后写入
     */
    private void copyOrderVideoToWrite(MediaExtractorBox item){

        //创建缓存
        int bufferSize = item.formatVideo.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        MediaExtractor mediaExtractor = item.mediaExtractor;
        mediaExtractor.selectTrack(item.trackVideo);

        //时间序列
        MediaExtractorOrderTime mediaOrder = new MediaExtractorOrderTime(mediaExtractor, bufferSize);
        //修改时间
        long timeOffset = timeline;
        MediaExtractorOrderTime.Entry entry= null;
        while((entry = mediaOrder.readSample())!=null) {
            // The first file has timeline 0, so its times are written unchanged.
            if(timeOffset>0 ) {
                entry.info.presentationTimeUs += timeOffset;
            }
            mMediaMuxer.writeSampleData(muxTrackVideo,
                    entry.byteBuffer, entry.info);
            mediaOrder.advance();
        }
        mediaExtractor.unselectTrack(item.trackVideo);
    }


    private void copyAudioToWrite(MediaExtractorBox item){
        // Fixed 20,480-byte buffer for audio samples.
        ByteBuffer mByteBuffer = ByteBuffer.allocateDirect(10 * 2048);
        MediaCodec.BufferInfo mBufferInfo = new  MediaCodec.BufferInfo();
        mBufferInfo.offset = 0;

        int size = -1;
        MediaExtractor mediaExtractor = item.mediaExtractor;
        mediaExtractor.selectTrack(item.trackAudio);

        long timeOffset = timeline;
        while ((size = mediaExtractor.readSampleData(mByteBuffer, 0)) >= 0){
            mBufferInfo.size = size;
            // Shifts each audio sample by the summed duration of the earlier files.
            mBufferInfo.presentationTimeUs = timeOffset + mediaExtractor.getSampleTime();
            mMediaMuxer.writeSampleData(muxTrackAudio, mByteBuffer, mBufferInfo);
            mediaExtractor.advance();
        }

        mediaExtractor.unselectTrack(item.trackAudio);
    }

    private void initMuxer(MediaExtractorBox item) throws IOException {
        //创建输出对象

        mMediaMuxer =
                new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Tracks must be added before start; the index of a track type the first file lacks stays
        // -1.
        if(item.formatVideo!=null)
            muxTrackVideo = mMediaMuxer.addTrack(item.formatVideo);

        if(item.formatAudio!=null)
            muxTrackAudio = mMediaMuxer.addTrack(item.formatAudio);

        mMediaMuxer.start();
    }

    private void stop(){
        if(mMediaMuxer != null){
            mMediaMuxer.stop();
            mMediaMuxer.release();
        }
        // Nulling it makes a repeated call do nothing.
        mMediaMuxer = null;
    }
}
