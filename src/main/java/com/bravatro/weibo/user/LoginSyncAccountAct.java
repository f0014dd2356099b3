/*
 * Shows a username and password form for the SyncAccount taken from the cache, and closes at once
 * when none is cached. Pressing sure starts AsyncLogin, which either logs in as that account
 * through UserService.login when AsUser is set, or binds the account to the current user through
 * addBindingAccount. A new task starts only when no earlier one is active, and onDestroy asks a
 * running task to stop. On success the account is marked bound and shared, the name is saved for
 * auto-completion, and the flow then continues to LoginUser.loginPost, the invite dialog or
 * finish.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrame;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 供手机微录客用户使用的登入第三方账户 
 * 
 */
public class LoginSyncAccountAct extends Activity implements View.OnClickListener {
	EditText mPw;	// 登入密码
	AutoCompleteTextView mAccount;	// 登入帐号
	AsyncLogin mLoginTask;
	BaseFrame mBaseFrame;
	SyncAccount syncAccount;
	boolean mAsUser;
	
	AutoCompletion mAutoCompletion;	// 自动完成功能
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this,R.layout.login_sync_account,false,BaseFrameUser.BAR_VISIBLE_BACK,"登录");
		syncAccount=(SyncAccount)CacheService.get("SyncAccount",true);
		Intent intent=getIntent();
		mAsUser=intent.getBooleanExtra("AsUser", false);	// 作为微录客用户使用
		// Views are wired and prefilled only when an account is cached; otherwise the activity
		// closes.
		if (syncAccount!=null){
			TextView title=(TextView)findViewById(R.id.account_title);
			title.setText(syncAccount.accountName);
			Drawable icon=SyncAccountService.getService().getLogoLitt(syncAccount);
			title.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
			loadControls();
			fillValues();
		}else
			finish();
	}

	@Override
	protected void onDestroy() {
		if(mLoginTask!=null &&mLoginTask.isActive())
			mLoginTask.requestStop();	// 通知停止,避免activity finish后异步登入回调onPostExecute()
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch(id){
			case R.id.back:
				finish();
				break;
			case R.id.cancel:
				finish();
				break;
			case R.id.sure:{
				// A second tap while a login is still running is ignored.
				if(mLoginTask!=null && mLoginTask.isActive())
					break;	// 正在登入服务器
				String name=mAccount.getText().toString().trim();
				String pw=mPw.getText().toString().trim();
				// Both values are trimmed, so input made only of spaces counts as empty.
				if(name.length()==0 || pw.length()==0){
					Toast.makeText(this, "请输入您的账号和密码!", Toast.LENGTH_SHORT).show();
					break;
				}
				// 登入绑定账号
				mLoginTask=new AsyncLogin(this);
				mLoginTask.execute();
				break;
			}
		}
	}
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		mAccount=(AutoCompleteTextView)findViewById(R.id.account);
		mPw=(EditText)findViewById(R.id.password);
		mAccount.setHint("您的"+syncAccount.accountName+"账号");
		mPw.setHint("您的"+syncAccount.accountName+"密码");
	}
	private void fillValues(){
		Prefers pf=Prefers.getPrefers();
		String[] data=pf.getLoginAccount();
		// Prefills the name only when the stored login's third entry equals this account's id as
		// text, for example "3" for accoutId 3.
		if (data[0]!=null && data[2]!=null && data[2].equals(""+syncAccount.accoutId)) 
			mAccount.setText(data[0]);	// 外部账号
		// 加载自动完成列表
		mAutoCompletion=AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_LOGIN_NAME);
		// When no saved names exist, no adapter is set and the field has no dropdown.
		String[] items=mAutoCompletion.getAutos();
		if (items!=null) {
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, items);
			mAccount.setAdapter(adapter);
		}
	}
	
	
	/** 登入服务器任务,成功后返回 */
	private class AsyncLogin extends LoaderAsyncTask {
		LoginUser loginUser;
		String name;
		String pw;

		/**
		 * Reads the fields on the UI thread at construction, so doInBackground works only with
		 * these copies and never touches views.
		 */
		public AsyncLogin(Context context) {
			super(context);
			name=mAccount.getText().toString().trim();
			pw=mPw.getText().toString().trim();			
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result=true;
			mService=new UserService();
			// In AsUser mode the account id goes to login as a string, and the returned
			// inviteToAccount is copied onto the account; a null user means failure.
			if(mAsUser){
				loginUser=((UserService)mService).login(name, pw, null, syncAccount.accoutId+"");
				if(loginUser!=null)
					syncAccount.inviteMe=loginUser.inviteToAccount;
				else
					result=false;
			}else{
				result=((UserService)mService).addBindingAccount(syncAccount, name, pw, null);
			}
			return result;
		}

		/** 登入后处理,若成功则直接返回 */
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is treated as a failed login.
			if (result==null)
				result=false;
			if(result){	// 登录成功
				syncAccount.binded=1;
				syncAccount.toShare=true;
				if (mAsUser){
					if(syncAccount.inviteMe)
						mToast.cancel();
					loginUser.loginPost(Long.MAX_VALUE, LoginSyncAccountAct.this);
				}
				else{
					// The binding path reloads the account list before building the success toast.
					SyncAccountService.getService().AsyncLoadSyncAcc();	// 重新加载SyncAccount
					mToastStr=syncAccount.accountName+"授权成功!";
					if (Prefers.getPrefers().isGuestLogin()){
						// The server XML flag decides the guest case: any value other than "1"
						// marks guest registration done, while "1" with a non-empty nick caches
						// these credentials as the login user.
						if (!"1".equals(Helper.getXmlContent(mService.getXml(), "virgin" )) ){
							CacheService.set("GuestRegist", "1");	// 外部账号注册完成
						}else{
							String nickName=Helper.getXmlContent(mService.getXml(), "nick" );
							if (nickName!=null && nickName.length()>0){
								LoginUser loginUser=CacheService.getLoginUser();
								loginUser.nickName=nickName;
								loginUser.user=name;
								loginUser.pw=pw;
								loginUser.accountId=syncAccount.accoutId+"";
								CacheService.getService().cacheUser(loginUser);
								mToastStr+="\n您已可以用刚刚绑定的 "+syncAccount.accountName+"账号 登录";
							}
						}
					}
					// A Sina account with an invite shows the invite-code dialog and cancels the
					// toast instead of finishing.
					if (syncAccount.accoutId==SyncAccount.ID_sina && syncAccount.inviteMe){	// 被邀请时提示输入邀请码
						new LoginUser.InviteToAccount().show(LoginSyncAccountAct.this,null);
						mToast.cancel();
					}else
						finish();
				}	
				// Only names that logged in successfully are added to the auto-complete list.
				mAutoCompletion.save(name);
			}
			// Called for both success and failure so the base task can finish its own handling.
			super.onPostExecute(result);
		}
	}
}
