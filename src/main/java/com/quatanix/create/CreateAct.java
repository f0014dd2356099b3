/*
 * Hosts the video editor screen for one Draft, which start() passes in through BeanCache. The
 * floating EditorPlayer previews the draft, and three summary rows show its filter, segments and
 * audio. Tapping a row pushes a panel fragment onto the fragments stack. Panels change draftNow's
 * EditorScheme and call back here through getFloatPlayer, hide, resetPlay and the refresh methods.
 * Back pops panels one by one; with none open it saves or discards the draft. The ok button
 * exports the video, or reuses the clip as it is, and then goes on to publishing.
 */
package com.quatanix.create;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanix.Config;
import com.quatanix.R;
import com.quatanix.common.Monitor;
import com.quatanix.creator.DraftDetailAct;
import com.quatanix.model.Draft;
import com.quatanix.model.FodderCar;
import com.widget.ViewHelper;
import com.widget.clientservice.BeanCache;
import com.widget.image.Gallery;
import com.widget.support.AlertDlgProgress;
import com.widget.support.BaseActivity;
import com.widget.video.EditorPlayer;
import com.widget.video.editor.EditorScheme;
import com.widget.video.editor.FAttr;
import com.widget.video.opengl.filter.FilterType;
import com.widget.video.player.Player;

import java.util.ArrayList;

/**
 * <p>
 * 主页面
 */
public class CreateAct extends BaseActivity implements View.OnClickListener {
    /**
     * Stack of open panel fragments, with the last element on top; onBackPressed and hide pop from
     * the end.
     */
    ArrayList<Fragment> fragments = new ArrayList<>(3);
    EditorPlayer editorPlayer;
    LinearLayout layoutFileter, layoutSeg, layoutMusic;
    View layoutFuncAll;

