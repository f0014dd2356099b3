/*
 * Renders home-feed VBlog rows through a view holder and groups them by calendar day, showing a
 * date and video-count header on the first row of each day. getView fills the thumbnail, text,
 * duration, elite marker and counters, then uses arrayDayCount as a lazily filled per-position
 * cache. In that cache, 0 means not yet worked out, -1 means a later row of a day, and a positive
 * value is that day's row count, stored on the day's first row. The day walks compare each item
 * with its neighbour, so rows of one day are grouped only when they sit next to each other in
 * newest-first order.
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
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

import java.util.Calendar;

public class BlogListAdapterHome extends ListBaseAdapter<VBlog> {
	LoaderService loaderService = LoaderService.getService();
	/**
	 * Cleared in the constructor for a PublicVideosAct; getView then never touches the elite
	 * indicator, which keeps its inflated visibility.
	 */
	boolean showEliteIndi = true;
	/**
	 * Starts empty, so the first getView call resizes it to the item count.
	 */
	int[] arrayDayCount = new int[0];

	LayoutInflater mInflater;

	public BlogListAdapterHome(Activity activity) {
		super();
		// Rows are inflated from the theme context held by MyEnvironment rather than from the
		// activity.
		mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		if (activity instanceof PublicVideosAct)
			showEliteIndi = false;
	}

	@Override
	public void notifyDataSetChanged() {
		// The day headers are worked out again for the new data, even at the same count.
		arrayDayCount = new int[getCount()];
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row inflates the layout and looks up its children; a recycled row reuses
		// the holder stored as its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.blog_item_home, null);
			holder = new ViewHolder();
			holder.videoProfile = (ImageView) convertView
					.findViewById(R.id.video_profile);
			holder.indicatorRecom = (ImageView) convertView
					.findViewById(R.id.indicator_elite);
			holder.duration = (TextView) convertView.findViewById(R.id.duration);
			holder.desTextView = (TextView) convertView.findViewById(R.id.des);
			holder.timeDay = (TextView) convertView.findViewById(R.id.timeDay);
			holder.countDay = (TextView) convertView.findViewById(R.id.countDay);
			holder.plays = (TextView) convertView.findViewById(R.id.count_play);
			holder.comments = (TextView) convertView
					.findViewById(R.id.count_comment);
			holder.likes = (TextView) convertView.findViewById(R.id.count_like);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		VBlog blog = this.getItem(position);
		loaderService.drawView(holder.videoProfile, "Square", blog);
				
		holder.desTextView.setText(blog.des);

		// 显示持续时间
		holder.duration.setText((blog.blogSrc != null && blog.blogSrc.visibility != VBlog.VISIBILITY_ALL) ? "00:00"
								: Helper.getDurationFormat(blog.duration));

		// 显示精华标记
		if (showEliteIndi)
			holder.indicatorRecom
					.setVisibility((blog.gene & VBlog.GENE_BIT_VLOOK_ELITE) != 0 ? View.VISIBLE
							: View.GONE);

		// 显示播放/评论/赞次数
		holder.plays.setText(Helper.getCount(blog.plays));
		holder.comments.setText(""+blog.comments);
		holder.likes.setText(String.valueOf(blog.likes));
		
		//根据日期决定是否显示每天的视频总数目
		if(arrayDayCount.length != this.getCount())
			arrayDayCount = new int[this.getCount()];
		// Only an unset slot triggers the day scan; -1 and positive values are reused as they are.
		if(arrayDayCount[position] == 0)
		{
			// Walk back to the first item of this item's day, so the header goes on that row.
			int start = position;
			// Steps back while an item is later than the start of the previous item's day, that
			// is, on the same day. Example: for items at D 15:00, D 09:00 and D-1 20:00, position
			// 1 has D 09:00 > D 00:00, so start becomes 0.
			while(start > 0 && this.getItem(start).timeAt > dayStart(this.getItem(start-1).timeAt))
				--start;
			long time0;
			{//计算当天的0：0：0时间,以便统计同一天的视频
			 Calendar calendar = Calendar.getInstance ();
			 calendar.setTimeInMillis(this.getItem(start).timeAt);
			 calendar.set (Calendar.HOUR_OF_DAY, 0);
			 calendar.set(Calendar.MINUTE, 0);
			 calendar.set(Calendar.SECOND, 0);
			 time0 = calendar.getTimeInMillis();
			}
			
			// i already counts the start row, and each following row newer than time0 is marked
			// -1. In the example, row 1 becomes -1 and row 2 (D-1 20:00) stops the loop, so
			// arrayDayCount[0] = 2, and row 2 later starts its own group.
			int i = 1;
			while(start+i < this.getCount()) 
			{
				if(this.getItem(start+i).timeAt > time0)
				{
					arrayDayCount[start+i] = -1;
					++i;
				}
				else
					break;
			}
			arrayDayCount[start] = i;
		}
		// Only a day's first row shows the header, and its parent container is toggled so the date
		// and count appear or vanish together.
		if(arrayDayCount[position] > 0)
		{
			((ViewGroup)holder.countDay.getParent() ).setVisibility(View.VISIBLE);
			
			Calendar calendar = Calendar.getInstance ();
			calendar.setTimeInMillis(blog.timeAt);
			
			int year = calendar.get(Calendar.YEAR);//年
			// Calendar.MONTH is zero-based, hence the +1.
			int month = calendar.get(Calendar.MONTH) + 1;//月
			int day = calendar.get(Calendar.DAY_OF_MONTH);//日
			holder.timeDay.setText(year+"年"+month+"月"+day+"日");
			holder.countDay.setText(arrayDayCount[position]+"条视频");
		}
		else
		{
			((ViewGroup)holder.countDay.getParent() ).setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Resets only hour, minute and second of timeAt in the default time zone, the same steps as
	 * the inline block that computes time0.
	 */
	private long dayStart(long timeAt) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeAt);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Keeps a row's child views so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView videoProfile;
		ImageView indicatorRecom;
		TextView duration;
		TextView desTextView;
		TextView timeDay;
		TextView countDay;
		TextView plays;
		TextView comments;
		TextView likes;
	}
}
