/*
 * Plays the first video track of a file by decoding it straight onto a Surface on a background
 * thread. The constructor opens the file and picks the track, and startDecode creates the codec
 * bound to the surface and starts the thread. That thread loops until end of stream, then releases
 * the codec and extractor. The Callback paces output: while isBusyRender returns true no frame is
 * released to the surface, and onDecodeOver fires when the end-of-stream buffer comes out.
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

public class MediaDecoderAsynGL
{
    String  mimeVideo;
    MediaFormat mediaFormat;

    private MediaCodec mediaCodec;
    Callback callback;
    int trackVideo;
    /**
     * Presentation time in microseconds of the last frame released to the surface; the decode
     * thread writes it and getPosition reads it.
     */
    private long timepos;
    private MediaExtractor mediaExtractor;

    /**
     * If the file can't be opened, the extractor is released right away and mimeVideo and
     * mediaFormat stay unset.
     */
    public MediaDecoderAsynGL(String path, Callback callback)
    {
        this.callback = callback;
        mediaExtractor = new MediaExtractor();
        try
        {
            mediaExtractor.setDataSource(path);
            final int trackcount = mediaExtractor.getTrackCount();
            for(int i=0;i<trackcount;i++)
            {
                MediaFormat fmt = mediaExtractor.getTrackFormat(i);
                String mime=fmt.getString(MediaFormat.KEY_MIME).toLowerCase();
                if(mime.contains("video"))
                {
                    mimeVideo=mime;
                    mediaFormat=fmt;
                    trackVideo=i;
                    // Stops at the first video track; audio tracks are ignored.
                    break;
                }
            }

        } catch (IOException e)
        {
            e.printStackTrace();
            release();
        }
    }

    public int getWidth()
    {
        return mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
    }

    public int getHeight()
    {
        return mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
    }

    public long getPosition()
    {
        return timepos;
    }

    public void startDecode(Surface surface)
    {
        try
        {
            mediaCodec = MediaCodec.createDecoderByType(mimeVideo);
            // Passing the surface makes the codec render frames itself, so output buffers are
            // released with render set to true instead of being copied.
            mediaCodec.configure(mediaFormat,surface,null,0);
            mediaCodec.start();
            mediaExtractor.selectTrack(trackVideo);

        } catch (Exception e)
        {
            e.printStackTrace();
            release();
            return;
        }

        // The thread handles cleanup: release runs as soon as decoding returns.
        new Thread()
        {
            public void run()
            {
                doDecodeVideo();
                release();
            }
        }.start();
    }

    /**
     * Feeds samples until no input buffer is free, then drains at most one output buffer per pass,
     * waiting up to 3 ms for it.
     */
    private void doDecodeVideo()
    {
        MediaCodec mCodecVideo = mediaCodec;
        MediaExtractor mExtractor = mediaExtractor;

        ByteBuffer[] mInputBuffers = mCodecVideo.getInputBuffers();
        ByteBuffer[] mOutputBuffers = mCodecVideo.getOutputBuffers();

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        boolean isInputEnd = false;
        long timeStamp = 0;

        while (true)
        {
            if (!isInputEnd)
            {
                int inputBufIndex = mCodecVideo.dequeueInputBuffer(0);

                if (inputBufIndex >= 0)
                {
                    ByteBuffer inputBuffer = mInputBuffers[inputBufIndex];

                    int sampleSize = mExtractor.readSampleData(inputBuffer, 0);

                    if (sampleSize < 0)
                    {
                        sampleSize = 0;
                        isInputEnd = true;
                    }
                    else
                    {
                        timeStamp = mExtractor.getSampleTime();
                    }

                    mCodecVideo.queueInputBuffer(inputBufIndex, 0, sampleSize, timeStamp,
                            isInputEnd ? MediaCodec.BUFFER_FLAG_END_OF_STREAM: 0);

                    if(!isInputEnd)
                    {
                        mExtractor.advance();
                        continue;
                    }
                }
            }

            // wait while the renderer is still busy
            if(callback.isBusyRender())
            {
                // Input is still fed on each pass, but no output is dequeued until the renderer is
                // free, which holds decoding to the rendering pace.
                Helper.threadSleep(10);
                continue;
            }

            int outputBufIndex = mCodecVideo.dequeueOutputBuffer(info, 3000);
            if (outputBufIndex >= 0 && info.size > 0)
            {
                ByteBuffer outputBuf = mOutputBuffers[outputBufIndex];
                outputBuf.clear();
                // Render set to true sends this frame to the surface, and timepos then records its
                // timestamp.
                mCodecVideo.releaseOutputBuffer(outputBufIndex, true);
                timepos=info.presentationTimeUs;
            }

            if (outputBufIndex ==MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                Helper.threadSleep(10);
            }
            else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
                mOutputBuffers = mCodecVideo.getOutputBuffers();
            }
            else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                // nothing to do, the surface follows the new format
            }
            else
            {
                // Only an end-of-stream flag in info ends the loop; it is checked for real buffer
                // indices and for any code other than the three handled above.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    callback.onDecodeOver();
                    return;
                }
            }
        }
    }

    /**
     * Stops and releases the codec if one exists, and releases the extractor. Both fields are then
     * nulled, so a second call only logs.
     */
    public void release()
    {
        if (mediaCodec != null)
        {
            mediaCodec.stop();
            mediaCodec.release();
        }

        if (mediaExtractor != null)
        {
            mediaExtractor.release();
        }

        mediaCodec = null;
        mediaExtractor = null;

        Logger.d("MediaDecoderGL released...");
    }

    /**
     * Both methods are called on the decode thread.
     */
    public interface Callback
    {
        boolean isBusyRender();

        void onDecodeOver();
    }

}
