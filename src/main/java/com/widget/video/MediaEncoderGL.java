/*
 * Encodes frames drawn onto an encoder input Surface as H.264 and raw PCM audio as AAC, then
 * multiplexes both into one MP4 file with MediaMuxer. setOutputPath must create the muxer before
 * any track format arrives, because addTrack registers tracks on it. offerVideo and offerAudio
 * feed or drain the codecs and pass their output through readToMuxer, which registers each track's
 * format when it appears. trackTicker counts tracks not yet registered; when it reaches zero the
 * muxer starts and threads waiting in checkState are woken. Each tryClose call ends one stream,
 * and close releases the muxer and calls the listener once both codecs are gone.
 */
package com.widget.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import com.widget.Logger;
import com.widget.util.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 通过多路复用的方法把视频,声音封装到一个文件中
 * data through GLSurface reader for encoding;
 */
public class MediaEncoderGL {
    /**
     * MIME type given to the AAC format in setAudioCodec; the encoder itself is created from the
     * AAC type constant.
     */
    private static final String AUDIO_MIME = "audio/mp4a-latm";

    private MediaCodec codecVideo;
    private MediaCodec codecAudio;
    private MediaMuxer mediaMuxer;

    /**
     * Tracks expected but not yet added to the muxer. Each created codec and each setAudioMuxer
     * call adds one, addTrack subtracts one per newly registered track, and the muxer starts at
     * zero. E.g. video plus audio codecs give 2, and the second format change brings it to 0.
     */
    private int trackTicker;
    /**
     * Muxer track indices stay -1 until addTrack registers the track; checkState and release test
     * for -1 to tell whether a track has been added.
     */
    private int muxTrackVideo = -1;
    private int muxTrackAudio = -1;

    //字节流， 采样率*时间；
    private static final long DEFAULT_AUDIO_SAMPLES_PER_SECOND = 44100 * 2 * 1;
    /**
     * Audio samples per second, summed across channels. setAudioCodec sets it to sample rate times
     * channel count, and offerAudio divides by it to turn bytes into presentation time.
     */
    private long audioSamplesPerSecond = DEFAULT_AUDIO_SAMPLES_PER_SECOND;
    /**
     * Running byte count of PCM fed to the audio encoder, with the presentation time for the next
     * chunk below it; the first chunk is queued at 0 µs.
     */
    private int rawAudioSize = 0;
    private long audioTimeUs = 0;

    //编码线程是否已启动
    private boolean isReadyMuxer = false;
    //是否正在释放中
    private boolean isReleasing;
    /**
     * Input surface of the video encoder; frames rendered into it are encoded directly, so no
     * video bytes pass through offerVideo.
     */
    private Surface codecSurface;
    private String outputSavePath;
    private OnCompleteListener completeListener;

