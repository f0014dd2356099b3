/*
 * Binds each VBlog to a blog_item2 row showing the author, text, one line of counters and a large
 * cover sized from the screen width. The width is read once in the constructor and used only when
 * a row is inflated, so every row gets the same cover height. Avatar and body clicks go to one
 * shared BlogItemClickListener. Both views carry the row position in their tags, rewritten on each
 * bind because rows are reused.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class BlogListAdapter2 extends ListBaseAdapter<VBlog>{
	LayoutInflater mInflater;
	LoaderService loaderService = LoaderService.getService();
	BlogItemClickListener mClickListener;
	int mDevW;
	public BlogListAdapter2(Activity activity){
		super();
		mInflater = LayoutInflater.from(activity);		
		mClickListener = new BlogItemClickListener(this, activity);
		WindowManager windowMgr = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE); 
		// Width of the default display in pixels, captured once at construction.
		mDevW = windowMgr.getDefaultDisplay().getWidth();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView== null){
			convertView = mInflater.inflate(R.layout.blog_item2, null);
			
			//由于itemview会被复用，所以不要每次都写死，否则会乱，需要重新设置 tag
			viewHolder = new ViewHolder();
			viewHolder.userProfile = (ImageView) convertView.findViewById(R.id.user_profile);
			viewHolder.userProfile.setOnClickListener(mClickListener);
			viewHolder.nickText = (TextView) convertView.findViewById(R.id.nickname);
			viewHolder.desTextView = (TextView) convertView.findViewById(R.id.des);
			viewHolder.countDes = (TextView) convertView.findViewById(R.id.count_des);
			viewHolder.timePublish = (TextView) convertView.findViewById(R.id.time_publish);

			viewHolder.vprofileView = (ImageView) convertView.findViewById(R.id.vprofile);
			// 自适应设置封面高宽
			ViewGroup.LayoutParams params = viewHolder.vprofileView.getLayoutParams();
			// The cover height is the screen width divided by 1.4 and truncated, so a
			// 720-pixel-wide screen gives 514.
			params.height = (int) (mDevW / 1.4);
			viewHolder.vprofileView.setLayoutParams(params);		
			viewHolder.vprofilesLayout = convertView.findViewById(R.id.blog_body);
			viewHolder.vprofilesLayout.setOnClickListener(mClickListener);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		VBlog blog = getItem(position);
		viewHolder.userProfile.setTag(position);
		viewHolder.vprofilesLayout.setTag(position);
		viewHolder.nickText.setText(blog.nickName);	
		// 转发的内容附加在后面
		if(blog.blogSrc != null){
			viewHolder.desTextView.setText(blog.des + "//" + blog.blogSrc.des);
		}else{
			viewHolder.desTextView.setText(blog.des);
		}
		
		int countComment = blog.comments;
		int countRehand = blog.reHands;
		int countFavorite = blog.favorites;
		int countPlay = blog.plays;
		String durationDes = Helper.getDurationDes(blog.duration);
		// The counters go through Html.fromHtml so each number appears in the grey font colour,
		// while the labels keep the TextView's own colour.
		viewHolder.countDes.setText(Html.fromHtml("评论<font color=#a9a9a9>"+countComment+"</font>"
				 +" 转发:<font color=#a9a9a9>"+countRehand+"</font>"
				 +" 收藏:<font color=#a9a9a9>"+countFavorite+"</font>"
					+" 播放:<font color=#a9a9a9>"+countPlay+"</font>"
					+" 时长:<font color=#a9a9a9>"+durationDes+"</font>"
				));
	
		loaderService.drawView(viewHolder.vprofileView,"0", blog);
		loaderService.drawView(viewHolder.userProfile, blog);	
		
		viewHolder.timePublish.setText(Helper.getTimeDes(blog.timeAt));		
		return convertView;
	}
	private class ViewHolder {
		ImageView userProfile;
		TextView nickText;
		TextView desTextView;
		TextView countDes;
		TextView timePublish;
		
		ImageView vprofileView;	
		View vprofilesLayout;
	}

}
