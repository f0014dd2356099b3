/*
 * Relays the video blog named by the "VBlogId" extra with user-edited text, optionally syncing it
 * to checked linked accounts. loadSyncAccounts builds one row per account, storing the list index
 * in each clickable view's tag and keeping the checkbox and unbind icon on the SyncAccount itself.
 * onClick maps taps back through those tags: unbound accounts open a login screen, the unbind icon
 * asks for confirmation and runs AsyncUnbind, and submit runs AsyncSubmit. Both tasks read or
 * update the same SyncAccount objects.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.user.LoginSyncAccountAct;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.List;

/**
 * 此接口用于把一条视频内容的消息转发到视频内容中
 *
 */
public class RelayBlogAct extends Activity implements View.OnClickListener{
	EditText mEditText;
	TextView mCountWatcher;
	long mBlogId;
	List<SyncAccount> mListSyncAccount;

	AsyncSubmit mAsyncSubmit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Defaults to -1 when no id was passed.
		mBlogId = intent.getLongExtra("VBlogId", -1);
		
		new BaseFrameUser(this, R.layout.blog_relay, 0).setBar(BaseFrameUser.BAR_VISIBLE_BACK, "转发视频");
		loadControls();
		
		String preContent = intent.getStringExtra("Content");
		if(preContent!=null){
			// Prefilled text is trimmed and capped at 140 characters, then prefixed with a space
			// that is selected so the first keystroke replaces it.
			preContent = preContent.trim();
			if(preContent.length()>140){
				preContent = preContent.substring(0, 140);
			}
			mEditText.setText(" "+preContent);
			mEditText.setSelection(0, 1);
		}
		
