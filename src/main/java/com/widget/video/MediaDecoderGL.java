/*
 * Decodes the video tracks of a list of clips one after another onto a caller-supplied Surface,
 * trimming each clip to its configured start and end. init opens a MediaExtractor on the current
 * clip and picks its first video and audio tracks, and startDecode builds a decoder bound to the
 * surface. The caller then calls readFrame repeatedly: FRAME_RET_CONTINUE means a frame was
 * handled, FRAME_RET_SWITCH means call switchNext for the next clip, and FRAME_RET_END means the
 * last clip is done. timeline holds the output-time offset of the current clip, so getPosition
 * counts across all clips.
 */
package com.widget.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.widget.Logger;
import com.widget.util.Helper;
import com.widget.video.editor.EditorScheme;
import com.widget.video.editor.FAttr;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaDecoderGL {
	private MediaExtractor mediaExtractor;
	private MediaCodec mediaCodec;

	MediaFormat formatAudio;
	MediaFormat mediaFormat;
	String mimeVideo;
	int trackVideo = -1;
	int trackAudio = -1;
	private Surface surface;

	ByteBuffer[] mCodecInputBuffers;
	ByteBuffer[] mCodecOutputBuffers;
	private String[] videos;
	private FAttr[] attrs;
	private int indexV;
	private long timepos;
	/**
	 * Progress points per clip on a 0 to 97 scale with integer division: two clips give 9700 / 200
	 * = 48, so progress tops out just under 96.
	 */
	private final int UNIT_PROGRESS;
	private long timeline;

	private int heightExtracor;

	public static final int FRAME_RET_CONTINUE = 0;
	public static final int FRAME_RET_END = FRAME_RET_CONTINUE + 1;
	public static final int FRAME_RET_SWITCH = FRAME_RET_CONTINUE + 2;
	long clipStart;
	boolean isCheckClipBegin;
	long clipEnd;
	boolean isCheckClipEnd;
	long durationUs = Integer.MAX_VALUE;// 微秒
	MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	boolean isSawEnd;

	public MediaDecoderGL(EditorScheme scheme) {
		videos = scheme.gotVideos();
		attrs = scheme.gotFragAttrs();

		UNIT_PROGRESS = 9700 / (100 * videos.length);
		init();
	}

	public void switchNext() {
		release();
		indexV++;
		// If decoding ran past the container duration, the estimate below uses the longer decoded
		// length; init then resets durationUs for the new clip.
		if (timepos > durationUs) {
			durationUs = timepos;
		}
		timepos = 0;
		// The offset comes from the clip just finished, since indexV has already moved on.
		// base adds back the start trim that startDecode subtracted for that clip.
		long base = timeline + clipStart;
		timeline = attrs[indexV - 1].muxAudioTimelineUs;

		if (timeline <= 0) {
			// no muxer timeline: estimate from the clip length plus a small gap
			timeline = base + (attrs[indexV - 1].clipEnd > 0 ? clipEnd : durationUs) - clipStart
					+ 30000;
			Logger.w("Muxer audio timeline not exist.");
		}
		// startDecode reuses the surface saved by the first call and subtracts the new clip's
		// start trim from timeline.
		init();
		startDecode(surface);
	}

	private void init() {
		clipStart = 0;
		// Trim values in attrs are milliseconds; they are scaled to microseconds to compare with
		// presentation times.
		if (attrs[indexV].clipStart > 0) {
			isCheckClipBegin = true;
			clipStart = attrs[indexV].clipStart * 1000L;
		}
		if (attrs[indexV].clipEnd > 0) {
			isCheckClipEnd = true;
			clipEnd = attrs[indexV].clipEnd * 1000L;
		}

		mediaExtractor = new MediaExtractor();
		try {
			mediaExtractor.setDataSource(videos[indexV]);
			long durationTamp = 0;

			int trackCount = mediaExtractor.getTrackCount();
			for (int i = 0; i < trackCount; i++) {
				MediaFormat format = mediaExtractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME)
						.toLowerCase();
				long duration = format.getLong(MediaFormat.KEY_DURATION);
				if (duration > durationTamp) {
					durationTamp = duration;
				}
				// Only the first video and first audio track are taken; release resets both
				// indices to -1 so the next clip is scanned afresh.
				if (trackVideo == -1 && mime.contains("video")) {
					mimeVideo = mime;
					mediaFormat = format;
					// The container height is kept because mediaFormat may later be replaced by
					// the decoder's output format.
					heightExtracor = getHeight();
					trackVideo = i;
				} else if (trackAudio == -1 && mime.contains("audio")) {
					formatAudio = format;
					trackAudio = i;
				}
			}

			durationUs = durationTamp;

		} catch (IOException e) {
			e.printStackTrace();
			release();
		}

	}

	public MediaFormat getFormatAudio() {
		return formatAudio;
	}

	public int getWidth() {
		return mediaFormat.getInteger("width");
	}

	public int getHeight() {
		return mediaFormat.getInteger("height");
	}

	/**
	 * Compares the current format's height with the container height; e.g. 1080 from the file and
	 * 1088 from the decoder give 1080 / 1090 ≈ 0.991, otherwise 1.
	 */
	public float getHeightFactor() {
		int h = getHeight();
		if (h > heightExtracor) {
			h += 2;
			return heightExtracor * 1f / h;
		}

		return 1;
	}

	public int getMediaIndex() {
		return indexV;
	}

	public long getPosition() {
		// timeline already has clipStart subtracted: offset 5,000,000 with a 2,000,000 µs trim
		// becomes 3,000,000, so the first kept frame at 2,000,000 maps to 5,000,000.
		return timeline + timepos;
	}

	public long getUnitPosition() {
		return timepos;
	}

	public int getProgress() {
		// Multiplying before dividing keeps the fraction: clip 1 of two, halfway through, gives 48
		// + 24 = 72.
		return (int) (indexV * UNIT_PROGRESS + timepos * UNIT_PROGRESS
				/ durationUs);
	}

	public void startDecode(Surface mSurface) {
		isSawEnd = false;
		surface = mSurface;
		try {
			mediaCodec = MediaCodec.createDecoderByType(mimeVideo);
			mediaCodec.configure(mediaFormat, mSurface, null, 0);
			mediaCodec.start();

			mediaExtractor.selectTrack(trackVideo);
			// Seeking to the previous sync frame lands at or before clipStart, so readFrame drops
			// frames until it reaches it.
			if (isCheckClipBegin) {
				mediaExtractor.seekTo(clipStart,
						MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				timeline -= clipStart;
			}

			mCodecInputBuffers = mediaCodec.getInputBuffers();
			mCodecOutputBuffers = mediaCodec.getOutputBuffers();
			offer();
			readFrame();
		} catch (Exception e) {
			Logger.e(e);
			release();
		}
	}

	private void offer() {
		int index;
		for (;;) {
			// A zero timeout fills every free input buffer and returns as soon as none is free.
			index = mediaCodec.dequeueInputBuffer(0);
			if (index < 0) {
				return;
			}
			ByteBuffer buffer = mCodecInputBuffers[index];
			int size = mediaExtractor.readSampleData(buffer, 0);
			// At end of source the loop exits still holding a dequeued buffer, which then carries
			// the end-of-stream flag; isSawEnd stops further feeding.
			if (size < 0) {
				break;
			} else {
				long sampletime = mediaExtractor.getSampleTime();
				mediaCodec.queueInputBuffer(index, 0, size, sampletime, 0);
				mediaExtractor.advance();
			}
		}
		mediaCodec.queueInputBuffer(
				index,
				0,
				0,
				0,
				MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		isSawEnd = true;
	}

	public int readFrame() {
		int index = mediaCodec.dequeueOutputBuffer(info, 3000);
		if (index >= 0) {
			// An empty buffer ends the clip whether or not it carries the EOS flag; the result
			// depends only on whether this is the last clip.
			if (info.size <= 0) {
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return indexV + 1 == videos.length
							? FRAME_RET_END
							: FRAME_RET_SWITCH;
				} else {
					Logger.e("exception MediaDecoderGl........." + "");
					return indexV + 1 == videos.length
							? FRAME_RET_END
							: FRAME_RET_SWITCH;
				}
			}

			timepos = info.presentationTimeUs;
			mCodecOutputBuffers[index].clear();
			if (isCheckClipBegin) {
				// Frames before the trim start are released unrendered and the decoder refilled,
				// recursing until the first frame at or after clipStart, which is rendered and
				// ends the check.
				if (timepos < clipStart) {
					mediaCodec.releaseOutputBuffer(index, false);
					offer();
					return readFrame();
				}
				isCheckClipBegin = false;
				mediaCodec.releaseOutputBuffer(index, true);
			} else if (isCheckClipEnd && timepos > clipEnd) {
				return indexV + 1 == videos.length
						? FRAME_RET_END
						: FRAME_RET_SWITCH;
			} else {
				mediaCodec.releaseOutputBuffer(index, true);
			}
			if (!isSawEnd)
				offer();
		} else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
			// no output yet: wait briefly, feed more input and try again
			Helper.threadSleep(10);
			if (!isSawEnd)
				offer();
			return readFrame();
		} else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			mCodecOutputBuffers = mediaCodec.getOutputBuffers();
			return readFrame();
		} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			// Replacing mediaFormat changes what getWidth and getHeight return, which
			// getHeightFactor relies on.
			mediaFormat = mediaCodec.getOutputFormat();
			return readFrame();
		} else {
			Logger.e("In MediaDeocderGL readFrame...not process this situation:"
					+ index);
			return FRAME_RET_CONTINUE;
		}
		return FRAME_RET_CONTINUE;
	}

	public void release() {
		// Null checks let release run again after a failed init or startDecode; indexV, timeline
		// and durationUs are left for switchNext.
		if (mediaCodec != null) {
			mediaCodec.stop();
			mediaCodec.release();
		}
		if (mediaExtractor != null)
			mediaExtractor.release();
		mediaCodec = null;
		mediaExtractor = null;
		trackAudio = -1;
		trackVideo = -1;

		isCheckClipBegin = false;
		isCheckClipEnd = false;
		Logger.d("MediaDecoderGL released..." + "indexv:" + indexV);
	}
}
