/*
 * Binds each VBlog to a recycled home_item row and keeps the row's child views in a ViewHolder
 * stored in the row's tag, so views are looked up only when a row is first inflated. Each bind
 * fills in the author, text, counters and images. It then picks one of three layouts for the
 * reposted source: no source, a visible source shown inside a framed block, or a notice when the
 * source is not public. The avatar, body and cancel-favorite button all send clicks to one
 * BlogItemClickListener. Each of those views carries the row position in its tag, and the tag is
 * rewritten on every bind because rows are reused.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class BlogListAdapter extends ListBaseAdapter<VBlog>{
	LayoutInflater mInflater;
	/**
	 * One listener instance serves every row, and it is built from this adapter and the activity.
	 */
	BlogItemClickListener mClickListener;
	
	public static final int FROM_VIEW_FAVORITE = 1;
	/**
	 * Read both when a row is inflated and on every bind, so setFromView must be called before the
	 * first row is created; rows inflated earlier never look up cancelFavorite and leave it null.
	 */
	int mViewFrom;
	LoaderService loaderService = LoaderService.getService();
	public BlogListAdapter(Activity activity){
		super();
		mInflater = LayoutInflater.from(activity);			
		mClickListener = new BlogItemClickListener(this, activity);
	}
	public void setFromView(int fromView){
		mViewFrom = fromView;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.home_item, null);
			viewHolder = new ViewHolder();
			viewHolder.userProfile = (ImageView) convertView.findViewById(R.id.user_profile);
			viewHolder.userProfile.setOnClickListener(mClickListener);
			viewHolder.nick = (TextView) convertView.findViewById(R.id.nickname );
			viewHolder.nick.getPaint().setFakeBoldText(true);
			viewHolder.desTextView = (TextView) convertView.findViewById(R.id.des);
			viewHolder.blogSrcInVisible = (TextView) convertView.findViewById(R.id.blog_src_invisible);
			
			
			viewHolder.blogSrcDes = (TextView) convertView.findViewById(R.id.blogsrc_des);			
			viewHolder.countSrcDes = (TextView) convertView.findViewById(R.id.count_src_des);
			viewHolder.timeDes = (TextView) convertView.findViewById(R.id.time_des);
			viewHolder.countDes = (TextView) convertView.findViewById(R.id.count_des);
			viewHolder.timePublish = (TextView) convertView.findViewById(R.id.time_publish);
			viewHolder.durationDes = (TextView) convertView.findViewById(R.id.duration_des);
			viewHolder.visibility = (TextView) convertView.findViewById(R.id.visibility);
			viewHolder.visibilityIcon = (ImageView) convertView.findViewById(R.id.visibility_icon);
			viewHolder.countPlay = (TextView) convertView.findViewById(R.id.count_play);

			viewHolder.blog_body = convertView.findViewById(R.id.blog_body);
			viewHolder.blog_body.setOnClickListener(mClickListener);
			viewHolder.layoutCore = convertView.findViewById(R.id.layout_core);
			viewHolder.blogInvisible = (TextView) convertView.findViewById(R.id.blog_invisible);		
			
			viewHolder.videoProfile = (ImageView) convertView.findViewById(R.id.video_profile);
			// The cancel-favorite button is looked up, shown and wired only for the favorites
			// screen; in other screens it keeps the visibility the layout gives it.
			if(mViewFrom == FROM_VIEW_FAVORITE){
				viewHolder.cancelFavorite = (Button) convertView.findViewById(R.id.cancel_favorite);
				viewHolder.cancelFavorite.setVisibility(View.VISIBLE);
				viewHolder.cancelFavorite.setOnClickListener(mClickListener);
			}
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		VBlog blog = getItem(position);
		// 图像
		viewHolder.userProfile.setTag(position);
		// 昵称
		viewHolder.nick.setText(blog.nickName);
		// 时间
		viewHolder.timeDes.setText(Helper.getTimeDes(blog.timeAt));
		
		// 内容
		TextFormater.formatOutput(viewHolder.desTextView, blog.des, false);
		// 评论　转发　收藏
		int  countComment = blog.comments;
		int  countRehand = blog.reHands;
		int  countFavorite = blog.favorites;
		// The three counters are joined into one line, e.g. 3 comments, 1 repost and 0 favorites
		// give 评论3  转发1  收藏0.
		viewHolder.countDes.setText("评论" + countComment + "  转发"+countRehand +"  收藏" + countFavorite);
		
		// 封面
		viewHolder.blog_body.setTag(position);
		// The cover and the avatar are both requested through the shared LoaderService, which is
		// given the target ImageView and the blog.
		loaderService.drawView(viewHolder.videoProfile, "0", blog);
		loaderService.drawView(viewHolder.userProfile, blog);	
		// 可视标志
		viewHolder.visibility.setText(VBlog.getVisibilityDes(blog.visibility));
		viewHolder.visibilityIcon.setImageResource(VBlog.getVisibilityIcon(blog.visibility));
		viewHolder.durationDes.setText(Helper.getDurationDes(blog.duration));
		// 不可见
		if(blog.visibility >= 4){
			viewHolder.blog_body.setVisibility(View.GONE);
			viewHolder.blogInvisible.setVisibility(View.VISIBLE);
			viewHolder.blogInvisible.setText("本视频已删除或当前用户不可见.");
		}else if(viewHolder.blog_body.getVisibility() != View.VISIBLE ) { // 可见
			viewHolder.blog_body.setVisibility(View.VISIBLE);
			viewHolder.blogInvisible.setVisibility(View.GONE);		
		}
		// 转发
		if(blog.blogSrc == null ){ // 不是转发微播
			viewHolder.blogSrcInVisible.setVisibility(View.GONE);
			viewHolder.layoutCore.setVisibility(View.VISIBLE);
			viewHolder.layoutCore.setBackgroundDrawable(null);
			viewHolder.layoutCore.setPadding(0, 0, 0, 0);
			int  countPlay = blog.plays;
			viewHolder.countPlay.setText(countPlay +"次");
			viewHolder.timePublish.setText(Helper.getTimeDes(blog.timeAt));
		 	viewHolder.blogSrcDes.setVisibility(View.GONE);
			viewHolder.countSrcDes.setVisibility(View.GONE);	
		}else if(blog.blogSrc != null && blog.blogSrc.visibility  == VBlog.VISIBILITY_ALL){ // 是转发可见微播
			viewHolder.blogSrcInVisible.setVisibility(View.GONE);
			viewHolder.layoutCore.setVisibility(View.VISIBLE);
			viewHolder.layoutCore.setBackgroundResource(R.drawable.vb_src_bg);
			viewHolder.layoutCore.setPadding(5, 0, 0, 5);
			viewHolder.timePublish.setText(Helper.getTimeDes(blog.blogSrc.timeAt));
			int  countPlay = blog.plays;
			viewHolder.countPlay.setText(countPlay +"次");
		 	viewHolder.blogSrcDes.setVisibility(View.VISIBLE);
		 	String nickName = blog.blogSrc.nickName;
		 	String des =  blog.blogSrc.des;
			TextFormater.formatOutput(viewHolder.blogSrcDes, "@"+nickName+": " + des, false);
			viewHolder.countSrcDes.setVisibility(View.VISIBLE);
			int  countCommentSrc = blog.blogSrc.comments;
			int  countRehandSrc = blog.blogSrc.reHands;
			int  countFavoriteSrc = blog.blogSrc.favorites;
			viewHolder.countSrcDes.setText("评论" + countCommentSrc + "  转发"+countRehandSrc 
					+"  收藏" + countFavoriteSrc		
			);
		}else{  // 转发不可见
			viewHolder.blogSrcInVisible.setVisibility(View.VISIBLE);
			viewHolder.layoutCore.setVisibility(View.GONE);
			StringBuilder sBuilder = new StringBuilder();
			if(blog.blogSrc.nickName!= null && blog.blogSrc.nickName.length()>0){
				sBuilder.append("<font color=#0586CA>").append(blog.blogSrc.nickName).append(": ").append("</font><br><br>");
			}
			sBuilder.append("本视频已删除或取消公开权限。");
			viewHolder.blogSrcInVisible.setText(Html.fromHtml(sBuilder.toString()));
		}
		// Same condition as at inflation, so cancelFavorite is only touched in rows that looked it
		// up.
		if(mViewFrom == FROM_VIEW_FAVORITE){
			// 取消收藏
			viewHolder.cancelFavorite.setTag(position);
		}
		
		return convertView;
	}
	private class ViewHolder {
		ImageView userProfile;
		TextView nick;
		TextView desTextView;
		
		TextView blogSrcDes;
		TextView blogSrcInVisible;
		
		TextView countSrcDes;
		
		TextView timeDes;
		
		TextView countDes;

		TextView timePublish;
		TextView durationDes;
		
		TextView visibility;
		ImageView visibilityIcon;
		
		TextView countPlay;
		
		View blog_body;
		View layoutCore;
		
		TextView blogInvisible;
		ImageView videoProfile;		

		Button cancelFavorite;
	}
}
