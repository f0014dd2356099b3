/*
 * Shows the upload queue as list rows and turns row taps into calls on TransferService. getView
 * fills a recycled row from a PublishObject, picking the progress text and the pause-button label
 * from mRunningType. It tags each clickable view with that object so onClick can recover it.
 * Tapping the thumbnail plays the local file, and the pause button pauses or resumes. The cancel
 * button asks for confirmation, then cancels, removes the row and leaves the screen once the list
 * is empty.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.player.PlayItemInfo;
import com.bravatro.weibo.player.PlayerFullAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class UploadAdapter extends ListBaseAdapter<PublishObject> implements View.OnClickListener {
	Activity mActivity;
	LayoutInflater mInflater;
	LoaderService mLoaderService;

	public UploadAdapter(Activity act,LayoutInflater inflater) {
		mLoaderService = LoaderService.getService();
		mActivity=act;
		mInflater=inflater;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolderUpload holder;
		if(view==null){
			view=mInflater.inflate(R.layout.upload_item, null);
			holder=new ViewHolderUpload();
			holder.videoProfile=(ImageView)view.findViewById(R.id.video_profile);
			holder.videoProfile.setOnClickListener(this);
			holder.progressDes=(TextView)view.findViewById(R.id.progress_des);
			holder.timeDes=(TextView)view.findViewById(R.id.time_need);
			holder.buttonPause=(Button)view.findViewById(R.id.button_pause);
			holder.buttonPause.setOnClickListener(this);
			holder.buttonCancel=(Button)view.findViewById(R.id.button_cancel);
			holder.buttonCancel.setOnClickListener(this);
			holder.progressBar=(ProgressBar)view.findViewById(R.id.progress_bar);
			view.setTag(holder);
		}else
			holder=(ViewHolderUpload)view.getTag();
		PublishObject object=getItem(position);
		// The percent is divided by 10 for display, so it counts tenths of a percent: 475 shows as
		// 47%.
		int percent=object.getPercent();
		holder.progressBar.setProgress(percent);
		

		if(object.mRunningType == PublishObject.RUN_TYP_RUNING){
			holder.progressDes.setText("上传进度:"+percent/10+"%");
		}
		else if(object.mRunningType == PublishObject.RUN_TYP_WAIT){
			// Any non-zero network state shows the waiting-for-network text. With the network
			// ready, an mIndex above 100 shows the waiting-to-retry text instead of plain waiting.
			if(NetManager.checkNetState()!=0)
				holder.progressDes.setText("等待网络就绪...");
			else
				holder.progressDes.setText(object.mIndex > 100 ? "正在等待重试..." : "正在等待");
		}
		else if(object.mRunningType == PublishObject.RUN_TYP_PAUSE){
			holder.progressDes.setText("暂停");
		}
		else if(object.mRunningType <= PublishObject.RUN_TYPE_ERR){
			String tstr=object.mStatusDes!=null ? object.mStatusDes : "发布出错";
			holder.progressDes.setText(Html.fromHtml("<font color=red>"+tstr+"</font>"));
		}
		
		// The label matches what onClick does: pause for a running upload, and continue for every
		// other state, whose label reads continue, retry or retry now.
		if(object.mRunningType == PublishObject.RUN_TYP_RUNING)
			holder.buttonPause.setText("暂停");
		else if(object.mRunningType == PublishObject.RUN_TYP_PAUSE)
			holder.buttonPause.setText("继续");
		else if(object.mRunningType <= PublishObject.RUN_TYPE_ERR)
			holder.buttonPause.setText("重试");
		else
			holder.buttonPause.setText("立刻重试");
			
		// Only estimates from 1 to 3599 seconds are shown.
		if(object.mEvaluateTime>0 && object.mEvaluateTime<3600)
			holder.timeDes.setText(Helper.getDurationFormat(object.mEvaluateTime));
		
		holder.videoProfile.setTag(object);
		holder.buttonPause.setTag(object);
		holder.buttonCancel.setTag(object);
		mLoaderService.drawView(holder.videoProfile, object.mLocalVideo);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.video_profile:
			PlayItemInfo info = new PlayItemInfo("", ((PublishObject)v.getTag()).mStorePath);
			mActivity.startActivity(new Intent(mActivity,PlayerFullAct.class).putExtras(info.getBundle()));			
			break;
			
		case R.id.button_pause:
			final PublishObject po = (PublishObject)v.getTag();
			// Every state other than running, errors and waiting included, is resumed through
			// continueTransfer.
			if(po.mRunningType == PublishObject.RUN_TYP_RUNING){
				TransferService.getService().pauseTransfer(po.ID);
			}else {
				TransferService.getService().continueTransfer(po.ID);
			}
			notifyDataSetChanged();
			break;
			
		case R.id.button_cancel:
			final PublishObject po2 = (PublishObject)v.getTag();
			new AlertDlg2(mActivity,"确认取消当前视频发布?",v
					).setClickListener(new DialogInterface.OnClickListener(){
						@Override
						public void onClick(
								DialogInterface dialog,int which){
							// After cancelling, the object is removed from the list data; an empty
							// list closes the screen through onBackPressed.
							TransferService.getService().cancelTransfer(po2.ID);
							removeItem(po2);
							notifyDataSetChanged();
							if(getCount() == 0){
								mActivity.onBackPressed();
							}
						}}).show();
			break;
		}
	}
	
	private class ViewHolderUpload{
		ImageView videoProfile;
		TextView timeDes;
		TextView progressDes;
		ProgressBar progressBar;
		Button buttonPause;
		Button buttonCancel;
	}

}
