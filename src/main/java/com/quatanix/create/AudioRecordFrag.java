/*
 * Records voice-over pieces for the current draft while the shared editor player plays its video,
 * and lets the user listen to them mixed in. Start taps begin and pause capture, and each span
 * becomes an EditorScheme.VoiceRecorded kept ordered in lsVoices. Holding the skip view pauses
 * capture while playback continues. RecordMixRunnable merges each media index's pieces into a new
 * audio file per index, and onDestroy writes the pieces and mixed uris back into the draft's
 * editor scheme. VFrameListener moves the timeline cursor and restarts capture when playback
 * crosses into the next clip.
 */
package com.quatanix.create;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanix.R;
import com.quatanix.common.RunableExecutable;
import com.quatanix.model.Draft;
import com.widget.Logger;
import com.widget.ViewHelper;
import com.widget.support.AlertDlgProgress;
import com.widget.util.FileIO;
import com.widget.video.AudioMan;
import com.widget.video.AudioRecordManager;
import com.widget.video.EditorPlayer;
import com.widget.video.RecordView;
import com.widget.video.editor.EditorScheme;
import com.widget.video.player.Player;
import com.widget.video.player.XPlayer;

import java.util.ArrayList;
import java.util.List;

public class AudioRecordFrag extends Fragment implements View.OnClickListener, View.OnTouchListener {
    TextView viewListenRecord;
    View hostView;

    /**
     * Taken from editorPlayer, so seeks, volume and audio-uri changes made here affect the host's
     * player too.
     */
    XPlayer innerPlayer;
    VFrameListener vFrameListener;
    Draft draft;
    EditorPlayer editorPlayer;
    CreateAct hostActivity;
    RecordView recordView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.record_create, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostView = view;

        // The host must be a CreateAct or this cast throws; onDestroy puts back the title and
        // action-bar items changed here.
        hostActivity = (CreateAct) getActivity();
        hostActivity.setTitle("配音");
        hostActivity.setActionBarTxtR(null);
        hostActivity.setActionBarIconR(R.drawable.ok_bar);
        hostActivity.setActionBarBack();

        editorPlayer = hostActivity.editorPlayer;
        vFrameListener = new VFrameListener();
        // From here on, frame and completion callbacks of the shared player arrive in
        // VFrameListener.
        editorPlayer.setFrameListener(vFrameListener);
        innerPlayer = editorPlayer.getInnerPlayer();

        draft = hostActivity.draftNow;
        // Both are the scheme's own references, so list edits act on the scheme's list; onDestroy
        // still assigns them back because either field may be replaced here.
        lsVoices = draft.getEditorScheme().dubbingVoice;
        audioRecordUris = draft.getEditorScheme().audioDubbings;

        init();

