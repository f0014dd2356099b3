/*
 * Shows search results in one list that switches between a text result list (word tab) and a
 * three-column film grid (movie tab). search() picks or builds the adapter for the current tabPos,
 * fits the matching layout manager and spacing, attaches the adapter and starts a LoadAsync. The
 * task sends the search text and the three filters held in searchSope to VideoService. The area,
 * type and year buttons open a single-choice dialog, and any choice runs the search again. The
 * dialog options come from static lists loaded once in the background, with built-in lists used
 * until they arrive.
 */
package com.quatanix.creator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.common.TextFormater;
import com.quatanix.model.Film;
import com.quatanix.model.FodderCar;
import com.quatanix.rmi.VideoService;
import com.widget.AlertDlg;
import com.widget.LoaderAsyncTask;
import com.widget.RecyBaseAdapter;
import com.widget.ViewHelper;
import com.widget.clientservice.AsyncExecutor;
import com.widget.clientservice.BeanCache;
import com.widget.image.Gallery;
import com.widget.support.BaseActivity;
import com.widget.support.RecycleViewFragment;
import com.widget.support.SingleSelectListener;
import com.widget.support.SpaceItemDecoration;
import com.widget.util.ArrayUtils;

public class SearchResultFrag extends RecycleViewFragment implements View.OnClickListener, SingleSelectListener {
    long timeCreateFrag = System.currentTimeMillis();
    int tabPos = POS_WORD;
    int widthMovie;
    /**
     * searchSope holds the area, type and year filters at indices 0, 1 and 2, matching the
     * paramIndex given to showSearchScope, and is passed to the service in that order; null means
     * no filter.
     */
    String searchTxt, searchSope[] = new String[3];
    WordAdapter wordAdapter;
    MovieAdapter movieAdapter;
    SpaceItemDecoration movieSpace;
    /**
     * The adapter of the current tab; each LoadAsync captures it when created, so results go to
     * the adapter that was current when the load began.
     */
    RecyBaseAdapter adapterCur;
    RecyclerView recyclerView;
    static final int POS_WORD = 0, POS_MOVIE = 1;
    /**
     * Static, so once loaded these lists are shared by every instance of this fragment and are not
     * fetched again.
     */
    private static String Areas[], Types[], Years[];

