/*
 * Binds VBlog items into selectable rows showing a square image, nickname, text and duration, and
 * tracks the selection in a HashSet. toggleCheck flips one blog's membership and redraws the list,
 * so getView shows the check mark for each member; membership follows VBlog's equals and hashCode.
 * getBlogsCheck returns the set itself, not a copy.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

import java.util.HashSet;
import java.util.Set;

public class BlogListAdapterChoice extends ListBaseAdapter<VBlog> {

	LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	LoaderService loaderService = LoaderService.getService();
	HashSet<VBlog> setCheck = new HashSet<VBlog>();
	
	public BlogListAdapterChoice(Activity activity){

	}

	public void toggleCheck(VBlog blog){
		// remove returns false when the blog was absent, so a single call either unchecks or
		// checks it.
		if(!setCheck.remove(blog))
			setCheck.add(blog);
		// Redraws so that visible rows update their check marks.
		notifyDataSetChanged();
	}
	public Set<VBlog> getBlogsCheck(){
		// Changes a caller makes to this set alter what the list shows at its next redraw.
		return setCheck;
	}
	private class ViewHolder {
		ImageView videoProfile;
		TextView nickName;
		TextView desTextView;
		TextView duration;
		View checkView;
		
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Rows are inflated once and reused, with the holder saving repeated view lookups.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.blog_item_choice, null);
			viewHolder = new ViewHolder();

			viewHolder.videoProfile = (ImageView) convertView
					.findViewById(R.id.video_profile);

			viewHolder.nickName = (TextView) convertView
					.findViewById(R.id.nickname);
			viewHolder.desTextView = (TextView) convertView
					.findViewById(R.id.des);
			viewHolder.duration = (TextView) convertView
					.findViewById(R.id.duration);
			viewHolder.checkView = convertView
					.findViewById(R.id.check);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		VBlog blog = getItem(position);
		viewHolder.nickName.setText(blog.nickName);
		TextFormater.formatOutput(viewHolder.desTextView, blog.des,false);
		// A repost whose source is not public shows "00:00" in place of its duration.
		String strTime="00:00";
		if(blog.blogSrc==null || blog.blogSrc.visibility==VBlog.VISIBILITY_ALL)  //原始blog，
			strTime=Helper.getDurationFormat(blog.duration);
		viewHolder.duration.setText(strTime);
		// The image is drawn in the "Square" style.
		loaderService.drawView(viewHolder.videoProfile,"Square", blog);
		// Check state is recomputed on every bind, because a recycled row may have been checked
		// for another blog.
		viewHolder.checkView.setVisibility(setCheck.contains(blog)? View.VISIBLE:View.GONE);
		return convertView;
	}
}