        // With no saved pieces the recording controls are wired later, when onStartRecord finds
        // audioRecordManager still null.
        if (null != lsVoices && lsVoices.size() > 0) {
            initRecording();
        }

    }

    private void init() {
        viewStatusVisiTaici = (TextView) hostView.findViewById(R.id.status_visi_taici);
        viewStatusVisiTaici.setOnClickListener(this);

        ViewHelper.setClickListener(hostView, new int[]{R.id.record_start, R.id.record_listen, R.id.record_redo}, this);
        hostActivity.findViewById(R.id.action_bar_iconR).setOnClickListener(this);

        recordView = (RecordView) hostView.findViewById(R.id.record_view);
        recordView.setDuration(draft.gotDuration());
        recordView.setZimu(draft.gotZimu(), draft.gotZimuTimescope());
        recordView.setMediaXPlayer(innerPlayer);

        // The cursor starts where the shared player already stands.
        int pos = innerPlayer.getCurrentPosition();//startTime
        recordView.setCursorTime(pos);
    }


    AudioRecordManager audioRecordManager;
    List<EditorScheme.VoiceRecorded> lsVoices;
    String[] audioRecordUris;
    View viewSkipRecord, viewStartRecord;
    View viewRedoRecord;
    TextView viewStatusRecording;
    EditorScheme.VoiceRecorded voiceRecorded;
    long timeRecordStart;
    TextView viewStatusVisiTaici;

    /**
     * Wires the recording controls; the redo and listen views only show once at least one piece
     * exists.
     */
    private void initRecording() {
        audioRecordManager = new AudioRecordManager();
        if (lsVoices == null) {
            lsVoices = new ArrayList<>(4);
        }

        viewStatusRecording = (TextView) hostView.findViewById(R.id.status_recording);

        viewSkipRecord = hostView.findViewById(R.id.record_skip);
        viewSkipRecord.setOnTouchListener(this);
        viewRedoRecord = (TextView) hostView.findViewById(R.id.record_redo);
        viewRedoRecord.setOnClickListener(this);

        viewListenRecord = (TextView) hostView.findViewById(R.id.record_listen);
        viewListenRecord.setOnClickListener(this);

        if (lsVoices.size() > 0) {
            viewRedoRecord.setVisibility(View.VISIBLE);
            viewListenRecord.setVisibility(View.VISIBLE);
        }

        // The list overload draws all saved pieces; createNewVoiceRecord and endVoiceRecord use
        // the single-piece overload for the one being captured.
        recordView.setRecording(lsVoices);

        editorPlayer.setOutterClickListener(this);//点击editorPlayer，实现播放暂停  只在配音界面可用
    }

    /**
     * Hands results back to the host as the fragment goes away, and points the player's audio at
     * the mix or back to the default.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        hostActivity.setTitle("配音配乐");
        hostActivity.setActionBarTxtR("确定");
        hostActivity.hideActionBarBack();
        hostActivity.setActionBarIconR(0);

        if (null != audioRecordManager) audioRecordManager.release();

        editorPlayer.setOutterClickListener(null);

        EditorScheme scheme = draft.getEditorScheme();
        scheme.audioDubbings = audioRecordUris;
        scheme.dubbingVoice = lsVoices;


        // A back press sets isCancelFinish and has already cleared inDubbing, so this block is
        // skipped; otherwise dubbing is on only when there are pieces and a mix array, e.g. two
        // pieces plus non-null uris give true.
        if (!isCancelFinish) {//isCancelFinish = true;[返回]
            if (lsVoices != null && lsVoices.size() > 0 && null != audioRecordUris) {
                scheme.inDubbing = true;
            } else {
                scheme.inDubbing = false;
            }

        }
        // When not dubbing, null is passed instead of the mixed uris.
        String[] uris = scheme.inDubbing ? audioRecordUris : null;
        innerPlayer.setAudioUri(uris, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                draft.getEditorScheme().inDubbing = false;
                isCancelFinish = true;
                break;
            case R.id.action_bar_iconR:
                // A running capture is closed first so its piece lands in lsVoices before any mix
                // starts.
                if (state == STATE_STARTED || state == STATE_STARTED_SKIP_RECORD) onPauseRecord();
                // A mix runs only if pieces changed since the last successful one; setFinishing
                // makes onComplete hide the fragment instead of starting playback.
                if (isChangedRecord) {
                    RecordMixRunnable runnable = new RecordMixRunnable("音频合成", 0);
                    runnable.setFinishing();
                    new AlertDlgProgress(hostActivity).start(runnable);
                } else {
                    hostActivity.hide(this);
                }
                break;
            case R.id.record_listen:
                if (state == STATE_LISTENING && innerPlayer.isPlaying()) {
                    innerPlayer.pause();
                    onListeningEnd();
                } else {
                    listenRecord();
                }
                break;
            case R.id.record_start:
                // The start view is kept because onStartRecord and onPauseRecord change its text
                // and selection.
                if (viewStartRecord == null) viewStartRecord = v;//保存一下录制按钮
                if (state == STATE_LISTENING) {//取消试听
                    discardListening();
                }

                // In STATE_STARTED_SKIP_RECORD a start tap does nothing; the touch handler owns
                // that state.
                if (state == STATE_IDLE || state == STATE_PAUSED) {//开始录音
                    onStartRecord();
                } else if (state == STATE_STARTED) {//暂停录音
                    onPauseRecord();
                }
                break;

            case R.id.play:
                if (state == STATE_LISTENING) {//取消试听
                    discardListening();
                }
                break;
            case R.id.record_redo:
                // Redo drops the piece nearest the playhead, seeks to its start so it can be
                // recorded again, deletes its file and marks that media index for remixing.
                int n = getClosestVoice();
                if (n != -1) {
                    EditorScheme.VoiceRecorded recorded = lsVoices.get(n);
                    innerPlayer.seekTo(recorded.begin);
                    lsVoices.remove(n);
                    recordView.setCursorTime(recorded.begin);//录音视图

                    FileIO.deleteFile(recorded.audiopath);
                    isChangedRecord = true;
                    resetDubbingMixed(recorded.mediaIndex);

                    if (lsVoices.size() == 0) {
                        viewListenRecord.setVisibility(View.INVISIBLE);
                        viewRedoRecord.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.status_visi_taici:
                // showTaiciView receives the selection state from before the toggle.
                boolean visible = v.isSelected();
                v.setSelected(!visible);
                editorPlayer.showTaiciView(visible);
                break;
        }
    }


    /**
     * Holding the skip view closes the current piece and lets the video sound play; releasing it
     * opens a new piece at the new position. Returning true consumes the touch, so no click is
     * also sent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ((TextView) viewSkipRecord).setText("松手继续配音");//onTouch中动画不好用
                endVoiceRecord();
                innerPlayer.setVolume(1.0f);
                state = STATE_STARTED_SKIP_RECORD;
                break;
            case MotionEvent.ACTION_UP:
                ((TextView) viewSkipRecord).setText(R.string.record_skip_record);
                if (state == STATE_STARTED_SKIP_RECORD) {
                    createNewVoiceRecord();
                    state = STATE_STARTED;
                    innerPlayer.setVolume(0f);
                }
                break;
        }
        return true;
    }

    /**
     * 一些录音片段更新后(不是追加)或删除时，需要对配音合成做相应更改，以后导出或试听时才会更新成最新的
     */
    private void resetDubbingMixed(int mediaIndex) {
        if (audioRecordUris != null) {
            // Putting the source uri back for that index drops the stale mix, so listening or
            // export uses the source until RecordMixRunnable rebuilds it.
            audioRecordUris[mediaIndex] = draft.getVideoUris()[mediaIndex];
        }
    }

    /**
     * Scans from the last piece and returns the first that ends before or contains the playhead;
     * with pieces [1000,2000] and [5000,6000], a playhead at 3000 gives 0, 7000 gives 1, and 500
     * falls through to 0.
     */
    private int getClosestVoice() {
        int pos = innerPlayer.getCurrentPosition();
        int size = lsVoices.size();
        for (int i = size - 1; i > -1; --i) {
            EditorScheme.VoiceRecorded voice = lsVoices.get(i);
            if (pos > voice.end) {
                return i;
            } else if (pos <= voice.end && pos >= voice.begin) {
                return i;
            }
        }
        if (size > 0) return 0;
        return -1;
    }

    private void onStartRecord() {
        if (null == audioRecordManager) initRecording();
        // The result is kept in a static field, so once the test passes it is not repeated for
        // later instances.
        if (!PERM_CHECK_OK) {
            if (!audioRecordManager.testRecordingPerm()) {
                Toast.makeText(hostActivity, "没有获取到录音权限!\n\n请重试 或 到设置中重新打开本应用录音权限", Toast.LENGTH_SHORT).show();
                return;
            } else {
                PERM_CHECK_OK = true;
            }
        }
        // The video is muted for the whole capture; onPauseRecord and the skip touch restore full
        // volume.
        innerPlayer.setVolume(0f);

        editorPlayer.play();
        createNewVoiceRecord();
        state = STATE_STARTED;

        viewStartRecord.setSelected(true);
        ((TextView) viewStartRecord).setText("暂停配音");

        viewSkipRecord.setVisibility(View.VISIBLE);
        viewListenRecord.setVisibility(View.INVISIBLE);
        viewRedoRecord.setVisibility(View.INVISIBLE);
    }

    private void onPauseRecord() {
        innerPlayer.pause();
        innerPlayer.setVolume(1.0f);
        // In STATE_STARTED_SKIP_RECORD the piece was already closed on ACTION_DOWN, so closing
        // again is skipped.
        if (state == STATE_STARTED) {//如果是录制中时暂停，需要结束这段录制
            endVoiceRecord();
        }

        state = STATE_PAUSED;

        viewStartRecord.setSelected(false);
        ((TextView) viewStartRecord).setText("开始配音");

        viewSkipRecord.setVisibility(View.INVISIBLE);
        // Redo and listen only make sense once there is a saved piece.
        if (lsVoices.size() > 0) {
            viewRedoRecord.setVisibility(View.VISIBLE);
            viewListenRecord.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by all instances and only ever set to true.
     */
    static boolean PERM_CHECK_OK;

    static final int STATE_IDLE = 0;

    static final int STATE_STARTED = 1;

    static final int STATE_PAUSED = 2;

    static final int STATE_STARTED_SKIP_RECORD = 3;

    static final int STATE_LISTENING = 4;

    /**
     * Drives every branch in onClick, onTouch and the frame listener; only STATE_STARTED means the
     * recorder is capturing.
     */
    int state = STATE_IDLE;

    private void onListeningStarted() {
        state = STATE_LISTENING;

        viewStatusRecording.setVisibility(View.VISIBLE);
        viewStatusRecording.setText("试听中...");

        viewListenRecord.setText("暂停试听");
        viewListenRecord.setSelected(true);
    }

    private void onListeningEnd() {
        viewStatusRecording.setVisibility(View.INVISIBLE);
        viewListenRecord.setText("试听配音");
        viewListenRecord.setSelected(false);
    }

    /**
     * Leaves listening fully and switches the player back to the draft's own video uris, so the
     * next listen takes the remix or replay path again.
     */
    private void discardListening() {
        onListeningEnd();
        state = STATE_IDLE;

        innerPlayer.setAudioUri(draft.getVideoUris(), false);
    }

    /**
     * Each piece is tied to the clip index, the overall position and the in-clip unit position at
     * capture start, and gets its own time-stamped file in the project folder.
     */
    private void createNewVoiceRecord() {
        int pos = innerPlayer.getCurrentPosition();
        voiceRecorded = new EditorScheme.VoiceRecorded(innerPlayer.getMediaIndex(),
                pos, innerPlayer.getCurrentUnitPos(), draft.gotProjectDir() + "/recroding" + System.currentTimeMillis() + ".aud");

        audioRecordManager.startRecord(voiceRecorded.audiopath, true);

        recordView.setRecording(voiceRecorded);

        timeRecordStart = System.currentTimeMillis();
        viewStatusRecording.setText("配音中...");
        viewStatusRecording.setVisibility(View.VISIBLE);
    }

    /**
     * Pieces of 600 or less are not kept; otherwise end is begin plus the recorder's duration,
     * e.g. begin 2000 and 1500 give end 3500.
     */
    private void endVoiceRecord() {
        audioRecordManager.stopRecord();

        int duration = audioRecordManager.getDuration();
        if (duration > 600) {//太短 不要
            voiceRecorded.end = voiceRecorded.begin + duration;
            addVoicePiece();
        }

        recordView.setRecording((EditorScheme.VoiceRecorded) null);

        viewStatusRecording.setVisibility(View.INVISIBLE);
    }


    /**
     * 加入新录音片段：先删掉与其重叠的片段，再按开始时间有序插入
     */
    private void addVoicePiece() {
        // Any kept piece invalidates the earlier mix for its media index.
        isChangedRecord = true;

        resetDubbingMixed(voiceRecorded.mediaIndex);

        // Overlap is strict, so a piece that only touches the new one at an edge stays; new
        // [1500,3200] removes [1000,2000] and [3000,4000] but keeps [3200,4000].
        for (int i = lsVoices.size() - 1; i >= 0; --i) {
            EditorScheme.VoiceRecorded recorded = lsVoices.get(i);
            if (voiceRecorded.begin < recorded.end && voiceRecorded.end > recorded.begin) {
                lsVoices.remove(i);
            }
        }

        int pos = -1;
        // The new piece goes before the first piece that begins at or after its end, keeping the
        // list ordered by time; if none does, it is appended.
        for (int i = 0, size = lsVoices.size(); i < size; ++i) {
            EditorScheme.VoiceRecorded voiceRecorded = lsVoices.get(i);
            if (this.voiceRecorded.end <= voiceRecorded.begin) {//小于最前的那个
                pos = i;
                lsVoices.add(pos, this.voiceRecorded);
                break;
            }
        }
        if (pos == -1) {
            lsVoices.add(this.voiceRecorded);
        }

        recordView.invalidate();
    }


    boolean isChangedRecord;
    boolean isCancelFinish;

    /**
     * Resumes a paused listen, remixes when pieces changed or no mix exists yet, or else plays the
     * existing mix directly.
     */
    private void listenRecord() {
        if (lsVoices.size() == 0) return;
        if (state == STATE_LISTENING) {
            innerPlayer.start();
            onListeningStarted();
        } else if (isChangedRecord || null == audioRecordUris) {//音频重新覆盖了
            RecordMixRunnable dialogRunnable = new RecordMixRunnable("音频合成", 0);
            new AlertDlgProgress(hostActivity).start(dialogRunnable);
        } else {
            innerPlayer.setAudioUri(audioRecordUris, true);
            innerPlayer.start();
            onListeningStarted();
        }
    }

    /**
     * Since pieces belong to one clip each, a capture is closed when a clip ends and reopened on
     * the next clip's first frames.
     */
    private class VFrameListener implements Player.OnFrameListener {
        @Override
        public void onFrame(int ms) {
            recordView.setCursorTime(ms);

            // For 800 ms after a clip ends, the first frame that finds the state still
            // STATE_STARTED and the recorder stopped opens a new piece; after that window the flag
            // is dropped.
            if (recordNext) {
                final long time = System.currentTimeMillis() - timeTag;
                if (time < 800) {
                    if (state == STATE_STARTED) {
                        if (!audioRecordManager.isRecording()) {//清空试听资源后需要重新录制
                            createNewVoiceRecord();
                        }
                    }
                } else {
                    recordNext = false;
                }
            }
        }

        @Override
        public void onCompletePlay() {
            switch (state) {
                case STATE_STARTED:
                case STATE_STARTED_SKIP_RECORD:
                    onPauseRecord();
                    break;
                case STATE_LISTENING:
                    onListeningEnd();
                    break;
            }
        }

        @Override
        public void onCompletePlay(int index) {
            // Only an active capture is cut at the clip boundary; onFrame then reopens it in the
            // next clip.
            if (state == STATE_STARTED) {
                endVoiceRecord();

                recordNext = true;
                timeTag = System.currentTimeMillis();
            }
        }

        boolean recordNext;
        long timeTag;
    }


    /**
     * Field initializers run at construction, so urls is either the current mix array itself or a
     * new array of one slot per fodder.
     */
    private class RecordMixRunnable extends RunableExecutable {
        int count = draft.fodders.length;
        String[] urls = audioRecordUris == null ? new String[count] : audioRecordUris;
        String[] videoOris = draft.getVideoUris();

        public RecordMixRunnable(String title, int timeEsti) {
            super(title, timeEsti);
        }

        public void setFinishing() {
            isFinishing = true;
        }

        private boolean isFinishing;

        @Override
        public boolean runImpl() {
            // Every slot starts from the source uri before the pieces are applied.
            System.arraycopy(videoOris, 0, urls, 0, count);

            ArrayList<EditorScheme.VoiceRecorded> tempVoices = new ArrayList<>(3);
            int tempIndex = -1;
            // Consecutive pieces with the same mediaIndex are mixed as one group; indices 0,0,1
            // give one call with two pieces for index 0 and a final call with one piece for index
            // 1.
            for (int i = 0, size = lsVoices.size(); i < size; ++i) {
                EditorScheme.VoiceRecorded v = lsVoices.get(i);
                if (v.mediaIndex != tempIndex && tempIndex != -1) {
                    if (segReplace(tempVoices, tempIndex)) {
                        tempVoices.clear();
                    } else return false;
                }
                tempIndex = v.mediaIndex;
                tempVoices.add(v);
            }
            return segReplace(tempVoices, tempIndex);
        }

        @Override
        protected void onComplete(boolean canceled, boolean success) {
            // On cancel or failure nothing changes, so isChangedRecord stays set and the next
            // listen or confirm mixes again.
            if (success) {
                isChangedRecord = false;
                audioRecordUris = urls;
                innerPlayer.setAudioUri(urls, true);
                if (!isFinishing) {
                    innerPlayer.start();
                    onListeningStarted();
                } else {
                    hostActivity.hide(AudioRecordFrag.this);//合成完成并跳转
                }
            }
        }

        /**
         * Returns true without work for an empty group, an index outside the fodder count, or a
         * slot whose uri is not the same reference as the source; otherwise it writes a new file
         * into urls at that index.
         */
        private boolean segReplace(ArrayList<EditorScheme.VoiceRecorded> voices, int pos) {
            if (voices.size() == 0 || pos >= count || videoOris[pos] != urls[pos])
                return true;//无片段、越界或已合成过时跳过

            try {
                String outUri = draft.gotProjectDir() + "/record_mix" + System.currentTimeMillis() + ".aud";
                String[] auds = new String[voices.size()];
                long[] us = new long[voices.size()];
                int voiceDriftStyle = draft.getEditorScheme().voiceDriftStyle;
                int aud = 0;
                for (EditorScheme.VoiceRecorded v : voices) {
                    // With a drift style other than -1, each piece is first processed by
                    // AudioMan.voiceDrift and that output is mixed in place of the raw recording.
                    if (voiceDriftStyle != -1)
                        auds[aud] = AudioMan.voiceDrift(v.audiopath, voiceDriftStyle);
                    else auds[aud] = v.audiopath;
                    // Each piece is placed at its in-clip start time, not at its overall timeline
                    // position.
                    us[aud++] = v.beginUnitUs;
                }
                if (!AudioMan.segReplace(urls[pos], outUri, auds, us)) return false;
                urls[pos] = outUri;
                return true;
            } catch (Exception e) {
                Logger.e(e);
            }
            return false;
        }
    }

    private void testprintln() {
        // Writes the pieces to standard output as one comma-separated line.
        StringBuilder builder = new StringBuilder();
        for (EditorScheme.VoiceRecorded voice : lsVoices) {
            builder.append(voice).append(',');
        }
        System.out.println("himov.list..." + builder);
    }
}
