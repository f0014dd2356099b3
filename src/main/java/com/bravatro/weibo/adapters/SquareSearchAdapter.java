/*
 * Lays out search keywords two per row, and both keyword views send clicks to the hosting
 * activity. The activity must implement View.OnClickListener because the constructor casts it to
 * one.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class SquareSearchAdapter extends ListBaseAdapter<String>{
	LayoutInflater mInflater;
	View.OnClickListener mClickListener;
	public SquareSearchAdapter(Activity activity, ListView listView){
		super();
		mClickListener = (View.OnClickListener) activity;
		mInflater = LayoutInflater.from(activity);	
		setView(listView);
	}		

	// 每行显示两个关键词
	@Override
	public int getCount() {
		return mData.size() % 2 == 0 ? mData.size() / 2 : mData.size() / 2 + 1;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView== null){
			convertView = mInflater.inflate(R.layout.square_search_item, null);
			
			//由于itemview会被复用，所以不要每次都写死，否则会乱，需要重新设置 tag
			viewHolder = new ViewHolder();
			viewHolder.key1 = (TextView) convertView.findViewById(R.id.key1);
			viewHolder.key2 = (TextView) convertView.findViewById(R.id.key2);
			viewHolder.key1.setOnClickListener(mClickListener);
			viewHolder.key2.setOnClickListener(mClickListener);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Row position holds keywords position*2 and position*2+1; the first always exists for a
		// valid row, so key1 is never hidden, and key2 is hidden only on the last row of an odd
		// count (row 2 of 5 keywords shows keyword 4 alone) and made visible again on reuse.
		for(int k = 0; k < 2; k++){
			int index = position * 2 + k;
			if(index < mData.size()){
				if(k == 0){
					viewHolder.key1.setText(getItem(index));
				}else{
					viewHolder.key2.setVisibility(View.VISIBLE);
					viewHolder.key2.setText(getItem(index));
				}				
			}else{
				viewHolder.key2.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}
	private class ViewHolder {
		TextView key1;
		TextView key2;
	}

}
