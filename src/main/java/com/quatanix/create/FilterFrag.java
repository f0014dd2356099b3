/*
 * Shows the filter gallery for the current draft, applies the tapped filter to the host's preview
 * player, and saves the choice and its intensity into the draft's editor scheme. Each gallery item
 * shows a thumbnail read from a cache file. A missing thumbnail queues its type on one background
 * generator, which filters a sample image, writes the file and asks the adapter to redraw that
 * item. After the first selection change, a listener on the player reports the applied filter back
 * here, and that report enables or dims the intensity slider.
 */
package com.quatanix.create;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quatanix.R;
import com.widget.LibApp;
import com.widget.ViewHelper;
import com.widget.extend.AdapterSingleSelectRecyclerView;
import com.widget.extend.TextImageView;
import com.widget.support.IndicatorView;
import com.widget.support.SpaceItemDecoration;
import com.widget.util.Helper;
import com.widget.video.editor.EditorScheme;
import com.widget.video.opengl.filter.Filter;
import com.widget.video.opengl.filter.FilterType;
import com.widget.video.opengl.filter.ImgFilter;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 滤镜添加页
 */
public class FilterFrag extends Fragment implements View.OnClickListener {
    /**
     * hostView and hostActivity are set in onViewCreated before init runs, and every other method
     * here relies on both being set.
     */
    View hostView;
    CreateAct hostActivity;
    ///////////////////////////////////////////////////////////////////////////
    // VIEW
    ///////////////////////////////////////////////////////////////////////////

    LinearLayout layoutFilterAdjust;
    /**
     * Kept as a field so the thumbnail generator can ask it to redraw an item once that item's
     * thumbnail file exists.
     */
    GalleryAdapter galleryAdapter;
    IndicatorView indicatorView;

    ///////////////////////////////////////////////////////////////////////////
    // 主要数据
    ///////////////////////////////////////////////////////////////////////////

    final FilterType[] filterTypes = new FilterType[]{
            FilterType.NONE ,FilterType.GRAYSCALE , FilterType.BRIGHTNESS , FilterType.SEPIA ,FilterType.SHARPEN ,FilterType.INVERT };

    /**
     * Display names that line up by index with filterTypes; the adapter uses one position to index
     * both arrays and takes its item count from filterTypes, so both must keep the same length and
     * order.
     */
    final String[] filterNams = new String[]{"无","黑白","增亮","往事","锐度","底片"};

    /**
     * Stays null until the first selection change creates and registers it with the player.
     */
    FilterChangeListener filterChangeListener;