    /**
     * Step 1: video codec setting and init视频编码设置（buff压缩格式）
     * 获取并初始化surface
     */
    public Surface createVideoCodec(int width, int height) {
        // Builds an H.264 encoder whose input is a Surface: COLOR_FormatSurface makes it take
        // frames from createInputSurface, at about 1.9 Mbit/s and 22 frames per second with a key
        // frame every second. createInputSurface is only allowed after configure and before start,
        // so the codec is left unstarted for startVideoCodec. The IOException comes from
        // createEncoderByType, before trackTicker is counted, and in that case null is returned.
        MediaCodec mediaCodec = null;
        try {
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC/*video/avc*/, width, height);
            //创建一个可用于(从inputSurface)接收输入数据的编码器
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1925120);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 22);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            trackTicker++;
            codecVideo = mediaCodec;
            codecSurface = mediaCodec.createInputSurface();
            return codecSurface;
        } catch (IOException e) {
            e.printStackTrace();
            if (mediaCodec != null) {
                mediaCodec.release();
            }
            return null;
        }
    }

    /**
     * start codec
     */
    public void startVideoCodec() {
        // Must run after createVideoCodec has returned a surface; codecVideo is null otherwise.
        codecVideo.start();
        Logger.d("EncodeGl video start...");
    }

    /**
     * Step 2: audio codec setting and init
     *
     * @param audioSampleRate 音频采样率
     * @param channelCount    通道数
     */
    public boolean setAudioCodec(int audioSampleRate, int channelCount) {
        MediaCodec codec;
        try {
            // Unlike the video codec, the AAC encoder is started here at once, because its input
            // arrives as byte buffers through offerAudio. Any exception gives false and leaves
            // codecAudio and trackTicker unchanged.
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, AUDIO_MIME);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, audioSampleRate);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // E.g. 44100 Hz stereo gives 88200, the same as the default.
            audioSamplesPerSecond = (long) audioSampleRate * channelCount;
            codecAudio = codec;
            trackTicker++;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Step 3: audio muxer setting
     * 音频的格式直接加入封装器
     */
    public boolean setAudioMuxer(MediaFormat format) {
        // Registers an already encoded audio format with the muxer, so setOutputPath must already
        // have created mediaMuxer. addTrack undoes the increment when the audio track is new, and
        // a null format leaves the count as it was. Returns true in every case.
        if (format != null) {
            trackTicker++;
            addTrack(format, false);
        }
        return true;
    }

    /**
     * Step 4: video muxer setting and final init
     */
    public void setOutputPath(String toFile) {
        try {
            // The output is MP4. On IOException mediaMuxer stays null and outputSavePath stays
            // unset.
            mediaMuxer = new MediaMuxer(toFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            this.outputSavePath = toFile;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 编码完成回调
     */
    public void setOnCompleteListener(OnCompleteListener l) {
        this.completeListener = l;
    }

    /****************************************************************
     ********************* 编码线程基本执行流程*************************
     ***************************************************************/

    /**
     * 获取codecSurface
     */
    public Surface getCodecSurface() {
        return codecSurface;
    }

    public MediaMuxer getMediaMuxer() {
        return mediaMuxer;
    }

    public boolean isMuxerStart() {
        return isReadyMuxer;
    }

    public int getMuxTrackAudio() {
        return muxTrackAudio;
    }

    /**
     * 向音频编码器送入一个空的结束标记，结束音频编码；
     */
    public void tryCloseAudio() {
        if (codecAudio != null) {
            // A null buffer makes offerAudio queue end-of-stream, then drain and close the audio
            // codec.
            offerAudio(null, 0);
        }
    }

    public void offerVideo() {
        // The unlocked isReadyMuxer test skips checkState once the muxer runs; before that,
        // checkState may block for up to 3 s or refuse. Frames already reach the codec through the
        // surface, so this call only drains output.
        if (!isReadyMuxer && !checkState(true)) {
            return;
        }
        readToMuxer(true, false);
    }

    public void tryCloseVideo() {
        try {
            if (codecVideo != null) {
                codecVideo.signalEndOfInputStream();
                readToMuxer(true, true);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * 把一段音频数据压入编码器，buffer为null时表示结束
     */
    public void offerAudio(final byte[] buffer, final int readBytes) {
        // When checkState refuses, the call returns and this chunk is never queued.
        if (!isReadyMuxer && !checkState(false)) {
            return;
        }

        MediaCodec encoder = codecAudio;
        //取出输入队列
        ByteBuffer[] inputBufferArr = encoder.getInputBuffers();
        // Zero timeout: the call never blocks waiting for a free input buffer.
        int bufferIndex = encoder.dequeueInputBuffer(0);//获取可用缓冲区的下标
        if (bufferIndex >= 0) {
            ByteBuffer inBuffer = inputBufferArr[bufferIndex];
            ((Buffer) inBuffer).clear();
            if (buffer != null) {
                // readBytes must not exceed the input buffer's capacity or the length of buffer.
                inBuffer.put(buffer, 0, readBytes);//读取buff数据
                // The chunk is queued at the time computed after the previous chunk, so each
                // chunk's time reflects only the bytes before it.
                encoder.queueInputBuffer(bufferIndex, 0, readBytes, audioTimeUs, 0);/*加入有效数据的入队列*/
                rawAudioSize += readBytes;
                // Time comes from the running byte total and the rate and channel count passed to
                // setAudioCodec. E.g. 4096 bytes of 44.1 kHz stereo: 4096 / 2 * 1000000 / 88200 ≈
                // 23219 µs.
                audioTimeUs = (long) (rawAudioSize / 2.0 * 1000000 / audioSamplesPerSecond);//计算呈现时间
            } else {
                // End of stream carries no data; readToMuxer then runs with isEnd true.
                encoder.queueInputBuffer(bufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);/*加入空的标记编码结束的入队列*/
            }
            readToMuxer(false, (buffer == null));
        } else { //编码进度慢，先取出输出数据，暂停一下再重试
            // Draining output lets the encoder free input buffers. The method then sleeps 20 ms
            // and calls itself again, repeating until a buffer is free.
            readToMuxer(false, false);
            Helper.threadSleep(20);
            offerAudio(buffer, readBytes);
        }
    }

    /**
     * 再写一音轨
     */
    public boolean copyAudioIn(MediaExtractorBox box) {
        // Copies every remaining sample of the box's audio track straight into the muxer's audio
        // track without re-encoding, so the muxer must already be started with that track from
        // setAudioMuxer. Each sample must fit the 20 KB buffer. Flags and offset stay 0, and the
        // loop ends when readSampleData returns a negative size at end of data.
        ByteBuffer buffer = ByteBuffer.allocateDirect(20 * 1024);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.offset = 0;

        MediaMuxer mMediaMuxer = this.mediaMuxer;
        int muxTrackAudio = this.muxTrackAudio;

        MediaExtractor extractor = box.mediaExtractor;
        extractor.selectTrack(box.trackAudio);
        for (; ; ) {
            int sampleSize = extractor.readSampleData(buffer, 0);
            if (sampleSize >= 0) {
                bufferInfo.size = sampleSize;
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                mMediaMuxer.writeSampleData(muxTrackAudio, buffer, bufferInfo);
                extractor.advance();
            } else {
                break;
            }
        }
        return true;
    }

    /**
     * 取出队列一帧
     *
     * @param isVideo:是视频还是音频， 根据传递标识设置；
     * @param isEnd：判断是否编码结束 ；
     */
    private void readToMuxer(boolean isVideo, final boolean isEnd) {
        // Moves ready output of one encoder into the muxer. With isEnd the dequeue waits without
        // limit until a buffer arrives; otherwise it returns at once. Any negative status ends the
        // loop, and a format change first registers the track through addTrack. Codec-config
        // buffers are dropped because the muxer takes that data from the track format.
        MediaCodec encoder = isVideo ? codecVideo : codecAudio;
        ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        out:
        while (true) {
            int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, isEnd ? -1 : 0);
            if (encoderStatus >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    //编解码配置数据，不写入muxer；
                    ((Buffer) encoderOutputBuffers[encoderStatus]).clear();
                    encoder.releaseOutputBuffer(encoderStatus, false);
                } else if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // The end-of-stream buffer stops the loop; when isEnd is set, the encoder is
                    // then closed below.
                    break out;
                } else {
                    //混合编码器 编出一个帧 读到输出buffer数组
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    mediaMuxer.writeSampleData(isVideo ? muxTrackVideo : muxTrackAudio, encodedData, bufferInfo);
                    //给置当前缓冲的为可用状态
                    ((Buffer) encodedData).clear();
                    encoder.releaseOutputBuffer(encoderStatus, false);
                }
            } else {
                if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    addTrack(encoder.getOutputFormat(), isVideo);
                }
                break out;
            }
        }

        // Closing releases this codec and, once both codecs are gone, the muxer.
        if (isEnd) {
            close(isVideo);
        }
    }

    /**
     * Decides whether a feeder may go on while the muxer has not started. Once release has set
     * isReleasing it refuses. If this stream's track is already registered, it waits up to 3000 ms
     * for addTrack or release to notify, then allows only if the muxer is running. If its own
     * track is still missing it allows, since only more encoding yields the format change that
     * registers it.
     */
    private synchronized boolean checkState(boolean isVideo) {
        if (isReadyMuxer) {
        } else {
            if (isReleasing) {
                //主动取消任务退出；
                return false;
            } else if (isVideo && muxTrackVideo >= 0) { //视频轨道已加入，等待另一轨道；
                try {
                    this.wait(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!isVideo && muxTrackAudio >= 0) {//音频轨道已加入，等待另一轨道；
                try {
                    this.wait(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                //自己的轨道还未加入，继续编码以取得输出格式；
                return true;
            }

            if (!isReadyMuxer) {
                Logger.e("wait timeout for another track ready. isVideo:" + isVideo);
                return false;
            }
        }
        return true;
    }

    /**
     * Registers each kind of track only the first time, so a repeated format change neither adds a
     * second track nor lowers trackTicker twice. Shares the object lock with checkState, so the
     * notifyAll that follows a start reaches threads waiting there.
     */
    private synchronized void addTrack(MediaFormat outputFormat, boolean isVideo) {
        if (isVideo == false && muxTrackAudio == -1) {
            muxTrackAudio = mediaMuxer.addTrack(outputFormat);
            trackTicker--;
        } else if (isVideo && muxTrackVideo == -1) {
            muxTrackVideo = mediaMuxer.addTrack(outputFormat);
            trackTicker--;
        }

        //所有轨道都已加入后启动muxer
        if (trackTicker == 0) {
            mediaMuxer.start();
            isReadyMuxer = true;
            this.notifyAll();//唤醒checkState的wait
        }
    }

    //编码线程结束了
    private void close(boolean isVideo) {
        // Stops and releases only the codec chosen by isVideo, so each stream closes on its own,
        // and codecSurface is released once the video codec is gone. The muxer is released once
        // both codec fields are null, and the listener runs whenever the muxer is null at the end
        // of a call. E.g. if audio ends first the muxer remains, and when video ends the muxer is
        // released and onComplete fires.
        try {
            if (codecAudio != null && !isVideo) {
                codecAudio.stop();
                codecAudio.release();
                codecAudio = null;
            }
            if (codecVideo != null && isVideo) {
                codecVideo.stop();
                codecVideo.release();
                codecVideo = null;
            }
            if (mediaMuxer != null && codecAudio == null && codecVideo == null) {
                mediaMuxer.release();
                mediaMuxer = null;
            }
            if (codecSurface != null && codecVideo == null) {
                codecSurface.release();
            }
            //两路编码都结束后muxer为null
            if (mediaMuxer == null && completeListener != null) {
                completeListener.onComplete();
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        if (Logger.isDebug()) {
            Logger.d("MediaEncoderGL closeed....." + mediaMuxer + " a::" + codecAudio + " v::" + codecVideo);
        }
    }

    //强制清理所有资源
    private void forceClean() {
        // Releases the codecs, muxer and surface without stopping them, deletes the file at
        // outputSavePath, and calls the listener once, clearing it so it cannot fire again from
        // here.
        try {
            if (codecAudio != null) {
                codecAudio.release();
                codecAudio = null;
            }
            if (codecVideo != null) {
                codecVideo.release();
                codecVideo = null;
            }
            if (mediaMuxer != null) {
                mediaMuxer.release();
                mediaMuxer = null;
            }
            if (codecSurface != null) {
                codecSurface.release();
                codecSurface = null;
            }
            if (outputSavePath != null) {//删除muxer的输出文件；
                new File(outputSavePath).delete();
            }
            if (completeListener != null) {
                completeListener.onComplete();
                completeListener = null;
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        if (Logger.isDebug()) {
            Logger.d("MediaEncoderGL forced release...");
        }
    }

    /**
     * 释放内部资源
     */
    public void release() {
        // isReleasing makes any later or waiting checkState refuse; the notifyAll below wakes
        // threads already waiting so they return at once.
        isReleasing = true;
        if (!isReadyMuxer) {
            synchronized (this) {
                this.notifyAll();
            }
            //muxer未开始，直接关闭两路编码器；
            close(true);
            close(false);
        } else {
            //muxer已开始，按正常流程结束编码；
            if (muxTrackAudio != -1) {
                // After the muxer starts, only streams whose track was registered are ended; each
                // drains to end-of-stream, so close runs through readToMuxer.
                tryCloseAudio();
            }
            if (muxTrackVideo != -1) {
                tryCloseVideo();
            }
        }
    }
}
