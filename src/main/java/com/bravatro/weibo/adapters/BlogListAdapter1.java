/*
 * Shows the blog list as a grid of cover images, four blogs per list row, and opens the detail
 * screen when a cover is tapped. getCount turns the number of blogs into a number of rows. getView
 * maps each row position and slot to an item index and stores that index in the image's tag.
 * onClick reads the index back to pick the blog.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class BlogListAdapter1 extends ListBaseAdapter<VBlog> implements View.OnClickListener{
	LayoutInflater mInflater;
	Activity mActivity;
	LoaderService mLoaderService;
	
	public BlogListAdapter1(Activity activity){
		super();
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
		mLoaderService = LoaderService.getService();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.vprofile0:
		case R.id.vprofile1:
		case R.id.vprofile2:
		case R.id.vprofile3:
			// The tag holds the item index set in getView, not the row position; the chosen blog
			// and this adapter are put into CacheService under the class's simple name and
			// AdapterHome before BlogDetailAct starts.
			Integer pos = (Integer) v.getTag();
			Intent intent = new Intent(mActivity, BlogDetailAct.class);
			CacheService.set(VBlog.class.getSimpleName(), getItem(pos));
			CacheService.set("AdapterHome", this);
			mActivity.startActivity(intent);
			break;
		}

	}	

	// 每行显示4个
	@Override
	public int getCount() {
		// Rows are the blog count divided by four, rounded up: 10 blogs give 3 rows, and the last
		// row holds two blogs.
		if(mData == null){
			return 0;
		}else{
			return mData.size() % 4 == 0 ? mData.size() / 4 : mData.size() / 4 + 1;
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder viewHolder;
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.blog_item1, null);
			
			//由于itemview会被复用，所以不要每次都写死，否则会乱，需要重新设置 tag
			viewHolder = new ViewHolder();
			//itemview最多默认显示4个
			int[] bids = {R.id.vprofile0, R.id.vprofile1, R.id.vprofile2, R.id.vprofile3};
			viewHolder.vprofiles = new ImageView[4];
			for(int k = 0; k < 4; k++){
				viewHolder.vprofiles[k] = (ImageView) convertView.findViewById(bids[k]);
				viewHolder.vprofiles[k].setOnClickListener(this);
			}
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		for(int k = 0; k < 4; k++){
			// Slot k of a row shows item position*4+k; with 10 blogs, row 2 shows items 8 and 9
			// and hides slots 2 and 3, and INVISIBLE rather than GONE keeps the space of the
			// hidden slots so the covers stay in their grid places.
			int index = position * 4 + k;
			if(index < mData.size()){
				VBlog blog = getItem(index);
				mLoaderService.drawView(viewHolder.vprofiles[k], "0", blog);
				if(viewHolder.vprofiles[k].getVisibility()!= View.VISIBLE){
					viewHolder.vprofiles[k].setVisibility(View.VISIBLE);
				}
				viewHolder.vprofiles[k].setTag(index);
			}else{
				viewHolder.vprofiles[k].setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}

	private class ViewHolder {
		ImageView[] vprofiles;
	}
}
