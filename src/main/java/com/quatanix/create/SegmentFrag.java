/*
 * Runs the clip-editing screen of the movie creator. It shows a horizontal strip of the draft's
 * clips where the user selects, reorders, copies, deletes and appends clips, trims the selected
 * clip on a range bar and sets its volume. Each edit is written into the host activity's draft and
 * its editor scheme, then the host's player is reset or notified so playback follows. A title card
 * before the clips swaps the lower panels for a gallery of opening-title styles, loaded on a
 * background thread; the chosen style is stored on the draft and can be previewed in the editor
 * player. indexSelect ties the strip, range bar, volume bar and per-clip attributes together, and
 * is -1 while the title card is selected.
 */
package com.quatanix.create;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanix.Config;
import com.quatanix.R;
import com.quatanix.common.IntentFactory;
import com.quatanix.common.ResLoadExecutable;
import com.quatanix.create.movie.MovDraw;
import com.quatanix.create.movie.MovieHead;
import com.quatanix.model.Draft;
import com.quatanix.model.Fodder;
import com.quatanix.model.FodderCar;
import com.quatanix.model.MovieTitle;
import com.quatanix.openplat.BaiduLocService;
import com.quatanix.rmi.VideoService;
import com.widget.AlertDlg;
import com.widget.Session;
import com.widget.ViewHelper;
import com.widget.extend.AdapterSingleSelectRecyclerView;
import com.widget.extend.AnimItemPosFrameLayout;
import com.widget.extend.TextImageView;
import com.widget.image.Gallery;
import com.widget.support.AlertDlgProgress;
import com.widget.support.IndicatorView;
import com.widget.support.SpaceItemDecoration;
import com.widget.video.ClipSeekBar;
import com.widget.video.EditorPlayer;
import com.widget.video.editor.FAttr;
import com.widget.video.editor.IMovAffix;
import com.widget.video.editor.VideoDraw;
import com.widget.video.player.Player;
import com.widget.video.player.XPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 镜头处理
 */
public class SegmentFrag extends Fragment implements View.OnClickListener {

