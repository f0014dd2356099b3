/*
 * Collects a nickname, password, optional email and phone, and a gender choice, validates them on
 * screen, then registers the account in the background and logs the new user in. onClick drives
 * the flow: the confirm button runs the check methods in a fixed order, and only when all pass
 * does it build a RegistTask. That task copies the fields in its constructor and calls UserService
 * off the UI thread, first asking whether the nickname is taken, then registering and parsing the
 * returned XML into a LoginUser. mRegistTask is shared with onDestroy, which asks a running task
 * to stop.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Context;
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
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.parser.LoginHandler;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class RegistAct extends Activity implements View.OnClickListener
{
	/**
	 * Kept so a second tap on confirm is ignored while a registration runs, and so onDestroy can
	 * stop it.
	 */
	RegistTask mRegistTask;
	AsynCheckNick mAsynCheckNick;
	EditText mNick;
	EditText mPwd;
	EditText mEmail;
	EditText mPhone;
	ImageView mImgGirl;
	ImageView mCheckAgree;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.regist, false, BaseFrameUser.BAR_VISIBLE_BACK, "注册");
		
		loadControls();
		
	}
	
	@Override
	protected void onDestroy()
	{
		if( mRegistTask!=null )
			mRegistTask.requestStop();
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId())
		{
		case R.id.back:
			finish();
			break;
		case R.id.check_agree:
            mCheckAgree.setSelected(!mCheckAgree.isSelected());
            break;
		case R.id.sure:
			if( mRegistTask!=null && mRegistTask.isActive()  )
				break;
			if( !mCheckAgree.isSelected() )
			{ Toast.makeText(this, "您还没有同意注册条款呢！", Toast.LENGTH_SHORT).show();
				break;
			}
			// Checks run nickname, password, email, phone; a failing check has already focused its
			// field and shown a toast, so the chain stops at the first error and later fields are
			// not checked.
			String err = checkNick();
			if( err==null )
			 err = checkPwd();
			if( err==null )
				err = checkEmail();
			if( err==null )
				err = checkPhone();
			if( err!=null )
				break;
			// A pending nickname check is cancelled here because RegistTask asks the server about
			// the nickname itself before registering.
			if( mAsynCheckNick!=null && LoaderAsyncTask.isActive(mAsynCheckNick) )
			mAsynCheckNick.cancel(true);
			
			mRegistTask = new RegistTask(this);
			mRegistTask.execute();
			break;
		case R.id.img_girl:
		case R.id.txt_girl:
			// Gender lives as the selected flag on the girl image; the boy image only mirrors it,
			// and RegistTask reads just mImgGirl.
			if( !mImgGirl.isSelected() )
			{
				mImgGirl.setSelected(true);
				findViewById(R.id.img_boy).setSelected(false);
			}
			break;
		case R.id.img_boy:
		case R.id.txt_boy:
			if( mImgGirl.isSelected() )
			{
				findViewById(R.id.img_boy).setSelected(true);
				mImgGirl.setSelected(false);
			}
			break;
		case R.id.read:
			Intent intent = new Intent(this, WebviewAct.class)
			.putExtra("Url", "http://www.appsite.example/mobile/index/protocol")
			.putExtra("Title", "注册条款");
			startActivity(intent);
			break;
		}
		
	}
	
	private void loadControls()
	{
		
		 // The text labels are wired too, so tapping either a gender icon or its label changes the
		 // choice; the agree checkbox is wired separately below.
		 int[] btnIds = {R.id.back, R.id.sure, R.id.read, 
				 R.id.img_girl, R.id.img_boy, R.id.txt_girl, R.id.txt_boy};
		 
		 int i, len = btnIds.length;
		 
		 for(i=0; i<len; i++)
			 findViewById(btnIds[i]).setOnClickListener(this);
		 
		 mPwd = (EditText)findViewById(R.id.password);
		 mNick = (EditText)findViewById(R.id.nick);
		 mEmail = (EditText)findViewById(R.id.email);
		 mPhone = (EditText)findViewById(R.id.mobile);
		 mImgGirl = (ImageView)findViewById(R.id.img_girl);
		 // Defaults: female selected and the terms already agreed.
		 mImgGirl.setSelected(true);
		 
		 mCheckAgree = (ImageView)findViewById(R.id.check_agree);
		 mCheckAgree.setSelected(true);
		 mCheckAgree.setOnClickListener(this);
	}
	
	/**
	 * Email is optional: a field that is empty after trimming passes, otherwise ValidateHelper's
	 * error text is shown and returned.
	 */
	private String checkEmail()
	{
	   String email = mEmail.getText().toString().trim();
	   String err=null;
	   if( email.length()==0 )
		   return null;
	   
	   err = ValidateHelper.checkEmali(email);
	   if( err!=null )
		   displayNotice(mEmail, err,0);
	   return err;
	}
	
	private String checkPhone()
	{
	   String phone = mPhone.getText().toString().trim();
	   String err=null;
	   if( phone.length()==0 )
		   return null;
	   
	   err = ValidateHelper.checkTel(phone);
	   if( err!=null )
		   displayNotice(mPhone, err,0);
	   return err;
	}
	
	/**
	 * Returns null when valid, otherwise the error message after focusing the field; onClick
	 * treats null as the pass signal.
	 */
	private String checkNick()
	{
	   String err = ValidateHelper.chceckNick(mNick.getText().toString());
	   if( err!=null )
		   displayNotice(mNick, err,0);
	   return err;
	}
	
	private String checkPwd()
	{
	   String err = ValidateHelper.checkPw(mPwd.getText().toString().trim());
	   if( err!=null )
		   displayNotice(mPwd, err,0);
	   return err;
	}
	
	
	
	private class RegistTask extends LoaderAsyncTask
	{
		 String nick;
		 String email;
		 String phone;
		 String pw;
		 int sex;
		 boolean bExistNick;
		 LoginUser loginUser;
		/**
		 * Field values are copied on the UI thread when the task is built, so edits made while it
		 * runs do not change the request.
		 */
		public RegistTask(Context context) {
			super(context);
			this.nick = mNick.getText().toString().trim();
			this.pw = mPwd.getText().toString().trim();
			this.email = mEmail.getText().toString().trim();
			this.phone = mPhone.getText().toString().trim();
			// Sex code sent to the server.
			sex = mImgGirl.isSelected()?AccountInfo.SEX_FEMALE:AccountInfo.SEX_MALE;
		}
		
		protected Boolean doInBackground(Void... arg0) 
		{
			UserService service = new UserService();
			mService = service;
			// A taken nickname returns true with bExistNick set, so onPostExecute can tell it
			// apart from a completed registration; registration is not attempted.
			bExistNick = service.checkNickExist(nick);
			if( bExistNick )
				return true;
			if( !service.registUser2(nick, pw, sex, email, phone) )
				return false;
			
			String xml = service.getXml();
            LoginHandler handler = new LoginHandler();
            // Only a successful parse yields a LoginUser; its name and password are then filled
            // from the form values just registered.
            if( ParserFactory.parse(xml, handler) )
            {
            	loginUser = handler.getValue();
            	loginUser.nickName = nick;
            	loginUser.user = nick;
            	loginUser.pw = pw;
            	return true;
            }           
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			if( result )
			{
				// Returning here skips super.onPostExecute for the taken-nickname case.
				if( bExistNick )
				{ mNick.requestFocus();
				  mToast.show("此昵称已被抢占了,改一个吧！", Toast.LENGTH_SHORT);
				  return;
				}
				else
				{
				   // After resetting the "MallLastNew" preference to 0, the new user is logged in
				   // through loginPost and the screen closes.
				   Prefers.getPrefers().setValue("MallLastNew", 0);
				   loginUser.loginPost(Long.MAX_VALUE, RegistAct.this);
				   finish();
				}
			}
			// Failures, and the success path after finish(), both reach the base class handling.
			super.onPostExecute(result);
		}
		
	}
	
	
	
	/**
	 * Focuses the given field and shows warn if present, otherwise the string resource resId;
	 * every call here passes a non-null message with resId 0.
	 */
	private void displayNotice(EditText destEdit, String warn, int resId)
	{
		destEdit.requestFocus();
		
		if( warn!=null )
		  Toast.makeText(this, warn, Toast.LENGTH_LONG).show();
		else
		  Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}
}
