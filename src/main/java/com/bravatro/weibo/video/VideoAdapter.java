/*
 * Fills rows of the local video list from ModelVideo items, showing name, date, size, duration and
 * a colored publish-status label. A missing duration is read from the file and saved back to the
 * video table. Publishing rows fetch their PublishObject from TransferService, so the label can
 * show its state and percent. refreshReleasing is meant to be called repeatedly: it redraws
 * visible publishing rows stored in mMapView and prunes one entry per call that no longer needs
 * it.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class VideoAdapter extends ListBaseAdapter<ModelVideo> {
	Activity mActivity;
	LayoutInflater mInflater;
	LoaderService mLoaderService;

	public VideoAdapter(Activity act,LayoutInflater inflater) {
		mLoaderService = LoaderService.getService();
		mActivity=act;
		mInflater=inflater;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolderVideo holder;
		if(view==null){
			view=mInflater.inflate(R.layout.local_video_item, null);
			holder=new ViewHolderVideo();
			holder.videoProfile=(ImageView)view.findViewById(R.id.video_profile);
			holder.videoProfile.setOnClickListener((android.view.View.OnClickListener) mActivity);
			holder.title=(TextView)view.findViewById(R.id.title);
			holder.des=(TextView)view.findViewById(R.id.des);
			holder.status=(TextView)view.findViewById(R.id.status);
			holder.duration=(TextView)view.findViewById(R.id.duration);
			view.setTag(holder);
		}else
			holder=(ViewHolderVideo)view.getTag();
		 
		ModelVideo modelVideo=getItem(position);
		// A duration of zero or less is read from the file on every bind and is saved only when
		// the read gives a positive value.
		if(modelVideo.duration<=0){
			modelVideo.duration=AppHelper.getDuration(modelVideo.storePath);
			if(modelVideo.duration > 0){
				new ModelVideoDB().update(modelVideo);
			}
		}
		// setView is called only for publishing rows; refreshReleasing walks the positions stored
		// in mMapView.
		if(modelVideo.releaseStatus==ModelVideo.RELEASE_STATUS_ING){
			setView(position, view);
			if(modelVideo.publishObject==null)
				modelVideo.publishObject=TransferService.getService().getObject(modelVideo.transferId);
		}
		holder.title.setText(modelVideo.name);
		StringBuilder sb=new StringBuilder();
		sb.append(Helper.getDate(modelVideo.timeAt)).append("\n");
		sb.append("大小：").append(Helper.getSize(modelVideo.length));
		holder.des.setText(sb.toString());
		int color=0;
		// An unknown status gets no color and hides the label.
		if(modelVideo.releaseStatus==ModelVideo.RELEASE_STATUS_NOT){
			holder.status.setText("未发布");
			color=R.color.B9;
		}else if(modelVideo.releaseStatus==ModelVideo.RELEASE_STATUS_ING){
			sb.setLength(0);
			if(modelVideo.publishObject!=null){
				if(modelVideo.publishObject.mRunningType==PublishObject.RUN_TYP_RUNING)
					sb.append("发布中 ");
				else if(modelVideo.publishObject.mRunningType==PublishObject.RUN_TYP_PAUSE)
					sb.append("发布暂停 ");
				else if(modelVideo.publishObject.mRunningType==PublishObject.RUN_TYP_WAIT)
					sb.append("等待发布 ");
				sb.append(modelVideo.publishObject.getPercent()/10+"%");
			}
			holder.status.setText(sb.toString());
			color=R.color.B18;
		}else if(modelVideo.releaseStatus==ModelVideo.RELEASE_STATUS_ED){
			holder.status.setText("已发布");
			color=R.color.B7;
		}else if(modelVideo.releaseStatus<=ModelVideo.RELEASE_STATUS_ERR){
			if(modelVideo.publishObject==null)
				modelVideo.publishObject=TransferService.getService().getObject(modelVideo.transferId);
			String errStr =null;
			// Messages are checked in order: the over-length status first, then a missing
			// duration, then the publish object's own description, and finally a generic error
			// text.
			if(modelVideo.releaseStatus==ModelVideo.RELEASE_STATUS_ERR_MAX)
				errStr="时长超限";
			else{			
				if(modelVideo.duration<=0)
					errStr="格式有误";
				else if(modelVideo.publishObject!=null)
					errStr=modelVideo.publishObject.mStatusDes;
			}
			holder.status.setText(errStr!=null?errStr:"发布出错");
			color=R.color.B8;
		}
		if(color>0){
			holder.status.setBackgroundColor(MyEnvironment.getColor(color));
			holder.status.setVisibility(View.VISIBLE);
		}else
			holder.status.setVisibility(View.GONE);
		
		// Durations are in milliseconds: 65000 shows 65 seconds in the helper's format, and
		// anything under 1000 shows 00:00.
		holder.duration.setText(modelVideo.duration>=1000 ? Helper.getDurationFormat(modelVideo.duration/1000):
				"00:00");
		
		holder.videoProfile.setTag(modelVideo);
		mLoaderService.drawView(holder.videoProfile, modelVideo);
		return view;
	}
	
	public void refreshReleasing(){
		if(mMapView==null)return;
		int notReleasing=-1;
		// List positions include header rows, so subtracting the header count gives adapter
		// indexes: first visible position 3 with one header is item 2.
		int firstVisible=getListView().getFirstVisiblePosition()
				-getListView().getHeaderViewsCount();
		int lastVisible=getListView().getLastVisiblePosition()
				-getListView().getHeaderViewsCount();
		int count=getCount();
		int size=mMapView.size();
		for(int i=0;i<size;i++){
			int index=mMapView.keyAt(i);
			// Visible, in-range positions that are still publishing are redrawn. Any other
			// position is remembered, and only the last one found is removed per call.
			if(index>=firstVisible && index<=lastVisible && index<count){
				ModelVideo modelVideo=getItem(index);
				if(modelVideo.releaseStatus==ModelVideo.RELEASE_STATUS_ING)
					notifyDataChanged(index);
				else
					notReleasing=index;
			}else
				notReleasing=index;
		}

		if(notReleasing>-1){
			mMapView.remove(notReleasing);
		}
	}
	
	private class ViewHolderVideo{
		ImageView videoProfile;
		TextView title;
		TextView des;
		TextView status;
		TextView duration;
	}

}
