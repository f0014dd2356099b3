/*
 * Adapter that shows ListNormalItemObject entries as rows with a title, a detail and an optional
 * icon. The list is held by reference, so changes made through add, remove, clear or the caller's
 * own list show only after the caller calls notifyDataSetChanged. getView inflates each row once
 * and reuses its ViewHolder through the view tag.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;

import java.util.LinkedList;
import java.util.List;

public class ListNormalAdaptor extends BaseAdapter {
    
	List<ListNormalItemObject> mListObject = new LinkedList<ListNormalItemObject>();
	
	Context mContext;
	LayoutInflater mInflater;
	boolean mIconVisible = true;
	
	public  ListNormalAdaptor(Context context){
		mContext =  context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * Keeps the caller's list itself, so later edits by either side are shared.
	 */
	public void setListItems(List<ListNormalItemObject> ls){
		this.mListObject = ls;
	}
	
	public List<ListNormalItemObject> getList(){
		return mListObject;
	}
	
	@Override
	public int getCount() {
		return mListObject.size();
	}

	@Override
	public Object getItem(int position) {
		return mListObject.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		ViewHolder holder;
		// A recycled row already carries its holder in its tag, which skips findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.listview_item_layout, null);
			holder = new ViewHolder();
			holder.mTextViewTitle = (TextView) convertView.findViewById(R.id.item_title);
			holder.mTextViewDetail = (TextView) convertView.findViewById(R.id.item_detail);
			holder.mImageViewIcon =  (ImageView)convertView.findViewById(R.id.item_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ListNormalItemObject mo = mListObject.get(position);
		holder.mTextViewTitle.setText(mo.mStrTitle);
		holder.mTextViewDetail.setText(mo.mStrDetail);
		if(mIconVisible){
			holder.mImageViewIcon.setImageDrawable(mo.mIcon);
		}else{
			holder.mImageViewIcon.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	private class ViewHolder {
		TextView mTextViewTitle;
		TextView mTextViewDetail;
		ImageView mImageViewIcon;
	}
	
	public void add(ListNormalItemObject obj){
		if(obj!=null)
			mListObject.add(obj);
	}
	/**
	 * Out-of-range positions throw from the list's remove.
	 */
	public void remove(int pos){
	     mListObject.remove(pos);
		
	}
	
	public void clear(){
		mListObject.clear();
	}
	
	public void setIconVisible(boolean visible){
		mIconVisible = visible;
	}

}
