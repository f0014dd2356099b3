/*
 * Records microphone audio at 44100 Hz, stereo, 16-bit PCM on a background thread, saving it
 * either as raw PCM or through an AAC AudioEncoder. startRecord starts the recorder and the
 * thread. stopRecord clears a volatile flag that the read loop polls, after which the thread stops
 * the recorder. release() during recording defers the release until the thread ends; otherwise it
 * frees the recorder at once, and the instance cannot record again.
 */
package com.widget.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.widget.Logger;
import com.widget.util.Helper;

import java.io.FileOutputStream;
import java.io.IOException;

//录音管理类
public class AudioRecordManager {

    private AudioRecord audioRecord;
    private int bufferSize;
    //定义采样率
    static final int sampleRate = 44100;
    //定义音频通道, 双声道
    static final int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
    //定义音频格式,16bit Pcm
    static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Written by the caller and polled by the recording thread, hence volatile. isRecording
     * instead tracks whether that thread is still running.
     */
    private volatile boolean isRecordingFlag = false;
    private boolean isRecording = false;
    private boolean releaseWhenStop = false;
    private String outputpath;
    private boolean isAACEncode;
    private AudioEncoder aacEncoder;

    public AudioRecordManager() {
        // The recorder buffer is twice the minimum reported for this format.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate,

                channelConfig, audioFormat);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,

                channelConfig, audioFormat, bufferSize * 2);
    }

    public AudioRecord getAudioRecord() {
        return audioRecord;
    }

    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Needs an unreleased recorder, because the single AudioRecord is reused and release() sets it
     * to null.
     */
    public void startRecord(final String outputpath, final boolean isAACEncode) {
        this.outputpath = outputpath;
        this.isAACEncode = isAACEncode;
        audioRecord.startRecording();
        isRecording = true;
        isRecordingFlag = true;
        //启动线程, 在这个线程里写读音频数据的操作
        new Thread() {
            public void run() {

                recording();
                // Cleared only after recording() returns, so a release() in the meantime sets
                // releaseWhenStop and the actual release happens here.
                isRecording = false;
                if (releaseWhenStop) {
                    release();
                }
            }
        }.start();
    }

    public void stopRecord() {
        isRecordingFlag = false;
    }

    /**
     * 获取时长
     */
    public int getDuration() {
        // Duration comes from the encoder of the last AAC recording; PCM-only recordings report 0.
        if (aacEncoder != null) {
            return aacEncoder.getDuration();
        } else {
            return 0;
        }
    }

    public void release() {
        if (isRecording) {
            stopRecord();
            releaseWhenStop = true;
        } else {
            audioRecord.release();
            audioRecord = null;
            releaseWhenStop = false;
            Logger.d("AudioRecordManager is released.");
        }

    }

    private void recording() {
        // The recorder is stopped only after a clean loop exit; an exception skips the stop and is
        // just logged. In AAC mode the stream passed to close is null.
        FileOutputStream fileOutputStream = null;
        try {
            if (isAACEncode) {
                recordingToAAc();
            } else {
                fileOutputStream = new FileOutputStream(outputpath);
                //开始读取数据

                recordingPcm(fileOutputStream);
            }
            audioRecord.stop();
        } catch (Exception e) {
            Logger.e(e);
        } finally {
            Helper.closeOutputStream(fileOutputStream);
        }
    }

    private void recordingPcm(FileOutputStream fileOutputStream) throws IOException {
        int read;
        byte[] audioData = new byte[bufferSize];
        while (isRecordingFlag) {
            //读取数据
            read = audioRecord.read(audioData, 0,
                    audioData.length);
            // A negative read is an AudioRecord error code and ends the recording with an
            // exception.
            if (read >= 0) {
                fileOutputStream.write(audioData, 0, read);
            } else {
                throw new IOException("audioRecord read excepton exist...." + read);
            }
        }
    }

    private void recordingToAAc() throws IOException {
        int read;
        // Two channels, matching CHANNEL_IN_STEREO.
        AudioEncoder encoder = new AudioEncoder(sampleRate, 2);
        encoder.setOutputPath(outputpath);
        // Reads the smaller of the encoder input size and the recorder buffer, so each chunk fits
        // one encoder input.
        int bufferSizeInBytes = encoder.getInputBufSize() > bufferSize ? bufferSize : encoder.getInputBufSize();
        byte[] audioData = new byte[bufferSizeInBytes];
        aacEncoder = encoder;
        while (isRecordingFlag) {
            //读取数据
            read = audioRecord.read(audioData, 0,
                    audioData.length);
            if (read >= 0) {
                encoder.offerEncoder(audioData, read);
            } else {
                throw new IOException("audioRecord read excepton exist...." + read);
            }
        }
        encoder.tryClose();
    }

    /**
     * Starts and stops the recorder once to see whether it really enters the recording state; a
     * failed or throwing start yields false.
     */
    public boolean testRecordingPerm() {
        int state = AudioRecord.RECORDSTATE_STOPPED;
        try {
            audioRecord.startRecording();
            state = audioRecord.getRecordingState();
            audioRecord.stop();
        } catch (Exception e) {
            Logger.e(e);
        }

        return state == AudioRecord.RECORDSTATE_RECORDING;
    }
}