    CreateAct hostActivity;
    /**
     * Cached reference to the draft's clip array. Edits replace the draft's array, so this field
     * is reassigned after each insert, copy or delete. Inside delCurrentFrag it still holds the
     * old array until the end of the method.
     */
    Fodder[] fodders;
    Draft draftNow;
    LinearLayout layoutFrags;
    ClipSeekBar clipSeekBar;
    SeekBar volAdjustSeekBar;
    /**
     * Created and started in init only when the title settings ask for a location; otherwise it
     * stays null and the title gets no city.
     */
    BaiduLocService baiduLocService;
    //当前选中行
    int indexSelect = 0;
    //顶层父类
    ViewGroup hostView;
    /**
     * Child position of the range bar within the root view; swithHeadOrSegView toggles every child
     * from here to the end.
     */
    int clipSeekBarChildIndex;
    GalleryAdapter galleryAdapter;
    /**
     * True while the editor player shows an opening-title preview instead of the draft; several
     * paths call playMovieHead(null) when it is set, to put the draft back.
     */
    boolean isPlayingMovieHead;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.segment_create, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root's direct children include the range bar and the panels that are toggled between
        // clip mode and title mode.
        hostView = (ViewGroup) view;
        hostActivity = (CreateAct) getActivity();
        // Both references come from the host's draft, so this fragment must be attached to the
        // creator activity before its views are built.
        this.fodders = hostActivity.draftNow.fodders;
        this.draftNow = hostActivity.draftNow;
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        //搜索跳转过来
        FodderCar fodderCar = FodderCar.get();
        if (fodderCar.isInTmpMode()) {
            List<Fodder> fodders = fodderCar.listTmpCar();
            fodderCar.setInTmpMode(false);
            if (fodders != null) {
                this.insertFrag(fodders);
                final HorizontalScrollView scrollView = (HorizontalScrollView) hostView.findViewById(R.id.hscroll_frag);
                // The scroll is posted so it runs after the new labels are laid out, which keeps
                // the newly appended clips in view.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping a running title preview puts the draft back into the shared player before the
        // host rebuilds its segment layout.
        if (isPlayingMovieHead)
            playMovieHead(null);
        hostActivity.refreshLayoutSeg();
    }

    private void init() {
        if (MovieTitle.getThis().isShowLocation) {
            baiduLocService = new BaiduLocService();
            baiduLocService.start();
        }
        // The strip is built first because it marks clip 0 as selected. The range bar and the
        // volume bar are then loaded with clip 0's attributes to match.
        layoutFragProfile();
        ViewHelper.setClickListener(hostView, new int[]{R.id.order_left, R.id.order_right}, this);
        ClipSeekBar clipSeekBar = (ClipSeekBar) hostView.findViewById(R.id.clip_seekbar);
        this.clipSeekBar = clipSeekBar;
        clipSeekBar.setVideoPath(hostActivity.getVideoFirst());
        clipSeekBar.setScopeChangeListener(scopeChangeListener);
        refreshClipSeekbarBound(0);
        // Recorded once so the panel switch knows where the mode-dependent children start.
        clipSeekBarChildIndex = hostView.indexOfChild(clipSeekBar);
        initVolumeAdjust();
        initMovieHeadGallery();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.order_left: {
                // Nothing moves left of the first clip.
                if (indexSelect == 0) return;
                AnimItemPosFrameLayout layoutParent = (AnimItemPosFrameLayout) layoutFrags.getParent();
                // Taps made while a swap animation is running are ignored.
                if (layoutParent.isAniming())
                    return;
                // Labels sit at odd child positions with separators between them, so clip i is
                // child 2i+1 and its left neighbour is child 2i-1. For indexSelect 2 this swaps
                // children 5 and 3. Views and draft are swapped together so their orders stay
                // aligned.
                layoutParent.switchPos(layoutFrags.getChildAt(indexSelect * 2 + 1), layoutFrags.getChildAt(indexSelect * 2 - 1));
                hostActivity.draftNow.switchFodderOrder(indexSelect, indexSelect - 1);
                indexSelect--;
                hostActivity.resetPlay();
            }
            break;
            case R.id.order_right: {
                // The right move stops at the last clip and swaps child 2i+1 with child 2i+3.
                if (indexSelect == fodders.length - 1) return;
                AnimItemPosFrameLayout layoutParent = (AnimItemPosFrameLayout) layoutFrags.getParent();
                if (layoutParent.isAniming())
                    return;
                layoutParent.switchPos(layoutFrags.getChildAt(indexSelect * 2 + 1), layoutFrags.getChildAt(indexSelect * 2 + 3));
                hostActivity.draftNow.switchFodderOrder(indexSelect, indexSelect + 1);
                indexSelect++;
                hostActivity.resetPlay();
            }
            break;
            case R.id.edit:
                startActivity(new Intent(hostActivity, MovHeadEditAct.class));
                break;
            case R.id.frag_add:
                hostActivity.startActivity(IntentFactory.goSearchFodder());
                // The flag is set after the search screen is launched, so that onResume, on
                // return, appends the clips collected there.
                FodderCar.get().setInTmpMode(true);
                break;
            default:
                break;
        }
    }

    private void initVolumeAdjust() {
        SeekBar seekBar = (SeekBar) hostView.findViewById(R.id.seek_bar_volume_adjust);
        volAdjustSeekBar = seekBar;
        refreshFragVolumSeekbar(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps the bar to a factor of progress*2/100, so 50 gives 1.0 and 100 gives
                    // 2.0. Only user drags write to the draft, so the setProgress calls in
                    // refreshFragVolumSeekbar do not feed back; the player is then notified with
                    // code 1.
                    hostActivity.draftNow.getEditorScheme().
                            fragAttrs[indexSelect].volumeFactor = progress * 2f / 100;
                    hostActivity.getFloatPlayer().getInnerPlayer().notifyChange(1);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void refreshClipSeekbarBound(int index) {
        // Loads the trim range saved for clip index into the range bar's two handles.
        FAttr fAttr = draftNow.getEditorScheme().fragAttrs[index];
        clipSeekBar.setLeftBound(fAttr.clipStart);
        clipSeekBar.setRightBound(fAttr.clipEnd);
    }

    private void refreshFragVolumSeekbar(int index) {
        float vol = draftNow.getEditorScheme().fragAttrs[index].volumeFactor;
        // Inverse of the volume listener: a factor of 1.0 shows as 50. Factors of 0.01 or less
        // also show as 50, the same as 1.0.
        if (vol > 0.01f)
            volAdjustSeekBar.setProgress((int) (vol * 100 / 2));
        else
            volAdjustSeekBar.setProgress(50);
    }

    /**
     * Separator icon size, padding and bottom margin in pixels, used by addFragSep.
     */
    int wsep = ViewHelper.dip2px(14);
    int padsep = ViewHelper.dip2px(4);
    int sepBottomMargin = ViewHelper.dip2px(18);
    /**
     * A long press first selects the pressed clip without starting playback, then opens the
     * copy/delete menu for it.
     */
    View.OnLongClickListener fragLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (fragClickListener.getViewSelect() != v)
                fragClickListener.onClick(v, false);
            alertFragAction(v);
            return true;
        }
    };
    FragClickListener fragClickListener = new FragClickListener();

