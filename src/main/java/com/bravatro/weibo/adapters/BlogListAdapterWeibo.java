/*
 * Renders each VBlog as a weibo-style card. For a repost (blogSrc set), the nickname, time, text
 * and location come from the reposting blog, while the link and the comment and repost counts come
 * from the source. The source is shown in a framed box with its own author and text, or with a
 * notice when it is not public. Clickable views carry the list position as tag for the shared
 * BlogItemClickListener, which also handles ad rows. Because rows are recycled, each view that one
 * case hides is shown again in the other case.
 */
package com.bravatro.weibo.adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravatro.weibo.PublicVideosAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.event.BlogItemClickListener;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

/** 微博形式的视频界面 */
public class BlogListAdapterWeibo extends ListBaseAdapter<VBlog> {
	LoaderService loaderService=LoaderService.getService();
	LayoutInflater mInflater;
	BlogItemClickListener mClickListener;
	/** videoProfile的高度 */
	int mVideoProfileH;
	boolean showEliteIndi=true;
	public BlogListAdapterWeibo(Activity act){
		mInflater=LayoutInflater.from(MyEnvironment.getThemeContext());
		mClickListener=new BlogItemClickListener(this,act);
		// Example: screen width 1080 px at density 3 gives dip2px(51)=153, so (1080-153-16)/1.4 =
		// 650 px after truncation.
		mVideoProfileH=(int)((MyEnvironment.ScreenW-AppHelper.dip2px(51.0f)-16)/1.4f);
		// With showEliteIndi false, the elite indicator's visibility is never touched, so it keeps
		// its layout default.
		if(act instanceof PublicVideosAct){//在公开视频界面不显示该信息
			showEliteIndi=false;
		}
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder=null;
        if(convertView==null){
            convertView=mInflater.inflate(R.layout.blog_item_weibo, null);
            viewHolder=new ViewHolder();
            viewHolder.userProfile=(ImageView)convertView.findViewById(R.id.user_profile);
            viewHolder.userProfile.setOnClickListener(mClickListener);
        	viewHolder.verify=(ImageView)convertView.findViewById(R.id.verify_sign);
            viewHolder.nick=(TextView)convertView.findViewById(R.id.nickname);
            viewHolder.nick.getPaint().setFakeBoldText(true);
            viewHolder.desTextView=(TextView)convertView.findViewById(R.id.des);
            viewHolder.blogSrcDes=(TextView)convertView.findViewById(R.id.blogsrc_des);
            viewHolder.layout_lbs=convertView.findViewById(R.id.layout_lbs);
            viewHolder.timeDes=(TextView)convertView.findViewById(R.id.time_publish);
            viewHolder.layoutCore=convertView.findViewById(R.id.layout_core);
            viewHolder.videoProfile=(ImageView)convertView.findViewById(R.id.video_profile);
            viewHolder.indicatorRecom=(ImageView)convertView.findViewById(R.id.indicator_elite);
            viewHolder.layoutLink=(LinearLayout)convertView.findViewById(R.id.layout_link);
           	viewHolder.layoutLink.setOnClickListener(mClickListener);
            viewHolder.play_ico=(ImageView)convertView.findViewById(R.id.play_ico);
            viewHolder.play_ico.setOnClickListener(mClickListener);
            viewHolder.layout_count_rehand=convertView.findViewById(R.id.layout_count_rehand);
            viewHolder.layout_count_comment=convertView.findViewById(R.id.layout_count_comment);
            // Set only on inflation because mVideoProfileH is fixed for the adapter's lifetime.
            ViewGroup.LayoutParams lp=viewHolder.videoProfile.getLayoutParams();
            lp.height=mVideoProfileH;
            viewHolder.videoProfile.setLayoutParams(lp);
            convertView.setTag(viewHolder);
       }else{
            viewHolder=(ViewHolder)convertView.getTag();
       }
        viewHolder.layout_ad=mClickListener.adViewCheck(position,viewHolder.layout_ad,convertView);
        
       final VBlog blog=getItem(position);
       // Originals fall back to blog itself, so the link and count code below reads blogSrc
       // without a null check.
       VBlog blogSrc=blog.blogSrc==null?blog:blog.blogSrc;//获得源头节点的
        // Position tags let BlogItemClickListener look up the item through this adapter.
        viewHolder.userProfile.setTag(position);
        viewHolder.nick.setText(blog.nickName);
        viewHolder.timeDes.setText(Helper.getTimeDes(blog.timeAt));
        viewHolder.play_ico.setTag(position);
        if(blog.visibility>=4){
        	// Overwrites the model's des field, so the change persists in the item and the fixed
        	// text is rendered by the formatOutput call below.
        	blog.des="\u672c\u89c6\u9891\u5df2\u5220\u9664\u6216\u4e0d\u53ef\u89c1.";
        	viewHolder.layoutCore.setVisibility(View.GONE);
        }else{
            if(viewHolder.layoutCore.getVisibility()!=View.VISIBLE)
            	viewHolder.layoutCore.setVisibility(View.VISIBLE);
            // A recycled row may have had the video frame hidden by the non-public-source branch,
            // so it is restored here.
            if(((View)viewHolder.videoProfile.getParent()).getVisibility()!=View.VISIBLE)
            	((View)viewHolder.videoProfile.getParent()).setVisibility(View.VISIBLE);
            if(blog.blogSrc==null){//是原创视频
            	// An original has no frame, so background and padding left by a recycled repost
            	// row are cleared.
            	viewHolder.layoutCore.setBackgroundDrawable(null);
            	viewHolder.layoutCore.setPadding(0, 0, 0, 0);
            	viewHolder.blogSrcDes.setVisibility(View.GONE);
            }else{
            	viewHolder.blogSrcDes.setVisibility(View.VISIBLE);
            	viewHolder.layoutCore.setBackgroundResource(R.drawable.vb_src_bg);
            	// These padding values are raw pixels, not dp.
            	viewHolder.layoutCore.setPadding(8, 13, 8, 8);
            	// Only a public source counts as visible; any other value shows the notice
            	// and hides the video frame.
            	if(blog.blogSrc.visibility==VBlog.VISIBILITY_ALL){//源头视频可见
                	//显示对应源头视频
                	TextFormater.formatOutput(viewHolder.blogSrcDes,"@"+blog.blogSrc.nickName+": "+blog.blogSrc.des,false);
            	}else{//源头视频不可见，显示不可见信息
                	// Html.fromHtml turns the <br> tags into line breaks around the notice.
                	viewHolder.blogSrcDes.setText( Html.fromHtml("<br>\u6e90\u89c6\u9891\u5df2\u5220\u9664\u6216\u53d6\u6d88\u516c\u5f00\u6743\u9650\u3002<br>"));
                	((View)viewHolder.videoProfile.getParent()).setVisibility(View.GONE);
            	}
            }
        }

       	// The link comes from the source, so a repost shows the original's link.
       	if(blogSrc.linkTxt==null){
       		viewHolder.layoutLink.setVisibility(View.GONE);
       	}else{
       		viewHolder.layoutLink.setVisibility(View.VISIBLE);
       		((TextView)viewHolder.layoutLink.getChildAt(0)).setText(blogSrc.linkTxt+" >>");
       		viewHolder.layoutLink.setTag(position);
       	}
    	//显示位置
       	if(blog.lbs==null || blog.lbs.length()==0){
       		// INVISIBLE rather than GONE keeps the location line's space, so cards keep the same
       		// layout with or without a location.
       		viewHolder.layout_lbs.setVisibility(View.INVISIBLE);
       	}else{
       		viewHolder.layout_lbs.setVisibility(View.VISIBLE);
       		((TextView)viewHolder.layout_lbs.findViewById(R.id.lbs)).setText(blog.lbs);
       	}
        TextFormater.formatOutput(viewHolder.desTextView,blog.des,false);
        //处理评论和转播
       	if(blogSrc.comments>0){
	       	viewHolder.layout_count_comment.setVisibility(View.VISIBLE);
           	((TextView)viewHolder.layout_count_comment.findViewById(R.id.count_comment)).setText(""+blogSrc.comments);
       	}else{
       		viewHolder.layout_count_comment.setVisibility(View.GONE);
       	}
       	if(blogSrc.reHands>0){
       		viewHolder.layout_count_rehand.setVisibility(View.VISIBLE);
           	((TextView)viewHolder.layout_count_rehand.findViewById(R.id.count_rehand)).setText(""+blogSrc.reHands);
       	}else{
       		viewHolder.layout_count_rehand.setVisibility(View.GONE);
       	}

        // The thumbnail is drawn from blog rather than blogSrc, with "vb" as the loader's view
        // type.
        loaderService.drawView(viewHolder.videoProfile,"vb",blog);
        loaderService.drawView(viewHolder.userProfile,blog);
        if(showEliteIndi){
        	// Bitwise test: the indicator shows only when the GENE_BIT_VLOOK_ELITE bit is set in
        	// gene.
        	viewHolder.indicatorRecom.setVisibility( (blog.gene&VBlog.GENE_BIT_VLOOK_ELITE)!=0?View.VISIBLE:View.GONE );//判断精华帖子
        }
        AccountInfo.drawVerify(viewHolder.verify,blog.verifyType);
        return convertView;
    }
	
	private class ViewHolder{
        ImageView userProfile,indicatorRecom,videoProfile,verify;
        TextView blogSrcDes,desTextView,timeDes,nick;
        LinearLayout layoutLink;
        View layoutCore,layout_lbs,layout_ad;
        View layout_count_rehand,layout_count_comment;
        ImageView play_ico;
	}
}
