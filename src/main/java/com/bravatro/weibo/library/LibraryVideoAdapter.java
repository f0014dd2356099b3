/*
 * Adapter for the video rows of a library screen, working in one of three modes fixed at
 * construction: library browsing, pending submissions and commit2. Each row shows a cover,
 * nickname, text and duration, and library mode adds elite, top and recommend icons from the gene
 * bits. Up to three action buttons send clicks to the owning activity, which must implement
 * View.OnClickListener, with the row position in each button's tag.
 */
package com.bravatro.weibo.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class LibraryVideoAdapter extends ListBaseAdapter<VBlog>
{
	LoaderService loaderService = LoaderService.getService();
	/**
	 * Turns on all three action buttons in library mode; setAbleAction changes it.
	 */
	boolean mAbleAction = false;
	View.OnClickListener mClickListener;
	Activity mActivity;
	LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	
	int mViewType;
	boolean mAbleManage;
	public static final int VIEW_VIDEO_LIBRARY = 0;
	public static final int VIEW_VIDEO_PENDING = 1;
	public static final int VIEW_VIDEO_COMMIT2 = 2;
	
	private class ViewHolder{
		ImageView videoProfile;
		
		TextView desTextView;
		TextView nickName;
		TextView duration;
		
		ImageView indicatorElite; //精华
		ImageView indicatorTop;  //顶
		ImageView inidicatorRecom;//推荐

		TextView actionL, actionM, actionR;
	}
	public LibraryVideoAdapter(Activity activity, int viewType)
	{
		// Throws ClassCastException if the activity does not implement View.OnClickListener.
		mClickListener = (View.OnClickListener)activity;
		mActivity = activity;
		mViewType = viewType;
	}
	public void setAbleAction(boolean able)
	{
		mAbleAction = able;
	}
	public void setAbleManage(boolean able){
		mAbleManage=able;
	}
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		// Listeners and mode-specific button texts are set once at inflation, since the mode
		// cannot change for this adapter.
		if( null == convertView){
			convertView = mInflater.inflate(R.layout.library_video_item, null);
			
			viewHolder = new ViewHolder();
			viewHolder.videoProfile = (ImageView)convertView.findViewById(R.id.video_profile);
			viewHolder.nickName = (TextView)convertView.findViewById(R.id.nickname);
			viewHolder.desTextView = (TextView)convertView.findViewById(R.id.des);
			viewHolder.duration = (TextView)convertView.findViewById(R.id.duration);
			
			convertView.setTag(viewHolder);
			viewHolder.indicatorElite = (ImageView)convertView.findViewById(R.id.indicator_elite);
			viewHolder.indicatorTop = (ImageView)convertView.findViewById(R.id.indicator_top);
			viewHolder.inidicatorRecom = (ImageView)convertView.findViewById(R.id.indicator_recom);
			viewHolder.actionL = (TextView)convertView.findViewById(R.id.imgActL);
			viewHolder.actionM = (TextView)convertView.findViewById(R.id.imgActM);
			viewHolder.actionR = (TextView)convertView.findViewById(R.id.imgActR);
			viewHolder.actionL.setOnClickListener(mClickListener);
			viewHolder.actionM.setOnClickListener(mClickListener);
			viewHolder.actionR.setOnClickListener(mClickListener);
			if(mViewType == VIEW_VIDEO_PENDING){
				viewHolder.actionM.setText("忽略");
				viewHolder.actionR.setText("采用");
			}else if(mViewType == VIEW_VIDEO_COMMIT2)
				viewHolder.actionR.setText("投稿");
		}
		else{
			viewHolder = (ViewHolder)convertView.getTag();
		}

		VBlog vblog = getItem(position);
		
		viewHolder.nickName.setText(vblog.nickName);
		
		// A visibility from VISIBILITY_DEL up is shown as deleted or hidden, with a zero duration.
		if(vblog.visibility>=VBlog.VISIBILITY_DEL){
			viewHolder.desTextView.setText("\n本视频已删除或不可见.");
			viewHolder.duration.setText("00:00");
		}else{
			// An edited description is shown instead of the original when present.
			viewHolder.desTextView.setText(vblog.desEdit==null? vblog.des: vblog.desEdit);
			// A reposted item whose source is not public also shows 00:00.
			viewHolder.duration.setText( (vblog.blogSrc!=null && vblog.blogSrc.visibility!=VBlog.VISIBILITY_ALL)? "00:00":Helper.getDurationFormat(vblog.duration));
		}
		// Icons are only updated in library mode; other modes leave them as inflated.
		if(mViewType == VIEW_VIDEO_LIBRARY)//只在筒内浏览
		{
			// gene is a bit set, so one item can show several of these icons.
			viewHolder.indicatorElite.setVisibility((vblog.gene&VBlog.GENE_BIT_LIBRARY_ELITE)==0? View.GONE: View.VISIBLE);
			viewHolder.indicatorTop.setVisibility((vblog.gene&VBlog.GENE_BIT_LIBRARY_TOP) ==0? View.GONE: View.VISIBLE);
			viewHolder.inidicatorRecom.setVisibility((vblog.gene&VBlog.GENE_BIT_VLOOK_ELITE) == 0? View.GONE: View.VISIBLE);
		}
		// The buttons carry the row's position to the screen's onClick. The library shows them in
		// manage mode, the pending list offers pass and ignore, and commit2 offers commit.
		boolean manage = mViewType == VIEW_VIDEO_LIBRARY && mAbleAction;
		viewHolder.actionL.setVisibility(manage ? View.VISIBLE : View.GONE);
		viewHolder.actionM.setVisibility(manage || mViewType == VIEW_VIDEO_PENDING ? View.VISIBLE : View.GONE);
		viewHolder.actionR.setVisibility(manage || mViewType != VIEW_VIDEO_LIBRARY ? View.VISIBLE : View.GONE);
		// Tags are reset on every bind because a recycled row may now stand for a different
		// position.
		viewHolder.actionL.setTag(position);
		viewHolder.actionM.setTag(position);
		viewHolder.actionR.setTag(position);
		// The cover is drawn last through the shared LoaderService with the "Library" key.
		loaderService.drawView(viewHolder.videoProfile, "Library", vblog);
		
		return convertView;
	}

}
