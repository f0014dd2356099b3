/*
 * Runs the SMS registration screen: the user enters a password and nickname, picks a sex and
 * accepts the terms. RegistTask then checks the nickname, registers, reads the token, user id and
 * profile from the XML reply, may send an SMS, calls loginPost and finishes. A separate nickname
 * check runs in the background whenever the nickname field loses focus. Both tasks are kept in
 * fields so a click or onDestroy can stop them.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.service.ConstService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 短信注册界面
 */
public class RegistSmsAct extends Activity implements View.OnClickListener{

	EditText mPwd, mNick;
	ImageView mImgGirl, mCheckAgree;
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.regist_sms, BaseFrameUser.BAR_VISIBLE_BACK, getResources().getString(R.string.title_main));
		findViewById(R.id.container_view).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_float));
		loadControls();
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		if(mRegistTask != null)
			mRegistTask.requestStop();
	}
	
	@Override public void onClick(View v){
		int id = v.getId();
		switch(id){
		case R.id.back:
			finish();
			break;
		case R.id.sure:
			// Registration starts only when no task is active and both fields pass. checkPwd runs
			// first and short-circuits, so at most one error toast shows.
			if( (mRegistTask == null || !mRegistTask.isActive()) && checkPwd() == null && checkNick() == null){
				if(!mCheckAgree.isSelected())
					Toast.makeText(this, "您还没有同意注册条款呢！", Toast.LENGTH_SHORT).show();
				else{
					// A pending nickname check is cancelled because RegistTask checks the nickname
					// itself.
					if(mAsynCheckNick != null && LoaderAsyncTask.isActive(mAsynCheckNick))
						mAsynCheckNick.cancel(true);
					mRegistTask = new RegistTask();
					mRegistTask.execute();
				}
			}
			break;
		case R.id.img_girl:
		case R.id.txt_girl:
			// Girl and boy work as a radio pair, and only mImgGirl's state is read when
			// registering.
			if(!mImgGirl.isSelected()){
				mImgGirl.setSelected(true);
				findViewById(R.id.img_boy).setSelected(false);
			}
			break;
		case R.id.img_boy:
		case R.id.txt_boy:
			if(mImgGirl.isSelected()){
				findViewById(R.id.img_boy).setSelected(true);
				mImgGirl.setSelected(false);
			}
			break;
		case R.id.check_agree:
			mCheckAgree.setSelected(!mCheckAgree.isSelected());
			break;
		case R.id.read:{
			Intent intent = new Intent(this, WebviewAct.class).putExtra("Url", "http://www.videoapp.example/mobile/index/protocol").putExtra("Title", "注册条款");
			startActivity(intent);
			break;
		}
		default:
			break;
		}
	}
	
	private void loadControls(){
		// check_agree is not in this list; its listener is set below.
		int[] ids = {R.id.back, R.id.sure, R.id.read, R.id.img_girl, R.id.img_boy, R.id.txt_girl, R.id.txt_boy};
		for(int id : ids)
			findViewById(id).setOnClickListener(this);
		
		mPwd = (EditText) findViewById(R.id.password);
		mNick = (EditText) findViewById(R.id.nick);
		mImgGirl = (ImageView) findViewById(R.id.img_girl);
		mImgGirl.setSelected(true);
		mCheckAgree = (ImageView) findViewById(R.id.check_agree);
		mCheckAgree.setSelected(true);
		mCheckAgree.setOnClickListener(this);
		mNick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus &&(mAsynCheckNick == null || !LoaderAsyncTask.isActive(mAsynCheckNick))){
					mAsynCheckNick = new AsynCheckNick(mNick);
					mAsynCheckNick.execute();
				}
			}
		});
		mPwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override public void onFocusChange(View v, boolean hasFocus) {
				// This runs both when the field gains focus and when it loses it.
				new AnimationMoveOut(findViewById(R.id.layout_head)).execte();
			}
		});
	}
	
	/**
	 * 校验密码是否合法 
	 * @return null - 合法；非null - 错误提示
	 */
	private String checkPwd(){
		String error = ValidateHelper.checkPw(mPwd.getText().toString().trim());
		if(error != null)
			displayNotice(mPwd, error, 0);
		return error;
	}
	/**
	 * 显示提示信息 
	 */
	private void displayNotice(EditText destEdit, String error, int resId){
		// Focuses the failing field first. The text error takes priority, and resId is shown only
		// when error is null.
		destEdit.requestFocus();
		if(error != null)
			Toast.makeText(this, error,  Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}
	
	private String checkNick(){
		String error = ValidateHelper.chceckNick(mNick.getText().toString());
		if(error != null)
			displayNotice(mNick, error, 0);
		return error;
	}
	AsynCheckNick mAsynCheckNick;
	RegistTask mRegistTask;
	private class RegistTask extends LoaderAsyncTask{
		/**
		 * These initialisers run when the task is built on the UI thread, so later edits to the
		 * fields do not reach a running registration.
		 */
		String pw = mPwd.getText().toString().trim(), nick = mNick.getText().toString().trim();
		AccountInfo mAccountInfo = new AccountInfo();
		LoginUser loginUser;
		boolean bExistNick;
		public RegistTask(){
			super(RegistSmsAct.this);
			mAccountInfo.nickName = nick;
			mAccountInfo.sex = mImgGirl.isSelected() ? AccountInfo.SEX_FEMALE : AccountInfo.SEX_MALE;
		}
		
		@Override protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			// A taken nickname also returns true; bExistNick lets onPostExecute tell that case
			// apart from success.
			if(bExistNick = service.checkNickExist(nick)){
				return true;
			}else if(service.registSms(pw, mAccountInfo)){
				String xml = service.getXml();
				loginUser = new LoginUser();
				loginUser.userTocken = Helper.getXmlContent(xml, ConstService.ELE_USER_TOKEN);
				// Long.parseLong needs the user id element to hold a decimal number.
				loginUser.uid = Long.parseLong(Helper.getXmlContent(xml, ConstService.ELE_USER_ID));
				loginUser.nickName = nick;
				loginUser.profile = Helper.getXmlContent(xml, ConstService.ELE_USER_PROFILE);
				loginUser.user = nick;
				loginUser.pw = pw;
				String smsNum = Helper.getXmlContent(xml, "sms_number"), smsTxt = Helper.getXmlContent(xml, "sms_text");
				// The SMS is sent only with a non-empty number and a text shorter than 65
				// characters, and every "+86" is removed from the number.
				if(!Helper.isNullEmpty(smsNum) && !Helper.isNullEmpty(smsTxt) && smsTxt.length() < 65)
					Helper.sendSms(smsNum.replace("+86", ""), smsTxt);
				return true;
			}else 
				return false;
		}
		
		@Override protected void onPostExecute(Boolean result) {
			// A null result counts as failure.
			if(result == null)
				result = false;
			if(result){
				if(bExistNick){
					mNick.requestFocus();
					mToast.show("此昵称已被抢占了,改一个吧！", Toast.LENGTH_SHORT);
					// This early return skips super.onPostExecute.
					return;
				}else{
					// Success calls loginPost with Long.MAX_VALUE and finishes the screen; failure
					// falls through to the base class.
					loginUser.loginPost(Long.MAX_VALUE, RegistSmsAct.this);
					finish();
				}
			}
			super.onPostExecute(result);
		}
	}
}
