/*
 * Binds each VBlog to a blog_item3 row with cover, author, text, duration and time, and can show
 * an advertisement block in the first row. Ader decides whether the ad appears. The ad's close
 * button and header send their clicks to the listener the caller passes in. The ad block is filled
 * only when it turns visible, so later binds of row 0 do not reload it. It is hidden again in
 * every other row, because the row view that held it can be reused further down.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.Ader;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.AdItem;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class BlogListAdapter3 extends ListBaseAdapter<VBlog>{
	LayoutInflater mInflater;
	LoaderService loaderService = LoaderService.getService();
	View.OnClickListener mListener;
	public BlogListAdapter3(Activity activity, ListView listView, View.OnClickListener listener){
		super();
		mInflater = LayoutInflater.from(activity);		
		setView(listView);
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView== null){
			convertView = mInflater.inflate(R.layout.blog_item3, null);
			
			//由于itemview会被复用，所以不要每次都写死，否则会乱，需要重新设置 tag
			viewHolder = new ViewHolder();
			viewHolder.videoProfile = (ImageView) convertView.findViewById(R.id.video_profile);
			viewHolder.nickName = (TextView) convertView.findViewById(R.id.nickname);
			viewHolder.desTextView = (TextView) convertView.findViewById(R.id.des);
			viewHolder.duration = (TextView) convertView.findViewById(R.id.duration);
			viewHolder.time_at = (TextView) convertView.findViewById(R.id.time_at);

			viewHolder.layout_ad = convertView.findViewById(R.id.layout_ad);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		VBlog blog = getItem(position);
		viewHolder.nickName.setText(blog.nickName);	
		viewHolder.desTextView.setText(blog.des);		
		viewHolder.duration.setText(Helper.getDurationDes(blog.duration));
		viewHolder.time_at.setText(Helper.getTimeDes(blog.timeAt));
		
		loaderService.drawView(viewHolder.videoProfile,"0", blog);

		// 广告只在第一项显示
		if (position == 0 && Ader.toShow()) {
			if (viewHolder.layout_ad.getVisibility() != View.VISIBLE) {
				TextView viewHead = (TextView) convertView.findViewById(R.id.ad_head); 
				showAd(viewHead);
				viewHolder.layout_ad.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.ad_close).setOnClickListener(mListener);
				convertView.findViewById(R.id.ad_head).setOnClickListener(mListener);
			}
		} else {
			if (viewHolder.layout_ad.getVisibility () != View.GONE)
				viewHolder.layout_ad.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * Uses the first ad in Ader's list; when the header logo is enabled and an image can be loaded
	 * with the key and file path built from ad_head_ plus the ad id, it becomes the header's
	 * background and no title is set, otherwise the ad title is shown as text.
	 */
	private void showAd(TextView viewHead) {
		AdItem adItem = Ader.getValues().get(0);
		if(Ader.toShowHeadLogo()){
			Drawable head = loaderService.getDrawable("ad_head_" + adItem.id, MyEnvironment.PATH_VIDEO + "ad_head_" + adItem.id);
			if(head != null) {
				viewHead.setBackgroundDrawable(head);
				return ;
			}		
		}
		viewHead.setText(adItem.title);
	}
	private class ViewHolder {
		ImageView videoProfile;
		TextView nickName;
		TextView desTextView;		
		TextView duration;
		TextView time_at;
		View    layout_ad;
	}

}
