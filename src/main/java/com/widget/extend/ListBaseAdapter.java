/*
 * Base for ListView adapters holding a list of items plus paging state. setListItems replaces the
 * data and restarts paging at page 1, addItems appends a further page and advances the page index,
 * and both set the has-more flag when a batch reaches countIndiMore items (8 by default) and
 * paging is allowed. A SparseArray keyed by tag keeps item views registered through setView so
 * notifyDataChanged can rebind one row; it is emptied on each full reload. An empty view set
 * before a reload is attached to the ListView at that reload.
 */
package com.widget.extend;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * listview 适配器基类
 *
 */
public abstract class ListBaseAdapter<E> extends BaseAdapter {
    protected SparseArray<View> mMapView;
    protected List<E> mData = new ArrayList<>();
    ListView mListView;
    boolean mShouldMore = true, mMore;
    View mEmptyView;
    String emptyTips;

    public void setListItems(List<?> data) {
        if (data != null) {
            // Keeps the caller's list object itself, so later add and remove calls change that
            // list.
            mData = (List<E>) data;
        } else {
            mData.clear();
        }
        // Example with the default threshold: 8 items set more and page 1; 5 items clear more and
        // leave pageIndex as it was.
        if (mData.size() >= countIndiMore && mShouldMore) {
            mMore = true;
            pageIndex = 1;
        } else {
            mMore = false;
        }

        if (mMapView != null)
            mMapView.clear();

        if (mEmptyView != null && mListView != null) {
            mListView.setEmptyView(mEmptyView);
            // The empty view is attached once and then dropped, so later reloads don't attach it
            // again.
            mEmptyView = null;
        }
    }

    public void setData(List<E> items, int loadType) {
        setListItems(items);
    }

    int countIndiMore = 8;
    int pageIndex;

    public void addItems(List<?> data) {
        // A null or empty page ends paging without touching the data or the page index.
        if(data==null||data.size()==0) {
            mMore = false;
            return;
        }
        mData.addAll((List<E>) data);
        // The has-more test uses only the size of the new batch, not the total.
        if (data.size() >= countIndiMore && mShouldMore) {
            mMore = true;
            pageIndex+=1;
        } else {
            mMore = false;
        }
    }

    public void addItem(E item) {
        mData.add(item);
    }

    public void addItem(int index, E item) {
        mData.add(index, item);
    }

    public void setEmptyView(View empty) {
        mEmptyView = empty;
    }

    public void setView(int tag, View v) {
        if (mMapView == null) {
            mMapView = new SparseArray<>();
        }
        mMapView.put(tag, v);
    }

    public boolean isHasMore() {
        return mMore;
    }

    public void setShouldMore(boolean mShouldMore) {
        this.mShouldMore = mShouldMore;
    }

    public void setCountIndiMore(int countIndiMore) {
        this.countIndiMore = countIndiMore;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setView(ListView lv) {
        mListView = lv;
        mListView.setFooterDividersEnabled(false);
        mListView.setVerticalScrollBarEnabled(false);
    }

    public void notifyDataChanged(int pos) {
        // Rebinds the view registered under this tag, passing a null parent to getView.
        View v = getView(pos);
        if (v != null)
            getView(pos, v, null);
    }

    public ListView getListView() {
        return mListView;
    }

    public View getView(int tag) {
        if (mMapView != null)
            return mMapView.get(tag);
        else
            return null;
    }

    public List<E> getListItems() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    public int getDataSize() {
        return mData.size();
    }

    @Override
    public E getItem(int position) {
        return mData.get(position);
    }

    public void removeItem(int index) {
        // Indices at or past the end are ignored; a negative index still throws from List.remove.
        if (index < mData.size())
            mData.remove(index);
    }

    public void removeItem(E item) {
        mData.remove(item);
    }

    public void removeAllItem(Object item) {
        // Repeats until remove returns false, so every equal occurrence goes.
        while (mData.remove(item)) {

        }
    }

    public void clear() {
        mData.clear();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Subclasses supply the row views; the base returns null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }
}
