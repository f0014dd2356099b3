/*
 * Shows the home feed: a banner of activities at the top, followed by recommended items. Opus
 * items get a large row with an inline player, and other items get a half row with an image and a
 * name. LoadVideoTask fetches the activity list and a page of recommendations from VideoService in
 * the background, keeping a paging cursor in next_offsets between calls. RecyAdapter reserves
 * position 0 for the banner header and picks each data row's layout from its recommend_type. The
 * fragment is the click listener for rows, author views and refresh controls, and onResume may
 * attach a scroll listener that starts the first fully visible player when scrolling stops.
 */
package com.quatanix.show;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.Config;
import com.quatanix.R;
import com.quatanix.common.IntentFactory;
import com.quatanix.model.ActivityBean;
import com.quatanix.model.Recom;
import com.quatanix.rmi.VideoService;
import com.quatanix.user.TaActivity;
import com.widget.LoaderAsyncTask;
import com.widget.Prefers;
import com.widget.RecyBaseAdapter;
import com.widget.ViewHelper;
import com.widget.image.Gallery;
import com.widget.support.FloatPlayer;
import com.widget.support.RecycleViewFragment;
import com.widget.util.Helper;
import com.widget.util.NetManager;
import com.widget.video.player.Player;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class IndexFrag extends RecycleViewFragment implements View.OnClickListener {
    private RecyAdapter adapter;
    /**
     * Paging cursor sent with each request. It starts null and is overwritten only when a page
     * returns rows.
     */
    private String next_offsets;
    /**
     * Kept as a field because the scroll listener asks it for the first completely visible
     * position.
     */
    private LinearLayoutManager layoutManager;

    @Override
    protected void onViewCreated() {
        RecyclerView recyclerView = getRecyclerView();
        layoutManager = new LinearLayoutManager(hostActivity);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new RecyAdapter();
        recyclerView.setAdapter(adapter);
        // The first load passes 0, which is not refresh_pull_foot, so the banner list is fetched
        // along with the recommendations.
        new LoadVideoTask(getActivity(), 0).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isVideoFullLoading;
        // The preference defaults to 1, so scroll autoplay is on unless stored otherwise. It is
        // re-read on each resume, so a change made elsewhere applies on return.
        isVideoFullLoading = Prefers.getPrefers().getValue(Prefers.IND_AUTO_PLAY_INWIFI, 1) == 1;
        // Passing null removes the listener and turns scroll autoplay off. The setter holds a
        // single listener, so repeated resumes do not stack them.
        getRecyclerView().setOnScrollListener(isVideoFullLoading ?
                scrollListener : null);
    }

    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // This returns -1 when no row is fully visible. The test below rejects that value
                // and also the banner header at position 0.
                int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                // Autoplay needs a FULL row and a Wi-Fi connection. For example, if scrolling
                // stops with position 3 fully visible and that item is an opus, playIfVisiPlayBtn
                // is called on that row's player.
                if (firstIndex > 0 && adapter.getItemViewType(firstIndex) == RecyAdapter.TYPE_FULL
                        && NetManager.get().isWifiConnected()) {
                    // A hidden fragment never starts playback.
                    if (!isHidden()) {
                        ((ItemHolder)recyclerView.findViewHolderForAdapterPosition(firstIndex)).
                                floatPlayer.playIfVisiPlayBtn();
                    }
                }
            }
        }
    };

    /**
     * Handles clicks from every holder. Rows carry their Recom as a tag set in render, and the
     * refresh controls start a new load with their own id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_item_opus:
                Recom Recom = (Recom) view.getTag();
                // The Recom is converted with gotOpus, or with gotTopic below, before being handed
                // to the target screen.
                OpusDetailAct.start(Recom.gotOpus());
                break;
            case R.id.layout_item_topic:
                Recom rec = (Recom) view.getTag();
                SpecialActivity.go(getActivity(), rec.gotTopic());
                break;
            case R.id.refresh:
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
                new LoadVideoTask(getActivity(), view.getId()).execute();
                break;
            case R.id.nickname:
            case R.id.profile:
                Recom recom = (Recom) view.getTag();
                // Clicks on the author views are ignored when the tag is missing or the item has
                // no user.
                if (recom != null && recom.user != null) {
                    TaActivity.goTa(hostActivity,
                            recom.user.id, recom.user.nick_name);
                }
                break;
        }
    }

    /*
    活动列表和推荐视频列表异步
     */
    class LoadVideoTask extends LoaderAsyncTask {
        /**
         * Stays null on a pull at the foot, because the activity list is not fetched then, so
         * onPostExecute leaves the adapter's banner data as it was.
         */
        List<ActivityBean> lsActs;

        public LoadVideoTask(Context context, int viewId) {
            super(context, viewId);
            // Gives the base task the feed adapter as its target.
            taskAdapter = adapter;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            mService = new VideoService();
            // 上拉加载更多时不更新头部广告信息
            if (mViewClicked != R.id.refresh_pull_foot) {
                lsActs = ((VideoService)mService).listActivity();
            }

            // The current cursor goes with the request, together with the page index and refresh
            // flag from the base task.
            mListData = ((VideoService)mService).listRecommends(getPageRowIndex(),
                    isClickRefresh(), next_offsets);
            // The cursor advances only when rows came back, so an empty or failed page keeps the
            // old one.
            if (mListData != null && mListData.size() > 0) {
                next_offsets = Helper.getJsonValue(((VideoService)mService).getXml(),
                        "next_offsets", null);
            }
            // A null list means failure. An empty list still counts as success.
            return mListData != null;
        }

        @Override
        protected void onPostExecute(Boolean isSucess) {
            super.onPostExecute(isSucess);
            // setActs only stores the list. The banner shows it when position 0 is next bound and
            // updateBanner runs.
            if (lsActs != null) adapter.setActs(lsActs);
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        FloatPlayer floatPlayer;
        TextView vDes, vNick, vCountPlay;
        ImageView vProfile;

        /**
         * Every row view, including the banner header, gets the fragment as its click listener.
         * Only FULL and HALF rows look up child views.
         */
        public ItemHolder(View v, int viewType) {
            super(v);
            v.setOnClickListener(IndexFrag.this);
            if (viewType == RecyAdapter.TYPE_FULL) {
                floatPlayer = (FloatPlayer) v.findViewById(R.id.float_palyer);
                vDes = (TextView) v.findViewById(R.id.des);
                vNick = (TextView) v.findViewById(R.id.nickname);
                vProfile = (ImageView) v.findViewById(R.id.profile);
                vCountPlay = (TextView) v.findViewById(R.id.count_play);

                vNick.setOnClickListener(IndexFrag.this);
                vProfile.setOnClickListener(IndexFrag.this);

            }else if (viewType == RecyAdapter.TYPE_HALF) {
                // HALF rows need only the image and the title text.
                vProfile = (ImageView) v.findViewById(R.id.profile);
                vDes = (TextView) v.findViewById(com.quatanix.R.id.titleView);
            }
        }

        /**
         * Expects a holder whose type matches recom's recommend_type, because the opus branch uses
         * player fields that only FULL holders fill. getItemViewType picks the type by the same
         * rule, so bound pairs match.
         */
        public void render(final Recom recom) {
            final View v = itemView;
            v.setTag(recom);

            if (recom.recommend_type == Recom.TYPE_OPUS) {
                floatPlayer.set(recom.video_url, Config.whScale);
                Gallery.get().drawView(floatPlayer.getPosterImgView(), recom);

                if (recom.user != null) {
                    vNick.setText(recom.user.nick_name);
                    Gallery.get().drawView(vProfile, recom.user);
                }
                vNick.setTag(recom);
                vProfile.setTag(recom);
                vCountPlay.setText(Helper.getCount(recom.play_count));
                // Falls back to the detail text when the title is null.
                vDes.setText(recom.title == null ? recom.detail : recom.title);
                // Set anew on each bind so the counter targets the Recom currently shown in this
                // holder.
                floatPlayer.setOutterClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int id = v.getId();
                        switch (id) {
                            case R.id.play:
                                // count a play only when starting from the idle state
                                if (floatPlayer.getCurrentState() == Player.STATE_IDLE) {
                                    recom.play_count++;
                                    vCountPlay.setText(Helper.getCount(recom.play_count));
                                }
                                break;
                        }
                    }
                });
            }else {
                // Non-opus items show their name and thumbnail in the half layout.
                vDes.setText(recom.name);
                Gallery.get().drawView(vProfile, recom.thumbnail);
            }
        }
    }

    public class RecyAdapter extends RecyBaseAdapter<Recom, ItemHolder> {
        /**
         * Custom data-row types that getItemViewType returns in place of TYPE_NORMAL.
         */
        public static final int TYPE_FULL = 10;
        public static final int TYPE_HALF = 11;
        /**
         * Assigned when the header holder is created, and updateBanner relies on that having
         * happened first.
         */
        private Banner banner;
        private List<ActivityBean> lsActs;

        public RecyAdapter() {
            // One head row: the banner at position 0.
            super(1);
            setHeadViewChangeWith(true);
        }

        public void setActs(List<ActivityBean> lsActs) {
            this.lsActs = lsActs;
        }

        /** 更新banner数据 */
        public void updateBanner(View rootView) {
            // With no activities, autoplay stops and the banner is hidden.
            if (lsActs == null || lsActs.isEmpty()) {
                banner.stopAutoPlay();
                banner.setVisibility(View.GONE);
            }else {
                // Thumbnails are added in list order, so banner index pos matches lsActs.get(pos)
                // in the click handler.
                List<String> lsImg = new ArrayList<>(lsActs.size());
                for (ActivityBean item : lsActs) {
                    lsImg.add(item.thumbnail);
                }
                banner.update(lsImg);
                banner.setVisibility(View.VISIBLE);
                banner.isAutoPlay(true);
                banner.start();
            }
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                // header holding the banner
                case TYPE_HEAD:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_banner, parent, false);
                    banner = (Banner) view.findViewById(R.id.banner);
                    // The banner height is the screen width divided by the banner's
                    // width-to-height scale; for example, a width of 1080 with a scale of 2 gives
                    // 540.
                    banner.getLayoutParams().height = (int) (ViewHelper.Width / Config.BANER_WHSCALE);
                    banner.setIndicatorGravity(7);
                    banner.setImageLoader(new ImageLoader() {
                        @Override
                        public void displayImage(Context context, Object path, ImageView imageView) {
                            // Each path is one of the thumbnail strings passed to banner.update.
                            Gallery.get().drawView(imageView, (String) path);
                        }
                    });
                    banner.setOnBannerListener(new OnBannerListener() {
                        @Override
                        public void OnBannerClick(int pos) {
                            // Clicking a slide opens the page_url of the activity at the same
                            // index in lsActs.
                            ActivityBean bean = lsActs.get(pos);
                            hostActivity.startActivity(IntentFactory.goWebview(bean.page_url));
                        }
                    });
                    break;
                case TYPE_FULL:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.opus_item_big, parent, false);
                    break;
                case TYPE_HALF:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_half_item, parent, false);
                    break;
            }

            return new ItemHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // Position 0 is the banner header, and any other position binds its Recom.
            if (position == 0) {
               updateBanner(holder.itemView);
            }else {
                Recom item = getItem(position);
                holder.render(item);
            }

        }

        @Override
        public int getItemViewType(int position) {
            int type = super.getItemViewType(position);
            // A base data row is split into FULL or HALF by recommend_type. Every other
            // type, such as the header, passes through unchanged.
            if (type == TYPE_NORMAL) {
                // For example, an item whose recommend_type is Recom.TYPE_OPUS yields TYPE_FULL
                // (10), and any other value yields TYPE_HALF (11).
                return getItem(position).recommend_type == Recom.TYPE_OPUS ?
                        TYPE_FULL : TYPE_HALF;
            }
            return type;
        }
    }
}
