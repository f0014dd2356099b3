/*
 * First step of password recovery: the user types a bound email address or phone number. The input
 * is checked as an email first and, if that fails, as a phone number; mEmail records which check
 * passed and picks the service call in AsyncRequest. For email, passwordFindByEmail is called and
 * a notice is shown while the screen stays open. For a phone, recoverPassword is called and
 * PhoneBindAct is opened in OP_PW_FORGET mode to take the code. The unBind_txt link switches to
 * the nickname path.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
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

public class PwForgetAct  extends Activity implements OnClickListener{
	EditText mBindEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.pw_forget, false, BaseFrameUser.BAR_VISIBLE_BACK,"找回密码");
		loadControls();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			return;
		case R.id.unBind_txt:
			startActivity(new Intent(this ,PwForget2NickAct.class));
			finish();
			return;
		case R.id.sure:
			String emailOrPhone = mBindEdit.getText().toString().trim();
			if(emailOrPhone.length() == 0){
				Toast.makeText(this, "请输入已绑定的邮箱或手机号", Toast.LENGTH_SHORT).show();
				return;
			}
			// Reset on every attempt, since an earlier attempt may have left it false.
			mEmail = true;
			String str = ValidateHelper.checkEmali(emailOrPhone);
			if(str != null){
				// Only reached when the email check fails; a null result now means a valid phone
				// number.
				str = ValidateHelper.checkTel(emailOrPhone);
				mEmail = false;
			}
			if(str != null){
				Toast.makeText(this, "您输入正确的邮箱或手机格式", Toast.LENGTH_SHORT).show();
				return;
			}
			new AsyncRequest().execute();
			return;
		}
	}
	
	/**
	 * Shared with the task, which reads it in both doInBackground and onPostExecute.
	 */
	boolean mEmail = true;
	
	private void loadControls() {
		mBindEdit = (EditText) findViewById(R.id.bindEntity);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		findViewById(R.id.unBind_txt).setOnClickListener(this);
	}

	private class AsyncRequest extends LoaderAsyncTask {
		public AsyncRequest() {
			super(PwForgetAct.this);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bRet = true;
			UserService service = new UserService();
			mService = service;
			if(PwForgetAct.this.mEmail)
				bRet = service.passwordFindByEmail(mBindEdit.getText().toString().trim());
			else
				bRet = service.recoverPassword(mBindEdit.getText().toString().trim());
			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean bRet) {
			if(bRet){
				if(mEmail)
					mToast.show("已成功发送密码找回请求,请注意查收！",0);
				else{
					String inputPhone = mBindEdit.getText().toString().trim();
					// The phone is passed as "Phone" so PhoneBindAct prefills it and starts its
					// resend countdown.
					startActivity(new Intent(PwForgetAct.this, PhoneBindAct.class).putExtra("Phone", inputPhone).putExtra("Action", PhoneBindAct.OP_PW_FORGET));
					finish();
				}
			}else{
				String err = null;
				if (mService != null)
					err = mService.getErrDes();
				mToast.show(err == null ? "操作失败！" : err,0);
			}
		}
	}
}