    private class FilterChangeListener implements Filter.FilterChangeListener{
        @Override
        public void onChange(final Filter filter) {
            // Stored on whichever thread delivers the change, before the view update is posted.
            filterCur = filter;
            // Views may only be touched on the UI thread, so the slider update is posted there.
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(filter.canAdjust()){
                        // Only the first adjust title is shown, and the slider is reset to the
                        // filter's default progress.
                        updateViewFilterAdjuster(true,filter.getAdjustTitles()[0],filter.getDefaultAdjustProgress());
                    }else{
                        updateViewFilterAdjuster(false,null,0);
                    }
                }
            });
        }
    }
    EditorScheme editorScheme;
    Filter filterCur;//当前滤镜

    /**
     * Null when no generator is running; getFilterIndiBmp creates one on demand, and release
     * clears it again.
     */
    FilterIndiGeneratorThread filterIndiGeneratorThread;

    ///////////////////////////////////////////////////////////////////////////
    // 主要代码
    ///////////////////////////////////////////////////////////////////////////

    public FilterFrag() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.filter_create, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.hostView=view;
        hostActivity= ( CreateAct )getActivity();
        init();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //关闭滤镜图标生成线程
        FilterIndiGeneratorThread thread = filterIndiGeneratorThread;
        if(thread!=null){
            thread.release();
        }
        if(filterChangeListener!=null){
            hostActivity.getFloatPlayer().getInnerPlayer().setFilterTypeChangeListener(filterChangeListener);
        }
        hostActivity.refreshLayoutFilter();
    }

    private void init() {
        // Filter choices and intensity are written straight into this scheme, which belongs to the
        // host's current draft.
        editorScheme = hostActivity.draftNow.getEditorScheme();
        initFilterGallery();
        layoutFilterAdjust = (LinearLayout) hostView.findViewById(R.id.layout_adjust);
        SeekBar seekBar = (SeekBar) layoutFilterAdjust.findViewById(R.id.filter_seek_progress);
        if(editorScheme.filterType!=null){
            // Restores the slider from a saved filter type and its saved intensity value.
            updateViewFilterAdjuster(FilterType.canAdjust(editorScheme.filterType),FilterType.getAdjustName(editorScheme.filterType),editorScheme.filterParm);
        }else {
            // With no saved filter the slider is only disabled; the panel's alpha is left
            // unchanged.
            seekBar.setEnabled(false);
        }
        // The listener must be built after layoutFilterAdjust is assigned, because its field
        // initializer looks up the percentage label inside that layout.
        seekBar.setOnSeekBarChangeListener(new FilterIntensityListener());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    private class FilterIntensityListener implements SeekBar.OnSeekBarChangeListener {
        TextView value = (TextView) layoutFilterAdjust.findViewById(R.id.filter_progress);

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the player's filter. Setting progress in code still updates
            // the label and writes filterParm, so updateViewFilterAdjuster also saves the default
            // it shows.
            if(fromUser) {
                hostActivity.getFloatPlayer().getInnerPlayer().setFilter(progress);
            }
            value.setText(progress + "%");
            hostActivity.draftNow.getEditorScheme().filterParm=progress;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private void initFilterGallery() {
        indicatorView = (IndicatorView) hostView.findViewById(R.id.indicator_view);
        RecyclerView recyclerView = (RecyclerView) hostView.findViewById(R.id.recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(hostActivity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Half the standard margin is inserted between gallery items.
        int margin = (int) getResources().getDimension(R.dimen.marginHalf);
        recyclerView.addItemDecoration(new SpaceItemDecoration(margin));
        galleryAdapter = new GalleryAdapter(recyclerView);
        recyclerView.setAdapter(galleryAdapter);
    }

    public class GalleryAdapter extends AdapterSingleSelectRecyclerView<GalleryAdapter.ViewHolder>{
        RecyclerView recyclerView;
        /**
         * Items are fixed at 75x90 dp, and the indicator page count below is based on that width.
         */
        int width = ViewHelper.dip2px(75);
        int height = ViewHelper.dip2px(90);
        int txtSize = getResources().getDimensionPixelSize(R.dimen.txt_base);
        int padding =  ViewHelper.dip2px(0.7f);
        int margin = ViewHelper.getDimension(R.dimen.margin );

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at click time because one view is reused for different
                // positions.
                int index = recyclerView.getLayoutManager().getPosition(v);
                // Worked out before onClickSelect runs, so it compares the tap against the earlier
                // selection.
                boolean selectionChanged = index!=indexSelect;
                onClickSelect(v, index);
                if(selectionChanged){//选中项变化时应用新滤镜
                    // The first change registers the player listener once and starts playback
                    // through playIfInVirgin.
                    if(filterChangeListener==null) {
                        filterChangeListener = new FilterChangeListener();
                        hostActivity.getFloatPlayer().getInnerPlayer().setFilterTypeChangeListener(filterChangeListener);
                        hostActivity.getFloatPlayer().playIfInVirgin();
                    }
                    hostActivity.getFloatPlayer().getInnerPlayer().setFilter(filterTypes[index]);
                    hostActivity.draftNow.getEditorScheme().filterType= filterTypes[index];
                }
            }
        };

        public GalleryAdapter(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            FilterType filterType = editorScheme.filterType;
            // Defaults to item 0 (no filter) when no type is saved or the saved type is not in
            // filterTypes.
            indexSelect = 0;
            if(filterType!=null) {
                int i = 0;
                for (int length = filterTypes.length; i < length; i++) {
                    if (filterTypes[i] == filterType) {
                        indexSelect = i;
                        break;
                    }
                }
            }
            // Indicator pages are the full strip width divided by the usable screen width, plus
            // one for a remainder wider than one margin. For example, a 200px item plus margin
            // gives 1200 px for six items; on a 1000 px screen that is one page, plus one for the
            // 200 px remainder if the margin is under 200.
            int allWidth = (width + margin) * getItemCount() ;
            final int screenW = ViewHelper.Width-margin;
            //按屏宽计算指示器页数
            indicatorView.setInit((allWidth / screenW) + (allWidth % screenW > margin ? 1 : 0));
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                int dxAll = 0;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Sums every horizontal scroll delta, so this tracks the strip's absolute
                    // offset from its start.
                    dxAll += dx;
                    // Rounds the offset up to whole screens. Offset 0 gives page 0, and any offset
                    // from 1 to screenW gives page 1.
                    indicatorView.setPos((dxAll / screenW) + (dxAll % screenW > 0 ? 1 : 0));
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextImageView tView = new TextImageView(hostActivity);
            tView.setPadding(padding, padding, padding, padding);
            tView.setBackgroundResource(R.drawable.bg_border_selector);
            tView.setDrawTextSize(txtSize);
            tView.setTextColor(R.color.txt_base);
            tView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tView.setCropToPadding(true);
            tView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
            // One shared listener serves every item, because it works out the position from the
            // view it receives.
            tView.setOnClickListener(clickListener);
            return new ViewHolder(tView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.tView.setText(filterNams[position]);
            // Item 0 (no filter) shows a fixed drawable and never needs a generated thumbnail.
            if(position==0){
                holder.tView.setImageResource(R.drawable.bias_frame);
            }else{
                holder.tView.setImageBitmap(getFilterIndiBmp(filterTypes[position]));
            }
            onBindViewSelect(holder.tView, position);
        }

        @Override
        public int getItemCount() {
            return filterTypes.length;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextImageView tView;

            public ViewHolder(View view) {
                super(view);
                tView = (TextImageView) view;
            }
        }
    }

    private Bitmap getFilterIndiBmp(FilterType filterType){
        // decodeFile returns null when the cached thumbnail file does not exist yet.
        Bitmap bitmap =BitmapFactory.decodeFile(getFilterIndiPath(filterType));
        if(bitmap!=null){
            return bitmap;
        }
        //图标未生成时交给生成线程，先返回默认图
        FilterIndiGeneratorThread current = filterIndiGeneratorThread;
        if(current!=null){
            // A type already pending is not queued again, so the bounded queue never fills.
            current.add(filterType);
        }else {
            // The type is queued before start, so run finds it on its first poll.
            FilterIndiGeneratorThread thread=new FilterIndiGeneratorThread();
            thread.add(filterType);
            thread.start();
            filterIndiGeneratorThread=thread;
        }
        // The plain sample image stands in until the generated file exists and the item is
        // redrawn.
        return BitmapFactory.decodeResource(getResources(), R.drawable.filter_none);
    }

    private String getFilterIndiPath(FilterType filterType){
        // Each filter type has one cache file named after the enum constant, and the generator
        // writes to the same path.
        return LibApp.DATA_DIR +  "/filter/" + filterType.name();
    }

    private class FilterIndiGeneratorThread extends Thread{
        ImgFilter imgFilter;
        /**
         * Its capacity equals the number of filter types.
         */
        ArrayBlockingQueue<FilterType> queue = new ArrayBlockingQueue<FilterType>(filterTypes.length);

        /**
         * 添加待生成图标的滤镜类型
         */
        public void add(FilterType type){
            if(!queue.contains(type)) {
                queue.add(type);
            }
        }

        /**
         * 初始化滤镜，依次从队列中取出滤镜类型处理示例图片，队列为空则释放
         */
        @Override
        public void run() {
            // The same sample image used as the placeholder becomes the source frame for every
            // filter.
            final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.filter_none);
            imgFilter = new ImgFilter(bitmap.getWidth(), bitmap.getHeight());
            imgFilter.setFrame(bitmap);
            imgFilter.setFiltedCallback(new ImgFilter.Callback() {
                @Override
                public void onCall(Bitmap bitmap2) {
                    //保存结果
                    FilterType filterType = imgFilter.getFilterType();
                    Helper.bmpOutput(bitmap2,new File(getFilterIndiPath(filterType)));
                    //刷新
                    int length = filterTypes.length;
                    // Starts at 1 because item 0 never uses a generated thumbnail.
                    for(int i=1;i<length;i++){
                        if(filterTypes[i]==filterType){
                            final int index=i;
                            // Posted to the view so the adapter is told on the UI thread.
                            hostView.post(new Runnable() {
                                @Override
                                public void run() {
                                    galleryAdapter.notifyItemChanged(index);
                                }
                            });
                            break;
                        }
                    }
                    // Each result starts the next queued type, so types are processed one after
                    // another until the queue is empty.
                    FilterType next = queue.poll();
                    if(next==null){
                        release();
                    }else {
                        imgFilter.setFilter(next);
                    }
                }
            });
            // run only starts the first type; every later one is started from the callback above.
            FilterType next = queue.poll();//开始初始化
            if(next!=null) {
                imgFilter.setFilter(next);
            }else {
                release();
            }
        }

        private void release(){
            // Clearing the field makes the next missing thumbnail start a new generator instead of
            // queuing on this one.
            filterIndiGeneratorThread=null;
            if(imgFilter!=null) {
                imgFilter.release();
            }
        }
    }

    private void updateViewFilterAdjuster(boolean canAdjust, String title, int curValue){
        if(canAdjust){
            layoutFilterAdjust.setAlpha(1f);
            layoutFilterAdjust.findViewById(R.id.filter_seek_progress).setEnabled(true);
            ((TextView)layoutFilterAdjust.findViewById(R.id.filter_progress_tip)).setText(title);
            ((SeekBar)layoutFilterAdjust.findViewById(R.id.filter_seek_progress)).setProgress(curValue);
            ((TextView)layoutFilterAdjust.findViewById(R.id.filter_progress)).setText(curValue+"%");
        }else{
            // A filter that cannot be adjusted dims the panel to 30% alpha and disables the
            // slider, but leaves its title and value as they were.
            layoutFilterAdjust.setAlpha(0.3f);
            layoutFilterAdjust.findViewById(R.id.filter_seek_progress).setEnabled(false);
        }
    }
}
