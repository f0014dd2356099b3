/*
 * Handles clicks on rows of a video blog list and builds the banner ad header shown above it.
 * onClick reads the row position from the clicked view's Integer tag, looks up the VBlog in the
 * adapter and stops with a toast for deleted items. It then dispatches on view id to open a
 * profile, the comments, a web link, the blog detail or the ad. adViewCheck creates the ad frame
 * once, inserts it at index 0 of the parent LinearLayout and shows or hides it, with the ad image
 * and close button routing clicks back into onClick. Ads appear only when the activity is a
 * MainFragmentAct.
 */
package com.bravatro.weibo.event;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bravatro.weibo.MainFragmentAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.blog.CommentListAct;
import com.bravatro.weibo.clientService.AdJobber;
import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Ad;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class BlogItemClickListener implements View.OnClickListener{
		
	ListBaseAdapter<VBlog> mAdapter;
	
	boolean mAdVisible;//main activity with AD. others not.
	
	Activity mActivity;
		
	public BlogItemClickListener(ListBaseAdapter<VBlog> adapter,Activity curActivity){
		mAdapter=adapter;
		
		mActivity=curActivity;
		
		mAdVisible=mActivity instanceof MainFragmentAct;
	}
	
	/**
	 * Passed to AdJobber's banner each time the ad frame is made visible.
	 */
	int adHostPos=0;
	public void setAdHostPos(int pos){
		adHostPos=pos;
	}
	
	@Override
	public void onClick(View v) {
		VBlog blog=null;
		
		Object tag=v.getTag();
		// blog stays null unless the tag is an Integer, so the cases that read blog rely on that
		// tag; the uprofile cases instead cast the tag to Base.
		if(tag!=null && tag instanceof Integer){
			blog=mAdapter.getItem((Integer)v.getTag());		
			if(blog.visibility==VBlog.VISIBILITY_DEL){
				Toast.makeText(mActivity, "本视频已删除或不可见.", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		Intent intent;
		switch(v.getId()){			
			
			case R.id.uprofile_comment:
			case R.id.uprofile_gallery:
				AppHelper.goHomePage(mActivity,(Base)v.getTag());
				break;
			case R.id.layout_profile_row://same as thumbnail.
			case R.id.user_profile:
				if(blog.visibility<VBlog.VISIBILITY_DEL){
							intent=new Intent(mActivity,HomePageAct.class)
									.putExtra("UId", blog.uid);
									intent.putExtra("Nick",blog.nickName);
							mActivity.startActivity(intent);
				}break;
			case R.id.layout_comment:
				mActivity.startActivity(new Intent(mActivity, CommentListAct.class)
					.putExtra("VBlogId", blog.vId).putExtra("VBlogUID", blog.uid));//push/share/just-entry.
				break;
			case R.id.layout_link:
				// When blogSrc is set, its link, text and id are used, including the id that gets
				// logged.
				if(blog.blogSrc!=null)
					blog=blog.blogSrc;
				
				WebviewAct.start(mActivity,blog.linkUrl,blog.linkTxt);
				// Logs a comma-separated record of blog id, current uid, client identifier and
				// IMEI.
				AsyncRLogger.getLogger().put(AsyncRLogger.ACT_LINK_CLICK,
							new StringBuilder().append(blog.vId).append(",")
							.append(CacheService.getUid()).append(",").append(SkinDef.CLIENT_IDENTIFIER)
							.append(",").append(SkinDef.IMEI).toString());
			break;
		case R.id.play_ico:
		case R.id.vprofile:			
			AppHelper.detailBlog(blog,mAdapter,mActivity,true);
			break;		
			case R.id.ad_head:
				// The click is logged through AdJobber before the ad's web page is opened, and
				// only when checkGuestPermission allows it.
				if(AppHelper.checkGuestPermission(mActivity)){
					Ad ad=AdJobber.getAdBanner().getCurrentAd();
					if(ad!=null){
						AdJobber.getThis().putEvent(AsyncRLogger.ACT_AD_IMG_CLICK, 2,"0", ad.id,0, 0L);
						intent=IntentFactory.getWebIntent(mActivity, ad.getNow().adUrl,null,null);
						mActivity.startActivity(intent);
					}
				}
				break;
			case R.id.ad_close:
				// Hides the banner and collapses the close button's parent frame.
				AdJobber.getAdBanner().hide();
				((View)v.getParent()).setVisibility(View.GONE);
		}
	}

	//builds or toggles the banner ad row at the list head; null when ads are off.
	public View adViewCheck(int pos,View layoutAd, View parentView){
		View view=null;
		if(mAdVisible){
			// The ad shows only at position 0 and only when the banner reports something to show;
			// otherwise an existing frame is hidden.
			if(pos==0 && AdJobber.getAdBanner().toShow()){
				if(layoutAd==null){//build ad view
					FrameLayout layout=new FrameLayout(mActivity);
					layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
					
					layout.setId(R.id.layout_ad);
					
					ImageSwitcher ad=new ImageSwitcher(mActivity);
					// Height scales with screen width at 75/480: a ScreenW of 1080 gives
					// 81000/480, truncated to 168 pixels.
					ad.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,MyEnvironment.ScreenW*75/480));
					ad.setFactory(new AdViewImgFactory());
					ad.setId(R.id.ad_head);
					ad.setOnClickListener(this);
					layout.addView(ad);					
					
					ImageView ad_close=new ImageView(mActivity);
					FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity=Gravity.RIGHT|Gravity.CENTER_VERTICAL;
					ad_close.setLayoutParams(layoutParams);
					ad_close.setImageResource(R.drawable.ad_close_icon);
					ad_close.setId(R.id.ad_close);
					ad_close.setOnClickListener(this);
					layout.addView(ad_close);
					
					((LinearLayout)parentView).addView(layout, 0);		
					
					// Added invisible so the block below registers it with the banner and makes it
					// visible.
					layout.setVisibility(View.INVISIBLE);

					layoutAd=layout;
				}
				// Registration happens on every switch from hidden to visible; child 0 is the
				// ImageSwitcher added first.
				if(layoutAd.getVisibility()!=View.VISIBLE){
					AdJobber.getAdBanner().addAdPos(adHostPos,(ImageSwitcher)((FrameLayout)layoutAd).getChildAt(0));
					layoutAd.setVisibility(View.VISIBLE);
				}
			}else if(layoutAd!=null && layoutAd.getVisibility()!=View.GONE){
				layoutAd.setVisibility(View.GONE);
			}
			// The caller should keep this view and pass it back as layoutAd so the frame is not
			// rebuilt; the result is null when ads are off.
			view=layoutAd;
		}
		return view;
	}
	

	/**
	 * ImageSwitcher asks this factory for its child views; each one fills the frame and stretches
	 * the ad image with FIT_XY.
	 */
	private class AdViewImgFactory implements ViewSwitcher.ViewFactory{
		@Override
		public View makeView() {
			ImageView i=new ImageView(mActivity);
			i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
			i.setScaleType(ImageView.ScaleType.FIT_XY);
			return i;
		}
	}
	
}