		// Asks the service to refresh its accounts; this screen's rows were already built from
		// getAccounts() in loadControls.
		SyncAccountService.getService().AsyncLoadSyncAcc();
	}
	@Override
	public void onClick(View v) {
		SyncAccount syncAccount;
		switch(v.getId()){
		// Rows and checkboxes both carry the list index as tag. For an account with binded other
		// than 1, the checkbox is cleared, the account is cached as "SyncAccount" and the login
		// screen opens. For a bound account a row tap toggles the checkbox, while a direct
		// checkbox tap has already toggled itself.
		case R.id.layout_sync_account:case R.id.check:	
			syncAccount = mListSyncAccount.get((Integer)v.getTag());
			if(syncAccount.binded!=1){
				syncAccount.checkBox.setChecked(false);
				CacheService.set("SyncAccount", syncAccount);
				startActivity(new Intent(this, LoginSyncAccountAct.class));
			}else if(v.getId()==R.id.layout_sync_account){
				syncAccount.checkBox.setChecked( !syncAccount.checkBox.isChecked());
			}
		break;
		case R.id.back:
			finish();
		break;
		case R.id.unbind:
			// Final so the dialog listener can use it; unbinding only starts after the positive
			// button.
			final SyncAccount unbindAccount = mListSyncAccount.get((Integer)v.getTag());
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("取消提示:")
			.setMessage("确定取消对"+unbindAccount.accountName+"的绑定吗?")
			.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AsyncUnbind(unbindAccount).execute();
				}
			})
			.setNegativeButton("否", null)
			.show();
		break;
		case R.id.submit:
			// Ignores taps while an earlier relay is still active, so one tap sends at most one
			// relay.
			if(mAsyncSubmit!=null && mAsyncSubmit.isActive())
				return;
			mAsyncSubmit = new AsyncSubmit();
			mAsyncSubmit.execute();
		break;
		}
	}
	
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		Button button = (Button)findViewById(R.id.submit);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);
		
		mEditText = (EditText)findViewById(R.id.content);
		mCountWatcher = (TextView)findViewById(R.id.count_watcher);
		mEditText.addTextChangedListener(new MyTextWatcher());
		// Counter text reads like "12 /140" and is only a display; nothing here blocks longer
		// text.
		mCountWatcher.setText(mEditText.length()+" /"+140);
		
		loadSyncAccounts();
	}
	/**
	 * Reads the account list once; a null list leaves the sync section untouched, and an empty one
	 * keeps it hidden.
	 */
	private void loadSyncAccounts(){
		if(mListSyncAccount==null)
			mListSyncAccount = SyncAccountService.getService().getAccounts();
		if(mListSyncAccount==null)
			return;
		LayoutInflater inflater = LayoutInflater.from(this);
		View viewAccount, viewLayout;
		SyncAccount syncAccount;
		TextView textView;
		ImageView imageView;
		LinearLayout layoutSync = (LinearLayout)findViewById(R.id.layout_sync_account);
		if(mListSyncAccount.size()>0)
			layoutSync.setVisibility(View.VISIBLE);			
		for(int i=0, count=mListSyncAccount.size(); i<count; i++){
			viewAccount = inflater.inflate(R.layout.sync_account_enum, null);
			layoutSync.addView(viewAccount);			
			syncAccount = mListSyncAccount.get(i);		
			viewLayout = viewAccount.findViewById(R.id.layout_sync_account);
			// Index i is what onClick uses to find this account in mListSyncAccount.
			viewLayout.setTag(i);
			viewLayout.setOnClickListener(this);
			
			textView = (TextView)viewAccount.findViewById(R.id.account_name);
			textView.setText(syncAccount.accountName);
			
			imageView = (ImageView)viewAccount.findViewById(R.id.icon);
			SyncAccountService.getService().drawView(imageView, syncAccount);
			
			// Stored on the model so the submit and unbind tasks can read and change this row's
			// controls later.
			syncAccount.checkBox = (CheckBox)viewAccount.findViewById(R.id.check);
			syncAccount.checkBox.setOnClickListener(this);
			syncAccount.checkBox.setTag(i);
			
			imageView = (ImageView)viewAccount.findViewById(R.id.unbind);
			imageView.setTag(i);
			imageView.setOnClickListener(this);
			syncAccount.unbindImageView = imageView;
			
			// The account whose id matches the "SyncAcc" preference always counts as bound but
			// never shows the unbind icon; e.g. with preference 5, account 5 becomes checked
			// without an icon while a bound account 7 gets one.
			if(syncAccount.binded!=1 && syncAccount.accoutId==Prefers.getPrefers().getValue("SyncAcc", -1))
				syncAccount.binded=1;
			if(syncAccount.binded==1 && syncAccount.accoutId!=Prefers.getPrefers().getValue("SyncAcc", -1))
				syncAccount.unbindImageView.setVisibility(View.VISIBLE);
			
			if(syncAccount.binded==1)
				syncAccount.checkBox.setChecked(true);
		}	
	}
	
	/**
	 * Sends blog id, text and the ids of checked accounts; empty text is replaced by "转发视频".
	 */
	private class AsyncSubmit extends LoaderAsyncTask{
		public AsyncSubmit(){
			super(RelayBlogAct.this);
		}
		String noticesOk;
		@Override
		protected Boolean doInBackground(Void... params) {			
			mService = new VBlogService();
			String content = mEditText.getText().toString().trim();
			if(content.length()==0) content = "转发视频";
			StringBuilder sBuilder = new StringBuilder();
			if(mListSyncAccount!=null){
				for(SyncAccount syncAccount:mListSyncAccount){
					if(syncAccount.checkBox.isChecked())
						sBuilder.append(syncAccount.accoutId).append(",");
				}
				// Drops the trailing comma, e.g. "3,7," becomes "3,7"; with nothing checked an
				// empty string is sent.
				if(sBuilder.length()>1)
				sBuilder.setLength(sBuilder.length()-1);
			}
			
			return ((VBlogService)mService).relayBlog(mBlogId, content, sBuilder.toString(), null);

		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result==null) result = false;
			// On success the activity finishes; the base onPostExecute runs in both cases with
			// mToastStr as set here.
			if(result){
				mToastStr = noticesOk;
				finish();
			}
			super.onPostExecute(result);
		}	
	}
	/**
	 * Cancels the binding for one account; on success the row is unchecked and its icon hidden,
	 * and the service reloads its list.
	 */
	private class AsyncUnbind extends LoaderAsyncTask{
		public AsyncUnbind(SyncAccount syncAccount){
			super(RelayBlogAct.this);
			mSyncAccount = syncAccount;
		}
		SyncAccount mSyncAccount;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new UserService();
			return ((UserService)mService).cancelBindedAccount(mSyncAccount.accoutId);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(result==null) result=false;
			if(result){
				mToastStr = "取消绑定"+mSyncAccount.accountName+"成功!";
				mSyncAccount.binded = 0;
				mSyncAccount.checkBox.setChecked(false);
				mSyncAccount.unbindImageView.setVisibility(View.INVISIBLE);
				
				SyncAccountService.getService().AsyncLoadSyncAcc();
			}
				
			super.onPostExecute(result);
		}
	}

	/**
	 * Refreshes the character counter after each edit.
	 */
	private class MyTextWatcher implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			mCountWatcher.setText(s.length()+" /"+140);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
	}
	

}
