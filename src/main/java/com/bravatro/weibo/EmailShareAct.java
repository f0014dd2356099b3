/*
 * Shares one blog post, given by the "BlogId" extra (0 when missing), by email to addresses the
 * user types separated by semicolons. The sure button first checks the text on the device.
 * AsyncSubmit then sends it to VBlogService.emailShareBlog, and the screen closes on success.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.bravatro.weibo.common.ValidateHelper;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * 邮件分享.
 *
 */
public class EmailShareAct extends Activity implements View.OnClickListener {
	EditText mEditText;
	long mBlogId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this , R.layout.email_share , BaseFrameUser.BAR_VISIBLE_BACK , "邮件分享");
		mBlogId = getIntent().getLongExtra("BlogId", 0);
		loadControls();		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			String s = mEditText.getText().toString().trim();
			if(s.length() == 0){
				Toast.makeText(this, "请输入分享邮箱地址！", Toast.LENGTH_SHORT).show();
				return;
			}
			/* 多邮件 - mail1;mail2;mail3 */
			String[] as = s.split(";");
			int iCount = 0;
			// Blank parts between semicolons are skipped, and any one malformed address rejects
			// the whole input; input of only semicolons counts zero and is refused below.
			for(int i = 0 ; i < as.length ; i++){
				as[i] = as[i].trim();
				if(as[i].length() == 0)
					continue;
				if(ValidateHelper.checkEmali(as[i]) != null){
					Toast.makeText(this, "发现非法格式邮箱地址！", Toast.LENGTH_SHORT).show();
					return;
				}
				iCount++;
			}
			if(iCount == 0){
				Toast.makeText(this, "请输入有效邮箱地址！", Toast.LENGTH_SHORT).show();
				return;
			}
			new AsyncSubmit().execute();
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		mEditText = (EditText)findViewById(R.id.emails);
	}
	
	private class AsyncSubmit extends LoaderAsyncTask{
		public AsyncSubmit(){
			super(EmailShareAct.this);
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			VBlogService vs = new VBlogService();
			mService = vs;
			// The whole trimmed text, semicolons included, goes to the service rather than the
			// split parts.
			if(vs.emailShareBlog(mBlogId, mEditText.getText().toString().trim())){
				mToastStr = "分享邮件已发送！";
				// On success the toast text is set and the activity finished before true is
				// returned.
				finish();
				return true;
			}
			else
				return false;
		}
	}

}
