/*
 * Holds the item list behind a ListView and tracks paging. Replacing the list or appending a page
 * sets a "more available" flag when the page has at least countIndiMore items and more loading is
 * allowed, and each such append advances a page counter. When the bound list is a
 * PullRefreshListView, the completion calls pass that flag and the source view id to it. A sparse
 * map can also cache item views by position, and each full replacement clears it.
 */
package com.bravatro.weibo.widget;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public abstract class ListBaseAdapter<E> extends BaseAdapter {

	/**
	 * setListItems replaces this with the caller's own list object, so later changes to that list
	 * show up here.
	 */
	protected List<E> mData=new ArrayList<E>();
	
	ListView mListView;
	View mEmptyView;
	String emptyTips;
	boolean mShouldMore=true;
	boolean mMore;
	/**
	 * Page-size threshold for mMore: with 8, a 10-item page allows more loading, while a 5-item
	 * page ends paging.
	 */
	int countIndiMore = 8;
	int pageIndex;
	protected SparseArray<View> mMapView;
	
	/**
	 * A null argument empties the current data instead of replacing it.
	 */
	public void setListItems(List<?> ls){
		if(ls!=null){
			mData = (List<E>)ls;
		}else{
			mData.clear();
		}
		// pageIndex resets to 1 only when more pages are possible; otherwise it keeps its old
		// value.
		if(mData.size() >= countIndiMore && mShouldMore){
			mMore=true;pageIndex=1;
		}else{
			mMore=false;
		}
		if(mMapView!=null){
			mMapView.clear();
		}
		// The empty view is attached once and then dropped, so later calls do not set it again.
		if(this.mEmptyView!=null && mListView!=null){
			mListView.setEmptyView(mEmptyView);
			mEmptyView=null;
		}
	}
	
	public void setData(List<E> ls, int viewSrc) {
		setListItems(ls);
		notifyGetDataFinished(viewSrc);
	}
	
	/**
	 * A null or empty page ends paging and leaves the data unchanged.
	 */
	public void addItems(List<?> ls){
		List<E> data = (List<E>)ls;
		if(data!=null && data.size()!=0){
	    	mData.addAll(data);
			if(data.size() >= countIndiMore && mShouldMore){
				mMore=true;
				// Counts loaded pages: after a first page and two full appends, it holds 3.
				pageIndex++;
			}
			else mMore=false;
		}else{
			mMore=false;
		}
	}
	
	public void addItem(E object){
		mData.add(object);
	}
	
	public void addItem(int location, E object){
		mData.add(location, object);
	}
	
	public void setEmptyView(View view){
		mEmptyView = view;
	}
	
	public void setView(int pos, View view){
		if(mMapView==null){
			mMapView = new SparseArray<View>();
		}
		mMapView.put(pos, view);
	}

	public boolean isHasMore(){return mMore;}
	public void setShouldMore(boolean more){
		mShouldMore = more;
	}
	public void setCountIndiMore(int n){
		countIndiMore=n;
	}
	public int getPageIndex(){return pageIndex;}
	public void setEmptyTips(String str){
		emptyTips=str;
		if(mListView!=null && mListView instanceof PullRefreshListView){
			((PullRefreshListView)mListView).setEmptyStr(emptyTips);
		}
	}

	public void setView(ListView listView) {
		mListView = listView;
		mListView.setFooterDividersEnabled(false);
		mListView.setVerticalScrollBarEnabled(false);
		if(emptyTips!=null && mListView instanceof PullRefreshListView){
			((PullRefreshListView)mListView).setEmptyStr(emptyTips);
		}
	}
	
	/**
	 * Rebinds a cached view by passing it to getView as convertView; positions with no cached view
	 * are skipped.
	 */
	public void notifyDataChanged(int pos){		
		View view = getView(pos);
		if(view!=null) {
			getView(pos, view, null);
		}
	}
	
	public void notifyDataCountChanged(){
		super.notifyDataSetChanged();
		if(mListView!=null && mListView instanceof PullRefreshListView){
			((PullRefreshListView)mListView).onOutterTaskComplete(mMore,0);
		}
	}
	
	public void notifyGetDataFinished(int viewSrc){
		if(mListView!=null && mListView instanceof PullRefreshListView){
			((PullRefreshListView)mListView).onOutterTaskComplete(mMore, viewSrc);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	public ListView getListView() {
		return mListView;
	}
	public View getView(int pos){
		return mMapView!=null ? mMapView.get(pos) : null;
	}
	
	public List<E> getListItems(){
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

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void removeItem(int position){
		// Indexes at or past the end are ignored.
		if(position < mData.size()){
			mData.remove(position);
		}
	}
	
	public void removeItem(E item){
		mData.remove(item);
	}

	public void removeAllItem(Object item){
		//不能用mData.removeAll(item); 因为removeAll(collection)要求item是集合
		while(mData.remove(item));
	}

	public void clear() {
		mData.clear();
	}
}