    public SearchResultFrag() {
        super(R.layout.search_result_frag);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((BaseActivity)getActivity()).setActionBarIconR(FodderCar.get().getActionbarIconRRes()).setNum(FodderCar.get().getCount());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity)getActivity()).setActionBarLayoutIconRNum(FodderCar.get().getCount());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the right action bar icon that onCreate set up, so it does not stay visible on the
        // host activity after this fragment is gone.
        getActivity().getActionBar().getCustomView().findViewById(R.id.action_bar_iconR).setVisibility(View.GONE);
    }

    public void setSearchTxt(String searchTxt) {
        this.searchTxt = searchTxt;
    }

    @Override
    protected void onViewCreated() {
        // tabPos must be read before init(), because init() may call search(), which picks the
        // adapter by tabPos.
        tabPos = ((SearchAct) hostActivity).getTabPos();
        init();
        checkSearchScope();
    }

    private void init() {
        ViewHelper.setClickListener(getFragmentView(), new int[]{R.id.video_year, R.id.video_area, R.id.video_type}, this);
        recyclerView = getRecyclerView();

        // Text given through setSearchTxt before the view existed is searched now that the
        // recycler view is available.
        if (searchTxt != null)
            search(searchTxt);
    }

    @Override
    public void onClick(final View v) {
        String[] scopes;
        switch (v.getId()) {
            case R.id.refresh_pull_head:
            case R.id.refresh_pull_foot:
            case R.id.refresh:
                // The task is started with the id of the view that triggered the refresh.
                new SearchResultFrag.LoadAsync(hostActivity, v.getId()).execute();
                break;
            case R.id.video_area:
                // expand puts the "all" entry at index 0 of the server list, which is where the
                // built-in list already has it, so index 0 means no filter in both cases.
                scopes = Areas != null ? ArrayUtils.expand(Areas, "全部地区",0)
                        : new String[]{"全部地区", "大陆", "港台", "日韩", "欧美", "亚洲"};
                showSearchScope(0, scopes, v);
                break;
            case R.id.video_type:
                scopes = Types != null ? ArrayUtils.expand(Types, "全部类型",0)
                        : new String[]{"全部类型","动作", "惊悚", "战争", "言情", "犯罪", "喜剧","记录片","冒险","科幻"};
                showSearchScope(1, scopes, v);
                break;
            case R.id.video_year:
                scopes = Years != null ? ArrayUtils.expand(Years, "全部时间",0)
                        : new String[]{"全部时间", "2017", "2016", "2011-2015", "2001", "2010", "1991-2000", "1981-1990", "1980以前"};
                showSearchScope(2, scopes, v);
                break;
            case R.id.film_profile:
                // The tag is the adapter position set in onBindViewHolder; the film is put in
                // BeanCache for the opened activity to pick up.
                Film item = movieAdapter.getItem((int) v.getTag());
                BeanCache.get().put(item);
                startActivity(new Intent(hostActivity, FilmFodderAct.class));
                break;
        }
    }

    private void showSearchScope(final int paramIndex, final String[] params, final View target){
        // The button shows as selected while the dialog is open; onDismiss then leaves it selected
        // only if a filter is active.
        target.setSelected(true);
        // Preselects the option matching the button's current label, or index 0 when the label is
        // not in the list.
        int select = ArrayUtils.indexOf(params, ((TextView) target).getText().toString().trim());
        if(select == -1)
            select = 0;
        new AlertDlg(hostActivity, params, target)
                .setSelect(select)
                .setClickListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) target).setText(params[which]);
                        // the first entry means "all", i.e. no filter
                        searchSope[paramIndex] = (which == 0 ? null : params[which]);
                        if (searchTxt != null)
                            search(searchTxt);
                    }
                })
                .setOnCloseListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        target.setSelected(searchSope[paramIndex] != null);
                    }
                })
                .show();
    }

    @Override
    public void onSelect(int position) {
        tabPos = position;
        if (searchTxt != null)
            search(searchTxt);
    }

    @Override
    public void onReselect(int position) {
        if (searchTxt != null)
            search(searchTxt);
    }

    @Override
    public void onUnSelect(int position) {
        // Drops the adapter of the tab being left, so that returning to it rebuilds the adapter
        // together with its own layout manager and spacing.
        if (tabPos == POS_WORD)
            wordAdapter = null;
        else if (tabPos == POS_MOVIE)
            movieAdapter = null;
    }

    public void search(String searchTxt) {
        this.searchTxt = searchTxt;
        if (tabPos == POS_WORD) {
            if (wordAdapter == null) {
                // The word list uses a plain vertical layout, so the grid spacing from the movie
                // tab must be removed.
                getRecyclerView().setLayoutManager(new LinearLayoutManager(hostActivity));
                if (movieSpace != null)
                    getRecyclerView().removeItemDecoration(movieSpace);
                wordAdapter = new WordAdapter();
            }
            adapterCur = wordAdapter;
        } else if (tabPos == POS_MOVIE) {
            if (movieAdapter == null) {
                RecyclerView recyclerView = getRecyclerView();
                GridLayoutManager manager = new GridLayoutManager(hostActivity, 3);
                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // movie items take one column, any other row spans the full width
                        return movieAdapter.getItemViewType(position) == RecyBaseAdapter.TYPE_NORMAL ? 1 : 3;
                    }
                });
                recyclerView.setLayoutManager(manager);
                if (movieSpace == null)
                    movieSpace = new SpaceItemDecoration(ViewHelper.dip2px(4));
                // Removing before adding keeps the spacing from being attached twice when the
                // movie adapter is rebuilt.
                recyclerView.removeItemDecoration(movieSpace);
                recyclerView.addItemDecoration(movieSpace);
                // Three columns leave six 4dp gaps. For example, if ViewHelper.Width is 1080 and
                // dip2px(4) is 12, then (1080 - 72) / 3 = 336 pixels per poster.
                widthMovie = (ViewHelper.Width - ViewHelper.dip2px(4) * 6) / 3;
                movieAdapter = new MovieAdapter();
            }
            adapterCur = movieAdapter;
        }
        // The adapter is swapped only when the tab's adapter differs from the one already
        // attached.
        if (recyclerView.getAdapter() != adapterCur)
            recyclerView.setAdapter(adapterCur);
        // Every search reloads from the start as if the refresh button had been pressed.
        new SearchResultFrag.LoadAsync(hostActivity, R.id.refresh).execute();
    }

    private void checkSearchScope() {
        // The background task fetches only the lists that are still missing. Until it finishes,
        // the click handlers use the built-in option lists.
        if (Areas == null || Years == null || Types == null) {
            AsyncExecutor.get().submit(new Runnable() {
                @Override
                public void run() {
                    VideoService service = new VideoService();
                    if (Areas == null)
                        Areas = service.loadSearchAreas();
                    if (Years == null)
                        Years = service.loadSearchYears();
                    if (Types == null)
                        Types = service.loadSearchVideoTypes();
                }
            });
        }
    }

    private class LoadAsync extends LoaderAsyncTask {
        public LoadAsync(Context ctx, int viewId) {
            super(ctx, viewId);
            taskAdapter = adapterCur;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            VideoService service = new VideoService();
            mService = service;
            if (tabPos == POS_WORD)
                mListData = service.searchSection(-1, searchTxt, searchSope[0], searchSope[1], searchSope[2], -1, getPageRowIndex(), isClickRefresh());
            else
                mListData = service.searchMovie(searchTxt, searchSope[0], searchSope[1], searchSope[2], getPageRowIndex(), isClickRefresh());
            return mListData != null;
        }
    }

    private class WordAdapter extends AdapterFodderUsing {
        public WordAdapter() {
            super(0);
            setEmptyTip(R.string.empty_tip_search);
        }

        @Override
        protected void setDesTxt(TextView txtView, String desTxt) {
            if (desTxt != null)
                txtView.setText(Html.fromHtml(TextFormater.formatColorTxt(desTxt, searchTxt, R.color.colorAccent)));
            else
                txtView.setText(null);
        }
    }

    private class MovieAdapter extends RecyBaseAdapter<Film, MovieItemHoder> {
        public MovieAdapter() {
            super(0);
            setEmptyTip(R.string.empty_tip_search);
        }

        @Override
        public MovieItemHoder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only film rows use the grid item layout; the empty row and other row types get their
            // view from the base adapter.
            if(viewType == TYPE_NORMAL){
                View view = LayoutInflater.from(hostActivity).inflate(R.layout.search_result_movie_item, parent, false);
                return new MovieItemHoder(view, viewType);
            }
            return new MovieItemHoder(getHoderView(parent, viewType), viewType);
        }

        @Override
        public void onBindViewHolder(MovieItemHoder holder, int position) {
            // The empty row is bound by the base adapter; every other type is bound as a film row.
            if(getItemViewType(position) == TYPE_EMPTY)
                super.onBindViewHolder(holder, position);
            else{
                Film item = getItem(position);
                holder.title.setText(item.title);
                holder.des.setText(item.area_type +"  "+ item.show_time);
                Gallery.get().drawView(holder.profile, item);
                // The position tag is what onClick reads back to find the clicked film.
                holder.profile.setTag(position);
            }
        }
    }

    private class MovieItemHoder extends RecyclerView.ViewHolder {
        private TextView title,  des;
        private ImageView profile;
        public MovieItemHoder(View view, int viewType) {
            super(view);
            // Only film rows have these views; for other types the fields stay null.
            if (viewType == RecyBaseAdapter.TYPE_NORMAL) {
                profile = (ImageView) view.findViewById(R.id.film_profile);
                // Each poster is widthMovie wide with a 2:3 aspect ratio, so a 336-pixel width
                // gives a height of 504.
                profile.getLayoutParams().width = widthMovie;
                profile.getLayoutParams().height = widthMovie * 3 / 2;
                // Poster clicks reach the fragment's onClick under the film_profile id.
                profile.setOnClickListener(SearchResultFrag.this);

                title = (TextView) view.findViewById(R.id.title);
                des = (TextView) view.findViewById(R.id.des);
            }
        }

    }
}
