/*
 * Shows the clip fodder of one film, taken from BeanCache, as a RecyclerView list with a header
 * holding the film's details, a line search box and a toggle for a horizontal time-range strip.
 * Every list load goes through LoadAsync, which calls VideoService for one of three queries: clips
 * in one time range, clips matching the search text, or every clip of the film. The activity
 * fields timeRangeStart, rangeIndexSelect and lastSearchTxt are shared by the click handlers, the
 * search listener, GalleryAdapter and LoadAsync. The header view and its pinned layout only exist
 * after the list adapter first creates the header row, and the timeline code needs them.
 */
package com.quatanix.creator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.model.Film;
import com.quatanix.model.FodderCar;
import com.quatanix.rmi.VideoService;
import com.widget.LoaderAsyncTask;
import com.widget.ViewHelper;
import com.widget.clientservice.BeanCache;
import com.widget.extend.AdapterSingleSelectRecyclerView;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;
import com.widget.support.SearchLayout;
import com.widget.util.Helper;

/**
 * 作者使用的片段列表
 */
public class FilmFodderAct extends BaseActivity implements View.OnClickListener {
    /**
     * Set once in onCreate; the header binding, every query and the time-strip item count all read
     * from it.
     */
    Film filmNow;
    AdapterFodderUsing adapterNow;
    /**
     * Set after the strip's adapter is installed; cleared when the strip is hidden so that
     * reopening it builds a fresh adapter.
     */
    boolean isTimeGalleryInited;
    /**
     * Both are assigned when the header row is first created; initTimeRangeGallery and the
     * timeline toggle handler dereference layoutPinned, so they rely on that row already existing.
     */
    View layoutPinned, headView;
    SearchLayout searchLayout;
    private int timeRangeStart = -1;//分段查询的起始时间，如第2分钟为2*60*1000；小于零为不限时间，即不是分段查询
    private String lastSearchTxt;
    /**
     * Position in the time strip; 0 is the "全部时间" entry, and position n covers minutes (n-1)*5 to
     * n*5.
     */
    private int rangeIndexSelect = 0;//时间段选择

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRecycleContentView();

        // Without a cached Film there is nothing to show, so the activity closes before any list
        // or load is set up.
        Film film = BeanCache.get().get(Film.class);
        if (film == null) {
            finish();
            return;
        }
        filmNow = film;
        setActionBarBack();
        setTitle(filmNow.title);
        // The right action-bar icon carries the FodderCar count as a badge; tapping it opens
        // FodderCarAct.
        setActionBarIconR(FodderCar.get().getActionbarIconRRes())
                .setNum(FodderCar.get().getCount());

