/*
 * Screen shown after a reward succeeds that lets the user leave a message for the reward's
 * recipient. The recipient uid is read from CacheService under "RewardVideoUID", and the screen
 * closes at once if it is absent. A non-empty trimmed message is sent as a letter by UserService
 * in a background task, and the screen closes only on success.
 */
package com.bravatro.weibo.blog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.BaseActivity;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 打赏成功
 */
public class RewardMsgAct extends BaseActivity implements View.OnClickListener {
	EditText mEditText;
	String  mSendNew;
	long 	destUid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this,R.layout.admire_success,BaseFrameUser.BAR_VISIBLE_BACK, "赞赏成功");
		// Without a recipient id nothing is wired and the screen finishes.
		Object obj=CacheService.get("RewardVideoUID", true);
		if(obj!=null) {
			destUid=Long.parseLong(obj.toString());
			loadControls();
		}else {
			finish();
		}
	}

	private void loadControls() {
		mEditText = (EditText) findViewById(R.id.content);
		int[] ids=new int[]{R.id.back,R.id.submit,R.id.sure};
		for(int id:ids) findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sure:
		// Both buttons send; a message that is empty after trimming shows a toast and sends
		// nothing.
		case R.id.submit:
			mSendNew = mEditText.getText().toString().trim();
			if (mSendNew.length() == 0) {
				Toast.makeText(this, "未输入留言", Toast.LENGTH_SHORT).show();
				return;
			}
			new LoadAsyncClick(this).execute();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	private class LoadAsyncClick extends LoaderAsyncTask {
		public LoadAsyncClick(Context ctx) {
			super(ctx);
		}
		@Override
		protected Boolean doInBackground(Void... arg0) {
			UserService us=new UserService();
			mService =us;
			// A return of -1 from sendLetter counts as failure, and any other value counts as
			// sent.
			return us.sendLetter(mSendNew,destUid,null) != -1;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On failure the screen stays open with the typed text, so the user can retry.
			if (result) {
				Toast.makeText(RewardMsgAct.this, "已成功发送留言", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(RewardMsgAct.this, "留言发送失败", Toast.LENGTH_SHORT).show();
			}
			super.onPostExecute(result);
		}
	}
}
