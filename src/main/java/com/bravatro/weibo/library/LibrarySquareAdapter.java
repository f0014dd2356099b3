/*
 * Draws each Library as a library_item row: image through LoaderService, name, description, two
 * counters and a notice when submissions are closed. Game style shows hot value and video count as
 * the counters; the default style shows video and fan counts.
 */
package com.bravatro.weibo.library;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class LibrarySquareAdapter extends ListBaseAdapter<Library>
{
	/**
	 * Overwritten on every getView call, so it only matters within a single bind.
	 */
	ViewHolder viewHolder;
	LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	boolean isGameStyle;

	private class ViewHolder
	{
		ImageView profile;
		TextView title;
		TextView statusCommit;
		
		TextView des;
		TextView countVideo;
		TextView countFans;
	}
	
	View.OnClickListener listener;
	
	int plusColor = MyEnvironment.getColor(R.color.btn_txt_attention);
	int baseColor = MyEnvironment.getColor(R.color.base);
	boolean attentionAble;
	
	public LibrarySquareAdapter()
	{
	}
	/**
	 * Used by the attention entry of LibrarySquareAct, which passes itself as the listener.
	 */
	public LibrarySquareAdapter(View.OnClickListener _listener, boolean _ableAtt)
	{
		listener = _listener;
		attentionAble = _ableAtt;
	}
	public void setGameStyleAble(){
		isGameStyle=true;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// New rows are inflated once and keep their ViewHolder as tag; recycled rows reuse it, so
		// every view must be set again on each bind.
		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.library_item, null);
			
			viewHolder = new ViewHolder();
			viewHolder.profile = (ImageView)convertView.findViewById(R.id.profile);
			viewHolder.title = (TextView)convertView.findViewById(R.id.title);
			viewHolder.statusCommit = (TextView)convertView.findViewById(R.id.status_commit);
			
			viewHolder.des = (TextView)convertView.findViewById(R.id.des);
			viewHolder.countVideo = (TextView)convertView.findViewById(R.id.count_video);
			viewHolder.countFans = (TextView)convertView.findViewById(R.id.count_fans);
			
			convertView.setTag(viewHolder);
		}
		else
		{
			 viewHolder = (ViewHolder)convertView.getTag();
		}
		
		Library library = getItem(position);
		LoaderService.getService().drawViewLibrary(viewHolder.profile, "", library);
		viewHolder.title.setText(library.lname);
		viewHolder.des.setText(library.ldes);
		// The flag is fixed once setGameStyleAble has been called, so all rows use the same
		// labels.
		if(isGameStyle){
			viewHolder.countVideo.setText("热门值: "+Helper.getCount(library.hotCount));
			viewHolder.countFans.setText("视频数: "+Helper.getCount(library.vCount));
		}else{
			viewHolder.countVideo.setText("视频: " + Helper.getCount(library.vCount));
			viewHolder.countFans.setText("粉丝: " + Helper.getCount(library.fansCount));
		}
		// Both branches set visibility because a recycled row may carry the other state.
		if(library.ableCommit){
			viewHolder.statusCommit.setVisibility(View.GONE);
		}
		else{
			viewHolder.statusCommit.setVisibility(View.VISIBLE);
			viewHolder.statusCommit.setText("投放关闭");
		}
		
		return convertView;
	}
	
}
