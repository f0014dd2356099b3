/*
 * Drives the screen where a video is published, or re-published after editing: the user writes a
 * description, picks one of four visibility tabs and ticks accounts to sync to, then LoadAsync
 * saves the choices and queues or sends the upload. Without a "TransferID" extra (mTransferId
 * stays -1) it fills the ModelVideo taken from the cache and queues a new transfer. With one, it
 * replaces the stored record for that transfer and may publish straight away. visibleSelectIndex
 * and the CheckBox kept on each SyncAccount are shared state: click handling writes them and
 * LoadAsync reads them.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.PublishService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.store.PublishDB;
import com.bravatro.weibo.video.ModelVideoAct;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.File;
import java.util.List;

public class PublishAct extends Activity implements View.OnClickListener {
	BaseFrameUser mBaseFrame;
	EditText mEditText;
	TextView mCountWatcher;
	/**
	 * Starts at 1 so that the onClick on tab 0 at the end of loadControls differs from the current
	 * index and restyles both tabs.
	 */
	int visibleSelectIndex=1;
	/**
	 * Unselected backgrounds, parallel to visibleIds; visibleSelectDrawabls holds the selected
	 * ones at the same index.
	 */
	int[] visibleDrawabls={R.drawable.selector_left_black,R.drawable.selector_m_black,R.drawable.selector_m_black,R.drawable.selector_right_black};
	int[] visibleSelectDrawabls={R.drawable.selector_left_yellow,R.drawable.selector_m_yellow,R.drawable.selector_m_yellow,R.drawable.selector_right_yellow};
	/**
	 * The position in this array is the visibility value stored on the video, so the order must
	 * not change; index 3 opens the special-user picker.
	 */
	int[] visibleIds={R.id.visible_all,R.id.visible_friend,R.id.visible_me,R.id.visible_special};
	List<SyncAccount> mListSyncAccount;
	/**发布的视频*/
	ModelVideo mLocalVideo;
	/**视频文件路径*/
	String mVideoPath;
	/**传输ID*/
	int mTransferId=-1;
	LoadAsync mAsyncPublish;
	boolean mPublishOk=false;
	String mSpecialUids;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseFrame=new BaseFrameUser(this,R.layout.publish,0);
		mBaseFrame.setBar(BaseFrameUser.BAR_VISIBLE_BACK, "视频发布");
		
		Intent intent=getIntent();
		// A transfer ID means an existing upload is being edited, and only then is the video path
		// read.
		mTransferId=intent.getIntExtra("TransferID", -1);
		if(mTransferId!=-1)
			mVideoPath=intent.getStringExtra("VideoPath");
		
		//修改检测
		mLocalVideo=(ModelVideo) CacheService.get("LocalVideo", true);

		loadControls();
		SyncAccountService.getService().AsyncLoadSyncAcc();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the picker is cancelled, the previous uid list stays in place.
		if(resultCode==RESULT_OK){
			mSpecialUids=data.getStringExtra("Uids");
		}
		// With no uids chosen, the selection falls back to tab 1, which does not reopen the
		// picker. For example, "12,34,56" shows "特定3人".
		if(Helper.isNullEmpty(mSpecialUids)){
			onClick(findViewById(visibleIds[1]));
		}else{
			int count=mSpecialUids.split(",").length;
			TextView view=(TextView)findViewById(R.id.visible_special);
			view.setText("特定"+count+"人");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//修改编辑要保存修改
		if(mTransferId!=-1&&mLocalVideo==null){
			TransferService.getService().cancelTransfer(mTransferId);
			//进行保存
			ModelVideo localVideo=new ModelVideo();
			localVideo.storePath=mVideoPath;
			File file=new File(mVideoPath);
			localVideo.name=file.getName();
			localVideo.length=(int)file.length();
			ModelVideoDB db=new ModelVideoDB();
			db.insert(localVideo);
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		int index=-1;
		// Maps the clicked view to a visibility tab; any other view falls through to the switch
		// below.
		for(int i=0;i<4;i++){
			if(visibleIds[i]==id){
				index=i;
				break;
			}
		}
		if(index!=-1){
			if(index!=visibleSelectIndex){
				TextView tv=(TextView) findViewById(visibleIds[visibleSelectIndex]);
				tv.setTextColor(getResources().getColor(R.color.white));
				tv.setBackgroundResource(visibleDrawabls[visibleSelectIndex]);
			
				tv=(TextView) findViewById(visibleIds[index]);
				tv.setTextColor(getResources().getColor(R.color.black));
				tv.setBackgroundResource(visibleSelectDrawabls[index]);
				
				visibleSelectIndex=index;
			}
			
			if(mListSyncAccount!=null){
				for (SyncAccount syncAccount : mListSyncAccount) {
					// Choosing tab 0 checks every bound account, and any other tab clears them
					// all, so syncing is only possible with tab 0.
					if(visibleSelectIndex==0&&syncAccount.binded==1)
						syncAccount.checkBox.setChecked(true);
					else
						syncAccount.checkBox.setChecked(false);
				}
			}
			
			// Tab 3 reopens the picker on every click, even when it is already selected, passing
			// the current uids so they can be edited.
			if(visibleSelectIndex==3)
				startActivityForResult(new Intent(this,SpecialUserSelAct.class)
								.putExtra("Uids", mSpecialUids),100);
			return;
		}
		
		switch (id) {
			case R.id.back:
				finish();
				break;
			case R.id.publish:
				// Only one publish task runs at a time; another is allowed only after a previous
				// run has finished and failed.
				if(mAsyncPublish==null||(!mPublishOk&&mAsyncPublish.getStatus()==AsyncTask.Status.FINISHED)){
					mAsyncPublish=new LoadAsync(this);
					mAsyncPublish.execute();
				}
				break;
				
			case R.id.layout_sync_account:
			case R.id.check:{
				// The tag is the list index set in loadSyncAccounts.
				SyncAccount syncAccount=mListSyncAccount.get((Integer) v.getTag());
				if(visibleSelectIndex!=0){
					// Syncing needs tab 0, so the box is cleared; answering yes selects tab 0,
					// which checks all bound accounts.
					syncAccount.checkBox.setChecked(false);
					new AlertDialog.Builder(this)
								   .setIcon(android.R.drawable.ic_menu_help)
								   .setTitle("是否公开?")
								   .setMessage("视频发布选择【公开播放】,才可同步到新浪微博、人人网等平台")
								   .setPositiveButton("是", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										PublishAct.this.onClick(findViewById(visibleIds[0]));
									}
								})
								   .setNegativeButton("否", null)
								   .show();
					return;
				}
				
				//检测绑定
				if(syncAccount.binded!=1){
					// An unbound account cannot be ticked; it is handed through the cache to the
					// login screen instead.
					syncAccount.checkBox.setChecked(false);
					CacheService.set("SyncAccount", syncAccount);
					startActivity(new Intent(this,LoginSyncAccountAct.class));
				}else if(id==R.id.layout_sync_account){
					syncAccount.checkBox.setChecked(!syncAccount.checkBox.isChecked());
				}
			}break;
			case R.id.unbind:{
					final SyncAccount unbindAccount=mListSyncAccount.get((Integer) v.getTag());
					new AlertDialog.Builder(this)
					   .setIcon(android.R.drawable.ic_dialog_alert)
					   .setTitle("取消提示:")
					   .setMessage("确定取消对"+unbindAccount.accountName+"的绑定吗?")
					   .setPositiveButton("是", new DialogInterface.OnClickListener() {
 						@Override
						public void onClick(DialogInterface dialog,int which) {
							new AsyncUnbind(PublishAct.this, unbindAccount).execute();
						}
					})
					   .setNegativeButton("否", null)
					   .show();
				}break;
		}
	}


	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.publish).setOnClickListener(this);
		
		for (int i : visibleIds)
			findViewById(i).setOnClickListener(this);
		
		//提示
		TextView notice=(TextView) findViewById(R.id.notice);
		notice.setText("小提示:\n1,设置为公开播放的视频需要审核通过才可显示\n2,不是公开播放的视频无法同步到您的其他微博");
		
		mEditText=(EditText) findViewById(R.id.content);
		mCountWatcher=(TextView)findViewById(R.id.count_watcher);
		mEditText.addTextChangedListener(new MyTextWatcher());
		if(mLocalVideo!=null)
			mEditText.setText(mLocalVideo.des);
		// Shows the character count as "n /140", and MyTextWatcher keeps it updated.
		mCountWatcher.setText(new StringBuilder(String.valueOf(mEditText.length())).append(" /").append(140).toString());
		
		loadSyncAccounts();
		// Runs after loadSyncAccounts so that every bound account's CheckBox exists and gets
		// checked.
		onClick(findViewById(visibleIds[0]));
	}
	
	/**
	 * 加载同步列表
	 */
	private void loadSyncAccounts(){
		// Each call inflates and appends one row per account, so repeated calls would duplicate
		// rows.
		if(mListSyncAccount==null)
			mListSyncAccount=SyncAccountService.getService().getAccounts();
		
		if(mListSyncAccount!=null){
			LayoutInflater inflater=LayoutInflater.from(this);
			LinearLayout mLayoutSync=(LinearLayout) findViewById(R.id.layout_sync_account);
			if(mListSyncAccount.size()>0)
				mLayoutSync.setVisibility(View.VISIBLE);
			for(int j=0,len=mListSyncAccount.size();j<len;j++){
				View viewAccount = inflater.inflate(R.layout.sync_account_enum, null);
				mLayoutSync.addView(viewAccount);
				SyncAccount syncAccount=mListSyncAccount.get(j);
				
				//整体点击
				View viewLayout=viewAccount.findViewById(R.id.layout_sync_account);
				viewLayout.setTag(j);
				viewLayout.setOnClickListener(this);
				
				TextView textView=(TextView) viewAccount.findViewById(R.id.account_name);
				textView.setText(syncAccount.accountName);

				ImageView imageView=(ImageView) viewAccount.findViewById(R.id.icon);
				SyncAccountService.getService().drawView(imageView, syncAccount);
				 
				 //checkbox
				 syncAccount.checkBox=(CheckBox)viewAccount.findViewById(R.id.check);
				 syncAccount.checkBox.setOnClickListener(this);
				 syncAccount.checkBox.setTag(j);
				 
				 //unbind
				 ImageView unbindView=(ImageView)viewAccount.findViewById(R.id.unbind);
				 unbindView.setTag(j);
				 unbindView.setOnClickListener(this);
				 syncAccount.unbindImageView=unbindView;
				 
				 // The account whose id equals the stored "SyncAcc" preference is always treated
				 // as bound.
				 if(syncAccount.binded!=1&&syncAccount.accoutId==Prefers.getPrefers().getValue("SyncAcc",-1))
					 syncAccount.binded=1;
				 
				 // The unbind icon appears only for bound accounts other than the "SyncAcc" one.
				 if(syncAccount.binded==1&&syncAccount.accoutId!=Prefers.getPrefers().getValue("SyncAcc",-1))
					 syncAccount.unbindImageView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private class MyTextWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			mCountWatcher.setText(new StringBuilder(String.valueOf(s.length())).append(" /").append(140).toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
		
	}
	
	/**
	 * Asks the server to unbind one account. On success it clears the binding, the box and the
	 * icon, then reloads the service's account list.
	 */
	private class AsyncUnbind extends LoaderAsyncTask{
		SyncAccount mSyncAccount;
		public AsyncUnbind(Context context,SyncAccount syncAccount) {
			super(context);
			mSyncAccount=syncAccount;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			UserService parser=new UserService();
			mService=parser;
			return parser.cancelBindedAccount(mSyncAccount.accoutId);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is treated as failure, both here and in LoadAsync.
			if(result==null)
				result=false;
			if(result){
				mToastStr="取消绑定"+mSyncAccount.accountName+"成功!";
				mSyncAccount.binded=0;
				mSyncAccount.checkBox.setChecked(false);
				mSyncAccount.unbindImageView.setVisibility(View.INVISIBLE);
				SyncAccountService.getService().AsyncLoadSyncAcc();
			}
			super.onPostExecute(result);
		}
	}


	private class LoadAsync extends LoaderAsyncTask{
		
		public LoadAsync(Context context) {
			super(context);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Builds the video record from the form and either queues a new upload or rewrites the
			// record of an existing transfer. A true result means the stored and, if needed,
			// published data succeeded.
			ModelVideoDB modelVideoDB=new ModelVideoDB();
			EditText editText=(EditText) findViewById(R.id.content);
			
			String des=editText.getText().toString();
			if(Helper.isNullEmpty(des)){
				des="分享视频";
			}
			boolean ret=false;
			if(mLocalVideo==null)
				mLocalVideo=new ModelVideo();
			
			mLocalVideo.des=des;
			mLocalVideo.visibility=visibleSelectIndex;
			
			//同步帐号
			if(mListSyncAccount!=null&&mListSyncAccount.size()>0){
				StringBuilder sBuilder=new StringBuilder();
				// Ticked account ids are joined as "a,b,"; the check on length above 1 then drops
				// the trailing comma, so "5," becomes "5". If none are ticked, syncAccs is left
				// unchanged.
				for (SyncAccount syncAccount : mListSyncAccount) {
					if(syncAccount.checkBox.isChecked())
						sBuilder.append(syncAccount.accoutId).append(",");
				}
				if(sBuilder.length()>1){
					sBuilder.setLength(sBuilder.length()-1);
					mLocalVideo.syncAccs=sBuilder.toString();
				}
			}
			
			if(mLocalVideo.visibility==3)
				mLocalVideo.restrictUsers=mSpecialUids;
			
			// Descriptions over 11 characters are cut to their first 10 for the name; one of
			// exactly 11 is kept whole.
			if(des.length()>11)
				mLocalVideo.name=des.substring(0, 10);
			else
				mLocalVideo.name=des;
			
			if(mTransferId==-1){
				PublishObject publishObject=new PublishObject();
				publishObject.mFileType=0;
				publishObject.mStorePath=mLocalVideo.storePath;

				mLocalVideo.releaseStatus=1;
				
				// A return of -1 means no transfer was added, so ret stays false and nothing is
				// saved.
				int transferid=TransferService.getService().addTransfer(publishObject);
				
				if(transferid!=-1){
					mLocalVideo.transferId=transferid;
					ret=new ModelVideoDB().update(mLocalVideo);
				}
			}else{
				mLocalVideo.releaseStatus=1;
				mLocalVideo.transferId=mTransferId;
				
				//获取需要修改的视频
				List<PublishObject> list=new PublishDB().getPublish(mTransferId);
				//文件
				mLocalVideo.storePath=mVideoPath;
				mLocalVideo.length=(int) new File(mVideoPath).length();
				
				//修改数据库
				modelVideoDB.delete(mTransferId);
				ret=modelVideoDB.insert(mLocalVideo);
				
				// Exactly one publish record must exist for the transfer; otherwise the edit is
				// reported as a failure.
				if(list!=null&&list.size()==1&&ret){
					ret=true;
				}else{
					Logger.e("can't find the uploadNow's transferid:"+mTransferId);
					ret = false;
				}
				//正在上传的特殊控制
				if(!ret)
					return false;
				
				PublishObject publishObject=list.get(0);
				//修改过程中正在传输
				if(publishObject.mRunningType==3){
					PublishService service=new PublishService();
					mService=service;
					ret=service.publish(publishObject.mPostId,mLocalVideo);
					if(ret){
						mLocalVideo.releaseStatus=2;
						ret=new ModelVideoDB().update(mLocalVideo);
					}else{
						mLocalVideo.releaseStatus=3;
						new ModelVideoDB().update(mLocalVideo);
					}
				}
			}
			
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result==null)
				result=false;
			
			if(result){
				// A successful run sets mPublishOk, which blocks later publish clicks, brings the
				// video list to the front and closes this screen.
				mPublishOk=true;
				mToastStr="视频发布操作成功";
				Intent intent=new Intent(PublishAct.this,ModelVideoAct.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				
				finish();
				
			}else{
				mToastStr="视频发布操作失败！";
			}
			super.onPostExecute(result);
		}
		
	}
}
