/*
 * Edits the draft's background music in a panel inside CreateAct: which part of the track to use
 * and how loud it is against the main audio. init binds the shared EditorScheme.BgMusic, fills a
 * ClipSeekBar and a volume SeekBar from it, then starts a thread that reads the track length. That
 * thread either hands the length to the seek bar or closes the panel with an error. The listeners
 * write the user's changes straight back into bgMusic and notify the float player, so the draft
 * and the preview stay in step without any separate save step.
 */
package com.quatanix.create;

import android.app.Fragment;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.quatanix.R;
import com.widget.Logger;
import com.widget.ViewHelper;
import com.widget.video.ClipSeekBar;
import com.widget.video.editor.EditorScheme;

/**
 * 设置背景音乐
 */
public class BgAudioSetFrag extends Fragment implements View.OnClickListener {
    CreateAct hostActivity;
    View hostView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bgaudio_set_create, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostView = view;
        hostActivity = (CreateAct) getActivity();
        hostActivity.setActionBarTxtR(null);
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hostActivity.setActionBarTxtR("完成");
    }

    EditorScheme.BgMusic bgMusic;
    ClipSeekBar clipSeekBar;

    private void init() {
        hostView.findViewById(R.id.sub_bar_back).setOnClickListener(this);
        // The same object held by the draft's scheme, so the listeners below change the draft
        // directly.
        bgMusic = hostActivity.draftNow.getEditorScheme().bgMusic;

        clipSeekBar = (ClipSeekBar) hostView.findViewById(R.id.clip_seekbar);
        clipSeekBar.setBgRes(R.drawable.audio_wave);
        clipSeekBar.setScopeChangeListener(new ScopeListener());
        // Bounds are applied only when positive, so a stored 0 keeps the seek bar's own default
        // range.
        if (bgMusic.begin > 0)
            clipSeekBar.setLeftBound(bgMusic.begin);
        if (bgMusic.end > 0)
            clipSeekBar.setRightBound(bgMusic.end);

        SeekBar volumeBar = (SeekBar) hostView.findViewById(R.id.seek_bar_music_scale);
        volumeBar.setOnSeekBarChangeListener(new ScaleListener());
        // Inverse of ScaleListener's mapping: scaleMain 0.8 gives progress 20. The call is skipped
        // when scaleMain is exactly 0.5.
        if (bgMusic.scaleMain != 0.5f)
            volumeBar.setProgress((int) (100 * (1 - bgMusic.scaleMain)));

        // Reading metadata may touch the file or asset, so it runs off the UI thread.
        new ReadDurationThread().start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sub_bar_back:
                hostActivity.hide(this);
                break;
        }
    }

    private class ReadDurationThread extends Thread {
        @Override
        public void run() {
            String bgpath = bgMusic.music;
            int duration = 0;
            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                // A value containing '/' is opened as a file path; anything else is treated as an
                // asset name.
                if (bgpath.indexOf('/') != -1)
                    mmr.setDataSource(bgpath);
                else
                    ViewHelper.setMediaRetriverAssetSource(mmr, bgpath);
                // A missing duration makes parseInt throw; the catch then leaves duration at 0,
                // which takes the failure branch.
                duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                mmr.release();
            } catch (Exception e) {
                Logger.e(e);
            }
            if (duration > 0)
                clipSeekBar.setDuration(duration);
            else {
                // The toast and the fragment removal are posted to the seek bar's UI thread, since
                // this runs on the worker thread.
                clipSeekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(hostActivity, "读取音频文件失败!", Toast.LENGTH_SHORT).show();
                        hostActivity.hide(BgAudioSetFrag.this);
                    }
                });
            }
        }
    }

    private class ScopeListener implements ClipSeekBar.OnScopeChangeListener {
        @Override
        public void onChangeRegion(int leftTime, int rightTime, boolean isButtonDown) {

        }

        @Override
        public void onStop() {
            // Only the final bounds are saved, when dragging stops. The player is then notified
            // with change code 4 and resumed if it is paused.
            bgMusic.begin = clipSeekBar.getLeftBound();
            bgMusic.end = clipSeekBar.getRightBound();
            hostActivity.getFloatPlayer().getInnerPlayer().notifyChange(4);
            hostActivity.getFloatPlayer().playIfNot();
        }
    }

    private class ScaleListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // A higher slider means a lower main-track share: progress 30 gives scaleMain 0.7.
                // Only user drags are saved, so the setProgress call in init does not write back.
                bgMusic.scaleMain = (100 - progress) / 100f;
                hostActivity.getFloatPlayer().getInnerPlayer().notifyChange(3);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

}