        init();
        new LoadAsync(FilmFodderAct.this, 0).execute();
    }

    @Override
    protected View getPinnedView() {
        // Returns an empty placeholder; the real pinned layout is attached later through
        // addPinnedView when the header row is inflated.
        return new View(FilmFodderAct.this);
    }

    private void init() {
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapterNow = new MyAdaper());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.des:
                TextView desView = (TextView) v;
                // Tapping the description collapses it back to six lines and shows the "more"
                // control again.
                if (desView.getMaxLines() > 6) {
                    desView.setMaxLines(6);
                }
                headView.findViewById(R.id.des_more).setVisibility(View.VISIBLE);
                break;
            case R.id.des_more:
                // The tag is the description TextView, stored by the pre-draw listener when the
                // text was found to overflow.
                TextView desView2 = (TextView) v.getTag();
                desView2.setMaxLines(desView2.getLineCount());
                v.setVisibility(View.GONE);
                break;
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
            case R.id.refresh://加载失败点击
                // The clicked view's id is passed to the task as its type.
                new LoadAsync(FilmFodderAct.this, v.getId()).execute();
                break;
            case R.id.timeline_toggle:
                View timeGalViev = layoutPinned.findViewById(R.id.recycle_view_gallery);
                if (timeGalViev.getVisibility() == View.VISIBLE) {
                    timeGalViev.setVisibility(View.GONE);
                    // Only a list that was filtered by time range is out of date once the strip is
                    // hidden, so only then is it reloaded.
                    boolean wasRanged = timeRangeStart >= 0;
                    timeRangeStart = -1;
                    rangeIndexSelect = 0;
                    isTimeGalleryInited = false;
                    if (wasRanged)
                        new LoadAsync(FilmFodderAct.this, 0).execute();
                    return;
                }
                // The adapter is built again after the timeline was hidden, so its selection
                // starts from the reset range.
                if (!isTimeGalleryInited)//避免多次加载
                    initTimeRangeGallery();
                timeGalViev.setVisibility(View.VISIBLE);

                break;
            case R.id.action_bar_iconR:
                startActivity(new Intent(FilmFodderAct.this, FodderCarAct.class));
                break;
        }

    }


    private void initSearchView(View head) {
        SearchLayout searchLayout = (SearchLayout) head.findViewById(R.id.search_layout);
        // Header layouts without a search box leave the searchLayout field as it was.
        if (searchLayout == null) return;
        searchLayout.findViewById(R.id.btn_search).setVisibility(View.GONE);
        searchLayout.setHint("搜索电影中的台词");
        this.searchLayout = searchLayout;
        this.searchLayout.setEventListener(new SearchLayout.OnEventListener() {
            @Override
            public void onSearch(String text) {
                timeRangeStart = -1;//取消分段查询
                // The query text is not passed here; the new task reads it from the edit box in
                // its constructor.
                new LoadAsync(getBaseContext(), R.id.refresh).execute();
            }

            @Override
            public void onCancel() {

            }
        });
    }


    /**
     * 加载数据的异步任务
     */
    private class LoadAsync extends LoaderAsyncTask {
        String searchTxt;//与文本框绑定，即用户点击搜索后的关键字
        boolean isFuncReset;//查询的内容是否发生改变，需要从头开始查询

        public LoadAsync(Context context, int type) {
            super(context, type);
            // The task fills the list adapter.
            taskAdapter = adapterNow;
            //获取 searchTxt
            if (searchLayout != null) {
                String searchTxt = searchLayout.searchEdit.getText().toString().trim();
                // Blank text leaves searchTxt null, so the load falls back to the film's full clip
                // list.
                if (searchTxt.length() > 0)// 查询关键 仅在这里改变了
                    this.searchTxt = searchTxt;
            }
            // For example, if the last successful search was "abc" and the box is now cleared,
            // null differs from "abc", so paging restarts at row 0 instead of continuing.
            if (!Helper.stringEqual(lastSearchTxt, searchTxt))//查询关键字发生改变
                isFuncReset = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VideoService service = new VideoService();
            mService = service;
            // A time-range query passes no search text, so any text in the box is ignored while a
            // range is selected.
            if (timeRangeStart >= 0) {
                mListData = service.searchSection(filmNow.id, null, null, null, null, timeRangeStart, isFuncReset ? 0 : getPageRowIndex(), isClickRefresh());
            } else {
                if (searchTxt == null)
                    mListData = service.loadFodderByFilm(filmNow.id, -1, isFuncReset ? 0 : getPageRowIndex(), isClickRefresh());
                else
                    mListData = service.searchSection(filmNow.id, searchTxt, null, null, null, -1, isFuncReset ? 0 : getPageRowIndex(), isClickRefresh());
            }
            return mListData != null;
        }

        @Override
        protected void onPostExecute(Boolean resu) {
            // The keyword is remembered only after a successful load, so a failed search still
            // counts as a changed query on the next attempt.
            if (resu) lastSearchTxt = searchTxt;
            super.onPostExecute(resu);
        }
    }

    /**
     * 主列表
     */
    private class MyAdaper extends AdapterFodderUsing {

        public MyAdaper() {
            super(1);
        }

        @Override
        public ItemHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEAD) {
                // The header is inflated once and reused, so the pinned layout is added to the
                // activity only once.
                if (headView == null) {
                    headView = LayoutInflater.from(getBaseContext()).inflate(R.layout.movie_fodder_head_item, parent, false);
                    layoutPinned = headView.findViewById(R.id.layout_pinned);
                    addPinnedView(layoutPinned);
                }
                headView.findViewById(R.id.timeline_toggle).setOnClickListener(FilmFodderAct.this);
                return new ItemHoder(headView, viewType);
            }
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ItemHoder holder, int position) {
            if (getItemViewType(position) != TYPE_HEAD)
                super.onBindViewHolder(holder, position);
            else {
                // Keeps headView pointing at the view actually bound, which the description click
                // handler uses to find the "more" control.
                headView = holder.itemView;

                final TextView desView = (TextView) holder.itemView.findViewById(R.id.des);
                desView.setText(filmNow.detail);
                ((TextView) holder.itemView.findViewById(R.id.year)).setText(filmNow.show_time + "  " + filmNow.area_type);
                ((TextView) holder.itemView.findViewById(R.id.title)).setText("《" + filmNow.title + "》");
                ImageView profileView = (ImageView) holder.itemView.findViewById(R.id.profile);
                Gallery.get().drawView(profileView, filmNow);

                initSearchView(holder.itemView);

                // 绘制前判断简介是否超出最大行数，超出则显示“更多”
                desView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself on its first run, so the overflow check
                        // happens once per bind, after layout has given the line count.
                        desView.getViewTreeObserver().removeOnPreDrawListener(this);
                        // The line count is compared with the maximum lines already set on the
                        // view; only text that is cut off gets the "more" control and its click
                        // wiring.
                        if (desView.getLineCount() > desView.getMaxLines()) {
                            View more = holder.itemView.findViewById(R.id.des_more);
                            more.setVisibility(View.VISIBLE);
                            more.setTag(desView);
                            more.setOnClickListener(FilmFodderAct.this);
                        }
                        // Returning true lets the current draw go ahead.
                        return true;
                    }
                });
                desView.setOnClickListener(FilmFodderAct.this);
            }
        }
    }

    /**
     * 适配时间线
     */
    public class GalleryAdapter extends AdapterSingleSelectRecyclerView<GalleryAdapter.ViewHolder> {
        /**
         * Item size in pixels, converted from 70×30 dp with a 9 dp right margin.
         */
        int width = ViewHelper.dip2px(70), height = ViewHelper.dip2px(30), margin = ViewHelper.dip2px(9);
        RecyclerView recyclerView;
        int itemCount;
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int postion = recyclerView.getLayoutManager().getPosition(v);
                onClickSelect(v, postion);
                // Position 3 gives 2*5*60*1000 = 600000 ms, the start of minute 10; position 0
                // gives -300000, and a negative value means no time range.
                timeRangeStart = (postion - 1) * 5 * 60 * 1000;
                rangeIndexSelect = postion;
                new LoadAsync(getBaseContext(), 0).execute();
            }
        };

        public GalleryAdapter(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
            // Starts the highlight on the range already in use, so a rebuilt strip shows the
            // current selection.
            indexSelect = rangeIndexSelect;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView tView;

            public ViewHolder(View view) {
                super(view);
                tView = (TextView) view;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView tView = new TextView(getBaseContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
            params.rightMargin = margin;
            tView.setLayoutParams(params);
            tView.setMinimumWidth(width);
            tView.setGravity(Gravity.CENTER);
            tView.setOnClickListener(clickListener);
            tView.setBackgroundResource(R.drawable.bg_unit_key);
            tView.setTextColor(Color.WHITE);
            return new ViewHolder(tView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            if (position == 0)
                holder.tView.setText("全部时间");
            else {
                // Position 3 reads "10-15分钟".
                String text = (position - 1) * 5 + "-" + position * 5 + "分钟";
                holder.tView.setText(text);
            }
            super.onBindViewSelect(holder.tView, position);
        }


        @Override
        public int getItemCount() {
            // Counted once and cached: a duration of 1000 gives 1000/300 = 3 with remainder 100,
            // so 3+2 = 5 items; 900 gives 3+1 = 4 items. The extra 1 is the all-time entry, and 0
            // gives just that entry.
            if (itemCount == 0)
                itemCount = filmNow.duration / (60 * 5) + (filmNow.duration % (60 * 5) > 0 ? 2 : 1);
            return itemCount;
        }


    }

    /**
     * 初始化分段过滤时间线
     */
    private void initTimeRangeGallery() {
        RecyclerView recyclerView = (RecyclerView) layoutPinned.findViewById(R.id.recycle_view_gallery);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        // Scrolls back to the previously chosen range when the strip is rebuilt with a selection
        // in effect.
        if (rangeIndexSelect > 0)
            recyclerView.scrollToPosition(rangeIndexSelect);
        recyclerView.setAdapter(new GalleryAdapter(recyclerView));
        isTimeGalleryInited = true;
    }


}
