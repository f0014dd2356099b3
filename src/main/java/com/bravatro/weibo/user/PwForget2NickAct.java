/*
 * Recovers a password by screen name. Confirming a non-empty nickname runs AsyncRequest, which
 * calls recoverPasswordByScreenName and, on success, stores the name and authcode from the XML
 * reply in the activity fields. onPostExecute then forwards them to PwResetAct and closes this
 * screen. On failure the service's error text is shown, or a generic message if there is none. The
 * header's submit button is relabelled as registration and opens RegistAct.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class PwForget2NickAct extends Activity implements OnClickListener{
	EditText mNickEdit;
	/**
	 * Written by the background task only after a successful request, then read in onPostExecute.
	 */
	String name, authcode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.pw_forget_nick, false, BaseFrameUser.BAR_VISIBLE_BACK|BaseFrameUser.BAR_VISIBLE_SUBMIT,"找回密码");
		loadControls();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			return;
		case R.id.sure:
			String nick = mNickEdit.getText().toString().trim();
			if(nick.length() == 0){
				Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
				return;
			}
			new AsyncRequest(this, nick).execute();
			return;
		case R.id.submit:
			startActivity(new Intent(this ,RegistAct.class));
			finish();
			return;
		}
	}
	
	private void loadControls() {
		// The nickname is typed into the view with id imei.
		mNickEdit = (EditText) findViewById(R.id.imei);
		TextView submit = (TextView) findViewById(R.id.submit);
		submit.setText("注册");
		submit.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
	}

	private class AsyncRequest extends LoaderAsyncTask {
		/**
		 * Holds the nickname to look up.
		 */
		String hint;
		public AsyncRequest(Context context, String hint) {
			super(context);
			this.hint = hint;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bRet = true;
			UserService service = new UserService();
			mService = service;
			bRet = service.recoverPasswordByScreenName(hint);
			// A failed request leaves name and authcode unchanged.
			if(bRet){
				String xml = service.getXml();
				name = Helper.getXmlContent(xml, "name");
				authcode = Helper.getXmlContent(xml, "authcode");
			}
			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean bRet) {
			if(bRet){
				Intent intent = new Intent(PwForget2NickAct.this ,PwResetAct.class);
				intent.putExtra("name", name).putExtra("authcode", authcode);
				startActivity(intent);
				finish();
			}else{
				String err = null;
				// Falls back to a generic message when the service gives no error text.
				if (mService != null)
					err = mService.getErrDes();
				mToast.show(err == null ? "操作失败！" : err,0);
			}
			super.onPostExecute(bRet);
		}
	}
}
