/*
 * A fragment of the CreateAct editor for choosing a clip's audio. It toggles between original
 * audio and a recorded dub, and opens sub-fragments for audio, dub and background-music settings.
 * It also shows background-music choices three per page in a ViewPager. Picking a choice writes
 * bgMusic into the draft's EditorScheme and hands it to the float player. The choice at index 1
 * launches AudioChooserActivity, whose result returns through onActivityResult to the adapter.
 * onViewCreated caches the host activity that every later handler dereferences.
 */
package com.quatanix.create;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quatanix.R;
import com.widget.ViewHelper;
import com.widget.extend.AdapterSingleSelectViewPager;
import com.widget.extend.TextImageView;
import com.widget.support.IndicatorView;
import com.widget.video.editor.EditorScheme;

public class AudioFrag extends Fragment implements View.OnClickListener {
    View hostView;
    CreateAct hostActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.audio_create, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostView = view;
        hostActivity = (CreateAct) getActivity();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the host activity refresh its music display once this panel is gone, since the
        // selection may have changed here.
        hostActivity.refreshLayoutMusic();
    }

    private void init() {
        // Original audio starts as the selected toggle; audioSelect then always points at
        // whichever of the two toggle views is currently selected.
        audioSelect = hostView.findViewById(R.id.audio_ori);
        audioSelect.setSelected(true);
        audioSelect.setOnClickListener(this);
        ViewHelper.setClickListener(hostView, new int[]{R.id.bgaudio_set, R.id.audio_record, R.id.audio_set}, this);
        initBgAudioGallery();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bgaudio_set:
                // The settings panel edits an existing background track, so it is refused while
                // the scheme has none.
                if (hostActivity.draftNow.getEditorScheme().bgMusic == null) {
                    Toast.makeText(hostActivity, "请选择音乐文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                hostActivity.show(new BgAudioSetFrag());
                break;

            case R.id.audio_ori:
            case R.id.audio_record:
                // Swaps the selected state so exactly one of the two toggles shows as selected.
                if (audioSelect != v) {
                    v.setSelected(true);
                    audioSelect.setSelected(false);
                    audioSelect = v;
                }
                if (v.getId() == R.id.audio_record) {
                    hostActivity.show(new AudioRecordFrag());
                } else if (v.getId() == R.id.audio_ori) {
                    // Returning to original audio ends dubbing and clears the player's dub audio,
                    // but only if dubbing was on.
                    if (hostActivity.draftNow.getEditorScheme().inDubbing) {
                        hostActivity.draftNow.getEditorScheme().inDubbing = false;
                        hostActivity.getFloatPlayer().getInnerPlayer().setAudioUri(null, false);
                    }
                }
                break;

            case R.id.audio_set:
                hostActivity.show(new AudioSetFrag());
                break;
        }
    }

    View audioSelect;

    private void initBgAudioGallery() {
        ViewPager view_pager = (ViewPager) hostView.findViewById(R.id.view_pager);
        musicAdapter = new BgMusicAdapter();
        view_pager.setAdapter(musicAdapter);
        interval = (int) getResources().getDimension(R.dimen.margin);
        // Fits three items per row: screen width minus the parent's left padding on both sides and
        // two gaps, split in three. For example, with a width of 1080, padding 30 and interval 20:
        // (1080 - 60 - 40) / 3 = 326, so the height is 391.
        width = (ViewHelper.Width - ((View) view_pager.getParent()).getPaddingLeft() * 2 - interval * 2) / 3;
        height = width * 6 / 5;
        view_pager.getLayoutParams().height = height;

        final IndicatorView indicator = (IndicatorView) hostView.findViewById(R.id.indicator_view);
        indicator.setInit(musicAdapter.getCount());
        // Keeps the page indicator in step with the page the user swipes to.
        view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                indicator.setPos(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    int interval, width, height;

    private class BgMusicAdapter extends AdapterSingleSelectViewPager {
        /**
         * The label, asset file and frame drawable are matched by index; MusicFiles slot 1 is
         * filled later with the path the user picks.
         */
        String[] voices = new String[]{"默认", "本地", "风信子", "加勒比"};
        String[] MusicFiles = new String[]{null, null, "fengxin.aac", "jiale.aac"};
        int[] bgRes = new int[]{R.drawable.bias_frame, R.drawable.bias_frame, R.drawable.bias_frame, R.drawable.bias_frame};

        TextImageView viewNothing, viewLocal;

        int itemCount = voices.length;
        /**
         * Lets the saved selection be applied only once, on the first page build that contains it,
         * rather than on every rebuild.
         */
        boolean notInitedSelect = true;
        int initSelect = 0;
        int txtSize = getResources().getDimensionPixelSize(R.dimen.txt_base);

        public BgMusicAdapter() {
            EditorScheme.BgMusic bgMusic = hostActivity.draftNow.getEditorScheme().bgMusic;
            // Restores the previously chosen item from the draft, ignoring a stored index beyond
            // the list.
            if (bgMusic != null && bgMusic.viewSrc < voices.length) {
                initSelect = bgMusic.viewSrc;
            }
        }

        @Override
        public int getCount() {
            // Rounds up to whole pages of three: 4 items give 1 full page plus a partial one, so
            // 2.
            int page = voices.length / 3;
            return voices.length % 3 == 0 ? page : page + 1;
        }

        @Override
        protected View getView(int position, View.OnClickListener listener) {
            TextImageView item;
            LinearLayout linearLayout = new LinearLayout(hostActivity);
            int start = position * 3;
            // The last page may be short; with 4 items page 1 covers only index 3.
            int end = start + 3 > itemCount ? itemCount : start + 3;

            for (int i = start; i < end; ++i) {
                item = ViewPool.getSelectItem(bgRes[i], width, height, interval);
                item.setText(voices[i]);
                item.setDrawTextSize(txtSize);
                // Drops the trailing gap on each page's last item so the row fits the computed
                // width.
                if (i == end - 1)
                    ((LinearLayout.LayoutParams) item.getLayoutParams()).rightMargin = 0;
                item.setOnClickListener(listener);
                // The tag holds the item's global index.
                item.setTag(i);
                linearLayout.addView(item);
                if (notInitedSelect) {
                    if (i == initSelect) {
                        setInitSelect(i, item);
                        notInitedSelect = false;
                    }
                }
                // Keeps the first two items so the label of the index-1 item can be updated and
                // the index-0 item can be reselected later.
                if (i == 0) {
                    viewNothing = item;
                } else if (i == 1) {
                    viewLocal = item;
                }
            }
            return linearLayout;
        }

        //“本地”单独弹出音频选择
        @Override
        protected void onClickItem(int viewSrc) {
            if (viewSrc == 1) {
                startActivityForResult(new Intent(hostActivity, AudioChooserActivity.class), 101);
                return;
            }
            // Indices above 1 are bundled assets and go through ViewHelper.checkAssetCopyed first;
            // index 0 passes its null entry to setBgMusic.
            if (viewSrc > 1)
                hostActivity.draftNow.getEditorScheme().setBgMusic(ViewHelper.checkAssetCopyed(MusicFiles[viewSrc]));
            else
                hostActivity.draftNow.getEditorScheme().setBgMusic(MusicFiles[viewSrc]);

            hostActivity.getFloatPlayer().getInnerPlayer().setBgMusic(hostActivity.draftNow.getEditorScheme().bgMusic);
            EditorScheme.BgMusic bgMusic = hostActivity.draftNow.getEditorScheme().bgMusic;
            // Playback starts and the chosen index is recorded only when a track actually
            // resulted.
            if (bgMusic != null) {
                hostActivity.getFloatPlayer().playIfNot();
                bgMusic.viewSrc = viewSrc;
            }
        }

        public void onSelectMusicfile(String mediaPath) {
            MusicFiles[1] = mediaPath;
            hostActivity.draftNow.getEditorScheme().setBgMusic(mediaPath);
            // Shows just the file name, e.g. "/sdcard/a/song.mp3" becomes "song.mp3".
            viewLocal.setText(mediaPath.substring(mediaPath.lastIndexOf('/') + 1));
            hostActivity.getFloatPlayer().getInnerPlayer().setBgMusic(hostActivity.draftNow.getEditorScheme().bgMusic);
            hostActivity.getFloatPlayer().playIfNot();
            hostActivity.draftNow.getEditorScheme().bgMusic.viewSrc = 1;
        }

        public void onUnselectMusicfile() {
            // On cancel with no earlier local pick, the index-0 item is clicked through the base
            // class's clickItem; an earlier pick is kept.
            if (MusicFiles[1] == null) {
                clickItem(viewNothing);
            }
        }
    }

    BgMusicAdapter musicAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 101 matches the request code used when launching the chooser in onClickItem.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                musicAdapter.onSelectMusicfile(data.getStringExtra("media_path"));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                musicAdapter.onUnselectMusicfile();
            }
        }
    }
}
