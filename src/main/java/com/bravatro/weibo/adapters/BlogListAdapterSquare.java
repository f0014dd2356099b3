/*
 * Renders square-feed VBlog rows through a view holder, showing nickname, description, duration,
 * time, an elite marker and a thumbnail. The constructor ties a BlogItemClickListener to this
 * adapter and the activity. On each getView call, the listener's adViewCheck receives the
 * position, the holder's stored ad view and the row, and the view it returns is kept in the
 * holder. Items whose visibility is 4 or above get a fixed deleted-or-hidden message instead of
 * their description and time.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.PublicVideosAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class BlogListAdapterSquare extends ListBaseAdapter<VBlog> {
	LoaderService loaderService = LoaderService.getService();
	/**
	 * Cleared for a PublicVideosAct, so getView leaves the elite indicator as inflated.
	 */
	boolean showEliteIndi = true;
	BlogItemClickListener mBlogItemClickListener;

	LayoutInflater mInflater;
	
	public BlogListAdapterSquare(Activity activity) {
		super();
		mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		// Built once per adapter, so every row shares this listener.
		mBlogItemClickListener = new BlogItemClickListener(this, activity);
		if (activity instanceof PublicVideosAct)
			showEliteIndi = false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.blog_item_square, null);
			holder = new ViewHolder();
			holder.videoProfile = (ImageView) convertView
					.findViewById(R.id.video_profile);
			holder.indicatorRecom = (ImageView) convertView
					.findViewById(R.id.indicator_elite);

			holder.nickName = (TextView) convertView.findViewById(R.id.nickname);
			holder.desTextView = (TextView) convertView.findViewById(R.id.des);
			holder.duration = (TextView) convertView.findViewById(R.id.duration);
			holder.time = (TextView) convertView.findViewById(R.id.time_at);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Runs for fresh and recycled rows alike, so the ad view from the last call on this row is
		// passed in and replaced by the returned one.
		holder.layout_ad = mBlogItemClickListener.adViewCheck(position, holder.layout_ad, convertView);
		
		VBlog blog = this.getItem(position);
		// 设置用户昵称
		holder.nickName.setText(blog.nickName);

		// 显示视频简介
		if (blog.visibility >= 4)
		{
			holder.desTextView.setText("\n本视频已删除或不可见.");
		    holder.duration.setText("00:00");
			holder.time.setText(null);
		}
		else
		{
			// Otherwise the duration shows 00:00 when the source blog is not public,
			// and the time comes from timeAt.
			TextFormater.formatOutput(holder.desTextView, blog.des, false);
			//显示持续时间
			holder.duration.setText(
					(blog.blogSrc != null && blog.blogSrc.visibility != VBlog.VISIBILITY_ALL)? "00:00" 
						:  Helper.getDurationFormat(blog.duration));
		 	
			// 显示时间 
			holder.time.setText(Helper.getTimeDesPoint(blog.timeAt));
		}

		// 显示精华标记
		if (showEliteIndi)
			holder.indicatorRecom
					.setVisibility((blog.gene & VBlog.GENE_BIT_VLOOK_ELITE) != 0? View.VISIBLE
							: View.GONE);

		// The thumbnail is drawn for every item, including deleted or hidden ones.
		loaderService.drawView(holder.videoProfile, "Square", blog);
		
		return convertView;
	}

	private class ViewHolder {
		/**
		 * Stays null until adViewCheck first returns a view for this row.
		 */
		View layout_ad;
		ImageView videoProfile;
		ImageView indicatorRecom;
		TextView duration;
		TextView nickName;
		TextView desTextView;
		TextView time;
	}
}