    private class FragClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onClick(v, true);
        }

        /**
         * Shared by the clip images and the title card. The caption is child 1 of each label, so
         * selection styling is applied to the image and its caption together.
         */
        @SuppressWarnings("deprecation")
        public void onClick(View currt, boolean needPlay) {
            if (viewSelect != currt) {
                currt.setSelected(true);
                ((ViewGroup) currt.getParent()).getChildAt(1).setSelected(true);//图片下面文字
                if (viewSelect != null) {
                    viewSelect.setSelected(false);
                    // When the title card was the previous selection, its caption is left alone;
                    // only clip captions are toggled here.
                    if (indexSelect != -1)
                        ((ViewGroup) viewSelect.getParent()).getChildAt(1).setSelected(false);
                }
                int id = currt.getId();
                // The lower panels switch only when moving onto the title card or away from it;
                // moving from clip to clip keeps the clip panels.
                if (id == R.id.frag_head || indexSelect == -1)
                    swithHeadOrSegView(id == R.id.frag_head);
                if (currt.getId() == R.id.frag_head) {
                    indexSelect = -1;
                } else {
                    // A clip's index is its label position divided by two, e.g. child 3 gives clip
                    // 1, which matches the odd-position layout of the strip.
                    indexSelect = ((ViewGroup) currt.getParent().getParent()).indexOfChild((View) currt.getParent()) / 2;
                    clipSeekBar.setVideoPath(hostActivity.draftNow.getVideoUris()[indexSelect]);
                    refreshClipSeekbarBound(indexSelect);
                    refreshFragVolumSeekbar(indexSelect);
                    // A running title preview is stopped, which resets the player to the draft,
                    // instead of playing the clip.
                    if (isPlayingMovieHead)
                        playMovieHead(null);
                    else if (needPlay) {
                        XPlayer player = hostActivity.getFloatPlayer().getInnerPlayer();
                        player.play(indexSelect);
                    }
                }
                viewSelect = currt;
            } else {
                // Tapping the selected clip again replays it; tapping the selected title card
                // again does nothing.
                if (indexSelect < 0) return;
                if (needPlay) {
                    XPlayer player = hostActivity.getFloatPlayer().getInnerPlayer();
                    player.play(indexSelect);
                }
            }
        }

        public View getViewSelect() {
            return viewSelect;
        }

        /**
         * Marks the first clip as selected without running any selection logic; used when the
         * strip is first built.
         */
        public void setFirstSelect(View view) {
            viewSelect = view;
        }

        View viewSelect;
    }

    ClipSeekBar.OnScopeChangeListener scopeChangeListener = new ClipSeekBar.OnScopeChangeListener() {
        // Pauses the player once per drag: the flag is cleared by the first change and set again
        // by onStop.
        boolean first = true;

        @Override
        public void onChangeRegion(int start, int end, boolean isLeft) {
            if (first) {
                first = false;
                XPlayer player = hostActivity.getFloatPlayer().getInnerPlayer();
                if (player.isPlaying())
                    player.pause();
            }
            FAttr attr = draftNow.getEditorScheme().fragAttrs[indexSelect];
            // Only the handle that moved is written, and the player seeks to its new edge so the
            // preview shows the frame at the cut. A change to the right edge also calls
            // notifyChange(2).
            if (isLeft) {
                if (attr.clipStart != start) {
                    attr.clipStart = start;
                    XPlayer player = hostActivity.getFloatPlayer().getInnerPlayer();
                    player.seekTo(indexSelect, start);
                }
            } else {
                if (attr.clipEnd != end) {
                    attr.clipEnd = end;
                    XPlayer player = hostActivity.getFloatPlayer().getInnerPlayer();
                    player.seekTo(indexSelect, end);
                    player.notifyChange(2);
                }
            }
        }

        @Override
        public void onStop() {
            first = true;
        }
    };

    private void layoutFragProfile() {
        LinearLayout frags = (LinearLayout) hostView.findViewById(R.id.layout_frags);
        layoutFrags = frags;
        View head = frags.findViewById(R.id.frag_head);
        head.setOnClickListener(fragClickListener);
        frags.findViewById(R.id.frag_add).setOnClickListener(this);
        String[] uris = hostActivity.draftNow.getVideoUris();
        // Adds one label per video URI of the draft, with separators only between labels. Each one
        // goes just before the last child, which is the add button.
        for (int i = 0, n = uris.length; i < n; i++) {
            View imgV = addFrag(frags, fodders[i], -1);
            if (i == 0) {
                imgV.setSelected(true);
                ((ViewGroup) imgV.getParent()).getChildAt(1).setSelected(true);
                fragClickListener.setFirstSelect(imgV);
            }
            if (i != n - 1)
                addFragSep(frags, -1);
        }
    }

    /**
     * An index of -1 inserts just before the last child; any other index places the label at that
     * child position. Returns the label's image view, whose parent is the label.
     */
    private View addFrag(LinearLayout frags, Fodder fodder, int index) {
        LinearLayout fLabel = (LinearLayout) LayoutInflater.from(hostActivity).inflate(R.layout.frag_series_item, null);
        if (index == -1)
            frags.addView(fLabel, frags.getChildCount() - 1);
        else
            frags.addView(fLabel, index);
        View imgV = fLabel.findViewById(R.id.imageView);
        imgV.setOnClickListener(fragClickListener);
        imgV.setOnLongClickListener(fragLongClickListener);
        TextView textView = (TextView) fLabel.getChildAt(1);
        textView.setText(fodder.text);
        Gallery.get().drawView((ImageView) imgV, fodder);
        return imgV;
    }

    private void addFragSep(LinearLayout frags, int index) {
        ImageView sep = new ImageView(hostActivity);
        sep.setImageResource(R.drawable.frags_sep_selector);
        sep.setPadding(padsep, padsep, padsep, padsep);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(wsep, wsep);
        lp.bottomMargin = sepBottomMargin;
        // Uses the same index rule as addFrag: -1 means just before the add button.
        if (index == -1)
            frags.addView(sep, frags.getChildCount() - 1, lp);
        else
            frags.addView(sep, index, lp);
    }

    /**
     * Removes the selected clip and its neighbouring separator, then selects the clip that takes
     * its place.
     */
    private void delCurrentFrag(View view) {
        LinearLayout frags = layoutFrags;
        int index = frags.indexOfChild((View) view.getParent());
        int removedIndex = indexSelect;
        draftNow.removeItem(removedIndex);
        // fodders still holds the array from before removeItem, so this check uses the old count.
        // If a clip follows, the separator after the label and the label are removed, the next
        // label slides into index, and indexSelect keeps its value. For the last of three clips
        // (index 5), children 5 and 4 are removed and child 3, clip 1, is selected.
        if (removedIndex < fodders.length - 1) {//选中的后面还有
            frags.removeViewAt(index + 1);
            frags.removeViewAt(index);
            View viewS = ((ViewGroup) frags.getChildAt(index)).getChildAt(0);
            fragClickListener.onClick(viewS, false);
        } else {//选中最后
            indexSelect--;
            frags.removeViewAt(index);
            frags.removeViewAt(index - 1);
            View viewS = ((ViewGroup) frags.getChildAt(index - 2)).getChildAt(0);
            fragClickListener.onClick(viewS, false);
        }
        fodders = draftNow.fodders;
        // Each structural edit ends by resetting the host's player.
        hostActivity.resetPlay();
    }

    private void insertFrag(List<Fodder> fs) {
        LinearLayout frags = layoutFrags;
        for (Fodder fodder : fs) {
            // Each new clip is appended before the add button, preceded by a separator; this works
            // because deletion never leaves the strip empty.
            addFragSep(frags, -1);
            addFrag(frags, fodder, -1);
        }
        draftNow.addItems(fs);
        this.fodders = draftNow.fodders;
        hostActivity.resetPlay();
    }

    private void copyCurrentFrag(View view) {
        LinearLayout frags = this.layoutFrags;
        int index = frags.indexOfChild((View) view.getParent());
        int start = this.indexSelect;
        // A copy of a middle clip goes right after it, with the separator at index+1 and the label
        // at index+2. A copy of the last clip is appended before the add button. The selection
        // stays on the original clip.
        if (start < fodders.length - 1) {
            addFragSep(frags, index + 1);
            Fodder fodder = fodders[start];
            addFrag(frags, fodder, index + 2);
        } else {
            addFragSep(frags, -1);
            addFrag(frags, fodders[start], -1);
        }
        draftNow.copyItem(start);
        this.fodders = draftNow.fodders;
        hostActivity.resetPlay();
    }

    private void swithHeadOrSegView(boolean isHead) {
        int endIndex = hostView.getChildCount();
        // Walks every child from the range bar onward: only the title panel is shown in title
        // mode, and all the others are shown in clip mode.
        for (int i = clipSeekBarChildIndex; i < endIndex; i++) {
            View view = hostView.getChildAt(i);
            int id = view.getId();
            if (id == R.id.layout_segment_head) {
                view.setVisibility(isHead ? View.VISIBLE : View.GONE);
                // Hooks the edit button and builds the gallery on every visit to this panel;
                // initMovieHeadGallery returns at once after the first build.
                view.findViewById(R.id.edit).setOnClickListener(this);
                this.initMovieHeadGallery();
            } else {
                view.setVisibility(!isHead ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void alertFragAction(final View v) {
        new AlertDlg(hostActivity, new String[]{"复制", "删除"}, v)
                .setClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            copyCurrentFrag(v);
                        } else if (which == 1) {
                            // Deletion is refused while only one clip remains, so the strip and
                            // the draft are never emptied.
                            if (fodders.length == 1) {
                                Toast.makeText(hostActivity, "最后一个不可删除", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            delCurrentFrag(v);
                        }
                    }
                }).show();
    }

    private void initMovieHeadGallery() {
        // Built only once; later calls return here.
        if (galleryAdapter != null) return;
        RecyclerView recyclerView = (RecyclerView) hostView.findViewById(R.id.recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.hostActivity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.marginHalf)));
        galleryAdapter = new GalleryAdapter(recyclerView);
        recyclerView.setAdapter(galleryAdapter);
        // Title definitions are fetched off the main thread and handed to the adapter; until then
        // get returns null for every style.
        new LoadMovieHeadThread().start();
    }

    public void playMovieHead(MovieHead mHead) {
        EditorPlayer defPlayer = hostActivity.editorPlayer;
        if (mHead != null) {
            // Loads the title's base video into the shared editor player with the app's aspect
            // scale, shows an emptied overlay image for the title's drawing, hides the taici view
            // and starts playing.
            defPlayer.set(new String[]{mHead.getBaseVideoPath()}, Config.whScale, true, null);
            defPlayer.getDecorImageView().setImageDrawable(null);
            defPlayer.getDecorImageView().setVisibility(View.VISIBLE);
            defPlayer.showTaiciView(false);
            defPlayer.setFrameListener(new MovHeadFrameListener(mHead));
            defPlayer.play();
            isPlayingMovieHead = true;
        } else {
            // Passing null ends the preview: the host resets playback of the draft, and the
            // overlay is hidden and cleared.
            hostActivity.resetPlay();
            defPlayer.getDecorImageView().setVisibility(View.GONE);
            defPlayer.getDecorImageView().setImageDrawable(null);
            defPlayer.setFrameListener(null);
            isPlayingMovieHead = false;
        }
    }

    /**
     * Drives the title overlay from the preview's frame callbacks: each frame index is passed to
     * the title's drawing, which reports the bitmaps it produces.
     */
    private class MovHeadFrameListener implements Player.OnFrameListener {
        MovDraw draw;
        ImageView decor;

        public MovHeadFrameListener(final MovieHead mHead) {
            draw = mHead.getDraw();
            decor = hostActivity.editorPlayer.getDecorImageView();
            draw.setBmpChangeListener(new VideoDraw.BmpChangeListener() {
                @Override
                public void onPixelChange(Bitmap bm) {
                    // Only the first bitmap is set on the overlay. decor is then cleared, so later
                    // reports do nothing for this listener.
                    if (decor != null) {
                        decor.setImageBitmap(bm);
                        decor = null;
                    }
                }
            });
        }

        @Override
        public void onCompletePlay() {

        }

        @Override
        public void onFrame(int fIdx) {
            draw.draw(fIdx);
        }

        @Override
        public void onCompletePlay(int i) {

        }
    }

    private class LoadMovieHeadThread extends Thread {
        @Override
        public void run() {
            // When the first load returns nothing, a second call with true is made and the adapter
            // keeps its current list.
            List<MovieHead> mheads = (new VideoService()).loadMovieHeads(false);
            if (mheads == null || mheads.size() <= 0) {
                (new VideoService()).loadMovieHeads(true);
                return;
            }
            galleryAdapter.setDatas(mheads);
        }
    }

    public class GalleryAdapter extends AdapterSingleSelectRecyclerView<GalleryAdapter.ViewHolder> {
        /**
         * Parallel arrays: position p shows iconRes[p] and maps to title style drawStyles[p].
         * Position 0 is the "none" entry with style -1. The item count comes from these arrays,
         * not from the loaded titles.
         */
        int[] iconRes = new int[]{
                R.drawable.bias_frame,
                R.drawable.mh_yinghua,
                R.drawable.mh_dazi,
                R.drawable.mh_yunduo,
                R.drawable.mh_marvel};
        int[] drawStyles = new int[]{
                -1,
                MovieHead.TYPE_YINGHUA,
                MovieHead.TYPE_DAZI,
                MovieHead.TYPE_YUNDUO,
                MovieHead.TYPE_MARVEL};
        int width = ViewHelper.dip2px(75);
        int height = ViewHelper.dip2px(90);
        int txtSize = getResources().getDimensionPixelSize(R.dimen.txt_base);
        int padding = ViewHelper.dip2px(0.7f);
        int margin = ViewHelper.getDimension(R.dimen.margin);
        List<MovieHead> lsMHead = new ArrayList<>(0);
        RecyclerView recyclerView;

        public GalleryAdapter(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
            // indexSelect here is the adapter's own selection, inherited from its base class, not
            // the fragment's clip index.
            this.indexSelect = getInitSelect();
            final IndicatorView indicatorView = (IndicatorView) hostView.findViewById(R.id.indicator_view);
            // Page count for the indicator: the gallery's total width divided by the usable screen
            // width, rounded up only when the remainder exceeds one margin. With 100 px per item
            // including margin and a 300 px screen, 500 px gives 1 page with 200 px left over, so
            // 2 pages when the margin is under 200 px.
            int galleryW = (width + margin) * getItemCount();
            final int screenW = ViewHelper.Width - margin;
            int n = galleryW / screenW;
            indicatorView.setInit(galleryW % screenW > margin ? n + 1 : n);
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                int dxAll = 0;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // The horizontal offset is summed from the deltas, and the page is the offset
                    // divided by the screen width, rounded up. For example, 350 px on a 300 px
                    // screen gives page 2, and 0 gives 0.
                    dxAll += dx;
                    indicatorView.setPos(dxAll / screenW + (dxAll % screenW > 0 ? 1 : 0));
                }
            });
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextImageView tView;

            public ViewHolder(View view) {
                super(view);
                tView = (TextImageView) view;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Item views are built in code at a fixed 75 by 90 dp size with a selectable border,
            // and every item shares clickListener.
            TextImageView imgView = new TextImageView(hostActivity);
            imgView.setPadding(padding, padding, padding, padding);
            imgView.setBackgroundResource(R.drawable.bg_border_selector);
            imgView.setDrawTextSize(txtSize);
            imgView.setTextColor(R.color.txt_base);
            imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgView.setCropToPadding(true);
            imgView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            imgView.setOnClickListener(clickListener);
            return new ViewHolder(imgView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.tView.setImageResource(iconRes[position]);
            if (position == 0)
                holder.tView.setText("无");
            // Only position 0 gets a caption; the selection styling comes from the base class.
            onBindViewSelect(holder.tView, position);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                // The position comes from the layout manager, so a recycled view maps to its
                // current item.
                int pos = lm.getPosition(v);
                // Tapping the already selected title starts its preview. A first tap
                // only selects it and stores it in the draft.
                boolean reselected = pos == indexSelect;
                onClickSelect(v, pos);
                // Position 0 removes the title from the draft and stops any preview.
                if (pos == 0) {
                    if (isPlayingMovieHead)
                        playMovieHead(null);
                    hostActivity.draftNow.getEditorScheme().movAffix = null;
                } else {
                    final MovieHead head = get(pos);
                    // A null means the titles are not loaded yet or none has this position's
                    // style.
                    if (head == null) {
                        Toast.makeText(hostActivity, "读取当前片头配置信息出错!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Missing resource files are downloaded behind a progress dialog. On full
                    // success the same click is handled again now that the files exist; a failed
                    // or partial download leaves the title unapplied.
                    if (!head.isValidFileRes()) {
                        final String[] respaths = head.queryNonExistRes();
                        final String[] savepaths = head.toSavepath(respaths);
                        new AlertDlgProgress(hostActivity).start(new ResLoadExecutable(respaths, savepaths) {
                            @Override
                            protected void onComplete(boolean isAbsorted, boolean isAllSucceed) {
                                if (isAllSucceed && head.isValidFileRes()) {
                                    clickListener.onClick(v);
                                }
                            }
                        });
                        return;
                    }
                    // The title is filled with the film name, the director and, when location is
                    // on, the city before it is stored on the draft.
                    head.setEditorInfo(getMovName(),
                            getDirector(),
                            baiduLocService != null ? baiduLocService.getCityOnly() : null);
                    hostActivity.draftNow.getEditorScheme().movAffix = head;
                    if (reselected)
                        playMovieHead(head);
                }
            }
        };

        @Override
        public int getItemCount() {
            return iconRes.length;
        }

        private int getInitSelect() {
            // Restores the gallery selection from the draft's saved title by matching its draw
            // style; with no title or no match, the "none" entry, 0, is used.
            IMovAffix movHead = hostActivity.draftNow.getEditorScheme().movAffix;
            if (movHead != null) {
                int drawStyle = movHead.getDrawStyle();
                int n = drawStyles.length;
                for (int i = 0; i < n; i++) {
                    if (drawStyles[i] == drawStyle)
                        return i;
                }
            }
            return 0;
        }

        private String getMovName() {
            String movName;
            MovieTitle title = MovieTitle.getThis();
            // Falls back to the first clip's text when no film name is set. An empty result gets a
            // placeholder, and longer names are cut to ten characters, so a 12-character name
            // keeps its first 10.
            if (title.movName == null)
                movName = fodders[0].text;
            else
                movName = title.movName;

            if (movName == null || movName.length() == 0)
                movName = "片名之处应该有字";
            else if (movName.length() > 10) {
                movName = movName.substring(0, 10);
            }
            return movName;
        }

        private String getDirector() {
            String director = MovieTitle.getThis().director;
            // An empty director falls back to the signed-in user's nickname from the session.
            if (director == null || director.length() == 0)
                director = Session.get().user.nick_name;
            return director;
        }

        public void setDatas(List<MovieHead> mheads) {
            // A null list is ignored, so lsMHead stays non-null.
            if (mheads != null)
                this.lsMHead = mheads;
        }

        public MovieHead get(int pos) {
            // Returns the first loaded title with this position's style, or null when none
            // matches; position 0 maps to style -1.
            int drawStyle = drawStyles[pos];
            for (MovieHead mh : lsMHead) {
                if (mh.drawStyle == drawStyle)
                    return mh;
            }
            return null;
        }
    }
}
