/*
 * Decodes the video and audio tracks of a local media file into raw byte arrays, using
 * MediaExtractor and MediaCodec, in either of two modes. initMedia must run first to open the file
 * and record the tracks. startDecode then creates the codecs and, on a background thread, pushes
 * every decoded frame and sample to the listeners, video first and then audio. getDecodeVideo and
 * getDecodeAudio instead return one decoded buffer per call, and they rely on the codecs that
 * startDecode created. Both modes share one extractor, so the selectTrack field records which
 * track is selected, and each path switches it before reading.
 */
package com.widget.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class MediaDecoder
{
    /**
     * Holds the extractor's video track format after initMedia. It is then replaced by the codec's
     * output format, once by createDecoder and again on every format-change event. getWidth,
     * getHeight and getOutputColorFormat read whichever format is current.
     */
    private MediaFormat mFormatVideo=null;
    private MediaFormat mFormatAudio=null;

    private MediaFormat mFormatVideoOutput=null;
    /**
     * Holds the audio codec's output format, refreshed in createDecoder and on each format-change
     * event.
     */
    private MediaFormat mFormatAudioOutput=null;

    private MediaCodec mCodecVideo=null;
    private MediaCodec mCodecAudio=null;

    private MediaExtractor mExtractor =null;
    private String mFilePath =null;
    private String mimeVideo;
    private String mimeAudio;

    /**
     * Set by putDecodeVideo or putDecodeAudio once the extractor has no more samples for that
     * track. Together with the counters below, these flags tell the pull methods when to return
     * null.
     */
    boolean isTrackEndV,isTrackEndA;
    /**
     * Pull-mode counters: input counts samples queued to the codec, and output counts buffers
     * handed back to the caller. Their difference is the number of frames in flight.
     */
    int inputFrameIndexV,outputFrameIndexV;
    int inputFrameIndexA,outputFrameIndexA;

    OnFrameOkListener mFrameListener=null;
    OnAudioOkListener audioSampleListener=null;

    /**
     * Track indices found by initMedia; -1 means the file has no such track.
     */
    int trackVideo=-1;
    int trackAudio=-1;

    /**
     * Opens filePath and scans its tracks by MIME type. The loop never stops early, so if several
     * tracks match, the last video track and the last audio track win. Returns false when the file
     * can't be opened or has neither kind of track.
     */
    public boolean initMedia(final String filePath)
    {
        // A previous file is released through close() before the new extractor replaces it, so
        // calling initMedia twice frees the old codecs first.
        if(mFilePath==null)
        {}
        else
        {
            close();
        }
        mFilePath=filePath;

        mExtractor=new MediaExtractor();
        try
        {
            mExtractor.setDataSource(mFilePath);

        }catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }

        final int trackcount = mExtractor.getTrackCount();

        for(int i=0;i<trackcount;i++)
        {
            MediaFormat fmt = mExtractor.getTrackFormat(i);
            // Lower-casing lets the contains checks match MIME types regardless of their case.
            String mime=fmt.getString(MediaFormat.KEY_MIME).toLowerCase(Locale.UK);
            if(mime.contains("video"))
            {
                mFormatVideo = fmt;
                trackVideo=i;
                mimeVideo=mime;
            }
            else if(mime.contains("audio"))
            {
                mFormatAudio = fmt;
                trackAudio=i;
                mimeAudio=mime;
            }
        }

        if(mFormatVideo == null && mFormatAudio == null)
        {
            return false;
        }

        return true;
    }

    /**
     * Creates the requested codecs on the calling thread, so onFrameStart fires there, then
     * returns true at once while a new thread decodes. onFrameAvailable, onFrameEnd, onSample and
     * onSampleEnd arrive on that thread. A track is decoded only when its flag is set, its
     * listener is registered and the file has that track.
     */
    public boolean startDecode(final boolean video,final boolean audio)
    {
        boolean isOk = createDecoder(video, audio);
        if (!isOk)
        {
            return false;
        }
        new Thread(new Runnable()
        {
            public void run()
            {
                long t1=System.currentTimeMillis();

                if(mFrameListener!=null&&video == true)
                {
                    if(trackVideo>=0)
                    {
                        mExtractor.selectTrack(trackVideo);
                        selectTrack=trackVideo;
                        doDecodeVideo();
                        mFrameListener.onFrameEnd();
                    }
                }

                if(audioSampleListener!=null&&audio == true)
                {
                    if(trackAudio>=0)
                    {
                        // The video pass leaves the extractor at the end of the file. The video
                        // track is therefore dropped and the read position rewound to the start
                        // before the audio pass.
                        if(selectTrack>=0)
                        {
                            mExtractor.unselectTrack(selectTrack);
                        }
                        mExtractor.selectTrack(trackAudio);
                        mExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        selectTrack=trackAudio;
                        doDecodeAudio();
                        audioSampleListener.onSampleEnd();
                    }
                }

                long t2=System.currentTimeMillis();
                // Elapsed time in whole seconds; integer division turns 2500 ms into 2.
                long t = (t2 - t1)/1000;
                System.out.println("hello..startDecode all elapse time..."+t);
            }
        }).start();

        return true;
    }

    /**
     * Builds, configures and starts each requested codec without an output surface, so decoded
     * data stays in the codec's ByteBuffers for the copy loops. Throws IllegalStateException if
     * that codec already exists, so only one startDecode can succeed between calls to close().
     * Returns false when no codec can be created for the MIME type.
     */
    private boolean createDecoder(boolean video,boolean audio)
    {
        try
        {
            if(video == true && trackVideo>=0)
            {
                if(mCodecVideo!=null)
                {
                    throw new IllegalStateException("codecVideo already exists.");
                }

                mCodecVideo = MediaCodec.createDecoderByType(mimeVideo);
                // Requests YUV 4:2:0 semi-planar output. mFormatVideo is then replaced by the
                // codec's own output format, so getOutputColorFormat reports what the codec chose
                // rather than this request.
                mFormatVideo.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                mCodecVideo.configure(mFormatVideo,null,null,0);
                mCodecVideo.start();
                mFormatVideo = mCodecVideo.getOutputFormat();

                if(mFrameListener!=null)
                {
                    mFrameListener.onFrameStart();
                }
            }

            if(audio == true)
            {
                if(mCodecAudio!=null)
                {
                    throw new IllegalStateException("codecAudio already exists.");
                }
                mCodecAudio = MediaCodec.createDecoderByType(mimeAudio);
                mCodecAudio.configure(mFormatAudio,null,null,0);
                mCodecAudio.start();
                mFormatAudioOutput=mCodecAudio.getOutputFormat();
            }

        }catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Releases both codecs and the extractor, and returns the state fields to their starting
     * values: selectTrack to -2, the track indices to -1 and the pull counters to 0. After this, a
     * new initMedia and startDecode begin from scratch.
     */
    public void close()
    {

        if(mCodecVideo!=null)
        {
            mCodecVideo.release();
        }

        if(mCodecAudio!=null)
        {
            mCodecAudio.release();
        }

        if(mExtractor!=null)
        {
            mExtractor.release();
        }

        mCodecVideo=null;
        mCodecAudio=null;
        mExtractor =null;

        mFormatVideo=null;
        mFormatAudio=null;

        mFormatVideoOutput=null;
        mFormatAudioOutput=null;

        isTrackEndV=false;
        isTrackEndA=false;
        inputFrameIndexA=0;
        inputFrameIndexV=0;
        outputFrameIndexA=0;
        outputFrameIndexV=0;
        selectTrack=-2;
        trackVideo=-1;
        trackAudio=-1;
        frameOuputBuf=null;
    }

    /**
     * Receives decoded video. onFrameStart is called once when the codec starts, onFrameAvailable
     * once per output buffer with a reused array, and onFrameEnd after the whole track is decoded.
     */
    public static interface OnFrameOkListener
    {
        public void onFrameStart();
        public void onFrameAvailable(byte[] frame);
        public void onFrameEnd();
    }

    /**
     * Receives decoded audio. The size argument of onSample gives the number of valid bytes,
     * because the array passed may be longer than one buffer.
     */
    public static interface OnAudioOkListener
    {
        public void onSample(byte[] sample,int size);
        public void onSampleEnd();
    }

    public void setFrameListener(OnFrameOkListener listener)
    {
        this.mFrameListener=listener;
    }

    public void setAudioSampleListener(OnAudioOkListener listener)
    {
        this.audioSampleListener=listener;
    }

    /**
     * Valid only after initMedia has found a video track; after createDecoder it reads the codec's
     * output format.
     */
    public int getWidth()
    {
        return mFormatVideo.getInteger(MediaFormat.KEY_WIDTH);
    }

    public int getHeight()
    {
        return mFormatVideo.getInteger(MediaFormat.KEY_HEIGHT);
    }

    public int getOutputColorFormat()
    {
        return mFormatVideo.getInteger(MediaFormat.KEY_COLOR_FORMAT);
    }

    public MediaFormat getVideoMediaForamt()
    {
        return mFormatVideo;
    }

    public MediaFormat getAudioMediaFormat()
    {
        return mFormatAudio;
    }


    /**
     * Decodes the whole selected video track in one loop. Each pass first feeds samples into free
     * input buffers, looping back through continue until none is free or the end-of-stream marker
     * is queued. It then waits up to 10 ms for one output buffer and copies it for
     * onFrameAvailable. The loop ends once the marker is queued and as many buffers have come out
     * as samples went in.
     */
    private void doDecodeVideo()
    {
        long presentationTimeUs = 0;

        ByteBuffer[] mInputBuffers = mCodecVideo.getInputBuffers();
        ByteBuffer[] mOutputBuffers = mCodecVideo.getOutputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        boolean inputDone = false;
        boolean outputDone = false;

        byte[] frameBuf=null;

        int inFrameIndex=0;
        int outFrameIndex=0;

        while (!outputDone)
        {
            if (!inputDone)
            {
                int inputBufIndex = mCodecVideo.dequeueInputBuffer(0);

                if (inputBufIndex >= 0)
                {
                    ByteBuffer inputBuf = mInputBuffers[inputBufIndex];
                    int chunkSize = mExtractor.readSampleData(inputBuf, 0);
                    if (chunkSize < 0)
                    {
                        // The end-of-stream buffer carries no data but is still queued so the
                        // codec flushes its remaining frames; it reuses the last sample time.
                        chunkSize=0;
                        inputDone = true;
                    }
                    else
                    {
                        inFrameIndex++;
                        presentationTimeUs = mExtractor.getSampleTime();
                    }

                    mCodecVideo.queueInputBuffer(inputBufIndex, 0, chunkSize,
                            presentationTimeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    if(!inputDone)
                    {
                        mExtractor.advance();
                        continue;
                    }
                }
            }

            boolean decodeDone=false;

            if(inputDone&&outFrameIndex>=inFrameIndex)
            {
                decodeDone = true;
            }

            if(!decodeDone)
            {
                int outputBufIndex = mCodecVideo.dequeueOutputBuffer(info, 10000);
                if(outputBufIndex>=0)
                {
                    ByteBuffer outputBuf = mOutputBuffers[outputBufIndex];

                    // The array is sized from the first output buffer and then reused, so every
                    // onFrameAvailable call gets the same array. A listener that keeps a frame has
                    // to copy it before the next callback.
                    if(frameBuf==null)
                    {
                        frameBuf = new byte[info.size];
                    }

                    outputBuf.get(frameBuf);

                    outFrameIndex++;
                    outputBuf.clear();

                    mFrameListener.onFrameAvailable(frameBuf);
                    mCodecVideo.releaseOutputBuffer(outputBufIndex, false);
                }
                else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    // The cached output buffer array is refreshed here, so later indices point
                    // into the codec's current buffers.
                    mOutputBuffers = mCodecVideo.getOutputBuffers();
                }
                else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    mFormatVideo = mCodecVideo.getOutputFormat();
                    System.out.println("####### output format changed...");
                }
            }
            else
            {
                outputDone = true;
            }
        }
        return;
    }

    /**
     * Index of the track currently selected on the shared extractor; -2 means none. Only values of
     * 0 or more are unselected before switching.
     */
    int selectTrack=-2;
    /**
     * Switches the extractor to the video track if needed, then queues samples into every free
     * input buffer until none is left or the track ends. Each queued sample is counted in
     * inputFrameIndexV. It never waits, because dequeueInputBuffer(0) returns at once.
     */
    private void putDecodeVideo()
    {
        if(selectTrack!=trackVideo)
        {
            if(selectTrack>=0)
            {
                mExtractor.unselectTrack(selectTrack);
            }
            mExtractor.selectTrack(trackVideo);
            selectTrack=trackVideo;
        }

        long presentationTimeUs = 0;
        do
        {
            int inputBufIndex = mCodecVideo.dequeueInputBuffer(0);
            if (inputBufIndex < 0)
            {
                break;
            }

            ByteBuffer inputBuf = mCodecVideo.getInputBuffers()[inputBufIndex];
            int chunkSize = mExtractor.readSampleData(inputBuf, 0);
            boolean inputDone=false;
            if (chunkSize < 0)
            {
                chunkSize=0;
                inputDone = true;
                isTrackEndV=true;
            }
            else
            {
                inputFrameIndexV++;
                presentationTimeUs = mExtractor.getSampleTime();
            }

            mCodecVideo.queueInputBuffer(inputBufIndex, 0, chunkSize,
                    presentationTimeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

            if(inputDone)
            {
                break;
            }
            mExtractor.advance();
        }while(true);

        return;
    }

    /**
     * Pull-mode video: returns one decoded frame per call, or null after the last frame. Input is
     * topped up only while fewer than four frames are in flight; for example, with 7 queued and 4
     * returned the difference is 3, so more samples are queued. When no output is ready it sleeps
     * 10 ms and calls itself again, and buffer-array and format changes also retry by recursion.
     */
    public byte[] getDecodeVideo()
    {
        if(isTrackEndV&&outputFrameIndexV>=inputFrameIndexV)
        {
            return null;
        }

        if(!isTrackEndV&&inputFrameIndexV-outputFrameIndexV<4)
        {
            putDecodeVideo();
        }


        // The output buffer array is fetched fresh on each call, so a buffer-array change needs
        // only the retry below.
        ByteBuffer[] mOutputBuffers = mCodecVideo.getOutputBuffers();
        int outputBufIndex = mCodecVideo.dequeueOutputBuffer(bufferInfo, 10000);

        if (outputBufIndex >= 0)
        {
            ByteBuffer outputBuf = mOutputBuffers[outputBufIndex];

            // Sized from the first frame and reused, so each returned array is the same object and
            // is overwritten by the next call.
            if(frameOuputBuf==null)
            {
                frameOuputBuf = new byte[bufferInfo.size];
            }

            outputBuf.get(frameOuputBuf);

            outputFrameIndexV++;
            outputBuf.clear();
            mCodecVideo.releaseOutputBuffer(outputBufIndex, false);

            return frameOuputBuf;

        }
        else if(outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            try
            {
                Thread.sleep(10);
            }catch(Exception e)
            {
                e.printStackTrace();
            }

            return getDecodeVideo();
        }
        else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
            return getDecodeVideo();
        }
        else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            mFormatVideo=mCodecVideo.getOutputFormat();
            System.out.println("####### hello...output format changed...");
            return getDecodeVideo();
        }

        // Reached only for codes other than the three handled above.
        return null;
    }

    /**
     * Shared by getDecodeVideo and getDecodeAudio; dequeueOutputBuffer fills it with the size and
     * flags of the returned buffer.
     */
    MediaCodec.BufferInfo bufferInfo=new MediaCodec.BufferInfo();
    byte[]frameOuputBuf;

    ///////////////////////////////////////AUDIO
    private void doDecodeAudio()
    {
        // Uses the same feed-then-drain loop as doDecodeVideo, with two differences. An output
        // buffer carrying the end-of-stream flag also ends the loop. Only info.size bytes are
        // copied, into an array that grows when a larger buffer arrives.
        long presentationTimeUs = 0;

        ByteBuffer[] mInputBuffers = mCodecAudio.getInputBuffers();
        ByteBuffer[] mOutputBuffers = mCodecAudio.getOutputBuffers();

        byte[] sampleBuf=new byte[0];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        boolean inputDone = false;
        boolean outputDone = false;

        int inFrameIndex=0;
        int outFrameIndex=0;

        while (!outputDone)
        {
            if (!inputDone)
            {
                int inputBufIndex = mCodecAudio.dequeueInputBuffer(0);

                if (inputBufIndex >= 0)
                {
                    ByteBuffer inputBuf = mInputBuffers[inputBufIndex];
                    int chunkSize = mExtractor.readSampleData(inputBuf, 0);
                    if (chunkSize < 0)
                    {
                        chunkSize=0;
                        inputDone = true;
                    }
                    else
                    {
                        inFrameIndex++;
                        presentationTimeUs = mExtractor.getSampleTime();
                    }

                    mCodecAudio.queueInputBuffer(inputBufIndex, 0, chunkSize,
                            presentationTimeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    if(!inputDone)
                    {
                        mExtractor.advance();
                        continue;
                    }
                }
            }

            boolean decodeDone=false;

            if(inputDone&&outFrameIndex>=inFrameIndex)
            {
                decodeDone = true;
            }

            if(!decodeDone)
            {
                int outputBufIndex = mCodecAudio.dequeueOutputBuffer(info, 10000);
                if(outputBufIndex>=0)
                {
                    ByteBuffer outputBuf = mOutputBuffers[outputBufIndex];

                    // The array only grows, so onSample also receives info.size to tell how many
                    // leading bytes are valid.
                    if(sampleBuf.length<info.size)
                    {
                        sampleBuf=new byte[info.size];
                    }

                    outputBuf.get(sampleBuf, 0, info.size);

                    outFrameIndex++;
                    outputBuf.clear();

                    audioSampleListener.onSample(sampleBuf,info.size);
                    mCodecAudio.releaseOutputBuffer(outputBufIndex, false);
                    // The end-of-stream flag ends decoding even when the output count has not yet
                    // reached the input count.
                    if((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0)
                    {
                        outputDone = true;
                    }
                }
                else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    mOutputBuffers = mCodecAudio.getOutputBuffers();
                }
                else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    mFormatAudioOutput = mCodecAudio.getOutputFormat();
                    System.out.println("####### output format changed...");
                }
            }
            else
            {
                outputDone = true;
            }
        }
        return;
    }

    public void resestDecodeAudio()
    {
        // Only the extractor is rewound; the codec and the frame counters keep their state.
        mExtractor.seekTo(0,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    /**
     * Audio counterpart of putDecodeVideo: selects the audio track, unselecting any other track
     * first, and fills every free input buffer. It sets isTrackEndA once the extractor has no more
     * samples.
     */
    private void putDecodeAudio()
    {
        if(selectTrack!=trackAudio)
        {
            if(selectTrack>=0)
            {
                mExtractor.unselectTrack(selectTrack);
            }
            mExtractor.selectTrack(trackAudio);
            selectTrack=trackAudio;
        }

        long presentationTimeUs = 0;
        do
        {
            int inputBufIndex = mCodecAudio.dequeueInputBuffer(0);
            if (inputBufIndex < 0)
            {
                break;
            }

            ByteBuffer inputBuf = mCodecAudio.getInputBuffers()[inputBufIndex];
            int chunkSize = mExtractor.readSampleData(inputBuf, 0);
            boolean inputDone=false;
            if (chunkSize < 0)
            {
                chunkSize=0;
                inputDone = true;
                isTrackEndA=true;
            }
            else
            {
                inputFrameIndexA++;
                presentationTimeUs = mExtractor.getSampleTime();
            }

            mCodecAudio.queueInputBuffer(inputBufIndex, 0, chunkSize,
                    presentationTimeUs, inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

            if(inputDone)
            {
                break;
            }
            mExtractor.advance();
        }while(true);

        return;
    }

    byte[]sampleOutputBuf=new byte[0];
    /**
     * Pull-mode audio, with the same four-in-flight rule and retry by recursion as getDecodeVideo.
     */
    public byte[] getDecodeAudio()
    {
        if(isTrackEndA&&outputFrameIndexA>=inputFrameIndexA)
        {
            return null;
        }

        if(!isTrackEndA&&inputFrameIndexA-outputFrameIndexA<4)
        {
            putDecodeAudio();
        }

        ByteBuffer[] mOutputBuffers = mCodecAudio.getOutputBuffers();
        int outputBufIndex = mCodecAudio.dequeueOutputBuffer(bufferInfo, 10000);

        if (outputBufIndex >= 0)
        {
            ByteBuffer outputBuf = mOutputBuffers[outputBufIndex];

            // Reallocated whenever the size differs, so the returned array's length always equals
            // the decoded buffer's size. The array is still shared between calls.
            if(sampleOutputBuf.length!=bufferInfo.size)
            {
                sampleOutputBuf = new byte[bufferInfo.size];
            }

            outputBuf.get(sampleOutputBuf);

            outputFrameIndexA++;
            outputBuf.clear();
            mCodecAudio.releaseOutputBuffer(outputBufIndex, false);
            if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0)
            {
                // On the end-of-stream buffer the output count is set equal to the input count, so
                // the next call sees the track as finished and returns null.
                outputFrameIndexA=inputFrameIndexA;
            }

            return sampleOutputBuf;

        }
        else if(outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            try
            {
                Thread.sleep(10);
            }catch(Exception e)
            {
                e.printStackTrace();
            }

            return getDecodeAudio();
        }
        else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
            return getDecodeAudio();
        }
        else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
            mFormatAudioOutput=mCodecAudio.getOutputFormat();
            System.out.println("####### hello...output format changed...");
            return getDecodeAudio();
        }

        return null;
    }
}
