/*
 * Changes the signed-in user's password. Only the new password goes through
 * ValidateHelper.checkPw; the old one is sent as typed, after trimming. AsyncSubmit calls changePw
 * and, on success, stores the new password under the "Pass" preference and closes the screen. When
 * a "SyncAcc" preference exists, the hints say no old password is needed.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class PwModifyAct extends Activity implements OnClickListener {
	EditText mPwOld, mPwNew;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.pw_modify, BaseFrameUser.BAR_VISIBLE_BACK,"修改密码");
		loadControls();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			return;
		case R.id.sure:
			EditText[] filds = {
					(EditText)findViewById(R.id.pw_old),	
					(EditText)findViewById(R.id.pw_new),	
					};
			// Only index 1, the new password, reaches checkPw.
			for(int i=0; i <2; i++){
				if(i == 0){
					//老密码不需要验证
				}else{
					String txt = filds[i].getText().toString();
					txt = ValidateHelper.checkPw(txt);
					if(txt != null){
						filds[i].requestFocus();
						Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}

			new AsyncSubmit().execute();
			return;
		}
	}
	
	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		mPwOld = (EditText)findViewById(R.id.pw_old);
		mPwNew = (EditText)findViewById(R.id.pw_new);
		
		if(Prefers.getPrefers().getValue("SyncAcc") != null){
			mPwOld.setHint("无Vlook密码,无需输入");
			mPwNew.requestFocus();
			mPwNew.setHint("用于Vlook账号登录");
		}
	}

	private class AsyncSubmit extends LoaderAsyncTask {
		/**
		 * This initializer runs when the task is constructed on the UI thread in onClick, so the
		 * saved value is the one just validated.
		 */
		String	pw_new = ((EditText)findViewById(R.id.pw_new)).getText().toString().trim();
	
		public AsyncSubmit() {
			super(PwModifyAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			// The old password, by contrast, is read when the background call runs.
			return service.changePw(((EditText)findViewById(R.id.pw_old)).getText().toString().trim(), pw_new);
		}
		
		@Override
		protected void onPostExecute(Boolean bRet) {
			if (bRet == null)
				bRet = false;
			if (bRet) {
				// The stored password is the trimmed value, while checkPw saw the untrimmed text.
				Prefers.getPrefers().setValue("Pass", pw_new);
				mToastStr = "密码修改成功";
				finish();
			}
			super.onPostExecute(bRet);
		}
	}

}
