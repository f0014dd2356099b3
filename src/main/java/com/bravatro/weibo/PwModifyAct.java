/*
 * Changes the account password. Each field is checked with ValidateHelper.checkPw, where a
 * non-null return is the error text shown. The old password is skipped when a "SyncAcc" preference
 * exists (mNotVlook). AsyncSubmit then sends both values through UserService.changePw, and on
 * success it stores the new password under "Pass" and closes the screen.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 修改密码
 */
public class PwModifyAct extends Activity implements View.OnClickListener{
	EditText mPwOld, mPwNew;
	boolean mNotVlook;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pass_modify);
		loadControls();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.sure:
			//validate
			EditText[] editTexts={(EditText)findViewById(R.id.pw_old),(EditText)findViewById(R.id.pw_new)};
			String txt;
			for(int i=0;i<2;i++){
				// An account that has a "SyncAcc" preference has no old password to check.
				if(i==0&&mNotVlook)
					continue;
				
				txt=editTexts[i].getText().toString();
				txt=ValidateHelper.checkPw(txt);
				if(txt!=null){
					editTexts[i].requestFocus();
					Toast.makeText(this, txt, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			new AsyncSubmit().execute();
			break;

		}
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		mPwOld = (EditText) findViewById(R.id.pw_old);
		mPwNew = (EditText) findViewById(R.id.pw_new);

		if (Prefers.getPrefers().getValue("SyncAcc") != null) {
			mPwOld.setHint("无Vlook密码,无需输入");
			mPwNew.requestFocus();
			mPwNew.setHint("用于Vlook账号登录");
			mNotVlook = true;
		}
	}
	
	private class AsyncSubmit extends LoaderAsyncTask {
		/**
		 * Read when the task is constructed on the click, so the same trimmed value is both sent
		 * and saved.
		 */
		String pw_new=((EditText)findViewById(R.id.pw_new)).getText().toString().trim();
		
		public AsyncSubmit() {
			super(PwModifyAct.this);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service=new UserService();
			mService=service;
			String oldPW = ((EditText)findViewById(R.id.pw_old)).getText().toString().trim();
			return service.changePw(oldPW, pw_new);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure, so nothing is saved.
			if(result==null)
				result=false;
			
			if(result){
				Prefers.getPrefers().setValue("Pass", pw_new);
				
				mToastStr="密码修改成功";
				finish();
			}
			super.onPostExecute(result);
		}
	}
}
