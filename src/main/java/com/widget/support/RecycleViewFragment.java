/*
 * Fragment that shows a RecyclerView wrapped in a PullToRefreshRecyclerView. onCreateView()
 * inflates layoutRes, or builds a bare RecyclerView when it is 0. onViewCreated() then wires a
 * refresh listener and calls the subclass hook.
 */
package com.widget.support;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.widget.LibApp;
import com.widget.R;
import com.widget.pullrefresh.PullToRefreshRecyclerView;

/**
 * RecycleView中fragment支持
 */
public abstract class RecycleViewFragment extends Fragment {

    /**
     * 继承布局
     **/
    protected int layoutRes;

    /**
     * 包装过的布局view
     **/
    private View fragmentView;

    protected Activity hostActivity;


    /**
     * 核心视图对象
     **/
    RecyclerView recyclerView;

    PullToRefreshRecyclerView pullToRefreshRecyclerView;

    public RecycleViewFragment() {

    }

    /**
     * Subclasses may instead set the protected layoutRes themselves; 0 selects the built-in
     * RecyclerView.
     */
    public RecycleViewFragment(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        hostActivity = getActivity();

        if (layoutRes > 0) {
            View baseView = inflater.inflate(layoutRes, container, false);
            // A layout given by layoutRes must contain a RecyclerView with id recycle_view.
            recyclerView = (RecyclerView)baseView.findViewById(R.id.recycle_view);

            // getPinnedView() is called here, during view creation, so an override cannot rely on
            // state set up in onViewCreated().
            pullToRefreshRecyclerView = new PullToRefreshRecyclerView(hostActivity, recyclerView, getPinnedView());

            // The wrapper is returned only when the layout's root is the RecyclerView itself;
            // otherwise the inflated layout is returned.
            fragmentView = baseView == recyclerView ? pullToRefreshRecyclerView : baseView;
        } else {
            recyclerView = new RecyclerView(hostActivity);
            recyclerView.setId(R.id.recycle_view);
            recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pullToRefreshRecyclerView = new PullToRefreshRecyclerView(hostActivity, recyclerView, getPinnedView());

            fragmentView = pullToRefreshRecyclerView;
        }

        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);// 关闭上下边效果
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A subclass that implements View.OnClickListener becomes the refresh listener
        // automatically.
        if (this instanceof View.OnClickListener && pullToRefreshRecyclerView != null) pullToRefreshRecyclerView.setOnRefreshListener((View.OnClickListener)this);

        // Subclass hook, run after the views exist, so findViewById() and getRecyclerView() are
        // usable there.
        onViewCreated();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            LibApp.get().checkInactiveListen();
        }
    }

    protected abstract void onViewCreated();

    /**
     * 添加顶部悬浮显示的View
     */
    protected void addSrcollPinned(View view) {
        // Only valid after onCreateView() has built the wrapper.
        pullToRefreshRecyclerView.addPinnedView(view);
    }

    protected View getPinnedView() {
        return null;
    }


    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    protected View findViewById(int id) {
        return fragmentView.findViewById(id);
    }

    protected View getFragmentView() {
        return fragmentView;
    }
}
