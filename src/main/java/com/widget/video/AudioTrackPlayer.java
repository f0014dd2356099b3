/*
 * Plays 16-bit stereo PCM at 44100 Hz through a streaming AudioTrack. A background thread feeds
 * it, either from a raw PCM file or from a file decoded by AudioDecoder. play() starts the track,
 * registers a marker listener that fires the completion listener and stops the track, then starts
 * the feeder. Only the PCM path sets a marker, so completion is reported only in that mode.
 */
package com.widget.video;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.widget.util.Helper;

import java.io.File;
import java.io.FileInputStream;

/**
 * AudioTrack适合用于播放内存中的音频数据stream模式，而mediaPlayer用于播放音频文件（本地和Stream）
 */
public class AudioTrackPlayer {

    // 采样率
    final static int sampleRate = 44100;
    AudioTrack audioTrack;
    int buffsize;
    OnCompleteListener onCompleteListener;
    public AudioTrackPlayer(){
        // The minimum buffer size the platform accepts for this format; it is also the chunk size
        // for reading PCM files.
        buffsize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);

        audioTrack  = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
    }

    /**
     * 播放pcm原始数据或编码音频文件。
     * @param path path
     * @param isPcm 是否为pcm原始数据。
     */
    public void play(final String path, final boolean isPcm){
        audioTrack.play();
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                if(onCompleteListener != null){
                    onCompleteListener.onComplete();
                }
                audioTrack.stop();
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {

            }
        });
        new Thread(){
            @Override
            public void run() {
                if(isPcm){
                    readPcmData(path);
                }else{
                    readCodecData(path);
                }
            }
        }.start();
    }
    public void setOnCompleteListener(OnCompleteListener l){
        onCompleteListener =l;
    }

    private void readPcmData(String path) {
        FileInputStream fileInputStream = null;
        try {
            byte[] buffer = new byte[buffsize];
            File file = new File(path);
            // Marker positions count frames. A stereo 16-bit frame is 4 bytes, so a 176400-byte
            // file puts the marker at frame 44100, one second in.
            audioTrack.setNotificationMarkerPosition((int)(file.length() / 4));
            fileInputStream = new FileInputStream(path);
            int read;
            int len;

            while ((read = fileInputStream.read(buffer)) != -1) {
                len = read;
                while(len > 0){
                    // write may accept fewer bytes than asked, so the rest is resent from offset
                    // read - len until the whole chunk is queued.
                    len -= audioTrack.write(buffer, read - len, len);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            audioTrack.stop();
        }finally{
            Helper.closeInputStream(fileInputStream);
        }
    }

    private void readCodecData(String path) {

        try {
            long last= System.currentTimeMillis();
            long now;
            AudioDecoder audioDecoder = new AudioDecoder();
            audioDecoder.initMedia(path);
            byte[] buffer;
            int len;
            int sum;
            // Decoded chunks are written unchanged, so they must already be 44100 Hz stereo 16-bit
            // to play at the right speed.
            while ((buffer = audioDecoder.getDecodeAudio()) != null) {
                len = buffer.length;
                sum = len;
                while (len > 0) {
                    len -= audioTrack.write(buffer, sum - len, len);
                }
                now = System.currentTimeMillis();
                // Every 2 s of wall time the thread calls play() again. The blocking write above
                // already paces the feeding, so it does not pause.
                if(now - last >= 2000){
                    last = System.currentTimeMillis();
                    audioTrack.play();
                }
            }
            audioDecoder.close();
        } catch (Exception e) {
            e.printStackTrace();
            audioTrack.stop();
        }
    }
    /**
     * A second call does nothing because the track is set to null; play() needs an unreleased
     * track.
     */
    public void release(){
        if(audioTrack != null){
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