    /**
     * The draft being edited, taken from BeanCache in onCreate; the panels read and change its
     * EditorScheme.
     */
    Draft draftNow;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_main);
        setActionBarBack();
        setTitle("编辑");

        // Picks up the draft that start() put into BeanCache; with none there the screen closes at
        // once.
        draftNow = BeanCache.get().get(Draft.class);
        if (draftNow == null) {
            finish();
            return;
        }
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        editorPlayer.checkInnerPlayerReady();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FodderCar.get().setInTmpMode(false);
    }

    protected String getVideoFirst() {
        return draftNow.getVideoFirst();
    }

    private void init() {
        layoutFuncAll = findViewById(R.id.layout_all_func);
        layoutFileter = (LinearLayout) findViewById(R.id.layout_filter);
        layoutSeg = (LinearLayout) findViewById(R.id.layout_segment);
        layoutMusic = (LinearLayout) findViewById(R.id.layout_music);
        ViewHelper.setClickListener(getWindow().getDecorView(),
                new int[]{R.id.filter_on, R.id.segment_on, R.id.audio_on,
                        R.id.layout_filter, R.id.layout_segment, R.id.layout_music,
                        R.id.back, R.id.ok}, this);

        // Set up through a local first and stored in the field at 458, before the refresh methods
        // run.
        final EditorPlayer editorPlayer = (EditorPlayer) findViewById(R.id.float_palyer);
        final EditorScheme editorScheme = draftNow.getEditorScheme();
        String[] uris = draftNow.getVideoUris();
        Player.ParamMedia paramMedia = draftNow.createPlayParam();
        editorPlayer.set(uris, Config.whScale, false, paramMedia).setZimu(editorScheme.zimuShowType);
        editorPlayer.setFragAttrs(draftNow.getEditorScheme().fragAttrs);

        Gallery.get().drawView(editorPlayer.getPosterImgView(), draftNow);

        this.editorPlayer = editorPlayer;
        refreshLayoutFilter();
        refreshLayoutMusic();
        refreshLayoutSeg();
    }

    /**
     * 重新播放
     */
    public void resetPlay() {
        // Rebuilds playback from the draft's current uris, fragment attributes and caption mode,
        // and redraws the poster from the first fodder.
        EditorScheme editorScheme = draftNow.getEditorScheme();
        String[] videoUris = draftNow.getVideoUris();
        FAttr[] fattrs = draftNow.getEditorScheme().fragAttrs;
        Player.ParamMedia paramMedia = draftNow.createPlayParam();
        editorPlayer.replace(videoUris, paramMedia, fattrs, false).setZimu(editorScheme.zimuShowType);
        editorPlayer.checkInnerPlayerReady();
        Gallery.get().drawView(editorPlayer.getPosterImgView(), draftNow.getFodderFirst());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_txtR:
            case R.id.action_bar_iconR:
                onBackPressed();
                break;

            case R.id.sure:
                // Closes whichever panel is on top of the stack.
                hide(fragments.get(fragments.size() - 1));
                break;

            case R.id.filter_on:
            case R.id.layout_filter:
                // Each panel opening also renames the title, shows the right label and hides the
                // back arrow; onBackPressed undoes these once the stack is empty.
                show(new FilterFrag());
                setTitle("滤镜");
                setActionBarTxtR("完成");
                hideActionBarBack();
                break;

            case R.id.segment_on:
            case R.id.layout_segment:
                show(new SegmentFrag());
                setTitle("分段剪辑");
                setActionBarTxtR("完成");
                hideActionBarBack();
                break;

            case R.id.audio_on:
            case R.id.layout_music:
                show(new AudioFrag());
                setTitle("配音配乐");
                setActionBarTxtR("完成");
                hideActionBarBack();
                break;

            case R.id.back:
                promtFinish();
                break;

            case R.id.ok:
                // Clips under 3000 ms (3 s) are rejected before anything is closed or exported.
                if (draftNow.gotClipDuration() < 3000) {
                    Toast.makeText(this, "视频时长太短了，再加工一下哦", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The preview player is closed before publishing or exporting.
                editorPlayer.close(true);
                // When the draft can use its fodder directly, the first video becomes the output
                // path with no export step.
                if (draftNow.isDirctUseFodder()) {
                    draftNow.videoPath = draftNow.getVideoFirst();
                    goPublish();
                } else {
                    // Keeps the screen on during the export; onComplete always clears the flag but
                    // publishes only on success.
                    layoutFuncAll.setKeepScreenOn(true);
                    new AlertDlgProgress(this).start(new VideoMakeExecutable(draftNow) {
                        @Override
                        protected void onComplete(boolean cancel, boolean success) {
                            layoutFuncAll.setKeepScreenOn(false);
                            if (success)
                                goPublish();
                        }
                    });
                }
                break;
        }
    }

    private void goPublish() {
        // Finishing here means back from the detail screen does not return to the editor.
        startActivity(new Intent(getBaseContext(), DraftDetailAct.class).putExtra("FromCreate", true));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Pops and removes the top panel; with no panels open the finish prompt is shown instead.
        if (fragments.size() > 0) {
            getFragmentManager().beginTransaction().remove(fragments.remove(fragments.size() - 1)).commit();
        } else {
            promtFinish();
        }
        // Once the stack is empty, the main title, back arrow and summary rows are restored; this
        // also runs after the finish prompt path.
        if (fragments.size() == 0) {
            setTitle("编辑");
            setActionBarBack();
            setActionBarTxtR(null);
            layoutFuncAll.setVisibility(View.VISIBLE);
        }
    }


    private void promtFinish() {
        // A draft already saved locally is saved again with no prompt; a new draft asks whether to
        // keep it.
        if (draftNow.saveLocal)
            saveEditDraft();
        else {
            new AlertDialog.Builder(this)
                    .setTitle("临时保存到电影集？")
                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Declining deletes the draft's project and closes the screen.
                            draftNow.delProject();
                            finish();
                        }
                    })
                    .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveEditDraft();
                        }
                    }).show();
        }
    }

    private void saveEditDraft() {
        // Records whether the draft was saved before, so the event tells a re-save from a first
        // save.
        boolean exsit = draftNow.saveLocal;
        // Set before saving, so the stored draft already carries the flag.
        draftNow.saveLocal = true;
        Draft.saveDraft(draftNow);
        Monitor.get().notifyEvent(Monitor.TARGET_DRAFT, exsit ? Monitor.ACTION_UPDATE : Monitor.ACTION_ADD, draftNow);
        finish();
    }

    public void show(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Panels are added rather than replaced, so they stack in container_view. INVISIBLE hides
        // the summary rows but keeps their space.
        fragmentTransaction.add(R.id.container_view, fragment);
        fragmentTransaction.commit();
        fragments.add(fragment);
        layoutFuncAll.setVisibility(View.INVISIBLE);
    }

    public void hide(Fragment fragment) {
        // Delegates to onBackPressed, so it removes the most recently shown panel; the argument is
        // not used.
        onBackPressed();
    }

    public EditorPlayer getFloatPlayer() {
        return editorPlayer;
    }

    public void refreshLayoutFilter() {
        EditorScheme editorScheme = draftNow.getEditorScheme();
        // A null or NONE filter shows one text cell; an adjustable filter adds a second cell
        // (child 3) with the adjust name and filterParm as a percent, e.g. "…\n50%".
        if (editorScheme.filterType == FilterType.NONE || editorScheme.filterType == null) {
            checkShowView(layoutFileter, 1);
            ((TextView) layoutFileter.getChildAt(1)).setText("无");
        } else {
            boolean canAdjust = FilterType.canAdjust(editorScheme.filterType);
            checkShowView(layoutFileter, canAdjust ? 2 : 1);
            ((TextView) layoutFileter.getChildAt(1)).setText(FilterType.getName(editorScheme.filterType));
            if (canAdjust)
                ((TextView) layoutFileter.getChildAt(3)).setText(
                        FilterType.getAdjustName(editorScheme.filterType) + "\n" + editorScheme.filterParm + "%");
        }
    }

    public void refreshLayoutSeg() {
        EditorScheme editorScheme = draftNow.getEditorScheme();
        int i;

        // Without an intro affix there are two cells: count at child 1, duration at child 3. With
        // one there are three: affix at 1, count at 3, duration at 5.
        if (editorScheme.movAffix == null) {
            checkShowView(layoutSeg, 2);
            i = 1;
        } else {
            checkShowView(layoutSeg, 3);
            ((TextView) layoutSeg.getChildAt(1)).setText(editorScheme.movAffix.getName() + "\n片头");
            i = 3;
        }
        ((TextView) layoutSeg.getChildAt(i)).setText(draftNow.fodders.length + "\n片段");

        int durationMs = draftNow.gotClipDuration();
        // Minutes and seconds, e.g. 75000 ms gives 75000/60000 = 1 and 15000/1000 = 15, shown as
        // "01′15″".
        String str = String.format("%02d′%02d″", durationMs / 60000, durationMs % 60000 / 1000);
        ((TextView) layoutSeg.getChildAt(i + 2)).setText(str + "\n时长");
    }

    public void refreshLayoutMusic() {
        EditorScheme editorScheme = draftNow.getEditorScheme();
        int i = 1;
        // Two cells only when both dubbing and background music exist. With just one of them a
        // single cell at child 1 is used, and with neither that cell gets the none text.
        if (editorScheme.bgMusic != null && editorScheme.inDubbing)
            checkShowView(layoutMusic, 2);
        else
            checkShowView(layoutMusic, 1);
        if (editorScheme.inDubbing) {
            i = 3;
            ((TextView) layoutMusic.getChildAt(1)).setText("配音");
        }
        if (editorScheme.bgMusic != null) {
            ((TextView) layoutMusic.getChildAt(i)).setText("背景音乐");
            i++;
        }
        if (i == 1)
            ((TextView) layoutMusic.getChildAt(i)).setText("无");
    }

    private void checkShowView(LinearLayout linearLayout, int txtSeNum) {
        // A row holds the line view at index 0, then txtSeNum text cells with a separator between
        // each pair: 1 + n + (n-1) children, e.g. 4 for n = 2. Texts sit at odd indexes 1, 3, 5.
        if (linearLayout.getChildCount() == 1 + txtSeNum + txtSeNum - 1)
            return;    //已经是所需要的格式

        TextView txtView;
        LinearLayout.LayoutParams lp;
        // Everything after index 0 is removed so the line view is kept.
        if (linearLayout.getChildCount() > 1)    //保留线条视图
            linearLayout.removeViews(1, linearLayout.getChildCount() - 1);

        ImageView imageView;
        int size = ViewHelper.dip2px(5);
        int color = ViewHelper.getColor(R.color.txt_des);
        for (int i = 1; i <= txtSeNum; i++) {
            txtView = new TextView(this);
            txtView.setTextColor(color);
            txtView.setGravity(Gravity.CENTER);
            lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            linearLayout.addView(txtView, lp);
            // Stops before adding a separator after the last text cell.
            if (i == txtSeNum) break;

            imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.frags_sep_selector);
            linearLayout.addView(imageView, new LinearLayout.LayoutParams(size, size));
        }
    }


    public static void start(Activity activity, com.quatanix.model.Draft draft) {
        // The draft is handed over through BeanCache instead of the Intent; onCreate reads it back
        // by class.
        BeanCache.get().put(draft);
        activity.startActivity(new Intent(activity, CreateAct.class));
    }

}
