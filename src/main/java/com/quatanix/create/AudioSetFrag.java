/*
 * Runs the dubbing and caption panel that CreateAct shows over its editor. The panel has two rows
 * of equal tiles built by getBiasItem: voice-effect tiles on ViewPager pages of three, with an
 * IndicatorView that follows the page, and three caption-mode tiles. A tap writes straight into
 * the host draft's EditorScheme: voiceDriftStyle for a voice, zimuShowType for a caption mode,
 * which also switches the host's float player. The tile size fields are filled in
 * initGalleryVoice, so init must run it before initGalleryCaption.
 */
package com.quatanix.create;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quatanix.R;
import com.widget.ViewHelper;
import com.widget.extend.AdapterSingleSelectViewPager;
import com.widget.extend.TextImageView;
import com.widget.support.IndicatorView;
import com.widget.video.EditorPlayer;
import com.widget.video.MediaVoiceDrift;
import com.widget.video.editor.EditorScheme;

/**
 * 字幕＋配音
 */
public class AudioSetFrag extends Fragment implements View.OnClickListener {
    CreateAct hostActivity;
    View hostView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.audio_set_create, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostView = view;
        hostActivity = (CreateAct) getActivity();
        // Clears the right action-bar text while this panel is open; onDestroy puts back the label
        // CreateAct sets when it opens a panel.
        hostActivity.setActionBarTxtR(null);
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hostActivity.setActionBarTxtR("完成");
    }

    private void init() {
        hostView.findViewById(R.id.sub_bar_back).setOnClickListener(this);
        initGalleryVoice();
        // Must come after initGalleryVoice, because getBiasItem reads width, height, interval and
        // txtSize, which are only computed there.
        initGalleryCaption();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sub_bar_back:
                hostActivity.hide(this);
                break;
        }
    }

    private void initGalleryVoice() {
        ViewPager viewPager = (ViewPager) hostView.findViewById(R.id.view_pager);
        VoiceAdapter voiceAdapter = new VoiceAdapter();
        viewPager.setAdapter(voiceAdapter);
        interval = (int) getResources().getDimension(R.dimen.margin);
        // Fits three tiles and two gaps into the screen width minus the parent's padding on both
        // sides, e.g. (1080 - 2*30 - 2*15) / 3 = 330 px.
        width = (ViewHelper.Width - (((View) viewPager.getParent()).getPaddingLeft() * 2) - interval * 2) / 3;
        // Tiles are 6:5 tall, e.g. 330 → 396 px, and the pager is set to exactly one tile row
        // high.
        height = width * 6 / 5;
        viewPager.getLayoutParams().height = height;

        txtSize = getResources().getDimensionPixelSize(R.dimen.txt_base);

        final IndicatorView indicatorView = (IndicatorView) hostView.findViewById(R.id.indicator_view);
        // The indicator gets one dot per page, and onPageSelected below moves it as the user
        // swipes.
        indicatorView.setInit(voiceAdapter.getCount());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                indicatorView.setPos(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Tile geometry shared by every tile from getBiasItem, in both the voice pages and the caption
     * row.
     */
    int width, height, interval;
    int txtSize;

    /**
     * Every tile gets the fixed width/height and a right margin of interval; callers zero that
     * margin on the last tile of a row so the row fits the width computed above.
     */
    private TextImageView getBiasItem() {
        TextImageView textImageView = new TextImageView(hostActivity);
        textImageView.setImageResource(R.drawable.bias_frame_selector);
        textImageView.setDrawTextSize(txtSize);
        textImageView.setTxtColorList(R.color.state_txt_create);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.rightMargin = interval;
        textImageView.setLayoutParams(lp);
        return textImageView;
    }

    private class VoiceAdapter extends AdapterSingleSelectViewPager {
        /**
         * Parallel arrays: voices holds the tile labels and voiceStyle the value stored for the
         * same index, where index 0 maps to -1 for no effect.
         */
        String[] voices = {"无特效", "萝莉", "大叔", "惊悚", "搞怪", "空灵"};
        int[] voiceStyle = {-1, 1, 2, 3, 4, 5};
        /**
         * clickItem remembers the last tapped index, so onClickItem can tell a first tap from a
         * repeat tap.
         */
        int itemCount = voices.length, clickItem = 0;

        public VoiceAdapter() {
            // Uses the superclass's indexSelect, so the first tile starts out selected.
            indexSelect = 0;
        }

        @Override
        public int getCount() {
            // Rounds the page count up to whole pages of three: 6 items give 2 pages, and 7 would
            // give 3.
            int n = voices.length / 3;
            if (voices.length % 3 != 0)
                return n + 1;
            return n;
        }

        @Override
        protected View getView(int position, View.OnClickListener listener) {
            LinearLayout row = new LinearLayout(hostActivity);
            LinearLayout.LayoutParams lp;
            TextImageView textImageView;
            int i = position * 3;
            // Page p shows items 3p up to 3p+2, clamped to itemCount, e.g. page 1 of 6 items
            // covers 3..5.
            int end = i + 3 > itemCount ? itemCount : i + 3;
            for (; i < end; i++) {
                textImageView = getBiasItem();
                textImageView.setText(voices[i]);
                if (i == end - 1) {
                    lp = (LinearLayout.LayoutParams) textImageView.getLayoutParams();
                    lp.rightMargin = 0;
                }
                textImageView.setOnClickListener(listener);
                // The tag holds the item's overall index, not its place on the page, matching the
                // pos that onClickItem receives.
                textImageView.setTag(i);
                row.addView(textImageView);
                if (i == indexSelect)
                    setInitSelect(i, textImageView);
            }
            return row;
        }

        @Override
        protected void onClickItem(int pos) {
            // The chosen style is saved on every tap, before the preview check.
            hostActivity.draftNow.getEditorScheme().voiceDriftStyle = voiceStyle[pos];
            // A second tap on the same tile plays a preview of the bundled sample with that style;
            // item 0 (no effect) never plays one. Tapping 2 then 2 again previews, while tapping 2
            // then 3 only moves clickItem to 3.
            if (clickItem == pos && pos != 0) {
                MediaVoiceDrift.start(
                        ViewHelper.checkAssetCopyed("hello.mp3"), voiceStyle[pos], 0, "/sdcard/a.wav");
            } else
                clickItem = pos;
        }
    }

    View zimuStyleViewSelect;

    /**
     * Builds the three caption tiles. Each tag is the EditorScheme mode constant rather than the
     * index, and the tile matching the draft's current zimuShowType starts selected.
     */
    private void initGalleryCaption() {
        LinearLayout linearLayout = (LinearLayout) hostView.findViewById(R.id.gallery_caption);
        String[] captions = {"无字幕", "原字幕", "配音字幕"};
        int[] styleValues = {EditorScheme.ZIMU_SHOW_TYPE_NO, EditorScheme.ZIMU_SHOW_TYPE_ORI, EditorScheme.ZIMU_SHOW_TYPE_NEW};
        int zimuShowType = hostActivity.draftNow.getEditorScheme().zimuShowType;
        TextImageView textImageView;
        LinearLayout.LayoutParams lp;
        for (int i = 0; i < 3; i++) {
            textImageView = getBiasItem();
            textImageView.setText(captions[i]);
            if (i == 2) {
                lp = (LinearLayout.LayoutParams) textImageView.getLayoutParams();
                lp.rightMargin = 0;
            }
            textImageView.setOnClickListener(captionListener);
            textImageView.setTag(styleValues[i]);
            linearLayout.addView(textImageView);
            if (styleValues[i] == zimuShowType) {
                textImageView.setSelected(true);
                zimuStyleViewSelect = textImageView;
            }
        }

    }

    /**
     * Keeps exactly one caption tile selected through zimuStyleViewSelect, applies the tapped mode
     * to the float player, then stores it in the scheme. A repeat tap on the selected tile runs
     * the same steps again.
     */
    private View.OnClickListener captionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Moves the selection only when a different tile is tapped; tapping the same tile
            // leaves its state unchanged.
            if (v != zimuStyleViewSelect) {
                zimuStyleViewSelect.setSelected(false);
                zimuStyleViewSelect = v;
                v.setSelected(true);
            }
            EditorPlayer floatPlayer = hostActivity.getFloatPlayer();
            switch ((Integer) v.getTag()) {
                case EditorScheme.ZIMU_SHOW_TYPE_NO:
                    floatPlayer.setZimu(EditorScheme.ZIMU_SHOW_TYPE_NO);
                    break;
                case EditorScheme.ZIMU_SHOW_TYPE_ORI:
                    floatPlayer.setZimu(EditorScheme.ZIMU_SHOW_TYPE_ORI);
                    break;
                case EditorScheme.ZIMU_SHOW_TYPE_NEW:
                    // This mode also opens the caption editor before switching the player.
                    startActivity(new Intent(hostActivity, ZimuModifyAct.class));
                    floatPlayer.setZimu(EditorScheme.ZIMU_SHOW_TYPE_NEW);
                    break;
            }
            // Stored after the switch for every mode, so the draft matches what the player was
            // just told to show.
            hostActivity.draftNow.getEditorScheme().zimuShowType = (Integer) v.getTag();
        }
    };
}
