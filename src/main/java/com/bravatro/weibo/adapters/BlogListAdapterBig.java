/*
 * Binds VBlog items into large list rows, reusing inflated rows through a ViewHolder kept as the
 * row tag. For a repost, counts, link, verify sign and publish time come from the source blog,
 * while nickname, text, images and duration come from the item itself. One BlogItemClickListener
 * serves every clickable view, and each of those views carries its row position or a model object
 * as its tag. When showLikeCompose is on, a like-and-comment block is inserted into the row and
 * filled with up to 10 liker avatars and 6 comments, adding child views as needed and trimming
 * surplus ones over later binds.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.PublicVideosAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.ViewHolderCollections;

public class BlogListAdapterBig  extends ListBaseAdapter<VBlog> 
		{

	LoaderService loaderService = LoaderService.getService();
	BlogItemClickListener mClickListener;
	boolean showEliteIndi=true;
	/**
	 * Built in the constructor from color C2 with "#ff" turned into "#", e.g. "#ff3366cc" becomes
	 * "<font color=#3366cc>"; it tints the location text.
	 */
	String mFontLbsPreffix;
	LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	boolean showLikeCompose;  //show blog lsit with its's likers and comments.

	public BlogListAdapterBig(Activity activity){
		mClickListener=new BlogItemClickListener(this, activity);
		// Elite indicators are not managed for the public videos screen.
		if(activity instanceof PublicVideosAct)
			showEliteIndi=false;
		String color = activity.getString(R.color.C2);
		mFontLbsPreffix = "<font color="+color.replace("#ff", "#")+">";
	}
	public void setShowLikeCopose(boolean b){
		showLikeCompose = b;
	}
	public boolean isShowLikeCompose() {
		return showLikeCompose;
	}
	private class ViewHolder {
		ImageView userProfile;
		ImageView vprofileView;
		View layout_ad;
		View layoutProfileRow;//nick,verify,elite indication,lbs
		TextView nickText;
		ImageView verify;
		LinearLayout layoutLink;
		TextView desTextView;
		TextView timePublish;
		TextView countPlay;
		TextView countComment;		
		TextView countLike;
		TextView duration;
		ImageView indicatorRecom;
		LinearLayout layoutLikeCompose;
	}
	@Override
	public void setView(final ListView listView) {
		super.setView(listView);
		// Rows are laid out with no list divider.
		listView.setDivider(null);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.blog_item_big, null);
			viewHolder = new ViewHolder();

			viewHolder.userProfile = (ImageView) convertView
					.findViewById(R.id.user_profile);
			viewHolder.userProfile.setOnClickListener(mClickListener);
			viewHolder.layoutProfileRow = convertView.findViewById(R.id.layout_profile_row);
			viewHolder.layoutProfileRow.setOnClickListener(mClickListener);
			viewHolder.verify = (ImageView) convertView.findViewById(R.id.verify_sign);

			viewHolder.nickText = (TextView) convertView
					.findViewById(R.id.nickname);
			viewHolder.layoutLink = (LinearLayout) convertView.findViewById(R.id.layout_link);
			viewHolder.desTextView = (TextView) convertView.findViewById(R.id.des);
			viewHolder.countPlay = (TextView) convertView.findViewById(R.id.count_play);
			viewHolder.countComment = (TextView) convertView.findViewById(R.id.count_comment);
			viewHolder.countLike = (TextView) convertView.findViewById(R.id.count_like);
			viewHolder.timePublish = (TextView) convertView.findViewById(R.id.time_publish);
			viewHolder.duration = (TextView) convertView.findViewById(R.id.duration);
			viewHolder.vprofileView = (ImageView) convertView
					.findViewById(R.id.vprofile);
			viewHolder.vprofileView.setOnClickListener(mClickListener);
			viewHolder.indicatorRecom = (ImageView) convertView.findViewById(R.id.indicator_elite);
			viewHolder.layoutLink.setOnClickListener(mClickListener);
			// The cover image spans the screen width at a 1.4:1 ratio; e.g. width 1080 gives
			// height 771.
			ViewGroup.LayoutParams lp = viewHolder.vprofileView.getLayoutParams();
			lp.width = MyEnvironment.ScreenW;
			lp.height = (int) (MyEnvironment.ScreenW / 1.4f);
			viewHolder.vprofileView.setLayoutParams(lp);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The returned ad view is stored back in the holder, so the next bind of this row receives
		// it again.
		viewHolder.layout_ad = mClickListener.adViewCheck(position,viewHolder.layout_ad, convertView);
		VBlog blog = getItem(position);
		VBlog blogSrc;
		// blogSrc is the item itself or, for a repost, its source, and the counts below are read
		// from it.
		if(blog.blogSrc==null)  //original blog
			blogSrc=blog;
		else
			blogSrc=blog.blogSrc;  //review
		// Each clickable view carries its row position as tag, refreshed on every bind because
		// rows are recycled.
		viewHolder.userProfile.setTag(position);
		viewHolder.layoutProfileRow.setTag(position);
		viewHolder.vprofileView.setTag(position);
		viewHolder.nickText.setText(blog.nickName);
		// The edited text, when present, takes precedence over des.
		TextFormater.formatOutput(viewHolder.desTextView, (blog.desEdit == null)?blog.des : blog.desEdit, true);
		// A non-empty location is appended after a non-breaking space in the C2 color.
		if(blog.lbs!=null && blog.lbs.length()>0){
			String lbs = mFontLbsPreffix+blog.lbs+"</font>";
			viewHolder.desTextView.append(Html.fromHtml("&nbsp;"+lbs));
		}
		viewHolder.desTextView.setTag(position);
		// The link row is hidden when the source has no link text; otherwise its first child shows
		// the text followed by " >>".
		if(blogSrc.linkTxt==null)
			viewHolder.layoutLink.setVisibility(View.GONE);
		else {
			viewHolder.layoutLink.setVisibility(View.VISIBLE);
			TextView tv=(TextView) viewHolder.layoutLink.getChildAt(0);
			tv.setText(blogSrc.linkTxt+" >>");
			viewHolder.layoutLink.setTag(position);
		}

		viewHolder.countPlay.setText(blogSrc.plays+"");
		viewHolder.countComment.setText(blogSrc.comments+"");
		viewHolder.countLike.setText(blogSrc.likes+"");
		viewHolder.countLike.setCompoundDrawablesWithIntrinsicBounds(blogSrc.isLiked()? R.drawable.indi_liked : R.drawable.indi_like, 0, 0, 0);
		loaderService.drawView(viewHolder.vprofileView,"Big" , blog);
		loaderService.drawView(viewHolder.userProfile,blog);
		// When the flag is off, the indicator's visibility is left untouched.
		if(showEliteIndi)
			viewHolder.indicatorRecom.setVisibility((blog.gene & VBlog.GENE_BIT_VLOOK_ELITE)!=0? View.VISIBLE : View.GONE);
		
		AccountInfo.drawVerify(viewHolder.verify,blogSrc.verifyType);
		viewHolder.timePublish.setText(Helper.getTimeDes(blogSrc.timeAt));
		viewHolder.duration.setText(Helper.getDurationFormat(blog.duration));
		// While the mode is on, the block is added or refreshed on every bind.
		if(showLikeCompose)
			layoutLikeCompose(blog , (LinearLayout) convertView , viewHolder);
		else if(viewHolder.layoutLikeCompose!=null) { //如不需要对应不同的视频.一览需要释放已占用的view
			((LinearLayout) convertView).removeView(viewHolder.layoutLikeCompose);
			viewHolder.layoutLikeCompose=null;
		}
		
		return convertView;
	}
	/**
	 * Inflates the block at most once per row, then refills its likers and comments from this
	 * blog.
	 */
	private void layoutLikeCompose(VBlog blog, LinearLayout convertView,
			ViewHolder viewHolder) {
		if(viewHolder.layoutLikeCompose == null) {
			viewHolder.layoutLikeCompose =(LinearLayout) mInflater.inflate(R.layout.blog_item_like_comment,null);
			convertView.addView(viewHolder.layoutLikeCompose,convertView.getChildCount()-1);  //避开,在后面添加的local_info_row
		}
		layoutLikeer( blog, viewHolder.layoutLikeCompose);
		layoutComments( blog, viewHolder.layoutLikeCompose);
	}
	private void layoutLikeer(VBlog blog  , LinearLayout layoutRoot) {
		// Children 0 and 1 of the block form the liker section and are hidden when there are no
		// likers.
		layoutRoot.getChildAt(0).setVisibility(blog.usersLike==null? View.GONE : View.VISIBLE);
		layoutRoot.getChildAt(1).setVisibility(blog.usersLike==null? View.GONE : View.VISIBLE);

		if(blog.usersLike==null)
			return ;
		LinearLayout layoutGallery = (LinearLayout) layoutRoot.findViewById(R.id.layout_gallery_like);
		int count = blog.usersLike.length;
		// At most 10 avatars are shown.
		if(count>10)count=10;
		int countView = layoutGallery.getChildCount()-2;  //前邊有头部两个view
		if(count>countView) {  //向布局中添加view
			int w = 4*MyEnvironment.PxDip10;//头像大小 几十dip
			int margin = MyEnvironment.DimMargin;
			for(int j=0,len2=count-countView;j<len2;j++) {//逐个创建
				// Creates only the shortfall: with 3 avatar views and 7 likers, 4 views are added
				// and countView becomes 7.
				ImageView imgView = new ImageView(layoutGallery.getContext());
				// Every added avatar gets the same id and shares the click listener.
				imgView.setId(R.id.uprofile_gallery);
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, w);
				lp.setMargins(0, margin, margin, margin);
				imgView.setLayoutParams(lp);
				layoutGallery.addView(imgView);
				imgView.setOnClickListener(mClickListener);
			}
			countView=count;
		}
		
		for(int i=0,len=countView;i<len;i++){
			int idx = i+2;//越过前置的文字(点赞数量)
			ImageView viewImg = (ImageView) layoutGallery.getChildAt(idx);
			// Slots past count are hidden, and a slot found already hidden triggers removal of it
			// and every later child. Surplus views are therefore hidden on one bind and deleted on
			// the next; e.g. with 7 slots and then 3 likers twice, slots 3 to 6 hide first, then
			// children from index 5 are removed.
			if(i<count){
				Base user = blog.usersLike[i];
				// The liker object, not a position, is the avatar's tag.
				viewImg.setTag(user);
				loaderService.drawView(viewImg, user,"Likeer");
				viewImg.setVisibility(View.VISIBLE);
			} else {
				if(viewImg.getVisibility()==View.GONE) {
					layoutGallery.removeViews(idx, layoutGallery.getChildCount()-idx);
					break;
				}
				viewImg.setVisibility(View.GONE);
			}
			
		}
	}
	/**
	 * Fills up to 6 comment rows, each followed by a divider view, reusing rows across binds.
	 */
	private void layoutComments(VBlog blog  , LinearLayout layoutRoot) {
		int count=0;
		if(blog.commentArr!=null)
			count= blog.commentArr.length;
		if(count>6)count=6;
		int countView = (layoutRoot.getChildCount() -3)/2;  //前邊有头部两个view,中间有divider view
		if(count>countView) {  //向布局中添加view
			int lineColor=MyEnvironment.getColor(R.color.B2);
			int lineHei=(int) layoutRoot.getResources().getDimension(R.dimen.divider_height);
			for(int j=0,len2=count-countView;j<len2;j++) {//开始创建
				// Each new row keeps its holder as tag and is followed by a divider of color B2
				// and height divider_height, preserving the comment-then-divider pairing the index
				// math relies on.
				ViewHolderCollections.ViewHolderComment holder = new ViewHolderCollections.ViewHolderComment();
				View viewComment = mInflater.inflate(R.layout.comment_style_item,null);
				holder.init(viewComment);
				holder.profile.setOnClickListener(mClickListener);
				holder.profile.setId(R.id.uprofile_comment);
				viewComment.setTag(holder);
				layoutRoot.addView(viewComment);
				View line = new View(layoutRoot.getContext());
				line.setBackgroundColor(lineColor);
				layoutRoot.addView(line,LinearLayout.LayoutParams.MATCH_PARENT,lineHei);
			}
			countView=count;
		}
		
		for(int i=0,len=countView;i<len;i++){
			int idx = i*2+3;//越过前置的文字,time_assume
			// The divider is the next child; e.g. comment 1 is child 5 and its divider is child 6.
			View viewComment = layoutRoot.getChildAt(idx);
			// The hide-then-remove cycle of the liker gallery applies here, with each comment and
			// its divider treated together.
			if(i<count){
				Comment comment = blog.commentArr[i];
				ViewHolderCollections.ViewHolderComment holder = (ViewHolderCollections.ViewHolderComment) viewComment.getTag();
				
				holder.infoMain.setText(comment.txt);
				LoaderService.getService().drawView(holder.profile, comment);
				AccountInfo.drawVerify(holder.verify , comment.verifyType);
				// The profile view carries the comment itself as tag.
				holder.profile.setTag(comment);
				holder.nickName.setText(comment.nickName);
				holder.timeAt.setText(Helper.getTimeDes(comment.timeAt));
				viewComment.setVisibility(View.VISIBLE);
				layoutRoot.getChildAt(idx+1).setVisibility(View.VISIBLE);
			} else { 
				if(viewComment.getVisibility()==View.GONE)  {//更多用不到了,删除一下,destroy other views
					layoutRoot.removeViews(idx, layoutRoot.getChildCount()-idx);
					break;
				}
				viewComment.setVisibility(View.GONE);
				layoutRoot.getChildAt(idx+1).setVisibility(View.GONE);
			}
		}
	}

}
