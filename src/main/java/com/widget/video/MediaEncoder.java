/*
 * Encodes raw video frames to H.264 and raw PCM audio to AAC with MediaCodec and writes both into
 * one MP4 file through MediaMuxer. Callers configure one or both encoders and the output path,
 * then push data with offer, which queues input and drains encoded output into the muxer.
 * trackTicker counts configured encoders and addTrack counts it down as each reports its output
 * format; only at zero is the muxer started, and until then encoded samples are dropped.
 * tryCloseVideo and tryCloseAudio send end of stream; the muxer stops and the listener fires once
 * both encoders are closed.
 */
package com.widget.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.widget.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaEncoder {

	private MediaMuxer mediaMuxer;
	private MediaCodec codecVideo;
	private MediaCodec codecAudio;
	private final static String AUDIO_MIME = "audio/mp4a-latm";

	/**
	 * Encoders still waiting to register a muxer track: raised when a codec starts, lowered in
	 * addTrack.
	 */
	private int trackTicker;

	private int muxTrackVideo = -1;
	private int muxTrackAudio = -1;

	private OnCompleteListener completeListener;
	/**
	 * Default sample rate times channel count for audio timestamps, used until an audio encoder
	 * is configured.
	 */
	private static final long DEFAULT_AUDIO_SAMPLES_PER_SECOND =
			44100 * 2; // 采样率44100乘以声道2

	public MediaEncoder() {

	}

	public MediaEncoder(int sample, int channelCount) {
		setAudioCodec(sample, channelCount);
	}

	public boolean setVideoCodec(int[] videoSize, int framerate, int colorFormat) {
		// frameRate also sets the timestamp step offer gives each video frame.
		frameRate = framerate;
		try {
			MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			MediaFormat format =
					MediaFormat.createVideoFormat(
							MediaFormat.MIMETYPE_VIDEO_AVC,
							videoSize[0],
							videoSize[1]);
			// Fixed bit rate of about 0.97 Mbit/s and a key frame every 5 seconds.
			format.setInteger(MediaFormat.KEY_BIT_RATE, 970752);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);// 频率
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
			codec.configure(
					format,
					null,
					null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);

			codec.start();

			trackTicker++;
			codecVideo = codec;
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean setAudioCodec(int sample, int channelCount) {
		try {
			MediaCodec codec = MediaCodec.createEncoderByType(AUDIO_MIME);
			MediaFormat format = new MediaFormat();
			format.setString(MediaFormat.KEY_MIME, AUDIO_MIME);
			format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);// 128kbit/s
			format.setInteger(
					MediaFormat.KEY_CHANNEL_COUNT,
					channelCount);
			// 声道数

			format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sample);

			format.setInteger(
					MediaFormat.KEY_AAC_PROFILE,
					MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			codec.configure(
					format,
					null,
					null,
					MediaCodec.CONFIGURE_FLAG_ENCODE);
			codec.start();
			// Replaces the default so audio timestamps follow the configured format; e.g. 48000 Hz
			// mono gives 48000.
			audioSamplesPerSecond = (long) sample * channelCount;
			codecAudio = codec;
			trackTicker++;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	public void setOutputPath(String output) {
		try {
			// Must exist before either encoder reports its output format, since addTrack calls
			// into mediaMuxer.
			mediaMuxer =
					new MediaMuxer(
							output,
							MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		completeListener = listener;
	}

	public void tryCloseAudio() {
		offer(null, 0, false);
	}

	public void tryCloseVideo() {
		offer(null, 0, true);
	}

	/**
	 * Runs once per track after its end of stream is drained; a track never configured counts as
	 * closed, so with a single encoder its close stops the muxer and fires the listener.
	 */
	private void close(boolean isVideo) {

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
			mediaMuxer.stop();
			mediaMuxer.release();
			mediaMuxer = null;
		}

		if (mediaMuxer == null && completeListener != null) {
			completeListener.onComplete();
		}

		if (Logger.isDebug()) {
			Logger.d(
					"MediaEncoder closeed....."
							+ mediaMuxer
							+ " a::"
							+ codecAudio
							+ " v::"
							+ codecVideo);
		}
	}

	private int rawAudioSize = 0;
	/** in microsecond */
	private long audioTimeUs = 0;
	private long audioSamplesPerSecond = DEFAULT_AUDIO_SAMPLES_PER_SECOND;
	private int frameRate = 15;
	private int videoFrameIndex;

	public void offer(byte[] raw, int length, boolean isVideo) {
		// Before the muxer starts, a caller whose track is already added waits up to a second for
		// the other track.
		if (notInitied) {
			checkState(isVideo);
		}

		MediaCodec codec = isVideo ? codecVideo : codecAudio;

		ByteBuffer[] inputBuffers = codec.getInputBuffers();
		int inputBufferIndex = codec.dequeueInputBuffer(0);
		// Blocks until an input slot frees, draining one output sample per try so the encoder can
		// make room.
		while (inputBufferIndex < 0) {
			// With no free input buffer, drain one output sample, then wait briefly for room.
			readToMuxer(isVideo, false);
			inputBufferIndex = codec.dequeueInputBuffer(10000);
		}

		if (inputBufferIndex >= 0) {
			ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
			inputBuffer.clear();
			if (raw != null) {
				inputBuffer.put(raw, 0, length);

				if (isVideo) {
					codec.queueInputBuffer(
							inputBufferIndex,
							0,
							length,
							(long) videoFrameIndex * (1000000 / frameRate),
							0);
					videoFrameIndex++;
				} else {
					// each sample takes 2 bytes
					codec.queueInputBuffer(
							inputBufferIndex,
							0,
							length,
							audioTimeUs,
							0);

					// The buffer was stamped with the time before its own bytes; e.g. 44100 Hz
					// stereo after 4,096 bytes: 2,048 samples over 88,200 per second gives 23,219
					// µs for the next buffer.
					rawAudioSize = rawAudioSize + length;
					audioTimeUs =
							(long) (rawAudioSize / 2.0 * 1000000
									/ audioSamplesPerSecond);
				}
			} else {
				// A null raw buffer marks end of stream; readToMuxer then drains everything and
				// closes this track.
				codec.queueInputBuffer(
						inputBufferIndex,
						0,
						0,
						0,
						MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			}

			readToMuxer(isVideo, raw == null);
		}
	}

	private void readToMuxer(boolean isVideo, boolean isEOS) {

		MediaCodec codec = isVideo ? codecVideo : codecAudio;

		ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();

		while (true) {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// At end of stream the dequeue waits indefinitely so every remaining sample is
			// written; otherwise it polls once without waiting.
			int encodeOutputStatus = codec.dequeueOutputBuffer(info, isEOS ? -1 : 0);

			if (encodeOutputStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				encoderOutputBuffers = codec.getOutputBuffers();
				if (!isEOS) {
					break;
				}
			} else if (encodeOutputStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;

			} else if (encodeOutputStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// Registers the track with the muxer, which may start it.
				addTrack(codec.getOutputFormat(), isVideo);
				if (!isEOS) {
					break;
				}
			} else if (encodeOutputStatus < 0) {
				break;
			} else {
				if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// The codec config data was pulled out and fed to the
					// muxer when we got
					// the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
					encoderOutputBuffers[encodeOutputStatus].clear();
					codec.releaseOutputBuffer(encodeOutputStatus, false);

					continue;
				}

				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					break;
				}

				ByteBuffer buffer = encoderOutputBuffers[encodeOutputStatus];

				// Samples produced before both tracks are registered are released without being
				// written.
				if (!notInitied) {
					mediaMuxer.writeSampleData(
							isVideo ? muxTrackVideo : muxTrackAudio,
							buffer,
							info);
				}

				buffer.clear();

				codec.releaseOutputBuffer(encodeOutputStatus, false);

				// Outside end of stream at most one sample is moved per call, keeping offer short.
				if (!isEOS) {
					break;
				}
			}

		}

		// Any exit from the loop during end of stream closes this track.
		if (isEOS) {
			close(isVideo);
		}
	}

	private boolean notInitied = true;

	/**
	 * Synchronized so wait releases the monitor to addTrack, whose notifyAll ends the wait early;
	 * a track not yet added returns at once and its samples are dropped until the muxer starts.
	 */
	private synchronized void checkState(boolean isVideo) {
		if (notInitied) {
			try {
				if (isVideo && muxTrackVideo >= 0) {
					wait(1000);// possibly waiting for another track get ready
				} else if (!isVideo && muxTrackAudio >= 0) {
					wait(1000);
				} else {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Still not started after a second: logs, naming the other track's kind, and carries
			// on, so samples keep being discarded.
			if (notInitied) {
				System.err.println(
						("wait timeout for another track ready. isVideo:"
								+ !isVideo));
			}
		}
	}

	private synchronized void addTrack(MediaFormat format, boolean isVideo) {
		// Each kind is added only once even if its encoder reports a format change again.
		if (!isVideo && muxTrackAudio == -1) {
			muxTrackAudio = mediaMuxer.addTrack(format);
			trackTicker = trackTicker - 1;

		} else if (isVideo && muxTrackVideo == -1) {
			muxTrackVideo = mediaMuxer.addTrack(format);
			trackTicker = trackTicker - 1;

		}

		// The woken thread must reacquire this monitor before leaving wait, so it sees notInitied
		// already cleared.
		if (trackTicker == 0) {// all tracks ready
			mediaMuxer.start();
			notifyAll();
			notInitied = false;
		}
	}

}
