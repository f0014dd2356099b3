/*
 * Last step of password recovery: takes the account name and authcode from the "name" and
 * "authcode" extras that PwForget2NickAct and PhoneBindAct set, and lets the user enter a new
 * password twice. The first entry must pass ValidateHelper.checkPw, and both entries must match
 * after trimming. AsyncChange then calls resetPassword with the name, the authcode and the new
 * password. Success shows a notice and closes the screen; failure shows the service's error text
 * or a generic message.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class PwResetAct extends Activity implements OnClickListener{
	String name ,authcode;
	EditText mPassword, mPassword2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.pw_reset, false, BaseFrameUser.BAR_VISIBLE_BACK,"重置密码");
		
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		authcode = intent.getStringExtra("authcode");
		loadControls();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			return;
		case R.id.sure:
			//检查密码
			if(checkPwd() != null){
				Toast.makeText(this, "密码6-16个数字或字母", Toast.LENGTH_SHORT).show();
				return;
			}
			String str1 = mPassword.getText().toString().trim();
			String str2 = mPassword2.getText().toString().trim();
			// The second field is only compared, never validated; e.g. "abc123" and " abc123 "
			// match after trimming.
			if(str1.equals(str2))	new AsyncChange(PwResetAct.this, str1).execute();
			else Toast.makeText(this, "密码不一致", Toast.LENGTH_SHORT).show();
			return;
		}
	}
	
	private void loadControls() {
		mPassword = (EditText)findViewById(R.id.password);
		mPassword2 = (EditText) findViewById(R.id.password2);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
	}

	/**
	 * Returns null for a valid password, otherwise the validator's message.
	 */
	private String checkPwd() {
		String str = mPassword.getText().toString().trim();
		String ret = ValidateHelper.checkPw(str);
		if (ret != null) {
			displayNotice(mPassword, ret, 0);
		}
		return ret;
	}

	/**
	 * Shows text when it is given, otherwise the string resource resId.
	 */
	private void displayNotice(EditText destEdit, String text, int resId) {
		destEdit.requestFocus();
		if (text != null)
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
	}

	private class AsyncChange extends LoaderAsyncTask {
		String newpass;
		public AsyncChange(Context context, String pwd) {
			super(context);
			newpass = pwd;
		}
			
		@Override
		protected Boolean doInBackground(Void... params) {
			UserService userService = new UserService();
			mService = userService;
			return userService.resetPassword(name, authcode, newpass);
		}

		@Override
		protected void onPostExecute(Boolean bRet) {
			if(bRet){
				mToast.show("已成功修改账号密码！",0);
				finish();
			}else{
				String err = null;
				if (mService != null)
					err = mService.getErrDes();
				mToast.show(err == null ? "操作失败！" : err,0);
			}
			super.onPostExecute(bRet);
		}
	}
}
