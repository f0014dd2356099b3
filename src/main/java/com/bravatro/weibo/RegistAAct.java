/*
 * Runs the first registration screen, an email and password form. Each field is checked when it
 * loses focus and again when the confirm button is pressed. The email also gets a background check
 * of whether it is already taken, and that result is reused while the text stays the same. Only
 * when both local checks pass does RegistTask start: it checks the email on the server again,
 * registers, stores the returned token and user id in CacheService, saves the credentials and
 * opens RegistBAct. Up to two sync accounts are shown as login shortcuts, and the chosen one is
 * handed to LoginSyncAccountAct through CacheService.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.ConstService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.user.LoginSyncAccountAct;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.List;

public class RegistAAct extends Activity implements View.OnClickListener{
	
	EditText mEmail;
	EditText mPwd;
	
	ImageView mEmailIndicator;
	TextView mEmailNotice;
	
	ImageView mPwIndicator;
	TextView mPwNotice;
	
	FocusChangeListener mFocusChangeListener;
	/**
	 * Kept so that a second press of sure does nothing while a registration is active, and so that
	 * onDestroy can stop it.
	 */
	RegistTask mRegistTask;
	
	/**
	 * The latest email-existence check; its result is reused only while the email text still
	 * equals the text it checked.
	 */
	EmailExistTask mEmailExistTask;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameVisitor(this, R.layout.regist_a).setBar(BaseFrameUser.BAR_VISIBLE_BACK, "账号注册");
		
		// Must be created before loadControls, which attaches it to both fields.
		mFocusChangeListener = new FocusChangeListener();
		loadControls();
		
		//刷新定位信息
		new LocationThread().start();
	}
	
	@Override
	protected void onDestroy() {
		// Asks a still-pending registration to stop when the screen is torn down.
		if(mRegistTask != null){
			mRegistTask.requestStop();
		}
		super.onDestroy();
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
		case R.id.cancel:
			finish();
			break;
		case R.id.sure:
			if(mRegistTask == null || !mRegistTask.isActive()){
				// Because && short-circuits, checkPwd is not called when the email fails its
				// check. If either check fails, focus moves to linearLayout_focus instead of
				// submitting.
				if(checkEmail() == null && checkPwd() == null){
					mRegistTask = new RegistTask();
					mRegistTask.execute(new Void[]{});
				}else
					findViewById(R.id.linearLayout_focus).requestFocus();
			}
			break;
		case R.id.layout_sync_login1:
		case R.id.layout_sync_login2:
			// Only views filled by loadSyncAccount carry a tag, so a click on an empty slot does
			// nothing.
			if(v.getTag() != null){
				SyncAccount syncAccount = (SyncAccount)v.getTag();
				CacheService.set("SyncAccount", syncAccount);
				startActivity(new Intent(this, LoginSyncAccountAct.class));
				finish();
			}
			break;
		case R.id.quick_regist:
			//跳到按手机号码注册页面。
			startActivity(new Intent(this, RegistBAct.class));
			break;
		case R.id.protocol:
			//用户使用协议。
			Intent  intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.site.example/mobile/index/protocol"));
			startActivity(intent);
			break;
		}
	}
	
	private void loadControls(){
		this.findViewById(R.id.back).setOnClickListener(this);
		this.findViewById(R.id.sure).setOnClickListener(this);
		this.findViewById(R.id.cancel).setOnClickListener(this);
		
		this.findViewById(R.id.quick_regist).setOnClickListener(this);
		this.findViewById(R.id.protocol).setOnClickListener(this);
		
		mEmail = (EditText)findViewById(R.id.email);
		mPwd = (EditText)findViewById(R.id.password);
		mEmail.setOnFocusChangeListener(mFocusChangeListener);
		mPwd.setOnFocusChangeListener(mFocusChangeListener);
		
		mEmailIndicator = (ImageView)findViewById(R.id.email_indicator);
		mPwIndicator = (ImageView)findViewById(R.id.pwd_indicator);
		
		mEmailNotice = (TextView)findViewById(R.id.email_notice);
		mPwNotice = (TextView)findViewById(R.id.pwd_notice);
		
		//判断并且加载同步账号信息。
		loadSyncAccount();
	}
	
	private void loadSyncAccount(){
		// A null list leaves both sync-login views as the layout defines them.
		List<SyncAccount> ls = SyncAccountService.getService().getAccounts();
		if(ls ==null)
			return;
		//每个同步账号所需的控件ID.
		int[] ids = new int[]{
				R.id.layout_sync_login1,R.id.sync_icon1,R.id.sync_titel1,	
				R.id.layout_sync_login2,R.id.sync_icon2,R.id.sync_title2,	
		};
		
		// ids holds three entries per slot (layout, icon, title). For i = 1 the views are ids[3],
		// ids[4] and ids[5]. Accounts after the second are not shown.
		for(int i=0; i<ls.size() && i<2; ++i){
			SyncAccount syncAccount = ls.get(i);
			View view = this.findViewById(ids[i*3]);
			view.setOnClickListener(this);
			view.setVisibility(View.VISIBLE);
			// The tag carries the account to onClick, which puts it in CacheService for
			// LoginSyncAccountAct.
			view.setTag(syncAccount);
			
			SyncAccountService.getService().drawView((ImageView)findViewById(ids[i*3+1]), syncAccount);
			((TextView)findViewById(ids[i*3+2])).setText(syncAccount.accountName+"账号登录");
		}
	}
	
	/**
	 * Returns only the local format error. A null result does not mean the email is free, because
	 * the existence check runs in the background and its outcome is only shown, never returned.
	 */
	private String checkEmail(){
		String err = ValidateHelper.checkEmali(mEmail.getText().toString().trim());
		
		if(err != null)
			displayNotice(mEmailNotice,mEmailIndicator,false,err,0);
		else{
			displayNotice(mEmailNotice,mEmailIndicator,true,err,R.string.notice_email);
			// Starts a new existence check when there is none or the text has changed since the
			// last one, and cancels the outdated check first.
			if(mEmailExistTask == null || !mEmailExistTask.isValidCheck()){
				if(mEmailExistTask != null)
					mEmailExistTask.cancel(true);
				
				mEmailExistTask = new EmailExistTask();
				mEmailExistTask.execute(new Void[]{});
			}else if(mEmailExistTask.mEmailErr != null && mEmailExistTask.isValidCheck()){ //邮箱已经存在的情况。
				displayNotice(mEmailNotice,mEmailIndicator,false,mEmailExistTask.mEmailErr , R.string.notice_email_exist);
			}
		}
		return err;
	}
	
	private String checkPwd(){
		String err = ValidateHelper.checkPw(mPwd.getText().toString().trim());
		
		if(err != null)
			displayNotice(mPwNotice, mPwIndicator,false,err,0);
		else
			displayNotice(mPwNotice, mPwIndicator,true,null,R.string.notice_pw);
		
		return err;
	}
	
	/**
	 * With right true, the indicator (skipped when null) shows indicator_right and noticeRes is
	 * shown in notice_txt colour. Otherwise it shows indicator_err and red text: err when it is
	 * non-null, else noticeRes. Callers pass a null indicator only with right true.
	 */
	private void displayNotice(TextView notice,ImageView indicator,boolean right,String err,int noticeRes){
		if(right){
			if(indicator != null){
				indicator.setVisibility(View.VISIBLE);
				indicator.setImageResource(R.drawable.indicator_right);
			}
			notice.setText(noticeRes);
			notice.setTextColor(getResources().getColor(R.color.notice_txt));
		}else{
			indicator.setVisibility(View.VISIBLE);
			indicator.setImageResource(R.drawable.indicator_err);
			notice.setTextColor(getResources().getColor(R.color.red));
			if(err != null)
				notice.setText(err);
			else
				notice.setText(noticeRes);
		}
	}
	
	private class RegistTask extends LoaderAsyncTask{
		/**
		 * Captured when the task is built on the click, so edits made during the request do not
		 * change what is submitted.
		 */
		String email = mEmail.getText().toString().trim();
		String pw = mPwd.getText().toString().trim();
		
		public RegistTask(){
			super(RegistAAct.this);
		}
		String emailErr;	
		
		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			
			// The server check runs first. Returning true with emailErr set lets onPostExecute
			// tell a taken email apart from a finished registration.
			emailErr = service.checkEmailExist(email);
			if(emailErr != null)
				return true;//页面显示的时候，会显示错误信息。
			
			if(service.registUser(email,pw)){
				String xml = service.getXml();
				// RegistBAct later branches on CacheService.getToken() to choose its mode.
				CacheService.getService().userToken = Helper.getXmlContent(xml, ConstService.ELE_USER_TOKEN);
				CacheService.getService().userId = Long.parseLong(Helper.getXmlContent(xml, ConstService.ELE_USER_ID));
				
				Prefers.getPrefers().saveAccount(email, pw, null, null);
				return true;
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is treated as failure.
			if(result == null)
				result = false;
			
			if(result){
				if(emailErr != null)
					displayNotice(mEmailNotice,mEmailIndicator,false,emailErr,R.string.notice_email_exist);
				else{
					startActivity(new Intent(RegistAAct.this, RegistBAct.class));
					finish();
				}
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Gaining focus hides the indicator and restores the neutral hint. Losing focus runs the full
	 * check for that field.
	 */
	private class FocusChangeListener implements View.OnFocusChangeListener{
		public void onFocusChange(View v, boolean hasFocus) {
			int id = v.getId();
			if(id == R.id.email){
				if(hasFocus){
					mEmailIndicator.setVisibility(View.INVISIBLE);
					displayNotice(mEmailNotice,null,true,null,R.string.notice_email);
				}
				else checkEmail();
			}else if(id == R.id.password){
				if(hasFocus){
					mPwIndicator.setVisibility(View.INVISIBLE);
					displayNotice(mPwNotice, null, true, null, R.string.notice_pw);
				}
				else checkPwd();
			}
		}
	}
	
	private class EmailExistTask extends AsyncTask<Void, Void, Void>{
		public String mEmailErr;
		
		/**
		 * A snapshot taken on the UI thread when the task is created, so the background query and
		 * the later comparisons use the same text.
		 */
		public String mEmailChecking = mEmail.getText().toString().trim();
		
		@Override
		protected Void doInBackground(Void... arg0) {
			mEmailErr = new UserService().checkEmailExist(mEmailChecking);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The error is shown only when the user is not editing the field and it still holds
			// the checked text, so an outdated answer cannot overwrite a newer state.
			if(mEmailErr != null && !mEmail.isFocused() && mEmailChecking.equals(mEmail.getText().toString().trim()))
				displayNotice(mEmailNotice, mEmailIndicator, false, mEmailErr, R.string.notice_email_exist);
		}
		
		public boolean isValidCheck(){
			return mEmail.getText().toString().trim().equals(mEmailChecking);
		}
		
	}
	
	/**
	 * Runs AppHelper.refreshLocation off the UI thread, started once from onCreate.
	 */
	private class LocationThread extends Thread{
		@Override
		public void run() {
			AppHelper.refreshLocation(RegistAAct.this);
		}
	}
}
