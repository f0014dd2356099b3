/*
 * Shows the downloads held by the DownLoadService singleton as list rows. getView fills the
 * progress bar, status text and pause-button label from each item's status, and tags both buttons
 * with that item. onClick reads the tag back to pause or resume the download, or, after a
 * confirmation dialog, to stop it and remove it. Removing the last row also calls the activity's
 * onBackPressed.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.DownLoadService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class DownloadAdapter extends ListBaseAdapter<DownLoadService.DownLoadObject>
	implements View.OnClickListener
{
	Activity mActivity;
	LayoutInflater mInflater; 
	
	DownLoadService mDownLoadService;
	
	public DownloadAdapter(Activity activity, LayoutInflater inflater) {
	 
		mActivity = activity;
		mInflater = inflater;
		
		mDownLoadService = DownLoadService.getThis();
	}

	private class ViewHolderUpload {
		ImageView videoProfile;
		TextView progressDes;
		Button buttonPause;
		Button buttonCancel;
		ProgressBar progressBar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolderUpload holder;
		// Listeners and the holder are attached only when a row is first inflated; recycled views
		// reuse them through the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.upload_item, null);
			
			holder = new ViewHolderUpload();
			holder.videoProfile = (ImageView)convertView.findViewById(R.id.video_profile);
			
			holder.progressDes = (TextView)convertView.findViewById(R.id.progress_des);
			
			holder.buttonPause = (Button)convertView.findViewById(R.id.button_pause);
			holder.buttonPause.setOnClickListener(this);
			
			holder.buttonCancel = (Button)convertView.findViewById(R.id.button_cancel);
			holder.buttonCancel.setOnClickListener(this);
			
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progress_bar);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolderUpload) convertView.getTag();
		}
		
		DownLoadService.DownLoadObject obj = getItem(position);		
		
		int per = obj.getProgress();
		
		holder.progressBar.setProgress(per);          
                
		switch(obj.status)
		{                 		
		case DownLoadService.Status.S_RUNING:
									
			// The percentage shown is the progress value divided by 10, so a progress of 500
			// displays 50%.
			holder.progressDes.setText("下载进度:"+(per/10)+"%");
			holder.buttonPause.setText("暂停");	
			break;
			
		case DownLoadService.Status.S_PAUSE:
			
			holder.progressDes.setText("已暂停");
			holder.buttonPause.setText("继续");			 
			break;

		case DownLoadService.Status.S_WAIT: // waiting for network
			
			holder.progressDes.setText("等待网络就绪...");
			holder.buttonPause.setText("立刻重试");
			break;
					
		case DownLoadService.Status.S_ERR:
			{
				String msg = "下载出错";
				
				holder.progressDes.setText(Html.fromHtml("<font color=red>"+msg+"</font>"));
				holder.buttonPause.setText("立刻重试");
				break;
			}
		// Any other status sets the network-wait text only when NetManager.checkNetState returns
		// nonzero, and it never changes the button label.
		default:
			if(NetManager.checkNetState() != 0)
				holder.progressDes.setText("等待网络就绪...");
			break;
		}                 
		
		// Re-tagged on every bind because recycled views may now belong to a different item, and
		// onClick acts only on the tag.
		holder.buttonPause.setTag(obj);
		holder.buttonCancel.setTag(obj);
		
		LoaderService.getService().drawUrlProfile(holder.videoProfile,
				obj.thumbUrl,
				R.drawable.vprofile_default);
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) { 
	
		switch(v.getId())
		{
		case R.id.button_pause:
			
			DownLoadService.DownLoadObject pauseObj = (DownLoadService.DownLoadObject) v.getTag();
			// Only a running download is paused; paused, waiting and failed ones are all started,
			// which matches the button labels set in getView.
			if(pauseObj.status == DownLoadService.Status.S_RUNING)
				mDownLoadService.pause(pauseObj);
			else
				mDownLoadService.start(pauseObj);
			notifyDataSetChanged();
			
			break;
		case R.id.button_cancel:
			
			final DownLoadService.DownLoadObject obj = (DownLoadService.DownLoadObject) v.getTag();
			
			// The download is stopped and its row removed only if the user confirms the dialog;
			// the captured obj ties the confirmation to the row that was clicked.
			new AlertDlg2(mActivity, "确认取消当前视频下载?",v).setClickListener(new DialogInterface.OnClickListener() 
			{
	      
	        public void onClick(DialogInterface dialog, int id) {
	            
	        		mDownLoadService.stop(obj);    	        
	    		    
	    		    removeItem(obj);
	    		    
	    		    notifyDataSetChanged(); 
	    		    
	    		    if(getCount() == 0)
	    		    	mActivity.onBackPressed();
	            }
	          })
	            .show();
			
			break;
		}		
	
		
	}	
}
